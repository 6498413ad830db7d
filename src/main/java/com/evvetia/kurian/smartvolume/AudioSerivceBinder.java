/*
 * Binder handed to bound clients, giving them the running AudioRecorder instance.
 */
package com.evvetia.kurian.smartvolume;

import android.os.Binder;

public class AudioSerivceBinder extends Binder {
    AudioRecorder service;

    public AudioSerivceBinder(AudioRecorder service){
        this.service = service;
    }

}
