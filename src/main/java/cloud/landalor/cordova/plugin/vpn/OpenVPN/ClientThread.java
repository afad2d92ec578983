/*
 * Connects the OpenVPN core's callbacks to the rest of the plugin. Events go to the owning Client,
 * and every tun_builder_* call is passed unchanged to the TunBuilder set from outside. The core
 * takes that TunBuilder's return value as acceptance or refusal. start runs connect on a new
 * thread, whose run logs how the session ended, and stop tells the core to end and then joins that
 * thread. setTunBuilder must be called before start, because the first tunnel callback
 * dereferences the builder.
 */
package cloud.landalor.cordova.plugin.vpn.OpenVPN;

import android.util.Log;

import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;
import net.openvpn.ovpn3.ClientAPI_Status;

/**
 * OpenVPN core client that runs its session on a thread of its own
 */
public class ClientThread extends ClientAPI_OpenVPNClient implements Runnable {
    private static final String TAG = ClientThread.class.getSimpleName();

    /**
     * Receiver of the tunnel calls of the OpenVPN core
     */
    public interface TunBuilder {
        /**
         * Mirrors the core's tun_builder_* callbacks one for one, so an object such as the Service
         * can take them without extending the core class.
         */
        boolean tun_builder_set_layer(int layer);

        boolean tun_builder_set_remote_address(String address, boolean ipv6);

        boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean ipv6, boolean net30);

        boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags);

        boolean tun_builder_add_route(String address, int prefix_length, boolean ipv6);

        boolean tun_builder_exclude_route(String address, int prefix_length, boolean ipv6);

        boolean tun_builder_add_dns_server(String address, boolean ipv6);

        boolean tun_builder_add_search_domain(String domain);

        boolean tun_builder_set_mtu(int mtu);

        boolean tun_builder_set_session_name(String name);

        /**
         * Returns the tunnel's file descriptor; the core treats a negative value as failure to
         * establish.
         */
        int tun_builder_establish();

        /**
         * disconnect is true for the final teardown and false when the session is about to
         * reconnect.
         */
        void tun_builder_teardown(boolean disconnect);
    }

    /**
     * Client that receives the events of the session
     */
    private final Client client;

    /**
     * Receiver of the tunnel calls
     */
    private TunBuilder tunBuilder;

    /**
     * Thread running the session
     */
    private Thread thread;

    /**
     * @param client client that receives the events of the session
     */
    public ClientThread(Client client) {
        // Client creates this object in its own field initialiser and receives its events, so the
        // two always exist as a pair.
        this.client = client;
    }

    /**
     * @param tunBuilder receiver of the tunnel calls
     */
    public void setTunBuilder(TunBuilder tunBuilder) {
        this.tunBuilder = tunBuilder;
    }

    /**
     * Starts the session on its own thread and returns at once
     */
    public void start() {
        // The thread is named after the class, ClientThread, which is what appears in logs and
        // thread dumps.
        this.thread = new Thread(this, TAG);
        this.thread.start();
    }

    /**
     * Runs the session until it is stopped or fails
     */
    @Override
    public void run() {
        // connect blocks here for the whole session and returns its final status only once the
        // core stops.
        ClientAPI_Status status = this.connect();
        if (status.getError()) {
            Log.e(TAG, String.format("Session ended: %s", status.getMessage()));
        } else {
            Log.i(TAG, "Session ended");
        }
    }

    /**
     * Ends the session and waits for its thread, unless called from that thread
     */
    @Override
    public void stop() {
        // The core is told to stop first, so its connect returns and the join below can end.
        super.stop();
        // Joining from the session thread itself, for instance from a callback running inside
        // connect, would wait forever. A stop before start has no thread to wait for.
        if (this.thread != null && this.thread != Thread.currentThread()) {
            try {
                this.thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed, so the caller still sees
                // it; stop then returns without waiting any longer.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void event(ClientAPI_Event event) {
        // Runs on the session thread; Client moves the status write onto the main looper.
        this.client.onEvent(event);
    }

    @Override
    public boolean tun_builder_set_layer(int layer) {
        // This and every delegate below assume that tunBuilder is set; the call and its return
        // value pass through unchanged.
        return this.tunBuilder.tun_builder_set_layer(layer);
    }

    @Override
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        return this.tunBuilder.tun_builder_set_remote_address(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean ipv6, boolean net30) {
        return this.tunBuilder.tun_builder_add_address(address, prefix_length, gateway, ipv6, net30);
    }

    @Override
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        return this.tunBuilder.tun_builder_reroute_gw(ipv4, ipv6, flags);
    }

    @Override
    public boolean tun_builder_add_route(String address, int prefix_length, boolean ipv6) {
        return this.tunBuilder.tun_builder_add_route(address, prefix_length, ipv6);
    }

    @Override
    public boolean tun_builder_exclude_route(String address, int prefix_length, boolean ipv6) {
        return this.tunBuilder.tun_builder_exclude_route(address, prefix_length, ipv6);
    }

    @Override
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        return this.tunBuilder.tun_builder_add_dns_server(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_search_domain(String domain) {
        return this.tunBuilder.tun_builder_add_search_domain(domain);
    }

    @Override
    public boolean tun_builder_set_mtu(int mtu) {
        return this.tunBuilder.tun_builder_set_mtu(mtu);
    }

    @Override
    public boolean tun_builder_set_session_name(String name) {
        return this.tunBuilder.tun_builder_set_session_name(name);
    }

    @Override
    public int tun_builder_establish() {
        return this.tunBuilder.tun_builder_establish();
    }

    @Override
    public void tun_builder_teardown(boolean disconnect) {
        this.tunBuilder.tun_builder_teardown(disconnect);
    }
}
