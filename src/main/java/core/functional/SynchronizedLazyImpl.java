/*
 * Computes a value from a producer on the first getValue call and caches it, using double-checked
 * locking on a volatile field. UninitializedValue.INSTANCE marks the empty state, so null can be a
 * cached result. The producer is dropped once it has run, and isInitialized and toString read the
 * state without starting the computation.
 */
package core.functional;

import java.io.Serializable;

final class SynchronizedLazyImpl implements Lazy,Serializable
{
    // region Fields.
    private functions.Producer initializer;
    private volatile Object value;
    private final Object lock;
    // endregion

    // region Constructors.
    public SynchronizedLazyImpl(functions.Producer initializer, Object lock)
    {
        runtime.Checks.checkParameterNotNull(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // With no lock supplied the instance is its own monitor, so callers can also synchronize
        // on it.
        this.lock = lock != null ? lock : this;
    }
    // endregion

    public boolean isInitialized()
    {
        return value != UninitializedValue.INSTANCE;
    }

    @Override
    public Object getValue()
    {
        Object result = value;
        // Fast path: once a value is published, reads take no lock.
        if (result != UninitializedValue.INSTANCE) {return result;}
        synchronized(lock)
        {
            // The value is read again under the lock because another thread may have finished
            // initializing between the first check and acquiring the lock.
            Object current = value;
            if (current == UninitializedValue.INSTANCE)
            {
                functions.Producer pending = initializer;
                runtime.Checks.checkNotNull(pending);
                // If produce throws, value stays uninitialized and the initializer is kept, so the
                // next getValue call runs the producer again.
                result = pending.produce();
                value = result;
                // Clearing the initializer after publishing the value releases whatever the
                // producer captured; the null check above holds because this only happens once
                // value is set.
                initializer = null;
            }else{
                result = current;
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        // Only an already computed value is printed, so toString never runs the producer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
