/*
 * Returns a sample sentence for the language named in the starting intent's extras, then finishes
 * at once without showing anything.
 */
package com.zalritia.grtts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class GetSampleText extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int result = TextToSpeech.LANG_NOT_SUPPORTED;
        Intent intent = new Intent();
        Intent startingIntent = getIntent();

        // Country and variant are only logged; the choice of sample depends on the language alone.
        String lan =  startingIntent.getExtras().getString("language");
        Log.i("HYY", " language=" + lan +
                " country=" + startingIntent.getExtras().getString("country") +
                " variant=" + startingIntent.getExtras().getString("variant"));

        if (lan != null) {
            // Matches are exact. "eng", "zh" and "zho" are recognized, while values such as "en"
            // or "ZHO" fall through to the empty sample.
            if (lan.equals("eng")) {
                intent.putExtra("sampleText", "Hello, my name is Lin Hao.");
                result = TextToSpeech.LANG_AVAILABLE;
            } else if (lan.equals("zh") || lan.equals("zho")) {
                intent.putExtra("sampleText", "林浩是不是很帅，是吧，你也这么觉得吗？");
                result = TextToSpeech.LANG_AVAILABLE;
            } else {
                intent.putExtra("sampleText", "");
            }
        } else {
            intent.putExtra("sampleText", "");
        }

        // The result code carries availability. An unmatched or missing language keeps
        // LANG_NOT_SUPPORTED and returns an empty sampleText extra.
        setResult(result, intent);
        finish();
    }
}
