/*
 * Receives PackageInstaller status intents for the session recorded in SetupState preferences.
 * handle drops any intent whose session id or token differs from the stored ones and opens the
 * confirmation screen when user action is pending. On success it confirms through
 * Packages.installed that the expected package, version and signer are present, clears the session
 * keys and restarts setup. Every other outcome goes through fail, which abandons the session,
 * records an install error and reopens MainActivity.
 */
package com.elmerel.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

public final class InstallResultActivity extends Activity {
    /**
     * Set from preferences on each handle call; fail compares it with the stored value so that a
     * session replaced in the meantime is not abandoned.
     */
    private int session = -1;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        handle(getIntent());
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        SharedPreferences prefs = SetupState.prefs(this);
        String token = intent.getStringExtra("token");
        session = prefs.getInt("session", -1);
        // A missing token, a token that differs from the stored one, or a session id from another
        // session ends the activity without changing any state.
        if (session < 0 || token == null || !token.equals(prefs.getString("token", ""))
                || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != session) {
            finish();
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent action = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (action != null) {
                try {
                    // Request code 1 lets onActivityResult treat a cancelled confirmation as a
                    // failure.
                    startActivityForResult(action, 1);
                    return;
                } catch (Exception ignored) {
                }
            }
            fail();
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            try {
                if (Packages.installed(this, prefs.getString("installPackage", ""),
                        prefs.getLong("installCode", -1), prefs.getString("installSigner", ""))) {
                    // commit writes synchronously, so the session keys are gone before
                    // SetupState.start runs.
                    prefs.edit().remove("session").remove("token").remove("committed").commit();
                    SetupState.show(this, "working", "installed", "", 100);
                    SetupState.start(this);
                    finish();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        fail();
    }

    private void fail() {
        if (session == SetupState.prefs(this).getInt("session", -1)) {
            try {
                getPackageManager().getPackageInstaller().abandonSession(session);
            } catch (Exception ignored) {
            }
            SetupState.prefs(this).edit()
                    .remove("session").remove("token").remove("committed").commit();
            SetupState.show(this, "error", "install_error", "", -1);
            stopService(new Intent(this, SetupService.class));
        }
        // MainActivity is brought forward even when the session no longer matches, so the user
        // returns to the setup screen.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a cancel from the confirmation screen counts as failure; any other result just
        // closes this screen.
        if (request == 1 && result == RESULT_CANCELED) {
            fail();
            return;
        }
        finish();
    }
}
