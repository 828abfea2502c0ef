/*
 * Client for the live chat hub over SignalR. connect opens the hub connection with a token, loads
 * the users currently online and subscribes to the newMessage, userIsOnLine and userIsOffLine
 * events. Those events update the shared online list and fan out to the registered listeners. Each
 * request method sends a map of named fields to a hub method and blocks the calling thread until
 * the typed answer arrives, so connect must have succeeded before any of them is used.
 */
package com.raltalix.digivents.application.services;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.digichat.dto.Room;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.data.digichat.dto.RoomUser;
import com.raltalix.digivents.data.digichat.services.RoomMessageService;
import com.raltalix.digivents.data.digichat.services.RoomService;
import com.raltalix.digivents.data.digichat.services.RoomUserService;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DigiventsLiveServer {

    /**
     * Payload shape of the online and offline events, with the user held in its user field.
     */
    static class UserStatusToggleModel {
        public RoomUser user;
    }

    public interface NewMessageListener {
        void onNewMessage(RoomMessage message);
    }

    public interface UserStatusToggleListener {
        void userIsOnline(RoomUser user);

        void userIsOffline(RoomUser user);
    }

    /**
     * Concrete list subclass, so the hub call can name a typed result class for the list of online
     * users.
     */
    static class RoomUserList extends ArrayList<RoomUser> {
    }

    private HubConnection _hubConnection;

    private List<Room> _cacheRooms = new ArrayList<>();
    /**
     * Created by connect and null before it, so isUserOnline and the status events need a
     * connected instance first.
     */
    private List<RoomUser> _usersOnline;

    // The screens register and unregister on the UI thread while the hub thread walks these lists
    // and the online list, so each is a copy-on-write list.
    private List<NewMessageListener> _newMessageListeners = new CopyOnWriteArrayList<>();
    private List<UserStatusToggleListener> _userStatusToggleListeners = new CopyOnWriteArrayList<>();

    public void connect(final String token) throws Throwable {
        // The token is fixed at connect time; the deferred Single hands out that same string
        // whenever the client asks for it.
        _hubConnection = HubConnectionBuilder.create(ApplicationData_V2.LIVE_SERVER_URL)
                .withAccessTokenProvider(Single.defer(() -> Single.just(token)))
                .build();

        // start is awaited here; a failure comes back as the value of blockingGet and is rethrown.
        Throwable error = _hubConnection.start().blockingGet();
        if (error != null) throw error;

        // The online list is filled before the handlers are registered, so the status handlers
        // always find it set.
        _usersOnline = new CopyOnWriteArrayList<>(getUsersOnline());
        _hubConnection.on("newMessage", (message) -> broadcastNewMessageReceived(message), RoomMessage.class);
        _hubConnection.on("userIsOnLine", (model) -> broadcastUserIsOnLine(model), UserStatusToggleModel.class);
        _hubConnection.on("userIsOffLine", (model) -> broadcastUserIsOffLine(model), UserStatusToggleModel.class);
    }

    private RoomUserList getUsersOnline() {
        return _hubConnection.invoke(RoomUserList.class, "getUsersOnLine").blockingGet();
    }

    private void broadcastNewMessageReceived(RoomMessage message) {
        for (NewMessageListener listener : _newMessageListeners) {
            listener.onNewMessage(message);
        }
    }

    /**
     * Users are matched by userKey, and an online event for someone already in the list is dropped
     * without telling listeners. Example: with A online, a second event for A changes nothing.
     */
    private void broadcastUserIsOnLine(UserStatusToggleModel model) {
        for (int i = 0; i < _usersOnline.size(); i++) {
            if (_usersOnline.get(i).userKey.equals(model.user.userKey)) {
                return;
            }
        }

        _usersOnline.add(model.user);

        for (UserStatusToggleListener listener : _userStatusToggleListeners) {
            listener.userIsOnline(model.user);
        }
    }

    /**
     * Only the first entry with that key is removed, and listeners are told even when the user was
     * not in the list.
     */
    private void broadcastUserIsOffLine(UserStatusToggleModel model) {
        for (int i = 0; i < _usersOnline.size(); i++) {
            if (_usersOnline.get(i).userKey.equals(model.user.userKey)) {
                _usersOnline.remove(i);
                break;
            }
        }

        for (UserStatusToggleListener listener : _userStatusToggleListeners) {
            listener.userIsOffline(model.user);
        }
    }

    public void registerNewMessageListener(NewMessageListener newMessageListener) {
        _newMessageListeners.add(newMessageListener);
    }

    public void unregisterNewMessageListener(NewMessageListener newMessageListener) {
        _newMessageListeners.remove(newMessageListener);
    }

    public void registerUserStatusToggleListener(UserStatusToggleListener userStatusToggleListener) {
        _userStatusToggleListeners.add(userStatusToggleListener);
    }

    public void unregisterUserStatusToggleListener(UserStatusToggleListener userStatusToggleListener) {
        _userStatusToggleListeners.remove(userStatusToggleListener);
    }

    public RoomService.GetRoomsModel getRooms(String userKey, int page, int pageSize) {
        // Field names are sent exactly as written, and their casing differs between hub methods:
        // page here, Page in getUsers.
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("page", page);
        request.put("pageSize", pageSize);
        request.put("userKey", userKey);

        // Blocks until the hub answers; a failed call is thrown from blockingGet.
        return _hubConnection.invoke(RoomService.GetRoomsModel.class, "getRoomsForUser", request).blockingGet();
    }

    public RoomUserService.GetRoomUsersModel getUsers(String eventCode, String searchText, int page, int pageSize) {
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("EventCode", eventCode);
        request.put("SearchText", searchText);
        request.put("Page", page);
        request.put("PageSize", pageSize);

        return _hubConnection.invoke(RoomUserService.GetRoomUsersModel.class, "getUsers", request).blockingGet();
    }

    public RoomService.GetRoomModel getRoom(String roomKey) {
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("roomKey", roomKey);

        return _hubConnection.invoke(RoomService.GetRoomModel.class, "getRoom", request).blockingGet();
    }

    public Room getOrCreateRoom(String eventCode, String userKeySource, String userKeyTarget) {
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("EventCode", eventCode);
        request.put("EvtUserKey_Source", userKeySource);
        request.put("EvtUserKey_Target", userKeyTarget);

        return _hubConnection.invoke(Room.class, "getOrCreateRoom", request).blockingGet();
    }

    public RoomMessageService.GetMessagesModel getMessages(String roomKey, int page, int pageSize) {
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("roomKey", roomKey);
        request.put("page", page);
        request.put("pageSize", pageSize);

        return _hubConnection.invoke(RoomMessageService.GetMessagesModel.class, "getMessages", request).blockingGet();
    }

    public void sendMessage(String channel, String text) {
        LinkedTreeMap request = new LinkedTreeMap();
        request.put("Channel", channel);
        request.put("Text", text);

        // send waits for no answer, unlike the invoke-based methods above.
        _hubConnection.send("sendMessageToRoomWithChannel", request);
    }

    public void disconnect() throws Throwable {
        // Same pattern as connect: an error from stopping is rethrown.
        Throwable error = _hubConnection.stop().blockingGet();
        if (error != null) throw error;
    }

    /**
     * Returns the list itself, not a copy, so every caller shares its contents.
     */
    public List<Room> cacheRooms() {
        return _cacheRooms;
    }

    /**
     * Linear search by userKey over the online list that the hub events keep current.
     */
    public boolean isUserOnline(RoomUser user) {
        for (RoomUser userOnline : _usersOnline) {
            if (user.userKey.equals(userOnline.userKey)) {
                return true;
            }
        }
        return false;
    }
}
