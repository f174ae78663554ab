package net.bravara.android.playkids.animals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;

/**
 * Spinner whose dropdown list can be given a fixed height.
 */
public class CustomHeightSpinner extends Spinner {

    public CustomHeightSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the height in pixels of the dropdown popup. Spinner keeps that popup private, so it is
     * reached by reflection; in dialog mode there is no dropdown and nothing changes.
     */
    public void setDropdownHeight(int height) {
        try {
            Field popupField = Spinner.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            Object popup = popupField.get(this);
            if (popup instanceof ListPopupWindow) {
                ((ListPopupWindow) popup).setHeight(height);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("CustomHeightSpinner", "setDropdownHeight", e);
        }
    }
}
