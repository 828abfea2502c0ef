/*
 * Lists the event's participants and lets the user narrow the list by typing in the search box.
 * The list is loaded asynchronously through EvtUserParticipantService while a wait dialog is
 * shown. The name, company and role a row shows depend on the networking profile fields that
 * onCreate reads from the local database into evtProfileFields, which getView consults for every
 * row. buildList sorts the loaded list, installs a PartecipantsAdapter and reapplies any search
 * text already typed. The adapter keeps a full copy for filtering and a separate displayed list.
 * For event id 426, rows are not clickable and show no arrow; several event ids sort by surname.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUserParticipant;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.services.EvtUserParticipantService;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartecipantsActivity extends DeaActivity {
  /**
   * Intent extra holding the screen title; a missing or empty value falls back to the
   * partecipants_only string.
   */
  public static final String PARAM_TITLE = "TITLE";

  private TextView tvTitoloList;
  private EditText etSearch;
  private ListView lvList;

  /**
   * Profile fields keyed by custom field key; when two fields share a key, the last one returned
   * by the query is kept.
   */
  private Map<String, EvtUserProfileField> evtProfileFields;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.com_raltalix_partecipants);

    tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
    lvList = (ListView) findViewById(R.id.lvEventi);

    // Tapping a row opens that participant's profile by getId(), except for event id 426, where no
    // click listener is set.
    if (getDigiventsContext().getApplicationData().ID_EVENTO() != 426) {
      lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parentView, View itemView, int position, long rowId) {
          viewUserProfile(((EvtUserParticipant) parentView.getItemAtPosition(position)).getId());
        }
      });
    }

    lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
      // Any change of scroll state hides the soft keyboard from whichever view has focus.
      public void onScrollStateChanged(AbsListView listView, int scrollState) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null) {
          imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
          imm.hideSoftInputFromInputMethod(getCurrentFocus().getWindowToken(), 0);
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      }
    });

    etSearch = (EditText) findViewById(R.id.etSearch);
    etSearch.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // Before the participants load there is no adapter, so the cast or call throws and the
        // exception is swallowed; buildList reapplies the typed text once the list arrives.
        try {
          ((PartecipantsAdapter) lvList.getAdapter()).getFilter().filter(s);
        } catch (Throwable ignore) {
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
    });

    ViewGroup container = (ViewGroup) findViewById(android.R.id.content).getRootView();
    Utility.setAppFont(container, this);

    String title = getIntent().getStringExtra(PARAM_TITLE);
    if (title == null || title.isEmpty()) {
      title = getString(R.string.partecipants_only);
    }
    tvTitoloList.setText(title);

    // load the networking profile fields to see what fields to show
    Map<String, Object> conditions = new HashMap<>();
    // Only fields of the networking profile are loaded; their visibility decides what getView
    // shows.
    conditions.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
    try {
      List<EvtUserProfileField> fields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, conditions);
      evtProfileFields = new HashMap<String, EvtUserProfileField>();
      for (EvtUserProfileField f : fields) evtProfileFields.put(f.getCustomFieldKey(), f);
    } catch (Exception ignore) {
    }

    // The dialog is dismissed on both success and failure; on failure the exception message is
    // shown in an alert.
    final ProgressDialog progress = Utility.showWaitDialog(this, true);
    getDigiventsContext().getService(EvtUserParticipantService.class).load(new TaskCompleteHandler<List<EvtUserParticipant>>() {
      protected void success(List<EvtUserParticipant> data) {
        progress.dismiss();
        buildList(data);
      }

      protected void failure(Exception ex) {
        progress.dismiss();
        Utility.showAlert(PartecipantsActivity.this, ex.getMessage());
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  private void buildList(final List<EvtUserParticipant> participants) {
    // A null list from the service leaves the list view without an adapter.
    if (participants == null) return;
    // Sorting happens in place on the list the service returned, and the adapter then uses this
    // same list object as its displayed list.
    Collections.sort(participants, new Comparator<EvtUserParticipant>() {
      public int compare(EvtUserParticipant lhs, EvtUserParticipant rhs) {

        // these events sort by last name, then first name
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 426 || getDigiventsContext().getApplicationData().ID_EVENTO() == 588 || getDigiventsContext().getApplicationData().ID_EVENTO() == 591 || getDigiventsContext().getApplicationData().ID_EVENTO() == 924)
        {
          // Surname first, then first name when surnames are equal, both passed through
          // Utility.stripAccent. Other events compare getFullName with String.compareTo, which is
          // case-sensitive.
          int c = Utility.stripAccent(lhs.getCognome()).compareTo(Utility.stripAccent(rhs.getCognome()));
          if (c == 0) {
            c = Utility.stripAccent(lhs.getNome()).compareTo(Utility.stripAccent(rhs.getNome()));
          }
          return c;
        } else {
          return lhs.getFullName().compareTo(rhs.getFullName());
        }
      }
    });

    lvList.setAdapter(new PartecipantsAdapter(participants));

    // Text typed before the data arrived is applied here, because the listener's earlier attempts
    // found no adapter.
    if (etSearch.getText() != null && etSearch.getText().length() > 0) {
      ((PartecipantsAdapter) lvList.getAdapter()).getFilter().filter(etSearch.getText());
    }
  }

  private void viewUserProfile(long idp) {
    Intent i = new Intent(PartecipantsActivity.this, ViewProfileActivity.class);
    i.putExtra("idp", idp);
    startActivity(i);
  }

  /**
   * Rows come from filtered rather than from ArrayAdapter's own storage, which is built empty;
   * getCount, getItem and getItemId all read filtered.
   */
  class PartecipantsAdapter extends ArrayAdapter<EvtUserParticipant> {
    private LayoutInflater inflater;

    /**
     * Private copy of every participant. It is never cleared, so an empty search can always
     * restore the full list.
     */
    private List<EvtUserParticipant> data = new ArrayList<EvtUserParticipant>();
    /**
     * The list passed to the constructor itself, not a copy; publishResults clears and refills it
     * in place.
     */
    private List<EvtUserParticipant> filtered;
    private Filter filter;

    PartecipantsAdapter(List<EvtUserParticipant> elements) {
      // The superclass gets an empty list, so its clear() in publishResults removes nothing that
      // is shown.
      super(PartecipantsActivity.this, 0, new ArrayList<EvtUserParticipant>());
      data.addAll(elements);
      this.filtered = elements;
      this.inflater = LayoutInflater.from(getContext());
    }

    @Override
    public int getCount() {
      return this.filtered.size();
    }

    @Override
    public EvtUserParticipant getItem(int position) {
      return this.filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids come from hashCode, not from getId; the click listener reads getId from the item
      // instead of using the row id.
      return this.filtered.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      if (convertView == null) {
        v = this.inflater.inflate(R.layout.com_raltalix_simple_tworow_layout, parent, false);
        // The tag holds the row view itself, so a recycled convertView resolves to the same view
        // and its children are looked up again.
        v.setTag(v);
      } else v = (View) convertView.getTag();

      final TextView tvDescrizione = (TextView) v.findViewById(R.id.tvSimpleDescrizione);
      final TextView tvDescrizione2 = (TextView) v.findViewById(R.id.tvSimpleDescrizione2);
      final ImageView ivImage = (ImageView) v.findViewById(R.id.ivSimpleIcon);
      final TextAwesome ivFaIcon = (TextAwesome) v.findViewById(R.id.ivFaIcon);

      // Rows for event 426 have no click listener, so the arrow is hidden.
      if(getDigiventsContext().getApplicationData().ID_EVENTO() == 426){
        v.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
      }

      // given a PartecipantsItem we build the right line
      EvtUserParticipant partecipant = getItem(position);

      // read the visibility settings of the profile fields
      EvtUserProfileField fieldUsername = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
      EvtUserProfileField fieldLastName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
      EvtUserProfileField fieldFirstName = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
      EvtUserProfileField fieldAzienda = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
      EvtUserProfileField fieldRuolo = evtProfileFields.get(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_ROLE.toString());

      // we build the name row according to the visibility of the username and/or name and/or lastname
      String firstName = "";
      String lastName = "";
      if (fieldLastName != null && fieldLastName.isVisible()) lastName = partecipant.getCognome();
      if (fieldFirstName != null && fieldFirstName.isVisible()) firstName = partecipant.getNome();
      // Hidden parts stay empty: with only the surname "Doe" visible this is " Doe", trimmed to
      // "Doe" for display. With both parts hidden it is a single space, which trims to empty.
      String fullName = firstName + " " + lastName;
      // When neither name part is shown, the username is used if its field is visible, otherwise
      // the name is empty. Outside this fallback fullName still holds the separating space, so the
      // later isEmpty test is true only when the fallback left it empty.
      if (fullName.trim().isEmpty()) {
        // neither first name nor last name are shown:
        // fall back to the username if it is visible
        if (fieldUsername != null && fieldUsername.isVisible()) fullName = partecipant.getUser();
        else fullName = "";
      }
      tvDescrizione.setText(fullName.trim());

      // we build the description according to the visibility of the company and the role
      String azienda = "";
      String ruolo = "";
      if (fieldAzienda != null && fieldAzienda.isVisible()) azienda = partecipant.getAzienda();
      if (fieldRuolo != null && fieldRuolo.isVisible()) ruolo = partecipant.getRuolo();
      String description = "";
      // Company and role are joined with " - " when both are present, as in "Acme - Manager";
      // otherwise whichever one is set is used, or nothing.
      if (!azienda.isEmpty() && !ruolo.isEmpty()) description = azienda + " - " + ruolo;
      else if (!azienda.isEmpty() && ruolo.isEmpty()) description = azienda;
      else if (azienda.isEmpty() && !ruolo.isEmpty()) description = ruolo;
      // With no description the second row is hidden.
      if (description.isEmpty()) {
        if (tvDescrizione2 != null) tvDescrizione2.setVisibility(View.GONE);
      } else {
        // When there is no name to show, the description moves to the first row and the second row
        // is hidden.
        if (fullName.isEmpty()) {
          // use the description as the only field to show
          tvDescrizione.setText(description);
          if (tvDescrizione2 != null) tvDescrizione2.setVisibility(View.GONE);
        } else {
          if (tvDescrizione2 != null && !description.isEmpty()) {
            tvDescrizione2.setText(description);
            tvDescrizione2.setVisibility(View.VISIBLE);
          } else if (tvDescrizione2 != null) tvDescrizione2.setVisibility(View.GONE);
        }
      }

      // load the picture
      String thumbUrl = partecipant.getPictureUrl();
      // A participant with a picture URL has it loaded asynchronously; a cancelled or failed load
      // hides the image and shows the fa_user icon instead.
      if (thumbUrl != null && !thumbUrl.isEmpty()) {
        ImageLoader.getInstance().displayImage(thumbUrl, ivImage, new ImageLoadingListener() {
          public void onLoadingCancelled(String imageUri, View view) {
            ivImage.setVisibility(View.GONE);
            ivFaIcon.setText(R.string.fa_user);
            ivFaIcon.setVisibility(View.VISIBLE);
          }

          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ivImage.setImageBitmap(loadedImage);
            ivImage.setVisibility(View.VISIBLE);
            ivFaIcon.setVisibility(View.GONE);
          }

          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ivImage.setVisibility(View.GONE);
            ivFaIcon.setText(R.string.fa_user);
            ivFaIcon.setVisibility(View.VISIBLE);
          }

          public void onLoadingStarted(String imageUri, View view) {
          }
        });
      } else {
        // Without a URL the image view is hidden and the icon view shown.
        ivImage.setVisibility(View.GONE);
        ivFaIcon.setVisibility(View.VISIBLE);
      }

      Drawable drawable = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
      // setBackground is used from Marshmallow on, and setBackgroundDrawable before it.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        v.setBackground(drawable);
      } else {
        v.setBackgroundDrawable(drawable);
      }

      // The cell theme's text color is applied to the texts in the whole row.
      Utility.setViewGroupTextColor((ViewGroup) v, ThemeSettings.Cell.textColor(getDigiventsContext()));

      return v;
    }

    @Override
    public Filter getFilter() {
      // The Filter is built once, so a newer query cancels an older one still pending;
      // performFiltering runs on a worker thread and publishResults on the UI thread.
      if (filter == null) filter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults oReturn = new FilterResults();
          // A null constraint returns results with no values, which publishResults treats as an
          // empty list.
          if (constraint != null) {
            List<EvtUserParticipant> results = new ArrayList<EvtUserParticipant>();

            // An empty search returns data itself, the full copy.
            if (constraint.length() == 0) {
              results = data;
            } else {
              // A match is a case-insensitive substring test after stripAccent, first on the full
              // name, then on the company; "ros" matches a full name containing "Ros" or a company
              // containing "ros". Each participant is added at most once.
              for (EvtUserParticipant val : data) {
                String src = Utility.stripAccent(constraint.toString());
                String test = Utility.stripAccent(val.getFullName());
                if (test.toLowerCase().contains(src.toLowerCase())) {
                  results.add(val);
                } else {
                  test = Utility.stripAccent(val.getAzienda());
                  if (test.toLowerCase().contains(src.toLowerCase())) {
                    results.add(val);
                  }
                }
              }
            }

            oReturn.count = results.size();
            oReturn.values = results;
          }

          return oReturn;
        }

        @SuppressWarnings({"unchecked", "deprecation"})
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          List<EvtUserParticipant> result = (List<EvtUserParticipant>) results.values;

          // filtered is cleared and refilled rather than replaced, because results may be data
          // itself; assigning it would let the next clear wipe the full copy.
          PartecipantsAdapter.this.filtered.clear();
          PartecipantsAdapter.this.clear();
          if (result != null && result.size() > 0) {
            PartecipantsAdapter.this.filtered.addAll(result);
          }

          // Makes the list view re-read getCount and getItem from the new filtered contents.
          PartecipantsAdapter.this.notifyDataSetChanged();
        }
      };
      return filter;
    }

  }


}
