/*
 * Tests two TimerAlarmController motion specs, with all times given in nanoseconds. The first is
 * built from one TweenSpec per vector component, and the second from a DecayInput of friction and
 * density. For the tween vector, the test checks its overall duration, its value and velocity at
 * 50 ms, and that the result object is reused. For the decay spec, it checks the sign of the fling
 * velocity and that it falls to zero at the estimated end.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MotionSpecTest {

    @Test
    fun vectorLastsAsItsSlowestComponentAndEachComponentFollowsItsOwnTween() {
        val spec = TimerAlarmController(listOf(TweenSpec(100), TweenSpec(400)))
        val start = MotionVector(0f, 0f)
        val target = MotionVector(10f, 80f)

        // The slower tween lasts 400 ms, which is 400_000_000 ns.
        assertEquals(400_000_000L, spec.computeDuration(start, start, target))

        // At 50 ms, component 0 is halfway through its 100 ms tween (5 of 10) and component 1 is
        // an eighth of the way through its 400 ms tween (10 of 80).
        val value = spec.computeValue(50_000_000L, start, start, target)
        assertEquals(5f, value.get(0), 1e-4f)
        assertEquals(10f, value.get(1), 1e-4f)
        // The same vector object comes back from a later call, so a caller must copy a result
        // before making the next call.
        assertSame(value, spec.computeValue(200_000_000L, start, start, target))

        val velocity = spec.computeVelocity(50_000_000L, start, start, target)
        // 10 over 100 ms is 100 per second, and 80 over 400 ms is 200 per second.
        assertEquals(100f, velocity.get(0), 1e-3f)
        assertEquals(200f, velocity.get(1), 1e-3f)
        assertSame(velocity, spec.computeVelocity(200_000_000L, start, start, target))
    }

    @Test
    fun flingVelocityKeepsItsSignAndFallsToZeroAtTheEstimatedEnd() {
        val input = DecayInput(0.015f, 2f)
        val spec = TimerAlarmController(input)
        val start = MotionVector(0f)
        val startVelocity = MotionVector(-2000f)
        // The estimator is built from the same friction and density and gives the end in
        // milliseconds; the calls below multiply by 1_000_000 to get nanoseconds.
        val endMillis = FlingEstimator(input.friction, input.density).estimate(-2000f).durationMillis

        val atStart = spec.computeFlingVelocity(0L, start, startVelocity).get(0)
        val later = spec.computeFlingVelocity(endMillis / 2 * 1_000_000L, start, startVelocity).get(0)
        val atEnd = spec.computeFlingVelocity(endMillis * 1_000_000L, start, startVelocity).get(0)

        assertTrue("start $atStart", atStart < 0f)
        // Halfway through, the velocity is still negative but smaller in magnitude than at the
        // start.
        assertTrue("later $later", later < 0f && later > atStart)
        assertEquals(0f, atEnd, 0f)
    }
}
