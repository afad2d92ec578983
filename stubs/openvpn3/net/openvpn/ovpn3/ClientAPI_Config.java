/*
 * Stand-in for the OpenVPN 3 core's Java binding (a native C++ engine that no registry serves):
 * the configuration handed to the core. Only the members that the plugin calls.
 */
package net.openvpn.ovpn3;

public class ClientAPI_Config {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
