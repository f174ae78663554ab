/*
 * Application entry point that sets the locale, starts the Koin container and prepares app-wide
 * services before any screen runs. On creation it builds a Locale from LanguageManager's current
 * language and applies it. It then starts Koin with the navigation and view-model modules, and
 * finally initializes the authentication feature and the notification channel, in that order. A
 * configuration change re-applies the same language. The analytics tracker is created lazily on
 * first request and kept in a field of this Application object.
 */
package net.bravara.android.playkids.animals;

import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.feature.authentication.config.FeatureAuthentication;

import java.util.Locale;

import net.bravara.android.playkids.animals.modules.KoinModulesKt;
import net.bravara.android.playkids.animals.services.notifs.NotificationService;
import net.bravara.android.playkids.animals.util.LanguageManager;
import net.bravara.android.playkids.animals.util.LocaleHelper;

import org.koin.android.java.KoinAndroidApplication;
import org.koin.core.KoinApplication;
import org.koin.core.context.DefaultContextExtKt;

public class PlayKidsAnimalsApp extends MultiDexApplication {

    private Tracker tracker;
    /**
     * Synchronized so concurrent first calls build only one tracker; later calls return the cached
     * instance. Advertising-ID collection is switched off before the tracker is first handed out.
     */
    public synchronized Tracker getTracker() {
        if(tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.getLogger().setLogLevel(0);

            tracker = analytics.newTracker(R.xml.analytics);
            tracker.enableAdvertisingIdCollection(false);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Locale locale = new Locale(LanguageManager.getInstance(this).getCurrentLanguage());
        LocaleHelper.setLocale(this, locale);

        setupKoin();
        setupFeatureModules();
        NotificationService.initializeChannel(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Locale locale = new Locale(LanguageManager.getInstance(this).getCurrentLanguage());
        LocaleHelper.setLocale(this, locale);
    }

    private void setupKoin() {
        KoinApplication koinApplication = KoinAndroidApplication.create(this);
        // The app's navigation and view-model modules are registered here; the sign-in feature
        // loads its own module afterwards, in setupFeatureModules.
        koinApplication.modules(KoinModulesKt.getNavigationModules(), KoinModulesKt.getViewModelModules());
        DefaultContextExtKt.startKoin(koinApplication);
    }

    private void setupFeatureModules() {
        FeatureAuthentication.INSTANCE.init();
    }
}
