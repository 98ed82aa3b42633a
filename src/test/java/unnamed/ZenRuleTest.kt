/*
 * Checks ZenRuleManager against Robolectric's notification manager. createZenRule makes one rule
 * with the localized rule name, stores its id in ProfileStore and returns the same id on later
 * calls. It also adopts an existing rule with that name. Without notification policy access, it
 * throws SecurityException. setRuleEnabled sets a rule's condition true or false, or sets the
 * global interruption filter to priority when given a blank id. updateRuleIcon picks the rule icon
 * from a ringer mode and saves that mode, and it returns false once the rule is gone.
 */
package unnamed

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.net.Uri
import android.service.notification.Condition
import com.curryplayer.quicksettingssoundprofile.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenRuleTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)
    private val manager = ZenRuleManager(context)

    /**
     * Without this grant, the manager's calls throw SecurityException.
     */
    private fun grantAccess() = shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)

    @Test
    fun createZenRuleAddsOneRuleAndReusesIt() = runBlocking {
        grantAccess()

        val id = manager.createZenRule()

        assertEquals(id, ProfileStore(context).zenRuleId.first())
        assertEquals(context.getString(R.string.zen_rule_name), notificationManager.getAutomaticZenRule(id).name)
        // A second call returns the stored id and adds no rule, leaving exactly one.
        assertEquals(id, manager.createZenRule())
        assertEquals(setOf(id), notificationManager.automaticZenRules.keys)
    }

    @Test
    fun aRuleWithTheLocalizedNameIsAdopted() = runBlocking {
        grantAccess()
        // This rule is added directly with a different condition Uri and the service as owner;
        // only its name matches the one the manager uses.
        val existing = notificationManager.addAutomaticZenRule(
            AutomaticZenRule.Builder(context.getString(R.string.zen_rule_name), Uri.parse("condition://other"))
                .setOwner(ComponentName(context, SoundProfileTileService::class.java)).build()
        )

        // The existing rule is adopted: its id comes back and no second rule is added.
        assertEquals(existing, manager.createZenRule())
        assertEquals(1, notificationManager.automaticZenRules.size)
    }

    @Test
    fun withoutPolicyAccessNoRuleIsMade() {
        // runBlocking sits inside assertThrows so that the exception from the suspend call reaches
        // the assertion.
        assertThrows(SecurityException::class.java) { runBlocking { manager.createZenRule() } }
    }

    @Test
    fun setRuleEnabledSetsTheConditionOrTheGlobalFilter() = runBlocking {
        grantAccess()
        val id = manager.createZenRule()

        manager.setRuleEnabled(id, true)
        assertEquals(Condition.STATE_TRUE, notificationManager.getAutomaticZenRuleState(id))
        manager.setRuleEnabled(id, false)
        assertEquals(Condition.STATE_FALSE, notificationManager.getAutomaticZenRuleState(id))

        // Called with a blank id, enabling changes the global interruption filter to priority
        // instead of any rule's condition.
        manager.setRuleEnabled("", true)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.currentInterruptionFilter)
    }

    @Test
    fun updateRuleIconShowsTheRingerModesIcon() = runBlocking {
        grantAccess()
        val id = manager.createZenRule()

        // Mode 0 gives the silent icon and mode 7 the default icon, and the last mode passed is
        // what ProfileStore keeps.
        assertTrue(manager.updateRuleIcon(0))
        assertEquals(R.drawable.ic_volume_silent, notificationManager.getAutomaticZenRule(id).iconResId)
        assertTrue(manager.updateRuleIcon(7))
        assertEquals(R.drawable.ic_volume_default, notificationManager.getAutomaticZenRule(id).iconResId)
        assertEquals(7, ProfileStore(context).ringerMode.first())

        // Once the rule is removed, updateRuleIcon has no rule to change and returns false.
        notificationManager.removeAutomaticZenRule(id)
        assertFalse(manager.updateRuleIcon(2))
    }
}
