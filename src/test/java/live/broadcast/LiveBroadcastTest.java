/*
 * Checks LiveBroadcast's start action through the Cordova bridge. It covers the reply, the Config
 * values start sets, the intent for ExampleRtmpActivity, refusals for a missing option or an
 * unknown action, the wait for runtime permissions, and the code sent back when the operation
 * control ends the screen.
 */
package live.broadcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lanrenex.app.R;

import java.util.Iterator;

import live.broadcast.activity.ExampleRtmpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastTest {
    private LiveApp app;

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void startSetsConfigAndAsksForTheLiveScreen() throws Exception {
        app = new LiveApp();
        // exec's own answer must already be a success for callback LiveBroadcast1 carrying code
        // 200.
        assertTrue(app.start().endsWith("S11 LiveBroadcast1 {\"code\":\"200\"}"));
        assertEquals(app.options.getString("apiHost"), Config.apiHost);
        assertEquals("t0ken", Config.token);
        assertEquals("rtmp://localhost:1/live/7", Config.rtmpUrl);
        assertEquals(ExampleRtmpActivity.class.getName(), app.intent.getComponent().getClassName());
        assertEquals("room7", app.intent.getStringExtra("historyId"));
        assertEquals(app.options.getString("onlineShowRecordViewData"), app.intent.getStringExtra("onlineShowRecordViewData"));
    }

    @Test
    public void everyOptionIsRequiredAndUnknownActionsAreRefused() throws Exception {
        app = new LiveApp();
        CordovaPage page = new CordovaPage(true);
        // Each round renames one key to "x", so exactly that option is missing, and expects the
        // failure reply for the call.
        for (Iterator<String> keys = app.options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String options = app.options.toString().replace("\"" + key + "\"", "\"x\"");
            assertTrue(key, page.exec("LiveBroadcast", "start", "LiveBroadcast2", "[" + options + "]")
                    .contains("F08 LiveBroadcast2"));
        }
        // An action other than start is turned down with "Invalid action".
        assertTrue(page.exec("LiveBroadcast", "stop", "LiveBroadcast3", "[{}]").contains("F07 LiveBroadcast3 sInvalid action"));
        // None of the refused calls may start an activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionsTheStartWaitsForTheUsersAnswer() throws Exception {
        app = new LiveApp();
        CordovaPage page = null;
        // First a denied request, then a granted one, each on a fresh page without permissions.
        for (boolean granted : new boolean[]{false, true}) {
            page = new CordovaPage(false);
            assertFalse(page.exec("LiveBroadcast", "start", "LiveBroadcast4", "[" + app.options + "]").contains("200"));
            Intent asked = shadowOf(page.activity).getNextStartedActivity();
            // The only activity asked for is the system permission request; the live screen waits
            // for the user's answer.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
            assertNull(shadowOf(page.activity).getNextStartedActivity());
            int answer = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication())
                        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
            // The request code and permissions are taken from the recorded request, so the plug-in
            // can match the answer to it.
            page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
            // The outcome comes later, so it is read by poll and not from exec's reply.
            assertTrue(page.poll().contains(granted ? "S11 LiveBroadcast4 {\"code\":\"200\"}" : "F09 LiveBroadcast4 s"));
        }
        // After the granted round, the last page has started the live screen.
        assertEquals(ExampleRtmpActivity.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void operationHandsBackWith203() throws Exception {
        app = new LiveApp();
        ExampleRtmpActivity screen = app.openScreen();
        screen.findViewById(R.id.show_operation).performClick();
        assertTrue(screen.isFinishing());
        // The operation control ends the screen with result code 3. Once that is handed back to
        // the Cordova activity, the plug-in reports code 203 to the page.
        assertEquals(3, shadowOf(screen).getResultCode());
        shadowOf(app.page.activity).receiveResult(app.intent, 3, shadowOf(screen).getResultIntent());
        assertTrue(app.page.poll().endsWith("S11 LiveBroadcast1 {\"code\":\"203\"}"));
    }
}
