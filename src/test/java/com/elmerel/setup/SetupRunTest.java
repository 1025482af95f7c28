/*
 * Runs SetupService under Robolectric with local files and a shadow package manager, and acts for
 * the installer by hand. Each test lets a run reach a message, installs packages on the shadow,
 * and sends statuses through the service's PendingIntent to InstallResultActivity. host grants the
 * install permission, publishes an agent release whose size and checksum match the served file,
 * and registers package info for where the service saves the agent. The tests cover the full
 * agent-then-game run, which results count for the stored session, cancel while waiting, and the
 * message for each kind of failure.
 */
package com.elmerel.setup;

import static android.content.pm.PackageInstaller.EXTRA_SESSION_ID;
import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetupRunTest {
    static final String AGENT_URL = "https://github.com/elmerel/agent/releases/download/v1/agent.apk";
    private Application app;
    private ShadowPackageManager pm;
    private SharedPreferences prefs;

    @Before public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // Granted here, since without it the screen asks for the permission instead of starting
        // the service.
        pm.setCanRequestPackageInstalls(true);
        prefs = SetupState.prefs(app);
        byte[] agent = "agent apk".getBytes(StandardCharsets.UTF_8);
        File apk = served("github.com", "/elmerel/agent/releases/download/v1/agent.apk");
        Files.write(apk.toPath(), agent);
        // size and sha256 come from the served bytes, so the agent download passes its checks.
        Files.writeString(served("api.release-service.example", "/elmerel/agent/release.json").toPath(),
                "{\"url\": \"" + AGENT_URL + "\", \"size\": " + agent.length
                        + ", \"sha256\": \"" + Packages.hash(apk) + "\"}");
        // The service reads the package of files/agent.apk, so that path reports the agent package
        // at version 7, signed "agent".
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "agent.apk").getPath(),
                apk("com.elmerel.agent", 7, "agent"));
    }

    /** A file that the stand-in serves at https://host/path. */
    static File served(String host, String path) {
        // The path is relative to the working directory. Callers write the file once this has made
        // its folders.
        File file = new File("target/stubs/www/" + host + path);
        file.getParentFile().mkdirs();
        return file;
    }

    static PackageInfo apk(String pkg, long code, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(code);
        info.signingInfo = new SigningInfo();
        // Packages.signer hashes these certificate bytes, so infos built with the same string have
        // the same signer.
        shadowOf(info.signingInfo).setSignatures(
                new Signature[]{new Signature(certificate.getBytes(StandardCharsets.UTF_8))});
        return info;
    }

    /** Hands the service the intent last started, as Android does, and waits for the message. */
    private ServiceController<SetupService> run(ServiceController<SetupService> service, String message)
            throws Exception {
        // Each call consumes one started-service intent. The first call builds and creates the
        // service, and later calls reuse it, so one instance sees every start.
        Intent intent = shadowOf(app).getNextStartedService();
        service = service == null ? Robolectric.buildService(SetupService.class, intent).create()
                : service.withIntent(intent);
        service.startCommand(0, 1);
        // Polls up to 300 times at 100 ms, about 30 seconds, since the run works on its own
        // thread.
        for (int i = 0; i < 300 && !message.equals(prefs.getString("message", "")); i++) Thread.sleep(100);
        assertEquals(message, prefs.getString("message", ""));
        return service;
    }

    /** Plays the installer: its status for the stored session reaches InstallResultActivity. */
    private ActivityController<InstallResultActivity> status(int status, Intent extras) throws Exception {
        int session = prefs.getInt("session", -1);
        // The same request code as the service's, with FLAG_NO_CREATE, finds the service's
        // PendingIntent, token included, and creates none.
        PendingIntent result = PendingIntent.getActivity(app, session,
                new Intent(app, InstallResultActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        // These extras are added to the stored intent, as the installer's would be.
        result.send(app, 0, extras.putExtra(EXTRA_SESSION_ID, session).putExtra(EXTRA_STATUS, status));
        return Robolectric.buildActivity(InstallResultActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
    }

    /** A complete game archive of exactly Config.GAME_BYTES, sparse, with these entries at its end. */
    private void placeGame(String... names) throws Exception {
        // Built in memory so the zip can be placed at the very end of the file.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (RandomAccessFile game = new RandomAccessFile(new File(app.getFilesDir(), "game.xapk"), "rw")) {
            // setLength makes the file exactly Config.GAME_BYTES long, with zeros before the zip.
            // ZipFile finds the entries from the end, so the archive opens, and step counts
            // nothing missing.
            game.setLength(Config.GAME_BYTES);
            game.seek(Config.GAME_BYTES - archive.size());
            game.write(archive.toByteArray());
        }
        // This is where step copies the base APK; it reports the game package at Config.GAME_CODE,
        // signed "game".
        pm.setPackageArchiveInfo(new File(app.getCacheDir(), Config.BASE_APK).getPath(),
                apk(Config.GAME_PACKAGE, Config.GAME_CODE, "game"));
    }

    @Test public void setupRunInstallsAgentThenGameAndFinishes() throws Exception {
        placeGame("config.arm64_v8a.apk", Config.BASE_APK, "icon.png");
        Activity screen = Robolectric.setupActivity(MainActivity.class);

        // The permission is granted, so this click starts the service.
        SetupScreenTest.click(screen, "Start setup");
        ServiceController<SetupService> service = run(null, "confirm");
        assertEquals("com.elmerel.agent", prefs.getString("installPackage", ""));
        // With the matching agent on the shadow, the status below counts as a success.
        pm.installPackage(apk("com.elmerel.agent", 7, "agent"));
        status(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("installed", prefs.getString("message", ""));

        // The result started the service again; this run skips the installed agent and commits the
        // game session.
        run(service, "confirm");
        assertEquals(Config.GAME_PACKAGE, prefs.getString("installPackage", ""));
        pm.installPackage(apk(Config.GAME_PACKAGE, Config.GAME_CODE, "game"));
        status(PackageInstaller.STATUS_SUCCESS, new Intent());
        // The third run finds both apps installed.
        run(service, "done");
        assertTrue(SetupScreenTest.redraw(screen).contains("Open MU Monarch SEA"));
    }

    @Test public void installResultConfirmsOrFailsOnlyTheStoredSession() throws Exception {
        SetupState.start(app);
        run(null, "confirm");
        int session = prefs.getInt("session", -1);
        // A result with another token and a failure status leaves the waiting state alone.
        Intent other = new Intent(app, InstallResultActivity.class).putExtra("token", "other")
                .putExtra(EXTRA_SESSION_ID, session).putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Robolectric.buildActivity(InstallResultActivity.class, other).setup();
        assertEquals("waiting", SetupState.phase(app));

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Activity result = status(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().putExtra(Intent.EXTRA_INTENT, confirmation)).get();
        assertEquals(confirmation.getAction(), shadowOf(result).getNextStartedActivityForResult().intent.getAction());
        // Declining the confirmation fails the install, abandons the session and returns to the
        // main screen.
        shadowOf(result).receiveResult(confirmation, Activity.RESULT_CANCELED, null);
        assertEquals("install_error", prefs.getString("message", ""));
        assertNull(app.getPackageManager().getPackageInstaller().getSessionInfo(session));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A success counts only at the stored version and signer.
        SetupState.start(app);
        run(null, "confirm");
        // Version 6 against the stored 7, so even a success status ends in install_error.
        pm.installPackage(apk("com.elmerel.agent", 6, "agent"));
        status(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("install_error", prefs.getString("message", ""));

        SetupState.start(app);
        run(null, "confirm");
        // A plain failure status also shows install_error.
        status(PackageInstaller.STATUS_FAILURE, new Intent());
        assertEquals("install_error", prefs.getString("message", ""));
    }

    @Test public void cancelAbandonsWaitingSessionAndOffersRetry() throws Exception {
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        SetupScreenTest.click(screen, "Start setup");
        ServiceController<SetupService> service = run(null, "confirm");
        int session = prefs.getInt("session", -1);
        SetupScreenTest.redraw(screen);
        // A start while the session is committed only shows waiting.
        SetupState.start(app);
        run(service, "waiting");
        // Cancel starts the service again, and run hands that start to the same instance, which
        // abandons the committed session.
        SetupScreenTest.click(screen, "Cancel");
        run(service, "cancelled");
        assertNull(app.getPackageManager().getPackageInstaller().getSessionInfo(session));
        assertTrue(SetupScreenTest.redraw(screen).contains("Retry"));
    }

    @Test public void runFailuresShowTheirOwnMessage() throws Exception {
        // Installed in advance, so the run skips the agent and reaches the game archive.
        pm.installPackage(apk("com.elmerel.agent", 7, "agent"));
        placeGame(Config.BASE_APK, "main.obb");
        SetupState.start(app);
        run(null, "unsupported");
        assertEquals("error", SetupState.phase(app));

        // The package check on the download comes before the installed check, so a wrong package
        // fails even though the agent is installed.
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "agent.apk").getPath(), apk("com.other", 7, "agent"));
        SetupState.start(app);
        run(null, "invalid");

        // Without the release description the first download step fails.
        served("api.release-service.example", "/elmerel/agent/release.json").delete();
        SetupState.start(app);
        run(null, "download_error");
    }
}
