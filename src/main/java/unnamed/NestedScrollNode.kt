package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal class NestedScrollNode(
    private val s: n00,
    nestedScrollConnection: TimerAlarmController?
) : uf0(), sa1 {
    private val t: TimerAlarmController

    private var u: NestedScrollNode? = null

    private val v: String = "androidx.compose.ui.input.nestedscroll.NestedScrollNode"

    init {
        // With no connection given, a fresh dispatcher is used.
        this.t = nestedScrollConnection ?: TimerAlarmController()
    }

    suspend fun A0(available: Long): nd1 {
        val parent = if (r) x0() else null
        // A0 passes the whole of available to the parent, and this node adds zero of its own.
        val consumedByParent = if (parent == null) 0L else parent.A0(available).a

        val selfConsumed = nd1(0L)

        return nd1(nd1.e(consumedByParent, selfConsumed.a))
    }

    fun B0(source: Int, available: Long): Long {
        val parent = if (r) x0() else null
        // B0 likewise reports only the parent's consumption, or 0 without a parent.
        val consumedByParent = parent?.B0(source, available) ?: 0L
        return hk0.e(consumedByParent, 0L)
    }

    fun z0(source: Int, consumed: Long, available: Long): Long {
        val s = this.s
        val b = if (s.a) s.b as hy0 else null
        // This node consumes through s.b only when s.a is set and b.a.h.a() is false; otherwise it
        // consumes 0.
        val selfConsumed = if (b != null && !b.a.h.a()) {
            val a1 = b.a
            val e = b.e(b.h(available))
            b.i(b.e((a1.h.a.invoke(e) as Number).toFloat()))
        } else {
            0L
        }
        val parent = if (r) x0() else null
        // The parent gets consumed plus this node's share and available minus it. The result sums
        // both shares.
        return hk0.e(
            selfConsumed,
            parent?.z0(source, hk0.e(consumed, selfConsumed), hk0.d(available, selfConsumed)) ?: 0L
        )
    }

    suspend fun y0(consumed: Long, available: Long): nd1 {
        // This node consumes first, and the parent sees only what is left.
        val selfConsumed = s.a(consumed, available).a
        // 已挂载时向上查找父节点，否则使用分离时记下的父节点
        val parent = if (r) x0() else u
        val consumedByParent = if (parent == null) {
            0L
        } else {
            parent.y0(
                nd1.e(consumed, selfConsumed),
                nd1.d(available, selfConsumed)
            ).a
        }
        return nd1(nd1.e(selfConsumed, consumedByParent))
    }

    override fun m(): Any = v

    /**
     * w0 prefers an active scope from an ancestor, then t.secondary, and throws if neither exists.
     */
    fun w0(): CoroutineScope =
        x0()?.w0()?.takeIf {
            it.isActive
        } ?: t.secondary as CoroutineScope?
            ?: throw IllegalStateException("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")

    override fun o0() {
        // On attach this node takes t over and drops the parent recorded at detach.
        t.source = this
        t.holder = null
        u = null
        t.primary = BoundCallback(this, 15.toByte())
        t.secondary = k0()
    }

    override fun p0() {
        // On detach, the nearest matching ancestor is recorded in u and t.holder so that y0 can still
        // reach it.
        val et = Ref.ObjectRef<Any?>()
        val f = q3(et, 2.toByte())
        if (!e.r) {
            a60.b("visitAncestors called on an unattached node")
        }
        var i: uf0? = e.i
        var ga: ga0? = pq.H(this)
        traversal@ while (ga != null) {
            // Ancestor layers whose h lacks bit 0x40000 are skipped without scanning their nodes.
            if ((ga.I.f.h and 0x40000) != 0) {
                while (i != null) {
                    if ((i.g and 0x40000) != 0) {
                        var node: uf0? = i
                        var stack: bi0? = null
                        while (node != null) {
                            if (node is sa1) {
                                var proceed = true
                                // f runs only for nodes with the same key and class; if it returns
                                // false, the walk stops.
                                if (m() == node.m() && javaClass == node.javaClass) {
                                    proceed = f.invoke(node) as Boolean
                                }
                                if (!proceed) {
                                    break@traversal
                                }
                            } else if ((node.g and 0x40000) != 0 && node is qq) {
                                var delegate = node.t
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.g and 0x40000) != 0) {
                                        // A single flagged delegate is followed in place; with two
                                        // or more, all of them go on the stack.
                                        if (++count == 1) {
                                            node = delegate
                                        } else {
                                            if (stack == null) {
                                                stack = bi0(arrayOfNulls<uf0>(16))
                                            }
                                            if (node != null) {
                                                stack.b(node)
                                                node = null
                                            }
                                            stack.b(delegate)
                                        }
                                    }
                                    delegate = delegate.j
                                }
                                if (count == 1) {
                                    continue
                                }
                            }
                            node = pq.D(stack)
                        }
                    }
                    i = i.i
                }
            }
            ga = ga.u()
            i = ga?.I?.e
        }

        val parent = et.element as NestedScrollNode?
        u = parent
        val t = this.t
        t.holder = parent
        // t is cleared only if this node still owns it, so a newer owner keeps its state.
        if (t.source === this) {
            t.source = null
            t.secondary = null
            t.primary = o4.n
        }
    }

    fun x0(): NestedScrollNode? {
        // A detached node has no parent; y0 then uses u instead.
        if (!r) return null
        if (!e.r) {
            a60.b("visitAncestors called on an unattached node")
        }
        var i: uf0? = e.i
        var ga: ga0? = pq.H(this)
        while (ga != null) {
            if ((ga.I.f.h and 0x40000) != 0) {
                while (i != null) {
                    if ((i.g and 0x40000) != 0) {
                        var node: uf0? = i
                        var stack: bi0? = null
                        while (node != null) {
                            if (node is sa1) {
                                // The first ancestor with the same key and exactly this class is
                                // the parent.
                                if (v == node.m() && NestedScrollNode::class.java == node.javaClass) {
                                    return node as NestedScrollNode
                                }
                            }
                            if ((node.g and 0x40000) != 0 && node is qq) {
                                var delegate = node.t
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.g and 0x40000) != 0) {
                                        if (++count == 1) {
                                            node = delegate
                                        } else {
                                            if (stack == null) {
                                                stack = bi0(arrayOfNulls<uf0>(16))
                                            }
                                            if (node != null) {
                                                stack.b(node)
                                                node = null
                                            }
                                            stack.b(delegate)
                                        }
                                    }
                                    delegate = delegate.j
                                }
                                if (count == 1) {
                                    continue
                                }
                            }
                            node = pq.D(stack)
                        }
                    }
                    i = i.i
                }
            }
            ga = ga.u()
            i = ga?.I?.e
        }
        return null
    }
}
