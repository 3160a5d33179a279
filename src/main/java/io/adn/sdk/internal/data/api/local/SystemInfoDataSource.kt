package io.adn.sdk.internal.data.api.local

import kotlin.text.Regex

/** Base path of the sysfs CPU topology directory. */
private const val CPU_SYSFS_PATH = "/sys/devices/system/cpu/"

/** Matches per-CPU sysfs entries (cpu0, cpu1, ..., not cpufreq, cpuidle, etc.). */
internal val CPU_DIR_REGEX = Regex("cpu[0-9]+")

internal fun parsePlmnMccMnc(operator: String): Pair<Int, Int>? {
    // A PLMN is a 3-digit MCC plus a 2- or 3-digit MNC, e.g. "310260" gives (310, 260).
    if (operator.length !in 5..6) return null
    if (!operator.all { it.isDigit() }) return null

    val mcc = operator.take(3).toIntOrNull() ?: return null
    // Leading zeros are lost, so MNC "01" and "001" both yield 1.
    val mnc = operator.substring(3).toIntOrNull() ?: return null
    return mcc to mnc
}
