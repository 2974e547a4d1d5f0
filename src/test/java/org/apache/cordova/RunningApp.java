/*
 * Field initializers run before the constructor, so the activity and bridge object exist when the
 * handshake runs; its secret is then presented on every call.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import edu.syvedor.ges.MainActivity;

import org.robolectric.Robolectric;

/**
 * Test helper: starts MainActivity under Robolectric and reaches its plugins as the app's
 * JavaScript does, through the Cordova bridge: the gap_init prompt, then _cordovaNative.
 */
public class RunningApp {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final WebView webView = (WebView) activity.appView.getView();
    public final PluginManager pluginManager = activity.appView.getPluginManager();
    /**
     * Cordova registers its bridge object with the web view under this name.
     */
    private final ExposedJsApi js = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    private final int secret;

    public RunningApp() {
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // A prompt beginning with gap_init makes Cordova start the bridge and return the secret as
        // the prompt result.
        webView.getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** cordova.exec(service, action, []) as JavaScript calls it; returns the messages sent back at once. */
    public String exec(String service, String action) throws Exception {
        // Always uses callback id cb1 and an empty argument array.
        return js.exec(secret, service, action, "cb1", "[]");
    }

    /** The messages queued for JavaScript since, as its polling fetches them. */
    public String messages() throws Exception {
        // Idling the main looper first runs posted work, such as plugin replies, so it reaches the
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
        return js.retrieveJsMessages(secret, false);
    }
}
