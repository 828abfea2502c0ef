package com.raltalix.digivents.activities;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports the contact export result: a toast naming the address when it succeeds, or the server's
 * error text when it does not.
 */
class ExportCallback implements Callback<ServiceResponse<Boolean>> {

    final ExportDialogListener listener;

    final String email;
    ExportCallback(ExportDialogListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }

    @Override
    public void onResponse(Call<ServiceResponse<Boolean>> call, Response<ServiceResponse<Boolean>> response) {
        // Success needs both result true and a status of "ok" in any case. A non-2xx answer has
        // no body and shows the same message as a transport failure.
        if (response.body() == null) {
            onFailure(call, null);
        } else if (Boolean.TRUE.equals(response.body().result) && response.body().status.equalsIgnoreCase("ok")) {
            String s = listener.activity.getString(R.string.leads_sent_title) +"\n"+ listener.activity.getString(R.string.leads_sent);
            // The ${email} placeholder is replaced with the trimmed address.
            s = s.replace("${email}", email);
            Utility.showToast(listener.activity, s);

        } else {
            Utility.showAlert(listener.activity, response.body().error);
        }
    }

    @Override
    public void onFailure(Call<ServiceResponse<Boolean>> call, Throwable t) {
        // Transport failures show one fixed error message.
        Utility.showAlert(listener.activity, R.string.leads_sending_error);
    }
}
