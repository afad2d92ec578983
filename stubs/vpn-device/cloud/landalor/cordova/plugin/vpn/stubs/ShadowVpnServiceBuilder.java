/*
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder. On the JVM the real
 * Builder cannot parse addresses or look up packages and establishes no interface; this one keeps
 * what the tunnel was given and hands back a descriptor from establish().
 */
package cloud.landalor.cordova.plugin.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Addresses, prefix lengths, MTUs and package names are all recorded as given, whereas the
 * platform Builder throws IllegalArgumentException for a bad address or a non-positive MTU, and
 * NameNotFoundException for a package that is not installed.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<ParcelFileDescriptor> OPEN_DESCRIPTORS = new ArrayList<>();
    private static ShadowVpnServiceBuilder established;

    @RealObject
    private VpnService.Builder builder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public String session;

    /** @return the builder of the last interface established, or null */
    public static ShadowVpnServiceBuilder getEstablished() {
        return established;
    }

    /** Forgets the last interface: Robolectric resets no static state of a shadow outside its own. */
    public static void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    /**
     * @return one end of a pipe standing in for the tun interface, kept open as the core owns it,
     * or null when the VPN is not prepared (consent missing or revoked)
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        established = this;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        OPEN_DESCRIPTORS.addAll(List.of(pipe));
        // Here detachFd returns the descriptor while this object still owns it, unlike
        // ParcelFileDescriptor, whose detachFd hands the descriptor off so that this object no
        // longer closes it.
        return new ParcelFileDescriptor(pipe[0]) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }

    @Override
    public String toString() {
        return String.format("addresses=%s routes=%s dns=%s domains=%s mtu=%d session=%s disallowed=%s",
                addresses, routes, dnsServers, searchDomains, mtu, session, disallowedApplications);
    }
}
