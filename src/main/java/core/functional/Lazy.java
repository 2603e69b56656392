package core.functional;

/**
 * A value that is computed on its first access.
 */
public interface Lazy
{
    /**
     * Tests require one initializer run and a cached result, even for null.
     */
    Object getValue();
}
