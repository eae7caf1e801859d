/*
 * Shows each InfoListEntity as one TextView line: the user name in amber followed by a colon, then
 * the text. The list is held by reference, so the owner adds items and then calls
 * notifyDataSetChanged to have them drawn.
 */
package live.broadcast.activity;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.app.R;

import java.util.List;

public class InfoListAdapter extends RecyclerView.Adapter<InfoListAdapter.ViewHolder> {
    private List<InfoListEntity> infoList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView infoText;

        public ViewHolder(View view) {
            super(view);
            infoText = view.findViewById(R.id.info_text);

        }
    }

    public InfoListAdapter(List<InfoListEntity> infoList) {
        // No copy is made, so item count and rows always follow the caller's list.
        this.infoList = infoList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.info_list_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // String.valueOf turns a null name or text into "null". A missing notice extra therefore
        // prints as "公告:null".
        InfoListEntity infoList_item = infoList.get(position);

        // user name and text come from chat messages, so escape them before building the markup
        holder.infoText.setText(Html.fromHtml("<font color=\"#FFC107\">"
                + TextUtils.htmlEncode(String.valueOf(infoList_item.getUserName())) + ":</font>"
                + TextUtils.htmlEncode(String.valueOf(infoList_item.getInfoText()))));

    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }
}
