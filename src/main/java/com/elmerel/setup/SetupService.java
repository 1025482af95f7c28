/*
 * Works through the setup in one background run per start. It fetches the agent release
 * description, downloads and checks the agent, and installs it if needed; then it checks free
 * space, downloads the game archive, reads its base APK's signer and installs its APKs if needed.
 * Each install ends the run once its session is committed, and a later run skips what is already
 * in place. The worker field names the one live run: cancel clears it, and the run's state writes
 * go through show, which throws for any other thread. The stored session id and committed flag
 * link runs, cancel and the install result.
 */
package com.elmerel.setup;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs the setup on one worker thread: the agent, then the game, each installed through a
 * PackageInstaller session whose result reaches InstallResultActivity, which starts the run again.
 * Action "cancel" stops the running step and abandons the open session.
 */
public final class SetupService extends Service {
    /**
     * The live run's thread, or null. It is only read and written under this service's lock, and
     * compared by identity to tell a cancelled run from the current one.
     */
    private Thread worker;
    // The message for an I/O failure in the current step.
    private String stage;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel works with or without a live run. The interrupt stops the write loop, clearing
        // worker makes the old run's next show throw, and abandon drops any stored session,
        // committed or not.
        if (intent != null && "cancel".equals(intent.getAction())) {
            if (worker != null) worker.interrupt();
            worker = null;
            abandon();
            SetupState.show(this, "cancelled", "cancelled", "", -1);
            stopSelf();
        } else if (worker == null) {
            // A committed session still waits for its result: no new run.
            if (SetupState.prefs(this).getBoolean("committed", false)) {
                SetupState.show(this, "waiting", "waiting", "", -1);
            } else {
                worker = new Thread(this::run);
                worker.start();
            }
        }
        // A start that arrives while a run is live matches neither branch and is ignored.
        // START_NOT_STICKY means a killed process is not restarted, so the stored state is what
        // remains.
        return START_NOT_STICKY;
    }

    private void run() {
        try {
            if (step()) show("done", "done", "", 100);
        } catch (Exception exception) {
            // Order matters: SocketTimeoutException and the OBB error are both IOExceptions, so
            // they are tested before the stage fallback. For example, a refused connection maps to
            // "network", while a zip read failure after the download maps to the stage "invalid".
            String message = exception instanceof UnknownHostException
                    || exception instanceof ConnectException
                    || exception instanceof SocketTimeoutException ? "network"
                    : exception instanceof SecurityException ? "invalid"
                    : "OBB archives are not supported".equals(exception.getMessage()) ? "unsupported"
                    : exception instanceof IOException || exception instanceof JSONException ? stage
                    : "failed";
            synchronized (this) {
                // A cancelled run also ends here, with the InterruptedIOException from show or the
                // write loop. It must not abandon or overwrite what cancel or a newer run wrote.
                if (worker == Thread.currentThread()) {
                    abandon();
                    SetupState.show(this, "error", message, "", -1);
                }
            }
        } finally {
            synchronized (this) {
                // Only the live run clears the field and calls stopSelf, so an old run finishing
                // late can't stop a newer run started after cancel.
                if (worker == Thread.currentThread()) {
                    worker = null;
                    stopSelf();
                }
            }
        }
    }

    /**
     * Returns true when both apps are installed, false once an install is committed or the step
     * stopped with its own message.
     */
    private boolean step() throws Exception {
        // Each stage value holds until the next assignment: download_error covers the release
        // lookup and both downloads, invalid covers reading the game archive, and install_error
        // starts in install.
        stage = "download_error";
        show("working", "agent", "", -1);
        // The description must hold url, size and sha256. A missing key raises JSONException,
        // which also shows download_error.
        JSONObject release = new JSONObject(Downloads.smallJson(Config.AGENT_RELEASE));
        File agent = new File(getFilesDir(), "agent.apk");
        Downloads.download(release.getString("url"), agent, release.getLong("size"),
                release.getString("sha256"), progress("agent"));
        PackageInfo info = archive(agent, "com.elmerel.agent");
        String signer = Packages.signer(info);
        // The downloaded agent's own version code and signer are the expected values. After
        // committing the agent session the run returns false, and a later run passes this check
        // once the agent is in place.
        if (!Packages.installed(this, info.packageName, info.getLongVersionCode(), signer)) {
            install(info.packageName, info.getLongVersionCode(), signer,
                    Collections.singletonMap(agent.getName(), () -> new FileInputStream(agent)));
            return false;
        }

        File game = new File(getFilesDir(), "game.xapk");
        // Bytes still to fetch are none when the finished file has the full length, otherwise the
        // full length minus the partial file. For example, 100 MB expected with 40 MB in
        // game.xapk.part needs 60 MB, and with no partial file length() is 0, so the full size is
        // needed.
        long missing = game.length() == Config.GAME_BYTES ? 0
                : Config.GAME_BYTES - new File(game.getPath() + ".part").length();
        // Checked before downloading, so a full disk shows "space" rather than a failed write.
        // Returning false skips "done".
        if (getFilesDir().getUsableSpace() < missing) {
            show("error", "space", "", -1);
            return false;
        }
        Downloads.download(Config.GAME_URL, game, Config.GAME_BYTES, "", progress("download"));
        stage = "invalid";
        try (ZipFile zip = new ZipFile(game)) {
            // apks puts the base entry first, so index 0 is the entry whose signer is read.
            List<ZipEntry> apks = ArchiveRules.apks(zip, Config.BASE_APK);
            File base = new File(getCacheDir(), Config.BASE_APK);
            try (InputStream input = zip.getInputStream(apks.get(0))) {
                // Copied out because getPackageArchiveInfo takes a file path. REPLACE_EXISTING
                // lets a later run overwrite an earlier copy.
                Files.copy(input, base.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            signer = Packages.signer(archive(base, Config.GAME_PACKAGE));
            // Unlike the agent, the expected version is Config.GAME_CODE rather than the archive's
            // own; only the signer comes from the archive.
            if (!Packages.installed(this, Config.GAME_PACKAGE, Config.GAME_CODE, signer)) {
                Map<String, Callable<InputStream>> streams = new LinkedHashMap<>();
                // Each lambda reads from zip, so install must finish inside this try block while
                // the archive is open. LinkedHashMap keeps the base entry first in the session.
                for (ZipEntry entry : apks) streams.put(entry.getName(), () -> zip.getInputStream(entry));
                install(Config.GAME_PACKAGE, Config.GAME_CODE, signer, streams);
                return false;
            }
        }
        return true;
    }

    private PackageInfo archive(File apk, String pkg) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // A null result means the file didn't parse as a package. Both cases raise
        // SecurityException and show "invalid".
        if (info == null || !pkg.equals(info.packageName)) {
            throw new SecurityException("Unexpected package in " + apk.getName());
        }
        return info;
    }

    private Downloads.Progress progress(String message) {
        // The percentage uses long division before the cast: 12 MB read of 100 MB gives 12, with
        // the detail "12.0 MB / 100.0 MB". Once cancelled, show throws, which ends the download at
        // its next report.
        return (read, total) -> show("working", message, String.format(Locale.ROOT,
                "%.1f MB / %.1f MB", read / 1048576.0, total / 1048576.0), (int) (read * 100 / total));
    }

    /** Writes the APKs, base first, into one session and commits it. */
    private void install(String pkg, long code, String signer,
            Map<String, Callable<InputStream>> apks) throws Exception {
        // From here any IOException, including the InterruptedIOException raised by cancel, shows
        // install_error if the run is still live.
        stage = "install_error";
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkg);
        // A fresh token per session travels in the result intent and is stored beside the session,
        // so a result carrying another token can be told apart, as SetupRunTest checks.
        String token = UUID.randomUUID().toString();
        int id;
        // Under the lock, cancel runs either before this block, so show throws and no session is
        // created, or after it, so abandon finds the stored id.
        synchronized (this) {
            // Stored as soon as it exists, so that cancel or an error abandons it.
            show("working", "prepare", "", -1);
            id = installer.createSession(params);
            // commit() writes synchronously, so the id is stored before any data is written. The
            // expected package, version and signer are stored with it.
            SetupState.prefs(this).edit().putInt("session", id).putString("token", token)
                    .putString("installPackage", pkg).putLong("installCode", code)
                    .putString("installSigner", signer).commit();
        }
        try (PackageInstaller.Session session = installer.openSession(id)) {
            byte[] buffer = new byte[131072];
            for (Map.Entry<String, Callable<InputStream>> apk : apks.entrySet()) {
                try (InputStream input = apk.getValue().call();
                     OutputStream output = session.openWrite(apk.getKey(), 0, -1)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked per chunk, so cancel stops a large write within one buffer.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        output.write(buffer, 0, count);
                    }
                    // Flushes each APK's bytes to storage before the next one is written and
                    // before the commit.
                    session.fsync(output);
                }
            }
            // The session id is the request code, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status and session-id extras.
            PendingIntent result = PendingIntent.getActivity(this, id,
                    new Intent(this, InstallResultActivity.class).putExtra("token", token),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Again under the lock: a cancel before this point makes show throw, so nothing is
            // committed. committed is stored before commit, so any start in the meantime shows
            // waiting instead of starting a second run.
            synchronized (this) {
                show("waiting", "confirm", "", -1);
                SetupState.prefs(this).edit().putBoolean("committed", true).commit();
                session.commit(result.getIntentSender());
            }
        }
    }

    /** Stores state for the running worker only: a cancelled one stops here. */
    private synchronized void show(String phase, String message, String detail, int progress)
            throws InterruptedIOException {
        // Throwing, rather than returning, unwinds a cancelled run's download or step at once.
        // run's handler then sees it isn't the live worker and writes nothing.
        if (worker != Thread.currentThread()) throw new InterruptedIOException("Cancelled");
        SetupState.show(this, phase, message, detail, progress);
    }

    private void abandon() {
        SharedPreferences prefs = SetupState.prefs(this);
        int session = prefs.getInt("session", -1);
        // -1 is the read default and means no stored session.
        if (session >= 0) {
            try {
                // Errors are ignored, for instance a session the installer no longer has, so the
                // keys below are still cleared.
                getPackageManager().getPackageInstaller().abandonSession(session);
            } catch (Exception ignored) {
            }
        }
        // installPackage, installCode and installSigner stay in place.
        prefs.edit().remove("session").remove("token").remove("committed").commit();
    }
}
