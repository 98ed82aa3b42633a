package unnamed

/**
 * Walks the linked entries from head, yielding each value and suspending after every element.
 */
class BitmaskSearchJob(
    val origin: LinkedCollection,
    val handler: Cursor,
    completion: Resumable?
) : RestrictedBlock(completion), BinaryFunction {

    var scope: Resumable? = null
    var consumer: Cursor? = null

    var sourceNode: LinkedCollection? = null
    var bitmask: LongArray? = null

    var index: Int = 0
    var resumed: Boolean = false

    override fun invoke(value: Any?, completion: Any?): Any? {
        val producerScope = value as YieldScope

        return (create(completion as Resumable, producerScope) as BitmaskSearchJob).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun create(completion: Resumable, value: Any?): Resumable {
        val dataChannelManager = BitmaskSearchJob(origin, handler, completion)

        dataChannelManager.scope = value as Resumable

        return dataChannelManager
    }

    override fun invokeSuspend(value: Any?): Any? {
        val wasResumed = resumed

        val position: Int
        val links: LongArray
        val collection: LinkedCollection
        val destination: Cursor
        val producerScope: YieldScope

        if (wasResumed) {
            if (!wasResumed) {
                Failures.failState("call to 'resume' before 'invoke' with coroutine")
                return null
            }

            position = index
            links = bitmask!!
            collection = sourceNode!!
            destination = consumer!!
            producerScope = scope as YieldScope

            CoroutineUtils.checkResult(value)
        } else {
            CoroutineUtils.checkResult(value)

            producerScope = scope as YieldScope
            collection = origin
            val metrics = collection.entries
            links = metrics.links
            position = metrics.head
            destination = handler
        }

        // Int.MAX_VALUE marks the end of the chain, so an empty collection, whose head is
        // Int.MAX_VALUE, finishes at once.
        if (position != Int.MAX_VALUE) {
            // the next index is packed into the upper bits of the link
            val next = (links[position] shr 31 and 0x7fffffffL).toInt()
            // The cursor points at the element before it is yielded.
            destination.position = position

            val element = collection.entries.values[position]
            // State is saved before yielding so that the resume continues at the next index.
            scope = producerScope
            this.consumer = destination
            sourceNode = collection
            bitmask = links
            index = next
            resumed = true

            producerScope.yieldValue(this, element)

            return SuspendState.COROUTINE_SUSPENDED
        }

        return UnitValue.INSTANCE
    }
}
