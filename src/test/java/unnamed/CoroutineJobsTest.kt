/*
 * Checks BitmaskSearchJob driven through YieldScope over a LinkedCollection: values come out in
 * chain order with the cursor at each index, an empty collection yields nothing, and a failed
 * resume reaches the completion.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineJobsTest {

    /**
     * Puts the next index in bits 31 and up, as Entries expects; link(Int.MAX_VALUE) ends the
     * chain.
     */
    private fun link(next: Int): Long = next.toLong() shl 31

    @Test
    fun searchJobYieldsLinkedValuesInChainOrderWithCursorAtEach() {
        // 0 -> 2 -> 1 -> end
        val entries = LinkedCollection.Entries(
            arrayOf("a", "b", "c"),
            longArrayOf(link(2), link(Int.MAX_VALUE), link(1)),
            0
        )
        val cursor = Cursor()
        val sequence = YieldScope(BitmaskSearchJob(LinkedCollection(entries), cursor, null))

        val seen = mutableListOf<Pair<Any?, Int>>()
        // The cursor is read right after each next, while the job is paused at that value.
        while (sequence.hasNext()) seen += sequence.next() to cursor.position

        assertEquals(listOf("a" to 0, "c" to 2, "b" to 1), seen)
    }

    @Test
    fun searchJobOverEmptyCollectionYieldsNothing() {
        val entries = LinkedCollection.Entries(arrayOf(), longArrayOf(), Int.MAX_VALUE)
        val sequence = YieldScope(BitmaskSearchJob(LinkedCollection(entries), Cursor(), null))

        assertFalse(sequence.hasNext())
    }

    @Test
    fun resumeWithFailurePassesTheErrorToTheCompletion() {
        val boom = IllegalStateException("boom")
        var received: Result<Any?>? = null
        val completion = Continuation<Any?>(EmptyCoroutineContext) { received = it }
        val job = BitmaskSearchJob(LinkedCollection(LinkedCollection.Entries(arrayOf(), longArrayOf(), 0)), Cursor(), null)

        // Resuming the freshly created step with a failure must hand the very same exception
        // object on to completion.
        job.create(completion, YieldScope(job)).resumeWith(Result.failure(boom))

        assertSame(boom, received!!.exceptionOrNull())
    }
}
