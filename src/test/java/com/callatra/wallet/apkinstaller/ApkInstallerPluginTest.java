/*
 * Checks under Robolectric three device-facing commands of the plug-in: reporting whether installs
 * may be requested, handing an APK from its OTA cache folder to the system installer, and opening
 * this app's unknown-sources settings. Before each test, setUp builds a new Activity and plug-in
 * and denies installs on the shadow package manager. A test then calls a command with a JSON
 * Invoke, waits for its answer, and checks the resolved data, the error text, and the next Intent
 * that the shadow Activity recorded.
 */
package com.callatra.wallet.apkinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
    private Activity activity;
    private ApkInstallerPlugin plugin;

    @Before
    public void setUp() {
        // setup() moves the Activity through its lifecycle, so the shadows record its package
        // manager state and the activities it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new ApkInstallerPlugin(activity);
        // Each test starts with installs denied and calls allowInstalls(true) where it needs them.
        allowInstalls(false);
    }

    private void allowInstalls(final boolean allowed) {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * The path is put into the JSON without escaping, so it must hold no quote or backslash; await
     * waits up to two minutes for a resolve or a reject.
     */
    private Invoke install(final String path) throws Exception {
        final Invoke invoke = new Invoke("{\"path\":\"" + path + "\"}");
        plugin.install(invoke);
        return invoke.await();
    }

    @Test
    public void canRequestInstallsFollowsThePackageManager() throws Exception {
        final Invoke denied = new Invoke("{}");
        plugin.canRequestInstalls(denied);
        // Equality with Map.of means the answer must be a map whose only entry is allowed.
        assertEquals(Map.of("allowed", false), denied.await().data);
        allowInstalls(true);
        final Invoke allowed = new Invoke("{}");
        plugin.canRequestInstalls(allowed);
        assertEquals(Map.of("allowed", true), allowed.await().data);
    }

    @Test
    public void installHandsACachedApkToTheInstaller() throws Exception {
        // The file is empty, and the second call below still starts the installer, so its content
        // is not inspected.
        final File apk = new File(plugin.getOtaCacheDir(), "update.apk");
        assertEquals(true, apk.createNewFile());
        // Without permission the command still resolves rather than rejects; the string form also
        // fixes the key order, started before reason.
        assertEquals("{started=false, reason=needs_permission}", String.valueOf(install(apk.getPath()).data));

        allowInstalls(true);
        // On success reason is present with a null value rather than left out.
        assertEquals("{started=true, reason=null}", String.valueOf(install(apk.getPath()).data));
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The installer receives a content URI under the file provider authority, with an ota
        // segment, not a file path.
        assertEquals("content://com.callatra.wallet.apkinstaller.fileprovider/ota/update.apk", started.getData().toString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(0x10000001, started.getFlags());
    }

    @Test
    public void installRejectsPathsOutsideTheCacheAndMissingOrNonApkFiles() throws Exception {
        allowInstalls(true);
        final File cache = plugin.getOtaCacheDir();
        // A real file in a folder beside the cache, so only the location check can reject it.
        final File sibling = new File(cache.getParentFile(), "ota-other/update.apk");
        assertEquals(true, sibling.getParentFile().mkdirs() && sibling.createNewFile());
        assertEquals("path outside OTA cache", install(sibling.getPath()).error);
        // The dot-dot path leads to the same sibling file, so the plug-in must normalize the path
        // before comparing it with the cache.
        assertEquals("path outside OTA cache", install(cache.getPath() + "/../ota-other/update.apk").error);
        // A missing file and a name without the .apk extension give the same message.
        assertEquals("APK file not found", install(cache.getPath() + "/missing.apk").error);
        final File notApk = new File(cache, "update.zip");
        assertEquals(true, notApk.createNewFile());
        assertEquals("APK file not found", install(notApk.getPath()).error);
        // None of the rejected calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInstallSettingsOpensThisAppsUnknownSourcesScreen() throws Exception {
        final Invoke invoke = new Invoke("{}");
        plugin.openInstallSettings(invoke);
        // This command resolves with no data.
        assertNull(invoke.await().error);
        assertNull(invoke.data);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started.getAction());
        // The package URI names this app, so the settings screen opens for it alone.
        assertEquals("package:com.callatra.wallet.apkinstaller", started.getData().toString());
    }
}
