/*
 * Opens the settings screen through the intent that TtsEngines builds for this package, drives its
 * views, and reads back the TTSSettings preferences. The seek bars save their progress minus an
 * offset (200 for rate, 100 for volume and pitch), so each bar's default position stores 0.
 * Changes must reach an engine that is already running: the mode shows in which thread ends a
 * request, and a voice change shows as a new static synthesizer, read by reflection.
 */
package com.zalritia.grtts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TtsEngines;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String XIAOXIAO = "Microsoft Xiaoxiao (Natural) - Chinese (Simplified, China)";

    /**
     * The same preferences file that the engine service reads; Robolectric gives each test a fresh
     * application, so it starts out empty.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("TTSSettings", Context.MODE_PRIVATE);

    private static SettingsActivity open() {
        // TtsEngines builds this intent from the settings activity the engine declares; the
        // assertion checks that it leads to SettingsActivity.
        Intent intent = new TtsEngines(RuntimeEnvironment.getApplication()).getSettingsIntent("com.zalritia.grtts");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, so the views are filled from
        // preferences before any check.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the private static synthesizer field; comparing its identity before and after a voice
     * change shows whether the engine built a new one.
     */
    private static Object synthesizer() throws Exception {
        Field field = EmbeddedTtsEngine.class.getDeclaredField("synthesizer");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void savesEachSettingAndRestartsTheEngine() throws Exception {
        ServiceController<EmbeddedTtsEngine> engine = Robolectric.buildService(EmbeddedTtsEngine.class,
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)).create();
        SettingsActivity activity = open();
        SeekBar rate = activity.findViewById(R.id.seekBar);
        SeekBar volume = activity.findViewById(R.id.volumeSeekBar);
        SeekBar pitch = activity.findViewById(R.id.pitchSeekBar);
        CheckBox mode = activity.findViewById(R.id.synthesizeAndPlayCheckBox);
        // With nothing saved, each bar sits at its offset: rate 200, volume and pitch 100, all of
        // which display 0.
        assertEquals(200, rate.getProgress());
        assertEquals(100, volume.getProgress());
        assertEquals(100, pitch.getProgress());
        assertFalse(mode.isChecked());
        assertEquals("Speech rate: 0", text(activity, R.id.speedText));
        assertEquals("Voice: " + XIAOXIAO, text(activity, R.id.voiceButton));
        // Opening the screen must not save defaults, so listeners that fire during setup must not
        // write anything.
        assertTrue("opening writes nothing", prefs.getAll().isEmpty());

        // Each change is saved immediately: 350 - 200 = 150 for rate, 0 - 100 = -100 for volume,
        // 200 - 100 = 100 for pitch.
        rate.setProgress(350);
        volume.setProgress(0);
        pitch.setProgress(200);
        assertEquals(150, prefs.getInt("speechRate", 0));
        assertEquals(-100, prefs.getInt("volume", 0));
        assertEquals(100, prefs.getInt("pitch", 0));
        assertEquals("Speech rate: 150", text(activity, R.id.speedText));
        assertEquals("Volume: -100", text(activity, R.id.volumeText));
        assertEquals("Pitch: 100", text(activity, R.id.pitchText));

        // performClick toggles the box and fires its listener, just as a tap would.
        mode.performClick();
        assertTrue(prefs.getBoolean("synthesizeAndPlay", false));
        // The running engine now streams: the synthesizer's cancel event ends the request.
        RecordingCallback callback = EmbeddedTtsEngineTest.speak(engine.get(), "hi");
        assertNotSame(Thread.currentThread(), callback.doneThread);

        Object before = synthesizer();
        ((Button) activity.findViewById(R.id.voiceButton)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] voices = activity.getResources().getStringArray(R.array.voice_names);
        assertArrayEquals(voices, shadowOf(dialog).getItems());
        // Picks the second voice; the voice name is saved, not its index.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(voices[1], prefs.getString("voice", null));
        assertEquals("Voice: " + voices[1], text(activity, R.id.voiceButton));
        // Changing the voice replaced the engine's static synthesizer.
        assertNotSame(before, synthesizer());
        // Destroyed here because this test builds its own service controller instead of using a
        // shared one.
        engine.destroy();
    }

    @Test
    public void reopeningShowsWhatWasSaved() {
        // Saved values map back onto the bars through the same offsets: -50 + 200 = 150, 30 + 100
        // = 130, -20 + 100 = 80.
        prefs.edit().putInt("speechRate", -50).putInt("volume", 30).putInt("pitch", -20)
                .putBoolean("synthesizeAndPlay", true).putString("voice", "other").commit();
        SettingsActivity activity = open();
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals(130, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.pitchSeekBar)).getProgress());
        assertTrue(((CheckBox) activity.findViewById(R.id.synthesizeAndPlayCheckBox)).isChecked());
        assertEquals("Speech rate: -50", text(activity, R.id.speedText));
        // A saved voice name that is not in the list is still shown as it was stored.
        assertEquals("Voice: other", text(activity, R.id.voiceButton));
    }
}
