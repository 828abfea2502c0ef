/*
 * Robolectric tests that build single screens with extras, drive their views, dialogs and
 * broadcasts, and check what each screen shows or starts. They rely on TestBase for the shared
 * stub server and for waitFor, which idles the main looper until a condition holds. The start
 * helper runs each activity through full setup before any view is read. Some tests hold or replay
 * background work, such as the QR drawing tasks, to check how a screen behaves when it is left
 * midway or when its listener refuses a value.
 */
package com.raltalix.digivents;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.activities.MyQrActivity;
import com.raltalix.digivents.activities.VideoActivity;
import com.raltalix.digivents.activities.WebViewActivity;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends TestBase {

    /**
     * Builds an explicit intent against the application context and copies the given extras into
     * it. setup runs create, start, resume and visible before the activity is returned, so its
     * views exist. A bare new Intent() adds no extras.
     */
    private static <T extends android.app.Activity> T start(Class<T> clazz, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clazz).putExtras(extras);
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    @Test
    public void webViewLoadsThePageAndShowsBackOnlyWhenAsked() {
        String page = server.baseUrl() + "pages/info";
        WebViewActivity a = start(WebViewActivity.class, new Intent().putExtra("PAGE_URI", page));
        assertEquals(page, shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Without the SHOW_BACK_BUTTON extra the button must be GONE, not just INVISIBLE, so it
        // takes no layout space.
        assertEquals(View.GONE, a.findViewById(R.id.back_button).getVisibility());

        // A second, separate activity is built for the flag case; the first one is left open.
        a = start(WebViewActivity.class, new Intent().putExtra("PAGE_URI", page).putExtra("SHOW_BACK_BUTTON", true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void myQrShowsTheUsersKeyAndFilledFields() throws Exception {
        // The user is parsed with the app's own GSON so the JSON keys map onto the model's fields.
        // Ruolo is an empty string, and the test expects that to hide the role field rather than
        // show a blank line.
        EvtUser user = Utility.GSON.fromJson("{\"Nome\":\"Mario\",\"Cognome\":\"Rossi\",\"Azienda\":\"Acme\",\"Ruolo\":\"\",\"UserKey\":\"UK-501\"}", EvtUser.class);
        ((Digivents) RuntimeEnvironment.getApplication()).getApplicationData().USER_FULL(user);
        // The user is stored before the activity is built, so the screen already sees it during
        // setup.
        MyQrActivity a = start(MyQrActivity.class, new Intent());
        ImageView qr = a.findViewById(R.id.ivQrCode);
        // The QR image arrives later than setup, so waitFor idles the main looper until the
        // drawable is set, for at most ten seconds.
        waitFor(() -> qr.getDrawable() != null);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies the bitmap into an int array with a row stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Decodes the picture back with ZXing so the assertion checks the encoded text, here the
        // UserKey, and not merely that some image was drawn. decode throws when it finds no code,
        // which fails the test.
        String key = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
        assertEquals("UK-501", key);
        // The full name joins Nome and Cognome with a single space.
        assertEquals("Mario Rossi", ((TextView) a.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("Acme", ((TextView) a.findViewById(R.id.tvAzienda)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tvRuolo).getVisibility());
    }

    @Test
    public void myQrLeftWhileDrawingDropsItsDialogAndImage() {
        // Collects the AsyncTask bodies instead of running them, so the screen can be torn down
        // while the QR is still being drawn.
        List<Runnable> held = new ArrayList<>();
        // The finally block resets the executor, so later tests run their tasks normally again.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            ActivityController<MyQrActivity> c = Robolectric.buildActivity(MyQrActivity.class).setup();
            // The whole lifecycle ends while the tasks are still held. The loading dialog must
            // already be closed at this point.
            c.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Only now do the held tasks run, and idle delivers what they post to the main looper.
            // The image must stay empty because its screen is already destroyed.
            held.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(((ImageView) c.get().findViewById(R.id.ivQrCode)).getDrawable());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void myQrWithoutUserHidesTheFields() throws Exception {
        // No user is stored in this test, so the screen must set a drawable whose bitmap is null
        // and hide all three text fields.
        MyQrActivity a = start(MyQrActivity.class, new Intent());
        ImageView qr = a.findViewById(R.id.ivQrCode);
        // The wait is still needed: the drawable is set by the background work even when there is
        // nothing to encode.
        waitFor(() -> qr.getDrawable() != null);
        assertNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertEquals(View.GONE, a.findViewById(R.id.tvFullName).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvAzienda).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvRuolo).getVisibility());
    }

    @Test
    public void videoPlaysTheUrlOrThePathThroughItsHandler() throws Exception {
        // With urlVideo the URI is on the VideoView right after setup, so it is read at once.
        VideoActivity a = start(VideoActivity.class, new Intent().putExtra("urlVideo", server.baseUrl() + "media/welcome.mp4"));
        assertEquals(server.baseUrl() + "media/welcome.mp4", shadowOf((VideoView) a.findViewById(R.id.vvVideo)).getVideoURIString());

        // With pathVideo the path reaches the VideoView later, through the screen's handler, so
        // the test waits for it instead of asserting straight away.
        VideoActivity b = start(VideoActivity.class, new Intent().putExtra("pathVideo", "/sdcard/intro.mp4"));
        VideoView vv = b.findViewById(R.id.vvVideo);
        waitFor(() -> "/sdcard/intro.mp4".equals(shadowOf(vv).getVideoURIString()));
        assertEquals("/sdcard/intro.mp4", shadowOf(vv).getVideoURIString());
    }

    @Test
    public void multilineDialogHandsTheTextToItsListener() {
        // Records every value the positive button hands over, refused ones included.
        final List<String> entered = new ArrayList<>();
        MessaggioActivity a = start(MessaggioActivity.class, new Intent());
        EditMultilineDialogFragment f = new EditMultilineDialogFragment();
        f.setListener(new EditMultilineDialogFragment.DialogListener() {
            public boolean onDialogPositiveClick(String value) {
                entered.add(value);
                // Accepts only text containing '@'. The boolean returned decides whether the
                // dialog closes.
                return value.contains("@");
            }

            public void onDialogNegativeClick() {
            }

            public String getDialogTitle() {
                return "Export";
            }
        });
        // The tag passed to show becomes the field's starting text, as the assertions below check.
        f.show(a.getFragmentManager(), "a@b.it");
        // Idling lets the fragment transaction commit, so the dialog exists and is showing before
        // it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Export", shadowOf(dialog).getTitle().toString());
        EditText et = dialog.findViewById(R.id.et_multiline);
        assertEquals("a@b.it", et.getText().toString());

        // false from the listener keeps the dialog and the text, true closes it
        et.setText("x.y.it");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals("x.y.it", et.getText().toString());
        et.setText("x@y.it");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Both clicks reached the listener, in order, the refused value first.
        assertEquals(List.of("x.y.it", "x@y.it"), entered);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void objectTypesOpenTheirScreensAndRecordTheStatistic() throws Exception {
        Digivents app = (Digivents) RuntimeEnvironment.getApplication();
        // Downloads the event content first, so findTipoOggetto can find type 1 in the application
        // data.
        com.raltalix.digivents.synchro.ContentDownloader.downloadContent(app);
        MessaggioActivity a = start(MessaggioActivity.class, new Intent());
        // Counts the statistics the server holds now, so a new record can be spotted after the
        // launch.
        int before = server.stats().size();
        com.raltalix.digivents.domain.models.TipoOggetto web = app.getApplicationData().findTipoOggetto(1);
        // createIntentForTO picks the target screen for the object type. For type 1 that is the
        // web view, with its page in PAGE_URI.
        Intent intent = DeaActivity.createIntentForTO(a, web);
        // avviaActivity starts the intent and sends the Statistica. The statistic reaches the
        // server later, hence the wait below.
        DeaActivity.avviaActivity(a, new com.raltalix.digivents.domain.models.Statistica(app, 1001L,
                com.raltalix.digivents.ui.components.StatsManager.StatsType.MODULO, 0L,
                com.raltalix.digivents.ui.components.StatsManager.StatsType.UNKNOWN), web, intent);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.baseUrl() + "pages/info", started.getStringExtra("PAGE_URI"));
        waitFor(() -> server.stats().size() > before);
        assertTrue(server.stats().size() > before);
    }

    @Test
    public void pushAndBeaconBroadcastsReachTheVisibleScreen() {
        final List<String> seen = new ArrayList<>();
        // The Probe subclass is used so the push hooks can be observed in place of their normal
        // effects.
        android.app.Activity a = Robolectric.buildActivity(Probe.class).setup().get();
        ((Probe) a).seen = seen;
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(a);
        // These are local broadcasts. They are delivered only when the main looper is idled below.
        lbm.sendBroadcast(new Intent("com.digivents.action.CHAT_MESSAGE_RECEIVED"));
        lbm.sendBroadcast(new Intent("com.digivents.action.PUSH_MESSAGE_OPENED"));
        lbm.sendBroadcast(new Intent("com.digivents.SHOW_DIALOG").putExtra("subject", "Benvenuto").putExtra("body", "Ciao"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The chat and push broadcasts reach the hooks in the order they were sent. SHOW_DIALOG
        // instead opens an alert whose title is the subject extra.
        assertEquals(List.of("received", "opened"), seen);
        assertEquals("Benvenuto", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /**
     * A message screen whose two push hooks only append a tag to seen. seen must be set before any
     * broadcast is delivered, or add throws a NullPointerException.
     */
    public static class Probe extends MessaggioActivity {
        List<String> seen;

        @Override
        protected void onPushMessageReceived(android.content.Context c, Intent i) {
            seen.add("received");
        }

        @Override
        protected void onPushMessageOpened(android.content.Context c, Intent i) {
            seen.add("opened");
        }
    }
}
