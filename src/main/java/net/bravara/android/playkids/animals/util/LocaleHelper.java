package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Makes the locale the one of the context's resources, so their values-es or values-pt strings
     * are picked. The default locale stays the device's: LanguageManager predicts from it. A
     * stored code such as "es_MX" given as the language is read as language "es", country "MX",
     * so it picks the same resources as "es".
     */
    public static void setLocale(Context context, Locale locale) {
        String[] parts = locale.getLanguage().split("_");
        if (parts.length > 1) {
            locale = new Locale(parts[0], parts[1]);
        }

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
