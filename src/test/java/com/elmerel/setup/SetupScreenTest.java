/*
 * Tests MainActivity's screen by reading the texts of visible views once the main looper has run,
 * and by clicking views found by label. State is written straight into SetupState, so each phase
 * can be checked without a service run. Further tests cover the install-permission detour, a
 * permission setting that can't open, and which open buttons launch an app.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    private Application app;

    @Before public void host() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps this grant from one test to the next.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** The texts of the views that show, top to bottom. */
    static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are not read.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Depth-first: a view's own text comes before its children's.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> redraw(Activity activity) {
        // Runs main-thread work due within 500 ms, so updates the screen has scheduled are applied
        // before reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(activity.getWindow().getDecorView());
    }

    static void click(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text containing the label, ignoring case. get(0) throws
        // when nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test public void screenFollowsStoredPhase() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> texts = redraw(activity);
        assertTrue(texts.contains("Ready to install"));
        assertTrue(texts.contains("Start setup"));
        assertTrue(texts.contains("No root found on this device"));
        assertFalse(texts.contains("Cancel"));

        SetupState.show(app, "working", "download", "12.0 MB / 100.0 MB", 12);
        texts = redraw(activity);
        assertTrue(texts.contains("Downloading MU Monarch SEA"));
        // Detail and progress are shown joined as "detail · percent%".
        assertTrue(texts.contains("12.0 MB / 100.0 MB · 12%"));
        assertTrue(texts.contains("Cancel"));
        assertFalse(texts.contains("Start setup"));
        assertFalse(texts.contains("Open MU Monarch SEA"));

        SetupState.show(app, "error", "network", "", -1);
        texts = redraw(activity);
        assertTrue(texts.contains("No connection: check the network and retry"));
        assertTrue(texts.contains("Retry"));
        assertFalse(texts.contains("Cancel"));

        SetupState.show(app, "cancelled", "cancelled", "", -1);
        assertTrue(redraw(activity).contains("Retry"));
        // The permission phase offers to resume.
        SetupState.show(app, "permission", "unknown", "", -1);
        assertTrue(redraw(activity).contains("Resume setup"));

        SetupState.show(app, "done", "done", "", 100);
        texts = redraw(activity);
        assertTrue(texts.contains("Setup complete"));
        assertTrue(texts.contains("Start again"));
        assertTrue(texts.contains("Both apps are installed and verified."));
        assertTrue(texts.contains("Open MU Monarch SEA"));
        assertTrue(texts.contains("Open ElmeRel agent"));
    }

    @Test public void startAsksForInstallPermissionThenContinues() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), "Start setup");
        // Without the permission, the click only moves to the permission phase and opens the
        // system setting for this app's package.
        assertEquals("permission", SetupState.phase(app));
        Intent setting = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.elmerel.setup.monarch", setting.getDataString());
        // No service is started yet; the run waits for the grant.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning to the screen with the permission granted starts the service.
        controller.pause().resume();
        assertEquals(SetupService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void permissionSettingThatCannotOpenIsAnError() {
        // With this, Robolectric fails to start activities that nothing resolves, the settings
        // screen included.
        shadowOf(app).checkActivities(true);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Start setup");
        assertEquals("error", SetupState.phase(app));
        assertTrue(redraw(activity).contains("The install permission setting could not open"));
    }

    @Test public void openButtonsLaunchInstalledAppsOnly() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = Config.GAME_PACKAGE;
        // Only the game gets a launcher activity, so only its button can start something.
        launcher.activityInfo.name = "com.tszz.gpsea.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Config.GAME_PACKAGE), launcher);
        SetupState.show(app, "done", "done", "", 100);
        Activity activity = Robolectric.setupActivity(MainActivity.class);

        click(activity, "Open MU Monarch SEA");
        assertEquals("com.tszz.gpsea.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Open ElmeRel agent");
        // The agent has no launcher activity, so its button starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
