/*
 * Wraps the chat connection of the live screen. Calls go in order init, login, then
 * joinTheChatRoom, and disconnect ends the session.
 */
package live.broadcast.xmpp;

import android.content.Context;

import java.io.IOException;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;

/**
 * The chat room connection of the live screen.
 */
public interface ILightningCore {
    /** Connects to the chat server at Config.xmppHost. */
    void init(Context context) throws IOException, InterruptedException, XMPPException, SmackException;

    /**
     * Authenticates on the connection that init opened, so it must follow init.
     */
    void login(String userName, String password) throws IOException, InterruptedException, XMPPException, SmackException;

    /** Joins room roomName as nickName; room messages and members' presences go to the listeners. */
    void joinTheChatRoom(String roomName, String nickName, MessageListener messageListener, PresenceListener presenceListener)
            throws IOException, InterruptedException, XMPPException, SmackException, JSONException;

    /**
     * Closes the connection. LightningCore makes this do nothing when it never connected or is
     * already closed.
     */
    void disconnect();
}
