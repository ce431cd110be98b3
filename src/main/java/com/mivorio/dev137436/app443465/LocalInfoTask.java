/*
 * ShoutcastInfoTask variant whose background step always returns ShoutcastInfo.empty() without
 * network access. Delivery to the callback is left to the parent class.
 */
package com.mivorio.dev137436.app443465;

/**
 * Track info for items that are neither live streams nor bundled assets (files): they have no
 * station server, so there are no listener stats to fetch and the result is ShoutcastInfo.empty().
 * It reports through the same callback as ShoutcastInfoTask, after the progress dialog is up,
 * and a cancelled task never calls back.
 */
public final class LocalInfoTask extends ShoutcastInfoTask {

    public LocalInfoTask(Callback<ShoutcastInfo> callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfo.empty();
    }
}
