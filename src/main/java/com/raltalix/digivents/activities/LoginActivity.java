/*
 * Shows a login screen, sends the typed user name and password to EvtUserService together with the
 * device id, and on success moves on to a password-change screen, to the activity named in the
 * "clazz" extra, or to the splash screen. onCreate builds and themes the views, clears the stored
 * user fields in the application data and applies per-event tweaks keyed on the event id. onStart
 * runs after onCreate and may hand over to the privacy page, then decides whether the password row
 * is shown. The overridden startActivity sends most launches to the "clazz" target when that extra
 * is present, so paths that must reach a specific screen call super.startActivity instead. The
 * passwordRequired flag is shared by the user-name watcher, login and the failure handler.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.NavigationUtils;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.Date;

/**
 * Login screen built on DeaActivity; it overrides that base class's hideActionBar,
 * onActionBarBuildComplete and showHeaderImage hooks to shape the header.
 */
public class LoginActivity extends DeaActivity {

    private EditText etUser, etPass;
    private ViewGroup rlPassword;
    /**
     * Taken from LOGIN_WITH_PASSWORD in onStart, reset to false by the user-name watcher on each
     * edit, and set to true when the server answers "Password required"; login reads it to decide
     * whether the typed password or the default one is sent.
     */
    private boolean passwordRequired;
    private LinearLayout btnLogin, btnSkip, btnInformativa;
    private LinearLayout btnCambiaEvento;
    /**
     * Tracks whether the eye button currently shows the password in clear text; onCreate starts it
     * as false, which matches the masked layout.
     */
    private boolean passwordVisible;

    /**
     * Click handler that opens the privacy page for the current event; passing null as the return
     * class means that page is given no screen to come back to.
     */
    public void showInformativa(View view) {
        Intent intent = Utility.showInformativaPrivacyWeb(this, getApplicationData().ID_EVENTO(), null);
        super.startActivity(intent);
    }

