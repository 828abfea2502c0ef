/*
 * Checks the video screens. The player screen, given a developer key, must pull the same video id
 * out of every address form listed, and an empty key must show an error toast. The URL screen must
 * close its loading dialog when the VideoView reports an error.
 */
package com.raltalix.digivents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.widget.VideoView;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.digivents.activities.VideoActivity;
import com.raltalix.digivents.activities.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends TestBase {

    /**
     * The key is stored before the activity is built, since the screen reads it during setup.
     */
    private VideoViewActivity open(String key, String path) {
        ((Digivents) RuntimeEnvironment.getApplication()).getApplicationData().YT_DEVELOPER_KEY = key;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra("pathVideo", path);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheIdOfEachAddressForm() {
        for (String path : new String[]{"https://youtu.be/Zx81", "https://www.youtube.com/embed/Zx81",
                "https://www.youtube.com/watch?v=Zx81&t=10", "Zx81", "https://www.youtube.com/shorts/Zx81",
                "https://www.youtube.com/v/Zx81", "www.youtube.com/watch?v=Zx81"}) {
            ViewGroup player = open("test-key", path).findViewById(R.id.ytVideo);
            // The player's first child is a text that must end with the id. The path is the
            // failure message, so a failing form is named.
            assertTrue(path, ((TextView) player.getChildAt(0)).getText().toString().endsWith(" Zx81"));
        }
    }

    @Test
    public void videoThatFailsToLoadClosesTheLoadingDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("urlVideo", server.baseUrl() + "media/missing.mp4");
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Calls the error listener directly with MEDIA_ERROR_UNKNOWN, in place of a real playback
        // failure, and then expects the dialog gone.
        shadowOf((VideoView) a.findViewById(R.id.vvVideo)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(loading.isShowing());
    }

    @Test
    public void withoutKeyShowsErrorToast() {
        // An empty key must lead to a toast naming INVALID_DEVELOPER_KEY.
        open("", "Zx81");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("INVALID_DEVELOPER_KEY"));
    }
}
