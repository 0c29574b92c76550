/*
 * Shows the splash layout and starts app-wide setup and an FCM token upload when created. Two
 * seconds after the screen resumes, it sends the user to login, profile setup or the main screen.
 * The delayed step is posted in onResume and removed in onPause, so leaving early cancels it and
 * coming back restarts the full wait. Routing always finishes the splash.
 */
package com.lorneza.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lorneza.R;
import com.lorneza.retrofit.response.Interest;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.ui.AppClass;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.signupprofile.SetupProfileActivity;
import com.lorneza.util2.AppInitializer;
import com.lorneza.util2.PreferenceHelper;

import java.util.List;

public final class SplashActivity extends AppCompatActivity {

    /**
     * Wait in milliseconds before routing. It restarts from zero on each resume.
     */
    private final int delayMillis = 2000;
    /**
     * The no-argument Handler binds to the thread that builds the activity, so the runnable runs
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public final void run() {
            SplashActivity.this.routeToNextScreen();
        }
    };

    public SplashActivity() {
    }

    // Logged-in users without interests go to profile setup, others to the main screen.
    private final void routeToNextScreen() {
        // Voice is switched off each time routing runs, whatever screen comes next.
        PreferenceHelper.Companion.getInstance().setVoiceEnabled(false);
        Intent intent;
        // Without a stored profile the user goes to login. Interests are only checked when a
        // profile exists.
        if (PreferenceHelper.Companion.getInstance().hasProfile()) {
            ProfileResponse profileResponse = PreferenceHelper.Companion.getInstance().getProfile();
            List<Interest> interestList = profileResponse != null ?
                    profileResponse.getInterest() : null;

            if (interestList.isEmpty()) {
                SetupProfileActivity.starter.start(this);
            } else {
                MainActivity.Companion companion = MainActivity.companion;
                intent = companion.createIntent(this);
                startActivity(intent);

            }
        } else {
            LoginActivity.LoginLauncher launcher = LoginActivity.launcher;
            intent = launcher.createLaunchIntent(this);
            startActivity(intent);
        }

        // Finishing after starting the next screen removes the splash from the back stack, so Back
        // never returns here.
        finish();
    }

    public final void initView() {
        AppInitializer initializer = AppInitializer.getInstance(this);
        initializer.initialize();
        Log.v("SplashActivity", "initView" + AppClass.Companion.getInstance().getTopTaskActivityCount());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        initView();
        AppClass.Companion.getInstance().uploadFcmTokenIfNeeded();
    }

    @Override
    protected void onPause() {
        // Removing the pending runnable stops navigation from firing while the screen is in the
        // background.
        this.handler.removeCallbacks(this.navigateRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.handler.postDelayed(this.navigateRunnable, this.delayMillis);
    }
}
