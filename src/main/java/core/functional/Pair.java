/*
 * Immutable, serializable holder of two untyped values, either of which may be null. Equality,
 * hashing and the text form all use both values, and component1 and component2 return the same
 * fields as the getters.
 */
package core.functional;

import java.io.Serializable;

/**
 * Captures a pair from 2 explicitly passed values.
 */
public final class Pair implements Serializable
{
    // region Fields.
    private final Object first;
    private final Object second;
    // endregion

    // region Constructors.
    public Pair(Object first, Object second)
    {
        this.first = first;
        this.second = second;
    }
    // endregion

    // region Getters.
    public final Object getFirst()
    {
        return first;
    }

    public final Object getSecond()
    {
        return second;
    }
    // endregion

    public final Object component1() {return first;}

    public final Object component2() {return second;}

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {return true;}
        if (!(o instanceof Pair)) {return false;}
        Pair other = (Pair) o;
        if (!runtime.Checks.areEqual(first, other.first)) {return false;}
        if (!runtime.Checks.areEqual(second, other.second)) {return false;}
        return true;
    }

    @Override
    public int hashCode()
    {
        // The hash is hash(first) * 31 + hash(second), with null counting as 0; for example,
        // hashes 2 and 5 give 67, and a pair of two nulls gives 0.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        result += second != null ? second.hashCode() : 0;
        return result;
    }

    @Override
    public String toString()
    {
        return ("(" + first + ", " + second + ')');
    }
}
