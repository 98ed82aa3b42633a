/*
 * Models how a value moves over time: a linear tween over a fixed duration, and the platform's
 * spline fling. FlingEstimator turns a start velocity into a fling's duration and distance, and
 * SplineCurve samples a precomputed curve for the fraction of that distance covered at a fraction
 * of the time. MotionVector holds the per-component values.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

interface VectorMotionSpec {
    fun computeDuration(initialValue: MotionVector, initialVelocity: MotionVector, targetValue: MotionVector): Long

    fun computeValue(playTimeNanos: Long, initialValue: MotionVector, initialVelocity: MotionVector, targetValue: MotionVector): MotionVector

    fun computeVelocity(playTimeNanos: Long, initialValue: MotionVector, initialVelocity: MotionVector, targetValue: MotionVector): MotionVector

    fun computeEndVelocity(initialValue: MotionVector, initialVelocity: MotionVector, targetValue: MotionVector): MotionVector
}

class MotionVector(vararg components: Float) {
    private val values = components.copyOf()

    fun size(): Int = values.size

    fun get(i: Int): Float = values[i]

    fun set(value: Float, i: Int) {
        values[i] = value
    }

    fun newVector(): MotionVector = MotionVector(*FloatArray(values.size))
}

interface FloatSpec {
    fun durationNanos(initialValue: Float, initialVelocity: Float, targetValue: Float): Long

    fun valueAt(playTimeNanos: Long, initialValue: Float, initialVelocity: Float, targetValue: Float): Float

    fun velocityAt(playTimeNanos: Long, initialValue: Float, initialVelocity: Float, targetValue: Float): Float

    fun endVelocityAt(initialValue: Float, initialVelocity: Float, targetValue: Float): Float
}

/** Moves linearly from the initial to the target value over durationMillis. */
class TweenSpec(private val durationMillis: Int) : FloatSpec {
    private val durationNanos = durationMillis * 1_000_000L

    override fun durationNanos(initialValue: Float, initialVelocity: Float, targetValue: Float): Long = durationNanos

    override fun valueAt(playTimeNanos: Long, initialValue: Float, initialVelocity: Float, targetValue: Float): Float {
        // Clamping keeps the value between initialValue and targetValue, and a zero duration jumps
        // straight to the target: 200 ms from 0 to 10 at 50 ms gives fraction 0.25 and value 2.5.
        val fraction = if (durationNanos == 0L) 1f else (playTimeNanos.coerceIn(0L, durationNanos).toFloat() / durationNanos)
        return initialValue + (targetValue - initialValue) * fraction
    }

    /**
     * Units per second: 0 to 10 over 200 ms gives 10 * 1000 / 200 = 50 throughout, then 0 once
     * play time reaches the end.
     */
    override fun velocityAt(playTimeNanos: Long, initialValue: Float, initialVelocity: Float, targetValue: Float): Float =
        if (durationNanos == 0L || playTimeNanos >= durationNanos) 0f else (targetValue - initialValue) * 1000f / durationMillis

    override fun endVelocityAt(initialValue: Float, initialVelocity: Float, targetValue: Float): Float = 0f
}

/** The fling's friction and the screen density. */
class DecayInput(val friction: Float, val density: Float)

class DecayHolder(val params: DecayInput, @Suppress("unused") val variant: Byte) {
    val calculator = FlingEstimator(params.friction, params.density)
}

/** The platform's spline fling: how long and how far a fling with a start velocity goes. */
class FlingEstimator(private val friction: Float, density: Float) {

    class Estimate(val durationMillis: Long, val velocity: Float, val distance: Float)

    // Deceleration from gravity, inches per metre, the screen's pixels per inch and a feel factor.
    private val physicalCoefficient = 9.80665f * 39.37f * density * 160f * 0.84f

    fun estimate(velocity: Float): Estimate {
        // Both duration and distance are exponentials of this log; a zero velocity makes it
        // negative infinity, so both come out 0.
        val deceleration = ln(INFLECTION * abs(velocity) / (friction * physicalCoefficient).toDouble())
        val durationMillis = (1000.0 * exp(deceleration / (DECELERATION_RATE - 1.0))).toLong()
        val distance = friction * physicalCoefficient * exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * deceleration)
        return Estimate(durationMillis, velocity, distance.toFloat())
    }

    private companion object {
        const val INFLECTION = 0.35
        /**
         * About 2.358, so both exponents grow with velocity and a faster fling lasts longer and
         * goes farther.
         */
        val DECELERATION_RATE = ln(0.78) / ln(0.9)
    }
}

/** The fling curve sampled over its time: distance travelled and its slope, both as fractions. */
object SplineCurve {

    class Point(val distanceFactor: Float, val velocityFactor: Float)

    private const val SAMPLES = 100

    /**
     * positions[i] is the distance fraction at time fraction i / 100: bisection finds the curve
     * parameter x whose time coordinate tx is within 1e-5 of it, starting each search from the
     * previous x, and the distance coordinate at that x is stored.
     */
    private val positions = FloatArray(SAMPLES + 1).also { positions ->
        // Start tension 0.5 and end tension 1 around the inflection at 0.35.
        val startTension = 0.5f
        val p1 = startTension * 0.35f
        val p2 = 0.35f
        var xMin = 0f
        for (i in 0 until SAMPLES) {
            val alpha = i.toFloat() / SAMPLES
            var xMax = 1f
            var x: Float
            var coefficient: Float
            while (true) {
                x = xMin + (xMax - xMin) / 2f
                coefficient = 3f * x * (1f - x)
                val tx = coefficient * ((1f - x) * p1 + x * p2) + x * x * x
                if (abs(tx - alpha) < 1e-5f) break
                if (tx > alpha) xMax = x else xMin = x
            }
            positions[i] = coefficient * ((1f - x) * startTension + x) + x * x * x
        }
        positions[SAMPLES] = 1f
    }

    fun sample(fraction: Float): Point {
        val index = (SAMPLES * fraction).toInt()
        // Fractions outside 0 until 1 read as finished: full distance, no velocity.
        if (index >= SAMPLES || index < 0) return Point(1f, 0f)
        val timeBefore = index.toFloat() / SAMPLES
        // The slope of the segment between neighbouring samples; 0.255 gives index 25 and adds
        // 0.005 times this slope to positions[25].
        val velocityFactor = (positions[index + 1] - positions[index]) * SAMPLES
        return Point(positions[index] + (fraction - timeBefore) * velocityFactor, velocityFactor)
    }
}
