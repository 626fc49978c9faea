// Stand-in for the type-1 Wi-Fi camera's video view (com.app.android.prirero.nativelibs.SurfaceView,
// not in the first commit): StreamSelf hands it each frame, and it draws the latest one scaled to
// its size.
package com.app.android.prirero.nativelibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

    private final Rect drawRect = new Rect();
    private volatile Bitmap frame;

    public SurfaceView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    void showFrame(Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap current = frame;
        if (current != null) {
            drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(current, null, drawRect, null);
        }
    }
}
