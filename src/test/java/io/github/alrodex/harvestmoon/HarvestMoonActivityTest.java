/*
 * Robolectric tests drive HarvestMoonActivity through its lifecycle with its native methods
 * swapped for ShadowNative, which records every call as a string, so each test checks what the
 * Java side told native code and in what order. Displays are added, removed or re-flagged through
 * ShadowDisplayManager, then the main looper is idled so the activity can react, and the newest
 * dialog is taken as the SecondScreen. The record list and the secondEnable setting are static, so
 * the list is cleared before every test and the setting is reset after it. Native graphics mode
 * makes drawn bitmap pixels real enough to check.
 */
package io.github.alrodex.harvestmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNative.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HarvestMoonActivityTest {
    /**
     * Opaque colour the second screen's view is expected to show outside the letterboxed frame,
     * and everywhere before a frame has arrived.
     */
    private static final int BACKGROUND = 0xFF3A1E0C;
    /**
     * Kept so tearDown can end an activity a test left running; the wildcard type lets
     * startsFromLauncher build it from a class loaded by name.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * The record list is static and outlives each test, so without this an assertion on the whole
     * list would also see earlier tests' calls.
     */
    @Before public void clear() { ShadowNative.calls.clear(); }

    @After public void tearDown() {
        // The isDestroyed check skips a controller the test already destroyed, as
        // destroyUnregistersAndCloses does, so the lifecycle is not driven a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        HarvestMoonActivity.secondEnable(true);      // the static wish, back to its default
    }

    /**
     * Tests call this after each display change or secondEnable so that work queued on the main
     * looper, such as display listener callbacks, has run before they assert.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void start() { controller = Robolectric.buildActivity(HarvestMoonActivity.class).setup(); }

    /**
     * Assumes the newest dialog is the SecondScreen; any other dialog shown later would make this
     * cast throw ClassCastException.
     */
    private static SecondScreen latest() { return (SecondScreen) ShadowDialog.getLatestDialog(); }

    /**
     * The display is added after the activity has resumed, so the screen appears through the
     * display-added path rather than at startup.
     */
    private SecondScreen startWithScreen() {
        start();
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        idle();
        return latest();
    }

    /**
     * Returns at most the last n records, or all of them when fewer exist: with five records,
     * last(2) is indices 3 and 4. It is a live view of calls, so it is compared at once and never
     * kept.
     */
    private static List<String> last(int n) {
        List<String> c = ShadowNative.calls;
        return c.subList(Math.max(0, c.size() - n), c.size());
    }

    private static SecondScreen.MenuView view(SecondScreen s) {
        ViewGroup content = s.findViewById(android.R.id.content);
        View v = content.getChildAt(0);
        // Lays the view out at 1920x1080, the size that the pixel and touch expectations below are
        // computed from.
        v.layout(0, 0, 1920, 1080);
        return (SecondScreen.MenuView) v;
    }

    /** README's start command: the launcher's way in, through resume. */
    @Test public void startsFromLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, which must name
        // HarvestMoonActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HarvestMoonActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity a = controller.get();
        assertEquals("HarvestMoon", a.getTitle().toString());
        assertEquals(a.getResources().getIdentifier("AppTheme", "style", app.getPackageName()), a.getThemeResId());
        assertNull(a.getActionBar());
        // With no external display, startup reports exactly two calls, availability first and then
        // shown state, both false.
        assertEquals(Arrays.asList("available false", "shown false"), ShadowNative.calls);
    }

    @Test public void externalDisplayComesAndGoes() {
        SecondScreen s = startWithScreen();
        assertTrue(s.isShowing());
        // Only the last two records are checked, because startup already recorded its own false
        // pair before the display arrived.
        assertEquals(Arrays.asList("available true", "shown true"), last(2));
        ShadowDisplayManager.removeDisplay(s.getDisplay().getDisplayId());
        idle();
        assertFalse(s.isShowing());
        assertEquals(Arrays.asList("available false", "shown false"), last(2));
    }

    @Test public void secondScreenMovesToTheRemainingDisplayButNotToAPrivateOne() {
        start();
        // Both displays exist before the looper idles, and the screen is expected on the one added
        // first.
        int first = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        int second = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        idle();
        SecondScreen onFirst = latest();
        assertEquals(first, onFirst.getDisplay().getDisplayId());
        ShadowDisplayManager.removeDisplay(first);
        idle();
        assertFalse(onFirst.isShowing());
        assertTrue(latest().isShowing());
        assertEquals(second, latest().getDisplay().getDisplayId());
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        // A private display doesn't count: after this change the screen closes and native code
        // hears that no display is available.
        shadowOf(dm.getDisplay(second)).setFlags(Display.FLAG_PRIVATE);
        idle();
        assertFalse(latest().isShowing());
        assertEquals(Arrays.asList("available false", "shown false"), last(2));
    }

    @Test public void secondEnableClosesAndReopens() {
        SecondScreen s = startWithScreen();
        HarvestMoonActivity.secondEnable(false);
        idle();
        assertFalse(s.isShowing());
        // Adding and removing a display changes nothing, but it makes the activity report again:
        // available true, shown false, and assertSame proves no new dialog was made.
        int other = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        ShadowDisplayManager.removeDisplay(other);
        idle();
        assertSame(s, latest());
        assertEquals(Arrays.asList("available true", "shown false"), last(2));
        HarvestMoonActivity.secondEnable(true);
        idle();
        // Re-enabling builds a fresh SecondScreen instead of reshowing the old one.
        assertNotSame(s, latest());
        assertTrue(latest().isShowing());
    }

    @Test public void secondEnableWithNoActivityIsKeptForTheNext() {
        HarvestMoonActivity.secondEnable(false);
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        start();
        // The disabled setting was stored before any activity existed, so the first activity finds
        // the display yet keeps the screen hidden.
        assertEquals(Arrays.asList("available true", "shown false"), ShadowNative.calls);
    }

    @Test public void secondFrameIsDrawnLetterboxed() {
        // Sent while no second screen exists; the background pixel at 152 shows this frame was not
        // kept.
        HarvestMoonActivity.secondFrame(new int[256 * 224]);   // no second screen: dropped
        SecondScreen.MenuView v = view(startWithScreen());
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        assertEquals(BACKGROUND, b.getPixel(960, 540));
        int[] frame = new int[256 * 224];
        Arrays.fill(frame, 0xFF00FF00);
        frame[0] = 0xFFFF0000;
        frame[frame.length - 1] = 0xFF0000FF;
        HarvestMoonActivity.secondFrame(frame);
        v.draw(new Canvas(b));
        // The 256x224 frame scales by 1080/224 ≈ 4.82 to about 1234 px wide, centred from x ≈
        // 342.9 to ≈ 1577.1. Columns 342 and 1577 therefore stay background, while 343 and 1576
        // hold the first and last frame columns.
        assertEquals(BACKGROUND, b.getPixel(342, 540));
        assertEquals(0xFFFF0000, b.getPixel(343, 0));
        assertEquals(0xFF00FF00, b.getPixel(960, 540));
        assertEquals(0xFF0000FF, b.getPixel(1576, 1079));
        assertEquals(BACKGROUND, b.getPixel(1577, 540));
    }

    @Test public void touchReachesNativeCodeInFrameCoordinates() {
        SecondScreen.MenuView v = view(startWithScreen());
        ShadowNative.calls.clear();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                                      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL }) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 960, 540, 0));
        }
        // The view centre maps to frame centre (128,112). The loop sent down, move, up and cancel,
        // which were recorded as 0, 1, 2 and 2, so cancel reaches native code as an up.
        assertEquals(Arrays.asList("touch 0 128,112", "touch 1 128,112", "touch 2 128,112",
                                   "touch 2 128,112"), ShadowNative.calls);
    }

    @Test public void touchEdgeCases() {
        SecondScreen.MenuView v = view(startWithScreen());
        ShadowNative.calls.clear();
        // A touch in the left bar is still forwarded: (0 - 342.9) / 4.82 ≈ -71.1 becomes -71,
        // which is rounded toward zero, not floored.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));   // in the bar
        // A second finger going down sends nothing, and neither does a touch on a view that was
        // never laid out and has zero size.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 960, 540, 0));
        new SecondScreen.MenuView(v.getContext())                                         // 0x0
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Arrays.asList("touch 0 -71,0"), ShadowNative.calls);
    }

    @Test public void keysAndMotionGoToTheActivity() {
        SecondScreen s = startWithScreen();
        Activity a = controller.get();
        MotionEvent[] seen = new MotionEvent[1];
        a.getWindow().getDecorView().setOnGenericMotionListener((v, e) -> { seen[0] = e; return true; });
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        // A mouse scroll on the dialog reaches the activity's decor view as the same event object.
        assertTrue(s.dispatchGenericMotionEvent(scroll));
        assertSame(scroll, seen[0]);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A back press, down then up, on the second screen finishes the activity.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test public void destroyUnregistersAndCloses() {
        SecondScreen s = startWithScreen();
        controller.pause().stop().destroy();
        assertFalse(s.isShowing());
        ShadowNative.calls.clear();
        // After destroy, display changes, secondEnable and secondFrame must cause no native call
        // and no new dialog, showing that the activity no longer listens for displays.
        ShadowDisplayManager.removeDisplay(s.getDisplay().getDisplayId());
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        HarvestMoonActivity.secondEnable(true);
        HarvestMoonActivity.secondFrame(new int[256 * 224]);
        idle();
        assertSame(s, latest());
        assertEquals(Arrays.asList(), ShadowNative.calls);
    }
}
