package app.retry;

// Helper for calling a function repeatedly while a combiner keeps supplying new input
public final class Retry {

    // Calls 'function' with 'input' up to 'maxCalls' times; a value below 1 means a single call.
    // - maxCalls is the maximum number of calls to the function; it includes the initial call
    // - input is the parameter passed to the first call
    // - function is called every round and may throw an exception
    // - resultCombiner derives the next input from the previous input and result; a null input stops the loop
    // * the result of the last call is returned
    public static <TInput, TResult, TException extends Throwable> TResult applyUntilNull(
            int maxCalls,
            TInput input,
            ThrowingFunction<TInput, TResult, TException> function,
            Combiner<TInput, TResult> resultCombiner) throws TException {
        // A maxCalls below 1 makes one call and never runs the combiner.
        if (maxCalls < 1) {
            return function.apply(input);
        }
        TResult result;
        // The combiner runs after every call, including the last, so it runs as often as the
        // function.
        do {
            result = function.apply(input);
            TInput updatedInput = resultCombiner.combine(input, result);
            input = updatedInput;
        } while (input != null && --maxCalls >= 1);
        return result;
    }
}
