package com.raltalix.digivents;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.view.*;
import android.widget.*;

import com.raltalix.digivents.activities.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not in the test suite: starts the stub back end and the app from its
 * launcher and follows its screens, printing each one's texts and writing its picture to
 * target/screens/. It agrees to the privacy page and, given -Ddigivents.user and
 * -Ddigivents.password, logs in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestBase {

    private int shot;

    @Test
    public void start() throws Exception {
        String user = System.getProperty("digivents.user");
        Activity a = show(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        while (!(a instanceof HomeActivity)) {
            if (a.isFinishing()) {
                // it has handed over already
            } else if (a instanceof HtmlActivity) {
                a.findViewById(R.id.btnAgree).performClick();
            } else if (a instanceof LoginActivity && user != null) {
                ((EditText) a.findViewById(R.id.edUsername)).setText(user);
                ((EditText) a.findViewById(R.id.edPassword)).setText(System.getProperty("digivents.password", ""));
                a.findViewById(R.id.btnLogin).performClick();
                user = null;
            } else break;
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            if (next[0] == null) break;
            a = show(next[0]);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && !(alert instanceof ProgressDialog)) System.out.println("Alert: " + shadowOf(alert).getMessage());
    }

    private Activity show(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        String name = a.getClass().getSimpleName();
        System.out.println("== " + name + (a.isFinishing() ? " (moved on at once)" : ""));
        shadowOf(a.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", String.format("%02d_%s.png", ++shot, name));
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   picture: " + png);
        return a;
    }

    private static void print(View v) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        else if (v instanceof TextView && v.isShown()) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod && tv.length() > 0
                    ? "****" : tv.length() > 0 ? tv.getText() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (text.toString().trim().length() > 0) System.out.println("   " + text.toString().trim().replace('\n', ' '));
        }
    }
}
