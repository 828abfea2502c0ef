/*
 * Shows a live camera surface with an overlay image sized over it, takes a picture on request and
 * sends it to a preview screen. onStart checks the camera and storage permissions. init then runs
 * either at once or from onRequestPermissionsResult once every requested permission is granted,
 * and it builds the surface view only once. captureWithOverlay asks the surface view for a
 * picture, keeps the two returned files in fields and opens PreviewImageWithOverlayActivity with
 * request code 1001. onActivityResult reads those same fields: an OK result hands both files to
 * saveAndUploadImage, and any other result deletes them.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.CustomSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OverlayAlleanzaActivity extends FragmentActivity {
  /**
   * Request code shared by requestPermissions in onStart and the check in
   * onRequestPermissionsResult.
   */
  public static final int CAPTURE_REQUEST_PERMISSION = 1;

  private CustomSurfaceView mSurfaceView;
  private Button mCaptureButtonLayout;
  private Button mSwitchButtonLayout;
  /**
   * The two files from the last capture, set in the takePicture callback and then read or deleted
   * in onActivityResult.
   */
  private File mBitmapFileOrg;
  private File mBitmapFileOve;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_overlay_alleanza);
    // Keeps the display on while this screen is in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The surface view starts null, and init tests for null so that it builds the view only once.
    this.mSurfaceView = null;
    this.mBitmapFileOrg = null;
    this.mBitmapFileOve = null;

    mCaptureButtonLayout = (Button)findViewById(R.id.capture_button_layout);
    mSwitchButtonLayout = (Button)findViewById(R.id.switch_button_layout);

    ViewGroup container = (ViewGroup)findViewById(android.R.id.content).getRootView();
    Utility.setAppFont(container, this);

    Drawable drawableButtonBase = ThemeSettings.Buttons.getBackgroundDrawableDefault((Digivents)getApplicationContext());
    // setBackground exists only from Jelly Bean onward, so older versions use
    // setBackgroundDrawable.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      mCaptureButtonLayout.setBackground(drawableButtonBase);
      mSwitchButtonLayout.setBackground(drawableButtonBase);
    } else {
      mCaptureButtonLayout.setBackgroundDrawable(drawableButtonBase);
      mSwitchButtonLayout.setBackgroundDrawable(drawableButtonBase);
    }

    int textColor = ThemeSettings.Buttons.textColorDefault();
    Utility.setTextViewColor(mCaptureButtonLayout, textColor);
    Utility.setTextViewColor(mSwitchButtonLayout, textColor);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Runtime permissions exist only from Marshmallow, so earlier versions go straight to init.
    // Only permissions not yet granted are requested, and if none are missing, init runs at once.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      List<String> listPermissionsNeeded = new ArrayList<String>();
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.CAMERA);
      }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }

      if (listPermissionsNeeded.size() > 0) {
        ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), CAPTURE_REQUEST_PERMISSION);
      } else {
        init();
      }
    } else {
      init();
    }
  }

  private void init() {
    // onStart runs on every return to the foreground, so this guard stops a second surface view
    // from being added.
    if (mSurfaceView == null) {
      RelativeLayout svl = (RelativeLayout)findViewById(R.id.surface_view_layout);
      RelativeLayout.LayoutParams layoutParams = null;

      ImageView iv = (ImageView)findViewById(R.id.overlay_image);

      int displayWidth = getResources().getDisplayMetrics().widthPixels;
      // The preview area is the full display width with a 3:4 width to height ratio: a 1080 pixel
      // wide display gives a height of round(1080 / 0.75) = 1440.
      int displayHeight = Math.round(displayWidth / 0.75f);
      float overlayWidth = 0;
      float overlayHeight = 0;
      float overlayAspectRatio = 0;

      layoutParams = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      svl.setLayoutParams(layoutParams);

      final BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the bounds are decoded, which fills outWidth and outHeight without loading the
      // bitmap.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito, options);

      overlayHeight = options.outHeight;
      overlayWidth = options.outWidth;

      // Ratio of the shorter side to the longer one, rounded to five decimals, so it is at most 1
      // whichever way the image is oriented; an 800x600 image gives 0.75.
      overlayAspectRatio = (overlayHeight < overlayWidth) ? overlayHeight / overlayWidth : overlayWidth / overlayHeight;
      overlayAspectRatio = (float) Math.round(overlayAspectRatio * 100000) / 100000;

      // The overlay gets half the preview height and a width of that height times the ratio: with
      // 1440 and 0.75 it is 720 high by 540 wide, so it is never wider than it is tall.
      overlayHeight = Math.round(displayHeight * 0.5f);
      iv.getLayoutParams().height = Math.round(overlayHeight);
      iv.getLayoutParams().width = Math.round(overlayHeight * overlayAspectRatio);

      mSurfaceView = new CustomSurfaceView(this);
      // Index 0 puts the camera surface first among the layout's children, so it is drawn beneath
      // the rest.
      svl.addView(mSurfaceView, 0);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == CAPTURE_REQUEST_PERMISSION) {
      boolean allGranted = permissions.length > 0;
      // Stops at the first denied permission. init runs only when every returned entry is granted
      // and there is at least one; a denial or an interrupted request leaves the screen without a
      // surface view.
      for (int i = 0; i < permissions.length; i++) {
        allGranted = allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        if (!allGranted) { break; }
      }

      if (allGranted) {
        init();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1001 matches the request code used when the preview is opened in captureWithOverlay.
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {
        saveAndUploadImage(mBitmapFileOrg, false);
        saveAndUploadImage(mBitmapFileOve, true);
      } else {
        // On any result other than OK, each captured file that exists is deleted and its field
        // cleared.
        if (this.mBitmapFileOrg != null && this.mBitmapFileOrg.exists()) {
          this.mBitmapFileOrg.delete();
          this.mBitmapFileOrg = null;
        }

        if (this.mBitmapFileOve != null && this.mBitmapFileOve.exists()) {
          this.mBitmapFileOve.delete();
          this.mBitmapFileOve = null;
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void captureWithOverlay(View v) {
    // Without a network connection an alert is shown and no picture is taken; nor is one without
    // the camera surface, which a denied permission leaves unbuilt.
    if (!IoUtils.isNetworkConnected((Digivents)getApplicationContext())) {
      Utility.showAlert(this, getString(R.string.download_error));
    } else if (mSurfaceView != null) {
      // The callback receives imageOrg and imageOve. Only imageOve goes to the preview; both are
      // kept in fields for onActivityResult.
      mSurfaceView.takePicture(this, new CustomSurfaceView.PhotoTaken() {
        public void done(File imageOrg, File imageOve) {
          mBitmapFileOrg = imageOrg;
          mBitmapFileOve = imageOve;

          Intent i = new Intent(OverlayAlleanzaActivity.this, PreviewImageWithOverlayActivity.class);
          i.setData(Uri.fromFile(imageOve));
          startActivityForResult(i, 1001);
        }
      });
    }
  }

  private void saveAndUploadImage(final File image, final boolean doUpload) {
    // Kept in the app's pictures folder; the overlay image is also posted to the back end.
    final File saved = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), image.getName());
    if (!image.renameTo(saved) || !doUpload) return;
    final Digivents app = (Digivents) getApplicationContext();
    new Thread(new Runnable() {
      public void run() {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(ApplicationData_V2.DIGIVENTS_API_URL + "api/media/photos?idEvento="
                  + app.getApplicationData().ID_EVENTO() + "&idUser=" + app.getApplicationData().ID_USER() + "&name=" + saved.getName()).openConnection();
          c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "image/jpeg");
          c.setRequestProperty("Cookie", Utility.loadUserPreference(app, "AUTH_COOKIE"));
          OutputStream out = c.getOutputStream();
          InputStream in = new FileInputStream(saved);
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          in.close();
          out.close();
          if (!"ok".equalsIgnoreCase(Utility.GSON.fromJson(new InputStreamReader(c.getInputStream()), ServiceResponse.class).status))
            throw new IOException();
        } catch (IOException e) {
          runOnUiThread(new Runnable() {
            public void run() {
              Utility.showToast(app, R.string.download_error);
            }
          });
        }
      }
    }).start();
  }

  public void actionSwitchCamera(View v) {
    if (mSurfaceView != null) mSurfaceView.switchCamera();
  }
}
