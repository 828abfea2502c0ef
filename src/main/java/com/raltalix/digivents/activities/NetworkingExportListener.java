/*
 * Reacts to the multiline dialog used to export networking contacts by email. A valid address
 * triggers an asynchronous export call for the user key, using the stored auth cookie and the
 * current language, and NetworkingExportCallback reports the result.
 */
package com.raltalix.digivents.activities;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.ui.dialogs.EditMultilineDialogFragment;

class NetworkingExportListener implements EditMultilineDialogFragment.DialogListener {

    final NetworkingActivity activity;
    /**
     * Identifies whose contacts are exported; passed unchanged to exportContacts.
     */
    final String userKey;

    NetworkingExportListener(NetworkingActivity activity, String userKey) {
        this.activity = activity;
        this.userKey = userKey;
    }

    @Override
    public String getDialogTitle() {
        return activity.getString(R.string.eads_export_title);
    }

    @Override
    public boolean onDialogPositiveClick(String text) {

        // An invalid address shows an alert and returns false, so the dialog stays open. A valid one
        // queues the request and returns true, so the dialog closes.
        if (!Utility.isValidEmail(text)) {
            Utility.showAlert(activity, R.string.invalid_mail_field_message);
            return false;
        } else {

            // The request carries the text as typed; the trimmed copy is used only in the success
            // message.
            String authCookie = activity.getDigiventsContext().getPrefHelper().authCookie();
            String langId = activity.getDigiventsContext().getApplicationData().LINGUA;
            String email = text.trim();

            ServiceFactory.getApiService()
                    .exportContacts(authCookie, userKey, text, langId)
                    .enqueue(new NetworkingExportCallback(this, email));

        }
        return true;
    }

    /**
     * Cancelling sends no request.
     */
    @Override
    public void onDialogNegativeClick() {

    }

}
