/*
 * Runs the engine service under Robolectric the way the TTS framework would. start saves the
 * synthesizeAndPlay mode to the TTSSettings preferences, then creates and binds the service and
 * keeps its controller so that destroy can tear it down after each test. speak sends one request
 * with a fresh RecordingCallback, and the tests check the recorded calls and the thread that
 * called done. The synthesizer here answers each request with a cancel and no audio, so every
 * expected trace is the start line followed by done; the tests pin down which thread ends a
 * request in each mode and that stopping leaves later requests working.
 */
package com.zalritia.grtts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedTtsEngineTest {
    /**
     * The start line that RecordingCallback records for 24 kHz, 16-bit PCM, mono: the format the
     * engine is expected to announce.
     */
    static final String START = "start 24000 " + AudioFormat.ENCODING_PCM_16BIT + " 1";

    private ServiceController<EmbeddedTtsEngine> controller;

    /** Starts the engine as the TTS framework binds it, with the given saved mode. */
    private EmbeddedTtsEngine start(boolean synthesizeAndPlay) {
        // commit writes synchronously, so the mode is saved before the service is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("TTSSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("synthesizeAndPlay", synthesizeAndPlay).commit();
        controller = Robolectric.buildService(EmbeddedTtsEngine.class,
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)).create();
        // Binds with the TTS service action, the same intent the framework uses.
        controller.get().onBind(controller.getIntent());
        return controller.get();
    }

    /**
     * Package-visible so that SettingsActivityTest can drive its own engine. In both modes
     * onSynthesizeText returns only once done has been recorded, which is why callers can check
     * the calls right away.
     */
    static RecordingCallback speak(EmbeddedTtsEngine engine, String text) {
        RecordingCallback callback = new RecordingCallback();
        engine.onSynthesizeText(new SynthesisRequest(text, new Bundle()), callback);
        return callback;
    }

    @After
    public void destroy() {
        // Stays null when a test fails before start has run.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startCopiesTheVoiceModelIntoTheCache() throws Exception {
        EmbeddedTtsEngine engine = start(false);
        File model = new File(engine.getCacheDir(), "speech/voices/Xiaoxiao/model.txt");
        assertTrue(model.isFile());

        // A cached entry is reused, not copied again, on the next start.
        Files.writeString(model.toPath(), "cached");
        controller.destroy();
        start(false);
        assertEquals("cached", Files.readString(model.toPath()));
    }

    @Test
    public void acceptsChineseAndUsEnglishOnly() {
        EmbeddedTtsEngine engine = start(false);
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, engine.onIsLanguageAvailable("zho", "CHN", ""));
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, engine.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, engine.onIsLanguageAvailable("eng", "GBR", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, engine.onIsLanguageAvailable("fra", "FRA", ""));

        // Loading also sets what onGetLanguage reports; the variant "x" is not kept and comes back
        // as empty.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, engine.onLoadLanguage("eng", "USA", "x"));
        assertArrayEquals(new String[] {"eng", "USA", ""}, engine.onGetLanguage());
    }

    @Test
    public void speaksTheWholeResult() {
        RecordingCallback callback = speak(start(false), "<Hello> & world");
        // The licence is refused by the synthesizer's stand-in, so no audio comes.
        assertEquals(List.of(START, "done"), callback.calls);
        // In the save-then-play mode, the request is finished on the thread that made it.
        assertSame(Thread.currentThread(), callback.doneThread);
    }

    @Test
    public void streamingPairsEachRequestWithItsOwnCallback() {
        EmbeddedTtsEngine engine = start(true);
        RecordingCallback first = speak(engine, "one");
        RecordingCallback second = speak(engine, "two");

        assertEquals(List.of(START, "done"), first.calls);
        assertEquals(List.of(START, "done"), second.calls);
        // Ended by the synthesizer's cancel event, not by the request's own thread.
        assertNotSame(Thread.currentThread(), second.doneThread);
    }

    @Test
    public void stopLeavesTheEngineUsable() {
        EmbeddedTtsEngine engine = start(true);
        RecordingCallback stopped = new RecordingCallback();
        // Calling onStop from inside start stops the request while it is running; the second
        // onStop then runs with no request active.
        stopped.onStart = engine::onStop;
        engine.onSynthesizeText(new SynthesisRequest("one", new Bundle()), stopped);
        engine.onStop();

        assertEquals(List.of(START, "done"), stopped.calls);
        // A fresh request after both stops still receives start and done.
        assertEquals(List.of(START, "done"), speak(engine, "two").calls);
    }
}
