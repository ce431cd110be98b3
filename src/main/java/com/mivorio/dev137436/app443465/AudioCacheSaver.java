/*
 * Runs on the IntentService worker thread. It takes the name and the parcelled map from the intent
 * and writes them with AudioCacheMap.writeTo to a sibling .tmp file. It then syncs that file to
 * storage and renames it over the target. A missing name or map goes straight to an ERROR reply.
 */
package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is handed to the named file in the app's files folder, through a
 * temporary file so an interrupted save never leaves half a cache. Replies SAVED or ERROR with the
 * file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && map != null) {
            File file = getFileStreamPath(filename);
            // The temporary file sits next to the target, so renameTo stays within one file
            // system.
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                map.writeTo(out);
                // Forces the bytes to storage before the rename, so the renamed file holds the
                // full data.
                out.getFD().sync();
                out.close();
                // Cleared after the explicit close so that finally does not close the stream a
                // second time.
                out = null;
                // A failed rename leaves the old file in place and the reply ERROR.
                if (temp.renameTo(file)) {
                    action = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                // Removes the temporary file after a failure. After a successful rename it no
                // longer exists, and delete just returns false.
                temp.delete();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this app's cache service listens.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
