/*
 * Shows a layout that fades in, then after a fixed delay returns RESULT_OK to the activity that
 * started it and closes with a slide-out. The timed close is tied to the time the screen is
 * visible: onResume posts the callback on the handler and onPause removes it, so the delay starts
 * over each time the screen comes back.
 */
package bcn.easytocar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class loading extends AppCompatActivity
        implements  Animation.AnimationListener {


    Context context;
    RelativeLayout relative_layout;
    Animation animFadein;
    private Handler handler;
    /**
     * Built once in onCreate so that onPause removes the same instance that onResume posted.
     */
    private Runnable callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_loading);

        context = getApplicationContext();

        animFadein = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animFadein.setAnimationListener(this);
        relative_layout = findViewById(R.id.relative_layout);
        relative_layout.setAnimation(animFadein);

        // Created on the main thread, so the callback runs there and may finish the activity.
        handler = new Handler();
        callback = new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delay in milliseconds: the screen closes itself 5 seconds after it shows, and again
        // after each return to it.
        handler.postDelayed(callback, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen cancels the timed close; onResume posts it again.
        handler.removeCallbacks(callback);
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
