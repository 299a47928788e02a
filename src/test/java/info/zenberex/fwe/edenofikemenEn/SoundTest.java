/*
 * Drives the app's sound handling by tapping app-api links as the page would, then checks the
 * voice and music players the activity keeps. Host.tap passes each link to the activity's WebView
 * client, then runs the main looper so posted work is done before the asserts. Host gives every
 * media source a one-second length.
 */
package info.zenberex.fwe.edenofikemenEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SoundTest extends AppTest {

    @Test
    public void voicePlaysOnceAndStops() throws Exception {
        startGame();
        host.tap("app-api://voice,play,voice_001.mp3");
        assertTrue(activity.VoicePlayer.isPlaying());
        assertFalse(activity.VoicePlayer.isLooping());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the one-second voice ends
        // This tap comes after the first voice completed, so it shows that a finished voice starts
        // again.
        host.tap("app-api://voice,play,voice_001.mp3");
        assertTrue(activity.VoicePlayer.isPlaying());

        host.tap("app-api://voice,stop");
        // Stopping clears the field to null rather than leaving a stopped player behind.
        assertNull(activity.VoicePlayer);
    }

    @Test
    public void voiceNotYetDownloadedIsFetchedThenPlayed() throws Exception {
        startGame();
        serverFile("voice_002.mp3", "new voice");

        host.tap("app-api://voice,play,voice_002.mp3");
        // The file is fetched from the server off the main thread; waitFor idles the looper and
        // checks every 20 ms, for up to 20 seconds.
        host.waitFor(() -> activity.VoicePlayer != null && activity.VoicePlayer.isPlaying());

        assertEquals("voice_002.mp3", activity.nowVoice);
        assertTrue(activity.getFileStreamPath("voice_002.mp3").exists());
    }

    @Test
    public void bgmLoopsOnItsOwnPlayerPastVoicesUntilStopped() throws Exception {
        startGame();
        host.tap("app-api://bgm,play,bgm_title.mp3");
        assertTrue(activity.BGMPlayer.isPlaying());
        assertTrue(activity.BGMPlayer.isLooping());

        host.tap("app-api://voice,play,voice_001.mp3");
        assertTrue(activity.BGMPlayer.isPlaying());
        assertTrue(activity.VoicePlayer.isPlaying());

        host.controller.pause();
        assertFalse(activity.BGMPlayer.isPlaying());
        assertFalse(activity.VoicePlayer.isPlaying());
        host.controller.resume();
        assertTrue(activity.BGMPlayer.isPlaying());
        assertTrue(activity.VoicePlayer.isPlaying());

        host.tap("app-api://bgm,stop");
        assertNull(activity.BGMPlayer);
    }

    @Test
    public void volumeGoesBothWaysBetweenSystemAndPage() throws Exception {
        startGame();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        host.tap("app-api://bgm,setVolume,0.5");
        // The system volume is an integer step: with a maximum of 15, 0.5 gives 7.5, which rounds
        // to 8, so the page is told 8/15, about 0.533, not 0.5.
        assertEquals(Math.round(max * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("javascript:bgmFnc.volume(" + (float) Math.round(max * 0.5f) / max + ")", lastUrl());

        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        host.tap("app-api://bgm,getVolume");
        assertEquals("javascript:bgmFnc.volume(" + 3f / max + ")", lastUrl());
    }
}
