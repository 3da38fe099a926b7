/*
 * Checks that ConnectFailureException holds its constructor argument as both cause and
 * firstException, reports the latest recordFailure argument as lastException, and keeps every
 * recorded failure, in call order, among the suppressed exceptions of the first.
 */
package app.network

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

// Under Robolectric: Kotlin's addSuppressed reads android.os.Build, which only the sandbox can load.
@RunWith(RobolectricTestRunner::class)
class ConnectFailureExceptionTest {
    @Test
    fun keepsTheFirstFailureAsCauseAndTracksTheLast() {
        val first = IOException("first")
        val second = IOException("second")
        val third = IOException("third")
        val e = ConnectFailureException(first)
        e.recordFailure(second)
        e.recordFailure(third)
        assertSame(first, e.cause)
        assertSame(first, e.firstException)
        assertSame(third, e.lastException)
        // The later failures hang on the first exception, not on e.
        assertArrayEquals(arrayOf<Throwable>(second, third), first.suppressed)
    }
}
