package unnamed

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class TimerRequest(val minutes: Int)

/** The timer's own store: its duration, and when it ends with the ringer mode to restore. */
class TimerStore(context: Context) {

    private val prefs = context.getSharedPreferences("timer", Context.MODE_PRIVATE)

    /** The saved ringer mode; -1 while none is saved. */
    val ringerModes: Flow<Int> = flow { emit(prefs.getInt(KEY_RINGER_MODE, -1)) }

    /** The minutes saved last; 0 while none are saved. */
    val durations: Flow<Int> = flow { emit(prefs.getInt(KEY_DURATION, 0)) }

    fun saveDuration(minutes: Int) {
        prefs.edit().putInt(KEY_DURATION, minutes).apply()
    }

    fun saveSchedule(alarmTimestamp: Long, ringerMode: Int) {
        prefs.edit().putLong(KEY_ALARM_TIMESTAMP, alarmTimestamp).putInt(KEY_RINGER_MODE, ringerMode).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ALARM_TIMESTAMP).remove(KEY_RINGER_MODE).apply()
    }

    private companion object {
        const val KEY_DURATION = "duration_minutes"
        const val KEY_ALARM_TIMESTAMP = "alarm_timestamp"
        const val KEY_RINGER_MODE = "ringer_mode"
    }
}

/** The profile's store: the do-not-disturb rule's id and the last ringer mode. */
class ProfileStore(context: Context) {

    private val prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)

    val zenRuleId: Flow<String> = flow { emit(prefs.getString(KEY_ZEN_RULE_ID, null) ?: "") }

    val ringerMode: Flow<Int> = flow { emit(prefs.getInt(KEY_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)) }

    fun saveZenRuleId(id: String) {
        prefs.edit().putString(KEY_ZEN_RULE_ID, id).apply()
    }

    fun saveRingerMode(mode: Int) {
        prefs.edit().putInt(KEY_RINGER_MODE, mode).apply()
    }

    private companion object {
        const val KEY_ZEN_RULE_ID = "zen_rule_id"
        const val KEY_RINGER_MODE = "ringer_mode"
    }
}
