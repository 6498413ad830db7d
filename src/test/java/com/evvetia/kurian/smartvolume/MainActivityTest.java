/*
 * Tests MainActivity under Robolectric: the permission requests on open, the threshold slider tied
 * to the maxthreshold preference, the label and button image taken from the running-service list,
 * the auto-start and binding of AudioRecorder when a wired or Bluetooth headset is present, the
 * start and stop toggle, saving the mode and boot settings, the about dialog, and unbinding on
 * close. Robolectric's shadows of AudioManager, ActivityManager and BluetoothAdapter supply the
 * device state, and the application shadow records the services that were started, stopped, bound
 * and unbound. ShadowPermissionLog keeps every permission request, and setUp clears its static
 * list before each test.
 */
package com.evvetia.kurian.smartvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPermissionLog.class)
public class MainActivityTest {
    /** Records every permission request that reaches the system, not only the last. */
    @Implements(Activity.class)
    public static class ShadowPermissionLog extends ShadowActivity {
        /**
         * Static so that the test can read what the activity's shadow recorded; it outlives each
         * test, so setUp clears it.
         */
        static final List<String> requested = new ArrayList<>();

        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode) {
            requested.addAll(Arrays.asList(permissions));
            // The call still goes on to Robolectric, which keeps its own record of the request.
            super.requestPermissions(permissions, requestCode);
        }
    }

    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        ShadowPermissionLog.requested.clear();
        app = RuntimeEnvironment.getApplication();
        // The same preferences file that the activity reads and writes; tests seed it and check
        // it.
        pref = app.getSharedPreferences("SmartVolPref", Context.MODE_PRIVATE);
    }

    private void plugHeadset(int type) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Replaces all output devices with a single device of the given type.
        shadowOf(audioManager).setOutputDevices(
                Collections.singletonList(AudioDeviceInfoBuilder.newBuilder().setType(type).build()));
    }

    private void listServiceAsRunning() {
        // Lists AudioRecorder among the running services; the tests show that the activity uses
        // this list for its label and image and to choose between stopping and starting on a
        // click.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = audioRecorder();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private int imageOf(MainActivity activity) {
        ImageButton button = activity.findViewById(R.id.serviceStatButton);
        // Gives the resource id that the button's drawable was loaded from, for comparison with
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String labelOf(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.serviceStat)).getText().toString();
    }

    private ComponentName audioRecorder() {
        return new ComponentName(app, AudioRecorder.class);
    }

    @Test
    public void openShowsScreenAsksPermissionsAndLoadsThreshold() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A fresh Robolectric app has none of these granted, so all four reach the system, in this
        // order.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                ShadowPermissionLog.requested);
        // With no saved threshold the bar opens at 20; the tests fit 300 per step, since 9000
        // shows as 30 and progress 7 saves as 2100.
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.thresholdBar)).getProgress());
        assertEquals("Smart Volume is stopped", labelOf(activity));
        assertEquals(R.drawable.norecord, imageOf(activity));
    }

    @Test
    public void openShowsSavedThresholdAndRunningState() {
        pref.edit().putLong("maxthreshold", 9000).commit();
        listServiceAsRunning();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(30, ((SeekBar) activity.findViewById(R.id.thresholdBar)).getProgress());
        assertEquals("Smart Volume is Running", labelOf(activity));
        assertEquals(R.drawable.recording, imageOf(activity));
    }

    @Test
    public void autoStartsAndBindsWithWiredHeadset() {
        plugHeadset(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);

        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowApplication shadowApp = shadowOf(app);
        // getNextStartedService takes the oldest started intent off Robolectric's queue.
        assertEquals(audioRecorder(), shadowApp.getNextStartedService().getComponent());
        // One binding is made on open; closeUnbindsOwnConnection shows that the same one is
        // released on close.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
    }

    @Test
    public void autoStartsWithConnectedBluetoothHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled with a connected HEADSET profile, while no wired device is set.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(audioRecorder(), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void noAutoStartWithoutHeadset() {
        // The built-in speaker is the only output, and it does not count as a headset.
        plugHeadset(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void sliderSavesThreshold() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((SeekBar) activity.findViewById(R.id.thresholdBar)).setProgress(7);

        // 7 steps of 300 give 2100, stored as a long.
        assertEquals(2100, pref.getLong("maxthreshold", -1));
    }

    @Test
    public void toggleStopsRunningService() {
        listServiceAsRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The service is listed as running, so the click stops it and the screen switches to the
        // stopped label and image.
        activity.findViewById(R.id.serviceStatButton).performClick();

        assertEquals(audioRecorder(), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("Smart Volume is stopped", labelOf(activity));
        assertEquals(R.drawable.norecord, imageOf(activity));
    }

    @Test
    public void toggleStopReleasesConnectionThisScreenMade() {
        plugHeadset(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Copied before the click so that later binds and unbinds cannot change the expected list.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        // Listed only after the screen opened, so the running check is made again when the button
        // is clicked.
        listServiceAsRunning();

        controller.get().findViewById(R.id.serviceStatButton).performClick();
        assertEquals(1, bound.size());
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
        controller.destroy();

        // The same single entry remains after close, so the screen does not unbind a connection it
        // has already released.
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void toggleStartsStoppedServiceButShowsItOnlyWhenListed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.serviceStatButton).performClick();

        assertEquals(audioRecorder(), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Started and bound, yet the label still says stopped, because the running list in the
        // ActivityManager shadow is still empty.
        assertEquals("Smart Volume is stopped", labelOf(activity));
    }

    @Test
    public void saveStoresModeFromCheckedButtonAndBootCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The boot box starts unchecked, so one click checks it; no mode button is clicked, so up
        // is the one checked on open.
        activity.findViewById(R.id.bootCheck).performClick();
        activity.findViewById(R.id.savePrefSetting).performClick();
        assertEquals("up", pref.getString("appMode", null));
        assertTrue(pref.getBoolean("bootCheck", false));

        activity.findViewById(R.id.volumeDown).performClick();
        // A second click unchecks the box; the default of true below makes a missing key fail the
        // test.
        activity.findViewById(R.id.bootCheck).performClick();
        activity.findViewById(R.id.savePrefSetting).performClick();
        assertEquals("down", pref.getString("appMode", null));
        assertFalse(pref.getBoolean("bootCheck", true));
    }

    @Test
    public void aboutShowsGifDialogWhoseOkShowsToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.aboutMe).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadowDialog = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Smart volume", shadowDialog.getTitle().toString());
        // Only the start of the message is checked.
        assertTrue(shadowDialog.getMessage().toString().startsWith("This app is designed"));
        assertEquals(R.drawable.giphy,
                shadowOf(((ImageView) shadowDialog.getView()).getDrawable()).getCreatedFromResId());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the toast and the dialog are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Ok", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeUnbindsOwnConnection() {
        plugHeadset(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());

        controller.destroy();

        // The connection made by the auto-start on open is the one released on close.
        assertEquals(1, bound.size());
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }
}
