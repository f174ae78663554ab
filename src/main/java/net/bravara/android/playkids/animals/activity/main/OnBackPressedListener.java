package net.bravara.android.playkids.animals.activity.main;

/**
 * Interface used for subscriptions to Back Pressed events
 */
public interface OnBackPressedListener {

    /**
     * Called when user pressed Back button.
     * @return whether the back button event is consumed.
     */
    boolean onBackPressed();

}
