/*
 * Keeps the phase, message, detail and progress in one private preferences file, which also holds
 * the session keys that SetupService stores, and maps message keys to string resources by name.
 */
package com.elmerel.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elmerel.setup.monarch.R;

/**
 * The stored setup state that the screen draws from and the service writes.
 */
final class SetupState {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    /** The string of R.string named by the key. */
    static String text(Context context, String key) {
        try {
            // Looks up the R.string field by name, so "network" reads R.string.network. An unknown
            // key throws IllegalArgumentException.
            return context.getString(R.string.class.getField(key).getInt(null));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown message " + key, exception);
        }
    }

    static void show(Context context, String phase, String message, String detail, int progress) {
        // All four values go in one synchronous commit.
        prefs(context).edit().putString("phase", phase).putString("message", message)
                .putString("detail", detail).putInt("progress", progress).commit();
    }

    static String phase(Context context) {
        // "ready" until any state is written.
        return prefs(context).getString("phase", "ready");
    }

    static void start(Context context) {
        context.startService(new Intent(context, SetupService.class));
    }
}
