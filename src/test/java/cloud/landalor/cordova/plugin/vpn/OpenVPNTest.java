/*
 * Tests OpenVPNManager and Service through Host under Robolectric, with ShadowVpnServiceBuilder
 * recording the tunnel that is built. Each test gets a fresh Host and reads example/sample.ovpn.
 * Variants of the profile are made by string replacement, so the tests depend on that file holding
 * lines such as remote, dev tun and tun-mtu 1400. A test calls execute and then blocks in await or
 * settle until a callback message or a state appears. tearDown destroys any Service left running,
 * so one test's session ends before the next test starts.
 */
package cloud.landalor.cordova.plugin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cloud.landalor.cordova.plugin.vpn.OpenVPN.Service;
import cloud.landalor.cordova.plugin.vpn.example.Host;
import cloud.landalor.cordova.plugin.vpn.stubs.ShadowVpnServiceBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class OpenVPNTest {
    private Host host;
    private String profile;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        profile = Files.readString(Path.of("example/sample.ovpn"));
    }

    @After
    public void tearDown() {
        // A test that never delivered an intent has no Service to destroy.
        if (host.service() != null) {
            host.destroyService();
        }
    }

    private SharedPreferences preferences() {
        return host.application.getSharedPreferences(Service.OPENVPN, Context.MODE_PRIVATE);
    }

    /**
     * Only the newest message counts, so a session that connected and then disconnected matches
     * DISCONNECTED, not CONNECTED.
     */
    private boolean last(String callbackId, String status) {
        List<String> messages = host.messages(callbackId);
        return !messages.isEmpty() && status.equals(messages.get(messages.size() - 1));
    }

    /** Connects with the VPN allowed and waits until the session is up or over. */
    private String connect(String profile) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String callbackId = host.execute("connect", profile);
        host.await(() -> last(callbackId, "CONNECTED") || last(callbackId, "DISCONNECTED"));
        return callbackId;
    }

    @Test
    public void connectBuildsTheTunnelAndSendsEveryStatusToTheOpenCallback() throws Exception {
        String callbackId = connect(profile);
        // The list must match exactly: a missing, repeated or reordered status fails, and all of
        // them arrive on the one connect callback.
        assertEquals(List.of("CONNECTING", "RESOLVE", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"), host.messages(callbackId));
        // Checks every result in the test, not only this callback's: each must keep its callback
        // open.
        assertEquals(List.of(true), host.results.stream().map(Host.Result::kept).distinct().toList());
        // Follows sample.ovpn: its netmasks become /24 and /0 prefixes, and the tunnel lists
        // com.android.vending as its one disallowed application.
        assertEquals("addresses=[10.8.0.2/24] routes=[192.168.10.0/24, 0.0.0.0/0] dns=[10.8.0.1] domains=[corp.example.com]"
                + " mtu=1400 session=vpn.example.com disallowed=[com.android.vending]", ShadowVpnServiceBuilder.getEstablished().toString());
    }

    @Test
    public void consentStartsTheServiceOnlyWhenGranted() throws Exception {
        host.execute("connect", profile);
        // A refusal must leave no Service created, which is checked only after everything has
        // settled.
        host.answerConsent(Activity.RESULT_CANCELED);
        host.settle();
        assertNull(host.service());

        String callbackId = host.execute("connect", profile);
        host.answerConsent(Activity.RESULT_OK);
        host.await(() -> last(callbackId, "CONNECTED"));

        // Revoked: the interface is refused and the session ends.
        ShadowVpnService.setPrepareResult(new Intent());
        // Called on the Service directly, as the core would call it; with the permission now
        // revoked, the callback's last status must become DISCONNECTED.
        host.service().tun_builder_teardown(false);
        host.await(() -> last(callbackId, "DISCONNECTED"));
    }

    @Test
    public void disconnectStopsTheClientAndRemovesTheNotification() throws Exception {
        connect(profile);
        String callbackId = host.execute("disconnect");
        host.await(() -> last(callbackId, "DISCONNECTED"));
        assertNull(host.notification());
        // isRunning is static, so it reflects the Service class as a whole, not only
        // host.service().
        assertFalse(Service.isRunning());
    }

    @Test
    public void getStatusSendsNullWhenNoneIsStored() throws Exception {
        String callbackId = host.execute("getStatus");
        host.settle();
        // singletonList is used because List.of rejects null. With nothing stored, getStatus must
        // send exactly one null message.
        assertEquals(Collections.singletonList(null), host.messages(callbackId));
    }

    @Test
    public void pauseHoldsStatusesAndResumeSendsTheCurrentOnce() throws Exception {
        String paused = host.execute("pause");
        host.settle();
        // Written straight to the preferences, as Client.onEvent would write it, while paused; the
        // pause callback must receive nothing.
        preferences().edit().putString(Service.OPENVPN_STATUS, "CONNECTED").commit();
        assertEquals(List.of(), host.messages(paused));

        String resumed = host.execute("resume");
        host.settle();
        // On resume, the stored status is sent once, on the resume callback.
        assertEquals(List.of("CONNECTED"), host.messages(resumed));
    }

    @Test
    public void notificationShowsTheStatusReadablyAndItsActionDisconnects() throws Exception {
        String callbackId = connect(profile);
        // The notification is read right after this write with no await, so the write must update
        // the notification synchronously.
        preferences().edit().putString(Service.OPENVPN_STATUS, "ASSIGN_IP").commit();
        Notification notification = host.notification();
        // The status name is shown in readable form: ASSIGN_IP becomes "Assign IP".
        assertEquals("VPN (Assign IP)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disconnect", notification.actions[0].title.toString());

        // Sending the action's PendingIntent has its effect only once await delivers what it
        // started and idles the looper.
        notification.actions[0].actionIntent.send();
        host.await(() -> last(callbackId, "DISCONNECTED") && host.notification() == null);
    }

    @Test
    public void rejectedProfilesDisconnectWithoutNotification() throws Exception {
        // Two rejections. Commenting out remote leaves the profile with no server, and the
        // appended auth-user-pass line asks for credentials. That line becomes a directive of its
        // own only if sample.ovpn ends with a newline.
        for (String rejected : List.of(profile.replace("remote", "#remote"), profile + "auth-user-pass\n")) {
            // Cleared on each round, so each profile starts with no stored status.
            preferences().edit().remove(Service.OPENVPN_STATUS).commit();
            String callbackId = connect(rejected);
            // DISCONNECTED alone: a refused profile must send neither CONNECTING nor any core
            // event.
            assertEquals(List.of("DISCONNECTED"), host.messages(callbackId));
            assertNull(host.notification());
            assertFalse(Service.isRunning());
        }
    }

    @Test
    public void connectWithoutProfileSendsAnErrorAndStartsNothing() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // No profile is given, so the arguments array is empty.
        host.execute("connect");
        host.settle();
        // results.get(0) is the first result from any callback, and here there was only one call.
        assertEquals("ERROR", host.results.get(0).status());
        assertNull(host.service());
    }

    @Test
    public void onlyLayer3IsAcceptedAndMtuIs1500UnlessSet() throws Exception {
        // dev tap asks for layer 2, which must be refused, so no tunnel is recorded.
        String callbackId = connect(profile.replace("dev tun", "dev tap"));
        assertFalse(host.messages(callbackId).contains("CONNECTED"));
        assertNull(ShadowVpnServiceBuilder.getEstablished());

        // With the tun-mtu line removed, the tunnel's mtu must fall back to 1500.
        connect(profile.replace("tun-mtu 1400", ""));
        assertEquals(1500, ShadowVpnServiceBuilder.getEstablished().mtu);
    }

    @Test
    public void teardownWithoutDisconnectReconnectsAndRevokeOrDestroyDisconnects() throws Exception {
        String callbackId = connect(profile);
        // A teardown not marked as a disconnect must bring the session back, which shows as a
        // second CONNECTED on the same callback.
        host.service().tun_builder_teardown(false);
        host.await(() -> Collections.frequency(host.messages(callbackId), "CONNECTED") == 2);
        // onRevoke is what Android calls when the VPN permission is taken back; it must end the
        // session.
        host.service().onRevoke();
        host.await(() -> last(callbackId, "DISCONNECTED"));

        // The session reconnects once more and reaches a third CONNECTED, and then destroying the
        // Service must end it for good.
        host.service().tun_builder_teardown(false);
        host.await(() -> Collections.frequency(host.messages(callbackId), "CONNECTED") == 3);
        host.destroyService();
        host.await(() -> last(callbackId, "DISCONNECTED"));
        assertFalse(Service.isRunning());
    }
}
