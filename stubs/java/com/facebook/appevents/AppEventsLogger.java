// Stand-in for Facebook app events (com.facebook.appevents.AppEventsLogger): the served
// facebook-core 4.42.0 throws in activateApp unless the SDK was set up with an app id and network.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/**
 * App activation logging with no server behind it: activateApp logs.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
        // Only logs, where Facebook's logs an activation event.
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
