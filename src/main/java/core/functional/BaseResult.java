/*
 * Abstract marker type built on Marker; it declares no members of its own.
 */
package core.functional;

public abstract class BaseResult extends Marker
{
}
