/*
 * Connects JavaScript calls to an Android VPN service. execute maps each action name to a private
 * method and runs it on Cordova's thread pool. Connecting may first ask for VPN consent, then
 * starts the service with the configuration through onActivityResult. Status goes back to
 * JavaScript when the listener forwards changes in a private SharedPreferences file; pause and
 * resume remove and re-add that listener.
 */
package cloud.landalor.cordova.plugin.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cloud.landalor.cordova.plugin.vpn.OpenVPN.Service;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenVPNManager extends CordovaPlugin implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = OpenVPNManager.class.getSimpleName();

    private static final String SHARED_PREFERENCES_NAME = "cloud.landalor.cordova.plugin.vpn.OpenVPN";

    private static final String INTENT_EXTRA_CONFIGURATION = "cloud.landalor.cordova.plugin.vpn.OpenVPN.CONFIGURATION";

    private static final String ACTION_CONNECT = "cloud.landalor.cordova.plugin.vpn.OpenVPN.CONNECT";

    private static final String ACTION_DISCONNECT = "cloud.landalor.cordova.plugin.vpn.OpenVPN.DISCONNECT";

    private static final String OPENVPN_PREFERENCE_STATUS = "cloud.landalor.cordova.plugin.vpn.OpenVPN.STATUS";

    private static final int REQUEST_VPN_PERMISSION = 0;

    private CallbackContext callbackContext;

    private String openVpnConfiguration;

    @Override
    protected void pluginInitialize() {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        final Runnable runnable;

        // Overwritten on every call, so later status updates go to the callback of the most recent
        // action.
        this.callbackContext = callbackContext;

        switch (action) {
            case "resume":
                runnable = this::resume;
                break;
            case "pause":
                runnable = this::pause;
                break;
            case "connect":
                runnable = () -> connect(data);
                break;
            case "disconnect":
                runnable = this::disconnect;
                break;
            case "getStatus":
                runnable = this::getStatus;
                break;
            default:
                return false;
        }

        // Work runs off the calling thread; execute returns true at once and replies come later
        // through the callback.
        cordova.getThreadPool().execute(runnable);

        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // A null intent makes it fall back to the configuration saved in connect before the
        // consent screen opened; the direct path in connect passes it as an extra instead.
        String configuration = data == null ? openVpnConfiguration : data.getStringExtra(INTENT_EXTRA_CONFIGURATION);

        // Any other result, such as a declined consent, starts nothing and sends no reply.
        if (result == Activity.RESULT_OK) {
            Intent intent = getServiceIntent();
            intent.putExtra(INTENT_EXTRA_CONFIGURATION, configuration);

            cordova.getActivity().startService(intent.setAction(ACTION_CONNECT));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reads whichever key changed, so a change to any key in this file is forwarded; a removed
        // key yields null.
        String openVpnConnectionStatus = sharedPreferences.getString(key, null);

        Log.d(TAG, String.format("[R] %s", openVpnConnectionStatus));

        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, openVpnConnectionStatus);
        // Keeping the callback lets the same JavaScript callback receive every later status
        // update.
        pluginResult.setKeepCallback(true);

        callbackContext.sendPluginResult(pluginResult);
    }

    private SharedPreferences getSharedPreferences() {
        return cordova.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Intent getServiceIntent() {
        return new Intent(cordova.getActivity(), Service.class);
    }

    private void resume() {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        getStatus();
    }

    private void pause() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void connect(JSONArray arguments) {
        String openVpnConfiguration = null;

        try {
            // A missing or unreadable first argument reports an error and starts nothing.
            openVpnConfiguration = arguments.getString(0);
        } catch (JSONException exception) {
            callbackContext.error(exception.getMessage());
            return;
        }

        // A non-null intent has to be launched for its result; with null, onActivityResult is
        // called directly with RESULT_OK.
        Intent intent = Service.prepare(cordova.getActivity());

        if (intent != null) {
            this.openVpnConfiguration = openVpnConfiguration;

            // Must be registered before startActivityForResult so the result is routed back to
            // this plugin.
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, REQUEST_VPN_PERMISSION);
        } else {
            intent = new Intent();
            intent.putExtra(INTENT_EXTRA_CONFIGURATION, openVpnConfiguration);

            onActivityResult(REQUEST_VPN_PERMISSION, Activity.RESULT_OK, intent);
        }
    }

    private void disconnect() {
        cordova.getActivity().startService(getServiceIntent().setAction(ACTION_DISCONNECT));
    }

    private void getStatus() {
        // Sends the current stored status through the same path the listener uses.
        onSharedPreferenceChanged(getSharedPreferences(), OPENVPN_PREFERENCE_STATUS);
    }
}
