/*
 * Holds the logged-in session in a private SharedPreferences file, and the current event's
 * downloaded content in memory, mirrored to a per-event JSON file. The constructor reads the base
 * URLs, LOGGED and the cached content. setContent replaces the content and rewrites the file.
 * Changing ID_EVENTO empties the in-memory content, so setContent must run again before lookups
 * find anything. Setters go through save, which also persists LOGGED. The find methods scan the
 * content lists in order and return the first match, or null.
 */
package com.raltalix.digivents.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.MatchTableAppointment;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Session state, kept in SharedPreferences so it survives a restart, and the event's content
 * as downloaded from the back end (kept in a file for offline use).
 */
public class ApplicationData_V2 {

    /**
     * Static, so every constructor call overwrites them; they stay null until one instance has
     * been created.
     */
    public static String DIGIVENTS_API_URL;
    public static String LIVE_SERVER_URL;

    /**
     * Read from preferences at construction, and written back only as a side effect of save.
     */
    public boolean LOGGED;
    public String LINGUA;
    public String YT_DEVELOPER_KEY;

    /**
     * The event's content as the back end sends it.
     */
    public static class Content {
        public Evento evento;
        public List<Funzione> funzioni = new ArrayList<>();
        public List<SessioneCheckin> sessioniCheckin = new ArrayList<>();
        public List<Appuntamento> appuntamenti = new ArrayList<>();
        public List<MatchTableAppointment> matchTableAppointments = new ArrayList<>();
        public List<Beacon> beacons = new ArrayList<>();
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Starts empty rather than null, so lookups before any content return null or empty lists
     * instead of failing.
     */
    private Content content = new Content();
    /**
     * Kept only in memory: unlike the content, it is not saved, and it is null until
     * setMyAgendaView runs.
     */
    private List<MyAgendaView> myAgendaView;

