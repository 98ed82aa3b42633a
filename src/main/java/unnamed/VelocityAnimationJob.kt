package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Coroutine state machine that moves an elevation value to threshold, snapping or animating;
 * variant 0 reads ElevationLevels and any other variant reads CardElevationLevels.
 */
class VelocityAnimationJob(
    val state: AnimatedValue,
    val threshold: Float,
    val springEnabled: Boolean,
    val receiver: Any?,
    val animationSpec: UserInteraction,
    completion: Continuation<Any?>?,
    val variant: Byte
) : SuspendBlock(2, completion), (Any?, Any?) -> Any? {

    /**
     * 0 is a fresh start, 1 means resumed after snapTo, 2 after animate; any other value is an
     * invalid resume.
     */
    var resumeLabel: Byte = 0

    /**
     * Each invocation runs on a fresh copy bound to the given continuation, leaving this
     * instance's label untouched.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val coroutineScope = value as CoroutineScope
        val continuation = completion as Continuation<Any?>

        return when (variant) {
            0.toByte() -> {
                (create(continuation, coroutineScope) as VelocityAnimationJob).invokeSuspend(Unit)
            }

            else -> {
                (create(continuation, coroutineScope) as VelocityAnimationJob).invokeSuspend(Unit)
            }
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        return when (variant) {
            0.toByte() -> {
                val spec = receiver as ElevationLevels

                VelocityAnimationJob(state, threshold, springEnabled,
                    spec, animationSpec, completion, 0.toByte())
            }

            else -> {
                val spec = receiver as CardElevationLevels

                VelocityAnimationJob(state, threshold, springEnabled,
                    spec, animationSpec, completion, 1.toByte())
            }
        }
    }

    override fun invokeSuspend(outcome: Any?): Any? {
        var result: Any? = Unit
        val suspended = COROUTINE_SUSPENDED

        when (variant) {
            0.toByte() -> {
                val mode = receiver as ElevationLevels
                val label = resumeLabel.toInt()

                // A resume with label 1 or 2 only checks the outcome and finishes, since the snap
                // or animation has already run.
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineUtils.checkResult(outcome)
                    }
                } else {
                    CoroutineUtils.checkResult(outcome)

                    // Nothing runs when the value already equals the target.
                    if (!Dimension.same((state.current.getValue() as Dimension).value, threshold)) {
                        if (!springEnabled) {
                            val offsetValue = Dimension(threshold)

                            // The label is set before the call so that a suspended call resumes
                            // into the finished branch.
                            resumeLabel = 1
                            if (state.snapTo(offsetValue, this) != suspended) {
                                return result
                            }
                        } else {
                            val channel: UserInteraction?
                            val density = (state.current.getValue() as Dimension).value

                            // The interaction matching the current value is passed to the
                            // animator; the first match wins, and a value matching no level passes
                            // null.
                            if (Dimension.same(density, mode.pressed)) {
                                channel = PressEvent(0L)
                            } else if (Dimension.same(density, mode.hovered)) {
                                channel = HoverEvent()
                            } else {
                                channel = if (Dimension.same(density, mode.focused)) {
                                    FocusEvent()
                                } else {
                                    null
                                }
                            }

                            resumeLabel = 2
                            if (ElevationAnimator.animate(
                                    state,
                                    threshold,
                                    channel,
                                    animationSpec,
                                    this
                                ) != suspended
                            ) {
                                // A call that completes without suspending returns at once.
                                return result
                            }
                        }

                        result = suspended
                    }
                }
            }

            else -> {
                val mode = receiver as CardElevationLevels
                val label = resumeLabel.toInt()

                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineUtils.checkResult(outcome)
                    }
                } else {
                    CoroutineUtils.checkResult(outcome)

                    if (!Dimension.same((state.current.getValue() as Dimension).value, threshold)) {
                        if (!springEnabled) {
                            val offsetValue = Dimension(threshold)

                            resumeLabel = 1
                            if (state.snapTo(offsetValue, this) != suspended) {
                                return result
                            }
                        } else {
                            val channel: UserInteraction?
                            val density = (state.current.getValue() as Dimension).value

                            // Checks run in order and the first match wins; only this card variant
                            // checks dragged.
                            channel = if (Dimension.same(density, mode.pressed)) {
                                PressEvent(0L)
                            } else if (Dimension.same(density, mode.hovered)) {
                                HoverEvent()
                            } else if (Dimension.same(density, mode.focused)) {
                                FocusEvent()
                            } else if (Dimension.same(density, mode.dragged)) {
                                DragEvent()
                            } else {
                                null
                            }

                            resumeLabel = 2
                            if (ElevationAnimator.animate(
                                    state,
                                    threshold,
                                    channel,
                                    animationSpec,
                                    this
                                ) != suspended
                            ) {
                                return result
                            }
                        }

                        result = suspended
                    }
                }
            }
        }

        return result
    }
}
