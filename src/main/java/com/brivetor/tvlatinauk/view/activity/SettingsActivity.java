/*
 * Loads the stored values into the form when it opens. When save is pressed it writes all three
 * back and closes. Each setting has its own preferences file named after its key, except the
 * subtitle flag, which is stored in "auto_start".
 */
package com.brivetor.tvlatinauk.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.usastreamstvv.streams.R;

/**
 * Edits the settings the screens read: the stream format ("allowedFormat"), the time pattern
 * ("timeFormat") and whether subtitles come on by themselves ("auto_start"/"subtitle_active").
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    EditText allowedFormatText;
    EditText timeFormatText;
    CheckBox subtitleActiveBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        allowedFormatText = findViewById(R.id.et_allowed_format);
        timeFormatText = findViewById(R.id.et_time_format);
        subtitleActiveBox = findViewById(R.id.cb_subtitle_active);
        // Values never stored show as empty text, and subtitles default to on until a value is
        // saved.
        allowedFormatText.setText(getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", ""));
        timeFormatText.setText(getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", ""));
        subtitleActiveBox.setChecked(getSharedPreferences("auto_start", Context.MODE_PRIVATE).getBoolean("subtitle_active", true));
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Values are trimmed and not otherwise checked. The time pattern goes straight to
        // SimpleDateFormat in UrlUtils.getCurrentTime, which throws IllegalArgumentException for
        // an invalid pattern.
        getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit()
                .putString("allowedFormat", allowedFormatText.getText().toString().trim()).apply();
        getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit()
                .putString("timeFormat", timeFormatText.getText().toString().trim()).apply();
        getSharedPreferences("auto_start", Context.MODE_PRIVATE).edit()
                .putBoolean("subtitle_active", subtitleActiveBox.isChecked()).apply();
        // apply writes to disk in the background, so finish does not wait for it. The in-memory
        // values are already updated for the next screen that reads them.
        finish();
    }
}
