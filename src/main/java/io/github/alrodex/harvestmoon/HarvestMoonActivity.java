package io.github.alrodex.harvestmoon;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity extended with a second screen. Tells native code whether an external display is
 * available ({@link #nativeSecondAvailable}) and whether the second screen is shown
 * ({@link #nativeSecondShown}). Native code switches the second screen on or off through
 * {@link #secondEnable}.
 */
public class HarvestMoonActivity extends SDLActivity {
    private static final String TAG = "HarvestMoon";

    private static volatile HarvestMoonActivity sSelf;   // set while the activity exists
    // Desired state of the second screen. Defaults to true so an external display presents as
    // soon as one is reported.
    private static volatile boolean sWanted = true;

    private DisplayManager mDisplays;
    private SecondScreen mSecond;                        // non-null while the second screen is up

    private final DisplayManager.DisplayListener mListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int id)   { updateSecond(); }
        public void onDisplayRemoved(int id) { updateSecond(); }
        public void onDisplayChanged(int id) { updateSecond(); }
    };

    @Override
    protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSelf = this;
        mDisplays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Listener on the main looper so display changes arrive on the UI thread.
        if (mDisplays != null) {
            mDisplays.registerDisplayListener(mListener, new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSecond();    // pick up a display already present / reappeared after pause
    }

    @Override
    protected void onDestroy() {
        // Unregister before closing so a late display callback can't reopen the second screen on a
        // dying activity.
        if (mDisplays != null) mDisplays.unregisterDisplayListener(mListener);
        closeSecond();
        sSelf = null;
        super.onDestroy();
    }

    /** The external display (any non-default one), or null. */
    private Display otherDisplay() {
        if (mDisplays == null) return null;
        Display dflt = getWindowManager().getDefaultDisplay();
        int defId = (dflt != null) ? dflt.getDisplayId() : Display.DEFAULT_DISPLAY;
        // Prefer a presentation display, then any other valid non-private display.
        for (Display d : mDisplays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (d.getDisplayId() != defId && d.isValid()) return d;
        }
        for (Display d : mDisplays.getDisplays()) {
            // Fallback skips private displays, which other apps can't present on.
            if (d.getDisplayId() != defId && d.isValid()
                && (d.getFlags() & Display.FLAG_PRIVATE) == 0) return d;
        }
        return null;
    }

    /** Reconcile: show the second screen iff it is wanted AND there is an external display. */
    private void updateSecond() {
        // A finishing activity must not open a new second screen.
        if (isFinishing()) return;
        Display ext = otherDisplay();
        boolean present = (ext != null);
        // UnsatisfiedLinkError means the native method isn't bound yet. The report is skipped and
        // the Java-side state still updates.
        try { nativeSecondAvailable(present); } catch (UnsatisfiedLinkError ignored) { }

        // Close when the screen is no longer wanted, or when the external display id has changed.
        // The block below then reopens it on the new target, so a swapped display gets a fresh
        // window.
        Display target = sWanted ? ext : null;
        if (mSecond != null
                && (target == null || mSecond.getDisplay().getDisplayId() != target.getDisplayId())) {
            closeSecond();
        }
        if (target != null && mSecond == null) {
            try {
                SecondScreen sp = new SecondScreen(this, target);
                sp.show();
                mSecond = sp;
            } catch (RuntimeException e) {
                Log.w(TAG, "no second screen on display " + target.getDisplayId(), e);
                // On failure mSecond stays null, so native is told the screen is not shown. The
                // next display event or onResume tries again.
                mSecond = null;
            }
        }
        try { nativeSecondShown(mSecond != null); } catch (UnsatisfiedLinkError ignored) { }
    }

    /** Tear down the second-screen window if up. Safe to call when already closed/destroyed. */
    private void closeSecond() {
        if (mSecond == null) return;
        try { mSecond.dismiss(); } catch (RuntimeException ignored) { }
        mSecond = null;
    }

    /** Desired state of the second screen: false = close it, true = show it whenever there's an
     *  external display. The update runs on the UI thread. */
    public static void secondEnable(boolean on) {
        sWanted = on;
        // Read sSelf once. An onDestroy between the null check and the use can't then null it.
        // sWanted is stored first, so with no activity the wish is still applied by the next
        // updateSecond.
        final HarvestMoonActivity a = sSelf;
        if (a != null) a.runOnUiThread(new Runnable() {
            @Override public void run() { a.updateSecond(); }
        });
    }

    /** Hand a framebuffer to the second screen; does nothing if it isn't up. */
    public static void secondFrame(int[] argb) {
        HarvestMoonActivity a = sSelf;
        // Does nothing when there is no activity or no second screen. The frame is simply dropped.
        SecondScreen s = (a != null) ? a.mSecond : null;
        if (s != null) s.frame(argb);
    }

    static native void nativeSecondAvailable(boolean available);
    static native void nativeSecondShown(boolean shown);
    /**
     * Action codes match SecondScreen.MenuView.onTouchEvent.
     */
    static native void nativeSecondTouch(int action, int x, int y);  // 0 down,1 move,2 up/cancel
}
