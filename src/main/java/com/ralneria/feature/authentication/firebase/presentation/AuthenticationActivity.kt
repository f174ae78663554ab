/*
 * Runs the email sign-in and the user's backend setup as one coroutine per button tap. signIn
 * checks the fields, disables the button and launches on mScope. Each later step waits for one
 * backend call and then either stops through fail, which shows a message and enables the button
 * again, or goes on. The last step hands over to the injected navigation and calls finish.
 */
package com.ralneria.feature.authentication.firebase.presentation

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.ralneria.feature.authentication.firebase.navigation.OnAuthenticationFlowCompletedNavigation
import com.ralneria.feature.authentication.firebase.repository.UserRepository
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import net.bravara.android.playkids.animals.R
import net.bravara.android.playkids.animals.util.LanguageManager
import org.koin.android.ext.android.inject

/**
 * Sign-in screen: email and password. Once signed in, access to this app is requested if the user
 * has not asked for it yet, the user's data is saved and the app's navigation takes over.
 */
class AuthenticationActivity : AppCompatActivity() {

    companion object {
        /**
         * Boolean intent extra; when it is absent it counts as false and the first-time title is
         * shown.
         */
        const val IS_RETURNING_USER = "IS_RETURNING_USER"
    }

    private val mUserRepository by inject<UserRepository>()
    /**
     * FeatureAuthentication's module does not declare this binding, so another loaded module has
     * to provide it before signIn reaches the navigation step.
     */
    private val mNavigation by inject<OnAuthenticationFlowCompletedNavigation>()

    // Cancelled in onDestroy, so no sign-in step runs on after the screen is gone.
    private val mScope = MainScope()

    private lateinit var mEmail: EditText
    private lateinit var mPassword: EditText
    private lateinit var mSignIn: Button
    private lateinit var mMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        findViewById<TextView>(R.id.authentication_title)!!.setText(
            if (intent.getBooleanExtra(IS_RETURNING_USER, false)) R.string.authentication_title_returning
            else R.string.authentication_title
        )
        mEmail = findViewById(R.id.authentication_email)!!
        mPassword = findViewById(R.id.authentication_password)!!
        mMessage = findViewById(R.id.authentication_message)!!
        mSignIn = findViewById(R.id.authentication_sign_in)!!
        mSignIn.setOnClickListener { signIn() }
    }

    override fun onDestroy() {
        mScope.cancel()
        super.onDestroy()
    }

    private fun signIn() {
        val email = mEmail.text.toString().trim()
        // Only the email is trimmed; spaces in a password are kept as typed.
        val password = mPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(R.string.authentication_error_empty)
            return
        }
        mMessage.visibility = View.GONE
        // Disabled until this attempt ends, so a second tap cannot start a second flow.
        mSignIn.isEnabled = false
        mScope.launch {
            val user = try {
                // Any failure of the task, such as a wrong password or no network, is caught and
                // turned into null, so the user sees one sign-in error.
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).await().user
            } catch (e: Exception) {
                null
            }
            if (user == null) {
                fail(R.string.authentication_error_sign_in)
                return@launch
            }
            // The && stops early: a user whose first hasRequestAccess emission is true skips
            // saveRequestAccess, while false followed by a failed save shows the user-data error.
            if (!mUserRepository.hasRequestAccess(user.uid).first()
                && mUserRepository.saveRequestAccess().first().isFailure
            ) {
                fail(R.string.authentication_error_user_data)
                return@launch
            }
            val language = LanguageManager.getInstance(this@AuthenticationActivity).getCurrentLanguage()
            // This runs on every sign-in, so a changed language reaches the backend on the next
            // one.
            if (mUserRepository.saveUserData(language).first().isFailure) {
                fail(R.string.authentication_error_user_data)
                return@launch
            }
            mNavigation.onAuthenticationFlowCompleted(this@AuthenticationActivity)
            finish()
        }
    }

    /**
     * The coroutine's failure paths end here and enable the button that signIn disabled.
     */
    private fun fail(message: Int) {
        showMessage(message)
        mSignIn.isEnabled = true
    }

    private fun showMessage(message: Int) {
        mMessage.setText(message)
        mMessage.visibility = View.VISIBLE
    }
}
