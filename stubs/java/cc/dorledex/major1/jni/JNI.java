// Stand-in for the app's native signature check (cc.dorledex.major1.jni.JNI over a native library
// that can't be had here).
package cc.dorledex.major1.jni;

import android.content.Context;
import android.util.Log;

/**
 * The signature check lives in the native library, which is not here: verified checks nothing and
 * only logs that it was asked. Nothing in Java acts on the check.
 */
public class JNI {

    private static final JNI instance = new JNI();

    public static JNI getInstance() {
        return instance;
    }

    public void verified(Context context) {
        Log.i("JNI", "signature check for " + context.getPackageName() + ": no native library");
    }
}
