// Stand-in for SDL3's Android activity (org.libsdl.app.SDLActivity), which no registry here
// serves. It is not SDL: it only loads the native libraries that the subclass names, and goes on
// without them, so that the app's Java side runs where SDL3 and the game are not built.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Names of the native libraries to load, in order; the subclass gives them. */
    protected String[] getLibraries() { return new String[0]; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            // A load failure is only logged here; SDL's own activity shows an error dialog
            // instead.
            try { System.loadLibrary(lib); }
            catch (UnsatisfiedLinkError e) { Log.w(TAG, "no native library " + lib + ", going on without it"); }
        }
    }
}
