package L1;

import kotlin.text.StringsKt;

/** Stand-in under the shrunk name of Kotlin's string functions; each member calls kotlin-stdlib. */
public final class k_2 {
    /** Whether a file name is an APK name. */
    public static boolean M(final String name) {
        return StringsKt.endsWith(name, ".apk", false);
    }

    public static boolean Q(final String path, final String prefix) {
        return StringsKt.startsWith(path, prefix, false);
    }
}
