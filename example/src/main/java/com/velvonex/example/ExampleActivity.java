/*
 * Sets up the game activity: it records a signed-in user, builds a StandInEngine and an
 * EgretGLSurfaceView on it as the whole content, and gives the Google Play pay plug-in a
 * main-thread handler that logs each result code. The activity's lifecycle is passed on to the
 * view, and pay calls go to the plug-in with the activity as context.
 */
package com.velvonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.logic.AccountManager;

import org.egret.runtime.core.EgretGLSurfaceView;
import org.egret.runtime.engine.StandInEngine;

/**
 * The host's part: signs a user in, shows the game view on the engine stand-in, and holds the
 * payment plug-in for the host's pay calls.
 */
public class ExampleActivity extends Activity {
    private static final int FRAME_BUDGET = 60;

    private StandInEngine engine;
    private EgretGLSurfaceView gameView;
    private final GooglePlayPay googlePlayPay = new GooglePlayPay();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As the host's sign-in would.
        AccountManager.newInstance().setUser(new User("example-player"));

        engine = new StandInEngine(FRAME_BUDGET);
        gameView = new EgretGLSurfaceView(engine, this, false);
        setContentView(gameView);

        // Returning true marks each message handled; arg1 carries the status code, as
        // IPay.setUIHandler describes.
        googlePlayPay.setUIHandler(new Handler(Looper.getMainLooper(), message -> {
            Log.i("ExampleActivity", "pay result " + message.arg1);
            return true;
        }));
    }

    public void pay(PayInfo payInfo, ApiCallBack<PayResult> callback) {
        googlePlayPay.pay(this, payInfo, callback);
    }

    public StandInEngine getEngine() {
        return engine;
    }

    public EgretGLSurfaceView getGameView() {
        return gameView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
    }

    @Override
    protected void onPause() {
        // The view pauses before the activity's own onPause, the reverse of onResume, where it
        // resumes after super.
        gameView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        gameView.destroy();
        super.onDestroy();
    }
}
