/*
 * Runs the app against a local MockWebServer, and options holds start arguments that point every
 * host at it. start opens a Cordova page and calls the plug-in. openScreen also builds the screen
 * from the intent the plug-in asked for, and close tears both down. waitFor is how tests let the
 * main looper and the background threads catch up.
 */
package live.broadcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import live.broadcast.activity.ExampleRtmpActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Cordova runs it, with MockWebServer as the backend: answers maps a path to its body,
 * requests lists every path and query asked for, delays holds the path and query of a reply that
 * comes late, in ms.
 */
public class LiveApp {
    public final MockWebServer backend = new MockWebServer();
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    public final JSONObject options = new JSONObject();
    public CordovaPage page;
    public Intent intent;
    public ActivityController<ExampleRtmpActivity> screen;

    public LiveApp() throws IOException, JSONException {
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Logged with its query before the lookup, so asked() can match the exact path and
                // query.
                requests.add(request.getPath());
                // Looked up by path alone, so every query on one path gets the same body. delays,
                // by contrast, are keyed by path plus query.
                String body = answers.get(request.getRequestUrl().encodedPath());
                // A path with no answer gets 404. The delay applies only to bodies that are
                // served.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body)
                        .setBodyDelay(delays.getOrDefault(request.getPath(), 0L), TimeUnit.MILLISECONDS);
            }
        });
        backend.start();
        String host = backend.url("/").toString();
        options.put("apiHost", host.substring(0, host.length() - 1))
                .put("imgHost", host + "img/")
                .put("token", "t0ken")
                .put("rtmpUrl", "rtmp://localhost:1/live/7")
                .put("bgUrl", "bg.png")
                .put("onlineShowHistoryId", "7")
                .put("historyId", "room7")
                .put("onlineShowRecordViewData", "{\"body\":{\"data\":{\"onlineShowTitle\":\"t\",\"praiseTime\":\"3\","
                        + "\"onlineShowImg\":\"i\",\"onlineShowURL\":\"u\",\"watchMen\":\"4\",\"shop\":{\"shopName\":\"茶铺\","
                        + "\"cityName\":\"杭州\",\"shopCode\":\"S01\",\"src\":\"sh|op.png\"}}}}")
                .put("userID", "anchor")
                .put("nickName", "主播")
                .put("notice", "欢迎");
    }

    /** Calls LiveBroadcast "start" with options and keeps the intent that it asked to start. */
    public String start() {
        // The permissions are granted, so the plug-in goes straight to starting the screen.
        page = new CordovaPage(true);
        String sent = page.exec("LiveBroadcast", "start", "LiveBroadcast1", "[" + options + "]");
        // The plug-in starts the screen for a result. This call takes that entry off Robolectric's
        // queue of started activities.
        intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        return sent;
    }

    public ExampleRtmpActivity openScreen() {
        start();
        // setup() takes the screen through create, start and resume with the plug-in's intent.
        screen = Robolectric.buildActivity(ExampleRtmpActivity.class, intent).setup();
        return screen.get();
    }

    public void close() throws IOException {
        if (screen != null) {
            // Runs the screen's teardown while the backend is still answering.
            screen.pause().stop().destroy();
        }
        backend.shutdown();
    }

    public boolean asked(String pathAndQuery) {
        return requests.contains(pathAndQuery);
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs queued main-thread work before the check, such as the results that
            // network threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once 10 s of wall-clock time have passed without the condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the network and server threads time, which idling the
                // looper alone does not.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
