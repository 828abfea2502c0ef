/*
 * Builds the user-extra field views on a bare activity with the language set to English. The tests
 * check that the label follows that language and that typed text flows back into the model. A URL
 * field must open the PDF viewer only for a PDF address, and only while a network is active.
 */
package com.raltalix.digivents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.domain.models.EvtUserExtraView;
import com.raltalix.digivents.ui.components.user_extra_views.UserExtraStringView;
import com.raltalix.digivents.ui.components.user_extra_views.UserExtraUrlView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserExtraViewsTest extends TestBase {

    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity is enough as context. LINGUA on the application data chooses the "en"
        // entry of the label map.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((Digivents) activity.getApplicationContext()).getApplicationData().LINGUA = "en";
    }

    /**
     * The value is pasted into the JSON without escaping, so it must not contain quotes or
     * backslashes.
     */
    private static EvtUserExtraView extra(String value, boolean editable) {
        return Utility.GSON.fromJson("{\"Label\":{\"it\":\"Documento\",\"en\":\"Document\"},\"Value\":\"" + value
                + "\",\"Editable\":" + editable + "}", EvtUserExtraView.class);
    }

    @Test
    public void stringViewShowsLabelAndWritesTypedText() {
        EvtUserExtraView model = extra("Roma", true);
        UserExtraStringView view = new UserExtraStringView(activity, model);
        assertEquals("Document", ((TextView) view.getChildAt(0)).getText().toString());
        EditText edit = (EditText) view.getChildAt(1);
        assertEquals("Roma", edit.getText().toString());
        edit.setText("Milano");
        // The edit writes straight into the model, with no separate save step.
        assertEquals("Milano", model.getValue());
        // A field not marked Editable gets a disabled EditText.
        assertFalse(((EditText) new UserExtraStringView(activity, extra("x", false)).getChildAt(1)).isEnabled());
    }

    @Test
    public void urlViewOpensPdfViewerOnlineOnly() {
        // The address counts as a PDF despite its upper case. The query string is dropped from the
        // pdf extra, as the next assertions expect.
        new UserExtraUrlView(activity, extra("HTTPS://Host/Docs/Guida.PDF?v=2", false)).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("HTTPS://Host/Docs/Guida.PDF", intent.getStringExtra("pdf"));
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        assertEquals("Document", ((TextView) viewer.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals("HTTPS://Host/Docs/Guida.PDF", shadowOf((WebView) viewer.findViewById(R.id.wvPdf)).getLastLoadedUrl());

        // A non-PDF address starts nothing.
        new UserExtraUrlView(activity, extra("https://host/page.html", false)).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A null active network makes the device offline. The PDF address then gives the download
        // error toast and no started screen.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new UserExtraUrlView(activity, extra("https://host/a.pdf", false)).performClick();
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