    /**
     * Opens a fixed web page in an external app; NEW_TASK is required because the launch goes
     * through the application context, and the resolveActivity check makes the tap do nothing when
     * no app can open the link.
     */
    public void showPrivacyPolicy832(View view){
        Uri uri = Uri.parse("https://congress-organizer.example/politica-de-privacidad/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) != null) {
            getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the external-storage request is handled here; when the permission is now granted
        // the privacy notice is shown, and a denial ends silently.
        if(requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE) {
            if(PermissionsUtils.checkForPermissionsExternalStorage(this)) {
                getDigiventsContext().showInformativa();
            }
        }else {
            // Every other request code is passed on to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the privacy web page is enabled and not yet accepted, this screen is replaced by
        // that page, with LoginActivity.class given so the page can come back. super.startActivity
        // skips the "clazz" redirect, and return stops the password setup below from running on a
        // finishing activity.
        if (getConfigConstants().USE_PRIVACY_WEB && !getDigiventsContext().getPrefHelper().privacyAgreed()) {
            Intent intent = Utility.showInformativaPrivacyWeb(this, getApplicationData().ID_EVENTO(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(intent);
            finish();
            return;
        }

        // Read again on every start, so a true value set by an earlier server reply is dropped
        // when the screen returns to the foreground.
        passwordRequired = getConfigConstants().LOGIN_WITH_PASSWORD;

        // In passwordless mode the password row and the recovery link are hidden, and the watcher
        // brings the row back only for privileged user names.
        if (!passwordRequired) {
            rlPassword.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
            etUser.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The match ignores case. For example "Admin01" becomes "admin01" and shows
                    // the row, while "adm" or "guest" hides it.
                    if (s.toString().toLowerCase().startsWith("admin") ||
                            s.toString().toLowerCase().startsWith("hostess")) {
                        rlPassword.setVisibility(View.VISIBLE);
                    } else {
                        rlPassword.setVisibility(View.GONE);
                    }
                    // Any edit clears a "Password required" reply from the server, so login goes
                    // back to the default password unless the name starts with admin or hostess.
                    passwordRequired = false;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_login);
        // Event id 548 shows an extra informational note above the form.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 548) {
            TextView tvNote = (TextView) findViewById(R.id.tvNote);
            tvNote.setText(R.string.messaggio_informativo_548);
            tvNote.setVisibility(View.VISIBLE);
        }

        // Only these six event ids get the HTML note; the chain below picks the text for each of
        // them.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 866 ||
                getDigiventsContext().getApplicationData().ID_EVENTO() == 665 ||
                getDigiventsContext().getApplicationData().ID_EVENTO() == 691 ||
                getDigiventsContext().getApplicationData().ID_EVENTO() == 849 ||
                getDigiventsContext().getApplicationData().ID_EVENTO() == 926 ||
                getDigiventsContext().getApplicationData().ID_EVENTO() == 1136) {
            String text = null;
            if (getDigiventsContext().getApplicationData().ID_EVENTO() == 665) {
                text = "Per accedere segui le istruzioni che trovi sul\u00a0sito di segreteria<br />" +
                        "<a href=\"https://www.meeting-secretariat.example/infoapp.aspx\">(https://www.meeting-secretariat.example/infoapp.aspx)</a> o che hai ricevuto via e-mail." +
                        "<br />Se non hai ricevuto correttamente l'e-mail o l\u2019hai smarrita contatta la segreteria organizzativa all\u2019indirizzo\u00a0<a href=\"mailto:secretariat@meeting-secretariat.example\">secretariat@meeting-secretariat.example</a>";
            }else if(getDigiventsContext().getApplicationData().ID_EVENTO() == 691 || getDigiventsContext().getApplicationData().ID_EVENTO() == 926 ){
                // For event ids 691 and 926 the terms checkbox is shown as well, and login refuses
                // to continue until it is ticked.
                text = "Please click <a href=\"https://www.brand-company.example/en_US/terms_conditions/index.shtml\">here</a> to read Terms of Use for Acme Brands Web Sites";
                CheckBox cbPrivacy = (CheckBox)findViewById(R.id.cbPrivacyAgree);
                cbPrivacy.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
                cbPrivacy.setVisibility(View.VISIBLE);
            }else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 866) {
                text = this.getString(R.string.login_notes_866);
            } else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 849) {
                text = "Se non ti sei ancora iscritto, vai al sito <a href=\"https://www.registration-site.example/\">registration-site.example</a>. Dopo l\u2019iscrizione riceverai la password per entrare nell\u2019app sulla tua e-mail";
            } else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 1136) {
                    text = "Per registrarti, <a href=\"https://festival.event-platform.example/registrazione\">clicca qui</a>";
            } else {
                text = "";
            }
            String stringHtml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                    "<html>" +
                    "	<head>" +
                    "       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
                    "		<style>" +
                    "           @font-face {" +
                    "               font-family: 'CustomFontRegular';" +
                    "               src: url('" + getDigiventsContext().getFontRegularName() + "');" +
                    "           }" +
                    "           @font-face {" +
                    "               font-family: 'CustomFontBold';" +
                    "               src: url('" + getDigiventsContext().getFontBoldName() + "');" +
                    "           }" +
                    "		    body {" +
                    "               font-family: 'CustomFontRegular';" +
                    "			    color:" + ThemeSettings.textColorHexDefault(getDigiventsContext()) + ";" +
                    "		    }" +
                    "		    b, strong {" +
                    "               font-family: 'CustomFontBold';" +
                    "			    color:" + ThemeSettings.textColorHexDefault(getDigiventsContext()) + ";" +
                    "		    }" +
                    "		</style>" +
                    "	</head>" +
                    "	<body>" +
                    "       " + text +
                    "	</body>" +
                    "</html>";

            WebView webView = (WebView) findViewById(R.id.wvNote);
            // Resumes the WebView and its timers and clears its cache before the note is loaded.
            webView.resumeTimers();
            webView.onResume();
            webView.clearCache(true);
            // Link handling for the note: tel: opens the dialer, mailto: opens a send chooser, and
            // http or https opens an external browser. Returning true keeps the WebView from
            // loading those links itself, while any other scheme returns false and loads inside
            // the view.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The scheme is lowercased first, so "TEL:" and "tel:" are treated alike.
                    if (url.toLowerCase().startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }
                        } catch (Throwable t) {

                        }
                        return true;
                    } else if (url.toLowerCase().startsWith("mailto:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("*/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }
                        } catch (Throwable t) {

                        }
                        return true;
                    } else if (url.toLowerCase().startsWith("http")) {
                        try{
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                getApplicationContext().startActivity(intent);
                            }
                        }catch(Throwable t){

                        }
                        return true;
                    }
                    return false;
                }
            });
            webView.setDrawingCacheEnabled(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.setVisibility(View.VISIBLE);
            // A transparent background lets the themed screen show behind the note text.
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The assets base URL is what lets the relative font URLs in the page load.
            webView.loadDataWithBaseURL("file:///android_asset/", stringHtml, "text/html", "utf-8", "");
        }

        // Matches the masked state the layout starts in, so the first tap on the eye button
        // reveals the password.
        passwordVisible = false;

        // Clears the user identity in the shared application data so nothing from an earlier
        // session stays in place while this screen is open.
        getDigiventsContext().getApplicationData().USER(null);
        getDigiventsContext().getApplicationData().ID_USER(null);
        getDigiventsContext().getApplicationData().USER_SCAD_PWD(null);
        getDigiventsContext().getApplicationData().USER_CESS(null);

        btnSkip = (LinearLayout) findViewById(R.id.btnSkip);
        btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
        etUser = (EditText) findViewById(R.id.edUsername);
        etPass = (EditText) findViewById(R.id.edPassword);
        rlPassword = (ViewGroup) findViewById(R.id.rlPassword);
        btnCambiaEvento = findViewById(R.id.btnCambiaEvento);
        btnInformativa = findViewById(R.id.btnInformativa);
        TextAwesome imageButtonPassword = findViewById(R.id.btnShowPassword);
        // Toggles the password field: SingleLineTransformationMethod shows the characters and
        // PasswordTransformationMethod masks them again, and the flag is flipped only after the
        // change.
        imageButtonPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    etPass.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordVisible = !passwordVisible;
            }
        });

        // The change-event button stays hidden unless NavigationUtils allows switching events.
        if(NavigationUtils.allowChangeEvent(getDigiventsContext())){
            btnCambiaEvento.setVisibility(View.VISIBLE);
        }

        // Callers can pass HIDE_ACTION_BAR to remove the action bar from this screen.
        if(getIntent().getBooleanExtra("HIDE_ACTION_BAR", false)){
            findViewById(R.id.actionbar).setVisibility(View.GONE);
        }

        // Skip is kept only when the config allows skipping authentication and the caller passed
        // SplashActivity's class name as "clazz"; ASSIFIERA then hides it in every case.
        if(!(this.getConfigConstants().CAN_SKIP_AUTHENTICATION && SplashActivity.class.getName().equals(getIntent().getStringExtra("clazz")))){
            btnSkip.setVisibility(View.GONE);
        }
        if(getConfigConstants().ASSIFIERA){
            btnSkip.setVisibility(View.GONE);
        }

        // Event id 168 logs in with a single code: the password row is hidden, and login copies
        // the user field into the password.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 168){
            rlPassword.setVisibility(View.GONE);
            etUser.setHint(R.string.code);
        }
        // Event id 207 hides the password row and fills it in, so only the user name is typed.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 207){
            rlPassword.setVisibility(View.GONE);
            etPass.setText("<EVENT_207_PASSWORD>");
        }
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 222){
            etUser.setHint("E-mail BM");
            etPass.setHint("Codice BM");
        }
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 453){
            etUser.setHint("E-mail");
            etPass.setHint("Codice Agente");
        }
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 624){
            etUser.setHint("E-mail");
        }
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 353){
            etUser.setHint(R.string.hint_text_username_353);
            etPass.setHint(R.string.hint_text_password_353);
        }
        // Event ids 414 and 442 hide the password row and the recovery link; in passwordless mode
        // onStart may still show the row again for privileged names.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 414 || getDigiventsContext().getApplicationData().ID_EVENTO() == 442) {
            rlPassword.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
        }
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 849) {
            etUser.setHint("e-mail di registrazione");
        }
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
        }

        // The title shows the event name unless the app is a single-event build without
        // DIGIVENTS_READY.
        if(!this.getConfigConstants().EVENTO_SINGOLO || getConfigConstants().DIGIVENTS_READY){
            TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
            tvTitoloList.setText(getDigiventsContext().getApplicationData().evento().getDenominazione());
        }

        // The app font is applied to the whole view tree before the colors below are set.
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        Drawable buttonBackgroundDrawable = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
        Drawable cellBackgroundDrawable = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());

        // Event id 665 gives the login button a fixed-color gradient in place of the theme button
        // background.
        if(getApplicationData().ID_EVENTO() == 665) {
            btnLogin.setBackground(ThemeSettings.getGradientDrawable(getDigiventsContext(), Color.parseColor("#b2ce27")));
        }else {
            btnLogin.setBackground(buttonBackgroundDrawable);
        }
        btnSkip.setBackground(buttonBackgroundDrawable);
        btnCambiaEvento.setBackground(buttonBackgroundDrawable);
        btnInformativa.setBackground(buttonBackgroundDrawable);
        etUser.setBackground(cellBackgroundDrawable);
        etPass.setBackground(cellBackgroundDrawable);

        // Buttons and input cells use their own theme text colors; the eye icon takes the cell
        // color so it matches the password field.
        int textColor = ThemeSettings.Buttons.textColor(getDigiventsContext());
        Utility.setViewGroupTextColor(btnLogin, textColor);
        Utility.setViewGroupTextColor(btnSkip, textColor);
        Utility.setViewGroupTextColor(btnCambiaEvento, textColor);
        Utility.setViewGroupTextColor(btnInformativa, textColor);

        textColor = ThemeSettings.Cell.textColor(getDigiventsContext());
        Utility.setTextViewColor(etUser, textColor);
        Utility.setTextViewColor(etPass, textColor);
        imageButtonPassword.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));

        // Client id 249 shows an extra themed message on this screen.
        if(getDigiventsContext().getApplicationData().ID_CLIENTE() == 249){
            TextView tvMessaggioForuman = findViewById(R.id.tvMessaggioForuman);
            tvMessaggioForuman.setBackground(ThemeSettings.getTextBackgroundDrawable(getDigiventsContext()));
            tvMessaggioForuman.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));
            tvMessaggioForuman.setVisibility(View.VISIBLE);
        }

        // Event id 832 shows its privacy-policy checkbox block, and login checks that box.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 832) {
            ViewGroup layoutPP = (ViewGroup) findViewById(R.id.ck_privacy_policy_832);
            layoutPP.setVisibility(View.VISIBLE);
            Utility.setViewGroupTextColor(layoutPP, ThemeSettings.textColorDefault(getDigiventsContext()));
        }
    }

    /**
     * The action bar is hidden unless DIGIVENTS_READY or EVENTO_SINGOLO is set; with both false
     * this returns true.
     */
    @Override
    protected boolean hideActionBar() {
        return !(getConfigConstants().DIGIVENTS_READY || getConfigConstants().EVENTO_SINGOLO);
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionbarView) {

        // A null view means no action bar was built, so there is nothing to set up.
        if (actionbarView == null) return;

        actionbarView.findViewById(R.id.menu_button).setVisibility(View.GONE);

        View v = actionbarView.findViewById(R.id.back_button);
        // Back goes to the event picker and closes this screen when changing events is allowed;
        // otherwise it behaves like the normal back action.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NavigationUtils.allowChangeEvent(getDigiventsContext())){
                    OptionsActivity.cambiaEvento(LoginActivity.this);
                    LoginActivity.this.finish();
                }else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Enters the app without credentials: it marks the session as logged with empty groups and no
     * user, then restarts the splash screen in a new, cleared task.
     */
    public void skip(View v){

        getDigiventsContext().getApplicationData().LOGGED = true;
        getDigiventsContext().getApplicationData().GROUPS("", false);
        getDigiventsContext().getApplicationData().USER(null);
        getDigiventsContext().getApplicationData().ID_USER(null);
        getDigiventsContext().getApplicationData().USER_SCAD_PWD(null);
        getDigiventsContext().getApplicationData().USER_CESS(null);

        Intent intent = new Intent(getBaseContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This goes through the overridden startActivity; with a "clazz" extra the launch is sent
        // to that class, which in practice is SplashActivity because skip is only shown for that
        // caller.
        startActivity(intent);
    }

    public void login(View v) {

        // Event ids 691/926 and 832 each need their terms checkbox ticked before any request is
        // sent.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 691 || getDigiventsContext().getApplicationData().ID_EVENTO() == 926 ){
            CheckBox cbPrivacy = (CheckBox)findViewById(R.id.cbPrivacyAgree);
            if (cbPrivacy.isChecked() == false) {
                Utility.showAlert(this,"Please read and accept Terms of Use");
                return;
            }
        }else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 832) {
            CheckBox cb_privacy = (CheckBox) findViewById(R.id.ck_privacy);
            if (cb_privacy.isChecked() == false) {
                Utility.showAlert(this, "Lea y acepte los términos de uso");
                return;
            }
        }

        // Both values are trimmed, so input made only of spaces counts as empty.
        String user = etUser.getText().toString().trim();
        String psw = etPass.getText().toString().trim();

        // For event id 168 the typed code is sent as both user name and password.
        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 168) {
            psw = user;
        }else if(!getConfigConstants().LOGIN_WITH_PASSWORD && !passwordRequired && !etUser.getText().toString().toLowerCase().startsWith("admin") && !etUser.getText().toString().toLowerCase().startsWith("hostess")){
            // passwordless login sends a fixed default password
            psw = "<DEFAULT_PASSWORD>";
        }
        // Checked after the substitutions above, so in passwordless mode only the user name has to
        // be filled in.
        if (user.isEmpty() || psw.isEmpty()) {
            Utility.showAlert(this, getString(R.string.user_pass_required));
            return;
        }


        // The progress dialog stays up until one of the callbacks dismisses it; both do so first.
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
        getDigiventsContext().getService(EvtUserService.class).login(user, psw, Utility.getDeviceId(this.getDigiventsContext()), true, new TaskCompleteHandler<EvtUser>() {
            @Override
            public void success(EvtUser result) {

                progress.dismiss();

                // Routing after login: with a "clazz" extra the user goes either to the password
                // change or to that class, and without it to a fresh splash screen.
                String clazz = getIntent().getStringExtra("clazz");

                Intent intent = null;

                if (clazz != null && clazz.trim().length() > 0) {
                    // A password change is forced only in passwordless mode, when the password
                    // expiry date stored in the application data is already past and the user id
                    // is not 0. onCreate cleared these fields, so the login call is expected to
                    // have filled them again.
                    boolean forceChangePassword = !getConfigConstants().LOGIN_WITH_PASSWORD && getDigiventsContext().getApplicationData().USER_SCAD_PWD().before(new Date()) &&
                            getDigiventsContext().getApplicationData().ID_USER() != 0;

                    if (forceChangePassword) {
                        intent = new Intent(LoginActivity.this, CambioPasswordActivity.class);
                        intent.putExtra("user", result.getUser());
                        intent.putExtra("idUser", result.getId());
                        // For event id 353 the password-change screen opens as the only activity
                        // in a new task.
                        if(getDigiventsContext().getApplicationData().ID_EVENTO() == 353){
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    } else {
                        try {
                            // The "clazz" target opens without keeping history, and
                            // CLEAR_TASK=false stops the override from adding NEW_TASK as well.
                            intent = new Intent(LoginActivity.this, Class.forName(clazz));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("CLEAR_TASK", false);
                        } catch (ClassNotFoundException e) {
                        }
                    }

                    // The caller's extras are copied after the line above, so a CLEAR_TASK value
                    // among them replaces the false set there.
                    intent.putExtras(getIntent().getExtras());

                } else {
                    // Without a "clazz" target the app restarts from the splash screen in a fresh
                    // task.
                    intent = new Intent(LoginActivity.this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                // The password change must reach its own screen, not the "clazz" redirect.
                if (intent.getComponent().getClassName().equals(CambioPasswordActivity.class.getName())) LoginActivity.super.startActivity(intent);
                else startActivity(intent);
                // The login screen is closed in every success path.
                finish();
            }

            @Override
            public void failure(Exception error) {
                progress.dismiss();

                // A connection error keeps the session logged out and shows the exception's own
                // message.
                if(error instanceof InternetConnectionException){
                    getDigiventsContext().getApplicationData().LOGGED = false;
                    Utility.showAlert(LoginActivity.this, error.getMessage());
                }else if (error.getMessage().equalsIgnoreCase("User already associated to a device")) {
                    Utility.showAlert(LoginActivity.this, getString(R.string.user_already_associated_to_a_device));
                } else if (error.getMessage().equalsIgnoreCase("Password required")) {
                    // A "Password required" reply turns on password entry: the row becomes
                    // visible, password editing is enabled in the preferences, and the next login
                    // sends the typed password.
                    passwordRequired = true;
                    Preferences.instance(LoginActivity.this).allowEditPassword(true);
                    rlPassword.setVisibility(View.VISIBLE);
                } else {
                    // Any other failure logs the session out and shows the generic login error.
                    getDigiventsContext().getApplicationData().LOGGED = false;
                    Utility.showAlert(LoginActivity.this, getString(R.string.login_error));
                }

            }
        });
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    /**
     * Unlike the back button, this opens the event picker without closing the login screen.
     */
    public void changeEvento(View view) {
        OptionsActivity.cambiaEvento(LoginActivity.this);
    }

    /**
     * Applies to every launch from this activity that is not made through super. With a "clazz"
     * extra, the cache is cleared, the target becomes that class, the caller's extras and a
     * fromLogin flag are added, and the task is reset when CLEAR_TASK is true. For example, with
     * clazz set to another activity, an intent aimed at SplashActivity is sent there instead.
     */
    @Override
    public void startActivity(Intent intent) {
        String clazz = getIntent().getStringExtra("clazz");

        if (clazz != null) {
            try{
                // A failure while clearing the cache is only printed, and the launch still goes
                // ahead.
                IoUtils.clearCache(getDigiventsContext());
            }catch(Exception ex){
                ex.printStackTrace();
            }

            try {
                // Intents aimed at a class whose name ends with "LoginActivity" keep their target;
                // every other one is sent to the "clazz" class.
                if (!(intent.getComponent().getClassName().endsWith(LoginActivity.class.getSimpleName())))
                    intent.setComponent(new ComponentName(this, clazz));

                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                intent.putExtra("fromLogin", true);

                if (intent.getBooleanExtra("CLEAR_TASK", false)) {
                    // This replaces any flags the intent already had with NEW_TASK and CLEAR_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                super.startActivity(intent);
            } catch (Exception e) {
            }

        } else {
            super.startActivity(intent);
        }
    }


    /**
     * Opens the password recovery page from the API in HtmlActivity with the header hidden and
     * navigation locked; super.startActivity keeps the "clazz" redirect from changing where it
     * goes.
     */
    public void doPasswordRecovery(View view) {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("url", ApplicationData_V2.DIGIVENTS_API_URL + "recoverypassword/recovery.request.aspx");
        intent.putExtra("MOSTRA_HEADER", false);
        intent.putExtra("LOCK_NAVIGATION", true);
        super.startActivity(intent);
    }
}
