/*
 * A dialog that lists the products linked to a live room and lets the user pick or remove one. The
 * constructor sends the list request at once, and initDataJson swaps the fetched array into both
 * jsonArray and the adapter. A tap outside the delete control hands that row's product to the
 * caller's OnItemClickCallback. The delete control sends delOnlineGoods, and only a reply with
 * "success" true removes that very object from jsonArray before the adapter refreshes.
 */
package live.broadcast.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.app.R;

import java.io.IOException;

import live.broadcast.Config;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList extends Dialog {

    private static final String TAG = "ProductList";
    private AppCompatActivity context;
    /**
     * Starts empty so the adapter built in init has something to bind before the fetch returns.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * Receives only taps outside the delete control.
     */
    private OnItemClickCallback callback = null;
    ProductListAdapter productListAdapter;

    /**
     * Room whose products are listed. It is appended to the list request exactly as given.
     */
    public String historyId = null;

    public ProductList(AppCompatActivity context,
                       int themeResId,
                       OnItemClickCallback callback,
                       String historyId
    ) {

        super(context, themeResId);
        this.context = context;
        this.callback = callback;
        this.historyId = historyId;
        // The request goes out here, before the dialog is shown.
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_product_list);
        init();

    }

    private void init() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares jsonArray. A tap on a row hands its product to callback; the delete
        // control gives the row's product, which is later removed from the list.
        productListAdapter = new ProductListAdapter(jsonArray, this.context,
                (view, jsonObject, position) -> {
            if (view.getId() != R.id.delete_goods) {
                callback.onClick(view, jsonObject);
                return;
            }
            try {
                delProduct(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        recyclerView.setAdapter(productListAdapter);


    }

    private void initData() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // pageNo and pageSize are sent with empty values.
        String url = Config.apiHost + "/onlineShowRecordAPI/anon/relationGoodsAnchorList?pageNo=&pageSize=&historyId=" + this.historyId;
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
                // Runs on OkHttp's thread. The adapter update is posted to the UI thread.
                String str = response.body().string();
                ProductList.this.initDataJson(str);
            }
        });
    }

    //移除产品
    private void delProduct(JSONObject obj) throws JSONException {
        // getString throws if the product has no relationGoodsAnchorId. In that case no request is
        // sent, and the exception ends in the catch in init.
        String relationGoodsAnchorId = obj.getString("relationGoodsAnchorId");
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // A single id is sent in the relationGoodsAnchorIdArray parameter.
        String url =
                Config.apiHost + "/onlineShowRecordAPI/auth/delOnlineGoods?token=" + Config.token + "&relationGoodsAnchorIdArray=" + relationGoodsAnchorId;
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
                String str = response.body().string();
                // Runs on OkHttp's thread. delProductJson posts the removal itself.
                ProductList.this.delProductJson(str, obj);
            }
        });
    }

    private void delProductJson(String str, JSONObject obj) {
        try {
            JSONObject jsonObject = new JSONObject(str);

            // The product is removed only when "success" is true, on the UI thread, at the row it
            // holds now, as an earlier delete may have moved it. JSONArray.remove needs API 19.
            if (jsonObject.getBoolean("success")) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Compares by reference, so only the very object passed to delProduct
                            // is removed. An equal copy would not match.
                            if (jsonArray.opt(i) == obj) {
                                jsonArray.remove(i);
                                break;
                            }
                        }
                        // Re-points the adapter at jsonArray, which may be a newer array than the
                        // one it held.
                        productListAdapter.jsonArray = jsonArray;
                        productListAdapter.notifyDataSetChanged();
                    }
                });
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initDataJson(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            // Expects the shape {"body":{"data":[...]}}. Any other reply is printed, and the list
            // stays as it was.
            JSONArray body = jsonObject.getJSONObject("body").getJSONArray("data");
            jsonArray = body;
            // The adapter exists only once the dialog is shown, which the UI thread does first.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the local body so the adapter gets exactly this reply's array.
                    productListAdapter.jsonArray = body;
                    productListAdapter.notifyDataSetChanged();
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic so the caller chooses the item type. ExampleRtmpActivity uses JSONObject.
     */
    public interface OnItemClickCallback<T> {

        void onClick(View view, T t);
    }


}
