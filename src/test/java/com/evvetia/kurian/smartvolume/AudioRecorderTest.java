/*
 * Drives the AudioRecorder service under Robolectric and checks its notification, its recorder
 * setup, its once-a-second volume steps, its file pruning and its teardown. Two shadows replace
 * the platform: ShadowMicrophone hands out queued amplitude readings and counts them, and
 * ShadowVolumeSteps lets adjustVolume move the music stream so that volume changes can be read
 * back. A test plugs or unplugs a wired headset, starts the service, then calls tick() to advance
 * the main looper one second at a time, and the tests count each call as one run of the service's
 * periodic work. The shadows' fields and the service's threshold are static, so setUp resets them
 * before every test.
 */
package com.evvetia.kurian.smartvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioRecorderTest.ShadowMicrophone.class, AudioRecorderTest.ShadowVolumeSteps.class})
public class AudioRecorderTest {
    /**
     * The microphone: each read of the peak amplitude takes the next queued reading. As on a
     * device, a recording recorder refuses a new source, a busy microphone fails start() and leaves
     * the recorder in its error state, and the error state refuses amplitude reads.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowMicrophone extends ShadowMediaRecorder {
        /**
         * Static so that the test and the shadow of the service's own recorder share one queue;
         * tests add readings only after starting the service.
         */
        static final Deque<Integer> amplitudes = new ArrayDeque<>();
        /**
         * Counts only reads that passed the error check; tests use it to tell how many ticks
         * sampled the microphone.
         */
        static int reads;
        /**
         * When true, the next start() fails; setUp clears it.
         */
        static boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            // Checked before counting, so a refused read leaves reads unchanged.
            if (getState() == STATE_ERROR) {
                throw new IllegalStateException("getMaxAmplitude in error state");
            }
            reads++;
            // poll() takes the oldest reading; an empty queue gives 0 rather than null, which
            // would fail when unboxed to int.
            return amplitudes.isEmpty() ? 0 : amplitudes.poll();
        }

        @Implementation
        protected void setAudioSource(int source) {
            if (getState() == STATE_RECORDING) {
                throw new IllegalStateException("setAudioSource while recording");
            }
            super.setAudioSource(source);
        }

        @Implementation
        protected void start() {
            if (busy) {
                // The error state is written before throwing, so after the failure the recorder
                // refuses amplitude reads until something moves it out of that state.
                ReflectionHelpers.setField(this, "state", STATE_ERROR);
                throw new RuntimeException("start failed.");
            }
            super.start();
        }
    }

    /** Robolectric's AudioManager ignores adjustVolume; this steps STREAM_MUSIC by it. */
    @Implements(AudioManager.class)
    public static class ShadowVolumeSteps extends ShadowAudioManager {
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // ADJUST_RAISE is 1 and ADJUST_LOWER is -1, so each call moves the music stream one
            // step, for example 7 raised to 8; the direction is added as a raw number.
            setStreamVolume(AudioManager.STREAM_MUSIC, getStreamVolume(AudioManager.STREAM_MUSIC) + direction, flags);
        }
    }

    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        // The service's threshold is static and outlives a test, so it is reset to 0 before each
        // one; the volume expectations below assume 0.
        ReflectionHelpers.setStaticField(AudioRecorder.class, "amplitude_max_threshold", 0d);
        // These statics persist between tests in one run, so each test starts with no readings, no
        // counted reads and a free microphone.
        ShadowMicrophone.amplitudes.clear();
        ShadowMicrophone.reads = 0;
        ShadowMicrophone.busy = false;
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Every volume list below starts from this 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    private void plugHeadset(boolean plugged) {
        // Replaces the output device list with one wired headset or with nothing;
        // startCommandDoesNotRecordWithoutHeadset shows that the service checks this list.
        shadowOf(audioManager).setOutputDevices(plugged
                ? Collections.singletonList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build())
                : Collections.emptyList());
    }

    private ServiceController<AudioRecorder> startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(AudioRecorder.class).create().startCommand(0, 1);
    }

    private ShadowMediaRecorder recorderOf(AudioRecorder service) {
        // _recorder is private, so it is read by reflection, and its shadow is returned to expose
        // state, source, format, encoder and output path.
        return Shadow.extract(ReflectionHelpers.getField(service, "_recorder"));
    }

    private static File dataFolder() {
        // Must name the same folder that the service writes to; tests list and clean it.
        return new File(Environment.getExternalStorageDirectory(), "SmartVolData");
    }

    private static void tick() {
        // Moves the main looper's clock one second and runs whatever became due; the reads counts
        // below show that one call is one tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Feeds the readings one tick each and returns the music volume after each tick. */
    private List<Integer> volumesFor(String mode, Integer... readings) {
        // commit() writes synchronously, so the mode is stored before the service starts.
        app.getSharedPreferences("SmartVolPref", Context.MODE_PRIVATE).edit().putString("appMode", mode).commit();
        plugHeadset(true);
        startService();
        // Queued only after the start, which reads nothing itself, so the first tick takes the
        // first reading.
        ShadowMicrophone.amplitudes.addAll(Arrays.asList(readings));
        List<Integer> volumes = new ArrayList<>();
        for (int i = 0; i < readings.length; i++) {
            tick();
            // Sampled after each tick, so the list holds one volume per reading.
            volumes.add(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        return volumes;
    }

    @Test
    public void createPostsForegroundNotificationAndMakesFolderAndRecorder() {
        // Created but never started, so the recorder exists but stays in its initial state.
        AudioRecorder service = Robolectric.buildService(AudioRecorder.class).create().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("SmartVolService_channel_01", notification.getChannelId());
        assertEquals("SmartVolume", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("SmartVolService App", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("SmartVolService_channel_01"));
        assertTrue(dataFolder().isDirectory());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorderOf(service).getState());
    }

    @Test
    public void startCommandRecordsMicrophoneWithHeadset() {
        plugHeadset(true);

        ShadowMediaRecorder recorder = recorderOf(startService().get());

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        String folder = dataFolder().getPath();
        // The name must be smartvoldata_ followed by four digits and then five more
        // underscore-separated pairs of digits, with the .3gpp extension, inside the data folder.
        assertTrue(recorder.getOutputPath(),
                recorder.getOutputPath().matches(folder + "/smartvoldata_\\d{4}(_\\d\\d){5}\\.3gpp"));
    }

    @Test
    public void startCommandDoesNotRecordWithoutHeadset() {
        // No output device was set, so the recorder is never started.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorderOf(startService().get()).getState());
    }

    @Test
    public void upModeRaisesOnNewPeaksAndLowersTwiceOnceWhenQuiet() {
        // 7000 records the peak; 8000 beats it; 6000 is only 2000 under it; 5000 is 3000 under
        // it and steps back twice; 3000 is quieter still but the step back fired already.
        assertEquals(Arrays.asList(7, 8, 8, 6, 6), volumesFor("up", 7000, 8000, 6000, 5000, 3000));
    }

    @Test
    public void downModeLowersOnNewPeaksAndRaisesTwiceOnceWhenQuiet() {
        // The readings of the up test with each step reversed: 8000 lowers 7 to 6, 5000 raises it
        // twice to 8, and 3000 changes nothing.
        assertEquals(Arrays.asList(7, 6, 6, 8, 8), volumesFor("down", 7000, 8000, 6000, 5000, 3000));
    }

    // Traced: 7 at first, 8 on 8000, 6 after the step back on 5000, 7 on 9000, and 5 after
    // stepping back from 9000 on 6000.
    @Test
    public void newPeakAfterQuietStepArmsItAgain() {
        // After the step back the peak is 5000; 9000 beats it, and 6000 then steps back again.
        assertEquals(Arrays.asList(7, 8, 6, 7, 5), volumesFor("up", 7000, 8000, 5000, 9000, 6000));
    }

    @Test
    public void eachTickKeepsOnlyTwoNewestFiles() throws IOException {
        plugHeadset(true);
        startService();
        File folder = dataFolder();
        // Removes whatever starting the service left there, so only the four files made below
        // count.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 4; i++) {
            File file = new File(folder, "smartvoldata_" + i + ".3gpp");
            // createNewFile gives false when the file already exists, which would make the ages
            // below wrong.
            assertTrue(file.createNewFile());
            // Gives ages of 4, 3, 2 and 1 minutes to files 1 to 4, so files 3 and 4 are the two
            // newest.
            file.setLastModified(now - (5 - i) * 60_000L);
        }

        tick();

        List<String> left = Arrays.asList(folder.list());
        // File.list gives no fixed order, so the names are sorted before comparing.
        Collections.sort(left);
        assertEquals(Arrays.asList("smartvoldata_3.3gpp", "smartvoldata_4.3gpp"), left);
    }

    @Test
    public void ticksPauseWhileHeadsetIsUnpluggedAndGoOnWhenPluggedAgain() {
        plugHeadset(true);
        startService();
        tick();
        assertEquals(1, ShadowMicrophone.reads);

        plugHeadset(false);
        tick();
        // With no headset the tick reads nothing, so the count stays at 1.
        assertEquals(1, ShadowMicrophone.reads);
        plugHeadset(true);
        tick();

        // Plugging back in resumes sampling without a new start command.
        assertEquals(2, ShadowMicrophone.reads);
    }

    @Test
    public void secondStartBeginsNewRecordingAndKeepsOneTickLoop() {
        plugHeadset(true);
        ServiceController<AudioRecorder> controller = startService();

        // A second start, with id 2, while the first recording runs.
        controller.startCommand(0, 2);
        tick();

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderOf(controller.get()).getState());
        // One tick gives one read, so no second tick loop runs beside the first.
        assertEquals(1, ShadowMicrophone.reads);
    }

    @Test
    public void failedStartLeavesTicksRunningWithoutRecording() {
        // Makes the recorder's start() throw and leave it in STATE_ERROR.
        ShadowMicrophone.busy = true;
        plugHeadset(true);
        ShadowMediaRecorder recorder = recorderOf(startService().get());

        tick();

        // The same recorder is back in STATE_INITIAL, and a read in STATE_ERROR would have thrown,
        // so the tick still sampled after the failed start.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(1, ShadowMicrophone.reads);
    }

    @Test
    public void bindHandsOutBinderHoldingService() {
        AudioRecorder service = Robolectric.buildService(AudioRecorder.class).create().get();

        // The result of onBind is cast to AudioSerivceBinder, whose service field must be this
        // very instance.
        assertSame(service, ((AudioSerivceBinder) service.onBind(new Intent())).service);
    }

    @Test
    public void destroyCancelsTicksAndReleasesRecorder() {
        plugHeadset(true);
        ServiceController<AudioRecorder> controller = startService();

        // Destroyed before any tick, so the tick after it must find no loop left to read the
        // microphone.
        controller.destroy();
        tick();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorderOf(controller.get()).getState());
        assertEquals(0, ShadowMicrophone.reads);
    }
}
