/*
 * Wraps a throwable in a Result.Failure, and throws it again later when given that failure back;
 * throwOnFailure ignores any other object as a success value.
 */
package core.functional;

public abstract class ResultKt
{
    public static final Object createFailure(Throwable exception)
    {
        runtime.Checks.checkParameterNotNull(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object result)
    {
        if (result instanceof Result.Failure)
        {throw sneakyThrow(((Result.Failure) result).exception);}
    }

    // Rethrows the stored exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast targets an erased type variable, so any Throwable, checked ones included, is
        // thrown unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
