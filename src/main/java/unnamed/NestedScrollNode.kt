/*
 * Passes nested scroll and fling deltas up through ancestor NestedScrollNodes. The pre-phase calls
 * only forward to the nearest attached ancestor. The post-phase calls first take a share for this
 * node, then offer the rest upward and add up both shares. Attaching makes this node the
 * dispatcher's source and installs its callback and coroutine scope. Detaching records the nearest
 * matching ancestor so a later postFling can still reach it, and clears the dispatcher only while
 * this node still owns it. Ancestors are found by walking modifier nodes up the layout tree,
 * filtered by kind bit 0x40000 and matched on traverse key and class.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal class NestedScrollNode(
    private val connection: NestedScrollConnection,
    dispatcher: TimerAlarmController?
) : ModifierNode(), TraversableNode {
    /**
     * Set once in init. onAttach and onDetach write its source, holder, primary and secondary, and
     * nestedScope reads secondary.
     */
    private val dispatcher: TimerAlarmController

    /**
     * Ancestor found at the last detach. It is cleared on attach, and only postFling reads it, as
     * its fallback when this node is detached.
     */
    private var lastParent: NestedScrollNode? = null

    /**
     * Compared with each ancestor's traverseKey in parentNode and onDetach to pick out other nodes
     * of this kind.
     */
    private val key: String = "androidx.compose.ui.input.nestedscroll.NestedScrollNode"

    init {
        // With no dispatcher given, a fresh one is used.
        this.dispatcher = dispatcher ?: TimerAlarmController()
    }

    /**
     * The recursion climbs one attached ancestor per call and ends at the first node whose
     * parentNode is null, which contributes 0 for its parent part.
     */
    suspend fun preFling(available: Long): PackedVelocity {
        val parent = if (isAttached) parentNode() else null
        // preFling passes the whole of available to the parent, and this node adds zero of its own.
        val consumedByParent = if (parent == null) 0L else parent.preFling(available).packed

        val selfConsumed = PackedVelocity(0L)

        return PackedVelocity(PackedVelocity.plus(consumedByParent, selfConsumed.packed))
    }

    fun preScroll(source: Int, available: Long): Long {
        val parent = if (isAttached) parentNode() else null
        // preScroll likewise reports only the parent's consumption, or 0 without a parent.
        val consumedByParent = parent?.preScroll(source, available) ?: 0L
        return PackedOffset.plus(consumedByParent, 0L)
    }

    /**
     * The parent sees consumed plus this node's share and available minus it, and the return adds
     * both shares. For example, with 10 available on the axis and 4 taken here, the parent is
     * offered 6 and the result is 4 plus whatever the parent chain takes.
     */
    fun postScroll(source: Int, consumed: Long, available: Long): Long {
        val logic = if (connection.enabled) connection.scrollingLogic as ScrollingLogic else null
        // This node consumes through the scrolling logic only when the connection is enabled and no
        // scroll is in progress; otherwise it consumes 0.
        val selfConsumed = if (logic != null && !logic.state.scrollable.isScrollInProgress) {
            // reverseIfNeeded wraps both the value passed to consume and the value consume
            // returns, so the same conversion applies in each direction before toOffset packs the
            // result back into an offset.
            val delta = logic.reverseIfNeeded(logic.axisValue(available))
            logic.toOffset(logic.reverseIfNeeded(logic.state.scrollable.consume(delta)))
        } else {
            0L
        }
        // Unlike postFling, this falls back to null rather than lastParent when detached, so a
        // detached node's postScroll stops here.
        val parent = if (isAttached) parentNode() else null
        return PackedOffset.plus(
            selfConsumed,
            parent?.postScroll(source, PackedOffset.plus(consumed, selfConsumed), PackedOffset.minus(available, selfConsumed)) ?: 0L
        )
    }

    /**
     * Here the connection decides this node's share first through onPostFling. For example, with
     * 100 available and 30 taken here, the parent is offered 70, and if it takes 20 the result is
     * 50.
     */
    suspend fun postFling(consumed: Long, available: Long): PackedVelocity {
        val selfConsumed = connection.onPostFling(consumed, available).packed
        // 已挂载时向上查找父节点，否则使用分离时记下的父节点
        val parent = if (isAttached) parentNode() else lastParent
        val consumedByParent = if (parent == null) {
            0L
        } else {
            parent.postFling(
                PackedVelocity.plus(consumed, selfConsumed),
                PackedVelocity.minus(available, selfConsumed)
            ).packed
        }
        return PackedVelocity(PackedVelocity.plus(selfConsumed, consumedByParent))
    }

    override fun traverseKey(): Any = key

    /**
     * nestedScope prefers an active scope from an ancestor, then the dispatcher's secondary, and throws
     * if neither exists.
     */
    fun nestedScope(): CoroutineScope =
        parentNode()?.nestedScope()?.takeIf {
            // An inactive ancestor scope is skipped, so a cancelled scope falls through to this
            // node's dispatcher secondary.
            it.isActive
        } ?: dispatcher.secondary as CoroutineScope?
            ?: throw IllegalStateException("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")

    override fun onAttach() {
        // On attach this node takes the dispatcher over and drops the parent recorded at detach.
        dispatcher.source = this
        dispatcher.holder = null
        lastParent = null
        // primary gets a BoundCallback tied to this node with byte argument 15, and secondary gets
        // this node's coroutineScope, which nestedScope hands out. onDetach resets both while this
        // node is still the source.
        dispatcher.primary = BoundCallback(this, 15.toByte())
        dispatcher.secondary = coroutineScope
    }

    override fun onDetach() {
        // On detach, the nearest matching ancestor is recorded in lastParent and the dispatcher's
        // holder so that postFling can still reach it.
        val found = Ref.ObjectRef<Any?>()
        val visitor = FirstMatchVisitor(found, 2.toByte())
        // The walk starts at node.parent, so this node itself is never visited.
        if (!node.isAttached) {
            throw IllegalStateException("visitAncestors called on an unattached node")
        }
        var current: ModifierNode? = node.parent
        var layout: LayoutNode? = layoutNode
        // The outer loop climbs layout nodes, and the inner loop climbs modifier nodes within one
        // layout. The labelled break exits both loops at once.
        traversal@ while (layout != null) {
            // Ancestor layers whose aggregate kind bits lack bit 0x40000 are skipped without scanning
            // their nodes.
            if ((layout.nodes.head.aggregateChildKindSet and 0x40000) != 0) {
                while (current != null) {
                    if ((current.kindSet and 0x40000) != 0) {
                        // This expands one modifier depth-first. A delegating node with exactly
                        // one matching delegate is replaced by it in place. With two or more
                        // matching delegates, the held node and each further delegate go onto a
                        // stack, created lazily with room for 16.
                        var node: ModifierNode? = current
                        var stack: NodeStack? = null
                        while (node != null) {
                            if (node is TraversableNode) {
                                var proceed = true
                                // visitor runs only for nodes with the same key and class; if it returns
                                // false, the walk stops.
                                if (traverseKey() == node.traverseKey() && javaClass == node.javaClass) {
                                    proceed = visitor.invoke(node) as Boolean
                                }
                                if (!proceed) {
                                    break@traversal
                                }
                            } else if ((node.kindSet and 0x40000) != 0 && node is DelegatingNode) {
                                var delegate = node.delegate
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.kindSet and 0x40000) != 0) {
                                        // For example, with matching delegates A, B and C: A is
                                        // held, then A and B are pushed when B is seen, then C is
                                        // pushed. count ends at 3, so C is popped next.
                                        if (++count == 1) {
                                            node = delegate
                                        } else {
                                            if (stack == null) {
                                                stack = NodeStack(arrayOfNulls<ModifierNode>(16))
                                            }
                                            if (node != null) {
                                                stack.push(node)
                                                node = null
                                            }
                                            stack.push(delegate)
                                        }
                                    }
                                    delegate = delegate.child
                                }
                                // With exactly one match, node already holds that delegate, so the
                                // loop continues without popping. With zero matches or several,
                                // the next node comes from the stack, or is null when there is no
                                // stack.
                                if (count == 1) {
                                    continue
                                }
                            }
                            node = stack?.pop()
                        }
                    }
                    current = current.parent
                }
            }
            // After one layout is done, the walk moves to the parent layout and resumes from the
            // tail of its node chain. It ends past the root.
            layout = layout.parent()
            current = layout?.nodes?.tail
        }

        // This is null when no ancestor matched, which clears both lastParent and the dispatcher's
        // holder.
        val parent = found.element as NestedScrollNode?
        lastParent = parent
        dispatcher.holder = parent
        // The dispatcher is cleared only if this node still owns it, so a newer owner keeps its state.
        if (dispatcher.source === this) {
            dispatcher.source = null
            dispatcher.secondary = null
            dispatcher.primary = ScopeProvider.NONE
        }
    }

    /**
     * Performs the same ancestor walk as onDetach, but returns the first node whose key matches
     * and whose class is exactly NestedScrollNode, so subclasses are never returned. It returns
     * null when no layout up to the root has one.
     */
    fun parentNode(): NestedScrollNode? {
        // A detached node has no parent; postFling then uses lastParent instead.
        if (!isAttached) return null
        if (!node.isAttached) {
            throw IllegalStateException("visitAncestors called on an unattached node")
        }
        var current: ModifierNode? = node.parent
        var layout: LayoutNode? = layoutNode
        while (layout != null) {
            if ((layout.nodes.head.aggregateChildKindSet and 0x40000) != 0) {
                while (current != null) {
                    if ((current.kindSet and 0x40000) != 0) {
                        var node: ModifierNode? = current
                        var stack: NodeStack? = null
                        while (node != null) {
                            if (node is TraversableNode) {
                                if (key == node.traverseKey() && NestedScrollNode::class.java == node.javaClass) {
                                    return node as NestedScrollNode
                                }
                            }
                            // This check runs even for a TraversableNode that did not match, so
                            // such a node can still be expanded into its delegates.
                            if ((node.kindSet and 0x40000) != 0 && node is DelegatingNode) {
                                var delegate = node.delegate
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.kindSet and 0x40000) != 0) {
                                        if (++count == 1) {
                                            node = delegate
                                        } else {
                                            if (stack == null) {
                                                stack = NodeStack(arrayOfNulls<ModifierNode>(16))
                                            }
                                            if (node != null) {
                                                stack.push(node)
                                                node = null
                                            }
                                            stack.push(delegate)
                                        }
                                    }
                                    delegate = delegate.child
                                }
                                if (count == 1) {
                                    continue
                                }
                            }
                            // A null stack or an empty pop ends the scan of this modifier, and the
                            // walk moves on to current.parent.
                            node = stack?.pop()
                        }
                    }
                    current = current.parent
                }
            }
            layout = layout.parent()
            current = layout?.nodes?.tail
        }
        return null
    }
}
