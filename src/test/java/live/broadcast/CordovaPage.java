/*
 * Drives Cordova's JavaScript bridge from a test. It starts MainActivity under Robolectric, finds
 * its WebView, and sends the bridge's prompt messages straight to the WebChromeClient. It keeps
 * the secret from the init prompt and puts it into every later exec and poll.
 */
package live.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.lanrenex.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of the web page that cordova.js would: opens the bridge and calls cordova.exec
 * through the prompt that Cordova's WebChromeClient answers.
 */
public class CordovaPage {
    public final MainActivity activity;
    private final WebView webView;
    private final String secret;

    public CordovaPage(boolean grantPermissions) {
        // Granted before the activity exists, so a plug-in's permission check already sees them.
        // With false, the request path runs instead.
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = findWebView(activity.findViewById(android.R.id.content));
        // gap_init returns the bridge secret, which every exec and poll must carry.
        secret = prompt("", "gap_init:0");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Searches depth first. The instanceof test in the loop condition ends the loop at once
        // for views that have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String prompt(String message, String defaultValue) {
        // The receiver does nothing. The answer is read back through getStringResult once the
        // client has confirmed it.
        JsPromptResult result = new JsPromptResult(done -> { });
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, webView.getUrl(), message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, service, action, args); returns what the plug-in sent back at once. */
    public String exec(String service, String action, String callbackId, String args) {
        // For example, secret 5 with LiveBroadcast, start and LiveBroadcast1 gives
        // gap:[5,"LiveBroadcast","start","LiveBroadcast1"], and args goes as the prompt message.
        return prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]");
    }

    /** What the plug-ins have sent back since the last poll. */
    public String poll() {
        return prompt("", "gap_poll:" + secret);
    }
}
