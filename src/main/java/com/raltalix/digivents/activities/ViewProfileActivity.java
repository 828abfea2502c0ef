/*
 * Loads one attendee record from the local database and fills in name, company, role and picture,
 * showing only fields the networking profile marks visible. onCreate first reads the visibility
 * flags into visible, then finds the user in the table chosen by the extra. It converts the user
 * to a JsonObject so show can read either model by property name. For another logged-in user's
 * profile, it refreshes bookmarks in the background and then shows a contacts button. That
 * button's tag holds the current bookmark state, which toggleBookmark flips.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.EvtUserParticipant;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.EvtUserProfileField.FieldKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An attendee's profile, read from the stored networking users ("idm") or participants ("idp"):
 * the fields the networking profile makes visible, and a button that keeps the profile among the
 * user's contacts (a ViewProfile bookmark).
 */
public class ViewProfileActivity extends DeaActivity {
    /**
     * Maps each profile field key to its visibility; a key with no entry counts as hidden.
     */
    private final Map<String, Boolean> visible = new HashMap<>();
    /**
     * The profile id as text, used as the key of the ViewProfile bookmark.
     */
    private String idUser;
    private Button btnBookmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_viewprofile);
        boolean minimal = getIntent().hasExtra("idm");
        // A missing extra gives 0.
        long id = getIntent().getLongExtra(minimal ? "idm" : "idp", 0);
        idUser = String.valueOf(id);
        Map<String, Object> where = new HashMap<>();
        where.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_NETWORKING.toString());
        try {
            List<EvtUserProfileField> fields = getDigiventsContext().getDbHelper().find(EvtUserProfileField.class, where);
            for (EvtUserProfileField f : fields) visible.put(f.getCustomFieldKey(), f.isVisible());
            where.clear();
            where.put("Id", id);
            Class<?> type = minimal ? EvtUserMinimal.class : EvtUserParticipant.class;
            Object user = getDigiventsContext().getDbHelper().findFirst(type, where);
            // A missing user ends in the same alert as a database error. The return then leaves
            // the bookmark button unwired.
            if (user == null) throw new Exception(getString(R.string.profile_not_found));
            show(Utility.GSON.toJsonTree(user).getAsJsonObject());
        } catch (Exception e) {
            Utility.showAlert(this, e.getMessage());
            return;
        }
        btnBookmark = findViewById(R.id.btnBookmark);
        // Only when someone is logged in (ID_USER is not 0) and the profile is not their own.
        if (getApplicationData().ID_USER() != 0 && getApplicationData().ID_USER() != id) {
            btnBookmark.setOnClickListener(v -> toggleBookmark());
            new Thread(() -> {
                try {
                    // A failure is ignored, and showBookmark still runs on whatever bookmarks are
                    // stored.
                    EvtUserBookmarkService.read(getDigiventsContext(), true);
                } catch (Exception ignore) {
                    // offline: the stored bookmarks
                }
                runOnUiThread(this::showBookmark);
            }).start();
        }
    }

    private String field(JsonObject user, FieldKeys key, String property) {
        // Returns the property only when its key is marked visible and the property exists.
        // Otherwise it returns an empty string, which show treats as absent.
        return Boolean.TRUE.equals(visible.get(key.toString())) && user.has(property) ? user.get(property).getAsString() : "";
    }

    private void show(JsonObject user) {
        // With the first name visible and the last name hidden, the joined text ends in a space
        // that trim removes. With both hidden, the text is empty and the username is used.
        String name = (field(user, FieldKeys.DGV_PROFILEFIELD_FIRSTNAME, "Nome") + " " + field(user, FieldKeys.DGV_PROFILEFIELD_LASTNAME, "Cognome")).trim();
        if (name.isEmpty()) name = field(user, FieldKeys.DGV_PROFILEFIELD_USERNAME, "User");
        ((TextView) findViewById(R.id.tvFullName)).setText(name);
        ((TextView) findViewById(R.id.tvAzienda)).setText(field(user, FieldKeys.DGV_PROFILEFIELD_COMPANY, "Azienda"));
        ((TextView) findViewById(R.id.tvRuolo)).setText(field(user, FieldKeys.DGV_PROFILEFIELD_ROLE, "Ruolo"));
        // The picture is not filtered by visibility. An absent or empty PictureUrl leaves the
        // image view as the layout sets it.
        String picture = user.has("PictureUrl") ? user.get("PictureUrl").getAsString() : "";
        if (!picture.isEmpty()) {
            ImageView ivPicture = findViewById(R.id.ivPicture);
            ivPicture.setVisibility(View.VISIBLE);
            // A value not starting with http is taken as relative: for example, img/a.png becomes
            // DIGIVENTS_API_URL followed by img/a.png.
            ImageLoader.getInstance().displayImage(picture.startsWith("http") ? picture : ApplicationData_V2.DIGIVENTS_API_URL + picture, ivPicture);
        }
    }

    private void showBookmark() {
        try {
            boolean on = EvtUserBookmarkService.isBookmarked(getDigiventsContext(), EvtUserBookmarkType.ViewProfile, idUser);
            btnBookmark.setText(on ? R.string.remove_from_contacts : R.string.add_to_contacts);
            // The tag keeps the shown state for toggleBookmark.
            btnBookmark.setTag(on);
            btnBookmark.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A failing lookup hides the button rather than showing an uncertain state.
            btnBookmark.setVisibility(View.GONE);
        }
    }

    private void toggleBookmark() {
        // A null tag counts as not bookmarked, so the click sets the bookmark.
        final boolean value = !Boolean.TRUE.equals(btnBookmark.getTag());
        // Disabled until the request ends, so repeated taps cannot send overlapping toggles.
        btnBookmark.setEnabled(false);
        new Thread(() -> {
            try {
                EvtUserBookmarkService.setBookmark(getDigiventsContext(), EvtUserBookmarkType.ViewProfile, idUser, value, null);
            } catch (Exception e) {
                Utility.showAlert(this, e.getMessage());
            }
            // Runs after both success and failure, re-reading the stored state so the label
            // matches what was saved.
            runOnUiThread(() -> {
                btnBookmark.setEnabled(true);
                showBookmark();
            });
        }).start();
    }
}
