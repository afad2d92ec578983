package cloud.landalor.cordova.plugin.vpn.OpenVPN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Service used to start a OpenVPN Tunnel
 */
public class Service extends VpnService implements ClientThread.TunBuilder, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = Service.class.getSimpleName();

    public static final String OPENVPN = "cloud.landalor.cordova.plugin.vpn.OpenVPN";
    public static final String OPENVPN_STATUS = OPENVPN + ".STATUS";
    public static final String OPENVPN_CONFIGURATION = OPENVPN + ".CONFIGURATION";

    public static final String OPENVPN_CONNECT = OPENVPN + ".CONNECT";
    public static final String OPENVPN_DISCONNECT = OPENVPN + ".DISCONNECT";

    private static final String NOTIFICATION_CHANNEL_ID = "cloud.landalor.cordova.plugin.vpn.notification";

    /**
     * flag to check if the service is running
     */
    private static volatile boolean isRunning = false;

    /**
     * Builder used to start the VPN connection
     */
    private Builder builder;

    /**
     * OpenVPN Client
     */
    private Client client;

    /**
     * OpenVPN Configuration used for the VPN connection
     */
    private String configurationContent;

    /**
     * Static variables to help with the notification
     */
    private static volatile Notification.Builder notificationBuilder = null;
    private static volatile int notificationId = 0;

    /**
     * Getter to tell if the service is running
     * @return boolean if the service is running
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Private method to connect the OpenVPN Service
     * @param configurationContent OpenVPN Configuration as a String
     */
    private void connect(String configurationContent) {
        // The flag is set before the client is built; a failed connect() or disconnect() clears it.
        this.isRunning = true;
        this.configurationContent = configurationContent;
        // A fresh Builder is needed before client.connect(), because every tun_builder_* callback
        // writes into this.builder.
        this.builder = new Builder();
        try {
            Log.i(TAG, "OpenVPN Client: creating...");
            this.client = new Client(this.configurationContent);
            this.client.setTunBuilder(this);
            this.client.setApplicationContext(this.getApplicationContext());
            Log.i(TAG, "OpenVPN Client: created");
            Log.i(TAG, "OpenVPN Client: connecting...");

            // The listener is registered before the CONNECTING write, so that write reaches
            // onSharedPreferenceChanged and shows the foreground notification.
            SharedPreferences sharedPreferences = this.getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            this.updateOpenVpnStatus("CONNECTING");

            this.client.connect();
        } catch (Client.ConfigurationException | Client.CredentialsUnspecifiedException e) {
            Log.e(TAG, String.format("Unable to connect: %s", e.getMessage()));
            // The status is written before hideNotification(). If the listener is already
            // registered, this write shows a DISCONNECTED notification, which the next call then
            // removes.
            this.updateOpenVpnStatus("DISCONNECTED");
            this.hideNotification();
            this.isRunning = false;
        }
    }

    /**
     * Private method to disconnect the OpenVPN Service
     */
    private void disconnect() {
        // Unregister first, so the DISCONNECTED write below does not show the notification again.
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        this.hideNotification();
        if (this.client == null) {
            Log.i(TAG, "OpenVPN Client: already disconnected");
            this.updateOpenVpnStatus("DISCONNECTED");
        } else {
            Log.i(TAG, "OpenVPN Client: disconnecting...");
            this.client.stop();
            Log.i(TAG, "OpenVPN Client: disconnected");
            this.client.showStats();

            // The configuration content is kept, so reconnect() can reuse it after this
            // disconnect.
            this.client = null;
            this.builder = null;

            this.isRunning = false;
        }
    }

    /**
     * Private method to reconnect the OpenVPN Service
     * In use when the tunnel is torn down without a disconnect
     */
    private void reconnect() {
        // This reconnects with the configuration stored by the last connect(); a new Builder and
        // Client are created.
        this.disconnect();
        this.connect(this.configurationContent);
    }

    /**
     * Passthrough of the updateOpenVpnStatus function
     */
    private void updateOpenVpnStatus() {
        this.updateOpenVpnStatus(null);
    }

    /**
     * Private method to update the status of the open vpn connection in the saved Shared Preferences
     * @param openVpnStatus new status
     */
    private void updateOpenVpnStatus(String openVpnStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Removing the key makes getString return null in the listener, so no notification is
        // shown for it.
        if (openVpnStatus == null) {
            sharedPreferencesEditor.remove(OPENVPN_STATUS);
        } else {
            sharedPreferencesEditor.putString(OPENVPN_STATUS, openVpnStatus);
        }
        // commit() writes synchronously, so the status is stored before this method returns.
        sharedPreferencesEditor.commit();
    }

    /**
     * Private method to show the VPN notification
     * @param openVpnStatus string of the current open vpn status
     */
    private void showNotification(String openVpnStatus) {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is rebuilt only after hideNotification() resets it. The channel, intent and
        // Disconnect action are then set up once per visible notification.
        if (notificationBuilder == null) {
            Context ctx = this.getApplicationContext();
            String packageName = ctx.getPackageName();
            Intent openAppIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            // The id stays 0 below Android 8.0. From 8.0 it is the channel's hash code.
            notificationId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // FOR ANDROID 8.0 AND HIGHER
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", importance);
                notificationChannel.setDescription("Connection Active");
                // Register the channel with the system
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                notificationId = notificationChannel.hashCode();
            }
            Intent disconnectIntent = new Intent(this, Service.class);
            disconnectIntent.setAction(OPENVPN_DISCONNECT);
            // The Disconnect action sends OPENVPN_DISCONNECT back to onStartCommand.
            PendingIntent pendingDisconnectIntent = PendingIntent.getService(this, 0, disconnectIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(android.R.drawable.ic_media_pause, "Disconnect", pendingDisconnectIntent);
        }
        // For example, status "Connecting" gives the title "VPN (Connecting)".
        notificationBuilder.setContentTitle(String.format("VPN (%s)", openVpnStatus));
        Notification vpnNotification = notificationBuilder.build();
        notificationManager.notify(notificationId, vpnNotification);
        // This is called on every status change, and it updates the same foreground notification
        // id.
        this.startForeground(notificationId, vpnNotification);
    }

    /**
     * Private method to hide the VPN notification
     */
    private void hideNotification() {
        this.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll() removes every notification of this app, not only the VPN one.
        notificationManager.cancelAll();
        notificationBuilder = null;
        notificationId = 0;
    }

    /**
     * Private method to retrieve an instance of the SharedPreferences
     * @return SharedPreferences
     */
    private SharedPreferences getSharedPreferences() {
        // The preferences file shares its name with the OPENVPN prefix used for the status key.
        return this.getApplicationContext().getSharedPreferences(OPENVPN, MODE_PRIVATE);
    }

    /**
     * Override of onStartCommand to start to connect the OpenVPN Service
     * @param intent intent carrying either the disconnect action or the configuration
     * @param flags start flags
     * @param startId start id
     * @return START_STICKY once connected, otherwise START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
       // A null intent, such as a sticky restart, falls through and is handled as a missing
       // configuration.
       if (intent != null && OPENVPN_DISCONNECT.equals(intent.getAction())) {
           this.disconnect();
        } else {
            String openVpnConfigurationContent = intent != null ? intent.getStringExtra(OPENVPN_CONFIGURATION) : null;
            if (openVpnConfigurationContent == null) {
                Log.e(TAG, "Did not receive an OpenVPN Configuration");
                this.updateOpenVpnStatus("DISCONNECTED");
            } else {
                this.connect(openVpnConfigurationContent);
                // START_STICKY is returned whenever a configuration arrived, even if connect()
                // failed.
                result = START_STICKY;
            }
        }
        return result;
    }

    /**
     * Override of onDestroy to disconnect the OpenVPN Service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect() also runs when the client is already null; it then only clears the listener
        // and notification and writes DISCONNECTED.
        this.disconnect();
    }

    /**
     * Override of onRevoke to disconnect the OpenVPN Service
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        this.disconnect();
    }

    /**
     * Listens for changes in the SharedPreferences
     * @param sharedPreferences SharedPreferences where the key is changed
     * @param key key that has changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This fires for any key in the file, not only OPENVPN_STATUS. Only non-null string values
        // change the notification.
        String status = sharedPreferences.getString(key, null);
        if (status != null) {
            // Below API 24 the raw status is shown unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Streams are only available from API 24
                // Each underscore-separated part is lowercased and then capitalised, and "ip"
                // becomes "IP". For example, "GET_IP" becomes "Get IP". Every part must be
                // non-empty, because substring(0, 1) is taken.
                String capitalizedStatus = Arrays
                        .stream(status.split("_"))
                        .map(String::toLowerCase)
                        .map(statePart -> {
                            if (statePart.equals("ip")) {
                                return "IP";
                            } else {
                                return statePart.substring(0, 1).toUpperCase() + statePart.substring(1);
                            }
                        })
                        .collect(Collectors.joining(" "));
                this.showNotification(capitalizedStatus);
            } else {
                this.showNotification(status);
            }
        }
    }

    /**
     * Method to set the layer of the tunnel
     * @param layer tunnel layer, only layer 3 is supported
     * @return if successful returns true, if unsuccessful returns false
     */
    @Override
    public boolean tun_builder_set_layer(int layer) {
        Log.d(TAG, String.format("tun_builder_set_layer: layer: %d", layer));
        // Only layer 3 (IP packets) is accepted. Any other layer returns false to the client.
        return layer==3;
    }

    /**
     * Method to set the remote address of the connection
     * @param address remote address
     * @param ipv6 boolean to tell if the remote address is ipv6
     * @return if successful returns true, if unsuccessful returns false
     */
    @Override
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_set_remote_address: address: %s", address));
        Log.d(TAG, String.format("tun_builder_set_remote_address: ipv6: %b", ipv6));

        Log.d(TAG, "tun_builder_set_remote_address: Not Yet Implemented");

        // This default of 1500 is overwritten if tun_builder_set_mtu is called afterwards.
        this.builder.setMtu(1500);
        return true;
    }

    /**
     * Method to add an address/network interface to the VPN Connection
     * @param address interface address
     * @param prefix_length mask of the address (/32, /24, /16, /8)
     * @param gateway gateway of the network interface
     * @param ipv6 boolean to tell if the address is ipv6
     * @param net30 net30 flag, only logged
     * @return always true
     */
    @Override
    public boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean ipv6, boolean net30) {
        Log.d(TAG, String.format("tun_builder_add_address: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_address: prefix_length: %d", prefix_length));
        Log.d(TAG, String.format("tun_builder_add_address: gateway: %s", gateway));
        Log.d(TAG, String.format("tun_builder_add_address: ipv6: %b", ipv6));
        Log.d(TAG, String.format("tun_builder_add_address: net30: %b", net30));

        // Only address and prefix reach the builder. The gateway, ipv6 and net30 values are only
        // logged.
        this.builder.addAddress(address, prefix_length);
        return true;
    }

    /**
     * Method to reroute the gateway of the VPN Connection
     * @param ipv4 boolean to reroute ipv4 gateways
     * @param ipv6 boolean to reroute ipv6 gateways
     * @param flags flags how the rerouting should be done, only logged
     * @return always true
     */
    @Override
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        Log.d(TAG, String.format("tun_builder_reroute_gw: ipv4: %b", ipv4));
        Log.d(TAG, String.format("tun_builder_reroute_gw: ipv6: %b", ipv6));
        Log.d(TAG, String.format("tun_builder_reroute_gw: flags: %d", flags));

        if (ipv4) {
            // A prefix of 0 makes this a default route, so all IPv4 traffic goes into the tunnel.
            this.builder.addRoute("0.0.0.0", 0);
        }
        if (ipv6) {
            // The IPv6 default route "::/0" sends all IPv6 traffic into the tunnel.
            this.builder.addRoute("::", 0);
        }
        return true;
    }

    /**
     * Method to add routes to the VPN Connection
     * @param address route address
     * @param prefix_length route prefix length
     * @param ipv6 boolean to tell if this is done for ipv6
     * @return if successful returns true, if unsuccessful returns false
     */
    @Override
    public boolean tun_builder_add_route(String address, int prefix_length, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_add_route: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_route: prefix_length: %d", prefix_length));
        Log.d(TAG, String.format("tun_builder_add_route: ipv6: %b", ipv6));

        // The ipv6 flag is only logged, and the address alone decides the route family.
        this.builder.addRoute(address, prefix_length);
        return true;
    }

    /**
     * Method to block routes to the VPN Connection
     * @param address route address
     * @param prefix_length route prefix length
     * @param ipv6 boolean to tell if this is done for ipv6
     * @return if successful returns true, if unsuccessful returns false
     */
    @Override
    public boolean tun_builder_exclude_route(String address, int prefix_length, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_exclude_route: address: %s", address));
        Log.d(TAG, String.format("tun_builder_exclude_route: prefix_length: %d", prefix_length));
        Log.d(TAG, String.format("tun_builder_exclude_route: ipv6: %b", ipv6));

        // This returns true without excluding anything, so the route stays inside the tunnel.
        Log.d(TAG, "tun_builder_exclude_route: Not Yet Implemented");
        return true;
    }

    /**
     * Method to add dns server to the VPN Connection
     * @param address dns server address
     * @param ipv6 boolean to tell if this is done for ipv6
     * @return if successful returns true, if unsuccessful returns false
     */
    @Override
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_add_dns_server: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_dns_server: ipv6: %b", ipv6));

        this.builder.addDnsServer(address);
        return true;
    }

    @Override
    public boolean tun_builder_add_search_domain(String domain) {
        Log.d(TAG, String.format("tun_builder_add_search_domain: domain: %s", domain));

        this.builder.addSearchDomain(domain);
        return true;
    }

    @Override
    public boolean tun_builder_set_mtu(int mtu) {
        Log.d(TAG, String.format("tun_builder_set_mtu: mtu: %d", mtu));

        this.builder.setMtu(mtu);
        return true;
    }

    @Override
    public boolean tun_builder_set_session_name(String name) {
        Log.d(TAG, String.format("tun_builder_set_session_name: name: %s", name));

        this.builder.setSession(name);
        return true;
    }

    /**
     * Method to establish VPN Connection
     * @return file descriptor of the VPN tun interface, or -1 when none was established
     */
    @Override
    public int tun_builder_establish() {
        Log.d(TAG, "tun_builder_establish");
        // Packages listed here bypass the tunnel. A package that is not installed is logged and
        // skipped.
        String[] blackList = {
                "com.android.vending"
        };
        for (String applicationName : blackList) {
            try {
                Log.d(TAG, String.format("Blacklisting '%s' from the VPN Service", applicationName));
                this.builder.addDisallowedApplication(applicationName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, String.format("Cannot blacklist '%s' from the VPN Service: %s", applicationName, e.getMessage()));
            }
        }
        ParcelFileDescriptor tunInterface = null;
        try {
            // establish() returns null when the VPN permission is missing or revoked.
            tunInterface = this.builder.establish();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, String.format("Cannot establish VPN interface: %s", e.getMessage()));
            this.updateOpenVpnStatus("DISCONNECTED");
        }
        // Without an interface, -1 tells the core that the tunnel could not be set up.
        if (tunInterface == null) {
            return -1;
        }
        // detachFd() hands ownership of the descriptor to the caller, so the ParcelFileDescriptor
        // will not close it.
        return tunInterface.detachFd();
    }

    /**
     * Method to teardown the tun file descriptor of the VPN connection
     * @param disconnect boolean to tell if the tunnel has been disconnected
     */
    @Override
    public void tun_builder_teardown(boolean disconnect) {
        Log.d(TAG, String.format("tun_builder_teardown: disconnect: %b", disconnect));
        // A teardown that is not a disconnect restarts the tunnel with the stored configuration.
        if (!disconnect) {
            this.reconnect();
        }
    }
}
