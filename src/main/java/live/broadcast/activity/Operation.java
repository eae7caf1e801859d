/*
 * A themed dialog whose close image first calls PriorityListener.onReport and then dismisses the
 * dialog. The listener is supplied through the constructor.
 */
package live.broadcast.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanrenex.app.R;

public class Operation extends Dialog {
    private Context context;
    private PriorityListener listener;

    public Operation(Context context, int theme, PriorityListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_operation);
        ImageView closeOperation = findViewById(R.id.close_operation);
        closeOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onReport runs while the dialog is still showing, before dismiss.
                listener.onReport();
                dismiss();
            }
        });


    }


    /**
     * 接口
     */
    public interface PriorityListener {
        /**
         * The single callback, fired by the close control.
         */
        public void onReport();
    }
}
