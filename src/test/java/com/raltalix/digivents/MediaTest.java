/*
 * Checks the picture paths of MediaUtils and the overlay camera screen under Robolectric, with
 * real bitmap encoding and decoding. For MediaUtils, a taken or picked picture is supplied through
 * the content resolver, handed to PictureEditorActivity as a square at most 1100 pixels wide, and
 * after confirmation passed to the callback, which stores its path in taken. For
 * OverlayAlleanzaActivity, missing permissions must build no camera and start nothing. A captured
 * photo and its overlay copy must both be kept with only the overlay uploaded on accept, and both
 * deleted on cancel. Robolectric does not run started activities, so results are fed back by hand
 * through onActivityResult or receiveResult.
 */
package com.raltalix.digivents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.raltalix.digivents.activities.OverlayAlleanzaActivity;
import com.raltalix.digivents.activities.PictureEditorActivity;
import com.raltalix.digivents.activities.PreviewImageWithOverlayActivity;
import com.raltalix.digivents.ui.components.CustomSurfaceView;
import com.raltalix.digivents.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Native graphics gives Bitmap compress, decode and getPixel real pixel data, which the size and
 * overlay checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends TestBase {

    /**
     * Holds the path the last callback received; an array so lambdas can assign it, a field so
     * editAndConfirm can compare it.
     */
    private final String[] taken = new String[1];

    @Before
    public void grant() {
        // Granted before each test; the no-permission test denies them again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A blank ARGB image of w by h encoded as JPEG at quality 90; only its size matters, e.g. 2400
     * by 2100 must come out square and at most 1100 wide.
     */
    private static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private void editAndConfirm(Activity activity, MediaUtils media) {
        // Takes the editor request that the preceding onActivityResult started; its extra names
        // the prepared file.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        String path = edit.getStringExtra("CURRENT_PHOTO_PATH");
        Bitmap b = BitmapFactory.decodeFile(path);
        // None of the inputs (2400x2100, 900x1200, 1200x900) is square, so equal sides prove the
        // crop, and the 1100 bound proves the 2400 side was scaled down.
        assertTrue(b.getWidth() == b.getHeight() && b.getWidth() <= 1100);
        PictureEditorActivity editor = Robolectric.buildActivity(PictureEditorActivity.class, edit).setup().get();
        editor.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent is null, so MediaUtils must finish from the path it kept and return
        // true for the edit request code.
        assertTrue(media.onActivityResult(MediaUtils.REQUEST_CODE_FOR_EDIT_PICTURE, null));
        // The callback must get the very file the editor was given.
        assertEquals(path, taken[0]);
    }

    @Test
    public void takenPhotoIsSquaredAndHandedOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A made-up camera app registered for ACTION_IMAGE_CAPTURE, so the capture intent resolves
        // to some activity in the test package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MediaUtils media = MediaUtils.create(activity);
        media.takePhoto(p -> taken[0] = p);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Plays the camera's part: writes a 2400 by 2100 JPEG to the EXTRA_OUTPUT uri that
        // MediaUtils put in the request.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(2400, 2100));
        }
        // Null data, as a camera writing to EXTRA_OUTPUT returns; this starts the editor request
        // read in editAndConfirm.
        media.onActivityResult(capture.requestCode, null);
        editAndConfirm(activity, media);
    }

    @Test
    public void pickedPictureIsSquaredAndHandedOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaUtils media = MediaUtils.create(activity);
        media.pickPicture(p -> taken[0] = p);
        assertEquals(MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://gallery/1");
        // The gallery content is registered after the pick request, since it is only read when the
        // result arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(900, 1200)));
        media.onActivityResult(MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE, new Intent().setData(picked));
        editAndConfirm(activity, media);
        // a stream that reports no bytes available yet is read to its end all the same
        media.pickPicture(p -> taken[0] = p);
        // Discards the second pick request; only its result matters here.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1200, 900)) {
            @Override
            public synchronized int available() {
                // A reader that sized its buffer from available() would copy nothing here, yet the
                // full 1200 by 900 picture must still reach the editor.
                return 0;
            }
        });
        media.onActivityResult(MediaUtils.REQUEST_CODE_FOR_PICK_PICTURE, new Intent().setData(picked));
        editAndConfirm(activity, media);
    }

    private File[] capture(OverlayAlleanzaActivity activity, int buttonId) {
        // Capture starts the preview for result with a uri pointing at the overlay file.
        activity.findViewById(R.id.capture_button_layout).performClick();
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        File ove = new File(preview.intent.getData().getPath());
        // The plain photo sits beside it under the same name without _overlay, e.g.
        // IMG_1_overlay.jpg pairs with IMG_1.jpg.
        File org = new File(ove.getParent(), ove.getName().replace("_overlay", ""));
        Bitmap o = BitmapFactory.decodeFile(org.getPath()), v = BitmapFactory.decodeFile(ove.getPath());
        // Different centre pixels show the overlay was actually drawn onto the copy.
        assertNotEquals(o.getPixel(o.getWidth() / 2, o.getHeight() / 2), v.getPixel(v.getWidth() / 2, v.getHeight() / 2));
        PreviewImageWithOverlayActivity p = Robolectric.buildActivity(PreviewImageWithOverlayActivity.class, preview.intent).setup().get();
        p.findViewById(buttonId).performClick();
        // Returns the preview's result code to the overlay screen by hand, which then keeps or
        // deletes the pair.
        shadowOf(activity).receiveResult(preview.intent, shadowOf(p).getResultCode(), null);
        return new File[]{org, ove};
    }

    private int stored(File photo) {
        try {
            // Asks the back end for the file name under api/media/photos/1000/; the status code
            // tells whether that file was uploaded.
            return ((HttpURLConnection) new URL(server.baseUrl() + "api/media/photos/1000/" + photo.getName()).openConnection()).getResponseCode();
        } catch (Exception e) {
            // Any connection failure gives 0, so it never passes as the 200 or 404 the test
            // expects.
            return 0;
        }
    }

    @Test
    public void overlayWithoutPermissionsBuildsNoCameraAndTakesNoPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OverlayAlleanzaActivity activity = Robolectric.buildActivity(OverlayAlleanzaActivity.class).setup().visible().get();
        // With permissions denied the screen asks for them at once under
        // CAPTURE_REQUEST_PERMISSION.
        assertEquals(OverlayAlleanzaActivity.CAPTURE_REQUEST_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // an interrupted request, then a denied one
        activity.onRequestPermissionsResult(OverlayAlleanzaActivity.CAPTURE_REQUEST_PERMISSION, new String[0], new int[0]);
        activity.onRequestPermissionsResult(OverlayAlleanzaActivity.CAPTURE_REQUEST_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Neither reply may put the camera view into the surface layout.
        assertFalse(((RelativeLayout) activity.findViewById(R.id.surface_view_layout)).getChildAt(0) instanceof CustomSurfaceView);
        activity.findViewById(R.id.capture_button_layout).performClick();
        activity.findViewById(R.id.switch_button_layout).performClick();
        // With no camera built, the capture and switch clicks must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void overlayAcceptKeepsAndUploadsCancelDeletes() throws Exception {
        OverlayAlleanzaActivity activity = Robolectric.buildActivity(OverlayAlleanzaActivity.class).setup().visible().get();
        // With permissions granted the camera view is the layout's first child.
        assertTrue(((RelativeLayout) activity.findViewById(R.id.surface_view_layout)).getChildAt(0) instanceof CustomSurfaceView);
        File[] accepted = capture(activity, R.id.btnAccept);
        File pictures = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // Accept keeps both files in the app's external Pictures folder.
        assertTrue(new File(pictures, accepted[0].getName()).exists());
        assertTrue(new File(pictures, accepted[1].getName()).exists());
        // Upload happens later, so the test waits; only the overlay copy reaches the server, while
        // the plain photo still gives 404.
        waitFor(() -> stored(accepted[1]) == 200);
        assertEquals(200, stored(accepted[1]));
        assertEquals(404, stored(accepted[0]));
        File[] cancelled = capture(activity, R.id.btnCancel);
        // Cancel deletes both files of the pair.
        assertFalse(cancelled[0].exists() || cancelled[1].exists());
    }
}
