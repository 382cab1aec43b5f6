/*
 * Holds the fetchText payload. One timeoutMs serves as both connect and read timeout, and maxBytes
 * caps the body read into memory. getUrl throws, naming "url", when it was never set.
 */
package com.callatra.wallet.apkinstaller;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class FetchTextArgs {
    private long maxBytes;
    private long timeoutMs;
    public String url;

    public final long getMaxBytes() {
        return this.maxBytes;
    }

    public final long getTimeoutMs() {
        return this.timeoutMs;
    }

    public final String getUrl() {
        final String url;
        if ((url = this.url) != null) {
            return url;
        }
        Intrinsics.throwUninitializedPropertyAccessException("url");
        throw null;
    }

    public final void setMaxBytes(final long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public final void setTimeoutMs(final long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public final void setUrl(final String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }
}
