package com.prirero.mouthcam.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns the gestures on a view into onClick() and onLongClick() calls for
 * subclasses to override. Every touch is consumed, so the view's own click handling only runs
 * when onClick() calls performClick() on it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's own result is ignored because the touch is always consumed.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void onClick() {
    }

    public void onLongClick() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // Returning true on down is what lets the detector see the rest of the gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // A tap ends with the finger lifted before the long-press timeout; after a long press
        // this is not called, so one gesture never gives both callbacks.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Fires while the finger is still down, once the system long-press timeout passes.
            onLongClick();
        }
    }
}
