package unnamed

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri

import com.curryplayer.quicksettingssoundprofile.R

object ZenRuleFactory {

    /** The silent profile's rule, owned by the tile, matched to its condition by the URI. */
    fun create(context: Context, ringerMode: Int): AutomaticZenRule =
        AutomaticZenRule.Builder(
            context.getString(R.string.zen_rule_name),
            Uri.parse("condition://quicksettingssoundprofile.example/silent_profile_active")
        )
            .setOwner(ComponentName(context, SoundProfileTileService::class.java))
            .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            .setIconResId((VolumeIcon.ALL.getOrNull(ringerMode) ?: VolumeIcon.VOLUME_DEFAULT).iconResId)
            .build()
}

/** The rule's icon for each ringer mode: ALL is indexed by silent 0, vibrate 1 and normal 2. */
enum class VolumeIcon(val iconResId: Int) {
    VOLUME_SILENT(R.drawable.ic_volume_silent),
    VOLUME_VIBRATE(R.drawable.ic_volume_vibrate),
    VOLUME_NORMAL(R.drawable.ic_volume_normal),
    VOLUME_DEFAULT(R.drawable.ic_volume_default);

    companion object {
        @JvmField
        val ALL = arrayOf(VOLUME_SILENT, VOLUME_VIBRATE, VOLUME_NORMAL)
    }
}
