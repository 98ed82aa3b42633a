package unnamed

open class TrackedRequest

open class PrioritizedRequest : TrackedRequest()

/** What a caller hands to begin; it runs once the registry's executor gets to it. */
fun interface RequestCallback {
    fun run()
}

class CallbackTask(private val callback: RequestCallback) : Runnable {
    override fun run() = callback.run()
}

/**
 * Keeps attached requests with their owner and priority; state is 0 while idle.
 */
class RequestRegistry {

    class Attached(val owner: Any, val request: TrackedRequest, val priority: Int)

    val attached = ArrayList<Attached>()
    var state: Int = 0
    var handle: Int = 0
    var current: TrackedRequest? = null
    val executor = Executor()
    private var lastHandle = 0

    fun attach(owner: Any, request: TrackedRequest, priority: Int) {
        attached.add(Attached(owner, request, priority))
    }

    @Suppress("UNUSED_PARAMETER")
    fun allocate(hint: Int): Int = ++lastHandle

    /** Queues tasks and runs them later, in order, when runPending is called. */
    class Executor {
        private val queue = ArrayDeque<Runnable>()

        @Suppress("UNUSED_PARAMETER")
        fun submit(key: Any?, task: Runnable) {
            queue.addLast(task)
        }

        fun runPending() {
            while (queue.isNotEmpty()) queue.removeFirst().run()
        }
    }
}
