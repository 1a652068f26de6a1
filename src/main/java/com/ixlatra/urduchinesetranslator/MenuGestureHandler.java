/*
 * Converts raw touch events on a view into gestures by passing each MotionEvent to a
 * GestureDetector. The inner listener maps single taps, double taps, long presses and flings onto
 * hook methods. A fling becomes a left, right, up or down swipe according to whichever axis moved
 * farther. It must also exceed both a distance threshold and a velocity threshold.
 */
package com.ixlatra.urduchinesetranslator;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MenuGestureHandler implements View.OnTouchListener {
    private GestureDetector gestureDetector;

    public MenuGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result is returned as this listener's, so events the detector handles
        // count as consumed by the view.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Gesture hooks, empty by default; subclasses may override the public ones.
     */
    private void onTap() {

    }

    private void onDoubleTapAction() {

    }

    private void onLongPressAction() {

    }

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    private void onSwipeUp() {

    }

    private void onSwipeDown() {

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both limits are plain pixels and pixels per second, with no scaling for screen density.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true claims ACTION_DOWN so the rest of the gesture keeps arriving at onTouch;
         * without that, taps and flings would not be detected.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapAction();
            return super.onDoubleTap(e);
        }

        /**
         * Distances are end minus start, in pixels. For example, diffX 150, diffY 40 and velocityX
         * 300 is a horizontal fling and calls onSwipeRight. With diffX -80 and diffY 20, the
         * horizontal branch is still chosen, but 80 is under the 100 threshold, so no hook runs.
         */
        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
            try {
                float diffY = endEvent.getY() - startEvent.getY();
                float diffX = endEvent.getX() - startEvent.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returns false even after a swipe hook runs, so the fling is not reported as
            // consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressAction();
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            return super.onSingleTapUp(e);
        }

    }
}
