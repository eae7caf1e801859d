/*
 * Binds each JSON object of a goods array to a row inflated from product_list_item and puts its
 * goodsName in the row's label. The row and its delete button share one click listener, so the
 * callback can tell a pick from a delete only by the view it receives.
 */
package live.broadcast.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the goods of the product list. A tap on a row or on its delete control hands the
 * clicked view, the good and its position to the callback.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
    /**
     * Read at every bind and count and never copied, so whoever changes it must notify the adapter
     * for the rows to match.
     */
    JSONArray jsonArray;
    private Context context;
    private OnItemClickCallback<JSONObject> callback;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView goodsName;
        Button deleteGoods;

        public ViewHolder(View view) {
            super(view);
            goodsName = view.findViewById(R.id.goods_name);
            deleteGoods = view.findViewById(R.id.delete_goods);
        }
    }

    public ProductListAdapter(JSONArray jsonArray, Context context, OnItemClickCallback<JSONObject> callback) {
        this.jsonArray = jsonArray;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject goods = jsonArray.optJSONObject(position);
        holder.goodsName.setText(goods.optString("goodsName"));
        // The position is read when the click happens, not at bind time, so it follows rows that
        // moved since then. For a row that is being removed it is RecyclerView.NO_POSITION (-1).
        View.OnClickListener listener = view -> callback.onClick(view, goods, holder.getAdapterPosition());
        holder.itemView.setOnClickListener(listener);
        holder.deleteGoods.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Item-click callback. T is the clicked row's data.
     */
    public interface OnItemClickCallback<T> {

        void onClick(View view, T t, int position);
    }
}
