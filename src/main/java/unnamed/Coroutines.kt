package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A hand-written coroutine step: resuming it runs invokeSuspend with the outcome (the value, or the
 * failed Result) and, unless that suspends, resumes the completion with what it returned or threw.
 */
abstract class RestrictedBlock(private val completion: Continuation<Any?>?) : Continuation<Any?> {

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(outcome: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val next = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(next)
    }
}

/**
 * A coroutine step that runs in its completion's context.
 */
abstract class SuspendBlock(val arity: Int, private val completion: Continuation<Any?>?) : RestrictedBlock(completion) {

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext
}

object CoroutineUtils {

    fun checkResult(value: Any?) {
        if (value is Result<*>) value.getOrThrow()
    }
}

/**
 * The sequence builder: the receiver and completion of the job it runs, and the Iterator over what
 * that job yields. Each hasNext resumes the job until it yields a value or finishes.
 */
class YieldScope(private val job: (Any?, Any?) -> Any?) : Iterator<Any?>, Continuation<Any?> {

    private var started = false
    private var done = false
    private var ready = false
    private var nextValue: Any? = null
    private var step: Continuation<Any?>? = null

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    fun yieldValue(continuation: Continuation<Any?>, value: Any?) {
        nextValue = value
        step = continuation
        ready = true
    }

    override fun hasNext(): Boolean {
        while (!ready && !done) {
            val continuation = step
            step = null
            when {
                continuation != null -> continuation.resumeWith(Result.success(Unit))
                started -> done = true
                else -> {
                    started = true
                    if (job(this, this) !== COROUTINE_SUSPENDED) done = true
                }
            }
        }
        return ready
    }

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        ready = false
        return nextValue
    }

    override fun resumeWith(result: Result<Any?>) {
        result.getOrThrow()
        done = true
    }
}

class LinkedCollection(@JvmField val entries: Entries) {

    /** links[i] keeps the index after i in bits 31..61; Int.MAX_VALUE ends the chain. */
    class Entries(@JvmField val values: Array<Any?>, @JvmField val links: LongArray, @JvmField val head: Int)
}

class Cursor {
    @JvmField
    var position: Int = 0
}
