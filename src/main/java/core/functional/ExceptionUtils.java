/*
 * Records an exception as suppressed on a cause through the platform implementation, and never
 * adds a throwable to itself.
 */
package core.functional;

abstract class ExceptionUtils
{
    public static void addSuppressed(Throwable cause, Throwable exception)
    {
        runtime.Checks.checkParameterNotNull(cause, "<this>");
        runtime.Checks.checkParameterNotNull(exception, "exception");
        if (cause != exception) {platform.Platform.implementations.addSuppressed(cause, exception);}
    }
}