    public ApplicationData_V2(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("digivents_session", Context.MODE_PRIVATE);
        // A system property of that name, when set, takes precedence over the string resource.
        DIGIVENTS_API_URL = System.getProperty("digivents.api.url", context.getString(R.string.DIGIVENTS_API_URL));
        LIVE_SERVER_URL = System.getProperty("digivents.live.url", context.getString(R.string.LIVE_SERVER_URL));
        LINGUA = context.getString(R.string.LINGUA);
        YT_DEVELOPER_KEY = context.getString(R.string.YT_DEVELOPER_KEY);
        LOGGED = prefs.getBoolean("LOGGED", false);
        try {
            // Loads the current event's cached file, and setContent writes the same text back. Any
            // read or parse failure leaves empty content.
            File cached = contentFile();
            if (cached.exists())
                setContent(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            content = new Content();
        }
    }

    private File contentFile() {
        // One file per event: for example, event id 42 gives content_42.json in the app's files
        // directory.
        return new File(context.getFilesDir(), "content_" + ID_EVENTO() + ".json");
    }

    /**
     * Parses the content JSON and keeps it for offline use.
     */
    public void setContent(String json) throws Exception {
        Content c = Utility.GSON.fromJson(json, Content.class);
        // Gson gives null for empty JSON, and throwing here keeps the previous content.
        if (c == null) throw new Exception("Empty content");
        content = c;
        // Content is replaced before the write, so a failing write throws while the new content is
        // already in use.
        Files.write(contentFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasContent() {
        return content.evento != null;
    }

    private void save(String key, String value) {
        // Every setter also writes the current LOGGED field. putString with null removes the key,
        // and apply writes asynchronously.
        prefs.edit().putBoolean("LOGGED", LOGGED).putString(key, value).apply();
    }

    public long ID_EVENTO() {
        // The integer resource is the default until an event id is stored.
        return prefs.getLong("ID_EVENTO", context.getResources().getInteger(R.integer.ID_EVENTO));
    }

    public void ID_EVENTO(long idEvento) {
        prefs.edit().putLong("ID_EVENTO", idEvento).apply();
        // Only clears the content. contentFile now names the new event's file, but nothing is
        // loaded here.
        content = new Content();
    }

    public long ID_CLIENTE() {
        return context.getResources().getInteger(R.integer.ID_CLIENTE);
    }

    public long ID_USER() {
        String id = prefs.getString("ID_USER", null);
        // Stored as a string; an absent value means 0.
        return id == null ? 0 : Long.parseLong(id);
    }

    public void ID_USER(Long idUser) {
        save("ID_USER", idUser == null ? null : idUser.toString());
    }

    public String USER() {
        return prefs.getString("USER", null);
    }

    public void USER(String user) {
        save("USER", user);
    }

    public String PASSWORD() {
        return prefs.getString("PASSWORD", null);
    }

    public void PASSWORD(String password) {
        save("PASSWORD", password);
    }

    public void GROUPS(String groups, boolean autologin) {
        // The flag becomes part of the key, giving GROUPS_true or GROUPS_false.
        save("GROUPS_" + autologin, groups);
    }

    public Date USER_SCAD_PWD() {
        // An absent value gives a null string, which Gson parses to null.
        return Utility.GSON.fromJson(prefs.getString("USER_SCAD_PWD", null), Date.class);
    }

    public void USER_SCAD_PWD(Date date) {
        save("USER_SCAD_PWD", date == null ? null : Utility.GSON.toJson(date));
    }

    public void USER_CESS(Date date) {
        save("USER_CESS", date == null ? null : Utility.GSON.toJson(date));
    }

    public EvtUser USER_FULL() {
        return Utility.GSON.fromJson(prefs.getString("USER_FULL", null), EvtUser.class);
    }

    public void USER_FULL(EvtUser user) {
        save("USER_FULL", user == null ? null : Utility.GSON.toJson(user));
    }

    public void BEACONLOGOUT() {
        Preferences.instance(context).clearBeaconMessagesSent();
    }

    public Evento evento() {
        return content.evento;
    }

    public Beacon findBeacon(String udid, int major, int minor) {
        // The UUID is compared ignoring case, and beacons without one never match.
        for (Beacon b : content.beacons)
            if (b.getUdid() != null && b.getUdid().equalsIgnoreCase(udid) && b.getMajor() == major && b.getMinor() == minor)
                return b;
        return null;
    }

    public List<Beacon> getBeacons() {
        return content.beacons;
    }

    public Funzione findFunzione(long id) {
        for (Funzione f : content.funzioni)
            if (f.getId() == id) return f;
        return null;
    }

    /**
     * The functions shown on the home screen, in their order.
     */
    public List<Funzione> findFunzioniHome() {
        List<Funzione> home = new ArrayList<>();
        for (Funzione f : content.funzioni)
            if (f.isHome()) home.add(f);
        // Ascending by getOrdine. The sort is stable, so equal values keep their download order.
        Collections.sort(home, Comparator.comparingLong(Funzione::getOrdine));
        return home;
    }

    /**
     * Looks an object type up by its type id in every function.
     */
    public TipoOggetto findTipoOggetto(long idTipoOggetto) {
        // When a type appears in several functions, the first function holding it wins.
        for (Funzione f : content.funzioni)
            for (TipoOggetto to : f.getTipiOggetto())
                if (to.getIdTipoOggetto() == idTipoOggetto) return to;
        return null;
    }

    /**
     * Looks an object up by its Id in every object type.
     */
    public Map<String, Object> findOggetto(long id) {
        for (Funzione f : content.funzioni)
            for (TipoOggetto to : f.getTipiOggetto())
                if (to.getOggetti() != null)
                    for (Map<String, Object> o : to.getOggetti())
                        if (Long.valueOf(id).equals(o.get("Id"))) return o;
        return null;
    }

    private TipoOggetto findTipoOggettoByBase(String tipoBase) {
        for (Funzione f : content.funzioni)
            for (TipoOggetto to : f.getTipiOggetto())
                if (tipoBase.equalsIgnoreCase(to.getTipoBaseTipoOggetto())) return to;
        return null;
    }

    public TipoOggetto findToHelpDesk() {
        return findTipoOggettoByBase("HelpDesk");
    }

    public TipoOggetto findToLeadRetrieval() {
        return findTipoOggettoByBase("LeadRetrieval");
    }

    public Appuntamento findAppuntamentoInAgenda(long id) {
        for (Appuntamento a : content.appuntamenti)
            if (a.getId() == id) return a;
        return null;
    }

    public SessioneCheckin findSessioneCheckin(long id) {
        for (SessioneCheckin s : content.sessioniCheckin)
            if (s.getId() == id) return s;
        return null;
    }

    public MatchTableAppointment findAppointmentMatchTable(long id) {
        for (MatchTableAppointment m : content.matchTableAppointments)
            if (m.Id == id) return m;
        return null;
    }

    public List<SessioneCheckin> getSessioniCheckin() {
        return content.sessioniCheckin;
    }

    public List<MyAgendaView> getMyAgendaView() {
        return myAgendaView;
    }

    public void setMyAgendaView(List<MyAgendaView> myAgendaView) {
        this.myAgendaView = myAgendaView;
    }
}
