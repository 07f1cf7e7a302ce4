/*
 * Replaces the activity's three native methods with recorders that append each call as a string,
 * such as "touch 0 128,112", to one list.
 */
package io.github.alrodex.harvestmoon;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Test shadow: records what HarvestMoonActivity hands its native methods. */
@Implements(HarvestMoonActivity.class)
public class ShadowNative extends ShadowActivity {
    /**
     * Static and shared by every activity and test; HarvestMoonActivityTest clears it before each
     * test and compares its exact contents.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation protected static void nativeSecondAvailable(boolean available) {
        calls.add("available " + available);
    }
    @Implementation protected static void nativeSecondShown(boolean shown) { calls.add("shown " + shown); }
    @Implementation protected static void nativeSecondTouch(int action, int x, int y) {
        calls.add("touch " + action + " " + x + "," + y);
    }
}
