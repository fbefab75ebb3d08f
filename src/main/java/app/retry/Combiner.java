package app.retry;

// Generic function that performs some operation on the given two inputs
public interface Combiner<TInput, TResult> {
    // Given the original input and output, return a new input for the next round; returning null means stop
    TInput combine(TInput input, TResult result);
}
