package app.function;

/**
 * The step that continues a queued resource operation.
 */
public interface ResultFunction {
}
