package s0;

/** Stand-in under a shrunk name: the checked exception that Invoke.resolveObject declares. */
public class l_2 extends Exception {
}
