/*
 * Checks how a VelocityAnimationJob moves an AnimatedValue that holds a Dimension, under the
 * coroutine test scheduler's virtual clock. Each case runs for both level sets: variant 0 builds
 * ElevationLevels, and variant 1 builds CardElevationLevels, which adds a dragged level. launchJob
 * starts the job, can sample the value partway through, runs until idle and returns the virtual
 * time the job took. The tests expect zero time when the value already equals the target or when
 * spring is off. With spring on, the run should last about the duration ElevationAnimator gives
 * for the interaction whose level the value is leaving.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ElevationAnimationTest {

    /**
     * The cases use these as starting values, and they are also passed as the hovered and dragged
     * levels, so each start value equals one interaction's level.
     */
    private val hovered = 3f
    private val dragged = 8f
    /**
     * Each variant selects the levels type and is also passed to the job as a byte.
     */
    private val variants = listOf(0, 1)

    /**
     * Throws ClassCastException if the state holds anything other than a Dimension.
     */
    private fun value(state: AnimatedValue) = (state.current.getValue() as Dimension).value

    /** Launches the job as the program does and returns how long it ran in virtual time. */
    @Suppress("UNCHECKED_CAST")
    private fun TestScope.launchJob(variant: Int, state: AnimatedValue, target: Float, spring: Boolean, midCheck: Long = 0L): Long {
        // Only CardElevationLevels takes a fourth, dragged level, so only variant 1 can start from
        // the dragged value.
        val levels: Any = if (variant == 0) ElevationLevels(6f, hovered, 2f) else CardElevationLevels(6f, hovered, 2f, dragged)
        val job = VelocityAnimationJob(state, target, spring, levels, FocusEvent(), null, variant.toByte())
        // Start value and start time are read before launch, so the midpoint check and the elapsed
        // time are measured from the job's starting point.
        val startValue = value(state)
        val startTime = currentTime
        // The job is itself a suspend block on CoroutineScope, so it is launched directly after an
        // unchecked cast, which is why that warning is suppressed.
        launch(block = job as suspend CoroutineScope.() -> Unit)
        if (midCheck > 0) {
            advanceTimeBy(midCheck)
            val mid = value(state)
            // The sample must lie strictly between start and target, so a job that snapped or
            // never moved fails here; midCheck must be shorter than the animation.
            assertTrue("variant $variant mid value $mid", mid > minOf(startValue, target) && mid < maxOf(startValue, target))
        }
        // advanceUntilIdle moves the virtual clock on until nothing is pending, so the returned
        // difference is the total delay the job used, or 0 if it never delayed.
        advanceUntilIdle()
        return currentTime - startTime
    }

    @Test
    fun valueAtTargetStays() = runTest {
        for (variant in variants) {
            val state = AnimatedValue(Dimension(hovered))
            // Zero elapsed time means the job finished without a single delay because the value
            // already sat at the target.
            assertEquals(0L, launchJob(variant, state, hovered, spring = true))
            assertEquals(hovered, value(state))
        }
    }

    @Test
    fun springDisabledSnapsToTarget() = runTest {
        for (variant in variants) {
            val state = AnimatedValue(Dimension(hovered))
            // With spring off, the value jumps to 10 without any virtual time passing.
            assertEquals(0L, launchJob(variant, state, 10f, spring = false))
            assertEquals(10f, value(state))
        }
    }

    @Test
    fun springEnabledAnimatesFromTheInteractionOfTheLevelLeft() = runTest {
        // Each case is a variant, a start value and the event whose level that value is; the
        // expected duration is looked up by that event.
        val cases = listOf(
            Triple(0, hovered, HoverEvent()),
            Triple(1, hovered, HoverEvent()),
            Triple(1, dragged, DragEvent())
        )
        for ((variant, start, from) in cases) {
            val state = AnimatedValue(Dimension(start))
            val target = 12f
            val duration = ElevationAnimator.durationMillis(from)
            // The value is sampled at half the duration: for a 150 ms duration, the sample is
            // taken at 75 ms and the run must end at or after 150 ms and before 166 ms.
            val elapsed = launchJob(variant, state, target, spring = true, midCheck = duration / 2)
            assertEquals(target, value(state))
            // the tween ends on the first 16 ms frame at or after its duration
            assertTrue("variant $variant from $start took $elapsed", elapsed >= duration && elapsed < duration + 16)
        }
    }
}
