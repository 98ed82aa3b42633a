/*
 * Keeps four untyped slots (primary, secondary, source, holder) whose contents depend on the
 * constructor, and the methods cast them to the types they need, so each method only works on an
 * instance built with matching contents. The slots serve several jobs: indexing codepoints from a
 * glyph table, per-dimension animation math over a List of FloatSpec kept in source with lazily
 * created result vectors, starting requests through a RequestRegistry, a tagged model cache locked
 * by a Token, nested-fling dispatch, and a timer alarm stored in a TimerStore that fires
 * TimerExpiredReceiver.
 */
package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Build

import com.curryplayer.quicksettingssoundprofile.receivers.TimerExpiredReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

import java.util.LinkedHashSet

import kotlin.jvm.internal.TypeIntrinsics

class TimerAlarmController : VectorMotionSpec {

    var primary: Any? = null
    var secondary: Any? = null

    var source: Any? = null
    var holder: Any? = null

    /**
     * holder gets each entry's id as chars at slot 2*i, and primary, a CodepointNode, gets each
     * entry inserted over its codepoint range.
     */
    constructor(typeface: Typeface, table: GlyphTable) {
        secondary = typeface
        source = table
        primary = CodepointNode(1024)

        // fieldOffset gives 0 for an absent field, meaning zero entries; otherwise the field holds
        // a relative offset to a vector whose first int is its length. For example, offset 8 at
        // position 100 reads the int at 108, and if it is 20 the count is read at 128.
        val listOffset = table.fieldOffset(6)
        val entryCount = if (listOffset != 0) {
            val start = listOffset + table.position
            val vectorStart = table.buffer.getInt(start) + start
            table.buffer.getInt(vectorStart)
        } else {
            0
        }
        // two chars per entry so that every codepoint fits as a surrogate pair
        holder = CharArray(entryCount shl 1)

        var i = 0
        while (i < entryCount) {
            val entry = GlyphEntry(this, i)

            // toChars writes two chars for a supplementary codepoint but only one for a BMP
            // codepoint, leaving the second slot as the zero char. An absent id writes codepoint
            // 0, and an invalid codepoint throws IllegalArgumentException.
            val record = entry.record()
            val idOffset = record.fieldOffset(4)
            Character.toChars(
                if (idOffset != 0) record.buffer.getInt(idOffset + record.position) else 0,
                holder as CharArray,
                i shl 1
            )

            // Field 16 is read like field 6, so an absent or empty vector gives length 0, which is
            // rejected below.
            val lengthOffset = record.fieldOffset(16)
            val codepointLength = if (lengthOffset != 0) {
                val start = lengthOffset + record.position
                val vectorStart = record.buffer.getInt(start) + start
                record.buffer.getInt(vectorStart)
            } else {
                0
            }
            if (codepointLength <= 0) {
                throw IllegalArgumentException("invalid metadata codepoint length")
            }

            val node = primary as CodepointNode
            // The entry's codepoints span indexes 0 through length - 1, so a length of 3 inserts
            // over 0..2.
            node.insert(entry, 0, codepointLength - 1)

            i++
        }
    }

    override fun computeDuration(
        initialValue: MotionVector,
        initialVelocity: MotionVector,
        targetValue: MotionVector
    ): Long {
        // Takes the longest per-dimension duration: 300 and 500 nanos give 500, and zero
        // dimensions give 0.
        val size = initialValue.size()

        var maxDuration: Long = 0

        var i = 0
        while (i < size) {
            maxDuration = Math.max(
                maxDuration,
                (source as List<FloatSpec>).get(i)
                    .durationNanos(initialValue.get(i), initialVelocity.get(i), targetValue.get(i))
            )

            i++
        }

        return maxDuration
    }

    fun register(
        request: TrackedRequest
    ) {
        // add returns false for a request already in the set, so a duplicate is never attached
        // twice; register always passes priority -1.
        if ((secondary as LinkedHashSet<Any?>).add(request)) {
            (holder as RequestRegistry).attach(this, request, -1)
        }
    }

