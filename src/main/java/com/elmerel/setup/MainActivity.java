/*
 * Builds the setup screen in code and shows the setup state kept in SetupState preferences. A
 * Runnable re-renders every 500 ms while the activity is resumed, reading phase, message, detail
 * and progress to decide which labels and buttons are visible. Starting setup needs the
 * install-unknown-apps permission: begin opens the system settings page, and onResume restarts
 * setup once the permission is granted.
 */
package com.elmerel.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status, detail, finish;
    private ProgressBar progress;
    private Button start, cancel, game, agent;
    private boolean permissionRequested;
    /**
     * Posted in onResume and removed in onPause, it reschedules itself, so rendering stops while
     * the screen is not in front.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 500); }
    };

    /**
     * Converts dp to pixels by rounding to the nearest whole pixel, e.g. 10 dp at density 1.75 is
     * 17.5, plus 0.5 truncates to 18.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(28));
        scroll.addView(root);

        TextView brand = label("ELMEREL SETUP", 13, 0xffe0b64d);
        brand.setLetterSpacing(.16f);
        root.addView(brand);
        TextView title = label("MU Monarch SEA", 29, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        add(root, label(SetupState.text(this, "intro"), 17, 0xffb7c9da), 18);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff102a42);
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), 0xff274663);
        card.setBackground(background);
        add(root, card, 24);

        card.addView(label(SetupState.text(this, "progress"), 13, 0xffe0b64d));
        status = label("", 21, 0xffffffff);
        add(card, status, 18);
        detail = label("", 16, 0xffb7c9da);
        add(card, detail, 8);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        add(card, progress, 18);
        start = button("start", v -> begin());
        add(card, start, 18);
        // Cancel is sent to SetupService as an intent with the action cancel rather than handled
        // here.
        cancel = button("cancel", v -> startService(new Intent(this, SetupService.class)
                .setAction("cancel")));
        add(card, cancel, 8);

        finish = label(SetupState.text(this, "finish"), 17, 0xffb7c9da);
        add(root, finish, 24);
        game = button("open_game", v -> launch(Config.GAME_PACKAGE));
        add(root, game, 12);
        agent = button("open_agent", v -> launch("com.elmerel.agent"));
        add(root, agent, 8);
        add(root, label(SetupState.text(this, "storage"), 14, 0xff9eb3c7), 22);
        add(root, label(SetupState.text(this, "root"), 14, 0xff9eb3c7), 16);
        boolean rootFound = false;
        // Root is judged only by whether an su binary exists at one of these fixed paths, and the
        // result only chooses which note is shown.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su",
                "/su/bin/su", "/debug_ramdisk/su"}) rootFound |= new File(path).exists();
        add(root, label(SetupState.text(this, rootFound ? "root_found" : "root_missing"),
                14, 0xffe0b64d), 12);
        setContentView(scroll);
        render();
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(4), 1);
        return view;
    }

    /**
     * Each child fills the parent's width and gets a top margin given in dp.
     */
    private void add(LinearLayout parent, View view, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(margin);
        parent.addView(view, params);
    }

    private Button button(String key, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(SetupState.text(this, key));
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        button.setOnClickListener(listener);
        return button;
    }

    private void begin() {
        // Without the permission, the phase becomes permission and the flag lets onResume continue
        // setup when the user comes back.
        if (!getPackageManager().canRequestPackageInstalls()) {
            permissionRequested = true;
            SetupState.show(this, "permission", "unknown", "", -1);
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
                // If the settings screen cannot be opened, the phase becomes error, which render
                // offers as retry.
                SetupState.show(this, "error", "permission", "", -1);
            }
            render();
            return;
        }
        SetupState.start(this);
    }

    private void render() {
        String phase = SetupState.phase(this);
        boolean done = phase.equals("done");
        // Active covers working and waiting: while active, start is hidden, cancel and the bar are
        // shown, and the percentage is added to the detail.
        boolean active = phase.equals("working") || phase.equals("waiting");
        status.setText(SetupState.text(this, SetupState.prefs(this).getString("message", "ready")));
        String detailText = SetupState.prefs(this).getString("detail", "");
        int value = SetupState.prefs(this).getInt("progress", -1);
        // E.g. a detail x with progress 42 while working shows "x · 42%"; a progress of -1 shows
        // only the detail and makes the bar indeterminate.
        detail.setText(detailText + (value >= 0 && active ? " · " + value + "%" : ""));
        detail.setVisibility(detailText.isEmpty() ? View.GONE : View.VISIBLE);
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(value < 0);
        if (value >= 0) progress.setProgress(value);
        start.setVisibility(active ? View.GONE : View.VISIBLE);
        // Chooses the button's text key by phase: done gives reset, error or cancelled give retry,
        // permission gives resume, and any other phase gives start.
        start.setText(SetupState.text(this, done ? "reset"
                : phase.equals("error") || phase.equals("cancelled") ? "retry"
                : phase.equals("permission") ? "resume" : "start"));
        cancel.setVisibility(active ? View.VISIBLE : View.GONE);
        finish.setVisibility(done ? View.VISIBLE : View.GONE);
        game.setVisibility(done ? View.VISIBLE : View.GONE);
        agent.setVisibility(done ? View.VISIBLE : View.GONE);
    }

    private void launch(String pkg) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity, so the tap then does nothing.
        if (intent != null) startActivity(intent);
    }

    @Override public void onResume() {
        super.onResume();
        handler.post(refresh);
        // Setup restarts not only after a permission request but whenever the phase is working or
        // waiting, so coming back to the screen calls SetupState.start again while work is under
        // way.
        if (getPackageManager().canRequestPackageInstalls() && (permissionRequested
                || SetupState.phase(this).equals("permission")
                || SetupState.phase(this).equals("working")
                || SetupState.phase(this).equals("waiting"))) {
            permissionRequested = false;
            SetupState.start(this);
        }
    }

    @Override public void onPause() {
        // The loop is removed before super.onPause so it stops updating views while the activity
        // is paused.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
