/*
 * Builds small trees of NestedScrollNodes inside LayoutNodes and checks how post scroll, pre and
 * post fling, and nestedScope pass from a child to its parent. These calls go either straight
 * through a node or through a TimerAlarmController dispatcher handed to the child node. A child's
 * connection takes its share first, and the parent sees what is left. Results come back as sums
 * packed in PackedVelocity. A dispatcher keeps reaching the parent it last saw after its node
 * detaches. The parent is also found through a delegating node. nestedScope throws
 * IllegalStateException when no scope is available and otherwise prefers an active ancestor's
 * scope.
 */
package unnamed

import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class NestedScrollTest {

    /** Post fling consumes all that is available and records what it was given. */
    private class Taking(enabled: Boolean = false, logic: ScrollingLogic? = null) : NestedScrollConnection(enabled, logic) {
        /**
         * Holds the available value from the most recent onPostFling call.
         */
        var got = 0L
        override suspend fun onPostFling(consumed: Long, available: Long): PackedVelocity = PackedVelocity(available).also { got = available }
    }

    /**
     * Builds an enabled Taking connection with vertical ScrollingLogic whose scrollable applies
     * take to each delta; inProgress marks the scrollable as already scrolling.
     */
    private fun vertical(inProgress: Boolean = false, take: (Float) -> Float) =
        Taking(true, ScrollingLogic(ScrollingLogic.State(ScrollingLogic.Scrollable(take).also { it.isScrollInProgress = inProgress }), vertical = true))

    private fun attach(parent: ModifierNode, child: NestedScrollNode) {
        // The parent's layout node is created first and the child's layout node under it, so the
        // child's layout sits beneath the parent's.
        val parentLayout = LayoutNode(null, parent)
        LayoutNode(parentLayout, child)
        // The parent is attached before the child, so it is already attached when the child
        // attaches.
        parent.attach()
        child.attach()
    }

    @Test
    fun `post scroll and flings reach the parent and the sums come back`() = runBlocking {
        val seen = mutableListOf<Float>()
        val parent = NestedScrollNode(vertical { seen += it; it }, null)
        val dispatcher = TimerAlarmController()
        val child = NestedScrollNode(NestedScrollConnection(), dispatcher)
        attach(parent, child)

        // The child's default connection consumes nothing, so all 7 goes to the parent, which
        // scrolls by 7; the result is the child's 1 plus the parent's 7 on y, packed.
        assertEquals(PackedVelocity.of(0f, 7f), child.postScroll(1, PackedVelocity.of(0f, 1f), PackedVelocity.of(0f, 7f)))
        assertEquals(listOf(7f), seen)
        // The parent's Taking connection consumes everything available in post fling, so (3, 4)
        // comes back whole.
        assertEquals(PackedVelocity.of(3f, 4f), dispatcher.dispatchPostFling(0L, PackedVelocity.of(3f, 4f)).packed)
        // Pre fling is consumed by no one here, giving a packed value of 0.
        assertEquals(0L, dispatcher.dispatchPreFling(PackedVelocity.of(3f, 4f)).packed)
    }

    @Test
    fun `an enabled connection consumes post scroll first and the parent gets the rest`() {
        val seen = mutableListOf<Float>()
        val parent = NestedScrollNode(vertical { seen += it; it }, null)
        val child = NestedScrollNode(vertical { it / 2 }, null)
        attach(parent, child)
        // The child takes half, 5 of 10; the parent gets the remaining 5, and the total 10 is
        // returned.
        assertEquals(PackedVelocity.of(0f, 10f), child.postScroll(1, 0L, PackedVelocity.of(0f, 10f)))
        assertEquals(listOf(5f), seen)

        // While the child's scrollable is already in progress, the parent sees the full 10 this
        // time.
        val busy = NestedScrollNode(vertical(inProgress = true) { it / 2 }, null)
        attach(parent, busy)
        busy.postScroll(1, 0L, PackedVelocity.of(0f, 10f))
        assertEquals(listOf(5f, 10f), seen)
    }

    @Test
    fun `a detached child's dispatcher still reaches the last known parent`() = runBlocking {
        val connection = Taking()
        val dispatcher = TimerAlarmController()
        val child = NestedScrollNode(NestedScrollConnection(), dispatcher)
        attach(NestedScrollNode(connection, null), child)
        // After detaching, the dispatcher keeps using the parent it found while attached.
        child.detach()

        assertEquals(PackedVelocity.of(2f, 5f), dispatcher.dispatchPostFling(PackedVelocity.of(1f, 1f), PackedVelocity.of(2f, 5f)).packed)
        assertEquals(PackedVelocity.of(2f, 5f), connection.got)
    }

    @Test
    fun `the parent is found through a delegating node, attached and detached`() = runBlocking {
        val connection = Taking()
        val parent = NestedScrollNode(connection, null)
        // The parent is reached only as the wrapper's delegate, so the child's lookup must go
        // through the delegating node.
        val wrapper = DelegatingNode().apply { delegate(parent) }
        val child = NestedScrollNode(NestedScrollConnection(), null)
        attach(wrapper, child)
        // The parent is attached on its own after the wrapper and the child.
        parent.attach()

        assertSame(parent, child.parentNode())
        child.detach()
        // Even after detaching, the child's post fling reaches the parent, which consumes all of
        // (0, 6).
        assertEquals(PackedVelocity.of(0f, 6f), child.postFling(0L, PackedVelocity.of(0f, 6f)).packed)
    }

    @Test
    fun `nestedScope fails with the state error when there is no scope`() {
        // A dispatcher that was never given to a node has no scope to offer.
        assertThrows(IllegalStateException::class.java) { TimerAlarmController().nestedScope }

        val dispatcher = TimerAlarmController()
        val node = NestedScrollNode(NestedScrollConnection(), dispatcher)
        LayoutNode(null, node)
        node.attach()
        // While its node is attached, the dispatcher hands out the node's coroutine scope; after
        // detaching, it throws again.
        assertSame(node.coroutineScope, dispatcher.nestedScope)
        node.detach()
        assertThrows(IllegalStateException::class.java) { dispatcher.nestedScope }
    }

    @Test
    fun `nestedScope takes an active ancestor's scope first`() {
        val parent = NestedScrollNode(NestedScrollConnection(), null)
        val child = NestedScrollNode(NestedScrollConnection(), null)
        attach(parent, child)
        assertSame(parent.coroutineScope, child.nestedScope())

        // Cancelling the parent's scope makes it inactive, so the child falls back to its own
        // scope.
        parent.coroutineScope.cancel()
        assertSame(child.coroutineScope, child.nestedScope())
    }
}
