/*
 * Covers the radio screen's context-menu handlers that set a row as ringtone, notification or
 * alarm sound by handing it to SetRingtoneService. Results are seen through the service's recorded
 * broadcasts, toasts and the content resolver's shadow. Each test mounts external storage,
 * launches the screen and forces its three enabling fields on by reflection. select() then calls
 * onContextItemSelected with a menu item whose group picks the sound kind (1 ringtone, 2
 * notification, 3 alarm) and whose id picks the row. Permission and settings steps are played by
 * changing the shadows and passing the results back to the activity.
 */
package com.mivorio.dev137436.app443465;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService and the radio screen's ringtone / notification / alarm handlers (groups 1-3). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private List<Intent> broadcasts;
    private Host host;
    private Radio87191 radio;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        broadcasts = host.record(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        radio = host.launch().get();
        // This app's flags switch the three entries off; the handlers must still work.
        for (String flag : new String[]{"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}) {
            // The fields are private, so they are set by reflection on the live activity after
            // launch.
            ReflectionHelpers.setField(radio, flag, true);
        }
    }

    @Test
    public void setsTheBundledJingleAsNotificationSound() throws Exception {
        ByteArrayOutputStream copied = new ByteArrayOutputStream(); // the media store's new file
        Uri inserted = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // The insert is expected to give the first row's URI, so bytes the service writes to it
        // collect in copied.
        shadowOf(host.app.getContentResolver()).registerOutputStream(inserted, copied);

        select(2, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        // The permission request code equals the menu group, 2 for notification here and 1 for
        // ringtone below.
        assertEquals(2, request.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows
        // A result of 0 is PERMISSION_GRANTED, which lets the handler go on to the service.
        radio.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{0});
        host.until(() -> !broadcasts.isEmpty(), 10000);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The new media row is placed under the notifications directory, and its bytes must equal
        // the bundled asset file.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, shadowOf(host.app.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Radio87191/jingle.mp3").toPath()), copied.toByteArray());

        select(3, 3); // the file row has not been downloaded
        // Row 3 is a file that was never fetched, so the service answers with an error carrying
        // the alarm type.
        host.until(() -> broadcasts.size() == 2, 10000);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(1).getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, broadcasts.get(1).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    @Test
    public void asksForSettingsAccessAndRefusesStreamsWifiOnlyAndNoStorage() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(radio).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows
        // Once access is allowed, the returned result resumes the ringtone flow, which then asks
        // for storage under code 1.
        shadowOf(radio).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(radio).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 0 is a live stream, refused with a toast before the service is called.
        select(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // A device with no phone type refuses the ringtone kind.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 2);
        assertEquals(radio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 2);
        assertEquals("No storage available to save the notification sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        // None of the refused selections reached the service.
        assertTrue(broadcasts.isEmpty());
    }

    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void select(int group, int row) {
        // The item's id is the row and its group is the sound kind, as the handler reads them.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(radio.onContextItemSelected(item));
        host.deliver();
    }
}
