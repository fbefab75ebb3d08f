package function;

/** Makes a B from an A. */
public interface Factory<A, B> {
    B create(A input);
}
