/*
 * Runs action.perform and wraps its result, or a FailedResult built from any throwable and the
 * fallback's value, into a ToggleOutcome tagged with enabled.
 */
package unnamed

class SafeRunContinuation(
    private val action: ToggleAction,
    private val fallback: suspend (Boolean) -> Int
) {
    suspend operator fun invoke(enabled: Boolean): ToggleOutcome {
        val result = try {
            action.perform(enabled, fallback)
        } catch (it: Throwable) {
            // 失败时用回退值构造失败结果
            FailedResult(it, fallback(enabled))
        }
        return ToggleOutcome(result, enabled)
    }
}
