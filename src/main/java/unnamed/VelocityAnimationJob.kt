/*
 * Runs a suspendable elevation change: invoke makes a fresh copy through create and starts it with
 * invokeSuspend. The first pass returns Unit at once when the current value already equals target.
 * Otherwise it snaps, or, when springEnabled, calls ElevationAnimator.animate with the interaction
 * matching the current level. resumeLabel records which call suspended, and a resumed pass only
 * finishes. The two variants take the same steps; they differ in the levels type, and variant 1
 * also matches dragged.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Coroutine state machine that moves an elevation value to target, snapping or animating;
 * variant 0 reads ElevationLevels and any other variant reads CardElevationLevels.
 */
class VelocityAnimationJob(
    val state: AnimatedValue,
    val target: Float,
    val springEnabled: Boolean,
    val receiver: Any?,
    val interaction: UserInteraction,
    completion: Continuation<Any?>?,
    val variant: Byte
) : SuspendBlock(2, completion), (Any?, Any?) -> Any? {

    /**
     * 0 before the first pass, 1 after snapTo and 2 after animate, which tells a resume apart from
     * a fresh start; any other value is rejected.
     */
    var resumeLabel: Byte = 0

    override fun invoke(value: Any?, completion: Any?): Any? {
        val coroutineScope = value as CoroutineScope
        val continuation = completion as Continuation<Any?>

        // Both branches run the same code; the variant is carried into the copy by create.
        return when (variant) {
            0.toByte() -> {
                (create(continuation, coroutineScope) as VelocityAnimationJob).invokeSuspend(Unit)
            }

            else -> {
                (create(continuation, coroutineScope) as VelocityAnimationJob).invokeSuspend(Unit)
            }
        }
    }

    /**
     * The scope argument is not stored. The copy keeps this job's parameters, casts receiver to
     * the variant's levels type and sets variant to 0 or 1, so any nonzero variant becomes 1.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        return when (variant) {
            0.toByte() -> {
                val spec = receiver as ElevationLevels

                VelocityAnimationJob(state, target, springEnabled,
                    spec, interaction, completion, 0.toByte())
            }

            else -> {
                val spec = receiver as CardElevationLevels

                VelocityAnimationJob(state, target, springEnabled,
                    spec, interaction, completion, 1.toByte())
            }
        }
    }

    override fun invokeSuspend(outcome: Any?): Any? {
        var result: Any? = Unit
        val suspended = COROUTINE_SUSPENDED

        when (variant) {
            0.toByte() -> {
                val levels = receiver as ElevationLevels
                val label = resumeLabel.toInt()

                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineUtils.checkResult(outcome)
                    }
                } else {
                    CoroutineUtils.checkResult(outcome)

                    if (!Dimension.same((state.current.getValue() as Dimension).value, target)) {
                        if (!springEnabled) {
                            val targetValue = Dimension(target)

                            // The label is set before the call so that, if snapTo suspends, the
                            // resume lands in the label 1 branch instead of redoing the check. A
                            // call that does not suspend finishes at once with Unit.
                            resumeLabel = 1
                            if (state.snapTo(targetValue, this) != suspended) {
                                return result
                            }
                        } else {
                            val from: UserInteraction?
                            val current = (state.current.getValue() as Dimension).value

                            // The interaction is taken from the level the current value equals,
                            // checked as pressed, hovered, then focused. For example, a value
                            // equal to levels.hovered passes a HoverEvent, and a value matching
                            // none passes null.
                            if (Dimension.same(current, levels.pressed)) {
                                from = PressEvent(0L)
                            } else if (Dimension.same(current, levels.hovered)) {
                                from = HoverEvent()
                            } else {
                                from = if (Dimension.same(current, levels.focused)) {
                                    FocusEvent()
                                } else {
                                    null
                                }
                            }

                            resumeLabel = 2
                            if (ElevationAnimator.animate(
                                    state,
                                    target,
                                    from,
                                    interaction,
                                    this
                                ) != suspended
                            ) {
                                return result
                            }
                        }

                        // Reached only when the snap or the animation suspended.
                        result = suspended
                    }
                }
            }

            else -> {
                val levels = receiver as CardElevationLevels
                val label = resumeLabel.toInt()

                if (label != 0) {
                    if (label != 1 && label != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineUtils.checkResult(outcome)
                    }
                } else {
                    CoroutineUtils.checkResult(outcome)

                    if (!Dimension.same((state.current.getValue() as Dimension).value, target)) {
                        if (!springEnabled) {
                            val targetValue = Dimension(target)

                            resumeLabel = 1
                            if (state.snapTo(targetValue, this) != suspended) {
                                return result
                            }
                        } else {
                            val from: UserInteraction?
                            val current = (state.current.getValue() as Dimension).value

                            // Same order as variant 0, with dragged checked last and mapped to
                            // DragEvent.
                            from = if (Dimension.same(current, levels.pressed)) {
                                PressEvent(0L)
                            } else if (Dimension.same(current, levels.hovered)) {
                                HoverEvent()
                            } else if (Dimension.same(current, levels.focused)) {
                                FocusEvent()
                            } else if (Dimension.same(current, levels.dragged)) {
                                DragEvent()
                            } else {
                                null
                            }

                            resumeLabel = 2
                            if (ElevationAnimator.animate(
                                    state,
                                    target,
                                    from,
                                    interaction,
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

        // Unit when no change was needed or the call completed, COROUTINE_SUSPENDED when it
        // suspended; a resumed pass also ends here with Unit.
        return result
    }
}
