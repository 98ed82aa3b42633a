/*
 * Waits delayMillis in total, then posts a DelayEvent carrying it to the host's sink, if one
 * exists.
 */
package unnamed

import kotlinx.coroutines.delay

// 延时操作类
class DelayedAction(
    private val delayMillis: Long,
    private val holder: EventHost
) {
    suspend operator fun invoke() {
        delay(delayMillis - 8)
        delay(8)
        val sink = holder.sink ?: return
        val event = DelayEvent(delayMillis)
        sink.post(EventEnvelope(event))
    }
}
