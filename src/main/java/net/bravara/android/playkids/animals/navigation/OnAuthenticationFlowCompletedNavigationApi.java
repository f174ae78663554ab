/*
 * Implements the authentication feature's completion hook by starting MainActivity from whatever
 * context the feature passes in when its flow ends.
 */
package net.bravara.android.playkids.animals.navigation;

import android.content.Context;
import android.content.Intent;

import com.ralneria.feature.authentication.firebase.navigation.OnAuthenticationFlowCompletedNavigation;

import net.bravara.android.playkids.animals.activity.main.MainActivity;

public class OnAuthenticationFlowCompletedNavigationApi implements OnAuthenticationFlowCompletedNavigation {

    @Override
    public void onAuthenticationFlowCompleted(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

}
