/*
 * Drives the app's single settings screen: it asks for runtime permissions, starts the
 * AudioRecorder foreground service at launch when a wired or Bluetooth headset is already
 * connected, and lets the user toggle that service with one button. Settings go to the private
 * "SmartVolPref" preferences file. The threshold is written on every slider move, while the mode
 * and boot flag are written only when the save button is pressed. Whether the service runs is read
 * from the system's running-service list each time instead of being kept in a field, and
 * myConnection holds the one binding this screen owns so it can be released on stop or destroy.
 */
package com.evvetia.kurian.smartvolume;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;
import com.vistrav.ask.Ask;

public class MainActivity extends AppCompatActivity {
    private Button savePrefSetting;
    private ImageButton serviceStatButton;
    private SeekBar thresholdBar;
    private TextView MainLB;
    private CheckBox bootCheck;
    private RadioGroup radioGroupAll;
    private RadioButton radioButtonAll;
    /**
     * Binding created by startAudioService; null whenever this screen holds no binding to the
     * service.
     */
    private ServiceConnection myConnection;
    private Button aboutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainLB=findViewById(R.id.serviceStat);
        serviceStatButton=findViewById(R.id.serviceStatButton);
        savePrefSetting=findViewById(R.id.savePrefSetting);
        thresholdBar=findViewById(R.id.thresholdBar);
        radioGroupAll=findViewById(R.id.radioGroupCls);
        bootCheck=findViewById(R.id.bootCheck);
        aboutButton=findViewById(R.id.aboutMe);
        // All three settings, maxthreshold, appMode and bootCheck, live in this one private
        // preferences file.
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("SmartVolPref", Context.MODE_PRIVATE);

        //Permission requests for required permissions
        Ask.on(this).forPermissions(android.Manifest.permission.RECORD_AUDIO).go();
        Ask.on(this).forPermissions(android.Manifest.permission.INTERNET).go();
        Ask.on(this).forPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE).go();
        Ask.on(this).forPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).go();

        //Start the service right away when a headset is already connected
        if(!(isHeadphonesPlugged() || isBluetoothHeadsetConnected())){
            Log.d("SMARTVOL","Headset not found");
        }
        else{
            startAudioService();
        }

        //Service running check
        if(isAudioRecorderRunning()==true){
            MainLB.setText("Smart Volume is Running");
            serviceStatButton.setImageResource(R.drawable.recording);
        }

        //Load prefs from storages
        long p_threshold=pref.getLong("maxthreshold",6000);
        // The slider holds threshold / 300, and the cast applies before the division, so the
        // default 6000 gives progress 20 and a stored 6100 truncates to 20 as well.
        thresholdBar.setProgress((int)p_threshold/300);

        //Seekbar listener
        thresholdBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    int progressChangedValue = 0;

                    // Saves with commit, which writes synchronously, on every step change, so the
                    // stored threshold is always the slider's last position times 300; for
                    // example, step 21 stores 6300.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progressChangedValue = progress;
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("maxthreshold", progressChangedValue*300);
                        editor.commit();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        //On Click Listener for Service toggle
        serviceStatButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The live service list is checked on each tap, so the toggle follows the
                        // real state even if the service was started or stopped elsewhere.
                        if(isAudioRecorderRunning()==true){
                            stopService();
                            serviceStatButton.setImageResource(R.drawable.norecord);
                            MainLB.setText("Smart Volume is stopped");
                        }
                        else {
                            startAudioService();
                            // Label and icon change only if the service is already listed as
                            // running when this check runs.
                            if (isAudioRecorderRunning() == true) {
                                MainLB.setText("Smart Volume is Running");
                                serviceStatButton.setImageResource(R.drawable.recording);
                            }
                        }
                    }
                }
        );

        //OnClick Listener for pref save button
        savePrefSetting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String checkedModeText;
                        // The checked radio button is looked up by its ID, and its visible text
                        // decides the mode: exactly "Volume Up" stores up, and any other label
                        // stores down.
                        int selectedId = radioGroupAll.getCheckedRadioButtonId();
                        radioButtonAll = findViewById(selectedId);
                        boolean bootCheckVal = bootCheck.isChecked();
                        checkedModeText = (String) radioButtonAll.getText();
                        SharedPreferences.Editor editor = pref.edit();
                        if (checkedModeText.equals("Volume Up"))
                            editor.putString("appMode", "up");
                        else
                            editor.putString("appMode", "down");
                        editor.putBoolean("bootCheck", bootCheckVal);
                        editor.commit();
                    }
                }
        );

        //On click listener for about button
        aboutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the about dialog; its positive button only shows a short toast.
                        new FancyGifDialog.Builder(MainActivity.this)
                                .setTitle("Smart volume")
                                .setMessage("This app is designed and developed by Alex Doe\nHere by I declare that I won't upload or use any data which is created by this app. All data will be stored in your device.This app use few opensource libs. I will add those details in the description.Reason for this app is because of u/example_user.")
                                .setPositiveBtnText("Ok")
                                .setPositiveBtnBackground("#FF4081")
                                .setGifResource(R.drawable.giphy)
                                .isCancellable(true)
                                .OnPositiveClicked(new FancyGifDialogListener() {
                                    @Override
                                    public void OnClick() {
                                        Toast.makeText(MainActivity.this,"Ok",Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .build();
                    }
                }
        );
    }

    //Service related functions
    private void stopService() {
        // An auto-create binding would keep the service alive, so this screen's own is released
        // first; onDestroy then finds nothing left to unbind.
        if(myConnection!=null) {
            unbindService(myConnection);
            myConnection = null;
        }
        Intent mServiceIntent = new Intent(this, AudioRecorder.class);
        stopService(mServiceIntent);
    }
    private void startAudioService() {
        // This guard keeps a second tap or launch from starting the service again or creating a
        // second binding that would overwrite myConnection.
        if(isAudioRecorderRunning()==true)
            return;
        Intent mServiceIntent = new Intent(this, AudioRecorder.class);
        // ContextCompat calls startForegroundService on newer platform versions and plain
        // startService on older ones.
        ContextCompat.startForegroundService(this,mServiceIntent);
        // The callbacks are empty because the binding is held only for its effect on the service's
        // lifetime; nothing is called through the binder.
        myConnection=new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(mServiceIntent, myConnection, Context.BIND_AUTO_CREATE);


    }
    /**
     * The search matches the service's fully qualified class name as a literal string, so moving
     * or renaming AudioRecorder requires changing this string too.
     */
    private boolean isAudioRecorderRunning(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.evvetia.kurian.smartvolume.AudioRecorder".equals(service.service.getClassName())) {
                Log.d("MainActivity","AudioRecorder is already running");
                return true;
            }
        }
        return false;
    }

    //Unbinding the service on app destroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is null when this activity never started the service itself, or stopped it since,
        // so there is then nothing to unbind.
        if(myConnection!=null)
            unbindService(myConnection);

    }
    //Bluetooth function
    public static boolean isBluetoothHeadsetConnected() {
        // Returns false when there is no Bluetooth adapter or Bluetooth is off; otherwise it is
        // true only when the headset profile reports a connected device.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    private boolean isHeadphonesPlugged() {
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Only wired headphones and wired headsets count, since Bluetooth output is checked by
        // isBluetoothHeadsetConnected; an empty device list gives false.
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
