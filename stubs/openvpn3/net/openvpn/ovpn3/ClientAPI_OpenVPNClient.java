/*
 * Stand-in for the OpenVPN 3 core's Java binding (a native C++ engine that no registry serves):
 * the client, whose callbacks (event, tun_builder_*) a subclass implements. It reads the profile
 * for real but reaches no server: it drives the tunnel from the profile's own lines, where a
 * server would push them, and carries no packets. Only the members that the plugin calls.
 */
package net.openvpn.ovpn3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class ClientAPI_OpenVPNClient {
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** The profile's directives, each split into words; inline blocks such as <ca> are left out. */
    private final List<String[]> directives = new ArrayList<>();

    private String[] remote;

    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        String block = null;
        for (String line : config.getContent().split("\n")) {
            line = line.trim();
            if (block != null) {
                block = line.equals("</" + block + ">") ? null : block;
            } else if (line.matches("<[a-z-]+>")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] words = line.split("\\s+");
                directives.add(words);
                if (remote == null && words[0].equals("remote") && words.length > 1) {
                    remote = words;
                }
            }
        }
        if (remote == null) {
            return new ClientAPI_EvalConfig(true, "ERR_PROFILE_OPTION: option 'remote' not found", false);
        }
        boolean autologin = directives.stream().noneMatch(words -> words[0].equals("auth-user-pass"));
        return new ClientAPI_EvalConfig(false, "", autologin);
    }

    /** Runs the session: blocks until stop() is called or the tunnel cannot be set up. */
    public ClientAPI_Status connect() {
        String host = remote[1];
        event(new ClientAPI_Event(false, "RESOLVE", host));
        event(new ClientAPI_Event(false, "GET_CONFIG", host));
        event(new ClientAPI_Event(false, "ASSIGN_IP", first("ifconfig")));
        String refused = buildTunnel(host);
        if (refused != null) {
            event(new ClientAPI_Event(true, "TUN_SETUP_FAILED", refused));
            event(new ClientAPI_Event(false, "DISCONNECTED", host));
            return new ClientAPI_Status(true, refused);
        }
        event(new ClientAPI_Event(false, "CONNECTED", first("remote")));
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tun_builder_teardown(true);
        event(new ClientAPI_Event(false, "DISCONNECTED", host));
        return new ClientAPI_Status(false, "");
    }

    /**
     * Hands the profile's tunnel settings to the tun_builder_* callbacks.
     * @return the directive whose call was refused, or null when the tunnel is established
     */
    private String buildTunnel(String host) {
        String dev = first("dev");
        if (!tun_builder_set_layer(dev.startsWith("tap") ? 2 : 3)) {
            return "dev " + dev;
        }
        if (!tun_builder_set_remote_address(host, host.contains(":"))) {
            return "remote " + host;
        }
        for (String[] words : directives) {
            List<String> flags = Arrays.asList(words);
            boolean accepted = switch (words[0]) {
                case "ifconfig" -> tun_builder_add_address(words[1], prefixLength(words[2]), "", false, false);
                case "redirect-gateway" -> tun_builder_reroute_gw(!flags.contains("!ipv4"), flags.contains("ipv6"), 0);
                case "route" -> flags.contains("net_gateway")
                        ? tun_builder_exclude_route(words[1], prefixLength(words[2]), false)
                        : tun_builder_add_route(words[1], prefixLength(words.length > 2 ? words[2] : "255.255.255.255"), false);
                case "dhcp-option" -> words[1].equals("DNS") ? tun_builder_add_dns_server(words[2], words[2].contains(":"))
                        : !words[1].equals("DOMAIN") || tun_builder_add_search_domain(words[2]);
                case "tun-mtu" -> tun_builder_set_mtu(Integer.parseInt(words[1]));
                default -> true;
            };
            if (!accepted) {
                return String.join(" ", words);
            }
        }
        if (!tun_builder_set_session_name(host)) {
            return "session " + host;
        }
        return tun_builder_establish() < 0 ? "establish" : null;
    }

    /** @return the words after the first directive of that name, or "" when there is none */
    private String first(String name) {
        return directives.stream().filter(words -> words[0].equals(name)).findFirst()
                .map(words -> String.join(" ", Arrays.asList(words).subList(1, words.length))).orElse("");
    }

    private static int prefixLength(String netmask) {
        return Arrays.stream(netmask.split("\\.")).mapToInt(part -> Integer.bitCount(Integer.parseInt(part))).sum();
    }

    public void stop() {
        stopped.countDown();
    }

    /** The stand-in carries no packets, so nothing has passed. */
    public ClientAPI_TransportStats transport_stats() {
        return new ClientAPI_TransportStats(0, 0);
    }

    public abstract void event(ClientAPI_Event event);

    public abstract boolean tun_builder_set_layer(int layer);

    public abstract boolean tun_builder_set_remote_address(String address, boolean ipv6);

    public abstract boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean ipv6, boolean net30);

    public abstract boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags);

    public abstract boolean tun_builder_add_route(String address, int prefix_length, boolean ipv6);

    public abstract boolean tun_builder_exclude_route(String address, int prefix_length, boolean ipv6);

    public abstract boolean tun_builder_add_dns_server(String address, boolean ipv6);

    public abstract boolean tun_builder_add_search_domain(String domain);

    public abstract boolean tun_builder_set_mtu(int mtu);

    public abstract boolean tun_builder_set_session_name(String name);

    public abstract int tun_builder_establish();

    public abstract void tun_builder_teardown(boolean disconnect);
}
