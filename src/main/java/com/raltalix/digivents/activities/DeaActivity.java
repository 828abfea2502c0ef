/*
 * Gives every screen the same header and push handling by overriding setContentView and the start
 * and stop steps of the lifecycle. Subclasses shape the action bar through small overridable hooks
 * that return defaults here, and react to pushes through two callbacks. Receivers are registered
 * in onStart and removed in onStop, so only a started screen gets local broadcasts. Static helpers
 * turn an object type's base type and its first object into the intent for its screen, and record
 * a statistic before opening it.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: builds the custom action bar into the layout's actionbar_container,
 * hands push broadcasts to the screen while it is visible, shows the in-app beacon dialog, and maps
 * object types to the screens that show them.
 */
public class DeaActivity extends Activity {

    /**
     * Local broadcast action whose intent carries the subject and body extras for the dialog.
     */
    public static final String ACTION_SHOW_DIALOG = "com.digivents.SHOW_DIALOG";

    /**
     * The receivers are fields so the same instances can be unregistered in onStop.
     */
    private final BroadcastReceiver pushReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };

    private final BroadcastReceiver pushOpenedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageOpened(context, intent);
        }
    };

    /**
     * The dialog is built on this activity, so it appears over the started screen that receives
     * the broadcast.
     */
    private final BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(DeaActivity.this)
                    .setTitle(intent.getStringExtra("subject"))
                    .setMessage(intent.getStringExtra("body"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    public Digivents getDigiventsContext() {
        return (Digivents) getApplicationContext();
    }

    public ApplicationData_V2 getApplicationData() {
        return getDigiventsContext().getApplicationData();
    }

    public ConfigConstants getConfigConstants() {
        return getDigiventsContext().getConfigConstants();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The action bar is built after the layout is set, because it looks up its container among
        // the inflated views. Only this layout-id overload builds it, so setContentView(View) gets
        // no action bar.
        super.setContentView(layoutResID);
        buildActionBar();
    }

    private void buildActionBar() {
        ViewGroup container = findViewById(R.id.actionbar_container);
        // A layout without the container gets no action bar, and onActionBarBuildComplete is not
        // called.
        if (container == null) return;
        // Inflated against the container for its layout params but not attached there, then added
        // by hand once.
        ViewGroup actionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar, container, false);
        container.addView(actionBar);
        ((TextView) actionBar.findViewById(R.id.actionbar_title)).setText(getTitle());
        View back = actionBar.findViewById(R.id.back_button);
        back.setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> onBackPressed());
        // CLEAR_TOP closes the screens above an existing HomeActivity in the stack instead of
        // stacking a new one on top.
        actionBar.findViewById(R.id.menu_button).setOnClickListener(v -> startActivity(
                new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        actionBar.findViewById(R.id.header_image).setVisibility(showHeaderImage() ? View.VISIBLE : View.GONE);
        View share = actionBar.findViewById(R.id.button_share);
        // The share button keeps its layout visibility unless a subclass asks to show it; a tap
        // then calls buildPopupMenu with the button as the anchor.
        if (showShareButton()) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(this::buildPopupMenu);
        }
        // A hidden bar is still built and kept in the layout, but subclasses get null in the
        // callback and must handle it.
        if (hideActionBar()) {
            actionBar.setVisibility(View.GONE);
            onActionBarBuildComplete(null);
        } else {
            onActionBarBuildComplete(actionBar);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Received chat pushes and taps on pushes go to separate receivers; the opened receiver
        // listens for both the chat action and the general push action.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter received = new IntentFilter("com.digivents.action.CHAT_MESSAGE_RECEIVED");
        lbm.registerReceiver(pushReceivedReceiver, received);
        IntentFilter opened = new IntentFilter("com.digivents.action.CHAT_MESSAGE_OPENED");
        opened.addAction("com.digivents.action.PUSH_MESSAGE_OPENED");
        lbm.registerReceiver(pushOpenedReceiver, opened);
        lbm.registerReceiver(showDialogReceiver, new IntentFilter(ACTION_SHOW_DIALOG));
    }

    @Override
    protected void onStop() {
        // The receivers are unregistered before super.onStop, mirroring onStart, so a stopped
        // screen gets no broadcasts and the manager keeps no reference to it.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(pushReceivedReceiver);
        lbm.unregisterReceiver(pushOpenedReceiver);
        lbm.unregisterReceiver(showDialogReceiver);
        super.onStop();
    }

    /**
     * These hooks return defaults; subclasses override them to shape the action bar before it is
     * built.
     */
    protected boolean showBackButton() {
        return true;
    }

    protected String getEventBackgroundUrl() {
        return null;
    }

    public boolean showHeaderImage() {
        return false;
    }

    protected boolean hideActionBar() {
        return false;
    }

    protected boolean showShareButton() {
        return false;
    }

    protected void buildPopupMenu(View anchor) {
    }

    protected void onActionBarBuildComplete(ViewGroup actionBarView) {
    }

    /**
     * Empty by default, so a screen ignores received chat pushes unless it overrides this.
     */
    protected void onPushMessageReceived(Context context, Intent intent) {
    }

    /**
     * A push tapped while the app runs opens what SplashActivity opens for it on a cold start.
     */
    protected void onPushMessageOpened(Context context, Intent intent) {
        // A tap on a chat push opens the conversation with the idUser extra (0 if absent). Any
        // other tap looks up messageId among the event's objects.
        if ("com.digivents.action.CHAT_MESSAGE_OPENED".equals(intent.getAction())) {
            startActivity(new Intent(this, ChatActivity.class).putExtra("idUser", intent.getLongExtra("idUser", 0)));
        } else {
            Map<String, Object> message = getApplicationData().findOggetto(intent.getLongExtra("messageId", 0));
            // A message id that is not found opens nothing.
            if (message != null) startActivity(messageIntent(this, message));
        }
    }

    /**
     * MessaggioActivity for one of the event's message objects.
     */
    static Intent messageIntent(Context context, Map<String, Object> message) {
        // The Titolo and Testo values must be strings or null, because they are cast to String.
        return new Intent(context, MessaggioActivity.class)
                .putExtra("subject", (String) message.get("Titolo")).putExtra("body", (String) message.get("Testo"));
    }

    private static String url(String url) {
        // Absolute URLs and null are returned unchanged; a relative URL gets the API base in
        // front, so "pages/info" becomes DIGIVENTS_API_URL + "pages/info".
        return url == null || url.contains("://") ? url : ApplicationData_V2.DIGIVENTS_API_URL + url;
    }

    /**
     * The screen that shows an object type, by its base type; null for a type with no screen.
     */
    public static Intent createIntentForTO(Context context, TipoOggetto to) {
        List<Map<String, Object>> oggetti = to.getOggetti();
        // Only the first object of the type feeds the extras. A type with no objects still gets
        // its screen, with null extras.
        Map<String, Object> first = oggetti == null || oggetti.isEmpty() ? null : oggetti.get(0);
        Intent intent;
        // String.valueOf turns a null base type into "null", which falls to the default case
        // instead of throwing in the switch.
        switch (String.valueOf(to.getTipoBaseTipoOggetto())) {
            case "WebPage":
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("PAGE_URI", first == null ? null : url((String) first.get("Url")));
                intent.putExtra("SHOW_BACK_BUTTON", true);
                break;
            case "Video":
                intent = new Intent(context, VideoActivity.class);
                intent.putExtra("urlVideo", first == null ? null : url((String) first.get("Url")));
                break;
            case "YouTube":
                intent = new Intent(context, VideoViewActivity.class);
                // The YouTube URL is passed as stored, without the API prefix.
                intent.putExtra("pathVideo", first == null ? null : (String) first.get("Url"));
                break;
            case "OverlayPhoto":
                intent = new Intent(context, OverlayAlleanzaActivity.class);
                break;
            case "Lista":
                intent = new Intent(context, TipoOggettoListaActivity.class);
                intent.putExtra("titolo", to.getNomeTipoOggetto());
                // idList must be stored as a string, because it is cast to String.
                intent.putExtra("idList", first == null ? null : (String) first.get("idList"));
                break;
            case "MyQr":
                intent = new Intent(context, MyQrActivity.class);
                break;
            case "Messaggio":
                intent = new Intent(context, MessaggioActivity.class);
                // With no objects, the subject falls back to the type's name and the body is null.
                intent.putExtra("subject", first == null ? to.getNomeTipoOggetto() : (String) first.get("Titolo"));
                intent.putExtra("body", first == null ? null : (String) first.get("Testo"));
                break;
            case "NewNetworking":
                intent = new Intent(context, NewNetworkingActivity.class);
                break;
            case "Partecipanti":
                intent = new Intent(context, PartecipantsActivity.class);
                intent.putExtra(PartecipantsActivity.PARAM_TITLE, to.getNomeTipoOggetto());
                break;
            case "Networking":
                intent = new Intent(context, NetworkingActivity.class);
                break;
            case "HelpDesk":
                // Three base types share the networking screen; the boolean extras limit it to
                // chat only or lead retrieval only.
                intent = new Intent(context, NetworkingActivity.class).putExtra("ONLY_CHAT", true);
                break;
            case "LeadRetrieval":
                intent = new Intent(context, NetworkingActivity.class).putExtra("ONLY_LEAD_RETRIEVAL", true);
                break;
            case "AgendaList":
                intent = new Intent(context, MyAgendaActivity.class);
                intent.putExtra("titolo", to.getNomeTipoOggetto());
                break;
            case "MyAgenda":
                intent = new Intent(context, MyAgendaActivity_v2.class);
                intent.putExtra("titolo", to.getNomeTipoOggetto());
                break;
            case "SessionCalendar":
                intent = new Intent(context, SessionCalendarActivity.class);
                intent.putExtra("TITLE", to.getNomeTipoOggetto());
                break;
            // Unknown types give null, which avviaActivity treats as nothing to open.
            default:
                return null;
        }
        return intent;
    }

    /**
     * Records the statistic and opens the screen, if there is one.
     */
    public static void avviaActivity(Activity activity, Statistica statistica, TipoOggetto to, Intent intent) {
        // The statistic is recorded even when there is no screen to open.
        if (statistica != null) StatsManager.getInstance().addStats(statistica);
        if (intent != null) activity.startActivity(intent);
    }
}
