/*
 * Shows white text on a translucent black strip by adding a TextView to the given parent, then
 * removes that same view after a delay.
 */
package live.broadcast.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A short notice shown inside the given parent view, removed again after the given time.
 */
public class CustomToast {
    private final Context context;
    private final ViewGroup parent;

    public CustomToast(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
    }

    /**
     * duration is in milliseconds. addView runs at once, so call this on the UI thread. Each call
     * adds its own view, so notices shown close together stack up.
     */
    public void show(String text, int duration) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0x99000000);
        textView.setPadding(16, 8, 16, 8);
        parent.addView(textView);
        new Handler(Looper.getMainLooper()).postDelayed(() -> parent.removeView(textView), duration);
    }
}
