/*
 * Plays a bundled intro video, then asks the view model whether a user is signed in and opens
 * either the main screen or the authentication screen, finishing itself in both cases. The
 * SHOW_SPLASH_VIDEO extra can skip the video and go straight to that check. Navigation is driven
 * only by the view model's LiveData, which onCreate observes before any continue request is made.
 */
package net.bravara.android.playkids.animals.activity.splash

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.ralneria.feature.authentication.firebase.presentation.AuthenticationActivity
import net.bravara.android.playkids.animals.R
import net.bravara.android.playkids.animals.activity.main.MainActivity
import net.bravara.android.playkids.animals.util.AppRater
import net.bravara.android.playkids.animals.view.CustomVideoView
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashVideoActivity : AppCompatActivity() {

    private val viewModel by viewModel<SplashVideoViewModel>()

    private lateinit var preferences: SharedPreferences
    private var videoHolder: CustomVideoView? = null

    companion object {
        const val SHOW_SPLASH_VIDEO = "SHOW_SPLASH_VIDEO"
        private const val LAST_APP_VERSION = "lastAppVersion"

        fun showSplashVideo(bundle: Bundle?): Boolean {
            // With no extras at all the video plays, but a bundle lacking the key gives false from
            // getBoolean, so any other extra alone skips the video.
            return bundle?.getBoolean(SHOW_SPLASH_VIDEO) ?: true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Observers are registered first because the else branch below requests navigation at
        // once.
        observeViewModel()
        if (showSplashVideo(intent.extras)) {
            playVideo(onFinish = {
                continueWithApp()
            })
        } else {
            continueWithApp()
        }
    }

    override fun onDestroy() {
        if (videoHolder != null) {
            videoHolder = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback after the activity comes back to the foreground; once continueWithApp
        // clears the view, nothing restarts.
        videoHolder?.start()
    }

    private fun playVideo(onFinish: MediaPlayer.OnCompletionListener) {
        window.setFormat(PixelFormat.TRANSLUCENT)
        if (videoHolder == null) {
            videoHolder = CustomVideoView(this)
        }
        // Builds an android.resource URI from the package name and the raw resource id of the
        // intro clip.
        val uri = Uri.parse("android.resource://$packageName/" + R.raw.intro)
        videoHolder?.setVideoURI(uri)
        setContentView(videoHolder)
        videoHolder?.start()
        // When playback completes, continueWithApp runs and navigation is requested.
        videoHolder?.setOnCompletionListener(onFinish)
    }

    private fun continueWithApp() {
        videoHolder = null
        viewModel.onContinueRequested()
    }

    /**
     * Observe view model.
     */
    private fun observeViewModel() {
        viewModel.navigateToApp.observe(this, Observer {
            navigateToApp()
        })

        viewModel.navigateToLogin.observe(this, Observer {
            navigateToLogin()
        })
    }

    private fun navigateToApp() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun navigateToLogin() {
        val intent = Intent(this, AuthenticationActivity::class.java)
        // The authentication screen receives whether this launch follows an app update.
        intent.putExtra("IS_RETURNING_USER", isReturningUser())
        startActivity(intent)
        finish()
    }

    private fun isReturningUser(): Boolean {
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        // A missing stored version defaults to the current one and compares equal, giving false;
        // stored "1.0", current "1.1" and three launches give true.
        return preferences.getString(LAST_APP_VERSION, versionName) != versionName
                && AppRater.getLaunches(this) > 0
    }
}
