package u1;

/** Stand-in under the shrunk name of Kotlin's Pair. */
public final class b_2 {
    public final Object first;
    public final Object second;

    public b_2(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
