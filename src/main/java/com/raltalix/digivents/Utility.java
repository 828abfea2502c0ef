/*
 * Static helpers whose only shared state is a configured Gson and the name of the user preferences
 * file. The UI helpers move to the main thread when called from another thread, so background work
 * can show toasts and alerts directly. Several helpers cast the application context to Digivents
 * and read the current user, event or language from its session data, then build intents for other
 * screens.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers shared by the screens: messages, fonts and colours of view trees, text and date
 * utilities, the user's QR code and the user preferences.
 */
public class Utility {

    /**
     * Dates use a pattern with no zone and are read in the device's default zone. Untyped JSON
     * numbers become Long when whole and Double otherwise, instead of Gson's default of always
     * Double.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private static final String USER_PREFERENCES = "user_preferences";

    /**
     * Runs inline when already on the main thread, so UI-thread callers see the effect at once;
     * otherwise the runnable is posted to the main looper.
     */
    private static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public static void showToast(final Context context, final String message) {
        onMainThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showAlert(final Context context, final String message) {
        // The context should be an activity, because an AlertDialog needs a window to attach to.
        onMainThread(() -> new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    public static void showAlert(Context context, int resId) {
        showAlert(context, context.getString(resId));
    }

    public static ProgressDialog showWaitDialog(Activity activity, boolean cancelable) {
        return ProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.please_wait), true, cancelable);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static float getDensity(Activity activity) {
        // A null activity falls back to the system resources for the density value.
        return (activity == null ? Resources.getSystem() : activity.getResources()).getDisplayMetrics().density;
    }

    /**
     * Applies the app's regular font to every text view in the tree, icon views excepted.
     */
    public static void setAppFont(ViewGroup viewGroup, Context context) {
        // Each nested group calls FontSettings again, which returns the cached typeface.
        Typeface font = FontSettings.getFontNormal((Digivents) context.getApplicationContext());
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Groups are walked recursively. TextAwesome views are skipped so their icon glyphs
            // keep their own font.
            if (child instanceof ViewGroup) setAppFont((ViewGroup) child, context);
            else if (child instanceof TextView && !(child instanceof TextAwesome)) {
                TextView tv = (TextView) child;
                // Keeps the view's bold or italic style by asking setTypeface to apply it over the
                // regular font; a view with no typeface gets NORMAL.
                tv.setTypeface(font, tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle());
            }
        }
    }

    public static void setTextViewColor(TextView textView, int color) {
        textView.setTextColor(color);
        // Hints use the same colour at alpha 128, about half opaque; for example, 0xFF336699 gives
        // a hint of 0x80336699.
        textView.setHintTextColor(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public static void setTextViewTypeface(TextView textView) {
        textView.setTypeface(FontSettings.getFontNormal((Digivents) textView.getContext().getApplicationContext()));
    }

    /**
     * Sets the colour of every text view in the tree, nested groups included.
     */
    public static void setViewGroupTextColor(ViewGroup viewGroup, int color) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) setViewGroupTextColor((ViewGroup) child, color);
            else if (child instanceof TextView) ((TextView) child).setTextColor(color);
        }
    }

    public static String stripAccent(String s) {
        if (s == null) return null;
        // NFD splits each accented letter into a base letter plus combining marks, and the marks
        // are then removed, so "Perché" becomes "Perche".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static Date truncDate(Date date) {
        // Uses the device's default time zone, so the result is local midnight of that day.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static void deleteNotification(Digivents context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void traceAndNotifyError(Digivents context, Exception e, boolean notify) {
        Log.e("Digivents", "error", e);
        // The error is always logged with its stack trace; the toast, when requested, shows only
        // e.getMessage().
        if (notify) showToast(context, e.getMessage());
    }

    /**
     * The logged-in user's key as a QR code; null with no user.
     */
    public static Bitmap generateMyQrCode(Context context) {
        EvtUser user = ((Digivents) context.getApplicationContext()).getApplicationData().USER_FULL();
        // With no user or no user key there is no code, so callers must handle null.
        if (user == null || user.getUserKey() == null) return null;
        try {
            // The bitmap takes the matrix's own dimensions instead of assuming 512.
            BitMatrix m = new QRCodeWriter().encode(user.getUserKey(), BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            // Sets pixels one call at a time, which is 262,144 setPixel calls for a 512×512
            // matrix: black where the bit is set, white elsewhere.
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++)
                    bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            return bmp;
        } catch (Exception e) {
            // Errors from encoding or from creating the bitmap are reported as null, the same as
            // having no user.
            return null;
        }
    }

    public static String getDeviceId(Digivents context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The privacy page of the event; with a class to return to, the page offers to agree and then
     * opens that class with the calling activity's extras.
     */
    public static Intent showInformativaPrivacyWeb(Context context, long idEvento, Class<?> returnTo) {
        // The privacy path resource is appended to the API base. Then idEvento and the session
        // language are added as query parameters, which Uri.Builder encodes.
        String url = ApplicationData_V2.DIGIVENTS_API_URL + context.getString(R.string.PRIVACY_URL);
        Intent intent = new Intent(context, HtmlActivity.class).putExtra("url", Uri.parse(url).buildUpon()
                .appendQueryParameter("idEvento", String.valueOf(idEvento))
                .appendQueryParameter("lang", ((Digivents) context.getApplicationContext()).getApplicationData().LINGUA).build().toString());
        if (returnTo != null) {
            intent.putExtra("RETURN_TO", returnTo.getName());
            // The calling activity's extras are passed on so the return screen gets the same
            // input; a non-activity context passes none.
            if (context instanceof Activity) intent.putExtra("RETURN_EXTRAS", ((Activity) context).getIntent().getExtras());
        }
        return intent;
    }

    public static String loadUserPreference(Context context, String key) {
        // Reads from the user_preferences file and returns null for a missing key;
        // Preferences.authCookie uses this file under the AUTH_COOKIE key.
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveUserPreference(Context context, String key, String value) {
        context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Opens the check-in session's details: name, description, and place and time as EXTRA_DATA.
     */
    public static void showBookingSessionView(Context context, long idSessione) {
        SessioneCheckin s = ((Digivents) context.getApplicationContext()).getApplicationData().findSessioneCheckin(idSessione);
        // A session id that is not found opens nothing.
        if (s == null) return;
        // A missing or empty location adds nothing. Otherwise the location gets its own line,
        // ended with CRLF, before the date range.
        String place = s.getLocation() == null || s.getLocation().isEmpty() ? "" : s.getLocation() + "\r\n";
        Intent intent = new Intent(context, MessaggioActivity.class)
                .putExtra("subject", s.getNome())
                .putExtra("body", s.getDescrizione())
                .putExtra("EXTRA_DATA", place + DateUtils.formatDateRange(context, s.getSessione_ValidoDal().getTime(),
                        s.getSessione_ValidoAl().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
