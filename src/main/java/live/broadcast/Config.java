/*
 * Process-wide mutable static settings (API and image hosts, RTMP address, token, background URL,
 * chat host) that other classes read after they are filled in at startup, plus a helper that shows
 * a server reply's message as a short toast.
 */
package live.broadcast;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {


    /**
     * 基础域名
     */
    public static String apiHost = "";
    public static String imgHost = "";
    /* rtmp地址*/
    public static String rtmpUrl = "";
    /*用户身份*/
    public static String token = "";
    /**
     * Authorization
     */
    public static String authorization = "YOUR_AUTHORIZATION";
    /**
     * 自定义背景
     */
    public static String bgUrl = "";
    /**
     * 聊天服务器（XMPP 域名与主机）
     */
    public static String xmppHost = "localhost";


    // 解析返回内容并以 Toast 显示其中的 msg
    public static void responseToJsonCatch(String response, Context context) {
        try {
            JSONObject object = new JSONObject(response);
            // getString throws JSONException when the reply is not a JSON object or has no "msg"
            // key; the catch only prints the stack trace, so no toast appears in that case.
            String errorMessage = object.getString("msg");

            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
