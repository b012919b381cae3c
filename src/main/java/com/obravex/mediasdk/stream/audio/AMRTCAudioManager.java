/*
 * Routes call audio between speaker and earpiece. start saves the current mode and speakerphone
 * state, takes transient voice-call focus, switches to communication mode and optionally listens
 * to the proximity sensor; stop undoes all of that. Every input (default device, user choice,
 * proximity) funnels into updateAudioDeviceState, which recomputes the effective device and
 * notifies the listener only when it changes. Nothing is applied while stopped, so settings made
 * earlier are held and take effect at start.
 */
package com.obravex.mediasdk.stream.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

/**
 * 通话音频路由：音频焦点、通话模式、扬声器/听筒切换，可选距离传感器
 * (near: earpiece while the speaker would be used; far: back to the chosen device).
 */
public class AMRTCAudioManager implements SensorEventListener {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    /**
     * Told when the device in use changes.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice);
    }

    private final AudioManager mAudioManager;
    private final SensorManager mSensorManager;
    private AudioManagerEvents mEvents;
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
    /**
     * This fixed dispatcher is what gets registered with AudioManager. The app listener can
     * therefore be swapped or cleared at any time without requesting focus again, and
     * abandonAudioFocus releases the same object that was requested.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusDispatcher =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    AudioManager.OnAudioFocusChangeListener listener = mFocusChangeListener;
                    if (listener != null) {
                        listener.onAudioFocusChange(focusChange);
                    }
                }
            };
    private boolean mRunning;
    /**
     * Captured in start and restored in stop.
     */
    private int mSavedAudioMode;
    private boolean mSavedSpeakerphoneOn;
    /**
     * True while the proximity sensor reports something closer than its maximum range.
     */
    private boolean mNear;
    private AudioDevice mDefaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    /**
     * Null means no user choice, in which case mDefaultAudioDevice applies.
     */
    private AudioDevice mUserSelectedAudioDevice;
    private AudioDevice mSelectedAudioDevice;

    private AMRTCAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static AMRTCAudioManager create(Context context) {
        return new AMRTCAudioManager(context);
    }

    /**
     * Takes audio focus and puts the device in communication mode; the mode and speakerphone state
     * found here come back on stop.
     */
    public void start(boolean openProximity, AudioManagerEvents events) {
        // A second start is ignored, which also keeps the first saved mode from being overwritten
        // with communication mode.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mEvents = events;
        mSavedAudioMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.requestAudioFocus(mFocusDispatcher, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (openProximity && mSensorManager != null) {
            Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximity != null) {
                mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Applies the initial routing and fires onAudioDeviceChanged once, since
        // mSelectedAudioDevice is null at this point.
        updateAudioDeviceState();
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mAudioManager.abandonAudioFocus(mFocusDispatcher);
        // Restores the state saved by start. The user choice and selected device are cleared, so a
        // later start begins from the default and reports its device again; mDefaultAudioDevice is
        // kept.
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedAudioMode);
        mNear = false;
        mUserSelectedAudioDevice = null;
        mSelectedAudioDevice = null;
        mEvents = null;
    }

    /**
     * Callable while stopped: the value is stored and used at the next start.
     */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        mDefaultAudioDevice = defaultDevice;
        updateAudioDeviceState();
    }

    public void selectAudioDevice(AudioDevice device) {
        mUserSelectedAudioDevice = device;
        updateAudioDeviceState();
    }

    public AudioDevice getSelectedAudioDevice() {
        return mSelectedAudioDevice;
    }

    /**
     * Focus changes reach this listener; null leaves them with nobody.
     */
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        mFocusChangeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near when the reading is below the sensor's maximum range, e.g. with a maximum of 5, a
        // reading of 0 is near and a reading of 5 is far.
        mNear = event.values[0] < event.sensor.getMaximumRange();
        updateAudioDeviceState();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void updateAudioDeviceState() {
        if (!mRunning) {
            return;
        }
        AudioDevice chosen = mUserSelectedAudioDevice != null ? mUserSelectedAudioDevice : mDefaultAudioDevice;
        // Proximity only overrides the speaker: near with SPEAKER_PHONE gives EARPIECE, near with
        // EARPIECE stays EARPIECE, and far gives the chosen device.
        AudioDevice device = mNear && chosen == AudioDevice.SPEAKER_PHONE ? AudioDevice.EARPIECE : chosen;
        // Speakerphone is set on every update, but the listener hears only actual changes of
        // device.
        mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device != mSelectedAudioDevice) {
            mSelectedAudioDevice = device;
            if (mEvents != null) {
                mEvents.onAudioDeviceChanged(device);
            }
        }
    }
}
