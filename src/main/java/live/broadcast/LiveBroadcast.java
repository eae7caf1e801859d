/*
 * Cordova plugin that handles the single "start" action: it checks for camera and microphone
 * permissions, asks for any that are missing and parks the request until the answer arrives, then
 * copies the passed settings into Config's static fields, replies with code "200" and opens
 * ExampleRtmpActivity for a result. When that activity finishes with result code 3, "203" is sent
 * on the saved callback. Every reply keeps the callback open, so one JavaScript callback receives
 * both codes.
 */
package live.broadcast;

import android.Manifest;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import live.broadcast.activity.ExampleRtmpActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveBroadcast extends CordovaPlugin {
    /**
     * Set only on the path that launches the activity; onActivityResult later reports through it.
     */
    CallbackContext liveCallbackContext;
    // 指定授权
    private String[] needPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    private static final int PERMISSION_REQUEST_CODE = 500;
    // The start that waits for the permission answer.
    private JSONObject permissionJson;
    private CallbackContext permissionCallbackContext;

    /**
     * Any action other than "start" returns false. A first argument that is not a JSON object
     * makes getJSONObject throw, and the exception propagates out of execute.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {

            this.start(data.getJSONObject(0), callbackContext);
            return true;
        } else {
            return false;

        }

    }

    private void start(JSONObject json, CallbackContext callbackContext) throws JSONException {
        //检查并且请求所需权限
        if (isNeedCheckPermissions(needPermissions)) {
            // Saved so onRequestPermissionResult can replay this same call; a second start before
            // the answer overwrites them.
            permissionJson = json;
            permissionCallbackContext = callbackContext;
            checkPermissions(needPermissions);
        } else {

            liveCallbackContext=callbackContext;

            // initStat already sends "200" here, before the activity is started.
            Intent intent = initStat(json, callbackContext);
            cordova.startActivityForResult(this, intent, 0);


        }


    }

    /**
     * 保存传递的配置字段，并生成启动直播页面的 Intent
     */
    private Intent initStat(JSONObject json, CallbackContext callbackContext) throws JSONException {
        // Each getString throws JSONException on a missing key, so the Config fields set before
        // that key keep their new values and no Intent is built.
        Config.apiHost = json.getString("apiHost");
        Config.imgHost = json.getString("imgHost");
        Config.token = json.getString("token");
        Config.rtmpUrl = json.getString("rtmpUrl");
        Config.bgUrl = json.getString("bgUrl");
        Intent intent = new Intent(this.cordova.getActivity(), ExampleRtmpActivity.class);
        intent.putExtra("onlineShowHistoryId", json.getString("onlineShowHistoryId"));
        intent.putExtra("historyId", json.getString("historyId"));
        intent.putExtra("onlineShowRecordViewData", json.getString("onlineShowRecordViewData"));
        intent.putExtra("userID", json.getString("userID"));
        intent.putExtra("nickName", json.getString("nickName"));
        intent.putExtra("notice", json.getString("notice"));
        JSONObject obj = new JSONObject();
        obj.put("code", "200");
        sendPluginResult(callbackContext, obj);

        return intent;

    }


    /**
     * 检测授权
     */
    private void checkPermissions(String... permissions) {
        try {
            // Only permissions not yet granted are requested; an empty list makes no request.
            List<String> needRequestPermissionList = findNeedPermissions(permissions);
            if (null != needRequestPermissionList
                    && needRequestPermissionList.size() > 0) {
                String[] array = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
                cordova.requestPermissions(this,PERMISSION_REQUEST_CODE, array);
            }

        } catch (Throwable e) {

        }
    }

    /**
     * 检查权限
     */
    private boolean isNeedCheckPermissions(String... permissions) {
        List<String> needRequestPermissionList = findNeedPermissions(permissions);
        // True when at least one permission is still ungranted.
        return !(null == needRequestPermissionList || needRequestPermissionList.size() <= 0);


    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findNeedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<String>();

        try {

            // With camera granted and microphone not, the result is just [RECORD_AUDIO].
            for (String perm : permissions) {
                //权限是否已经授权
                if (!cordova.hasPermission(perm)) {
                    needRequestPermissionList.add(perm);
                }
            }

        } catch (Throwable e) {

        }

        return needRequestPermissionList;
    }

    /**
     * Resumes the waiting start once every permission is granted; otherwise its callback gets an
     * error.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The result arrays and request code are not read; permissions are checked again instead.
        // If any is still missing the callback gets an error, otherwise start runs again and now
        // takes the launch branch.
        if (isNeedCheckPermissions(needPermissions)) {
            permissionCallbackContext.error("permission denied");
        } else {
            start(permissionJson, permissionCallbackContext);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        JSONObject obj = new JSONObject();
        // Only result code 3 produces a reply; other codes send nothing.
        if (resultCode == 3) {
            try {
                obj.put("code", "203");
                sendPluginResult(liveCallbackContext, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }


    public void sendPluginResult(CallbackContext callbackContext, JSONObject obj) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
        // Keeping the callback lets the later "203" arrive on the same callback that already
        // received "200".
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

    }

}
