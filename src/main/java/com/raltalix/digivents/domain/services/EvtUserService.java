/*
 * Manages the signed-in user's session. Login goes through the user gateway, then writes the
 * credentials, groups, ids, dates and full user object into shared application data, registers the
 * user id with the push provider and records a login statistic. Later calls read and rewrite that
 * same full user: the chat toggle and the profile save, which merges the server's answer into it.
 * Other methods refresh the local user repository by id or by full export, and clear the session
 * on logout. Each asynchronous overload runs its synchronous twin on a new thread and reports to a
 * handler or callback on that thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.gateways.EvtUserGateway;
import com.raltalix.digivents.gateways.ExportGateway;
import com.raltalix.digivents.repositories.EvtUserRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserService extends DomainService<EvtUser>
{
    public EvtUserService(Context context)
    {
        super(EvtUser.class, context);
    }

    /**
     * Connectivity is checked before the gateway is called. The session is written only after the
     * gateway returns a user, so a login that throws leaves the stored session as it was.
     */
    public EvtUser login(String usr, String pwd, String udid, final boolean autologin) throws Exception
    {
        IoUtils.checkInternetConnection(getApplicationContext());
        final EvtUser evtUser = EvtUserGateway.instance(getApplicationContext()).login( usr, pwd, udid );

        getDigiventsContext().getApplicationData().LOGGED = true;
        // The autologin flag goes with the groups. Logout clears them with both true and false.
        getDigiventsContext().getApplicationData().GROUPS( evtUser.getGroups(), autologin );
        getDigiventsContext().getApplicationData().USER( usr );
        getDigiventsContext().getApplicationData().PASSWORD( pwd );
        getDigiventsContext().getApplicationData().ID_USER( evtUser.getId());
        getDigiventsContext().getApplicationData().USER_SCAD_PWD(evtUser.getDataScadenzaPassword());
        getDigiventsContext().getApplicationData().USER_CESS(evtUser.getDataCessazioneUtente());

        // The full user stored here is the object that enableChat and save later read back and
        // update.
        getDigiventsContext().getApplicationData().USER_FULL( evtUser );

        getDigiventsContext().getPushProvider().getPushParams().setUserId( evtUser.getId() );

        // Records a USERLOGIN statistic, with zero for both numeric arguments and UNKNOWN as the
        // second type.
        Statistica stat  = new Statistica( getDigiventsContext(), 0L, StatsManager.StatsType.USERLOGIN, 0L, StatsManager.StatsType.UNKNOWN );
        StatsManager.getInstance().addStats(stat);

        return evtUser;
    }

    /**
     * Either notifySuccess or notifyError fires, then notifyComplete always fires in finally. All
     * three run on the worker thread, not the caller's.
     */
    public void login(final String usr, final String pwd, final String udid, final boolean autologin, final TaskCompleteHandler<EvtUser> handler) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    handler.notifySuccess( login(usr, pwd, udid, autologin) );
                } catch ( Exception e ) {
                    handler.notifyError( e );
                } finally {
                    handler.notifyComplete();
                }
            }
        }).start();
    }

    /**
     * Replaces the repository's data with the gateway result and saves it. The callback then gets
     * the first user, or null when the list is null or empty. On any exception it gets only
     * notifyError, never notifyComplete.
     */
    public void find(final long id, final AsyncCallback<EvtUser> callback) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    final List<EvtUser> users = EvtUserGateway.instance(getApplicationContext()).get(String.valueOf(id));
                    EvtUserRepository.instance(getDigiventsContext()).setData(users);
                    EvtUserRepository.instance(getDigiventsContext()).save();

                    if(users == null || users.isEmpty()) {
                        callback.notifyComplete(null);
                    } else {
                        callback.notifyComplete(users.get(0));
                    }

                } catch ( Exception e ) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Throws the download_error text when offline. With no stored full user it changes nothing but
     * still returns true.
     */
    public boolean enableChat(boolean value) throws Exception
    {
        if (!IoUtils.isNetworkConnected(getApplicationContext())) throw new Exception(getApplicationContext().getString(R.string.download_error));
        final EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
        if(user != null) {
            // The push provider is updated before the local flag. If that call throws, the stored
            // user keeps its old chat value.
            getDigiventsContext().getPushProvider().setChatStatus(user.getId(), value);
            user.setChat(value);
            getDigiventsContext().getApplicationData().USER_FULL(user);
        }
        return true;
    }

    /**
     * The callback gets back the requested value, not a value read from the server.
     */
    public void enableChat(boolean value, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    enableChat( value );
                    callback.notifyComplete( value );
                } catch ( Exception e ) {
                    callback.notifyError( e );
                }
            }
        }).start();
    }

    /**
     * Follows the same notifySuccess or notifyError, then notifyComplete, order as the
     * asynchronous login.
     */
    public void save(final EvtUser evtUser, final TaskCompleteHandler<EvtUser> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    callback.notifySuccess(save(evtUser));
                }
                catch (Exception e)
                {
                    callback.notifyError(e);
                }
                finally
                {
                    callback.notifyComplete();
                }
            }
        }).start();
    }

    /**
     * Saves the profile with the stored auth cookie. Returns null without throwing when the server
     * gives no result for any error other than an insecure password, or answers with no body.
     */
    public EvtUser save(EvtUser evtUser) throws Exception
    {
        final String authCookie = getDigiventsContext().getPrefHelper().authCookie();
        ServiceResponse<EvtUser> response = ServiceFactory.getServiceForUserSave().saveUser(authCookie, evtUser).execute().body();
        // A non-success status gives no body.
        if (response == null) return null;

        // The prefix test is case-insensitive. The error carries semicolon-separated key=value
        // rules after the prefix, so segment 0 is skipped. For example, "Insecure
        // password;minl=8;punct=1" gives the insecure_password text, then the minl text plus " 8",
        // then the punct text.
        if (response.result == null && response.error != null && response.error.toUpperCase().startsWith("INSECURE PASSWORD"))
        {
            String[] segments = response.error.split(";");
            String message = getDigiventsContext().getString(R.string.insecure_password);

            for (int r = 1;r <segments.length; r++)
            {
                String[] rule = segments[r].split("=");

                // Unknown keys add nothing. Flag rules add their text only when the value is "1".
                if (rule[0].equalsIgnoreCase("minl"))
                {
                    message += getDigiventsContext().getString(R.string.minl)+" "+rule[1];
                }
                else if (rule[0].equalsIgnoreCase("punct") && rule[1].equalsIgnoreCase("1"))
                {
                    message += getDigiventsContext().getString(R.string.punct);
                }
                else if (rule[0].equalsIgnoreCase("lowerupper") && rule[1].equalsIgnoreCase("1"))
                {
                    message += getDigiventsContext().getString(R.string.lowerupper);
                }
                else if (rule[0].equalsIgnoreCase("lettersnumbers") && rule[1].equalsIgnoreCase("1"))
                {
                    message += getDigiventsContext().getString(R.string.lettersnumbers);
                }
                else if (rule[0].equalsIgnoreCase("noweak") && rule[1].equalsIgnoreCase("1"))
                {
                    message += getDigiventsContext().getString(R.string.noweak);
                }
            }

            // The composed message becomes the exception text, so asynchronous callers see it
            // through notifyError.
            throw new Exception(message);
        }

        if (response.result != null)
        {
            EvtUser fullUser = getDigiventsContext().getApplicationData().USER_FULL();

            // Only the profile fields are copied onto the stored user. Fields not listed, such as
            // the chat flag, keep their stored values. With no stored user, the response object
            // itself is stored.
            if (fullUser != null)
            {
                fullUser.setUser(response.result.getUser());
                fullUser.setPass(response.result.getPass());
                fullUser.setNome(response.result.getNome());
                fullUser.setCognome(response.result.getCognome());
                fullUser.setAzienda(response.result.getAzienda());
                fullUser.setRuolo(response.result.getRuolo());
                fullUser.setEmail(response.result.getEmail());
                fullUser.setInstagram(response.result.getInstagram());
                fullUser.setTwitter(response.result.getTwitter());
                fullUser.setLinkedin(response.result.getLinkedin());
                fullUser.setFacebook(response.result.getFacebook());
            }
            else fullUser = response.result;

            // User name, password and id are taken from the response, so changed credentials
            // replace the ones saved at login.
            getDigiventsContext().getApplicationData().LOGGED = true;
            getDigiventsContext().getApplicationData().USER(response.result.getUser());
            getDigiventsContext().getApplicationData().PASSWORD(response.result.getPass());
            getDigiventsContext().getApplicationData().ID_USER( response.result.getId() );
            getDigiventsContext().getApplicationData().USER_FULL(fullUser);
        }

        return response.result;
    }

    /**
     * Online, it exports every user with the stored auth cookie sent as the Cookie header. It
     * clears the repository before setting and saving the new list. Offline, it loads the saved
     * copy instead. The casts require the application context to be Digivents.
     */
    public static void download(Context context) throws Exception {
        EvtUserRepository repository = EvtUserRepository.instance( ((Digivents)context.getApplicationContext()) );
        if(IoUtils.isNetworkConnected(context)) {

            final String authCookie = ((Digivents)context.getApplicationContext()).getPrefHelper().authCookie();
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", authCookie);

            final List users = ExportGateway.export( ((Digivents)context.getApplicationContext()), EvtUser.class, headers, null );
            repository.clear();
            repository.setData(users);
            repository.save();
        } else {
            repository.load();
        }
    }

    /**
     * Both group variants are cleared, matching the two autologin values that login can store.
     */
    public static void logout(Digivents digiventsContext) {
        ApplicationData_V2 appData = digiventsContext.getApplicationData();
        appData.LOGGED = false;
        appData.GROUPS( null, true );
        appData.GROUPS( null, false );
        appData.USER( null );
        appData.ID_USER( null );
        appData.USER_CESS( null );
        appData.USER_SCAD_PWD( null );
        appData.PASSWORD(null);
        appData.BEACONLOGOUT();
        appData.USER_FULL( null );
    }
}
