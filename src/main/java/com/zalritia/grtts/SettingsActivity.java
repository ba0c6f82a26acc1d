/*
 * Shows and edits the speech settings kept in the private "TTSSettings" preferences: a speed
 * slider, volume and pitch sliders, a voice picker dialog and a check box. onCreate reads every
 * stored value, pushes it into the views, and only then attaches listeners that write each change
 * straight back with apply(). Sliders store signed offsets and display them as progress shifted by
 * a fixed amount. Changing the voice or the check box also calls
 * EmbeddedTtsEngine.reinitializeTTS, while rate, volume and pitch changes are only saved.
 */
package com.zalritia.grtts;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private static final String KEY_PITCH = "pitch";
    private static final String KEY_SPEECH_RATE = "speechRate";
    private static final String KEY_SYNTHESIZE_AND_PLAY = "synthesizeAndPlay";
    private static final String KEY_VOICE = "voice";
    private static final String KEY_VOLUME = "volume";
    private static final String PREFS_NAME = "TTSSettings";
    private SeekBar pitchSeekBar;
    private TextView pitchText;
    private SeekBar seekBar;
    private String selectedVoice;
    private TextView speedText;
    private CheckBox synthesizeAndPlayCheckBox;
    private Button voiceButton;
    /**
     * The dialog's item index maps straight into this array, and entry 0 is the fallback voice
     * when none is stored.
     */
    private String[] voiceNames;
    private SeekBar volumeSeekBar;
    private TextView volumeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        this.voiceNames = getResources().getStringArray(R.array.voice_names);
        this.seekBar = findViewById(R.id.seekBar);
        this.volumeSeekBar = findViewById(R.id.volumeSeekBar);
        this.pitchSeekBar = findViewById(R.id.pitchSeekBar);
        this.speedText = findViewById(R.id.speedText);
        this.volumeText = findViewById(R.id.volumeText);
        this.pitchText = findViewById(R.id.pitchText);
        this.voiceButton = findViewById(R.id.voiceButton);
        this.synthesizeAndPlayCheckBox = findViewById(R.id.synthesizeAndPlayCheckBox);
        // PREFS_NAME and KEY_VOICE must stay equal to the constants in SpeechConfigUtils, which
        // reads the voice back from here.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Each number defaults to 0 when never saved, so a fresh start shows progress 200 on the
        // speed bar and 100 on the volume and pitch bars.
        int speechRate = settings.getInt(KEY_SPEECH_RATE, 0);
        int volume = settings.getInt(KEY_VOLUME, 0);
        int pitch = settings.getInt(KEY_PITCH, 0);
        this.selectedVoice = settings.getString(KEY_VOICE, this.voiceNames[0]);
        boolean synthesizeAndPlay = settings.getBoolean(KEY_SYNTHESIZE_AND_PLAY, false);
        // Stored values are offsets around zero; the seek bars are shifted so their midpoint means zero
        this.seekBar.setMax(400);
        this.seekBar.setProgress(speechRate + 200);
        this.volumeSeekBar.setProgress(volume + 100);
        this.pitchSeekBar.setProgress(pitch + 100);
        // No listener is attached yet, so these initial calls neither write preferences back nor
        // reinitialize the engine.
        this.synthesizeAndPlayCheckBox.setChecked(synthesizeAndPlay);
        this.speedText.setText(getString(R.string.speed_text, speechRate));
        this.volumeText.setText(getString(R.string.volume_text, volume));
        this.pitchText.setText(getString(R.string.pitch_text, pitch));
        this.voiceButton.setText(getString(R.string.voice_button_text, this.selectedVoice));
        this.voiceButton.setOnClickListener(view -> showVoiceSelectionDialog());
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undo the +200 shift: progress 150 stores and shows -50, progress 400 stores 200.
                // fromUser is ignored, so programmatic changes are saved too.
                int newRate = progress - 200;
                speedText.setText(getString(R.string.speed_text, newRate));
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(KEY_SPEECH_RATE, newRate);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same scheme with a 100 shift: progress 130 stores a volume of 30.
                int newVolume = progress - 100;
                volumeText.setText(getString(R.string.volume_text, newVolume));
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(KEY_VOLUME, newVolume);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pitch also uses the 100 shift, so progress 0 stores -100.
                int newPitch = progress - 100;
                pitchText.setText(getString(R.string.pitch_text, newPitch));
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(KEY_PITCH, newPitch);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.synthesizeAndPlayCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(KEY_SYNTHESIZE_AND_PLAY, isChecked);
            editor.apply();
            EmbeddedTtsEngine.reinitializeTTS(this);
        });
    }

    /**
     * A new preferences handle is fetched because the one from onCreate is local to that method;
     * which indexes the same voiceNames array passed to setItems.
     */
    private void showVoiceSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择语音角色").setItems(this.voiceNames, (dialog, which) -> {
            this.selectedVoice = this.voiceNames[which];
            this.voiceButton.setText(getString(R.string.voice_button_text, this.selectedVoice));
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            editor.putString(KEY_VOICE, this.selectedVoice);
            editor.apply();
            // apply() updates the in-memory preferences at once, so any later read of KEY_VOICE in
            // this process, such as in SpeechConfigUtils.createEmbeddedSpeechConfig, already sees
            // the new voice.
            EmbeddedTtsEngine.reinitializeTTS(this);
        });
        builder.create().show();
    }
}
