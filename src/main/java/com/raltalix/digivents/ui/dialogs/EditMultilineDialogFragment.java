/*
 * Shows an AlertDialog with a multiline EditText inflated from layout_dialog_edit_multiline, and
 * reports the title and both buttons through a DialogListener. setListener must be called before
 * the dialog is created, because onCreateDialog asks the listener for the title at once. The
 * starting text is taken from the fragment's tag and filled in when the dialog shows, together
 * with the cell background and text color.
 */
package com.raltalix.digivents.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

/**
 * Classe DialogFragment per l'editing di un testo multilinea.
 */
public class EditMultilineDialogFragment extends DialogFragment {
    /**
     * The caller supplies the title and receives the text on OK; a true return from the positive
     * callback makes this code call dismiss.
     */
    public interface DialogListener {
        // true per chiudere il dialog
        boolean onDialogPositiveClick(String value);

        void onDialogNegativeClick();

        String getDialogTitle();
    }

    /**
     * Held only in this field and not saved in the bundle, so every new fragment instance needs
     * setListener again.
     */
    DialogListener listener;

    public EditMultilineDialogFragment(){
    }

    public void setListener( DialogListener listener )
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Not cancelable, so back presses and outside taps do not close it and only the two
        // buttons end it.
        setCancelable(false);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the positive button event back to the listener
                EditText valueEditText = (EditText) getDialog().findViewById(R.id.et_multiline);
                // The text is read from et_multiline at click time; dismiss is called here
                // only when the listener returns true.
                if( listener.onDialogPositiveClick( valueEditText.getText().toString() ) )
                    dialog.dismiss();
            }
        };

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.layout_dialog_edit_multiline, null))
                .setTitle(listener.getDialogTitle())
                // Add action buttons
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed before the listener is told about the cancel.
                        dialog.dismiss();
                        listener.onDialogNegativeClick();
                    }
                });

        final AlertDialog dlg  = builder.create();
        // The EditText is looked up in onShow, once the dialog's views exist, rather than right
        // after create.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final EditText valueEditText = (EditText) dlg.findViewById(R.id.et_multiline);
                // The fragment's tag carries the initial text; a null tag leaves the field empty.
                valueEditText.setText(getTag());

                Drawable editTextDrawable = ThemeSettings.Cell.getBackgroundDrawable(((Digivents) getActivity().getApplicationContext()));
                // On API 23 and up setBackground is used; below that the setBackgroundDrawable
                // call applies the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    valueEditText.setBackground(editTextDrawable);
                else
                    valueEditText.setBackgroundDrawable(editTextDrawable);
                Utility.setTextViewColor(valueEditText, ThemeSettings.Cell.textColor(((Digivents) getActivity().getApplicationContext())));

                // The button's own click handler would dismiss after the listener whatever it
                // returns, so OK calls positiveListener directly and the dialog stays open on false.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        positiveListener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return dlg;
    }
}
