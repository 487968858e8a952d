/*
 * Checks setting row 1's asset as the ringtone, notification or alarm sound from the row's context
 * menu, along with the prompts that lead there: the write-settings screen, the storage request and
 * its rationale. It also checks that streams, unmounted storage and a device without telephony are
 * refused. Each test starts the app through AppHost with storage mounted and no current playlist,
 * picks a menu entry, answers any prompt and grants permissions. It then reads the type's default
 * sound back through RingtoneManager and the media store.
 */
package com.dorrizo.newsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.dorrizo.newsongs.TrackInfoTest.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host; activity is set
     * once the test starts it.
     */
    private final AppHost host = new AppHost();
    private Audio547328 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the manager's static current playlist, so a list left by an earlier test in the
        // same process is not reused.
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED denies it and
     * MODE_ALLOWED grants it.
     */
    private void allowWriteSettings(final int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The type's default sound is a copy of row 1's asset in the type's folder, entered as that kind. */
    private void assertSetFromToneC(final int type) throws Exception {
        // The RingtoneManager types are single bits (1, 2 and 4), so counting trailing zeros gives
        // 0, 1 or 2 as the index into the column and folder arrays. For example, TYPE_ALARM 4
        // gives 2, which selects is_alarm and Alarms.
        int kind = Integer.numberOfTrailingZeros(type);
        // Queries the content URI the system holds as the type's default and expects its first row
        // to be the copied tone_c.ogg.
        try (Cursor sound = activity.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(activity, type), null, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals("tone_c.ogg", sound.getString(sound.getColumnIndexOrThrow("_display_name")));
            assertEquals(1, sound.getInt(sound.getColumnIndexOrThrow(new String[]{"is_ringtone", "is_notification", "is_alarm"}[kind])));
            File copy = new File(sound.getString(sound.getColumnIndexOrThrow("_data")));
            assertEquals(new String[]{"Ringtones", "Notifications", "Alarms"}[kind], copy.getParentFile().getName());
            // The copy's length equal to the asset's shows the whole asset was written.
            assertEquals(activity.getAssets().openFd("tone_c.ogg").getLength(), copy.length());
        }
    }

    /**
     * Checks the latest alert's message, presses its positive button and idles the main looper, so
     * the click's work is done before the caller goes on.
     */
    private void confirm(final int message) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantRequestedStorage() {
        // The request must be for WRITE_EXTERNAL_STORAGE alone. It is granted in the shadow app
        // before the result is passed in, so any later check by the activity also sees it granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
    }

    @Test
    public void eachSoundTypeIsSetFromARow() throws Exception {
        // Storage is granted before the start, so none of the three picks waits on a storage
        // request.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = host.start();
        pick(host, activity, 1, R.string.audio_context_menu_ringtone);
        pick(host, activity, 1, R.string.audio_context_menu_notification_sound);
        pick(host, activity, 1, R.string.audio_context_menu_alarm_sound);
        assertSetFromToneC(TYPE_RINGTONE);
        assertSetFromToneC(TYPE_NOTIFICATION);
        assertSetFromToneC(TYPE_ALARM);
    }

    @Test
    public void onAFreshInstallTheSettingsScreenAndThenTheStorageRequestLeadToTheSound() throws Exception {
        // With the op errored, the ringtone pick first explains in a dialog and then opens the
        // system write-settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        activity = host.start();
        pick(host, activity, 1, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The op is allowed before the result returns. The ringtone is still unset afterwards
        // because the storage permission is asked for next.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));
        grantRequestedStorage();
        assertSetFromToneC(TYPE_RINGTONE);
    }

    @Test
    public void theStorageRationaleAsksFirstAndResumesThePendingSound() throws Exception {
        activity = host.start();
        // With a rationale due for storage, the pick first shows the file-save prompt. After the
        // grant, the pending alarm sound is set without a second pick.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(host, activity, 1, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.file_save_permission_request);
        grantRequestedStorage();
        assertSetFromToneC(TYPE_ALARM);
    }

    @Test
    public void streamsMissingStorageAndRingtonesWithoutTelephonyAreRefused() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 0 is a stream and row 1 an asset, saved and loaded through TrackInfoTest's helper.
        activity = TrackInfoTest.startWith(host, "Radio,live.mp3,stream", "Tone C,tone_c.ogg,asset");
        pick(host, activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(host, activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());

        // A menu opened before the phone goes away still offers the ringtone; a new one does not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This menu is opened while telephony is still present. Once the phone type becomes none,
        // its ringtone entry gives the wifi toast, and a freshly opened menu no longer offers the
        // entry.
        ListView menu = TrackInfoTest.menu(activity, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(TrackInfoTest.choose(host, menu, R.string.audio_context_menu_ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(pick(host, activity, 1, R.string.audio_context_menu_ringtone));
        // None of the refused picks left a default sound of any type.
        for (int type : new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }
}
