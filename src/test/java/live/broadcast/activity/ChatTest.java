/*
 * Tests the live screen's chat against a local prosody. startProsody registers the anchor and
 * viewer accounts and waits for port 5222. Each test opens the screen in its own room, and a
 * second Smack connection joins as the viewer to send messages and to be announced. The visible
 * outcome is rows in recyclerView and notices in toast_custom_parent.
 */
package live.broadcast.activity;

import static live.broadcast.LiveApp.waitFor;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.app.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import live.broadcast.LiveApp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;

/** The live screen's chat room on Debian's prosody, which these tests start and stop. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String CONFIG = "stubs/prosody.cfg.lua";
    private static Process prosody;
    private LiveApp app;
    private XMPPTCPConnection viewer;

    @BeforeClass
    public static void startProsody() throws Exception {
        new File("target/prosody").mkdirs();
        for (String user : new String[]{"anchor", "viewer"}) {
            // Registers each account on host localhost with password 123456 and waits for each
            // registration before the server starts.
            new ProcessBuilder("prosodyctl", "--config", CONFIG, "register", user, "localhost", "123456")
                    .inheritIO().start().waitFor();
        }
        // -F keeps prosody in the foreground, so this Process is the server itself and destroy in
        // stopProsody stops it.
        prosody = new ProcessBuilder("prosody", "--config", CONFIG, "-F").inheritIO().start();
        // Probes the port every 100 ms and gives up after 100 tries, about 10 s; each probe socket
        // is closed at once.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", 5222)) {
                return;
            } catch (IOException e) {
                assertTrue("prosody did not start", i < 100);
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopProsody() throws Exception {
        prosody.destroy();
        prosody.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        app = new LiveApp();
        // Built here but connected only in joinAsViewer, once the anchor is in the room. It sets
        // no port and no TLS.
        viewer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getByName("localhost"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
    }

    @After
    public void tearDown() throws Exception {
        viewer.disconnect();
        app.close();
    }

    /**
     * Matches the whole text of direct TextView children only.
     */
    private static boolean shows(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the screen in room, waits until the anchor is in it, then joins it as the viewer. */
    private MultiUserChat joinAsViewer(ExampleRtmpActivity screen, String room) throws Exception {
        ViewGroup toasts = screen.findViewById(R.id.toast_custom_parent);
        // The anchor's nickName option is 主播, so this notice shows that the screen has joined, and
        // the viewer never joins ahead of the anchor.
        waitFor(() -> shows(toasts, "主播\t来了"));
        viewer.connect().login("viewer", "123456");
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(viewer)
                .getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.localhost"));
        chat.join(Resourcepart.from("观众"));
        return chat;
    }

    @Test
    public void noticeFirstThenRoomMessages() throws Exception {
        // Each test uses its own room, so nothing left in a room by another test on the same
        // server can show up.
        app.options.put("historyId", "chat1");
        ExampleRtmpActivity screen = app.openScreen();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // Before anyone speaks, the notice option is the first and only row.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("公告:欢迎", ((TextView) rows.getChildAt(0)).getText().toString());
        // leaving the app and coming back keeps the room
        app.screen.pause().stop().restart().resume();
        // The markup is sent as plain text and must appear unchanged after the sender's nickname.
        joinAsViewer(screen, "chat1").sendMessage("<i>你好</i>");
        waitFor(() -> shows(rows, "观众:<i>你好</i>"));
        // the room's subject, from the bare room address, is no row
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void arrivalsAreAnnounced() throws Exception {
        app.options.put("historyId", "chat2");
        ExampleRtmpActivity screen = app.openScreen();
        joinAsViewer(screen, "chat2");
        waitFor(() -> shows(screen.findViewById(R.id.toast_custom_parent), "观众\t来了"));
    }
}
