/*
 * Shows a YouTube video through the YouTube player API. onCreate normalises the pathVideo extra
 * into a URL and starts player initialisation with the app's developer key. On success the player
 * goes fullscreen and loads the id taken from that URL by extractYoutubeId. On a recoverable
 * failure an error dialog with request code 1 is shown, and onActivityResult retries
 * initialisation when that code returns.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;

import java.net.MalformedURLException;
import java.net.URL;

public class VideoViewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private YouTubePlayerView yt;

    private YouTubePlayer ytPlayer;

    private String pathVideo;

    public ApplicationData_V2 getApplicationData() {

        return ((Digivents) getApplicationContext()).getApplicationData();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_video);

        pathVideo = getIntent().getStringExtra("pathVideo");

        // A bare video id is turned into an embed URL
        if (!pathVideo.toLowerCase().startsWith("http") && !pathVideo.toLowerCase().contains("youtube.com")) {
        	// The bare id then ends up after the "/embed/" segment, which extractYoutubeId handles
        	// by taking the text after the last slash.
        	pathVideo = "http://www.youtube.com/embed/" + pathVideo;

        } else if (!pathVideo.toLowerCase().startsWith("http")) {
        	// A YouTube link without a scheme gets one, so that it parses as a URL
        	pathVideo = "https://" + pathVideo;
        }

        yt = (YouTubePlayerView) findViewById(R.id.ytVideo);
        ytPlayer = null;
        yt.initialize(this.getApplicationData().YT_DEVELOPER_KEY, this);

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {

        if (result.isUserRecoverableError()) {

            result.getErrorDialog(this, 1).show();

        } else {

            String errorMessage = String.format(
                    getString(R.string.error_player), result.toString());

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

        }
        // The player reference is cleared so no earlier player is used after a failed
        // initialisation.
        ytPlayer = null;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

        ytPlayer = player;

        try {

            ytPlayer.setFullscreen(true);

            ytPlayer.setShowFullscreenButton(false);

            ytPlayer.loadVideo(extractYoutubeId(pathVideo));

        } catch (MalformedURLException mex) {

            mex.printStackTrace();

            Toast.makeText(this, String.format(getString(R.string.error_player), mex.getMessage()), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches the recovery dialog opened in onInitializationFailure, so
        // returning from it retries initialisation.
        if (requestCode == 1)
            yt.initialize(this.getApplicationData().YT_DEVELOPER_KEY, this);
    }

    /**
     * Short-link, embed, /v/ and /shorts/ URLs yield the text after the last slash. Other URLs are
     * parsed and the value of the v query parameter is taken: a query of v=abc&t=10 gives abc.
     * Without a query or a v parameter the result stays the empty string.
     */
    protected String extractYoutubeId(String pathVideo)
            throws MalformedURLException {

        String id = "";

        if (pathVideo.toLowerCase().contains("youtu.be")) {

            id = pathVideo.substring(pathVideo.lastIndexOf('/') + 1);

        } else if (pathVideo.toLowerCase().contains("/embed/") || pathVideo.toLowerCase().contains("/v/") || pathVideo.toLowerCase().contains("/shorts/")) {

            id = pathVideo.substring(pathVideo.lastIndexOf('/') + 1);

        } else {

            URL url = new URL(pathVideo);

            String query = url.getQuery();

            String arguments[] = query == null ? new String[0] : query.split("&");

            for (String arg : arguments) {

                String tokens[] = arg.split("=");

                if (tokens[0].equals("v"))
                    id = tokens[1];
            }
        }

        return id;
    }
}
