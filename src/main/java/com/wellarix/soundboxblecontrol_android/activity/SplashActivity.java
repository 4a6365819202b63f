/*
 * Shows a splash layout for one second, then opens MainActivity and closes itself with a fade
 * transition. The launch is posted on the main looper and cancelled in onDestroy, so a splash
 * destroyed early does not start the main screen.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.wellarix.bluetrum.car_audio.R;

public class SplashActivity extends Activity {

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // finish() follows startActivity so the splash leaves the back stack. The transition
            // override comes right after it to replace the default animation.
            startActivity( new Intent(SplashActivity.this, MainActivity.class) );
            finish();
            SplashActivity.this.overridePendingTransition(R.anim.main_fade_in, R.anim.splash_fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        handler.postDelayed(launchRunnable,1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if( handler != null && launchRunnable != null ){
            handler.removeCallbacks(launchRunnable);
        }

        handler = null;
        launchRunnable = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back is consumed during the splash, so the user cannot leave before the launch.
            // Every other key gets the default handling.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
