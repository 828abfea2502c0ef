/*
 * Builds a vertical form row for one EvtUserExtraView, with a label above an editor view. Only the
 * constructor that takes the model runs init, which reads the label, value and edit flag from the
 * model, themes the editor and adds both children. Every change typed into the default EditText is
 * written straight back to the model through setValue, so the model always holds the current text
 * with no separate save step. The protected hooks let a subclass supply a different editor, but
 * the default setText and setSingleLine cast editorView to EditText.
 */
package com.raltalix.digivents.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserExtraView;

public class UserExtraStringView extends LinearLayout {
    private EvtUserExtraView evtUserExtraView;

    private View editorView;
    private TextView textView;

    /**
     * Static, so all instances share the value stored by the last init; createEditorView reads it
     * right after init sets it, and the default of 1 leaves margins in raw pixels until then.
     */
    private static float density = 1;

    /**
     * This and the AttributeSet constructors leave evtUserExtraView null and add no children; the
     * accessors below dereference the model, so they need the model-taking constructor.
     */
    public UserExtraStringView(Context context) {
        super(context);
    }

    public UserExtraStringView(Context context, EvtUserExtraView evtUserExtraView) {
        super(context);

        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraStringView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public UserExtraStringView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * The label is chosen for the LINGUA value held in the application data, so the application
     * context must be a Digivents.
     */
    protected String label() {
        return evtUserExtraView.getLabel(((Digivents) getContext().getApplicationContext()).getApplicationData().LINGUA);
    }

    protected String value() {
        return evtUserExtraView.getValue();
    }

    protected long id() {
        return evtUserExtraView.getId();
    }

    protected boolean editable() {
        return evtUserExtraView.canEdit();
    }

    protected boolean required() {
        return evtUserExtraView.isRequired();
    }

    private void init() {
        // The context must be an Activity for this cast; with density 2, margin is 20 px above the
        // row and margin2 is 10 px under the label.
        density = Utility.getDensity((Activity)getContext());
        int margin = Math.round(10 * density);
        int margin2 = Math.round(5 * density);

        Drawable cellDrawable = ThemeSettings.Cell.getBackgroundDrawable(((Digivents) getContext().getApplicationContext()));

        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, margin2);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(layoutParams);

        textView = new TextView(getContext());
        textView.setText(label());
        textView.setLayoutParams(layoutParams2);

        // The editor must exist before setText and setSingleLine run, since both act on
        // editorView.
        editorView = createEditorView();
        // setBackground only exists from API 16, so older devices take the setBackgroundDrawable
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            editorView.setBackground(cellDrawable);
        else
            editorView.setBackgroundDrawable(cellDrawable);

        // This fires the TextWatcher added in createEditorView, which writes the same value back
        // into the model.
        setText(value());
        setSingleLine(true);

        Utility.setTextViewColor(textView, ThemeSettings.textColorDefault((Digivents) getContext().getApplicationContext()));

        addView(textView);
        addView(editorView);
    }

    protected View createEditorView() {
        int margin = Math.round(10 * density);

        EditText editText = new EditText(getContext());
        // When the model is not editable the field is disabled, so its text, and therefore the
        // model, cannot change through it.
        editText.setEnabled( editable() );
        editText.setPadding(margin, margin, margin, margin);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        Utility.setTextViewColor(editText, ThemeSettings.Cell.textColor(((Digivents) getContext().getApplicationContext())));

        return editText;
    }

    protected void setText( String text ) {
        ((EditText)editorView).setText(text);
    }

    protected void setValue( String value ) {
        evtUserExtraView.setValue(value);
    }

    protected void setSingleLine(boolean value) {
        ((EditText)editorView).setSingleLine(value);
    }
}
