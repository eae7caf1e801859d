/*
 * Runs the plug-in's start path against a real backend. It reads stubs/options.json, fetches the
 * show's data from that backend's view endpoint, and passes both to LiveBroadcast start through
 * CordovaPage. It then builds the activity the plug-in asked for and prints its header fields,
 * chat rows and notices once a second for five seconds.
 */
package live.broadcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenex.app.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import live.broadcast.activity.ExampleRtmpActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's example (./start.sh): the host's part. Calls LiveBroadcast "start" with
 * stubs/options.json, as the web page would, then shows the live screen that the plug-in asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // The path is relative, so this must run from the directory that holds stubs/.
        JSONObject options = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/options.json")), StandardCharsets.UTF_8));
        // the web page hands on the show's data, as the backend gives it
        String view = options.getString("apiHost") + "/onlineShowRecordAPI/anon/onlineShowRecordView?onlineShowHistoryId="
                + options.getString("onlineShowHistoryId");
        // A blocking call on the test thread; an unreachable backend throws here and ends the
        // example.
        options.put("onlineShowRecordViewData", new OkHttpClient().newCall(new Request.Builder().url(view).build()).execute().body().string());
        CordovaPage page = new CordovaPage(true);
        System.out.println("LiveBroadcast sent back: " + page.exec("LiveBroadcast", "start", "LiveBroadcast1", "[" + options + "]"));
        ActivityController<ExampleRtmpActivity> controller = Robolectric.buildActivity(ExampleRtmpActivity.class,
                shadowOf(page.activity).getNextStartedActivityForResult().intent).setup();
        ExampleRtmpActivity screen = controller.get();
        for (int second = 1; second <= 5; second++) {
            // The real sleep lets background network work finish, and idle then runs what that
            // work posted to the main thread.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("--- live screen after " + second + " s");
            for (int id : new int[]{R.id.shop_name, R.id.city_name, R.id.shop_code, R.id.praise_time, R.id.watch_men}) {
                System.out.println(screen.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
            }
            // Every child of these two views must be a TextView, as the cast below requires.
            for (int parent : new int[]{R.id.recyclerView, R.id.toast_custom_parent}) {
                ViewGroup rows = screen.findViewById(parent);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    System.out.println(screen.getResources().getResourceEntryName(parent) + ": " + ((TextView) rows.getChildAt(i)).getText());
                }
            }
        }
        // Runs the screen's teardown before the test ends.
        controller.pause().stop().destroy();
    }
}
