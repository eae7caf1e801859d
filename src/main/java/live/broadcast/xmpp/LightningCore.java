/*
 * Keeps one Smack TCP connection. init opens it, login authenticates on it, and joinTheChatRoom
 * enters a multi-user room on it with the caller's listeners attached. Each call blocks until the
 * server has answered.
 */
package live.broadcast.xmpp;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;

import live.broadcast.Config;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * ILightningCore over Smack: the XMPP domain is Config.xmppHost and the rooms live on
 * conference.<domain>.
 */
public class LightningCore implements ILightningCore {
    /**
     * Null until init runs. login and joinTheChatRoom use it without a check, so init must come
     * first.
     */
    private XMPPTCPConnection connection;

    @Override
    public void init(Context context) throws IOException, InterruptedException, XMPPException, SmackException {
        // The host name is resolved here, and the connection goes to port 5222 without TLS.
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(Config.xmppHost)
                .setHostAddress(InetAddress.getByName(Config.xmppHost))
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build();
        connection = new XMPPTCPConnection(config);
        connection.connect();
    }

    @Override
    public void login(String userName, String password) throws IOException, InterruptedException, XMPPException, SmackException {
        connection.login(userName, password);
    }

    @Override
    public void joinTheChatRoom(String roomName, String nickName, MessageListener messageListener, PresenceListener presenceListener)
            throws IOException, InterruptedException, XMPPException, SmackException {
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference." + Config.xmppHost));
        // The listeners are added before joining, so the messages and presences the server sends
        // during the join reach them.
        chat.addMessageListener(messageListener);
        chat.addParticipantListener(presenceListener);
        // createOrJoin returns a handle only when this join created the room; for a room that
        // already exists it returns null.
        MultiUserChat.MucCreateConfigFormHandle handle = chat.createOrJoin(Resourcepart.from(nickName));
        if (handle != null) {
            // a room that was just created stays locked until it is configured
            handle.makeInstant();
        }
    }

    @Override
    public void disconnect() {
        // The check lets disconnect be called before init, or twice.
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }
}
