/*
 * Checks a request registrar, a TimerAlarmController built with 0, after its secondary and holder
 * are set to a LinkedHashSet and a RequestRegistry. Registering the same request twice attaches it
 * once, with priority -1. An unsupported priority throws IllegalArgumentException and leaves both
 * the registry and the set empty. begin does not run its callback inline but posts it to the
 * registry's executor. Of two begin calls, only the first takes effect.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.LinkedHashSet

class RequestRegistrationTest {

    private val registry = RequestRegistry()
    /**
     * Both collaborators are assigned before any test call, and every call below reads them.
     */
    private val registrar = TimerAlarmController(0).apply {
        secondary = LinkedHashSet<Any?>()
        holder = registry
    }

    @Test
    fun sameRequestIsAttachedOnceWithPlainPriority() {
        val request = TrackedRequest()

        registrar.register(request)
        registrar.register(request)

        assertEquals(1, registry.attached.size)
        assertSame(request, registry.attached[0].request)
        // register uses -1 as its priority.
        assertEquals(-1, registry.attached[0].priority)
    }

    @Test
    fun unsupportedPriorityThrowsAndAttachesNothing() {
        assertThrows(IllegalArgumentException::class.java) {
            registrar.addWithPriority(PrioritizedRequest(), 2)
        }

        assertTrue(registry.attached.isEmpty())
        assertTrue((registrar.secondary as Set<*>).isEmpty())
    }

    @Test
    fun beginTwiceAllocatesOneHandleAndRunsTheCallbackOnceOnTheExecutor() {
        val request = TrackedRequest()
        var runs = 0

        registrar.begin(request) { runs++ }
        registrar.begin(TrackedRequest()) { runs++ }
        // The callbacks have not run yet; they wait on the executor until runPending.
        assertEquals(0, runs)

        registry.executor.runPending()

        // One run, one handle and the first request as current show that the second begin was
        // ignored.
        assertEquals(1, runs)
        assertEquals(1, registry.handle)
        assertSame(request, registry.current)
    }
}
