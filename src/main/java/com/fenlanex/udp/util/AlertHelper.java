/*
 * Shows toasts from any thread and closes the app's task.
 */
package com.fenlanex.udp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages to the user, from any thread, and leaving the app.
 */
public class AlertHelper {

    public static void showMessage(final Context context, final String message) {
        // Posting to the main looper lets callers on worker threads show a toast; it appears once
        // the main thread reaches the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void exitApp(Activity activity) {
        // Finishes this activity and every one below it in the same task.
        activity.finishAffinity();
    }
}
