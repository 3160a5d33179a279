package io.adn.sdk.internal.data.api.local

/**
 * Detects whether the Evrovel SDK is present by checking for its
 * known class names on the classpath.
 *
 * The result is computed once and cached.
 */
class EvrovelDetector {
    @Volatile
    private var cached: Boolean? = null

    fun isIncluded(classNames: List<String>): Boolean {
        // Only the first call's class list decides the result; later calls with a different list
        // still return the cached value.
        if (cached != null) return cached!!

        val detected = classNames.any { isClassPresent(it) }
        // Two threads may both run the lookup before this write, which is harmless since they
        // compute the same result.
        cached = detected

        return detected
    }

    private fun isClassPresent(className: String): Boolean =
        runCatching { Class.forName(className) }.isSuccess
}
