/*
 * Runs one step of a TransformingFlow at most once per instance: mode 0 passes input and block to
 * the owner's transform, and any other mode collects the owner's source through a
 * ForwardingCollector bound to the outer scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class InvokeContinuation(
    private val mode: Byte,
    private val owner: TransformingFlow,
    private val block: FlowCollector<Any?>,
    private var input: Any? = null
) {
    /**
     * Both branches check this flag, so later invoke calls do nothing and return Unit.
     */
    private var started: Boolean = false

    suspend fun invoke(): Any {
        if (mode == 0.toByte()) {
            if (!started) {
                started = true
                owner.transform(block, input)
            }
        } else {
            if (!started) {
                started = true
                // mode 为 1 时 input 是外层协程作用域
                val scope = input as CoroutineScope
                val collector = ForwardingCollector(Ref.ObjectRef<Any?>(), scope, owner, block, 0.toByte())
                owner.source.collect(collector)
            }
        }
        return Unit
    }
}
