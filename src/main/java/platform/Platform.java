package platform;

/**
 * What the running platform implements for the library.
 */
public class Platform
{
    public static final Platform implementations = new Platform();

    /**
     * Throwable.addSuppressed throws on a null exception or on self-suppression.
     */
    public void addSuppressed(Throwable cause, Throwable exception)
    {
        cause.addSuppressed(exception);
    }
}
