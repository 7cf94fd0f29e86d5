/*
 * Keeps at most one progress dialog in a static field, closing any earlier one before showing the
 * next. It also shows a result dialog that counts down three seconds, then closes itself and calls
 * back.
 */
package com.velvonex.sdk.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;

public class DialogHelper {
    private static final long COUNTDOWN_MILLIS = 3000;
    private static ProgressDialog progressDialog;

    public interface CountdownListener {

        void onFinished();
    }

    public static void showProgressDialog(Context context, int messageId) {
        hideProgressDialog();
        // Indeterminate and not cancelable, so only hideProgressDialog closes it.
        progressDialog = ProgressDialog.show(context, null, context.getString(messageId), true, false);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            // Nulled after dismiss so a second hide does nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the message with the seconds left as its title, closes after the countdown, then calls
     * the listener.
     */
    public static void showPayResultDialog(Context context, int code, String message, final CountdownListener listener) {
        // Not cancelable, so only the timer closes it.
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).show();
        new CountDownTimer(COUNTDOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 2999 ms left shows 3, and 2000 shows 2.
                dialog.setTitle(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                listener.onFinished();
            }
        }.start();
    }
}
