/*
 * Checks the SDK's audio routing on Robolectric's shadow AudioManager and SensorManager. It covers
 * speaker or earpiece at connect, chosen by useSpeakerLouder, and manual output changes. It also
 * covers the forwarding of audio-focus changes to an app listener and switching to the earpiece by
 * the proximity sensor. On disconnect, mode, speakerphone state, focus and the sensor listener
 * must all be restored or removed.
 */
package com.obravex.mediasdk.stream.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.connection.AMRTCMediaConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

public class AMRTCAudioManagerTest extends ConnectionTestBase {

    private AudioManager mAudio;

    @Before
    public void setUpAudio() {
        // A fresh shadowed AudioManager from the test context, which the SDK also uses.
        mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void connectRoutesToSpeakerAndDisconnectRestores() {
        AMRTCMediaConnection connection = join("m1", config().useSpeakerLouder(true)).connection;

        assertTrue(connection.isSpeakerEnabled());
        assertTrue(mAudio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        // Focus was requested for the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(mAudio).getLastAudioFocusRequest().streamType);
        List<Integer> focusChanges = new ArrayList<>();
        connection.getAudioManager().setAudioFocusChangeListener(focusChanges::add);
        // The listener the SDK registered is taken from the shadow and called directly, in place
        // of a focus change from the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(mAudio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The app listener got the same value, once.
        assertEquals(List.of(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT), focusChanges);

        connection.changeAudioOutputDevice(AMRTCAudioManager.AudioDevice.EARPIECE);
        assertFalse(connection.isSpeakerEnabled());
        assertFalse(mAudio.isSpeakerphoneOn());

        connection.disconnect();
        // After disconnect, a focus change is no longer forwarded, so the list keeps its one
        // entry.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, focusChanges.size());
        // Runs the restore work that was posted to the main looper before the mode and
        // speakerphone are checked.
        idle();
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
        assertFalse(mAudio.isSpeakerphoneOn());
        // The listener that was abandoned is the same one that requested focus.
        assertEquals(focus, shadowOf(mAudio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void earpieceByDefaultWithoutSpeakerLouder() {
        // The speakerphone is on before joining. The SDK turns it off for the earpiece, and
        // disconnect must bring it back.
        mAudio.setSpeakerphoneOn(true);
        AMRTCMediaConnection connection = join("m1", config().useSpeakerLouder(false)).connection;

        assertFalse(connection.isSpeakerEnabled());
        assertFalse(mAudio.isSpeakerphoneOn());
        connection.changeAudioOutputDevice(AMRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        assertTrue(mAudio.isSpeakerphoneOn());

        connection.disconnect();
        idle();
        // The speakerphone state found at start comes back.
        assertTrue(mAudio.isSpeakerphoneOn());
    }

    @Test
    public void proximityNearUsesEarpieceUntilFar() {
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 counts as near and 5 as far.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        AMRTCMediaConnection connection = join("m1",
                config().useSpeakerLouder(true).enableAudioProximity(true)).connection;
        assertTrue(connection.isSpeakerEnabled());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertFalse(connection.isSpeakerEnabled());
        assertFalse(mAudio.isSpeakerphoneOn());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        // Far: the output goes back to the speaker that useSpeakerLouder chose.
        assertTrue(connection.isSpeakerEnabled());
        assertTrue(mAudio.isSpeakerphoneOn());

        AMRTCAudioManager audioManager = connection.getAudioManager();
        // The AMRTCAudioManager itself is the sensor listener, and disconnect unregisters it.
        assertTrue(shadowOf(sensors).hasListener(audioManager));
        connection.disconnect();
        idle();
        assertFalse(shadowOf(sensors).hasListener(audioManager));
    }
}
