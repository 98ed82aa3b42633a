package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * A node in a layout node's chain: isAttached is set while attached, parent is the node above it in
 * the chain, child the next delegate, kindSet its kind bits and aggregateChildKindSet the kind bits
 * of it and the nodes below it.
 */
abstract class ModifierNode {
    @JvmField var isAttached: Boolean = false
    @JvmField var node: ModifierNode = this
    @JvmField var parent: ModifierNode? = null
    @JvmField var child: ModifierNode? = null
    @JvmField var kindSet: Int = if (this is TraversableNode) 0x40000 else 0
    @JvmField var aggregateChildKindSet: Int = 0
    @JvmField var layoutNode: LayoutNode? = null

    val coroutineScope: CoroutineScope by lazy { CoroutineScope(Job()) }

    open fun onAttach() {}

    open fun onDetach() {}

    fun attach() {
        isAttached = true
        onAttach()
    }

    fun detach() {
        onDetach()
        isAttached = false
    }
}

/** A node that traversals match by key. */
interface TraversableNode {
    fun traverseKey(): Any
}

/** A node that delegates to others: delegate is its first delegate, linked through child. */
open class DelegatingNode : ModifierNode() {
    @JvmField var delegate: ModifierNode? = null

    fun delegate(node: ModifierNode) {
        node.child = delegate
        delegate = node
        kindSet = kindSet or node.kindSet
    }
}

/** A layout node whose chain runs from the head nodes.head down to the tail nodes.tail. */
class LayoutNode(private val parentLayout: LayoutNode?, vararg chain: ModifierNode) {
    @JvmField val nodes = NodeChain(chain.first(), chain.last())

    class NodeChain(@JvmField val head: ModifierNode, @JvmField val tail: ModifierNode)

    init {
        var above: ModifierNode? = null
        for (node in chain) {
            node.parent = above
            node.layoutNode = this
            above = node
        }
        var below = 0
        for (node in chain.reversed()) {
            below = below or node.kindSet
            node.aggregateChildKindSet = below
        }
    }

    fun parent(): LayoutNode? = parentLayout
}

/** A stack of nodes. */
class NodeStack(private var items: Array<ModifierNode?>) {
    private var size = 0

    fun push(node: ModifierNode) {
        if (size == items.size) items = items.copyOf(size * 2)
        items[size++] = node
    }

    fun pop(): ModifierNode? = if (size == 0) null else items[--size].also { items[size] = null }
}

/** Visits ancestors for a node: keeps the one it gets and stops the walk. */
class FirstMatchVisitor(private val found: Ref.ObjectRef<Any?>, @Suppress("unused") private val variant: Byte) : (Any?) -> Any? {
    override fun invoke(node: Any?): Any? {
        found.element = node
        return false
    }
}

/** Two floats packed in a Long: x in the high 32 bits, y in the low. */
class PackedVelocity(@JvmField val packed: Long) {
    companion object {
        private fun pack(x: Float, y: Float): Long =
            (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

        private fun x(value: Long) = Float.fromBits((value shr 32).toInt())

        private fun y(value: Long) = Float.fromBits(value.toInt())

        fun of(x: Float, y: Float): Long = pack(x, y)

        fun plus(a: Long, b: Long): Long = pack(x(a) + x(b), y(a) + y(b))

        fun minus(a: Long, b: Long): Long = pack(x(a) - x(b), y(a) - y(b))
    }
}

typealias PackedOffset = PackedVelocity

/** A nested scroll connection: enabled turns on its scrollingLogic. */
open class NestedScrollConnection(@JvmField val enabled: Boolean = false, @JvmField val scrollingLogic: Any? = null) {
    open suspend fun onPostFling(consumed: Long, available: Long): PackedVelocity = PackedVelocity(0L)
}

/** Scrolling logic on one axis; state.scrollable tells whether a scroll is in progress and consumes deltas. */
class ScrollingLogic(@JvmField val state: State, private val vertical: Boolean, private val reverse: Boolean = false) {

    class State(@JvmField val scrollable: Scrollable)

    class Scrollable(@JvmField val consume: (Float) -> Float) {
        @JvmField var isScrollInProgress: Boolean = false
    }

    fun axisValue(offset: Long): Float = Float.fromBits(if (vertical) offset.toInt() else (offset shr 32).toInt())

    fun reverseIfNeeded(delta: Float): Float = if (reverse) -delta else delta

    fun toOffset(delta: Float): Long = if (vertical) PackedVelocity.of(0f, delta) else PackedVelocity.of(delta, 0f)
}

/** Gives the nested coroutine scope: a node's nestedScope(), or a controller's secondary. */
fun interface ScopeProvider {
    fun provide(): Any?

    companion object {
        @JvmField
        val NONE = ScopeProvider { null }
    }
}

internal class BoundCallback(private val owner: Any, private val variant: Byte) : ScopeProvider {
    override fun provide(): Any? =
        if (variant == 15.toByte()) (owner as NestedScrollNode).nestedScope() else (owner as TimerAlarmController).secondary
}
