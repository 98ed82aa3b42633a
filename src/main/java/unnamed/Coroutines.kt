package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias Resumable = Continuation<Any?>
typealias BinaryFunction = Function2<Any?, Any?, Any?>
typealias TaskScope = CoroutineScope

/**
 * A hand-written coroutine step: resuming it runs invokeSuspend with the outcome (the value, or the
 * failed Result) and, unless that suspends, resumes the completion with what it returned or threw.
 */
abstract class RestrictedBlock(private val completion: Resumable?) : Resumable {

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    abstract fun create(completion: Resumable, value: Any?): Resumable

    abstract fun invokeSuspend(outcome: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val next = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === SuspendState.COROUTINE_SUSPENDED) return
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
abstract class SuspendBlock(val arity: Int, private val completion: Resumable?) : RestrictedBlock(completion) {

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext
}

object SuspendState {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object UnitValue {
    @JvmField
    val INSTANCE: Unit = Unit
}

object CoroutineUtils {

    fun checkResult(value: Any?) {
        if (value is Result<*>) value.getOrThrow()
    }

    suspend fun firstOf(flow: Flow<*>): Any? = flow.first()
}

object Failures {

    fun failState(message: String): Nothing = throw IllegalStateException(message)

    fun rejectArgument(message: String): Nothing = throw IllegalArgumentException(message)

    fun rejectValue(message: String): Nothing = throw IllegalArgumentException(message)
}

object Checks {

    fun uninitializedProperty(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}

/**
 * The sequence builder: the receiver and completion of the job it runs, and the Iterator over what
 * that job yields. Each hasNext resumes the job until it yields a value or finishes.
 */
class YieldScope(private val job: BinaryFunction) : Iterator<Any?>, Resumable {

    private var started = false
    private var done = false
    private var ready = false
    private var nextValue: Any? = null
    private var step: Resumable? = null

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    fun yieldValue(continuation: Resumable, value: Any?) {
        nextValue = value
        step = continuation
        ready = true
    }

    override fun hasNext(): Boolean {
        while (!ready && !done) {
            val continuation = step
            step = null
            when {
                continuation != null -> continuation.resumeWith(Result.success(UnitValue.INSTANCE))
                started -> done = true
                else -> {
                    started = true
                    if (job(this, this) !== SuspendState.COROUTINE_SUSPENDED) done = true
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
