// Stand-in for the YouTube Android Player API (not the API): no network; the player shows the id of
// the loaded video in a TextView.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
            return;
        }
        removeAllViews();
        TextView screen = new TextView(getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setTextColor(Color.WHITE);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onInitializationSuccess(this, new Player(screen), false);
    }

    public static class Player implements YouTubePlayer {
        private final TextView screen;
        private String videoId;

        Player(TextView screen) {
            this.screen = screen;
        }

        public String getVideoId() {
            return videoId;
        }

        /**
         * Empty here, so nothing changes on screen; the YouTube player enters or leaves
         * fullscreen.
         */
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void loadVideo(String videoId) {
            // Only stores the id and shows it as text, where the YouTube player loads and plays
            // the video.
            this.videoId = videoId;
            screen.setText("\u25B6 " + videoId);
        }
    }
}
