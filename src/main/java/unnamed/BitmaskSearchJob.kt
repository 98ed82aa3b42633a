/*
 * Walks a LinkedCollection's entries in link order and hands one value to a YieldScope per
 * resumption. invoke builds a fresh job bound to the scope through create and starts it. Each step
 * sets the handler Cursor's position to the entry's index, saves its state in the fields, yields
 * and returns COROUTINE_SUSPENDED. When the end marker is reached, it returns Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class BitmaskSearchJob(
    val origin: LinkedCollection,
    val handler: Cursor,
    completion: Continuation<Any?>?
) : RestrictedBlock(completion), (Any?, Any?) -> Any? {

    /**
     * scope, consumer, savedCollection and savedLinks are read back only when resumed is true, to
     * continue the walk after a yield.
     */
    var scope: Continuation<Any?>? = null
    var consumer: Cursor? = null

    var savedCollection: LinkedCollection? = null
    var savedLinks: LongArray? = null

    var index: Int = 0
    var resumed: Boolean = false

    override fun invoke(value: Any?, completion: Any?): Any? {
        val producerScope = value as YieldScope

        return (create(completion as Continuation<Any?>, producerScope) as BitmaskSearchJob).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val job = BitmaskSearchJob(origin, handler, completion)

        job.scope = value as Continuation<Any?>

        return job
    }

    override fun invokeSuspend(value: Any?): Any? {
        val wasResumed = resumed

        val position: Int
        val links: LongArray
        val collection: LinkedCollection
        val destination: Cursor
        val producerScope: YieldScope

        // The first run starts from the head index of origin; a resumed run continues at index,
        // the next link saved before the last yield.
        if (wasResumed) {
            if (!wasResumed) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }

            position = index
            links = savedLinks!!
            collection = savedCollection!!
            destination = consumer!!
            producerScope = scope as YieldScope

            CoroutineUtils.checkResult(value)
        } else {
            CoroutineUtils.checkResult(value)

            producerScope = scope as YieldScope
            collection = origin
            val entries = collection.entries
            links = entries.links
            position = entries.head
            destination = handler
        }

        // A next field of all ones (0x7fffffff) equals Int.MAX_VALUE, so the entry whose link
        // holds it is the last one yielded.
        if (position != Int.MAX_VALUE) {
            // the next index is packed into the upper bits of the link
            val next = (links[position] shr 31 and 0x7fffffffL).toInt()
            destination.position = position

            val element = collection.entries.values[position]
            scope = producerScope
            this.consumer = destination
            savedCollection = collection
            savedLinks = links
            index = next
            // resumed must be set before yielding so that the resume takes the restore branch
            // instead of restarting from head.
            resumed = true

            producerScope.yieldValue(this, element)

            return COROUTINE_SUSPENDED
        }

        return Unit
    }
}
