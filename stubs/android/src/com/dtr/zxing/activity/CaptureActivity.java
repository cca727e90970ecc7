/*
 * Stand-in for the QR scanner activity of the zxing-based scanner library (com.dtr.zxing). The
 * camera is a device, so a text field takes the place of the decoded text. OK returns RESULT_OK
 * with "key.ResultString"; the second button starts the "nextIntent" extra (manual entry) and
 * finishes.
 */
package com.dtr.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Scanner stand-in: type the code's text instead of scanning it.
 */
public class CaptureActivity extends Activity {

    private EditText resultEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        resultEditText = new EditText(this);
        resultEditText.setHint("二维码内容");
        layout.addView(resultEditText);

        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(okButtonListener);
        layout.addView(okButton);

        Button manualButton = new Button(this);
        manualButton.setText("手动输入货运号");
        manualButton.setOnClickListener(manualButtonListener);
        layout.addView(manualButton);

        setContentView(layout);
    }

    private View.OnClickListener okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra("key.ResultString", resultEditText.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    private View.OnClickListener manualButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent nextIntent = getIntent().getParcelableExtra("nextIntent");
            if (nextIntent != null) {
                startActivity(nextIntent);
            }
            finish();
        }
    };
}
