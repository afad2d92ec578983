/*
 * Stand-in for the OpenVPN 3 core's Java binding (a native C++ engine that no registry serves):
 * the bytes a session carried. Only the members that the plugin calls.
 */
package net.openvpn.ovpn3;

public class ClientAPI_TransportStats {
    private final long bytesIn;
    private final long bytesOut;

    ClientAPI_TransportStats(long bytesIn, long bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }
}
