package com.prirero.mouthcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shutter button of the capture screen. It draws a white ring with a white disc for photos, a
 * red disc for video, and a red rounded square while a video is recording; a click reports the
 * current mode to the listener.
 */
public class CaptureMediaView extends View {

    public enum CaptureMode {
        MODE_CAPTURE_PIC,
        MODE_CAPTURE_VIDEO
    }

    /**
     * UNDO: no recording running; DOING: recording.
     */
    public enum CaptureVideoState {
        UNDO,
        DOING
    }

    public interface OnViewClickListener {
        void onViewClick(CaptureMode mode);
    }

    private static final int COLOR_RECORD = Color.parseColor("#E53935");

    private CaptureMode captureMode = CaptureMode.MODE_CAPTURE_PIC;
    private CaptureVideoState captureVideoState = CaptureVideoState.UNDO;
    private OnViewClickListener onViewClickListener;
    /**
     * The paints and the rectangle are reused so onDraw allocates nothing.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF square = new RectF();

    public CaptureMediaView(Context context) {
        this(context, null);
    }

    public CaptureMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
        // performClick() from the capture screen goes through here as well as a real tap.
        super.setOnClickListener(v -> {
            if (onViewClickListener != null) {
                onViewClickListener.onViewClick(captureMode);
            }
        });
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.onViewClickListener = listener;
    }

    public void setCaptureMode(CaptureMode mode) {
        this.captureMode = mode;
        // A photo never records, so switching to it also clears a leftover recording state.
        if (mode == CaptureMode.MODE_CAPTURE_PIC) {
            captureVideoState = CaptureVideoState.UNDO;
        }
        // Unlike invalidate, postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void setCaptureVideoState(CaptureVideoState state) {
        this.captureVideoState = state;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, 72dp unless the layout says otherwise.
        int preferred = Math.round(72 * getResources().getDisplayMetrics().density);
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        // The smaller side wins so the view stays square; 72dp at density 2 is 144 px.
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // With a 72 px radius the ring is 7.2 px wide. It is drawn at 68.4 px so its outer edge
        // meets the bounds.
        float stroke = radius * 0.1f;

        ringPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, ringPaint);

        // The disc leaves a gap one stroke wide inside the ring: 72 - 14.4 = 57.6 px.
        float inner = radius - stroke * 2f;
        if (captureMode == CaptureMode.MODE_CAPTURE_VIDEO) {
            fillPaint.setColor(COLOR_RECORD);
            if (captureVideoState == CaptureVideoState.DOING) {
                // The half side is 55% of the disc radius, about 31.7 px for a 57.6 px disc, with
                // corners rounded at a fifth of that.
                float half = inner * 0.55f;
                square.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawRoundRect(square, half * 0.2f, half * 0.2f, fillPaint);
            } else {
                canvas.drawCircle(cx, cy, inner, fillPaint);
            }
        } else {
            fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, inner, fillPaint);
        }
    }
}
