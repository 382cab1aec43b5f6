package app.tauri.plugin;

import android.app.Activity;

/** Stand-in for the Tauri host's plug-in base class: only the constructor that plug-ins call. */
public abstract class Plugin {
    protected Plugin(final Activity activity) {
    }
}
