/*
 * Holds the one path for install. getPath throws, naming "path", when it is unset, and install
 * rejects that as "could not resolve APK path: …".
 */
package com.callatra.wallet.apkinstaller;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class InstallArgs {
    public String path;

    public final String getPath() {
        final String path;
        if ((path = this.path) != null) {
            return path;
        }
        Intrinsics.throwUninitializedPropertyAccessException("path");
        throw null;
    }

    public final void setPath(final String path) {
        Intrinsics.checkNotNullParameter(path, "<set-?>");
        this.path = path;
    }
}
