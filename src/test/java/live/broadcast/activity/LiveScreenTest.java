/*
 * Tests the live screen against LiveApp's backend and a bare local TCP listener as the stream
 * target. It covers header fields from the show data, the counter poll, praise, starting and
 * stopping the push with the calls it reports, retries when connections are refused, the effect of
 * losing the camera surface, and closing.
 */
package live.broadcast.activity;

import static live.broadcast.LiveApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenex.app.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import live.broadcast.LiveApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    private static final String VIEW = "/onlineShowRecordAPI/anon/onlineShowRecordView";
    private static final String PRAISE = "/onlineShowRecordAPI/auth/praise";
    private LiveApp app;
    private ServerSocket rtmpServer;

    @Before
    public void setUp() throws Exception {
        app = new LiveApp();
        // Port 0 picks a free port. The listener only accepts TCP and speaks no RTMP.
        rtmpServer = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        // accept gives up after 10 s instead of hanging the test.
        rtmpServer.setSoTimeout(10000);
        app.options.put("rtmpUrl", "rtmp://localhost:" + rtmpServer.getLocalPort() + "/live/7");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        rtmpServer.close();
    }

    private static String text(ExampleRtmpActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int icon(ExampleRtmpActivity screen) {
        // Compares the resource the start/stop icon was made from: the tests expect img_28 while
        // pushing and img_27 when stopped.
        return shadowOf(((ImageView) screen.findViewById(R.id.b_start_stop)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerShowsTheShopAndLoadsItsPicture() {
        ExampleRtmpActivity screen = app.openScreen();
        assertEquals("茶铺", text(screen, R.id.shop_name));
        assertEquals("杭州", text(screen, R.id.city_name));
        assertEquals("S01", text(screen, R.id.shop_code));
        assertEquals("3", text(screen, R.id.praise_time));
        assertEquals("4", text(screen, R.id.watch_men));
        // The shop src is sh|op.png, yet the request must be /img/shop.png; both images are
        // fetched from imgHost.
        waitFor(() -> app.asked("/img/shop.png") && app.asked("/img/bg.png"));
    }

    @Test
    public void countersFollowThePoll() {
        // Every query on VIEW gets this body, which replaces the 3 and 4 the header showed from
        // the intent.
        app.answers.put(VIEW, "{\"body\":{\"data\":{\"praiseTime\":\"12\",\"watchMen\":\"34\"}}}");
        ExampleRtmpActivity screen = app.openScreen();
        waitFor(() -> text(screen, R.id.watch_men).equals("34"));
        assertEquals("12", text(screen, R.id.praise_time));
        assertTrue(app.asked(VIEW + "?onlineShowHistoryId=7"));
        // leaving the app and coming back keeps the poll going
        app.screen.pause().stop().restart().resume();
        // A new answer after the restart is seen only if the screen still polls.
        app.answers.put(VIEW, "{\"body\":{\"data\":{\"praiseTime\":\"13\",\"watchMen\":\"35\"}}}");
        waitFor(() -> text(screen, R.id.watch_men).equals("35"));
    }

    @Test
    public void praiseShowsTheNewCountOrTheError() {
        ExampleRtmpActivity screen = app.openScreen();
        // The reply's count, 5, goes into praise_time, and the call carries the token and the show
        // id 7.
        app.answers.put(PRAISE, "{\"body\":{\"praise\":5}}");
        screen.findViewById(R.id.praise).performClick();
        waitFor(() -> text(screen, R.id.praise_time).equals("5"));
        assertTrue(app.asked(PRAISE + "?token=t0ken&onlineShowHistoryId=7"));

        // An error reply's msg is shown as an Android toast.
        app.answers.put(PRAISE, "{\"msg\":\"请先登录\"}");
        screen.findViewById(R.id.praise).performClick();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushConnectsAndStops() throws Exception {
        ExampleRtmpActivity screen = app.openScreen();
        screen.findViewById(R.id.b_start_stop).performClick();
        assertEquals(R.drawable.img_28, icon(screen));
        // The screen must open a TCP connection to the listener within the 10 s accept timeout,
        // and then report updateOnlineShow.
        try (Socket client = rtmpServer.accept()) {
            waitFor(() -> app.asked("/onlineShowRecordAPI/auth/updateOnlineShow?token=t0ken&onlineShowHistoryId=7"));
            screen.findViewById(R.id.b_start_stop).performClick();
            assertEquals(R.drawable.img_27, icon(screen));
            // read returns -1 only at end of stream, so stopping must have closed the connection.
            assertEquals(-1, client.getInputStream().read());
            waitFor(() -> app.asked("/onlineShowRecordAPI/auth/updateOnlineBolt?token=t0ken&onlineShowHistoryId=7"));
        }
    }

    @Test
    public void refusedPushRetriesThenStops() throws Exception {
        rtmpServer.close();
        ExampleRtmpActivity screen = app.openScreen();
        screen.findViewById(R.id.b_start_stop).performClick();
        waitFor(() -> "重新连接中".equals(ShadowToast.getTextOfLatestToast()));
        for (int retry = 0; retry < 10; retry++) {
            // Clearing first makes the wait below see only a toast from this round.
            ShadowToast.reset();
            // Each round moves the main looper's clock 5 s ahead and waits for the next toast, so
            // ten rounds cover 50 s of retries, after which the screen must report failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接失败"));
        assertEquals(R.drawable.img_27, icon(screen));
    }

    @Test
    public void losingTheSurfaceStopsStreamAndPreview() throws Exception {
        ExampleRtmpActivity screen = app.openScreen();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // A surface change, format 0 at 320×240, lets the camera preview start, so switching
        // cameras gives no error toast.
        holder.emitSurfaceChanged(0, 320, 240);
        screen.findViewById(R.id.switch_camera).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.b_start_stop).performClick();
        try (Socket client = rtmpServer.accept()) {
            waitFor(() -> app.asked("/onlineShowRecordAPI/auth/updateOnlineShow?token=t0ken&onlineShowHistoryId=7"));
            // Every registered callback hears of the destruction, as they would on a device.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
            // Losing the surface stops the push at once and reports updateOnlineBolt, and it stops
            // the camera too, as the switch's toast then shows.
            assertEquals(R.drawable.img_27, icon(screen));
            waitFor(() -> app.asked("/onlineShowRecordAPI/auth/updateOnlineBolt?token=t0ken&onlineShowHistoryId=7"));
            screen.findViewById(R.id.switch_camera).performClick();
            assertEquals("Camera is not running", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void closeEndsTheScreen() {
        ExampleRtmpActivity screen = app.openScreen();
        screen.findViewById(R.id.close_live).performClick();
        assertTrue(screen.isFinishing());
    }
}
