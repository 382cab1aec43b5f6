/*
 * Holds the downloadFile payload as parsed by invoke.parseArgs. The string getters throw an
 * UninitializedPropertyAccessException naming the field when it was never set, and downloadFile
 * rejects with that message. The numeric fields start at 0. A zero maxBytes is rejected by
 * checkMaxBytesPositive, and a zero timeout is raised to 1000 ms by openAllowlistedConnection.
 */
package com.callatra.wallet.apkinstaller;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class DownloadFileArgs {
    private long connectTimeoutMs;
    public String destPath;
    private long maxBytes;
    private long readTimeoutMs;
    public String url;

    public final long getConnectTimeoutMs() {
        return this.connectTimeoutMs;
    }

    /**
     * The null check is read here, in downloadApkToCache on the worker thread, not at parse time.
     */
    public final String getDestPath() {
        final String destPath;
        if ((destPath = this.destPath) != null) {
            return destPath;
        }
        Intrinsics.throwUninitializedPropertyAccessException("destPath");
        throw null;
    }

    public final long getMaxBytes() {
        return this.maxBytes;
    }

    public final long getReadTimeoutMs() {
        return this.readTimeoutMs;
    }

    public final String getUrl() {
        final String url;
        if ((url = this.url) != null) {
            return url;
        }
        Intrinsics.throwUninitializedPropertyAccessException("url");
        throw null;
    }

    public final void setConnectTimeoutMs(final long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    /**
     * Setters reject null through checkNotNullParameter, so once a string field is set it stays
     * non-null.
     */
    public final void setDestPath(final String destPath) {
        Intrinsics.checkNotNullParameter(destPath, "<set-?>");
        this.destPath = destPath;
    }

    public final void setMaxBytes(final long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public final void setReadTimeoutMs(final long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public final void setUrl(final String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }
}
