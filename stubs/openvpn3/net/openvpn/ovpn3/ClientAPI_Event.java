/*
 * Stand-in for the OpenVPN 3 core's Java binding (a native C++ engine that no registry serves):
 * an event of a session. Only the members that the plugin calls.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Event {
    private final boolean error;
    private final String name;
    private final String info;

    ClientAPI_Event(boolean error, String name, String info) {
        this.error = error;
        this.name = name;
        this.info = info;
    }

    public boolean getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}
