package unnamed

import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class NestedScrollTest {

    /** Post fling consumes all that is available and records what it was given. */
    private class Taking(enabled: Boolean = false, logic: hy0? = null) : n00(enabled, logic) {
        var got = 0L
        override suspend fun a(consumed: Long, available: Long): nd1 = nd1(available).also { got = available }
    }

    private fun vertical(inProgress: Boolean = false, take: (Float) -> Float) =
        Taking(true, hy0(hy0.State(hy0.Scrollable(take).also { it.inProgress = inProgress }), vertical = true))

    private fun attach(parent: uf0, child: NestedScrollNode) {
        val parentLayout = ga0(null, parent)
        ga0(parentLayout, child)
        parent.attach()
        child.attach()
    }

    @Test
    fun `post scroll and flings reach the parent and the sums come back`() = runBlocking {
        val seen = mutableListOf<Float>()
        val parent = NestedScrollNode(vertical { seen += it; it }, null)
        val dispatcher = TimerAlarmController()
        val child = NestedScrollNode(n00(), dispatcher)
        attach(parent, child)

        assertEquals(nd1.of(0f, 7f), child.z0(1, nd1.of(0f, 1f), nd1.of(0f, 7f)))
        assertEquals(listOf(7f), seen)
        assertEquals(nd1.of(3f, 4f), dispatcher.sampleRange(0L, nd1.of(3f, 4f)).a)
        assertEquals(0L, dispatcher.sampleAt(nd1.of(3f, 4f)).a)
    }

    @Test
    fun `an enabled connection consumes post scroll first and the parent gets the rest`() {
        val seen = mutableListOf<Float>()
        val parent = NestedScrollNode(vertical { seen += it; it }, null)
        val child = NestedScrollNode(vertical { it / 2 }, null)
        attach(parent, child)
        assertEquals(nd1.of(0f, 10f), child.z0(1, 0L, nd1.of(0f, 10f)))
        assertEquals(listOf(5f), seen)

        val busy = NestedScrollNode(vertical(inProgress = true) { it / 2 }, null)
        attach(parent, busy)
        busy.z0(1, 0L, nd1.of(0f, 10f))
        assertEquals(listOf(5f, 10f), seen)
    }

    @Test
    fun `a detached child's dispatcher still reaches the last known parent`() = runBlocking {
        val connection = Taking()
        val dispatcher = TimerAlarmController()
        val child = NestedScrollNode(n00(), dispatcher)
        attach(NestedScrollNode(connection, null), child)
        child.detach()

        assertEquals(nd1.of(2f, 5f), dispatcher.sampleRange(nd1.of(1f, 1f), nd1.of(2f, 5f)).a)
        assertEquals(nd1.of(2f, 5f), connection.got)
    }

    @Test
    fun `the parent is found through a delegating node, attached and detached`() = runBlocking {
        val connection = Taking()
        val parent = NestedScrollNode(connection, null)
        val wrapper = qq().apply { delegate(parent) }
        val child = NestedScrollNode(n00(), null)
        attach(wrapper, child)
        parent.attach()

        assertSame(parent, child.x0())
        child.detach()
        assertEquals(nd1.of(0f, 6f), child.y0(0L, nd1.of(0f, 6f)).a)
    }

    @Test
    fun `nestedScope fails with the state error when there is no scope`() {
        assertThrows(IllegalStateException::class.java) { TimerAlarmController().nestedScope }

        val dispatcher = TimerAlarmController()
        val node = NestedScrollNode(n00(), dispatcher)
        ga0(null, node)
        node.attach()
        assertSame(node.k0(), dispatcher.nestedScope)
        node.detach()
        assertThrows(IllegalStateException::class.java) { dispatcher.nestedScope }
    }

    @Test
    fun `w0 takes an active ancestor's scope first`() {
        val parent = NestedScrollNode(n00(), null)
        val child = NestedScrollNode(n00(), null)
        attach(parent, child)
        assertSame(parent.k0(), child.w0())

        parent.k0().cancel()
        assertSame(child.k0(), child.w0())
    }
}
