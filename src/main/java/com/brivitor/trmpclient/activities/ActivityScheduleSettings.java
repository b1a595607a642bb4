package com.brivitor.trmpclient.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.madpixels.dataloader.DataLoader;

import org.json.JSONObject;

/**
 * The site's schedule settings (offset and strict mode): loaded, changed and saved to the site.
 * Returns RESULT_OK when they were saved, so that the schedule reloads.
 */
public class ActivityScheduleSettings extends MyFragmentActivity {

    private EditText edtOffset;
    private SwitchCompat switchStrictMode;
    private Button btnSave;
    private ProgressBar prgLoading;
    private TextView tvLoadStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_settings);
        setToolbar(R.id.toolbar_float);
        setTitle("Настройки расписания");

        edtOffset = findViewById(R.id.edtOffset);
        switchStrictMode = findViewById(R.id.switchStrictMode);
        btnSave = findViewById(R.id.btnSave);
        prgLoading = findViewById(R.id.progressBarLoading);
        tvLoadStatus = findViewById(R.id.tvLoadStatus);
        btnSave.setOnClickListener(v -> new SaveSettings().execute());

        new LoadSettings().execute();
    }

    private class LoadSettings extends DataLoader {
        JSONObject settings;

        @Override
        public void doInBackground() {
            settings = new Parser().parseScheduleSettings();
        }

        @Override
        public void postExecute() {
            prgLoading.setVisibility(View.GONE);
            if (settings == null) {
                tvLoadStatus.setText("Не удалось загрузить настройки");
                return;
            }
            tvLoadStatus.setVisibility(View.GONE);
            edtOffset.setText(settings.optString("offset"));
            switchStrictMode.setChecked(settings.optBoolean("strictMode"));
            btnSave.setEnabled(true);
        }
    }

    private class SaveSettings extends DataLoader {
        final String offset = edtOffset.getText().toString().trim();
        final boolean strictMode = switchStrictMode.isChecked();
        boolean isSaved;

        @Override
        public void doInBackground() {
            Parser parser = new Parser();
            parser.postRequest(Parser.host() + "/upcoming-episodes/settings/",
                    "offset=" + offset, "strict-mode=" + (strictMode ? "on" : ""));
            isSaved = parser.mStatusCode == 200;
        }

        @Override
        public void postExecute() {
            if (isSaved) {
                setResult(RESULT_OK);
                finish();
            } else
                MyToast.showLong(ActivityScheduleSettings.this, "Не удалось сохранить настройки");
        }
    }
}
