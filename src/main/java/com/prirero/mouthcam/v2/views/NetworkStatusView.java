/*
 * Draws a full-width status bar with a centred message for two network states and hides itself
 * otherwise. setNetworkState stores the state, posts a visibility change to the UI thread and
 * requests a redraw. onDraw then reads the same stored state to pick the bar and text colours. In
 * the reconnected case it queues a delayed hide, which checks the state again before acting.
 */
package com.prirero.mouthcam.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;

/**
 * NetworkStatusView shows the current network status to the user.
 */
public class NetworkStatusView extends View {

    /**
     * Shared by setNetworkState, onDraw and the delayed hide; null until the first setNetworkState
     * call, and onDraw then draws nothing.
     */
    NetworkStatusManager.NetworkState networkState;
    Paint paint = new Paint();

    /**
     * 15 dp converted to pixels with the display density, e.g. density 2.0 gives 30 px.
     */
    float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
    // Height of the drawn status bar.
    float viewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getContext().getResources().getDisplayMetrics());

    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (networkState == NetworkStatusManager.NetworkState.UNAVAILABLE) {
            // Both colours for this state come from Common.getColorAttr with the view's context;
            // the second call replaces the fill colour before the text is drawn.
            paint.setColor(Common.getColorAttr(getContext(), 2130968858));
            paint.setStyle(Paint.Style.FILL);
            // The bar is only viewHeight tall, whatever height the view itself has.
            canvas.drawRect(0, 0, getWidth(), viewHeight, paint);

            paint.setColor(Common.getColorAttr(getContext(), 2130968863));
            paint.setTextAlign(Paint.Align.CENTER);

            paint.setTextSize(fontSize);
            // Text is centred horizontally with its baseline 20 raw pixels (not dp) above the
            // view's bottom, e.g. height 90 puts it at 70.
            canvas.drawText(getContext().getString(R.string.network_status_unavailable), getWidth() / 2f, getHeight() - 20,
                    paint);
        } else if (networkState == NetworkStatusManager.NetworkState.CONNECTION_BACK) {
            // Unlike the unavailable state, this one uses a fixed ARGB fill and white text.
            paint.setColor(Color.parseColor("#FF8BC34A"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), viewHeight, paint);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);

            paint.setTextSize(fontSize);
            canvas.drawText(getContext().getString(R.string.network_status_connection_back), getWidth() / 2f, getHeight() - 20,
                    paint);

            // Hide the view after 2 seconds, unless the state has changed since.
            postDelayed(() -> {
                // Checked again when the runnable runs, because setNetworkState may have replaced
                // the state during the two seconds.
                if (networkState == NetworkStatusManager.NetworkState.CONNECTION_BACK) {
                    NetworkStatusView.this.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    public void setNetworkState(NetworkStatusManager.NetworkState state) {
        networkState = state;
        // Visibility is set through post so it happens on the UI thread; the lambda reads
        // networkState when it runs, so if several calls queue, the latest state decides.
        NetworkStatusView.this.post(() -> {
            if (networkState == NetworkStatusManager.NetworkState.UNAVAILABLE) {
                setVisibility(View.VISIBLE);
            } else if (networkState == NetworkStatusManager.NetworkState.CONNECTION_BACK) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        });
        // Redraw so onDraw picks the bar and text that match the new state; postInvalidate may be
        // called from any thread.
        postInvalidate();
    }
}
