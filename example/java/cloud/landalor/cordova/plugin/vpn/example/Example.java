/*
 * Runs the plugin once from start to end under Robolectric. It reads a profile file and grants the
 * VPN, then calls connect through Host and waits until the connect callback has received CONNECTED
 * or DISCONNECTED. It then prints the notification title and the tunnel that
 * ShadowVpnServiceBuilder recorded. Last, it disconnects, settles, prints the notification again
 * and waits for the one reply to getStatus.
 */
package cloud.landalor.cordova.plugin.vpn.example;

import android.app.Notification;

import cloud.landalor.cordova.plugin.vpn.stubs.ShadowVpnServiceBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: connects with the profile named by the system property "profile", with the VPN
 * already allowed, and prints what the app's JavaScript and the user would see; then
 * disconnects and asks for the status. Run by: mvn -q test -Dtest=Example [-Dprofile=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class Example {
    @Test
    public void run() throws Exception {
        Path profile = Path.of(System.getProperty("profile", "example/sample.ovpn"));
        System.out.printf("Profile: %s%n", profile);
        Host host = new Host();
        // A null prepare result makes the VPN count as already allowed, so connect does not wait
        // for a consent screen that nothing here answers.
        ShadowVpnService.setPrepareResult(null);

        String connect = host.execute("connect", Files.readString(profile));
        host.await(() -> {
            List<String> messages = host.messages(connect);
            return messages.contains("CONNECTED") || messages.contains("DISCONNECTED");
        });
        Notification notification = host.notification();
        System.out.printf("Notification: %s%n", notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE));
        System.out.printf("Tunnel: %s%n", ShadowVpnServiceBuilder.getEstablished());

        host.execute("disconnect");
        host.settle();
        // The whole object is printed, not its title, because after disconnect it is expected to
        // be null; a notification left over would print through its toString.
        System.out.printf("Notification: %s%n", host.notification());

        String getStatus = host.execute("getStatus");
        host.await(() -> !host.messages(getStatus).isEmpty());
    }
}
