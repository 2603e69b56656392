package runtime;

/**
 * Marks a defaulting constructor; never instantiated, always passed as null.
 */
public final class ConstructorMarker
{
    private ConstructorMarker()
    {
    }
}
