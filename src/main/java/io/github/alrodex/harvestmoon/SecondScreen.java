package io.github.alrodex.harvestmoon;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** The external-display window: draws the frames handed to it and forwards touches to native
 *  code and keys/motion to the owning activity. */
class SecondScreen extends Presentation {
    /** Draws the latest 256x224 ARGB frame and forwards touches to native code. */
    static class MenuView extends View {
        /**
         * Frames are always exactly 256x224.
         */
        static final int W = 256, H = 224;
        private final int[] mPixels = new int[W * H];
        private boolean mHave = false;
        private final Bitmap mBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        private final Paint mPaint = new Paint();
        private final Rect mSrc = new Rect(0, 0, W, H);
        private final Rect mDst = new Rect();

        MenuView(Context c) {
            super(c);
            mPaint.setFilterBitmap(false);   // nearest: keep the pixel art crisp
            mPaint.setAntiAlias(false);
            mPaint.setDither(false);
            setKeepScreenOn(true);
        }
        /** Stores the latest frame and schedules a redraw. */
        void frame(int[] argb) {
            // Copied under the lock into the view's own buffer, so the caller may reuse its array
            // right away and onDraw never sees a half-written frame. argb must hold at least W*H
            // ints.
            synchronized (mPixels) { System.arraycopy(argb, 0, mPixels, 0, W * H); mHave = true; }
            postInvalidate();
        }
        private void fit() {
            int vw = getWidth(), vh = getHeight();
            // Uniform scale with letterboxing. A 1920x1080 view gives s = min(7.5, 4.82) = 4.82,
            // dst 1234x1080 at left 343.
            float s = Math.min(vw / (float) W, vh / (float) H);
            int dw = Math.round(W * s), dh = Math.round(H * s);
            mDst.set((vw - dw) / 2, (vh - dh) / 2, (vw + dw) / 2, (vh + dh) / 2);
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF3A1E0C);
            synchronized (mPixels) {
                // Until the first frame arrives only the background is drawn.
                if (!mHave) return;
                mBitmap.setPixels(mPixels, 0, W, 0, 0, W, H);
            }
            fit();
            canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            int action;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: action = 0; break;
                case MotionEvent.ACTION_UP:   action = 2; break;
                case MotionEvent.ACTION_MOVE: action = 1; break;
                case MotionEvent.ACTION_CANCEL: action = 2; break;     // release so it never sticks
                // Other actions, such as extra pointers, are consumed without being forwarded.
                default: return true;
            }
            fit();                                                     // map view -> frame coords
            // Before layout the view is 0x0, and the division below would be by zero.
            if (mDst.width() <= 0 || mDst.height() <= 0) return true;
            // Touches in the letterbox bars map outside 0..W-1 / 0..H-1 and are passed on
            // unclamped.
            int sx = (int) ((e.getX() - mDst.left) * W / mDst.width());
            int sy = (int) ((e.getY() - mDst.top)  * H / mDst.height());
            try { HarvestMoonActivity.nativeSecondTouch(action, sx, sy); }
            catch (UnsatisfiedLinkError ignored) { }
            if (action == 2) performClick();   // a tap: register a click for accessibility/listeners
            return true;
        }
        @Override public boolean performClick() { return super.performClick(); }
    }

    private MenuView mView;
    private final Activity mOwner;     // receives forwarded keys/motion

    SecondScreen(Activity owner, Display display) {
        super(owner, display);
        mOwner = owner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        if (w != null) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                  | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mView = new MenuView(getContext());
        setContentView(mView);
    }

    /** Frame hand-off; no-op if the view isn't created yet. */
    void frame(int[] argb) { if (mView != null) mView.frame(argb); }

    // Forward keys and generic motion events to the owning activity.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { return mOwner.dispatchKeyEvent(event); }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mOwner.dispatchGenericMotionEvent(event);
    }
}
