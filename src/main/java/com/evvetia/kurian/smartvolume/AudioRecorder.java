/*
 * A foreground service that records the microphone while a wired or Bluetooth headset is present
 * and, once a second, steps the volume up or down from the peak microphone level. onCreate builds
 * the notification (Android O and later), preferences, audio manager, output folder and recorder.
 * onStartCommand starts a recording and schedules a repeating Handler tick that trims the folder
 * to its two newest files, reads the peak amplitude and compares it with a stored threshold and a
 * running peak. Mode "up" raises volume as sound gets louder and lowers it when sound drops, and
 * any other mode inverts both. onDestroy stops the tick and releases the recorder.
 */
package com.evvetia.kurian.smartvolume;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioRecorder extends Service {
    private Handler mhandler;
    private Runnable mrunnable;
    private MediaRecorder _recorder;
    private String current_filename;
    /**
     * Tick period in milliseconds, used both for the first post and each re-post.
     */
    private static final long service_runnable_interval = 1000;

    /**
     * How far, in amplitude units, a quiet reading must fall below the running peak before the
     * drop reaction fires.
     */
    private double amplitude_base = 2000;
    /**
     * Running peak the ticks compare against; 0 means no peak yet, and being static it outlives
     * one service instance within the same process.
     */
    private static double amplitude_max_threshold;
    /**
     * Overwritten on every tick from the "maxthreshold" preference, so the initial 6000 only
     * matters before the first tick.
     */
    private static double amplitude_threshold = 6000;

    private String path;

    private SharedPreferences pref = null;

    private String TAG= "SmartVolService";

    private AudioManager audioManager;

    /**
     * Set after a drop reaction and cleared after a rise, so one drop is answered once until sound
     * rises again.
     */
    private boolean isStateChanged;

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "SmartVolService Created");
        Resources r = getApplicationContext().getResources();

        NotificationChannel channel;

        // Below API level O no channel or foreground notification is created and the service runs
        // as a plain started service.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            channel = new NotificationChannel("SmartVolService_channel_01", "SmartVolService app", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this,"SmartVolService_channel_01")
                    .setContentTitle("SmartVolume")
                    .setLargeIcon(BitmapFactory.decodeResource(r, R.mipmap.ic_launcher))
                    .setContentText("SmartVolService App")
                    .build();
            startForeground(1, notification);
        }

        // A Handler built without a Looper binds to the calling thread, here the main thread, so
        // every tick runs there.
        mhandler = new Handler();


        pref = getApplicationContext().getSharedPreferences("SmartVolPref", Context.MODE_PRIVATE);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SmartVolData");

        // mkdirs also returns false when the folder already exists, so this log appears on
        // ordinary restarts too.
        if (!folder.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }

        path = folder.toString();
        _recorder = new MediaRecorder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Records only if a headset is present right now; otherwise the recorder stays idle until
        // the next start command.
        start_new_recording();
        // A repeated start replaces the tick loop rather than adding a second one.
        mhandler.removeCallbacks(mrunnable);
        mrunnable = new Runnable() {
            @Override
            public void run() {
                File dir = new File(path);
                if((isBluetoothHeadsetConnected())||(isHeadphonesPlugged())) {
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        // Newest first, so indexes 0 and 1 are the two most recently modified
                        // entries kept below.
                        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                        // files are all audio data files in reverse time order.
                        if (files.length > 2) {
                            for (int i = 2; i < files.length; i++) {
                                files[i].delete();
                            }
                        }
                    }
                    // Peak amplitude since the previous call, so each tick sees roughly the last
                    // second of sound.
                    int amplitude = _recorder.getMaxAmplitude();

                    Log.d(TAG, "Amplitude: " + amplitude);
                    Log.d(TAG, "Threshold :" + amplitude_threshold);
                    Log.d(TAG, "Max Threshold :" + amplitude_max_threshold);

                    // Stored as a long and cast to int; 6000 when the preference was never
                    // written.
                    int psave = (int) pref.getLong("maxthreshold", 6000);
                    String state = pref.getString("appMode", "up");
                    Log.d(TAG, "State :" + state);


                    amplitude_threshold = psave;

                    // Example, mode "up", threshold 6000, peak 0: 7000 just sets the peak; 8000
                    // raises volume, peak 8000; then 5000 is below threshold, 8000-5000=3000 >
                    // 2000, so volume drops twice and the peak becomes 5000.
                    if (amplitude > amplitude_threshold) {
                        if (amplitude_max_threshold == 0) {
                            amplitude_max_threshold = amplitude;
                        } else if (amplitude > amplitude_max_threshold) {
                            if (state.equals("up")) {
                                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                            } else {
                                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                            }
                            amplitude_max_threshold = amplitude;
                            isStateChanged = false;
                        }
                    } else {
                        // All three must hold: below the peak, no drop reaction since the last
                        // rise, and a fall of more than amplitude_base.
                        if ((amplitude < amplitude_max_threshold) && (isStateChanged == false) && ((amplitude_max_threshold - amplitude) > amplitude_base)) {
                            // Two volume steps per drop; the peak and flag assignments give the
                            // same values on both passes.
                            for(int i=0;i<2;i++) {
                                if (state.equals("up")) {
                                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                                } else {
                                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                                }
                                amplitude_max_threshold = amplitude;
                                isStateChanged = true;
                            }
                        }
                    }
                }
                // Ticks go on without a headset so volume control resumes when one is plugged in.
                mhandler.postDelayed(mrunnable, service_runnable_interval);
            }
        };
        mhandler.postDelayed(mrunnable, service_runnable_interval);
        // START_STICKY asks the system to restart the service after it is killed; the intent
        // argument is never read.
        return START_STICKY;
    }


    /**
     * MediaRecorder needs this order: source, then format, then encoder and rate, then output
     * file, then prepare.
     */
    private void configure_recorder(){
        _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        _recorder.setAudioSamplingRate(44100);

        // Second-resolution names, so two recordings started in the same second share one file
        // name.
        String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new java.util.Date());
        current_filename= date;
        _recorder.setOutputFile(path+"/smartvoldata_"+current_filename+".3gpp");

        try {
            _recorder.prepare();
        } catch (IOException e) {
            // A failed prepare is only logged; the following start then throws and is caught in
            // start_new_recording.
            Log.e(TAG, "prepare() failed");
        }
    }

    private void start_new_recording(){
        Log.d(TAG ,"Starting a new recording.");
        // With no headset the recorder is left untouched.
        if((isBluetoothHeadsetConnected())||(isHeadphonesPlugged())) {
            // Back to idle first: a recorder that is already recording takes no new settings.
            _recorder.reset();
            configure_recorder();
            try {
                _recorder.start();
            }
            catch (Throwable e) {
                e.printStackTrace();
                Log.w(TAG,e);
                // A failed start leaves the recorder in its error state, where the ticks' amplitude
                // read throws; idle, it reads 0.
                _recorder.reset();
            }
        }
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "Audio Destroyed");
        super.onDestroy();
        // Stops further ticks before the recorder is released, so no tick reads a released
        // recorder.
        mhandler.removeCallbacks(mrunnable);
        _recorder.reset();
        _recorder.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service instance.
        return new AudioSerivceBinder(this);
    }

    /**
     * Walks parentDir breadth-first with a queue, descending into subfolders and collecting only
     * files ending in ".3gpp".
     */
    private List<File> getListFiles2(File parentDir) {
        List<File> inFiles = new ArrayList<File>();
        Queue<File> files = new LinkedList<File>();
        files.addAll(Arrays.asList(parentDir.listFiles()));
        while(!files.isEmpty()){
            File file = files.remove();
            if(file.isDirectory()){
                files.addAll(Arrays.asList(file.listFiles()));
            }else if(file.getName().endsWith(".3gpp")){
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    public  static boolean isBluetoothHeadsetConnected() {
        // Null when the device has no Bluetooth, which this check treats as not connected.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Scans every input and output device and returns on the first wired headphone or wired
     * headset.
     */
    private boolean isHeadphonesPlugged() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }
        }
        return false;
    }
}
