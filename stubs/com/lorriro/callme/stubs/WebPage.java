package com.lorriro.callme.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.MessageHandler;
import com.lorriro.callme.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web page, the larger program that calls this plugin: it launches
 * MainActivity, posts plugin calls through Capacitor's androidBridge interface as Capacitor's
 * JavaScript does, and keeps every reply and event that Capacitor sends back to the page.
 */
public class WebPage {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    public final ActivityController<MainActivity> app;
    private final MessageHandler androidBridge;
    private int lastCallbackId;
    private int drained;

    public WebPage() {
        messages.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The page's calls arrive on the test thread, unlike Capacitor's JavaScript, which calls
        // this interface from the WebView.
        androidBridge = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    static void fromNative(String script) {
        // Other scripts Capacitor evaluates are ignored; a real page would run them.
        if (!script.startsWith(FROM_NATIVE)) return;
        try {
            messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        } catch (JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    /** Posts a call of a HuwoGlasses method, as the page's JavaScript does, and returns its callbackId. */
    public String post(String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"HuwoGlasses\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Listens to a plugin event, once Capacitor holds the listener; its events come back under the returned callbackId. */
    public String listen(String event) {
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        settle();
        return id;
    }

    /** Waits, without running the main looper, until Capacitor's plugin thread has handled every call posted so far. */
    public void settle() {
        CountDownLatch done = new CountDownLatch(1);
        app.get().getBridge().execute(done::countDown);
        try {
            // After 5 s it returns anyway, without telling the caller.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Calls a method and waits for its reply: {success, data} or {success:false, error}. */
    public JSONObject call(String method, String options) {
        return reply(post(method, options));
    }

    public JSONObject reply(String callbackId) {
        for (int i = 0; i < 300; i++) {
            List<JSONObject> found = received(callbackId);
            if (!found.isEmpty()) return found.get(0);
            sleep();
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    /** Every message received so far under this callbackId (the events of a listener). */
    public List<JSONObject> received(String callbackId) {
        idle(Duration.ZERO);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            if (callbackId.equals(m.optString("callbackId"))) out.add(m);
        }
        return out;
    }

    /** The messages that came in since the last call of this method. */
    public List<JSONObject> drain() {
        List<JSONObject> out = new ArrayList<>(messages.subList(drained, messages.size()));
        drained += out.size();
        return out;
    }

    /** Lets time pass on the main looper; work on Capacitor's plugin thread gets a moment too. */
    public void idle(Duration time) {
        sleep();
        shadowOf(getMainLooper()).idleFor(time);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
