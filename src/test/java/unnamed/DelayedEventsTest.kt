/*
 * Checks DelayedAction's timing against virtual time, and that TransformingFlow cancels a
 * transform when the next value comes.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DelayedEventsTest {

    @Test
    fun eventArrivesAfterTheDelayAndNotBefore() = runTest {
        val sink = EventSink()
        launch { DelayedAction(100, EventHost(sink))() }

        // At 99 ms the channel is still empty; two more ms pass the 100 ms mark.
        advanceTimeBy(99)
        assertTrue(sink.events.tryReceive().isFailure)
        advanceTimeBy(2)

        val envelope = sink.events.tryReceive().getOrThrow()
        assertEquals(100L, (envelope.event as DelayEvent).delayMillis)
    }

    @Test
    fun withoutSinkTheActionJustWaits() = runTest {
        DelayedAction(100, EventHost(null))()

        // With no sink, the action still takes the full 100 ms of virtual time.
        assertEquals(100L, currentTime)
    }

    @Test
    fun newValueCancelsThePreviousTransform() = runTest {
        val flow = TransformingFlow(flowOf(1, 2, 3)) { v ->
            emit(v)
            delay(10)
            emit(v as Int * 10)
        }

        // Values 1 and 2 emit once and are cancelled during their delay; only 3's transform
        // reaches its second emit.
        assertEquals(listOf<Any?>(1, 2, 3, 30), flow.toList())
    }
}
