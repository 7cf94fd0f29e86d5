/*
 * One-method callback that delivers a status code with its result object.
 */
package com.velvonex.sdk.iapi.callback;

public interface ApiCallBack<T> {

    void onFinished(int statusCode, T bean);
}
