/*
 * Holds one chat-list row: the sender's name and the message text. Both are mutable, and
 * InfoListAdapter shows them as "name:text".
 */
package live.broadcast.activity;

public class InfoListEntity {
    private String userName;
    private String infoText;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public InfoListEntity(String userName, String infoText) {
        this.userName = userName;
        this.infoText = infoText;
    }
}
