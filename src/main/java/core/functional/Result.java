package core.functional;

import java.io.Serializable;

/**
 * A discriminated union that encapsulates either a successful outcome with a value of type {@code T},
 * or a failure with an arbitrary {@link Throwable} exception.
 */
public abstract class Result<T> implements Serializable
{
    // region Companion object.
    public static final Companion Companion = new Companion();

    /**
     * Holds no state; Result.Companion is the only instance created here.
     */
    public static final class Companion
    {
        private Companion()
        {
        }
    }
    // endregion

    // region Classes.
    public static final class Failure implements Serializable
    {
        // region Fields.
        public final Throwable exception;
        // endregion

        // region Constructors.
        public Failure(Throwable exception)
        {
            runtime.Checks.checkParameterNotNull(exception, "exception");
            this.exception = exception;
        }
        // endregion

        @Override
        public boolean equals(Object other)
        {
            // Two failures are equal when their exceptions compare equal, regardless of which
            // Failure object holds them.
            return other instanceof Failure && runtime.Checks.areEqual(exception, ((Failure) other).exception);
        }

        @Override
        public int hashCode()
        {
            return exception.hashCode();
        }

        @Override
        public String toString()
        {
            return ("Failure(" + exception + ')');
        }
    }
    // endregion

    // region Methods.
    public static Object toResult(Object value)
    {
        // No wrapping happens here. A success is the raw value itself, and only a Failure instance
        // marks an error.
        return value;
    }

    public static final Throwable exceptionOrNull(Object value)
    {
        // Any non-Failure value, including null, counts as a success and yields null here.
        if (value instanceof Failure)
        {return ((Failure) value).exception;}
        return null;
    }

    public static final boolean isFailure(Object value)
    {
        return value instanceof Failure;
    }
    // endregion
}
