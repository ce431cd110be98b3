package com.mivorio.dev137436.app443465;

import android.os.AsyncTask;

/**
 * Track info for items that are neither live streams nor bundled assets (files): they have no
 * station server, so there are no listener stats to fetch and the result is ShoutcastInfo.empty().
 * It reports through the same callback as ShoutcastInfoTask, after the progress dialog is up,
 * and a cancelled task never calls back.
 */
public final class LocalInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    private Callback<ShoutcastInfo> callback;

    public LocalInfoTask(Callback<ShoutcastInfo> callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && callback != null) {
            callback.loaded(info);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
