/*
 * Checks the first screens of a fresh start: the app opens on the splash video, and once the intro
 * is finished it moves on to the authentication activity.
 */
package net.bravara.android.playkids.animals;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity;

import net.bravara.android.playkids.animals.activity.splash.SplashVideoActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void introThenSignInWhenNobodyIsSignedIn() {
        Activity splash = launch();
        assertEquals(SplashVideoActivity.class, splash.getClass());
        finishIntro(splash);
        Activity next = follow(splash);
        assertEquals(AuthenticationActivity.class, next.getClass());
    }
}
