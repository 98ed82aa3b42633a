/*
 * Checks the sound profile timer, a TimerAlarmController built with the context, after the alarm
 * manager, the audio manager and TimerStore are assigned to it. scheduleTimer saves the ringer
 * mode and the duration in minutes and sets an alarm aimed at TimerExpiredReceiver. When that
 * alarm fires, the saved ringer mode is restored, the zen rule condition turns false and the saved
 * mode is cleared to -1. The alarm is exact with the exact-alarm permission and heuristic without
 * it. A silent ringer mode is saved as normal. cancelAlarm removes the alarm and clears the saved
 * mode.
 */
package unnamed

import android.app.AlarmManager
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.service.notification.Condition
import com.curryplayer.quicksettingssoundprofile.receivers.TimerExpiredReceiver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TimerAlarmTest {

    private val context = RuntimeEnvironment.getApplication()
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val store = TimerStore(context)
    /**
     * These three fields must be set before scheduleTimer or cancelAlarm runs.
     */
    private val timer = TimerAlarmController(context).apply {
        primary = alarmManager
        secondary = audioManager
        holder = store
    }

    @Test
    fun scheduledAlarmEndsTheProfileWhenItFires() = runBlocking {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        val ruleId = ZenRuleManager(context).createZenRule()
        ZenRuleManager(context).setRuleEnabled(ruleId, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Vibrate is the mode in place at scheduling, so it is the one saved and later restored.
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val before = System.currentTimeMillis()

        timer.scheduleTimer(TimerRequest(5))

        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        // Five minutes is 300000 ms; the extra 1000 ms allows for time passing between reading the
        // clock and scheduling.
        assertTrue(alarm.triggerAtMs - before in 300000L..301000L)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm's PendingIntent names the receiver class that ends the profile.
        assertEquals(TimerExpiredReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(5, store.durations.first())

        // The ringer is changed after scheduling, so the restore to vibrate can be seen.
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        shadowOf(alarmManager).fireAlarm(alarm)
        // The main looper is idled so that work posted when the receiver handles the fired alarm
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.ringerMode)
        assertEquals(Condition.STATE_FALSE, notificationManager.getAutomaticZenRuleState(ruleId))
        // After the alarm fires, the saved ringer mode is cleared to -1.
        assertEquals(-1, store.ringerModes.first())
    }

    @Test
    fun silentModeIsSavedAsNormalAndTheAlarmIsInexactWithoutPermission() = runBlocking {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT

        timer.scheduleTimer(TimerRequest(5))

        // Without exact-alarm permission, the alarm is set with a heuristic window.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, shadowOf(alarmManager).scheduledAlarms.single().windowLengthMs)
        // Silent is stored as normal, so firing would restore normal rather than silent.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, store.ringerModes.first())
    }

    @Test
    fun cancelRemovesTheAlarmAndClearsTheSchedule() = runBlocking {
        timer.scheduleTimer(TimerRequest(5))

        timer.cancelAlarm()

        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        // Cancelling clears the saved ringer mode to -1, the same as after the alarm fires.
        assertEquals(-1, store.ringerModes.first())
    }
}
