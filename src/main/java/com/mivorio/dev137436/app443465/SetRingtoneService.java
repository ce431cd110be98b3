/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, folder
 * and sound type from the extras. copyToMediaStore then opens the audio through openAudio, creates
 * a media store entry in the matching shared folder and copies the bytes into it, and the
 * resulting uri becomes the default sound. Whatever happens, a single broadcast reports success or
 * failure together with the type.
 */
package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio (a bundled asset, or the file the cache downloaded) into the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * sound of the given RingtoneManager type. Replies RINGTONE_SET or ERROR, with the type.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app443465.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, which asset uris are relative to. */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app443465.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app443465.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app443465.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443465.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type defaults to the ringtone type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // An item with no uri goes straight to the error broadcast.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                Uri uri = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | RuntimeException e) {
                // Runtime exceptions are caught as well, so a refusal from the media store or the
                // settings still ends in the error broadcast rather than a crash.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The default category and the type extra let receivers match on the action and tell which
        // sound the reply is about.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(broadcastIntent);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset uris are relative to the playlist folder: folder "Radio87191" and uri "a.mp3"
            // open asset "Radio87191/a.mp3", while a null or empty folder opens the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Downloads go to the path the cache derives from the uri.
        File file = new File(new AudioCacheMap().getDownloadPath(item.uri));
        // A track that was never downloaded fails here rather than producing an empty sound.
        if (!file.exists()) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(file);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; every other type, ringtone included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment becomes the file name and, through its extension, the MIME
        // type, so ".../song.mp3" gives "song.mp3" and audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An extension the map does not know is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each flag is true only for its own type, and the entry is never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The source is opened before anything is created, so a missing asset or download fails
        // with nothing to undo.
        InputStream in = openAudio(item, folder);
        OutputStream out = null;
        Uri uri = null;
        // done becomes true only after every byte is copied; the finally block uses it to remove a
        // half-made entry.
        boolean done = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result leaves out null, which the check below turns into an
                // IOException.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below throws.
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                // A file set before is replaced together with its media store row.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The content uri is derived from the file's path, and the old row for that path
                // is deleted before the insert, so the path never has two rows.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(contentUri, values);
            }
            // Both branches can end without a uri or a stream, and both cases count as a refusal.
            if (uri == null || out == null) {
                throw new IOException("Media store refused " + name);
            }
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            done = true;
        } finally {
            // Both streams are closed whether or not the copy worked.
            in.close();
            if (out != null) {
                out.close();
            }
            // On any failure after the insert, the new media store row is deleted, so no partly
            // written sound stays registered.
            if (!done && uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        // Reached only when the copy completed; otherwise the exception from the try propagates to
        // onHandleIntent.
        return uri;
    }
}
