/*
 * Runs the broadcaster's live-show screen. It previews the camera on a SurfaceView and, when the
 * start button is pressed, pushes it over RTMP to Config.rtmpUrl. It also shows the show's header
 * data, the like and viewer counters, and a chat list fed by an XMPP room. onCreate wires the
 * views and the RtmpCamera1, reads the intent extras, fills the header from the passed JSON, opens
 * the chat on a worker thread and starts a Timer that polls the counters every second. RTMP
 * callbacks and OkHttp replies are applied to views only after being posted with runOnUiThread.
 * Connecting and disconnecting each send a GET to the backend. The screen closes with result code
 * 2 (a picked product in the "info" extra), with result code 3, or via closeLive without setting a
 * result.
 */
package live.broadcast.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.lanrenex.app.R;
import com.pedro.encoder.input.video.CameraOpenException;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import live.broadcast.Config;
import live.broadcast.xmpp.ILightningCore;
import live.broadcast.xmpp.LightningCore;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.LOG;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class ExampleRtmpActivity extends AppCompatActivity
        implements ConnectCheckerRtmp, View.OnClickListener, SurfaceHolder.Callback {
    private final static String TAG = "ExampleRtmpActivity";
    /**
     * Owns the preview, the encoders and the RTMP connection. It is created in init, so every
     * other method assumes init has run.
     */
    private RtmpCamera1 rtmpCamera1;
    /**
     * Start/stop control. startPush and stopPush swap its icon so it mirrors the stream state.
     */
    private ImageView button;
    /**
     * Set from Config.rtmpUrl in getPutExtra, not from an intent extra.
     */
    private String rtmpUrl = null;
    RecyclerView infoRecyclerView;
    InfoListAdapter adapter;
    ILightningCore lightningCore;
    /**
     * Parsed from the "onlineShowRecordViewData" extra. It stays null if that text is not valid
     * JSON.
     */
    JSONObject onlineShowRecordViewData;
    private CustomToast toast;
    Operation operation;
    ProductList productListDialog;
    String userID;
    String nickName;
    String notice;

    /**
     * Sent as a query parameter with every like, counter poll, go-live and disconnect request.
     */
    String onlineShowHistoryId = null; //直播实例
    /**
     * Names the XMPP chat room to join and the room whose products ProductList lists.
     */
    String historyId = null; //直播间房间ID

    /**
     * Shared by reference with InfoListAdapter. The notice is entry 0, and chat messages are
     * appended on the UI thread, each followed by notifyDataSetChanged.
     */
    private List<InfoListEntity> infoList = new ArrayList<>();
    /**
     * One Timer thread drives the counter polling. It is cancelled in onDestroy, and a cancelled
     * Timer can never be scheduled again.
     */
    private final Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread. getData only enqueues an OkHttp call, so a tick never waits
     * for the network.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            getData();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_example);
        // Order matters here. initData reads the JSON that getPutExtra parsed, and initInfo must
        // create the adapter before initInfoList starts the chat thread that feeds it.
        init();
        getPutExtra();
        initData(onlineShowRecordViewData, Config.bgUrl);
        initInfo();
        initInfoList();
        // The first poll comes 2000 ms after creation, then one every 1000 ms until onDestroy
        // cancels the timer.
        timer.schedule(timerTask, 2000, 1000);

    }

    private void init() {
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        button = findViewById(R.id.b_start_stop);
        button.setOnClickListener(this);
        ImageView switchCamera = findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener(this);
        // RtmpCamera1 draws into surfaceView and reports connection events back to this activity
        // through ConnectCheckerRtmp.
        rtmpCamera1 = new RtmpCamera1(surfaceView, this);
        // Caps the reconnect attempts that reTry in onConnectionFailedRtmp may make at 10.
        rtmpCamera1.setReTries(10);
        // Preview starts in surfaceChanged, so the camera waits until the surface exists.
        surfaceView.getHolder().addCallback(this);
    }

    private void getPutExtra() {


        Intent intent = getIntent();
        onlineShowHistoryId = intent.getStringExtra("onlineShowHistoryId");
        historyId = intent.getStringExtra("historyId");
        // The push URL comes from Config rather than from the intent, unlike the other values read
        // here.
        rtmpUrl = Config.rtmpUrl;
        userID = intent.getStringExtra("userID");
        nickName = intent.getStringExtra("nickName");
        notice = intent.getStringExtra("notice");
        try {
            onlineShowRecordViewData = new JSONObject(intent.getStringExtra("onlineShowRecordViewData"));
        } catch (JSONException e) {

            e.printStackTrace();
        }


    }

    /**
     * Posted to the UI thread because successPush shows a Toast before sending its request.
     */
    @Override
    public void onConnectionSuccessRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                successPush();
            }
        });
    }


    @Override
    public void onConnectionFailedRtmp(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reTry returns true while some of the 10 allowed attempts remain and schedules
                // the next one after 5000 ms. Once the attempts are used up, the stream is stopped
                // and the button icon reset.
                if (rtmpCamera1.reTry(5000, reason)) {
                    Toast.makeText(ExampleRtmpActivity.this, "重新连接中", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(ExampleRtmpActivity.this,
                            "连接失败" + reason, Toast.LENGTH_SHORT).show();
                    stopPush();
                }
            }
        });
    }

    @Override
    public void onNewBitrateRtmp(final long bitrate) {
    }

    /**
     * Posted to the UI thread so that toBreakOff can show its toast and notify the backend.
     */
    @Override
    public void onDisconnectRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toBreakOff();

            }
        });
    }

    @Override
    public void onAuthErrorRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ExampleRtmpActivity.this, "认证失败", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onAuthSuccessRtmp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ExampleRtmpActivity.this, "认证成功", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_start_stop:
                // Pressing the button while streaming stops the push; otherwise the encoders are
                // prepared and the push starts.
                if (!rtmpCamera1.isStreaming()) {
                    // The || binds looser than &&. If the camera is already recording, the
                    // encoders are ready and both prepare calls are skipped. Otherwise
                    // prepareVideo runs only when prepareAudio returned true, and a false from
                    // either shows the error toast.
                    if (rtmpCamera1.isRecording()
                            || rtmpCamera1.prepareAudio() && rtmpCamera1.prepareVideo()) {
                        startPush();
                    } else {
                        Toast.makeText(this, "准备流时出错，此设备无法执行此操作",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    stopPush();
                }
                break;
            case R.id.switch_camera:
                try {
                    // A CameraOpenException from the switch is only shown as a toast with its
                    // message.
                    rtmpCamera1.switchCamera();
                } catch (final CameraOpenException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Called on every size or format change as well as after creation, so the preview is
        // started here rather than in surfaceCreated.
        rtmpCamera1.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // stopRecord is only reached on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (rtmpCamera1.isRecording()) {
                rtmpCamera1.stopRecord();
            }
        }
        // Stream and preview are stopped before the surface goes away, since both draw into it.
        if (rtmpCamera1.isStreaming()) {
            stopPush();
        }
        rtmpCamera1.stopPreview();
    }


    /**
     * Takes a View so it can serve as a click handler. It finishes without setting a result.
     */
    public void closeLive(View view) {
        releaseLive();
    }

    public void releaseLive() {
        this.finish();
    }

    public void showProductList(View view) {
        // The dialog starts fetching the products of historyId as soon as it is constructed.
        // Picking one puts its JSON into the activity's own launching intent under "info", returns
        // that intent with result code 2 and closes the screen.
        productListDialog = new ProductList(this, R.style.DialogTheme, new ProductList.OnItemClickCallback<JSONObject>() {
            @Override
            public void onClick(View view, JSONObject jsonObject) {
                Intent intent = getIntent();
                intent.putExtra("info", jsonObject.toString());
                setResult(2, intent);
                finish();
            }
        }, historyId);
        // Window settings are made after construction and before show: bottom gravity, a custom
        // animation, no decor padding and full width with wrapped height.
        Window window = productListDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_menu_animStyle);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        productListDialog.show();
    }

    private void initData(JSONObject onlineShowRecordViewData, String bgUrl) {
        try {
            // Expects the shape {"body":{"data":{...,"shop":{...}}}}. Any missing key throws, and
            // the header views after that point stay unfilled.
            JSONObject data = onlineShowRecordViewData.getJSONObject("body").getJSONObject("data");
            JSONObject shop = data.getJSONObject("shop");
            // This call and the two later getString calls whose results are dropped still throw
            // when their key is absent. They therefore act as presence checks that can end the
            // block early.
            data.getString("onlineShowTitle");

            TextView praise_time = findViewById(R.id.praise_time);
            praise_time.setText(data.getString("praiseTime"));

            data.getString("onlineShowImg");
            data.getString("onlineShowURL");

            TextView watch_men = findViewById(R.id.watch_men);
            watch_men.setText(data.getString("watchMen"));

            TextView shop_name = findViewById(R.id.shop_name);
            shop_name.setText(shop.getString("shopName"));
            TextView city_name = findViewById(R.id.city_name);
            city_name.setText(shop.getString("cityName"));
            TextView shop_code = findViewById(R.id.shop_code);
            shop_code.setText(shop.getString("shopCode"));

            ImageView shop_img_src = findViewById(R.id.shop_img_src);
            ImageView bg_img = findViewById(R.id.bg_img);
            // Every "|" is stripped from the shop image path before it is joined to
            // Config.imgHost. For example, "|a/b.png|" becomes "a/b.png".
            String imgUrl = shop.getString("src").replace("|", "");
            try {
                // Glide loads asynchronously, so this catch only covers errors raised while
                // starting the two loads.
                Glide.with(this).load(Config.imgHost + imgUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(shop_img_src);
                Glide.with(this).load(Config.imgHost + bgUrl).into(bg_img);
            } catch (Exception e) {
                LOG.d("错误信息", "图片失败");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //点赞
    public void praise(View view) {
        // 创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Sends Config.token, so the like is tied to the logged-in user and to the current show
        // instance.
        String url = Config.apiHost + "/onlineShowRecordAPI/auth/praise?token=" + Config.token + "&onlineShowHistoryId=" + onlineShowHistoryId;
        Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread. Only the view change is posted to the UI
                // thread.
                final String str = response.body().string();
                LOG.d(TAG, "点赞：" + str);
                ExampleRtmpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The reply's body.praise holds the new like count. If the reply does
                            // not parse, the raw text is passed to Config.responseToJsonCatch.
                            JSONObject data = new JSONObject(str).getJSONObject("body");
                            TextView praise_time = ExampleRtmpActivity.this.findViewById(R.id.praise_time);
                            praise_time.setText(data.getString("praise"));
                        } catch (JSONException e) {
                            Config.responseToJsonCatch(str, ExampleRtmpActivity.this);
                            e.printStackTrace();
                        }

                    }
                });


            }
        });


    }

    /**
     * Returns result code 3 with the unchanged launching intent and closes the screen.
     */
    public void showOperation(View view) {
        setResult(3, getIntent());
        finish();

    }

    //公告、通知栏
    private void initInfo() {
        infoRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        infoRecyclerView.setLayoutManager(layoutManager);
        adapter = new InfoListAdapter(infoList);
        infoRecyclerView.setAdapter(adapter);
    }

    private void initInfoList() {
        // The notice is added before the chat thread starts, so it is always entry 0.
        infoList.add(new InfoListEntity("公告", notice));
        lightningCore = new LightningCore();
        // Connecting and logging in do network I/O, so they run on a new thread. The listeners
        // they register post their UI work back with runOnUiThread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lightningCore.init(ExampleRtmpActivity.this);

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (SmackException e) {
                            e.printStackTrace();
                        }
                        // Login comes after the catch blocks, so it is attempted even when init
                        // threw.
                        lightningCoreLogin(userID, historyId, nickName);
                    }
                }
        ).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy called.");
        // Leaves the chat connection and stops the counter polling that onCreate started.
        lightningCore.disconnect();
        timer.cancel();
    }


    /**
     * Logs in as userID and joins room historyId under nickName. Each message with a sender
     * nickname is appended to the chat list, and each available presence shows a "joined" toast
     * for 3000 ms. Any of the five caught exceptions is only printed.
     */
    private void lightningCoreLogin(String userID, String historyId, String nickName) {
        try {
            lightningCore.login(userID, "123456");
            lightningCore.joinTheChatRoom(historyId, nickName, new MessageListener() {
                @Override
                public void processMessage(Message message) {
                    Log.d(TAG, message.getFrom().toString());
                    ExampleRtmpActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the sender's nickname follows the last "/" of the room JID
                            String s = message.getFrom().toString();
                            // A sender address without "/" carries no nickname, and its message is
                            // not listed. For "room@service/Ann" the new entry is ("Ann", message
                            // body).
                            if (s.contains("/")) {
                                System.out.println("包含");
                                int j = message.getFrom().toString().lastIndexOf("/");
                                infoList.add(new InfoListEntity(s.substring(j + 1), message.getBody()));
                                infoRecyclerView.scrollToPosition(infoList.size() - 1);
                                adapter.notifyDataSetChanged();
                            } else {
                                System.out.println("不包含");
                            }

                        }
                    });
                }
            }, new PresenceListener() {
                @Override
                public void processPresence(Presence presence) {
                    if (presence.getType() == Presence.Type.available) {
                        String from = presence.getFrom().toString();
                        // With no "/", lastIndexOf returns -1, so the start index is 0 and the
                        // whole address becomes the nickname.
                        String nickName = from.substring(from.lastIndexOf("/") + 1);
                        LOG.d("加入房间", nickName);

                        ExampleRtmpActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new CustomToast is built for each arrival and replaces the
                                // field.
                                toast = new CustomToast(ExampleRtmpActivity.this, findViewById(R.id.toast_custom_parent));
                                toast.show(nickName + "\t来了", 3000);

                            }
                        });
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    //实时获取信息
    public void getData() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Anonymous endpoint that sends no token; the timer calls it once a second.
        String url = Config.apiHost + "/onlineShowRecordAPI/anon/onlineShowRecordView?onlineShowHistoryId=" + onlineShowHistoryId;
        Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                ExampleRtmpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only praiseTime and watchMen are refreshed. A reply of another shape
                            // is printed, and both views keep their old values.
                            JSONObject data = new JSONObject(str).getJSONObject("body").getJSONObject("data");
                            TextView praise_time = ExampleRtmpActivity.this.findViewById(R.id.praise_time);
                            praise_time.setText(data.getString("praiseTime"));

                            TextView watch_men = ExampleRtmpActivity.this.findViewById(R.id.watch_men);
                            watch_men.setText(data.getString("watchMen"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Used by the button, by a reconnect that gave up and by surfaceDestroyed.
     */
    private void stopPush() {
        rtmpCamera1.stopStream();
        button.setImageResource(R.drawable.img_27);
    }

    /**
     * The connection is made asynchronously. successPush runs only when onConnectionSuccessRtmp
     * fires.
     */
    private void startPush() {
        rtmpCamera1.startStream(rtmpUrl);
        button.setImageResource(R.drawable.img_28);
    }

    /**
     * Called once the RTMP connection is up. It tells the backend the show is live
     * (updateOnlineShow). The response is closed unread and a failure is only logged.
     */
    private void successPush() {
        Toast.makeText(ExampleRtmpActivity.this, "连接成功", Toast.LENGTH_SHORT)
                .show();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个Request
        String url = Config.apiHost + "/onlineShowRecordAPI/auth/updateOnlineShow?token=" + Config.token + "&onlineShowHistoryId=" + onlineShowHistoryId;
        Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "开播失败 ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Runs on the UI thread from onDisconnectRtmp. It tells the backend through updateOnlineBolt
     * that the push ended, and a failed request is only logged.
     */
    private void toBreakOff() {
        Toast.makeText(ExampleRtmpActivity.this, "和服务器断开了链接，推流停止", Toast.LENGTH_SHORT).show();
        //创建okHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //通知后台，推流结束了
        String url = Config.apiHost + "/onlineShowRecordAPI/auth/updateOnlineBolt?token=" + Config.token + "&onlineShowHistoryId=" + onlineShowHistoryId;
        Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "断线请求发送失败 ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });

    }
}
