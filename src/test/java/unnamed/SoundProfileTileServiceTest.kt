/*
 * Creates the quick settings tile service through Robolectric's service controller and clicks it.
 * With notification policy access granted, a click on an inactive tile makes it active and sets
 * the zen rule stored in ProfileStore to a true condition. It also schedules one alarm and saves
 * the default timer minutes in TimerStore. A second click sets the tile back to inactive, sets the
 * rule condition to false and removes the alarm. Without access, a click changes neither the tile
 * state nor the alarms.
 */
package unnamed

import android.app.AlarmManager
import android.app.NotificationManager
import android.service.notification.Condition
import android.service.quicksettings.Tile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the tile in its host: the service built by Robolectric's service controller, then clicked. */
@RunWith(RobolectricTestRunner::class)
class SoundProfileTileServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * JUnit builds a new instance of the class for each test, so each test gets a freshly created
     * service.
     */
    private val service = Robolectric.buildService(SoundProfileTileService::class.java).create().get()

    @Test
    fun clicksSwitchTheSilentProfileOnAndOff() = runBlocking {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        // The tile's state is set explicitly so that the direction of the first click is known.
        service.qsTile.state = Tile.STATE_INACTIVE

        service.onClick()

        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        // The rule id is read after the click, from the store where it is kept.
        val ruleId = ProfileStore(context).zenRuleId.first()
        assertEquals(Condition.STATE_TRUE, notificationManager.getAutomaticZenRuleState(ruleId))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(SoundProfileTileService.DEFAULT_TIMER_MINUTES, TimerStore(context).durations.first())

        service.onClick()

        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertEquals(Condition.STATE_FALSE, notificationManager.getAutomaticZenRuleState(ruleId))
        // Turning the profile off also cancels the timer alarm set by the first click.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun withoutPolicyAccessTheTileKeepsItsState() {
        service.qsTile.state = Tile.STATE_INACTIVE

        service.onClick()

        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
