/*
 * Decodes the file at the CURRENT_PHOTO_PATH extra into the image view and returns RESULT_OK when
 * confirm is tapped.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltalix.digivents.R;

/**
 * Shows the picture at CURRENT_PHOTO_PATH; confirm returns RESULT_OK.
 */
public class PictureEditorActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_editor);
        ((ImageView) findViewById(R.id.ivPicture)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("CURRENT_PHOTO_PATH")));
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by Back sets no result, so the caller sees RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
