package com.callatra.wallet.apkinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Tauri host's part: creates the plug-in on an Activity and calls its commands, one line
 * "command {json}" of the file -Dcalls names at a time, printing each answer. Run it with
 * mvn -q test -Dtest=HostExample -Dcalls=FILE [-DinstallsAllowed=true].
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's "install unknown apps" switch for this app.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("installsAllowed"));
        final ApkInstallerPlugin plugin = new ApkInstallerPlugin(activity);
        final ObjectMapper json = new ObjectMapper();
        for (final String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            final String[] call = line.trim().split("\\s+", 2);
            // {cacheDir} stands for what the web view side gets from Tauri's path API.
            final Invoke invoke = new Invoke(call.length > 1 ? call[1].replace("{cacheDir}", activity.getCacheDir().getPath()) : "{}");
            final Method command = ApkInstallerPlugin.class.getMethod(call[0], Invoke.class);
            if (!command.isAnnotationPresent(Command.class)) {
                throw new IllegalArgumentException(call[0] + " is not a command");
            }
            command.invoke(plugin, invoke);
            invoke.await();
            System.out.println(call[0] + " -> " + (invoke.error != null ? "rejected: " + invoke.error
                    : "resolved " + (invoke.data != null ? json.writeValueAsString(invoke.data) : "")));
            final Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("    started Intent " + started.getAction() + " " + started.getData() + " type " + started.getType()
                        + " flags 0x" + Integer.toHexString(started.getFlags()));
            }
        }
    }
}
