package r0;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Stand-in under the shrunk name of Kotlin's closeFinally, from kotlin-stdlib. */
public final class h0_2 {
    public static void d(final Closeable closeable, final Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
