package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * A node in a layout node's chain: r is set while attached, i is the node above it in the chain, j
 * the next delegate, g its kind bits and h the kind bits of it and the nodes below it.
 */
abstract class uf0 {
    @JvmField var r: Boolean = false
    @JvmField var e: uf0 = this
    @JvmField var i: uf0? = null
    @JvmField var j: uf0? = null
    @JvmField var g: Int = if (this is sa1) 0x40000 else 0
    @JvmField var h: Int = 0
    @JvmField var layoutNode: ga0? = null

    private val scope by lazy { CoroutineScope(Job()) }

    fun k0(): CoroutineScope = scope

    open fun o0() {}

    open fun p0() {}

    fun attach() {
        r = true
        o0()
    }

    fun detach() {
        p0()
        r = false
    }
}

/** A node that traversals match by key. */
interface sa1 {
    fun m(): Any
}

/** A node that delegates to others: t is its first delegate, linked through j. */
open class qq : uf0() {
    @JvmField var t: uf0? = null

    fun delegate(node: uf0) {
        node.j = t
        t = node
        g = g or node.g
    }
}

/** A layout node whose chain runs from the head I.f down to the tail I.e. */
class ga0(private val parent: ga0?, vararg nodes: uf0) {
    @JvmField val I = Chain(nodes.first(), nodes.last())

    class Chain(@JvmField val f: uf0, @JvmField val e: uf0)

    init {
        var above: uf0? = null
        for (node in nodes) {
            node.i = above
            node.layoutNode = this
            above = node
        }
        var below = 0
        for (node in nodes.reversed()) {
            below = below or node.g
            node.h = below
        }
    }

    fun u(): ga0? = parent
}

object pq {
    fun H(node: uf0): ga0? = node.layoutNode

    fun D(stack: bi0?): uf0? = stack?.pop()
}

/** A stack of nodes. */
class bi0(private var items: Array<uf0?>) {
    private var size = 0

    fun b(node: uf0) {
        if (size == items.size) items = items.copyOf(size * 2)
        items[size++] = node
    }

    fun pop(): uf0? = if (size == 0) null else items[--size].also { items[size] = null }
}

/** Visits ancestors for a node: keeps the one it gets and stops the walk. */
class q3(private val found: Ref.ObjectRef<Any?>, @Suppress("unused") private val variant: Byte) : (Any?) -> Any? {
    override fun invoke(node: Any?): Any? {
        found.element = node
        return false
    }
}

object a60 {
    fun b(message: String): Nothing = throw IllegalStateException(message)
}

/** Two floats packed in a Long: x in the high 32 bits, y in the low. */
class nd1(@JvmField val a: Long) {
    companion object {
        private fun pack(x: Float, y: Float): Long =
            (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

        private fun x(value: Long) = Float.fromBits((value shr 32).toInt())

        private fun y(value: Long) = Float.fromBits(value.toInt())

        fun of(x: Float, y: Float): Long = pack(x, y)

        fun e(a: Long, b: Long): Long = pack(x(a) + x(b), y(a) + y(b))

        fun d(a: Long, b: Long): Long = pack(x(a) - x(b), y(a) - y(b))
    }
}

typealias hk0 = nd1

/** A nested scroll connection: a enables it, b is its scrolling logic. */
open class n00(@JvmField val a: Boolean = false, @JvmField val b: Any? = null) {
    open suspend fun a(consumed: Long, available: Long): nd1 = nd1(0L)
}

/** Scrolling logic on one axis; a.h tells whether a scroll is in progress and consumes deltas. */
class hy0(@JvmField val a: State, private val vertical: Boolean, private val reverse: Boolean = false) {

    class State(@JvmField val h: Scrollable)

    class Scrollable(@JvmField val a: (Float) -> Float) {
        @JvmField var inProgress: Boolean = false

        fun a(): Boolean = inProgress
    }

    fun h(offset: Long): Float = Float.fromBits(if (vertical) offset.toInt() else (offset shr 32).toInt())

    fun e(delta: Float): Float = if (reverse) -delta else delta

    fun i(delta: Float): Long = if (vertical) nd1.of(0f, delta) else nd1.of(delta, 0f)
}

/** Gives the nested coroutine scope: a node's w0(), or a controller's secondary. */
fun interface ScopeProvider {
    fun provide(): Any?
}

internal class BoundCallback(private val owner: Any, private val variant: Byte) : ScopeProvider {
    override fun provide(): Any? =
        if (variant == 15.toByte()) (owner as NestedScrollNode).w0() else (owner as TimerAlarmController).secondary
}

object o4 {
    @JvmField
    val n = ScopeProvider { null }
}
