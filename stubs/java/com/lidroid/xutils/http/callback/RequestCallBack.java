package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Stand-in for xUtils 2's RequestCallBack (xUtils 2 is not served by any registry): the
 * callbacks of a request, all called on the main thread. onLoading reports bytes done of total
 * (total is -1 when the server sends no length).
 */
public abstract class RequestCallBack<T> {

    /**
     * Only these callbacks exist here; xUtils 2 also has an onStart hook.
     */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    public void onLoading(long total, long current, boolean isUploading) {
    }
}
