package unnamed

import android.app.AlarmManager
import android.media.AudioManager
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Switches the silent profile; the result is the tile state to show. */
interface ToggleAction {
    suspend fun perform(enabled: Boolean, fallback: suspend (Boolean) -> Int): Any
}

class FailedResult(val error: Throwable, val fallbackValue: Int)

class ToggleOutcome(val result: Any, val enabled: Boolean)

/**
 * The Quick Settings tile: a click switches the silent profile on, with its timer, or off.
 */
class SoundProfileTileService : TileService(), ToggleAction {

    override fun onClick() {
        val tile = qsTile
        val enabled = tile.state != Tile.STATE_ACTIVE
        val outcome = runBlocking { SafeRunContinuation(this@SoundProfileTileService, ::fallback)(enabled) }
        val result = outcome.result
        tile.state = if (result is FailedResult) result.fallbackValue else result as Int
        tile.updateTile()
    }

    override suspend fun perform(enabled: Boolean, fallback: suspend (Boolean) -> Int): Any {
        val zenRuleManager = ZenRuleManager(this)
        val timerStore = TimerStore(this)
        val audioManager = getSystemService(AudioManager::class.java)
        // The timer form, built as TimerAlarmController's doc comment says.
        val timer = TimerAlarmController(this).apply {
            primary = getSystemService(AlarmManager::class.java)
            secondary = audioManager
            holder = timerStore
        }

        zenRuleManager.setRuleEnabled(zenRuleManager.createZenRule(), enabled)
        if (enabled) {
            timer.scheduleTimer(TimerRequest(timerStore.durations.first().takeIf { it > 0 } ?: DEFAULT_TIMER_MINUTES))
        } else {
            timer.cancelAlarm()
        }
        zenRuleManager.updateRuleIcon(audioManager.ringerMode)
        return if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    }

    /** The state before the click, shown when switching fails. */
    private suspend fun fallback(enabled: Boolean): Int = if (enabled) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE

    companion object {
        const val DEFAULT_TIMER_MINUTES = 60
    }
}
