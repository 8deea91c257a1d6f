package org.jalvera.tracktimer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as a device would, and calls its plugins as the app's JavaScript
 * does: through Capacitor's JavaScript interface, collecting every answer that the bridge sends back
 * to the WebView.
 */
public abstract class BridgeTestCase {
    protected Application app;
    private WebView webView;
    private MessageHandler messageHandler;
    private final List<JSONObject> answers = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId;

    @Before
    public void launchApp() {
        // A device has a WebView package; Capacitor's bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Android creates the manifest's providers before the first activity.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.jalvera.tracktimer.firebaseinitprovider");
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Sends a plugin call; returns the callback id that its answers carry. */
    protected String send(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++nextCallbackId);
        messageHandler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Calls a plugin method and waits for its first answer. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        String callbackId = send(pluginId, methodName, options);
        long deadline = System.currentTimeMillis() + 30_000L;
        List<JSONObject> found = answers(callbackId);
        while (found.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("No answer to call " + callbackId);
            }
            Thread.sleep(10L);
            found = answers(callbackId);
        }
        return found.get(0);
    }

    /** Subscribes to a plugin event; its events are the answers to the returned callback id. */
    protected String listen(String pluginId, String eventName) {
        return send(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** The answers to the callback id so far, after running what the main thread has queued. */
    protected List<JSONObject> answers(String callbackId) throws JSONException {
        runMainThread();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : answers) {
            if (callbackId.equals(answer.getString("callbackId"))) {
                found.add(answer);
            }
        }
        return found;
    }

    /** Runs what the main thread has queued, keeping each answer that it sends to the WebView. */
    protected void runMainThread() throws JSONException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (!mainLooper.isIdle()) {
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Each answer is a new script string, so identity tells a new one from the last.
            if (script != null && script != lastScript) {
                lastScript = script;
                answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        }
    }

    /** The message of a rejected call. */
    protected static String rejection(JSONObject answer) throws JSONException {
        return answer.getJSONObject("error").getString("message");
    }
}
