/*
 * Stand-in for the OpenVPN 3 core's Java binding (a native C++ engine that no registry serves):
 * what the core found in a profile. Only the members that the plugin calls.
 */
package net.openvpn.ovpn3;

public class ClientAPI_EvalConfig {
    private final boolean error;
    private final String message;
    private final boolean autologin;

    ClientAPI_EvalConfig(boolean error, String message, boolean autologin) {
        this.error = error;
        this.message = message;
        this.autologin = autologin;
    }

    public boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public boolean getAutologin() {
        return autologin;
    }
}
