/*
 * Builds a SynchronizedLazyImpl from a non-null producer; the null lock makes it synchronize on
 * itself.
 */
package core.functional;

abstract class LazyKt
{
    public static Lazy lazy(functions.Producer initializer)
    {
        runtime.Checks.checkParameterNotNull(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null);
    }
}
