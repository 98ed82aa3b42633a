/*
 * Carries events to a channel and transforms flows so that only the latest value's work keeps
 * running. EventSink's channel is unlimited, so post never suspends. ForwardingCollector keeps the
 * running transform's Job in a shared ref, and each new value cancels that job and waits for it
 * before launching the next.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class EventHost(val sink: EventSink?)

/** Where events are posted; the owner reads them from events. */
class EventSink {
    val events = Channel<EventEnvelope>(Channel.UNLIMITED)

    fun post(envelope: EventEnvelope) {
        events.trySend(envelope)
    }
}

class EventEnvelope(val event: Any)

class DelayEvent(val delayMillis: Long)

/** Runs transform for each value of source; a new value cancels the transform of the one before. */
class TransformingFlow(
    val source: Flow<Any?>,
    private val block: suspend FlowCollector<Any?>.(Any?) -> Unit
) : Flow<Any?> {

    suspend fun transform(collector: FlowCollector<Any?>, value: Any?) = collector.block(value)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope {
            InvokeContinuation(1, this@TransformingFlow, collector, this).invoke()
        }
    }
}

class ForwardingCollector(
    private val ref: Ref.ObjectRef<Any?>,
    private val scope: CoroutineScope,
    private val owner: TransformingFlow,
    private val collector: FlowCollector<Any?>,
    @Suppress("unused") private val variant: Byte
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        (ref.element as Job?)?.let {
            it.cancel()
            // Joining before the launch keeps two transforms from ever running at once.
            it.join()
        }
        // UNDISPATCHED runs the new transform at once, up to its first suspension, so its first
        // emit happens before this emit returns.
        ref.element = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            InvokeContinuation(0, owner, collector, value).invoke()
        }
    }
}
