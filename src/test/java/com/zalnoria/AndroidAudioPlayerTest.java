/*
 * Robolectric tests that drive the AndroidAudioPlayer plugin through the bridge's JavaScript
 * interface, as the web page would, and then check the audio it writes, the SoundPool it manages
 * and its tempo arithmetic. Each test starts the activity, takes the plugin instance from the
 * bridge and registers a static ShadowAudioTrack listener that adds every written buffer to one
 * shared list. After each test, stopMetronome runs and the listener is removed. Calls run one
 * after another through the call helper, so settings sent earlier are in place for later calls,
 * and some assertions read private player fields by reflection.
 */
package com.zalnoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioPlaybackConfiguration;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PluginMethodHandle;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioPlayerTest {

    /** Bytes of one beat at tempo 120 in x/4. */
    private static final int BEAT = 88200;

    /**
     * Single-quoted keys are accepted by org.json's lenient parser; accent, quarter and eighth are
     * on, and sixteenth, triplet and fivelet are off.
     */
    private static final String SUBDIVISIONS = "{'ACCENT':{'on':true,'volume':100},'QUARTER_SUBDIVISION':{'on':true,'volume':50},"
            + "'EIGHTH_SUBDIVISION':{'on':true,'volume':70},'SIXTEENTH_SUBDIVISION':{'on':false,'volume':40},"
            + "'TRIPLET_SUBDIVISION':{'on':false,'volume':60},'FIVELET_SUBDIVISION':{'on':false,'volume':30}}";

    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private AndroidAudioPlayer player;
    /**
     * Synchronized because the listener can run on a thread other than the test's while the test
     * counts and copies the list.
     */
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds each array as written, so buffers from every AudioTrack, metronome or rehearsal, end
     * up in one list in write order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> writes.add(data);

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        player = (AndroidAudioPlayer) bridge.getPlugin("AndroidAudioPlayer").getInstance();
        // The listener is static state in ShadowAudioTrack, so it is removed again in stopSound to
        // keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopSound() throws Exception {
        // Stops any playback a test left running before the next test starts.
        call("stopMetronome", "{}");
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Posts a call as the web layer does and waits until the plugin thread has run it. */
    private void call(String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The callbackId is the method name, so a test can find a call's resolve in the evaluated
        // JavaScript by searching for that name.
        handler.postMessage(new JSONObject().put("callbackId", method).put("pluginId", "AndroidAudioPlayer")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        CountDownLatch done = new CountDownLatch(1);
        // This runnable is queued behind the posted call, so the latch reaching zero means the
        // call has been handled; the 10 second limit fails the test instead of hanging it.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void setUpMetronome() throws Exception {
        // init comes first, and the later settings give a 4/4 bar with an accented beat 1
        // (activation 2), plain beats 2 to 4, tempo 120 and full volume.
        call("init", "{}");
        call("setTimeSignature", "{'timeSignature':{'num':4,'denom':4,'beat':1}}");
        call("setBeats", "{'beats':{'1':2,'2':1,'3':1,'4':1}}");
        call("setSubdivisions", "{'subdivisions':" + SUBDIVISIONS + "}");
        call("setTempo", "{'tempo':120}");
        call("setVolume", "{'volume':100,'on':1}");
    }

    private List<byte[]> awaitWrites(int count) throws InterruptedException {
        // Polls at most 100 times at 50 ms each, about 5 s, and fails if fewer than count buffers
        // have arrived.
        for (int i = 0; i < 100 && writes.size() < count; i++) {
            Thread.sleep(50);
        }
        assertTrue(writes.size() >= count);
        // Returns a copy, so later writes cannot shift the indexes the caller reads.
        return new ArrayList<>(writes);
    }

    /** A beat as insertSubdivisionsToBeat renders it for beat 1 with the given activation. */
    private byte[] beat(String subdivisions, int activation, boolean innerBeatsOn, boolean subdivisionsOn) throws JSONException {
        byte[] beat = new byte[BEAT];
        Map<String, Map<String, Integer>> settings = player.convertSetSubdivisions(new JSONObject(subdivisions));
        // Arguments are the buffer, the parsed settings, a map from beat "1" to its activation,
        // the beat number 1, and the inner-beat and subdivision switches.
        player.insertSubdivisionsToBeat(beat, settings, Collections.singletonMap("1", activation), 1, innerBeatsOn, subdivisionsOn);
        return beat;
    }

    /** The part of a raw sound that a beat holds: past the WAV header, less the last 500 bytes. */
    private byte[] sound(int rawId) throws Exception {
        try (InputStream in = controller.get().getResources().openRawResource(rawId)) {
            byte[] file = in.readAllBytes();
            return Arrays.copyOfRange(file, 44, file.length - 500);
        }
    }

    private void assertSoundAt(byte[] buffer, int offset, int rawId) throws Exception {
        byte[] expected = sound(rawId);
        // Only the expected sound's length is compared, so the rest of the buffer is not checked;
        // copyOfRange pads with zeros past the end, so a sound cut off there fails as a mismatch.
        assertArrayEquals(expected, Arrays.copyOfRange(buffer, offset, offset + expected.length));
    }

    private void assertSilent(byte[] buffer, int from, int to) {
        // A fresh byte array is all zeros, so every byte in the range must be zero.
        assertArrayEquals(new byte[to - from], Arrays.copyOfRange(buffer, from, to));
    }

    @Test
    public void appStartsWithEveryPluginMethodOnTheBridge() {
        Set<String> declared = new TreeSet<>();
        // getMethods returns public methods only, so the count of 22 covers the public annotated
        // ones, and the next check requires that same set to be registered on the bridge.
        for (Method method : AndroidAudioPlayer.class.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) {
                declared.add(method.getName());
            }
        }
        Set<String> registered = new TreeSet<>();
        for (PluginMethodHandle handle : bridge.getPlugin("AndroidAudioPlayer").getMethods()) {
            registered.add(handle.getName());
        }
        assertEquals(22, declared.size());
        assertEquals(declared, registered);
        // The web view must have loaded a page from localhost.
        assertTrue(shadowOf(bridge.getWebView()).getLastLoadedUrl().startsWith("http://localhost"));
    }

    @Test
    public void initLoadsEachSoundAndEverySubdivisionFallsInItsPlace() throws Exception {
        call("init", "{}");
        // Running the main looper's pending tasks lets the init resolve reach the web view as
        // evaluated JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        String resolved = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(resolved, resolved.contains("\"callbackId\":\"init\""));
        // The replacements set the accent volume to 0 and turn on sixteenths, triplets and
        // fivelets. The offsets follow: 17640 is BEAT/5, 29400 is BEAT/3, 44100 is BEAT/2, and the
        // sixteenths sit at BEAT/4 + 2 = 22052 and 3·BEAT/4 + 2 = 66152.
        byte[] beat = beat(SUBDIVISIONS.replace("'volume':100", "'volume':0").replace("false", "true"), 2, false, true);
        assertSoundAt(beat, 0, R.raw.accentquarternote_00_50);
        for (int offset : new int[] {17640, 35280, 52920, 70560}) {
            assertSoundAt(beat, offset, R.raw.triplet_30);
        }
        assertSoundAt(beat, 22052, R.raw.sixteenthnote_40);
        assertSoundAt(beat, 66152, R.raw.sixteenthnote_40);
        assertSoundAt(beat, 29400, R.raw.triplet_60);
        assertSoundAt(beat, 58800, R.raw.triplet_60);
        assertSoundAt(beat, 44100, R.raw.eighthnote_70);
    }

    @Test
    public void alarmLoopsOnceLoadedAndStopReleasesThePool() throws Exception {
        call("startAlarm", "{}");
        SoundPool first = ReflectionHelpers.getField(player, "soundPool");
        // A second startAlarm must release the first pool, which shows as the released player
        // state.
        call("startAlarm", "{}");
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(first, "mState"));
        SoundPool pool = ReflectionHelpers.getField(player, "soundPool");
        // Nothing plays until the load callback fires, and then the alarm plays with loop -1,
        // which SoundPool treats as endless.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.alarm));
        shadowOf(pool).notifyResourceLoaded(R.raw.alarm, true);
        assertEquals(-1, shadowOf(pool).getResourcePlaybacks(R.raw.alarm).get(0).loop);
        call("stopAlarm", "{}");
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(pool, "mState"));
    }

    @Test
    public void metronomeStreamsTheBarRebuildsItOnChangeAndStops() throws Exception {
        setUpMetronome();
        call("startMetronome", "{}");
        byte[] bar = awaitWrites(1).get(0);
        // A whole 4/4 bar is written as one buffer: accent at 0, eighth at half a beat, and the
        // plain beat sound at beat 2.
        assertEquals(4 * BEAT, bar.length);
        assertSoundAt(bar, 0, R.raw.accentquarternote_100_50);
        assertSoundAt(bar, BEAT / 2, R.raw.eighthnote_70);
        assertSoundAt(bar, BEAT, R.raw.accentquarternote_00_50);

        call("setVolume", "{'volume':40,'on':1}");
        // Volume 40 becomes a track volume of 0.4, and on 0 mutes the track to 0 while the stored
        // volume stays 40.
        assertEquals(0.4f, (float) ReflectionHelpers.getField(player.audioTrack, "mLeftVolume"), 1e-6);
        call("setVolume", "{'volume':40,'on':0}");
        assertEquals(0f, (float) ReflectionHelpers.getField(player.audioTrack, "mLeftVolume"), 1e-6);

        call("setTempo", "{'tempo':60}");
        int written = writes.size();
        // At tempo 60 a beat lasts twice as long, so a bar is 8·BEAT; the second new write is
        // checked, which leaves room for one buffer already queued at the old tempo.
        assertEquals(8 * BEAT, awaitWrites(written + 2).get(written + 1).length);

        call("stopMetronome", "{}");
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.audioTrack.getState());
        // The first sleep lets in-flight writes land; after that, the 200 ms window must see no
        // new write.
        Thread.sleep(100);
        written = writes.size();
        Thread.sleep(200);
        assertEquals(written, writes.size());
    }

    @Test
    public void rehearsalChunkPlaysCountInThenEachCountAndStopResolvesTheCall() throws Exception {
        call("init", "{}");
        // With modifier 1, the chunk tempos pass through unchanged.
        call("setTempoModifier", "{'tempoModifier':1}");
        call("setCountIn", "{'countIn':2}");
        call("setCountInOn", "{'countInOn':true}");
        call("setInnerBeatsOn", "{'innerBeatsOn':true}");
        call("setSubdivisionsOn", "{'subdivisionsOn':false}");
        call("setLoopOn", "{'loopOn':false}");
        String set = "'timeSignature':{'num':2,'denom':4,'beat':1},'beatSettings':{'1':2,'2':1},'subdivisions':" + SUBDIVISIONS;
        // Two sets in 2/4 with subdivisions off, so each beat holds only the accent or quarter
        // sound; the second set carries per-count tempos.
        call("playRehearsalChunk", "{'chunk':[{'counts':2,'tempo':120," + set + "},{'counts':2,'tempo':120,'tempos':[60,90]," + set + "}]}");

        List<byte[]> played = awaitWrites(6);
        // Each count is written as its own buffer: two count-in beats and two beats at 120, then
        // 60 gives 2·BEAT and 90 gives 120/90·BEAT = 117600 bytes.
        int[] lengths = {BEAT, BEAT, BEAT, BEAT, 2 * BEAT, 4 * BEAT / 3};
        for (int i = 0; i < lengths.length; i++) {
            assertEquals(lengths[i], played.get(i).length);
        }
        assertSoundAt(played.get(0), 0, R.raw.countoff_100);
        assertSoundAt(played.get(1), 0, R.raw.countoff_100);
        assertSoundAt(played.get(2), 0, R.raw.accentquarternote_100_50);
        assertSoundAt(played.get(3), 0, R.raw.accentquarternote_00_50);
        assertSoundAt(played.get(4), 0, R.raw.accentquarternote_100_50);
        // Both counts of the second set are expected to start with the accented sound.
        assertSoundAt(played.get(5), 0, R.raw.accentquarternote_100_50);

        // Pending main-thread tasks are flushed first, so that after the stop, runOneTask delivers
        // the chunk's resolve with interrupt true.
        shadowOf(Looper.getMainLooper()).idle();
        call("stopMetronome", "{}");
        shadowOf(Looper.getMainLooper()).runOneTask();
        String resolved = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(resolved, resolved.contains("\"callbackId\":\"playRehearsalChunk\""));
        assertTrue(resolved, resolved.contains("\"data\":{\"interrupt\":true}"));
    }

    @Test
    public void aNewChunkStopsWhatPlaysAndStopEndsTheRendering() throws Exception {
        setUpMetronome();
        call("setTempoModifier", "{'tempoModifier':1}");
        call("startMetronome", "{}");
        AudioTrack metronomeTrack = player.audioTrack;
        String set = "'timeSignature':{'num':4,'denom':4,'beat':1},'beatSettings':{'1':2,'2':1,'3':1,'4':1},'subdivisions':" + SUBDIVISIONS;
        // 4000 counts at 240 keep the rendering going well past the test, so the stop below has
        // real work to end.
        call("playRehearsalChunk", "{'chunk':[{'counts':4000,'tempo':240," + set + "}]}");
        // Starting a chunk must release the track the metronome was playing on.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, metronomeTrack.getState());

        call("stopMetronome", "{}");
        Thread.sleep(200);
        // After the stop, no rendered set buffers are left.
        assertTrue(player.chunkSetBuffers.isEmpty());
    }

    @Test
    public void timeSignatureAndModifierSetTheTempo() throws Exception {
        // The expected factors equal 4/(a·b) here: 4/2 = 2, 4/(4·2) = 0.5, 4/(8·1.5) = 1/3 and
        // 4/16 = 0.25; a 3 gives 1.
        assertEquals(2, player.getTimeSigFactor(2, 1), 1e-9);
        assertEquals(0.5, player.getTimeSigFactor(4, 2), 1e-9);
        assertEquals(1 / 3.0, player.getTimeSigFactor(8, 1.5), 1e-9);
        assertEquals(0.25, player.getTimeSigFactor(16, 1), 1e-9);
        assertEquals(1, player.getTimeSigFactor(3, 1), 1e-9);

        // Before any setTempoModifier call the result is the lower bound of 10. With 1.5, 120
        // gives 180, 300·1.5 = 450 is capped at 400, and 4·1.5 = 6 is raised to 10.
        assertEquals(10, player.getValidModifiedTempo(120));
        call("setTempoModifier", "{'tempoModifier':1.5}");
        assertEquals(180, player.getValidModifiedTempo(120));
        assertEquals(400, player.getValidModifiedTempo(300));
        assertEquals(10, player.getValidModifiedTempo(4));
    }

    @Test
    public void accentAndQuarterFollowTheBeatActivation() throws Exception {
        call("init", "{}");
        // Activation 2 with subdivisions off gives the accent sound and a silent second half.
        byte[] accented = beat(SUBDIVISIONS, 2, false, false);
        assertSoundAt(accented, 0, R.raw.accentquarternote_100_50);
        assertSilent(accented, BEAT / 2, BEAT);

        assertSoundAt(beat(SUBDIVISIONS, 1, true, false), 0, R.raw.accentquarternote_00_50);

        // With inner beats off there is no quarter sound, but the eighth still plays at half a
        // beat.
        byte[] innerOff = beat(SUBDIVISIONS, 1, false, true);
        assertSilent(innerOff, 0, BEAT / 2);
        assertSoundAt(innerOff, BEAT / 2, R.raw.eighthnote_70);

        // Activation 0 silences the whole beat even with everything switched on.
        assertSilent(beat(SUBDIVISIONS, 0, true, true), 0, BEAT);

        // substring(1) drops the opening brace so COUNTOFF can be spliced in front; the count-off
        // then plays alone, with silence after it.
        byte[] countOff = beat("{'COUNTOFF':{'on':true,'volume':100}," + SUBDIVISIONS.substring(1), 2, true, true);
        assertSoundAt(countOff, 0, R.raw.countoff_100);
        assertSilent(countOff, sound(R.raw.countoff_100).length, BEAT);
    }

    @Test
    public void settersSkipAnEntryThatIsNotANumberAndKeepTheRest() throws Exception {
        setUpMetronome();
        // The non-numeric eighth volume is skipped, so the eighth keeps its earlier 70, while the
        // quarter volume changes to 80.
        call("setSubdivisions", "{'subdivisions':{'EIGHTH_SUBDIVISION':{'on':true,'volume':'loud'},'QUARTER_SUBDIVISION':{'on':true,'volume':80}}}");
        // Beat 1 keeps activation 2 from setup because 'strong' is skipped, and beat 2 is now
        // accented too.
        call("setBeats", "{'beats':{'1':'strong','2':2}}");
        call("startMetronome", "{}");
        assertSoundAt(player.outputTrack, 0, R.raw.accentquarternote_100_80);
        assertSoundAt(player.outputTrack, BEAT / 2, R.raw.eighthnote_70);
        assertSoundAt(player.outputTrack, BEAT, R.raw.accentquarternote_100_80);

        try {
            // The converter itself throws on a non-numeric volume, so the skipping seen above
            // happens in the setter.
            player.convertSetSubdivisions(new JSONObject("{'EIGHTH_SUBDIVISION':{'on':true,'volume':'loud'}}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
