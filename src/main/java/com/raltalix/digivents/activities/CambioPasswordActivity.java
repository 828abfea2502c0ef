/*
 * Checks the two password fields, writes the new password into the session's user object and saves
 * it through the service. A non-cancelable wait dialog covers the screen until the handler reports
 * back. On success the new expiry date is stored and the task stack is replaced by the splash
 * screen, so the app starts over. Errors keep the user on this screen with an alert.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserService;

/**
 * The forced password change of the logged-in "user": the new password is saved through
 * EvtUserService, which explains a password the server finds insecure; then the app restarts.
 */
public class CambioPasswordActivity extends DeaActivity {

    private EditText etNew, etConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambio_password);
        ((TextView) findViewById(R.id.tvCambioPasswordUser)).setText(getIntent().getStringExtra("user"));
        etNew = findViewById(R.id.edNewPassword);
        etConfirm = findViewById(R.id.edConfirmPassword);
    }

    public void save(View view) {
        String pass = etNew.getText().toString();
        // An empty password is refused before the two fields are compared, so an empty pair
        // reports "required", not "mismatch".
        if (pass.isEmpty()) {
            Utility.showAlert(this, getString(R.string.user_pass_required));
            return;
        }
        if (!pass.equals(etConfirm.getText().toString())) {
            Utility.showAlert(this, getString(R.string.passwords_do_not_match));
            return;
        }
        // The session's own user object is changed in place before the save, not a copy of it.
        EvtUser user = getApplicationData().USER_FULL();
        user.setPass(pass);
        // The dialog is not cancelable, so the user cannot leave while the save runs; each
        // callback dismisses it first.
        final ProgressDialog progress = Utility.showWaitDialog(this, false);
        getDigiventsContext().getService(EvtUserService.class).save(user, new TaskCompleteHandler<EvtUser>() {
            @Override
            protected void success(EvtUser result) {
                progress.dismiss();
                // A null result counts as a failed download, not a success.
                if (result == null) {
                    Utility.showAlert(CambioPasswordActivity.this, getString(R.string.download_error));
                    return;
                }
                // Stores the password expiry date returned in the server's reply.
                getApplicationData().USER_SCAD_PWD(result.getDataScadenzaPassword());
                Utility.showToast(CambioPasswordActivity.this, getString(R.string.password_changed));
                // NEW_TASK with CLEAR_TASK removes every screen below, so Back cannot return to
                // the password form.
                startActivity(new Intent(CambioPasswordActivity.this, SplashActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }

            @Override
            protected void failure(Exception e) {
                progress.dismiss();
                Utility.showAlert(CambioPasswordActivity.this, e.getMessage());
            }
        });
    }
}
