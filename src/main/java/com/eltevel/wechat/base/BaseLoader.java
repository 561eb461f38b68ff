package com.eltevel.wechat.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader whose subclasses only say how to read their data: getData() runs on a background thread.
 * It loads as soon as the LoaderManager starts it, keeps the last result and delivers it again
 * when the screen comes back, and reloads when its content changes.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {
    private D mData;

    public BaseLoader(Context context) {
        super(context);
    }

    public abstract D getData();

    @Override
    public D loadInBackground() {
        return getData();
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
