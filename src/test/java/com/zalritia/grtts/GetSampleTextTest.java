/*
 * Resolves the sample-text intent through the package manager, so the manifest's registration is
 * tested as well, then runs the resolved activity under Robolectric and reads back the result code
 * and the sampleText extra. English and Chinese each answer LANG_AVAILABLE with a fixed sentence.
 * An unknown or missing language answers LANG_NOT_SUPPORTED, and the extra is then an empty string
 * rather than absent.
 */
package com.zalritia.grtts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GetSampleTextTest {

    /** Starts the activity that the manifest registers for the framework's sample-text request. */
    @SuppressWarnings("unchecked")
    private static ShadowActivity request(String language) throws Exception {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT);
        // Restricts resolution to this app, so another engine's activity cannot answer.
        intent.setPackage("com.zalritia.grtts");
        // null leaves the extra out, which simulates a request that names no language.
        if (language != null) {
            intent.putExtra("language", language);
        }
        intent.putExtra("country", "USA");
        intent.putExtra("variant", "");
        // The result is null if the manifest lacks a matching intent filter, and the next line
        // then fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Loading the class by the resolved name makes the test follow whatever activity the
        // manifest registers.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        return shadowOf(Robolectric.buildActivity(activity, intent).create().get());
    }

    @Test
    public void answersEnglishAndChinese() throws Exception {
        ShadowActivity english = request("eng");
        assertEquals(TextToSpeech.LANG_AVAILABLE, english.getResultCode());
        assertEquals("Hello, my name is Lin Hao.", english.getResultIntent().getStringExtra("sampleText"));

        ShadowActivity chinese = request("zho");
        assertEquals(TextToSpeech.LANG_AVAILABLE, chinese.getResultCode());
        assertEquals("林浩是不是很帅，是吧，你也这么觉得吗？", chinese.getResultIntent().getStringExtra("sampleText"));
    }

    @Test
    public void refusesUnknownOrMissingLanguage() throws Exception {
        for (String language : new String[] {"fra", null}) {
            ShadowActivity answer = request(language);
            assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, answer.getResultCode());
            assertEquals("", answer.getResultIntent().getStringExtra("sampleText"));
        }
    }
}
