/*
 * Helpers for encoding and number conversion: Base64 of bytes or of JSON text, MD5 digests as
 * uppercase hex, lenient Int reading, and rounding of byte counts and fractions.
 * JSONObject.toBase64 encodes its UTF-8 text through ByteArray.toBase64, and toMD5 formats its
 * digest through toHex.
 */
package io.adn.sdk.internal.common.utils

import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

const val SECOND_MILLIS = 1000L

fun JSONObject.toBase64(): String = this.toString().toByteArray(Charsets.UTF_8).toBase64()

/**
 * NO_WRAP keeps the result on one line with no line breaks.
 */
fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

fun randomUUID() = UUID.randomUUID().toString()

@Throws(NoSuchAlgorithmException::class)
fun String.toMD5(): String {
    val digest = MessageDigest.getInstance("MD5")
    digest.update(this.toByteArray(Charsets.UTF_8))
    val messageDigest = digest.digest()
    return messageDigest.toHex()
}

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
fun ByteArray.toHex(): String {
    val hexChars = CharArray(size * 2)
    for (j in indices) {
        // Masking with 0xFF turns a negative byte into 0..255, so byte -1 becomes 255 and prints
        // as "FF".
        val v = this[j].toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }
    return String(hexChars)
}

/**
 * Only Int values and numeric strings convert; a Long, a Double or "12a" gives null.
 */
fun Any?.asIntOrNull(): Int? = when (this) {
    is Int -> this
    is String -> this.toIntOrNull()
    else -> null
}

/**
 * Example: 1,000,000 bytes is 0.9536... MB, 95.36 rounds to 95, and the result is 0.95.
 */
fun Long.toMegabytes(): Double {
    // Convert bytes to megabytes (using 1024*1024 for binary megabytes)
    val mb = this / (1024.0 * 1024.0)
    // Round to 2 decimal places
    return kotlin.math.round(mb * 100) / 100
}

fun Float.toPercentage(): Int {
    // Adding 0.5 before floor rounds halves up, so 0.125f gives 12.5 + 0.5, which floors to 13.
    return kotlin.math.floor(this * 100.0 + 0.5).toInt()
}

fun Boolean.toInt(): Int = if (this) 1 else 0
