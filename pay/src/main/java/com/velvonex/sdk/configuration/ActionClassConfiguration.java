/*
 * Keeps one process-wide instance that lazily builds a single PayAction from the first caller's
 * context; later calls return it whatever context they pass, and synchronization stops two threads
 * from building two.
 */
package com.velvonex.sdk.configuration;

import android.content.Context;

import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.logic.PayAction;

/**
 * Hands out the SDK's one IPayAction.
 */
public class ActionClassConfiguration {
    private static final ActionClassConfiguration instance = new ActionClassConfiguration();
    private IPayAction payAction;

    public static ActionClassConfiguration newInstance() {
        return instance;
    }

    public synchronized IPayAction getPayAction(Context context) {
        if (payAction == null) {
            payAction = new PayAction(context);
        }
        return payAction;
    }
}
