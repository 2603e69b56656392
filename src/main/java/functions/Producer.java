package functions;

/**
 * Produces a value on demand; the initializer of a lazy value.
 */
public interface Producer
{
    /**
     * May return null; the lazy value then caches null without rerunning.
     */
    Object produce();
}
