/*
 * Runs photo capture and gallery pick for one Activity, feeding both into the same pipeline.
 * takePhoto or pickPicture checks permissions, creates a temp JPEG in the external cache, and
 * starts the system activity. The Activity must forward results to onActivityResult, which writes
 * the image to that file, shrinks it and crops it to a centered square in savePicture, and opens
 * PictureEditorActivity. When the editor returns, the stored listener gets the path.
 * currentPhotoPath is the state shared across these calls, so one capture must finish before the
 * next starts.
 */
package com.raltalix.digivents.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.raltalix.digivents.activities.PictureEditorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
     */
    public static final int REQUEST_CODE_FOR_TAKE_PHOTO = 2;
    public static final int REQUEST_CODE_FOR_EDIT_PICTURE = 4;
    public static final int REQUEST_CODE_FOR_PICK_PICTURE = 8;

    /**
     * Set by createImageFile and read by every later step, so it always names the most recently
     * created temp file.
     */
    private String currentPhotoPath;

    private Activity activity;

    private OnPhotoTakenListener photoTakenListener;

    public interface OnPhotoTakenListener {
        void photoTaken( String photoPath );
    }

    /**
     * Instances come only from create.
     */
    private MediaUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both branches return the same code. When a permission is missing, the check starts a
     * permission request and no capture begins, so the caller has to call again after the grant;
     * the listener is stored either way.
     */
    public int takePhoto( OnPhotoTakenListener listener) {
        photoTakenListener = listener;

        if( !PermissionsUtils.checkForPermissionsCamera(activity) ) {
            return REQUEST_CODE_FOR_TAKE_PHOTO;
        }
        else {
            takePhotoInternal();
            return REQUEST_CODE_FOR_TAKE_PHOTO;
        }
    }

    /**
     * Picking checks the same camera and storage permission set as taking a photo.
     */
    public int pickPicture( OnPhotoTakenListener listener) {
        photoTakenListener = listener;

        if( !PermissionsUtils.checkForPermissionsCamera(activity) ) {
            return REQUEST_CODE_FOR_PICK_PICTURE;
        }
        else {
            pickPictureInternal();
            return REQUEST_CODE_FOR_PICK_PICTURE;
        }
    }

    /**
     * The camera is launched only if some activity can handle the capture intent and the temp file
     * was created; otherwise nothing is started and no error is reported.
     */
    private void takePhotoInternal() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if( photoFile != null ) {
                // The FileProvider authority is the app's package name, so the manifest's provider
                // must declare that same authority.
                Uri photoURI = FileProvider.getUriForFile(activity.getBaseContext(),
                        activity.getBaseContext().getPackageName(),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO);
            }
        }
    }

    /**
     * The temp file is created before the chooser opens, so that its path is ready to receive the
     * picked image's bytes in onActivityResult.
     */
    private void pickPictureInternal() {
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Continue only if the File was successfully created
        if( photoFile != null ) {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(intent, "Select"), REQUEST_CODE_FOR_PICK_PICTURE);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Files go under a "Pictures" folder in the external cache directory, which is created if
        // absent.
        File storageDir = new File( activity.getExternalCacheDir(), "Pictures" );

        if( !storageDir.exists() ) {
            storageDir.mkdirs();
        }

        // createTempFile adds random characters between the "JPEG_" plus stamp prefix and ".jpg",
        // so two captures in the same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the following steps
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns true when the request code is one of this class's three codes and false otherwise,
     * so the Activity can pass other results on; only the pick branch reads data.
     */
    public boolean onActivityResult(int requestCode, Intent data) {
        if( requestCode == MediaUtils.REQUEST_CODE_FOR_TAKE_PHOTO ) {
            // The camera wrote its output into currentPhotoPath through EXTRA_OUTPUT, so the file
            // is shrunk and squared before the editor opens it.
            savePicture();

            Intent editPictureIntent = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
            editPictureIntent.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
            activity.startActivityForResult(editPictureIntent, REQUEST_CODE_FOR_EDIT_PICTURE);
            return true;
        }
        else if( requestCode == MediaUtils.REQUEST_CODE_FOR_EDIT_PICTURE ) {
            if (photoTakenListener != null ) {
                // The editor is given currentPhotoPath and the listener receives that same path
                // after editing.
                photoTakenListener.photoTaken(currentPhotoPath);
            }
            return true;
        }
        else if( requestCode == MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE ) {
            InputStream inputStream = null;
            try {
                Uri uri = data.getData();
                // The picked content is copied into the temp file made by pickPictureInternal,
                // then goes through the same savePicture and editor steps as a camera photo.
                inputStream = activity.getContentResolver().openInputStream(uri);
                // available() is only an estimate, so the stream is read to its end.
                ByteArrayOutputStream picked = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = inputStream.read(buffer)) > 0; ) picked.write(buffer, 0, n);
                int read = picked.size();

                // When nothing is read, the file stays untouched and the editor is not opened.
                if( read > 0 ) {
                    FileOutputStream fos = new FileOutputStream(currentPhotoPath);
                    fos.write(picked.toByteArray());
                    fos.flush();
                    fos.close();

                    savePicture();
                    Intent editPictureIntent = new Intent(activity.getBaseContext(), PictureEditorActivity.class);
                    editPictureIntent.putExtra("CURRENT_PHOTO_PATH", currentPhotoPath);
                    activity.startActivityForResult(editPictureIntent, REQUEST_CODE_FOR_EDIT_PICTURE);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    private void savePicture() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bounds);
        final int maxWidth = 1024;
        final int maxHeight = 1024;
        // For a 4032 by 3024 image, 4032/1024 is 3 and 3024/1024 is 2, so scale is 2 and the
        // decode yields about 2016 by 1512.
        int scale = Math.min(bounds.outWidth / maxWidth, bounds.outHeight / maxHeight);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = scale;
        opts.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, opts);
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(currentPhotoPath);
                // The downsampled image overwrites the same file as JPEG at quality 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (FileNotFoundException e) {
                // ignore
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            // The size is read before recycle, as a recycled bitmap must not be used.
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            bitmap.recycle();
            // crop to a centered square
            if (height != width) {
                int squareSize = Math.min(width, height);
                // The square is cut from a fresh decode of the file just written.
                bitmap = BitmapFactory.decodeFile(currentPhotoPath);
                // For 2016 by 1512, squareSize is 1512, x is 1008 - 756 = 252 and y is 0.
                int x = (bitmap.getWidth() / 2) - squareSize / 2;
                int y = (bitmap.getHeight() / 2) - squareSize / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, squareSize, squareSize);

                FileOutputStream out2 = null;
                try {
                    out2 = new FileOutputStream(currentPhotoPath);
                    // The cropped square overwrites the file again, this time at JPEG quality 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out2);
                } catch (FileNotFoundException e) {
                    // ignore
                } finally {
                    if (out2 != null) {
                        try {
                            out2.flush();
                            out2.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                bitmap.recycle();
            }
        }
    }

    public static MediaUtils create(Activity activity) {
        return new MediaUtils(activity);
    }
}
