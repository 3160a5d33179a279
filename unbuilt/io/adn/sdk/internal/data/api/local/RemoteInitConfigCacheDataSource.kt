package io.adn.sdk.internal.data.api.local

import android.content.SharedPreferences
import androidx.core.content.edit
import io.adn.sdk.internal.data.dto.RemoteInitConfigResponse
import io.adn.sdk.internal.domain.model.config.RemoteInitConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val KEY_REMOTE_INIT_CONFIG = "sdk_remote_init_config_json"

/**
 * Caches the last saved remote init configuration as JSON in shared preferences.
 * A stored value that can no longer be decoded is treated as absent.
 */
class RemoteInitConfigCacheDataSource(
    sharedPreferencesDataSource: SharedPreferencesDataSource,
    private val json: Json
) {
    private val preferences = sharedPreferencesDataSource.getSharedPreferences()

    /**
     * Returns null both when nothing was saved and when the stored JSON no longer matches the
     * response type.
     */
    fun getCachedConfig(): RemoteInitConfig? = preferences.getString(KEY_REMOTE_INIT_CONFIG, null)
        ?.let { raw -> decode(raw)?.mapToRemoteInitConfig() }

    fun save(response: RemoteInitConfigResponse) {
        preferences.edit {
            // The raw response is stored rather than the mapped model, so mapping is redone on
            // every read.
            putString(KEY_REMOTE_INIT_CONFIG, json.encodeToString(response))
        }
    }

    private fun decode(raw: String): RemoteInitConfigResponse? =
        runCatching { json.decodeFromString<RemoteInitConfigResponse>(raw) }.getOrNull()
}
