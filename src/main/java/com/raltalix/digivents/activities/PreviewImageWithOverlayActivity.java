/*
 * Shows the image at the intent's data Uri. Accept and cancel each set their own result code and
 * close the screen.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltalix.digivents.R;

/**
 * Shows the image of the data Uri; accept returns RESULT_OK, cancel RESULT_CANCELED.
 */
public class PreviewImageWithOverlayActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image_with_overlay);
        ((ImageView) findViewById(R.id.ivPreview)).setImageURI(getIntent().getData());
        findViewById(R.id.btnAccept).setOnClickListener(close(Activity.RESULT_OK));
        findViewById(R.id.btnCancel).setOnClickListener(close(Activity.RESULT_CANCELED));
    }

    /**
     * Builds one listener per result code. Both listeners finish, so the caller receives the code
     * set just before.
     */
    private View.OnClickListener close(final int result) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result);
                finish();
            }
        };
    }
}
