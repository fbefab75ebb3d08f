package app.retry;

// Generic function type that may throw an exception of type TException
public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {
    /**
     * Implementations may throw TException, which propagates unchanged to the caller.
     */
    TResult apply(TInput input) throws TException;
}
