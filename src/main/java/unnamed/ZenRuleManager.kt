/*
 * Manages one automatic Do Not Disturb rule whose id is kept in ProfileStore. createZenRule reuses
 * the stored id or an existing rule with the configured name, and otherwise adds a new rule and
 * saves its id. setRuleEnabled switches that rule, falling back to the global interruption filter
 * before Q or when the id is empty. updateRuleIcon records the ringer mode and, from
 * VANILLA_ICE_CREAM, swaps the rule's icon. Both of these read or receive the id that
 * createZenRule stores, and an empty id always means no rule.
 */
package unnamed

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.service.notification.Condition
import android.widget.Toast

import com.curryplayer.quicksettingssoundprofile.R

import kotlinx.coroutines.flow.first

class ZenRuleManager(context: Context, private val profileStore: ProfileStore = ProfileStore(context)) {

    private val notificationManager: NotificationManager =
        context.getSystemService(NotificationManager::class.java)
    /**
     * Holds the application context when one exists; it is used for the rule name, the toast text
     * and the toast itself.
     */
    private val context: Context = context.applicationContext ?: context

    /**
     * 获取 Zen Rule
     */
    fun getZenRule(ruleId: String): AutomaticZenRule? {
        if (ruleId.isNotEmpty()) {
            return notificationManager.getAutomaticZenRule(ruleId)
        }
        return null
    }

    /**
     * 设置免打扰开关
     */
    fun setRuleEnabled(ruleId: String, enabled: Boolean) {
        // enabled maps to priority-only interruptions and disabled to all interruptions. This
        // filter is applied directly only before Q or when there is no rule id.
        val mode = if (enabled)
            NotificationManager.INTERRUPTION_FILTER_PRIORITY
        else
            NotificationManager.INTERRUPTION_FILTER_ALL

        if (ruleId.isNotEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 旧版设备：使用全局免打扰
                val rule = notificationManager.getAutomaticZenRule(ruleId)
                // The rule is rewritten only when its enabled flag differs, but the global filter
                // is set on every call in this branch.
                if (rule != null && rule.isEnabled != enabled) {
                    rule.isEnabled = enabled
                    notificationManager.updateAutomaticZenRule(ruleId, rule)
                }
                notificationManager.setInterruptionFilter(mode)
            } else {
                // Android 10+ 使用规则方式控制
                val conditionUri = Uri.parse("condition://quicksettingssoundprofile.example/silent_profile_active")
                val label = if (enabled) "Active" else "Inactive"
                val state = if (enabled) Condition.STATE_TRUE else Condition.STATE_FALSE
                // From VANILLA_ICE_CREAM the condition also names its source, the user's action; Q
                // to 14 use the constructor without one.
                val condition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    Condition(conditionUri, label, state, Condition.SOURCE_USER_ACTION)
                } else {
                    Condition(conditionUri, label, state)
                }
                notificationManager.setAutomaticZenRuleState(ruleId, condition)
            }
        } else {
            // 如果没有规则ID，至少设置全局免打扰
            notificationManager.setInterruptionFilter(mode)
        }
    }

    suspend fun updateRuleIcon(ringerMode: Int): Boolean {
        // The ringer mode is saved before any version check, so it is stored on every call
        // whatever the result.
        profileStore.saveRingerMode(ringerMode)

        // Android 15+ 专属功能：更新数字勿扰规则图标
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 14 及以下：直接返回 true
            return true
        }

        // Android 15 (VANILLA_ICE_CREAM) 及以上：更新图标
        val ruleId = profileStore.zenRuleId.first()

        if (ruleId.isNotEmpty()) {

            // 图标ID
            val iconId = (VolumeIcon.ALL.getOrNull(ringerMode) ?: VolumeIcon.VOLUME_DEFAULT).iconResId

            // 加载 Zen Rule
            val rule = getZenRule(ruleId)
            return if (rule != null) {
                val updatedRule = AutomaticZenRule.Builder(rule)
                    .setIconResId(iconId)
                    .build()

                // Success needs both the update call's result and a re-read rule whose icon id
                // equals the requested one. A rule missing after the update counts as failure.
                val success = notificationManager.updateAutomaticZenRule(ruleId, updatedRule)

                val newRule = getZenRule(ruleId)
                val actualIconId = newRule?.iconResId

                val verified = actualIconId != null && actualIconId == iconId

                success && verified
            } else {
                false
            }
        }
        // With no stored rule id there is nothing to update, and the call still reports true.
        return true
    }


    /**
     * 注册新的 Zen Mode 规则
     */
    suspend fun createZenRule(): String {
        // Lookup order: the stored id, then an existing rule with the configured name (its id is
        // saved), then a newly added rule.
        var ruleId = profileStore.zenRuleId.first()

        if (ruleId.isEmpty()) {
            // 没获取到规则id，查找已有同名规则
            val zenRuleName = context.getString(R.string.zen_rule_name)
            val existingRules = notificationManager.getAutomaticZenRules()
            // If several rules share the name, the first entry in the map's iteration order is
            // taken.
            val existingRuleEntry = existingRules?.entries?.firstOrNull {
                it.value?.name == zenRuleName
            }
            if (existingRuleEntry != null) {
                val existingId: String? = existingRuleEntry.key
                if (!existingId.isNullOrEmpty()) {
                    profileStore.saveZenRuleId(existingId)
                    ruleId = existingId
                }
            }
        }
        // An empty id makes getZenRule return null, which leads to creating a rule.
        if (getZenRule(ruleId) != null) {
            // A stored or found id is returned only while its rule still exists. A stale id falls
            // through and a new rule is created and saved over it.
            return ruleId
        }

        try {
            val ringerMode = profileStore.ringerMode.first()
            val rule = ZenRuleFactory.create(context, ringerMode)

            // A null id from addAutomaticZenRule yields an empty string, and nothing is saved.
            return notificationManager.addAutomaticZenRule(rule)?.also {
                profileStore.saveZenRuleId(it)
            }.orEmpty()
        } catch (_: Exception) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_create_rule_failed),
                Toast.LENGTH_LONG
            ).show()
            return ""
        }
    }
}
