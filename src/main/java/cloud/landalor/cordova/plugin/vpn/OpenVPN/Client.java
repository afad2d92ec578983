/*
 * Runs one OpenVPN core session for a profile. The constructor evaluates the profile and refuses
 * it when the core reports an error or the profile needs credentials. setTunBuilder and
 * setApplicationContext must be called before connect, which runs the session on a ClientThread.
 * Each event the core reports comes back through onEvent, which logs it and writes its name to the
 * shared preferences under Service.OPENVPN_STATUS.
 */
package cloud.landalor.cordova.plugin.vpn.OpenVPN;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_EvalConfig;
import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_TransportStats;

/**
 * OpenVPN Client for one profile, which stores every event of its session as the status
 */
public class Client {
    private static final String TAG = Client.class.getSimpleName();

    /**
     * Thrown when the OpenVPN core rejects the profile
     */
    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the profile needs a username and password, which cannot be given
     */
    public static class CredentialsUnspecifiedException extends Exception {
        public CredentialsUnspecifiedException(String message) {
            super(message);
        }
    }

    /**
     * Core client running the session
     */
    private final ClientThread clientThread = new ClientThread(this);

    /**
     * Context through which the status is stored
     */
    private Context applicationContext;

    /**
     * Evaluates the profile with the OpenVPN core
     * @param configurationContent OpenVPN Configuration as a String
     * @throws ConfigurationException if the core rejects the profile
     * @throws CredentialsUnspecifiedException if the profile needs a username and password
     */
    public Client(String configurationContent) throws ConfigurationException, CredentialsUnspecifiedException {
        // The profile text is passed whole; the core does all of the parsing.
        ClientAPI_Config config = new ClientAPI_Config();
        config.setContent(configurationContent);
        ClientAPI_EvalConfig evalConfig = this.clientThread.eval_config(config);
        // The error check comes first, so a profile that is both invalid and needs credentials
        // throws ConfigurationException with the core's message.
        if (evalConfig.getError()) {
            throw new ConfigurationException(evalConfig.getMessage());
        }
        // Autologin false means the profile asks for a username and password, for example through
        // an auth-user-pass line, and this client has no way to supply them.
        if (!evalConfig.getAutologin()) {
            throw new CredentialsUnspecifiedException("The profile needs a username and password");
        }
    }

    public void setTunBuilder(ClientThread.TunBuilder tunBuilder) {
        this.clientThread.setTunBuilder(tunBuilder);
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Starts the session on its own thread and returns at once
     */
    public void connect() {
        // setTunBuilder and setApplicationContext must have been called first: the session's
        // tunnel callbacks use the builder, and its events use the context.
        this.clientThread.start();
    }

    /**
     * Ends the session
     */
    public void stop() {
        // Blocks until the session thread ends, unless it is called from that thread, as
        // ClientThread.stop does.
        this.clientThread.stop();
    }

    /**
     * Logs the transport stats of the session
     */
    public void showStats() {
        ClientAPI_TransportStats stats = this.clientThread.transport_stats();
        Log.i(TAG, String.format("Bytes in: %d, bytes out: %d", stats.getBytesIn(), stats.getBytesOut()));
    }

    /**
     * Stores the event's name as the status. The write is made on the main thread, as the
     * listeners run there, so that each listener reads the status it was called for.
     * @param event event of the session
     */
    void onEvent(ClientAPI_Event event) {
        if (event.getError()) {
            Log.e(TAG, String.format("Event: %s %s", event.getName(), event.getInfo()));
        } else {
            Log.i(TAG, String.format("Event: %s %s", event.getName(), event.getInfo()));
        }
        // A new Handler posts each event to the main looper, so writes happen in the order the
        // events came. commit makes the write synchronous within that task, so each status is
        // stored before the next event's task runs.
        new Handler(this.applicationContext.getMainLooper()).post(() -> this.applicationContext
                .getSharedPreferences(Service.OPENVPN, Context.MODE_PRIVATE)
                .edit()
                .putString(Service.OPENVPN_STATUS, event.getName())
                .commit());
    }
}
