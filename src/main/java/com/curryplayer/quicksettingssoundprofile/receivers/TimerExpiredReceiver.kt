package com.curryplayer.quicksettingssoundprofile.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import unnamed.ProfileStore
import unnamed.TimerStore
import unnamed.ZenRuleManager

/**
 * The timer's alarm: ends the timed silent profile, restoring the saved ringer mode and switching
 * the do-not-disturb rule off.
 */
class TimerExpiredReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        runBlocking {
            val timerStore = TimerStore(context)
            context.getSystemService(AudioManager::class.java).ringerMode = timerStore.ringerModes.first()
            ZenRuleManager(context).setRuleEnabled(ProfileStore(context).zenRuleId.first(), false)
            timerStore.clear()
        }
    }
}
