package core.functional;

/**
 * Base type of the library's marker classes.
 */
public abstract class Marker
{
}
