/*
 * Exposes Tauri commands that let the web side download an APK over HTTPS into an "ota" subfolder
 * of the app cache, fetch size-capped text, check or request the permission to install packages,
 * and hand a cached APK to the system package installer. Every network call goes through
 * openAllowlistedConnection, which accepts only HTTPS to one fixed host on the default port, turns
 * off redirects and clamps timeouts. Network commands run on a new thread per call and report by
 * resolving or rejecting the Invoke. Download and install both canonicalize the given path and
 * require it to lie strictly inside the canonical directory returned by getOtaCacheDir. The
 * install command expects a file already in that directory, such as one written by downloadFile.
 */
package com.callatra.wallet.apkinstaller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import s0.l_2;

@TauriPlugin
public final class ApkInstallerPlugin extends Plugin {
    /**
     * Supplies the package manager, the cache directory and the package name, and starts the
     * installer and settings screens.
     */
    public final Activity activity;

    public ApkInstallerPlugin(final Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    /**
     * Resolves {allowed}. Below Android O (API 26) there is no per-app install permission, so the
     * result is true without asking the PackageManager.
     */
    @Command
    public final void canRequestInstalls(final Invoke invoke) throws l_2 {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        final boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.activity.getPackageManager().canRequestPackageInstalls();
        invoke.resolveObject(MapsKt.mapOf(new Pair<>("allowed", allowed)));
    }

    @Command
    public final void downloadFile(final Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        final DownloadFileArgs args;
        try {
            // A parse failure rejects at once on the calling thread with a prefixed message, and
            // no thread is started.
            args = invoke.parseArgs(DownloadFileArgs.class);
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("invalid download arguments: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
            return;
        }
        // The download runs off the calling thread and reports back through the invoke.
        new Thread(() -> {
            try {
                // On success the result is {bytes: n}, where n is the number of bytes written to
                // the APK.
                invoke.resolveObject(this.downloadApkToCache(args));
            } catch (Exception ex) {
                final String message;
                invoke.reject((message = ex.getMessage()) != null ? message : "unknown error");
            }
        }).start();
    }

    @Command
    public final void fetchText(final Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        final FetchTextArgs args;
        try {
            // Same pattern as downloadFile: a bad payload rejects synchronously, and the request
            // itself runs on its own thread.
            args = invoke.parseArgs(FetchTextArgs.class);
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("invalid fetch arguments: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
            return;
        }
        // The request runs off the calling thread and reports back through the invoke.
        new Thread(() -> {
            try {
                // Resolves {text, status}. Any other status has already been turned into an
                // exception, so status here is always 200.
                invoke.resolveObject(requestText(args));
            } catch (Exception ex) {
                final String message;
                invoke.reject((message = ex.getMessage()) != null ? message : "unknown error");
            }
        }).start();
    }

    @Command
    public final void install(final Invoke invoke) throws l_2 {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        final InstallArgs installArgs;
        try {
            installArgs = invoke.parseArgs(InstallArgs.class);
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("invalid install arguments: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
            return;
        }
        final File otaCacheDir;
        try {
            // The cache directory is resolved first, so that the canonical APK path below is
            // compared against a canonical directory.
            otaCacheDir = this.getOtaCacheDir();
        } catch (Exception ex) {
            final String message;
            invoke.reject((message = ex.getMessage()) != null ? message : "could not resolve OTA cache");
            return;
        }
        final File apkFile;
        try {
            // Canonicalizing collapses ".." and symlinks before the prefix check. For example,
            // "<cache>/ota/../evil.apk" becomes "<cache>/evil.apk" and is rejected. A missing path
            // fails in getPath and ends up in the catch below.
            apkFile = new File(installArgs.getPath()).getCanonicalFile();
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("could not resolve APK path: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
            return;
        }
        if (!isInsideDirectory(apkFile, otaCacheDir)) {
            invoke.reject("path outside OTA cache");
            return;
        }
        // isFile() is false both for a missing path and for a directory.
        if (!apkFile.isFile()) {
            invoke.reject("APK file not found");
            return;
        }
        // The suffix match is case-sensitive, so "update.APK" is rejected.
        if (!StringsKt.endsWith(apkFile.getName(), ".apk", false)) {
            invoke.reject("APK file not found");
            return;
        }
        // A missing permission is reported as a normal result, {started: false, reason:
        // "needs_permission"}, rather than a rejection. The caller can then use
        // openInstallSettings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.activity.getPackageManager().canRequestPackageInstalls()) {
            invoke.resolveObject(MapsKt.mapOf(new Pair<>("started", false), new Pair<>("reason", "needs_permission")));
            return;
        }
        try {
            // The authority must be the package name plus ".fileprovider". getUriForFile throws
            // for a file outside the provider's configured roots, and the catch below turns that
            // into a rejection. The read-grant flag lets the installer open the content URI, and
            // NEW_TASK is added to the intent.
            final Intent intent = new Intent("android.intent.action.VIEW")
                    .setDataAndType(FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", apkFile), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(intent);
            // This resolves once the installer activity has been launched. It does not wait for
            // the install to finish.
            invoke.resolveObject(MapsKt.mapOf(new Pair<>("started", true), new Pair<>("reason", null)));
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("could not start Android installer: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
        }
    }

    @Command
    public final void openInstallSettings(final Invoke invoke) {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        // No URI grant is needed for a settings screen.
        final Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.activity.startActivity(intent);
            invoke.resolve();
        } catch (Exception ex) {
            final String message;
            final StringBuilder sb = new StringBuilder("could not open Android install settings: ");
            sb.append((message = ex.getMessage()) != null ? message : "unknown error");
            invoke.reject(sb.toString());
        }
    }

    /**
     * Creates "<cacheDir>/ota" when absent. It throws if the directory cannot be created or if a
     * non-directory already sits at that path. The canonical form is returned so that
     * isInsideDirectory compares it against canonical children.
     */
    public final File getOtaCacheDir() throws IOException {
        final File file = new File(this.activity.getCacheDir(), "ota");
        if (!file.exists() && !file.mkdirs()) {
            throw new IllegalStateException("could not create OTA cache");
        }
        if (!file.isDirectory()) {
            throw new IllegalStateException("OTA cache is not a directory");
        }
        return file.getCanonicalFile();
    }

    /**
     * Validates the cap before connecting and uses one timeout for both connect and read. The body
     * is decoded as UTF-8. The connection is always disconnected, even when the status check or
     * the read throws.
     */
    public static Map requestText(final FetchTextArgs fetchTextArgs) throws IOException, IllegalAccessException, InvocationTargetException {
        checkMaxBytesPositive(fetchTextArgs.getMaxBytes(), "text");
        final HttpsURLConnection connection = openAllowlistedConnection(fetchTextArgs.getUrl(), fetchTextArgs.getTimeoutMs(), fetchTextArgs.getTimeoutMs());
        try {
            checkResponseCode(connection);
            return MapsKt.mapOf(new Pair<>("text", new String(readBodyLimited(connection, fetchTextArgs.getMaxBytes()), Charsets.UTF_8)), new Pair<>("status", connection.getResponseCode()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes to "<dest>.part" first and renames it to the final name only after the full body has
     * been read and synced. An exception of any kind, checked ones included, reaches the caller
     * through rethrow.
     */
    public final Map downloadApkToCache(final DownloadFileArgs downloadFileArgs) {
        try {
            checkMaxBytesPositive(downloadFileArgs.getMaxBytes(), "file");
            final File otaCacheDir = this.getOtaCacheDir();
            // Checked by the same canonical-path rule as install, so a path that install accepts
            // can be produced here.
            final File canonicalFile = new File(downloadFileArgs.getDestPath()).getCanonicalFile();
            if (!isInsideDirectory(canonicalFile, otaCacheDir)) {
                throw new IllegalArgumentException("destination outside OTA cache");
            }
            if (!StringsKt.endsWith(canonicalFile.getName(), ".apk", false)) {
                throw new IllegalArgumentException("destination outside OTA cache");
            }
            // The temporary name is canonicalized and checked on its own, since a ".part" entry
            // could be a symlink that resolves outside the directory.
            final File partFile = new File(canonicalFile.getPath() + ".part").getCanonicalFile();
            if (!isInsideDirectory(partFile, otaCacheDir)) {
                throw new IllegalArgumentException("temporary path outside OTA cache");
            }
            // A leftover partial file and any existing APK at the destination are both removed
            // before connecting. From this point the old APK is gone, whatever the download's
            // outcome.
            if (partFile.exists() && !partFile.delete()) {
                throw new IllegalStateException("could not clear stale partial download");
            }
            if (canonicalFile.exists() && !canonicalFile.delete()) {
                throw new IllegalStateException("could not replace existing APK");
            }
            final HttpsURLConnection connection = openAllowlistedConnection(downloadFileArgs.getUrl(), downloadFileArgs.getConnectTimeoutMs(), downloadFileArgs.getReadTimeoutMs());
            try {
                checkResponseCode(connection);
                // getContentLengthLong() returns -1 when the length is unknown, which passes here.
                // The read loop then enforces the cap itself.
                if (connection.getContentLengthLong() > downloadFileArgs.getMaxBytes()) {
                    throw new IllegalArgumentException("file exceeds maximum size");
                }
                final InputStream inputStream = connection.getInputStream();
                long total = 0L;
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(partFile, false);
                    try {
                        final byte[] buffer = new byte[65536];
                        while (true) {
                            // After exactly maxBytes bytes, one more single-byte read tells
                            // end-of-stream from an oversized body. With maxBytes 100000, the
                            // reads request 65536 and then 34464 bytes, total reaches 100000, and
                            // any further byte throws.
                            if (total == downloadFileArgs.getMaxBytes()) {
                                if (inputStream.read() != -1) {
                                    throw new IllegalArgumentException("file exceeds maximum size");
                                }
                                break;
                            }
                            // The min keeps each read within the buffer and within the bytes
                            // remaining, so the int cast cannot overflow.
                            final int read = inputStream.read(buffer, 0, (int)Math.min(65536L, downloadFileArgs.getMaxBytes() - total));
                            if (read == -1) {
                                break;
                            }
                            total += read;
                            fileOutputStream.write(buffer, 0, read);
                        }
                        // Syncing to storage before the rename means the final name never points
                        // at unflushed data.
                        fileOutputStream.getFD().sync();
                    } catch (Throwable t) {
                        // closeFinally closes the stream and attaches any close failure to t as a
                        // suppressed exception, so the original error is what propagates.
                        CloseableKt.closeFinally(fileOutputStream, t);
                        throw t;
                    }
                    fileOutputStream.close();
                } catch (Throwable t) {
                    CloseableKt.closeFinally(inputStream, t);
                    throw t;
                }
                CloseableKt.closeFinally(inputStream, null);
                // The rename stays within one directory.
                if (!partFile.renameTo(canonicalFile)) {
                    throw new IllegalStateException("could not finalize downloaded APK");
                }
                return MapsKt.mapOf(new Pair<>("bytes", total));
            }
            catch (Exception ex) {
                // A failed cleanup is folded into the message so that both problems reach the
                // caller. Otherwise the original exception is rethrown unchanged.
                if (partFile.exists() && !partFile.delete()) {
                    final StringBuilder sb = new StringBuilder();
                    String message;
                    if ((message = ex.getMessage()) == null) {
                        message = "file download failed";
                    }
                    sb.append(message);
                    sb.append("; could not remove partial download");
                    throw new IllegalStateException(sb.toString());
                }
                throw ex;
            }
            finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions escape a method that declares none. They reach the
            // catch (Exception) in downloadFile's thread.
            throw rethrow(thrown);
        }
    }

    public static HttpsURLConnection openAllowlistedConnection(final String urlString, final long connectTimeoutMs, final long readTimeoutMs) {
        try {
            URL url;
            try {
                url = new URL(urlString);
            } catch (Exception ex) {
                // Malformed input of any kind is reported with one generic message.
                throw new IllegalArgumentException("invalid update URL");
            }
            if (!Intrinsics.areEqual(url.getProtocol(), "https") || !Intrinsics.areEqual(url.getHost(), "updates.walletvendor.example") || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null) {
                throw new IllegalArgumentException("update URL is not allowlisted");
            }
            HttpsURLConnection httpsURLConnection = null;
            try {
                final URLConnection connection = url.openConnection();
                // A connection that is not an HttpsURLConnection leaves the variable null and is
                // rejected just below.
                if (connection instanceof HttpsURLConnection) {
                    httpsURLConnection = (HttpsURLConnection)connection;
                }
            }
            catch (Exception ex) {
                // Allowlist errors pass through unchanged, while other open failures are wrapped
                // with a "could not open update connection" prefix.
                if (!(ex instanceof IllegalArgumentException)) {
                    final StringBuilder sb = new StringBuilder("could not open update connection: ");
                    String message;
                    if ((message = ex.getMessage()) == null) {
                        message = "unknown error";
                    }
                    sb.append(message);
                    throw new IllegalStateException(sb.toString());
                }
                throw ex;
            }
            if (httpsURLConnection == null) {
                throw new IllegalArgumentException("update URL must use HTTPS");
            }
            // Redirects are not followed, so a 3xx reaches checkResponseCode instead of leading to
            // another host.
            httpsURLConnection.setInstanceFollowRedirects(false);
            long timeoutMs;
            // Both timeouts are clamped to 1000..60000 ms. For example, 0 becomes 1000
            // (URLConnection would otherwise treat 0 as no timeout), 120000 becomes 60000, and
            // 5000 is kept. The bound also keeps the int cast exact.
            if (connectTimeoutMs < 1000L) {
                timeoutMs = 1000L;
            }
            else if (connectTimeoutMs > 60000L) {
                timeoutMs = 60000L;
            }
            else {
                timeoutMs = connectTimeoutMs;
            }
            httpsURLConnection.setConnectTimeout((int)timeoutMs);
            if (readTimeoutMs < 1000L) {
                timeoutMs = 1000L;
            }
            else if (readTimeoutMs > 60000L) {
                timeoutMs = 60000L;
            }
            else {
                timeoutMs = readTimeoutMs;
            }
            httpsURLConnection.setReadTimeout((int)timeoutMs);
            httpsURLConnection.setRequestProperty("Accept", "application/json");
            return httpsURLConnection;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static byte[] readBodyLimited(final HttpsURLConnection connection, final long maxBytes) throws IOException, IllegalAccessException, InvocationTargetException {
        // A declared length above the cap fails before any byte is read. An unknown length (-1)
        // falls through to the loop's own cap.
        if (connection.getContentLengthLong() > maxBytes) {
            throw new IllegalArgumentException("text exceeds maximum size");
        }
        // The initial capacity is at most 64 KiB, so a small cap never allocates a large buffer.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int)Math.min(maxBytes, 65536L));
        final InputStream inputStream = connection.getInputStream();
        try {
            final byte[] buffer = new byte[65536];
            long total = 0L;
            while (true) {
                // Same exact-cap probe as downloadApkToCache: reaching maxBytes and then reading
                // one more byte means the body is too large.
                if (total == maxBytes) {
                    if (inputStream.read() != -1) {
                        throw new IllegalArgumentException("text exceeds maximum size");
                    }
                    break;
                }
                final int read = inputStream.read(buffer, 0, (int)Math.min(65536L, maxBytes - total));
                if (read == -1) {
                    break;
                }
                total += read;
                byteArrayOutputStream.write(buffer, 0, read);
            }
        }
        catch (Throwable t) {
            CloseableKt.closeFinally(inputStream, t);
            throw t;
        }
        // Only the input stream needs closing. The in-memory stream holds the bytes that are
        // returned.
        CloseableKt.closeFinally(inputStream, null);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Zero and negative caps are rejected. With kind "file" the message is "file maximum size must
     * be positive".
     */
    public static void checkMaxBytesPositive(final long maxBytes, final String kind) {
        if (maxBytes > 0L) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(kind);
        sb.append(" maximum size must be positive");
        throw new IllegalArgumentException(sb.toString());
    }

    public static void checkResponseCode(final HttpsURLConnection connection) throws IOException {
        // getResponseCode connects and sends the request if that has not already happened.
        final int responseCode = connection.getResponseCode();
        // Because redirects are off, a 3xx arrives here and gets its own message. Any other status
        // but 200, including 204 or 206, fails as "HTTP <code>".
        if (300 <= responseCode && responseCode < 400) {
            throw new IllegalStateException("redirects are not allowed");
        }
        if (responseCode != 200) {
            final StringBuilder sb = new StringBuilder("HTTP ");
            sb.append(responseCode);
            throw new IllegalStateException(sb.toString());
        }
    }

    public static boolean isInsideDirectory(final File file, final File directory) {
        // The trailing separator stops a sibling such as "<cache>/ota2/x.apk" from matching
        // "<cache>/ota". It also means the directory itself never counts as inside. The comparison
        // is case-sensitive and assumes both paths are canonical.
        final String prefix = directory.getPath() + File.separator;
        return StringsKt.startsWith(file.getPath(), prefix, false);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(t)", and the method
        // never returns.
        throw (T) thrown;
    }
}
