package com.callatra.wallet.apkinstaller;

import E1.f_2;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments for install; path must resolve inside the OTA cache.
 */
@InvokeArg
public final class InstallArgs {
    public String path;

    public final String getPath() {
        final String path;
        if ((path = this.path) != null) {
            return path;
        }
        f_2.g("path");
        throw null;
    }

    public final void setPath(final String path) {
        f_2.e("<set-?>", path);
        this.path = path;
    }
}
