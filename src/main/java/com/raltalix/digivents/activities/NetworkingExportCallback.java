/*
 * Handles the server's answer to a contacts export request started from NetworkingExportListener,
 * reporting the outcome through that listener's activity as a toast or an alert.
 */
package com.raltalix.digivents.activities;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class NetworkingExportCallback implements Callback<ServiceResponse<Boolean>> {

    /**
     * Gives access to the activity; email is the trimmed address substituted into the success
     * message.
     */
    final NetworkingExportListener listener;
    final String email;

    NetworkingExportCallback(NetworkingExportListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }

    @Override
    public void onResponse(Call<ServiceResponse<Boolean>> call, Response<ServiceResponse<Boolean>> response) {

        // Success needs both result true and status "ok" (any case); anything else shows the
        // server's error text, and a non-2xx answer (no body) the transport failure message.
        if (response.body() == null) {
            onFailure(call, null);
        } else if(Boolean.TRUE.equals(response.body().result) && response.body().status.equalsIgnoreCase("ok"))
        {
            String title = listener.activity.getString(R.string.leads_sent_title);
            String message = listener.activity.getString(R.string.leads_sent);
            // Title and message are joined by a newline, and every "${email}" placeholder in
            // either is replaced by the address.
            Utility.showToast(listener.activity, (title + "\n" + message).replace("${email}", email));
        }else {
            Utility.showAlert(listener.activity, response.body().error);
        }
    }

    /**
     * Also called from onResponse with a null throwable, so it must not use t.
     */
    @Override
    public void onFailure(Call<ServiceResponse<Boolean>> call, Throwable t) {
        Utility.showAlert(listener.activity, R.string.leads_sending_error);
    }
}
