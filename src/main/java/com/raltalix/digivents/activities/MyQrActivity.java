/*
 * Shows the current user's QR code with their name, company and role on a white background.
 * onCreate starts a background task that generates the QR bitmap behind a progress dialog, then
 * fills the text fields from the application's user. It hides each field that is null or empty, or
 * all three when there is no user.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUser;

public class MyQrActivity extends DeaActivity {

    /**
     * Shared by the QR task and onDestroy; it is assigned in onPreExecute, which execute() runs
     * synchronously on the UI thread, so it is set before onCreate returns.
     */
    private ProgressDialog progress;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_myqr);

        TextView title  = (TextView)findViewById(R.id.tvTitoloList);
        TextView tvFullName  = (TextView)findViewById(R.id.tvFullName);
        TextView tvAzienda  = (TextView)findViewById(R.id.tvAzienda);
        TextView tvRuolo  = (TextView)findViewById(R.id.tvRuolo);

      
        
        new AsyncTask<Void, Void, Bitmap>(){

			@Override
			protected void onPreExecute() {
				progress = ProgressDialog.show(MyQrActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				 return Utility.generateMyQrCode(MyQrActivity.this);
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// A null bitmap leaves the image empty. A screen destroyed meanwhile (e.g. rotated)
				// has dismissed the dialog itself and gets no image.
				if (isDestroyed()) return;
				progress.dismiss();
				 ((ImageView)findViewById(R.id.ivQrCode)).setImageBitmap(result);
			}
			
		}.execute();

     
        EvtUser user = getApplicationData().USER_FULL();

        if(user != null) {
            if(user.getFullName() == null || user.getFullName().isEmpty()) {
                tvFullName.setVisibility(View.GONE);
            }else {
                tvFullName.setText(user.getFullName());
            }

            if(user.getAzienda() == null || user.getAzienda().isEmpty()) {
                tvAzienda.setVisibility(View.GONE);
            }else {
                tvAzienda.setText(user.getAzienda());
            }

            if(user.getRuolo() == null || user.getRuolo().isEmpty()) {
                tvRuolo.setVisibility(View.GONE);
            }else {
                tvRuolo.setText(user.getRuolo());
            }
        }else
        {
            tvFullName.setVisibility(View.GONE);
            tvAzienda.setVisibility(View.GONE);
            tvRuolo.setVisibility(View.GONE);
        }
        
		// Background and text colours are forced to white and black whatever the theme supplies.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		title.setTextColor(Color.BLACK);
		tvFullName.setTextColor(Color.BLACK);
		tvAzienda.setTextColor(Color.BLACK);
		tvRuolo.setTextColor(Color.BLACK);

        
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog when the screen goes away while the QR is still being made; the field
        // is set by then, as noted on its declaration.
        progress.dismiss();
        super.onDestroy();
    }

    /**
     * Returns null for the event background URL; onCreate paints the window white instead.
     */
    @Override
    protected String getEventBackgroundUrl() {
        return null;
    }
}
