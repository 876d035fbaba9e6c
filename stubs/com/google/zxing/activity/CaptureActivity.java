package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torvenex.mfiles.R;

/**
 * Stand-in for the camera QR scanner (a device, not to be had here): the scanned text is typed in,
 * and OK returns it as the result extra "result", as the scanner does.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setId(android.R.id.input);
        input.setHint(R.string.capture_hint);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(R.string.btn_confirm);
        ok.setOnClickListener(v -> {
            // Returns whatever was typed, even an empty string, whereas the camera scanner returns
            // only text it has decoded.
            setResult(RESULT_OK, new Intent().putExtra("result", input.getText().toString()));
            finish();
        });
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }
}