    fun addWithPriority(request: PrioritizedRequest, priority: Int) {
        // Only 0 and 1 are accepted, which keeps them apart from the -1 used by register.
        if (priority != 1 && priority != 0) {
            throw IllegalArgumentException("Unsupported priority value: $priority")
        }

        if ((secondary as LinkedHashSet<Any?>).add(request)) {
            (holder as RequestRegistry).attach(this, request, priority)
        }
    }

    override fun computeVelocity(
        playTimeNanos: Long,
        initialValue: MotionVector,
        initialVelocity: MotionVector,
        targetValue: MotionVector
    ): MotionVector {
        // The vector is created once and then reused, so every call returns the same object and
        // overwrites earlier results. Its size, not the inputs', sets how many dimensions are
        // computed.
        if (primary == null) {
            primary = targetValue.newVector()
        }

        val size = (primary as MotionVector).size()

        var i = 0
        while (i < size) {
            val vector = primary as MotionVector? ?: run {
                throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
            }

            vector.set(
                ((source as List<FloatSpec>).get(i)
                    .velocityAt(playTimeNanos, initialValue.get(i), initialVelocity.get(i), targetValue.get(i))),
                i
            )

            i++
        }

        return primary as MotionVector? ?: run {
            throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
        }
    }

    override fun computeValue(
        playTimeNanos: Long,
        initialValue: MotionVector,
        initialVelocity: MotionVector,
        targetValue: MotionVector
    ): MotionVector {
        // Same reuse as computeVelocity, but holder is sized from initialValue.
        if (holder == null) {
            holder = initialValue.newVector()
        }

        val size = (holder as MotionVector).size()

        var i = 0
        while (i < size) {
            val vector = holder as MotionVector? ?: run {
                throw UninitializedPropertyAccessException("lateinit property valueVector has not been initialized")
            }

            vector.set(
                ((source as List<FloatSpec>).get(i)
                    .valueAt(playTimeNanos, initialValue.get(i), initialVelocity.get(i), targetValue.get(i))),
                i
            )

            i++
        }

        return holder as MotionVector? ?: run {
            throw UninitializedPropertyAccessException("lateinit property valueVector has not been initialized")
        }
    }

    suspend fun cancelAlarm() {
        val context = source as Context
        val intent = Intent(context, TimerExpiredReceiver::class.java)
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so an alarm is
        // cancelled only if one with the receiver and request code 1001 used by scheduleTimer
        // exists. The store is cleared either way.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            1001,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup no longer finds
        // it.
        pendingIntent?.let {
            (primary as AlarmManager).cancel(it)
            it.cancel()
        }

        (holder as TimerStore).clear()
    }

    override fun computeEndVelocity(
        initialValue: MotionVector,
        initialVelocity: MotionVector,
        targetValue: MotionVector
    ): MotionVector {
        // Same reuse pattern with secondary, sized from targetValue.
        if (secondary == null) {
            secondary = targetValue.newVector()
        }

        val size = (secondary as MotionVector).size()

        var i = 0
        while (i < size) {
            val vector = secondary as MotionVector? ?: run {
                throw UninitializedPropertyAccessException("lateinit property endVelocityVector has not been initialized")
            }

            vector.set(
                ((source as List<FloatSpec>).get(i)
                    .endVelocityAt(initialValue.get(i), initialVelocity.get(i), targetValue.get(i))),
                i
            )

            i++
        }

        return secondary as MotionVector? ?: run {
            throw UninitializedPropertyAccessException("lateinit property endVelocityVector has not been initialized")
        }
    }

    fun begin(request: TrackedRequest, callback: RequestCallback?) {
        val registry = holder as RequestRegistry

        // Only a registry in state 0 is started. It gets a handle and state -1, so repeat calls do
        // nothing while the state stays -1, and a callback, if given, is submitted to the executor
        // as a CallbackTask.
        if (registry.state == 0) {
            registry.handle = registry.allocate(-1)
            registry.state = -1

            registry.current = request

            callback?.let {
                val task = CallbackTask(it)

                registry.executor.submit(null, task)
            }
        }
    }

