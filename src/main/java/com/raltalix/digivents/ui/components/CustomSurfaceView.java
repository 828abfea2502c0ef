/*
 * Runs a camera preview on this surface: the camera at cameraId is opened when the surface is
 * created and released when it is destroyed, and switchCamera reopens the next one. takePicture
 * takes a JPEG from the open camera and rotates it by the sensor orientation or, with no open
 * camera, renders this view into a bitmap; either result goes to save, which writes the photo and
 * a copy with the mask scaled onto it and passes both files to the PhotoTaken callback.
 */
package com.raltalix.digivents.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview. takePicture writes the photo and a copy with maschera_dito drawn where the screen
 * shows it; without a camera the photo is what this view draws.
 */
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface PhotoTaken {
        /**
         * Called only when both files were written; on a write error an alert is shown instead.
         */
        void done(File imageOrg, File imageOve);
    }

    private Camera camera;
    private int cameraId;

    public CustomSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        // With no camera at this index the preview stays empty and camera stays null.
        if (cameraId >= Camera.getNumberOfCameras()) return;
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = info();
            // A front camera is mirrored, so its rotation is inverted: orientation 270 gives 90,
            // and 0 stays 0 thanks to the modulo.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // Any failure leaves camera null, so takePicture falls back to drawing the view.
            releaseCamera();
        }
    }

    private Camera.CameraInfo info() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) return;
        releaseCamera();
        // With two cameras the index alternates 0, 1, 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    public void takePicture(final Activity activity, final PhotoTaken photoTaken) {
        if (camera == null) {
            // Sizes are at least 1 because a view not yet laid out has zero size and a bitmap
            // needs positive dimensions.
            Bitmap photo = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(Color.BLACK);
            draw(canvas);
            save(activity, photo, photoTaken);
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix m = new Matrix();
                m.postRotate(info().orientation);
                save(activity, Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true), photoTaken);
                // Taking a picture stops the preview, so it is restarted here.
                cam.startPreview();
            }
        });
    }

    private void save(Activity activity, Bitmap photo, PhotoTaken photoTaken) {
        File dir = new File(activity.getExternalCacheDir(), "Pictures");
        dir.mkdirs();
        // Both files share this timestamp, giving IMG_<ms>.jpg and IMG_<ms>_overlay.jpg as a pair.
        String name = "IMG_" + System.currentTimeMillis();
        Bitmap ove = photo.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito);
        // Scale from view pixels to photo pixels: a 720-pixel-wide view and a 1440-pixel-wide
        // photo give sx 2; a zero-sized view gives 1.
        float sx = getWidth() > 0 ? (float) photo.getWidth() / getWidth() : 1, sy = getHeight() > 0 ? (float) photo.getHeight() / getHeight() : 1;
        View overlay = activity.findViewById(R.id.overlay_image);
        RectF dst;
        if (overlay != null && overlay.getWidth() > 0) {
            int[] o = new int[2], s = new int[2];
            overlay.getLocationInWindow(o);
            getLocationInWindow(s);
            // Window positions of both views give the overlay's rectangle relative to this view;
            // an overlay 100 pixels right of this view's left edge starts at 200 in the photo when
            // sx is 2.
            dst = new RectF(o[0] - s[0], o[1] - s[1], o[0] - s[0] + overlay.getWidth(), o[1] - s[1] + overlay.getHeight());
            dst.set(dst.left * sx, dst.top * sy, dst.right * sx, dst.bottom * sy);
        } else {
            // The mask is half the photo height, keeps its aspect ratio and is centred: a 1000x800
            // photo and a 200x100 mask give h 400, w 800 and the rectangle 100,200 to 900,600.
            float h = photo.getHeight() / 2f, w = h * mask.getWidth() / mask.getHeight();
            dst = new RectF((photo.getWidth() - w) / 2, h / 2, (photo.getWidth() + w) / 2, h * 1.5f);
        }
        new Canvas(ove).drawBitmap(mask, null, dst, null);
        try {
            photoTaken.done(write(photo, new File(dir, name + ".jpg")), write(ove, new File(dir, name + "_overlay.jpg")));
        } catch (IOException e) {
            Utility.showAlert(activity, e.getMessage());
        }
    }

    private static File write(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
