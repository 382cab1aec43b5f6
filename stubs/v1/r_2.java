package v1;

import java.util.LinkedHashMap;
import java.util.Map;

import u1.b_2;

/** Stand-in under the shrunk name of Kotlin's mapOf: a map of the pairs, keys in order. */
public final class r_2 {
    public static Map<Object, Object> M(final b_2 pair) {
        return N(pair);
    }

    public static Map<Object, Object> N(final b_2... pairs) {
        final Map<Object, Object> map = new LinkedHashMap<>();
        for (final b_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