    suspend fun dispatchPostFling(consumed: Long, available: Long): PackedVelocity {
        var consumedByParent = 0L

        val parent = (source as NestedScrollNode?)?.parentNode()
        // Without a parent node the fling goes to holder as a fallback; with one, parentNode() is
        // looked up again and that node receives it. With neither, 0 is returned packed.
        if (parent == null) {
            val fallback = holder as NestedScrollNode?
            if (fallback != null) {
                consumedByParent = fallback.postFling(consumed, available).packed
            }
        } else {
            val node = (source as NestedScrollNode?)?.parentNode()
            if (node != null) {
                consumedByParent = node.postFling(consumed, available).packed
            }
        }

        return PackedVelocity(consumedByParent)
    }

    suspend fun dispatchPreFling(available: Long): PackedVelocity {
        val parent = (source as NestedScrollNode?)?.parentNode()

        val consumed = if (parent == null) {
            0L
        } else {
            parent.preFling(available).packed
        }

        return PackedVelocity(consumed)
    }

    val nestedScope: CoroutineScope
        get() = (primary as ScopeProvider).provide() as CoroutineScope? ?: run {
            throw IllegalStateException("in order to access nested coroutine scope you need to attach dispatcher to " +
                        "the `Modifier.nestedScroll` first.")
        }

    /**
     * first() suspends until ringerModes emits once, and only that first value is read.
     */
    suspend fun resolveRingerMode(requestedMode: Int): Int {
        // A mode other than silent (vibrate or normal) is kept as is; only silent is replaced.
        if (requestedMode != AudioManager.RINGER_MODE_SILENT) {
            return requestedMode
        }

        // The first stored ringer mode is used only if it is vibrate or normal; anything else
        // falls back to normal.
        val adjustedMode = (holder as TimerStore).ringerModes.first()

        return if (adjustedMode == AudioManager.RINGER_MODE_NORMAL || adjustedMode == AudioManager.RINGER_MODE_VIBRATE) {
            adjustedMode
        } else {
            AudioManager.RINGER_MODE_NORMAL
        }
    }

    fun computeFlingVelocity(
        playTimeNanos: Long,
        initialValue: MotionVector,
        initialVelocity: MotionVector
    ): MotionVector {
        // Shares primary with computeVelocity, but sizes it from initialValue.
        if (primary == null) {
            primary = initialValue.newVector()
        }

        val size = (primary as MotionVector).size()

        var i = 0
        while (i < size) {
            val vector = primary as MotionVector? ?: run {
                throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
            }

            val decay = source as DecayHolder
            val velocity = initialVelocity.get(i)
            // Elapsed ms over the estimated duration gives the spline progress, and the sampled
            // factor scales the average speed to units per second. For example, distance 600,
            // duration 300 ms and factor 0.5 give 0.5 * 600 / 300 * 1000 = 1000, signed like the
            // estimated velocity.
            val elapsedMillis = playTimeNanos / 1000000L
            val estimate = decay.calculator.estimate(velocity)
            val durationMillis = estimate.durationMillis
            // A non-positive duration samples the curve at progress 1.
            val factor = SplineCurve.sample(
                if (durationMillis > 0L) elapsedMillis.toFloat() / durationMillis else 1.0f
            ).velocityFactor

            vector.set(
                Math.signum(estimate.velocity) * factor * estimate.distance / durationMillis * 1000.0f, i
            )

            i++
        }

        return primary as MotionVector? ?: run {
            throw UninitializedPropertyAccessException("lateinit property velocityVector has not been initialized")
        }
    }

