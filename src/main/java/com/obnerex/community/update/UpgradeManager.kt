package com.obnerex.community.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.obnerex.community.ailtn.LogSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map

/**
 * Compares the version code last seen on this device with the running one. 0 stands for a
 * version from before 9.1, which kept no code.
 */
internal class UpgradeManager(private val context: Context) : LogSource {
    private val prefs = context.getSharedPreferences("upgrade", Context.MODE_PRIVATE)

    /** (prior, current) version codes, once per [upgrade]. */
    val upgradeSharedFlow = MutableSharedFlow<Pair<Int, Int>>(replay = 1)

    override val logEvents = upgradeSharedFlow.map { (prior, current) -> "App version code $prior -> $current" }

    suspend fun upgrade() {
        val current = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        ).toInt()
        val prior = prefs.getInt(VERSION_CODE, 0)
        // Stored before the pair goes out, so whoever handles it finds the current code kept.
        prefs.edit().putInt(VERSION_CODE, current).apply()
        upgradeSharedFlow.emit(prior to current)
    }

    private companion object {
        const val VERSION_CODE = "versionCode"
    }
}
