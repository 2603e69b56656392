/*
 * JUnit checks of the package's small functional types, each used only through its public calls:
 * Pair equality and printing, Result values that carry or rethrow a failure, a lazy value read by
 * two threads at once, and the suppressed-exception helper. Each test builds its own values and
 * shares no state with the others.
 */
package core.functional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CoreFunctionalTest
{
    @Test
    public void pairsCompareByPartsAndPrint()
    {
        // A null second part must be allowed and must count in equals and hashCode like any other
        // value; toString prints it as null inside the parentheses.
        Pair pair = new Pair("id", null);
        assertEquals(new Pair("id", null), pair);
        assertEquals(new Pair("id", null).hashCode(), pair.hashCode());
        assertNotEquals(new Pair("id", 42), pair);
        assertNotEquals(new Pair("otro", null), pair);
        assertEquals("(id, null)", pair.toString());
        assertEquals("id", pair.component1());
        assertNull(pair.component2());
    }

    @Test
    public void resultsCarryFailuresAndRethrowThem()
    {
        IOException checked = new IOException("sin red");
        // A failure holds the exception itself: exceptionOrNull returns the same instance and
        // throwOnFailure rethrows it unwrapped, even though IOException is checked.
        Object failed = ResultKt.createFailure(checked);
        assertTrue(Result.isFailure(failed));
        assertSame(checked, Result.exceptionOrNull(failed));
        assertSame(checked, assertThrows(IOException.class, () -> ResultKt.throwOnFailure(failed)));

        Object ok = Result.toResult("hecho");
        assertFalse(Result.isFailure(ok));
        assertNull(Result.exceptionOrNull(ok));
        ResultKt.throwOnFailure(ok);

        // Creating a failure from null is rejected, and the message must contain the word
        // exception.
        NullPointerException none = assertThrows(NullPointerException.class, () -> ResultKt.createFailure(null));
        assertTrue(none.getMessage().contains("exception"));
    }

    @Test
    public void lazyRunsItsInitializerOnceOnFirstAccess() throws Exception
    {
        AtomicInteger runs = new AtomicInteger();
        Lazy lazy = LazyKt.lazy(() -> {
            runs.incrementAndGet();
            // The sleep keeps the initializer running long enough for both threads to reach
            // getValue while it is in progress, so the single run checked below shows the second
            // caller waited instead of running it again.
            try {Thread.sleep(50);} catch (InterruptedException e) {throw new IllegalStateException(e);}
            return "valor";
        });
        assertEquals(0, runs.get());
        assertEquals("Lazy value not initialized yet.", lazy.toString());

        Object[] seen = new Object[2];
        Thread first = new Thread(() -> seen[0] = lazy.getValue());
        Thread second = new Thread(() -> seen[1] = lazy.getValue());
        first.start();
        second.start();
        first.join();
        second.join();
        assertArrayEquals(new Object[]{"valor", "valor"}, seen);
        assertEquals("valor", lazy.getValue());
        assertEquals(1, runs.get());
        assertEquals("valor", lazy.toString());

        AtomicInteger nullRuns = new AtomicInteger();
        // A null result must be kept as the computed value: the second read may not rerun the
        // initializer, and toString then prints null.
        Lazy empty = LazyKt.lazy(() -> {nullRuns.incrementAndGet(); return null;});
        assertNull(empty.getValue());
        assertNull(empty.getValue());
        assertEquals(1, nullRuns.get());
        assertEquals("null", empty.toString());

        NullPointerException none = assertThrows(NullPointerException.class, () -> LazyKt.lazy(null));
        assertTrue(none.getMessage().contains("initializer"));
    }

    @Test
    public void addSuppressedSkipsTheSameException()
    {
        IllegalStateException cause = new IllegalStateException("principal");
        IOException other = new IOException("secundaria");
        ExceptionUtils.addSuppressed(cause, other);
        // Throwable.addSuppressed throws IllegalArgumentException when an exception suppresses
        // itself, so this call must neither throw nor add anything.
        ExceptionUtils.addSuppressed(cause, cause);
        assertArrayEquals(new Throwable[]{other}, cause.getSuppressed());
    }
}
