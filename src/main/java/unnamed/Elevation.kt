/*
 * Holds an elevation as a Dimension and moves it either at once or by a frame-by-frame linear
 * tween. AnimatedValue keeps the value in a volatile field: snapTo writes it directly, and
 * animate's tween rewrites it every 16 ms until it reaches the target.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class Dimension(val value: Float) {
    companion object {
        fun same(a: Float, b: Float): Boolean = a == b
    }
}

/**
 * An elevation that can be snapped or animated; current.getValue() is the Dimension now.
 */
class AnimatedValue(initial: Dimension) {

    val current = Current(initial)

    class Current(@Volatile var dimension: Dimension) {
        fun getValue(): Any = dimension
    }

    @Suppress("UNUSED_PARAMETER")
    fun snapTo(target: Dimension, continuation: Continuation<Any?>): Any? {
        current.dimension = target
        // Returns Unit rather than COROUTINE_SUSPENDED, so a caller takes the snap as finished at
        // once without the continuation being resumed.
        return Unit
    }
}

open class UserInteraction

class PressEvent(val position: Long) : UserInteraction()

class HoverEvent : UserInteraction()

class FocusEvent : UserInteraction()

class DragEvent : UserInteraction()

class ElevationLevels(val pressed: Float, val hovered: Float, val focused: Float)

class CardElevationLevels(val pressed: Float, val hovered: Float, val focused: Float, val dragged: Float)

object ElevationAnimator {

    private const val FRAME_MILLIS = 16L

    /** How long the move lasts, by the interaction the value leaves. */
    fun durationMillis(from: UserInteraction?): Long = when (from) {
        null -> 100L
        is HoverEvent -> 120L
        is DragEvent -> 180L
        else -> 150L
    }

    /**
     * Tweens the state's value to target frame by frame; suspends on the given continuation.
     */
    @Suppress("UNUSED_PARAMETER")
    fun animate(state: AnimatedValue, target: Float, from: UserInteraction?, to: UserInteraction, continuation: Continuation<Any?>): Any? {
        // The start value is read once, when the tween begins, so every frame interpolates from
        // where the value stood at that moment.
        val tween: suspend () -> Any? = {
            val start = (state.current.getValue() as Dimension).value
            val duration = durationMillis(from)
            var elapsed = 0L
            while (elapsed < duration) {
                delay(FRAME_MILLIS)
                // Clamping makes the last frame land on duration, so the value ends exactly at
                // target: a 120 ms move from a hover runs frames at 16, 32 … 112 and then 120,
                // eight in all.
                elapsed = minOf(elapsed + FRAME_MILLIS, duration)
                state.current.dimension = Dimension(start + (target - start) * elapsed / duration)
            }
            Unit
        }
        // Returns COROUTINE_SUSPENDED at the first delay and resumes continuation with Unit once
        // the loop ends.
        return tween.startCoroutineUninterceptedOrReturn(continuation)
    }
}
