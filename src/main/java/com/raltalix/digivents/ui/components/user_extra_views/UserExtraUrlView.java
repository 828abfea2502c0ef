/*
 * Renders one EvtUserExtraView link as a themed, clickable button row holding a link icon and,
 * when the label is non-empty, the label text. A tap acts only when the value contains ".pdf". If
 * the network is up, it starts PdfViewerActivity with the address cut just after the first ".pdf"
 * and with the label as title. Otherwise it shows a toast. As with the string view, only the
 * model-taking constructor calls init.
 */
package com.raltalix.digivents.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.domain.models.EvtUserExtraView;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

public class UserExtraUrlView extends LinearLayout {
    private EvtUserExtraView evtUserExtraView;

    public UserExtraUrlView(Context context) {
        super(context);
    }

    public UserExtraUrlView(Context context, EvtUserExtraView evtUserExtraView) {
        super(context);

        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraUrlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public UserExtraUrlView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Read again on every call and trimmed. The address keeps its case, since paths on the server
     * may be case-sensitive; only the ".pdf" tests ignore case.
     */
    private String url() {
        return evtUserExtraView.getValue().trim();
    }

    private String label() {
        return evtUserExtraView.getLabel(((Digivents) getContext().getApplicationContext()).getApplicationData().LINGUA);
    }

    private void init() {
        float density = Utility.getDensity((Activity)getContext());
        int margin = Math.round(10 * density);

        Drawable buttonDrawable = ThemeSettings.Buttons.getBackgroundDrawable(((Digivents) getContext().getApplicationContext()));

        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);

        setPadding(margin, margin, margin, margin);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setBackground(buttonDrawable);

        TextAwesome textAwesome = new TextAwesome(getContext());
        textAwesome.setText(R.string.fa_link);
        textAwesome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The icon and label are not clickable, so taps go to the row's own listener.
        textAwesome.setClickable(false);
        addView(textAwesome);

        // The icon gets a 5 dp right margin only when a label follows it.
        if(!label().isEmpty()) {
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.setMargins(0, 0, Math.round(5 * density), 0);

            textAwesome.setLayoutParams(layoutParams2);

            TextView textView = new TextView(getContext());
            textView.setText(label());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setClickable(false);

            addView(textView);
        }

        // This runs after the children are added, so the button text color is applied with them in
        // place.
        Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor((Digivents) getContext().getApplicationContext()));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values without ".pdf" leave the click with no effect.
                if (url().toLowerCase().contains(".pdf")) downloadPDF();
            }
        });
    }

    private void downloadPDF() {
        // With no network a toast is shown and the viewer is not started.
        if (!IoUtils.isNetworkConnected(getContext())) {
            Utility.showToast(getContext(), R.string.download_error);
            return;
        }

        // Everything after the first ".pdf", in any case, is cut, so "Docs/A.PDF?v=2" gives
        // "Docs/A.PDF".
        String pdfUrl = url().replaceFirst("(?i)(\\.pdf).*", "$1");
        Intent intent = new Intent(getContext(), PdfViewerActivity.class);
        // The viewer receives the address under the "pdf" key and the label under "titolo".
        intent.putExtra("pdf", pdfUrl);
        intent.putExtra("titolo", label());
        getContext().startActivity(intent);
    }
}
