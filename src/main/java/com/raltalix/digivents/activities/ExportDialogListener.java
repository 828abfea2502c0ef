/*
 * Dialog listener that checks the typed address and, if it is valid, asks the API to mail the
 * contacts to it, passing the auth cookie, user key and app language; ExportCallback reports the
 * result.
 */
package com.raltalix.digivents.activities;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;

class ExportDialogListener implements EditMultilineDialogFragment.DialogListener {

    final NewNetworkingActivity activity;

    /**
     * Passed unchanged as the user key argument of exportContacts.
     */
    final String userKey;

    ExportDialogListener(NewNetworkingActivity activity, String userKey) {
        this.activity = activity;
        this.userKey = userKey;
    }

    public String getDialogTitle() {
        return activity.getString(R.string.eads_export_title);
    }

    public boolean onDialogPositiveClick(String email) {

        if (!Utility.isValidEmail(email)) {
            Utility.showAlert(activity,R.string.invalid_mail_field_message);
            // Returns false after an invalid address, so the dialog stays open with the text, and
            // true once the request is queued, so it closes.
            return false;
        }

        String authCookie = activity.getDigiventsContext().getPrefHelper().authCookie();
        String language = activity.getDigiventsContext().getApplicationData().LINGUA;
        String trimmedEmail = email.trim();

        // enqueue returns at once, so the dialog closes before any answer; the address is sent as
        // typed, and the trimmed copy appears only in the success message.
        ServiceFactory
                .getApiService()
                .exportContacts(authCookie, userKey, email, language)
                .enqueue(new ExportCallback(ExportDialogListener.this, trimmedEmail));
        return true;
    }

    public void onDialogNegativeClick() { }

}
