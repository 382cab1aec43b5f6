package L1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Stand-in under the shrunk name of Kotlin's Charsets: a is UTF-8, from kotlin-stdlib. */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
}
