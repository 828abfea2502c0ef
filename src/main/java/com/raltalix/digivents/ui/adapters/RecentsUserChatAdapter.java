/*
 * Binds a list of chat rooms to a RecyclerView, one row per room in list order. The adapter holds
 * the caller's list object itself, not a copy, so onNewMessage's reordering and setOnline's flags
 * change that same list, and each such change redraws every row through notifyDataSetChanged. Each
 * row describes other(room), the first participant whose id differs from the signed-in user's id
 * read once in the constructor.
 */
package com.raltalix.digivents.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.common.types.Callback;
import com.raltalix.digivents.data.digichat.dto.Room;
import com.raltalix.digivents.data.digichat.dto.RoomUser;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the recent chat rooms: the other user's name and visible company, an online dot and a
 * new-message mark. A tap hands the room to the click callback.
 */
public class RecentsUserChatAdapter extends RecyclerView.Adapter<RecentsUserChatAdapter.RoomHolder> {
    private final Digivents context;
    private final Activity activity;
    private final Map<String, EvtUserProfileField> profileFields;
    private final Callback<Room> onClick;
    /**
     * Id of the signed-in user when the adapter was built; other() compares participants with it,
     * so a later change of user is not seen.
     */
    private final long me;
    private List<Room> rooms;

    public RecentsUserChatAdapter(Digivents context, Activity activity, Map<String, EvtUserProfileField> profileFields, List<Room> rooms, Callback<Room> onClick) {
        this.context = context;
        this.activity = activity;
        this.profileFields = profileFields;
        this.rooms = rooms;
        this.onClick = onClick;
        this.me = context.getApplicationData().USER_FULL().getId();
    }

    static class RoomHolder extends RecyclerView.ViewHolder {
        RoomHolder(View view) {
            super(view);
        }
    }

    /**
     * Only swaps the list; the caller must notify the adapter for the rows to change.
     */
    public void updateDataSource(List<Room> rooms) {
        this.rooms = rooms;
    }

    /**
     * Marks the room and moves it to the top; a room not listed yet is added with its sender.
     */
    public void onNewMessage(String roomKey, RoomUser sender) {
        // The scan does not stop at a match, so with duplicate keys the last matching room is
        // used.
        Room room = null;
        for (Room r : rooms)
            if (r.roomKey.equals(roomKey)) room = r;
        // A room not in the list gets the sender as its only user and is shown online, since the
        // sender has just written.
        if (room == null) {
            room = new Room();
            room.roomKey = roomKey;
            room.users = new ArrayList<>();
            room.users.add(sender);
            room.isOnline = true;
        }
        // Removing and then inserting at 0 moves the room to the top: with rooms A, B, C and a
        // message for C the order becomes C, A, B; for a new room the remove finds nothing.
        rooms.remove(room);
        rooms.add(0, room);
        // Nothing in this adapter clears the flag again.
        room.hasNewMessages = true;
        notifyDataSetChanged();
    }

    public void onUserIsOnLine(RoomUser user) {
        setOnline(user, true);
    }

    public void onUserIsOffline(RoomUser user) {
        setOnline(user, false);
    }

    /**
     * Every room that lists the user, matched by userKey, takes the new state, so a room with
     * several users shows the state of whoever changed last.
     */
    private void setOnline(RoomUser user, boolean online) {
        for (Room r : rooms)
            for (RoomUser u : r.users)
                if (u.userKey.equals(user.userKey)) r.isOnline = online;
        notifyDataSetChanged();
    }

    /**
     * If every user has the signed-in id, the first user is returned; room.users must not be
     * empty.
     */
    private RoomUser other(Room room) {
        for (RoomUser u : room.users)
            if (u.idEvtUser != me) return u;
        return room.users.get(0);
    }

    /**
     * A null map or a missing field counts as hidden.
     */
    private boolean visible(EvtUserProfileField.FieldKeys key) {
        EvtUserProfileField f = profileFields == null ? null : profileFields.get(key.toString());
        return f != null && f.isVisible();
    }

    @Override
    public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomHolder(activity.getLayoutInflater().inflate(R.layout.com_raltalix_simple_tworow_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomHolder holder, int position) {
        Room room = rooms.get(position);
        RoomUser u = other(room);
        View view = holder.itemView;
        view.setBackground(ThemeSettings.Cell.getBackgroundDrawable(context));
        Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(context));
        ((TextView) view.findViewById(R.id.tvSimpleDescrizione)).setText(u.fullName);
        TextView detail = view.findViewById(R.id.tvSimpleDescrizione2);
        // A user with a company but a hidden company field gets an empty string, so the second
        // line is removed from the layout.
        String company = visible(EvtUserProfileField.FieldKeys.DGV_PROFILEFIELD_COMPANY) && u.company != null ? u.company : "";
        detail.setText(company);
        detail.setVisibility(company.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView icon = view.findViewById(R.id.ivSimpleIcon);
        boolean avatar = u.avatar != null && !u.avatar.isEmpty();
        if (avatar)
            ImageLoader.getInstance().displayImage(u.avatar.startsWith("https") ? u.avatar : ApplicationData_V2.DIGIVENTS_API_URL + u.avatar, icon);
        icon.setVisibility(avatar ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ivFaIcon).setVisibility(avatar ? View.GONE : View.VISIBLE);

        TextAwesome online = view.findViewById(R.id.ivCircle);
        online.setTextColor(context.getColor(R.color.successColor));
        online.setVisibility(room.isOnline ? View.VISIBLE : View.GONE);
        TextAwesome mark = view.findViewById(R.id.ivFrecciaLista);
        mark.setText(room.hasNewMessages ? R.string.fa_envelope : R.string.fa_chevron_right);
        if (room.hasNewMessages) mark.setTextColor(context.getColor(R.color.button_background));

        // The listener holds the room bound here, so a tap reports that room until the row is
        // bound again.
        view.setOnClickListener(v -> onClick.execute(room));
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }
}
