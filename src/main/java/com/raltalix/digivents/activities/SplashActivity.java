package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.util.Map;

/**
 * The launcher: loads the event's content, then opens the login screen (returning here) when no
 * one is logged in, else the home screen and the screen a tapped push asks for (TARGET_ACTIVITY).
 */
public class SplashActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_splash);
        new Thread(() -> {
            boolean ok;
            try {
                ok = ContentDownloader.downloadContent(this);
            } catch (Exception e) {
                ok = getApplicationData().hasContent();
            }
            final boolean loaded = ok;
            runOnUiThread(() -> {
                if (loaded) route();
                else Utility.showToast(this, getString(R.string.download_error));
            });
        }).start();
    }

    private void route() {
        Intent launch = getIntent();
        if (!getApplicationData().LOGGED) {
            Intent login = new Intent(this, LoginActivity.class);
            if (launch.getExtras() != null) login.putExtras(launch.getExtras());
            login.putExtra("clazz", SplashActivity.class.getName());
            startActivity(login);
        } else {
            String target = String.valueOf(launch.getStringExtra("TARGET_ACTIVITY"));
            if (target.equals("SOCIAL")) {
                startSocialActivity(getDigiventsContext(), launch.getLongExtra("ID_TO", 0), launch.getLongExtra("ID_W", 0), launch.getLongExtra("ID_P", 0), false);
                finish();
                return;
            }
            startActivity(new Intent(this, HomeActivity.class));
            Map<String, Object> message = getApplicationData().findOggetto(launch.getLongExtra("message_ID", 0));
            if (target.equals("CHAT")) {
                startActivity(new Intent(this, ChatActivity.class)
                        .putExtra("idUser", launch.getLongExtra("idUser", 0)));
            } else if (target.equals("MESSAGE") && message != null) {
                // A push message is one of the event's message objects.
                startActivity(messageIntent(this, message));
            } else if (launch.hasExtra("Launch-Url")) {
                startActivity(new Intent(this, WebViewActivity.class)
                        .putExtra("PAGE_URI", launch.getStringExtra("Launch-Url")).putExtra("SHOW_BACK_BUTTON", true));
            }
        }
        finish();
    }

    /**
     * Opens the screen of a social object type at the given wall and post; a cold start opens the
     * home screen first, so Back leads there.
     */
    public static void startSocialActivity(Digivents app, long idTipoOggetto, long idWall, long idPost, boolean appWasAlreadyRunning) {
        TipoOggetto to = app.getApplicationData().findTipoOggetto(idTipoOggetto);
        Intent intent = to == null ? null : createIntentForTO(app, to);
        if (!appWasAlreadyRunning)
            app.startActivity(new Intent(app, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (intent == null) return;
        intent.putExtra("ID_W", idWall);
        intent.putExtra("ID_P", idPost);
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