    fun getOrCreateInstance(type: TypeRef, tag: String): ScopedModel {
        // secondary is the Token from the ModelStore constructor, and holding it makes lookup,
        // creation and replacement one step for callers sharing that lock.
        synchronized(secondary as Token) {
            val instance = (source as ModelStore).models[tag]

            val modelClass = type.jClass
            val arity = TypeRef.FUNCTION_ARITIES[modelClass]

            // Function types are matched by arity, and primitive classes by their boxed class. A
            // missing tag gives null, which matches neither check, so a new instance is created.
            val matchesType = if (arity != null) {
                TypeIntrinsics.isFunctionOfArity(instance, arity)
            } else {
                val targetClass = if (modelClass.isPrimitive) {
                    modelClass.kotlin.javaObjectType
                } else {
                    modelClass
                }

                targetClass.isInstance(instance)
            }

            // A cached match is attached to a lifecycle only when the factory is a
            // LifecycleAwareFactory with a non-null lifecycle.
            if (matchesType) {
                val factory = holder as ModelFactory?

                if (factory is LifecycleAwareFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        ModelAttacher.attach(instance!!, factory.registry, lifecycle)
                    }
                }

                return instance!!
            } else {
                // The creation extras are a copy of primary with the tag added under NAME_KEY.
                val creationContext = MutableExtras(primary as Extras?)
                creationContext.map[Lookups.NAME_KEY] = tag

                val factory = holder as ModelFactory

                // Tries createFor, then createWith, then createDefault, moving on when the
                // factory's class has no implementation and the JVM throws AbstractMethodError.
                // The new instance then replaces the entry for tag, and any displaced value has
                // clear() called.
                val newInstance = try {
                    factory.createFor(type, creationContext)
                } catch (_: AbstractMethodError) {
                    try {
                        factory.createWith(type.jClass, creationContext)
                    } catch (_: AbstractMethodError) {
                        factory.createDefault(type.jClass)
                    }
                }

                (source as ModelStore).models.put(tag, newInstance)?.clear()

                return newInstance
            }
        }
    }

    suspend fun scheduleTimer(request: TimerRequest) {
        val timerPrefs = holder as TimerStore

        val context = source as Context

        val minutes = request.minutes
        val currentRingerMode = (secondary as AudioManager).ringerMode

        val resolvedRingerMode = resolveRingerMode(currentRingerMode)
        // minutes * 60 is an Int product before the Long multiply; 15 minutes gives 900 seconds,
        // so the alarm is 900000 ms after now on the wall clock.
        val durationMillis = 1000L * (minutes * 60)
        val alarmTimestamp: Long = System.currentTimeMillis() + durationMillis

        // The duration and the schedule, with the ringer mode resolved above, are saved before the
        // alarm is set.
        timerPrefs.saveDuration(minutes)

        timerPrefs.saveSchedule(alarmTimestamp, resolvedRingerMode)

        val expiredIntent = Intent(context, TimerExpiredReceiver::class.java)
        // Request code 1001 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setting an alarm
        // with it replaces any earlier timer; cancelAlarm looks up this same one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            1001,
            expiredIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager: AlarmManager = primary as AlarmManager

        val canScheduleExact =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(AlarmManager::class.java)
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }

        // RTC_WAKEUP fires on wall-clock time and wakes the device, and AllowWhileIdle lets it fire
        // in Doze; the inexact call is used when exact alarms are not allowed.
        if (!canScheduleExact) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                alarmTimestamp,
                pendingIntent
            )
        } else {
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmTimestamp,
                    pendingIntent
                )
            } catch (_: SecurityException) {
                // setExactAndAllowWhileIdle can still throw SecurityException when exact-alarm
                // access is not held, and the inexact alarm is set instead.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmTimestamp,
                    pendingIntent
                )
            }
        }
    }

    /**
     * Fills the slots getOrCreateInstance reads: the store, the factory, the default extras, and a
     * Token lock in secondary.
     */
    constructor(source: ModelStore, holder: ModelFactory, primary: Extras) {
        this.source = source
        this.holder = holder
        this.primary = primary

        secondary = Token(4.toByte())
    }

    /**
     * Only source is set; with the other slots null, the animation methods build their result
     * vectors on first use.
     */
    constructor(source: Any?) {
        this.source = source
    }

    constructor() {
        this.primary = BoundCallback(this, 14.toByte())
    }

    /**
     * Wraps the decay input in a DecayHolder as source, which computeFlingVelocity reads.
     */
    constructor(params: DecayInput) : this(
        DecayHolder(
            params, 5.toByte()
        )
    )

    /**
     * The argument is ignored and every slot stays null.
     */
    constructor(marker: Int)
}
