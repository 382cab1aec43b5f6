package E1;

import kotlin.jvm.internal.Intrinsics;

/** Stand-in under the shrunk name of Kotlin's null-check intrinsics; each member calls kotlin-stdlib. */
public final class f_2 {
    public static boolean a(final Object first, final Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void b(final Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void d(final String expression, final Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(final String name, final Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void g(final String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
