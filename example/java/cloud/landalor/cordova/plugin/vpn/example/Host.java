/*
 * Drives OpenVPNManager as a Cordova app on Android would, so that tests and the example can call
 * actions and watch what comes back. The constructor builds an activity that is attached but not
 * created, a CordovaInterfaceImpl with a counting thread pool, and a proxy web view, then
 * initialises the plugin. execute sends an action with a fresh callback id, and every PluginResult
 * the plugin sends reaches results through the proxy. Nothing on the Android side runs by itself:
 * await and settle feed started service intents to one Service and idle the main looper in a loop.
 * So after each execute a caller must await or settle before reading messages, the notification or
 * service().
 */
package cloud.landalor.cordova.plugin.vpn.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cloud.landalor.cordova.plugin.vpn.OpenVPN.Service;
import cloud.landalor.cordova.plugin.vpn.OpenVPNManager;
import cloud.landalor.cordova.plugin.vpn.stubs.ShadowVpnServiceBuilder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the host's part for the plugin under Robolectric. Cordova's: the app's activity, the
 * real CordovaInterfaceImpl around it, OpenVPNManager initialised as Cordova does, and callbacks
 * whose results are printed. Android's: every service intent that the plugin starts is delivered
 * to Service, and the main looper runs the listeners.
 */
public class Host {
    /**
     * A result sent to a callback: its id, status and message (null for a null message)
     */
    public record Result(String callbackId, String status, String message, boolean kept) {
    }

    public final Application application = RuntimeEnvironment.getApplication();
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final OpenVPNManager plugin = new OpenVPNManager();
    /**
     * A CopyOnWriteArrayList, because results may be added from the pool's threads while the test
     * thread streams over them in messages.
     */
    public final List<Result> results = new CopyOnWriteArrayList<>();

    /**
     * The web view's part that the plugin reaches: CallbackContext hands it each result
     */
    private final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
            CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                // Only sendPluginResult is recorded; every other web view method does nothing and
                // returns null.
                if (method.getName().equals("sendPluginResult")) {
                    PluginResult pluginResult = (PluginResult) args[0];
                    // The status number is mapped back to its enum name, so an OK result reads
                    // "OK" and an error reads "ERROR". args[1] is the callback id that
                    // CallbackContext passes along.
                    Result result = new Result((String) args[1], PluginResult.Status.values()[pluginResult.getStatus()].name(),
                            pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? null : pluginResult.getStrMessage(),
                            pluginResult.getKeepCallback());
                    results.add(result);
                    System.out.printf("callback %s: %s %s%n", result.callbackId(), result.status(), result.message());
                }
                return null;
            });

    /**
     * Counts the tasks handed to Cordova's pool that have not finished; settle waits for it to
     * reach zero.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Built from the first started intent and reused, so every later intent reaches the same
     * Service instance.
     */
    private ServiceController<Service> serviceController;
    /**
     * Source of the callback ids: the first call gets OpenVPN1, the next OpenVPN2.
     */
    private int callbacks;
    /**
     * Rises by one for each delivered intent, as the start ids the system gives do.
     */
    private int startId;

    /**
     * Registers the app's launcher activity and initialises the plugin as Cordova does
     */
    public Host() {
        // Registered as the app's launcher, so that the package manager resolves a MAIN/LAUNCHER
        // intent to this activity.
        ComponentName launcher = new ComponentName(application, AppCompatActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Attached, not created: AppCompat's onCreate looks up the app's resources, not built here
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // Cordova's own thread pool, counting the calls that are still running
        cordova = new CordovaInterfaceImpl(activity, new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // The count rises before the task is queued, so settle cannot see zero in the gap
                // between execute and the task starting.
                running.incrementAndGet();
                super.execute(command);
            }

            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                // afterExecute runs on the worker after the task ends, even when the task threw,
                // so each increment is matched by a decrement.
                running.decrementAndGet();
            }
        });
        // privateInitialize is the entry Cordova's PluginManager uses: it sets the plugin's
        // cordova, webView and preferences and then calls its initialize.
        plugin.privateInitialize("OpenVPN", cordova, webView, new CordovaPreferences());
        // Reset for each Host, so a test starts from ShadowVpnServiceBuilder's initial state
        // rather than what an earlier test left.
        ShadowVpnServiceBuilder.reset();
    }

    /**
     * Calls the plugin as cordova.exec does, with a new callback
     * @return the callback's id
     */
    public String execute(String action, Object... arguments) throws JSONException {
        String callbackId = String.format("OpenVPN%d", ++callbacks);
        // The arguments become the JSONArray the plugin reads: execute("connect", text) passes the
        // profile as its first element, and execute("connect") passes an empty array.
        plugin.execute(action, new JSONArray(Arrays.asList(arguments)), new CallbackContext(callbackId, webView));
        return callbackId;
    }

    /**
     * @return the messages sent to one callback, in order
     */
    public List<String> messages(String callbackId) {
        return results.stream().filter(result -> result.callbackId().equals(callbackId))
                .map(Result::message).collect(Collectors.toList());
    }

    /**
     * Runs the system's part (services started, main looper) until the condition holds
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains every intent started since the last pass. The first one also creates the
            // Service, and each is delivered through onStartCommand with flags 0.
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                if (serviceController == null) {
                    serviceController = Robolectric.buildService(Service.class, intent).create();
                }
                serviceController.withIntent(intent).startCommand(0, ++startId);
            }
            // Work posted to the main looper, such as Client's status writes and the listeners
            // that react to them, runs only here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds always returns.
            // Otherwise about 10 s of 10 ms rounds pass before this throws.
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Timed out waiting for the plugin");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the system's part until no call of the plugin is running and nothing is left to deliver
     */
    public void settle() throws InterruptedException {
        // All three must hold in the same pass: no pooled call running, no service intent left to
        // deliver, and an idle main looper.
        await(() -> running.get() == 0
                && shadowOf(application).peekNextStartedService() == null
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Waits for the VPN consent screen and answers it, as CordovaActivity hands on a result
     */
    public void answerConsent(int resultCode) throws InterruptedException {
        // A one-element array, because the lambda can assign only into an effectively final
        // holder.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        await(() -> (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // Only a granted answer changes the prepare result; a refusal leaves VpnService.prepare
        // returning what it returned before.
        if (resultCode == Activity.RESULT_OK) {
            // Once the user consents, the VPN is prepared.
            ShadowVpnService.setPrepareResult(null);
        }
        // The intent data is null, as the consent screen returns none. The request code is the one
        // the plugin used, so CordovaInterfaceImpl passes the result back to it.
        cordova.onActivityResult(request[0].requestCode, resultCode, null);
    }

    /**
     * @return the Service, or null when no intent reached it yet
     */
    public Service service() {
        return serviceController == null ? null : serviceController.get();
    }

    /**
     * Destroys the Service, as the system does when it stops it
     */
    public void destroyService() {
        // Needs an intent delivered first, since serviceController stays null until then.
        serviceController.destroy();
    }

    /**
     * @return the notification shown, or null
     */
    public Notification notification() {
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        // With several notifications, the last one in the list from ShadowNotificationManager is
        // returned.
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }
}
