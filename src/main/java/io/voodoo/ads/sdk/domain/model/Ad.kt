/*
 * Holds one parsed ad campaign and builds it from the ad server's JSON. fromJson resolves every
 * URL against the base URL, maps asset and tracking keys to their enums, and builds the main and
 * optional end scenes through layout. An unknown asset kind or event name throws, so one bad key
 * rejects the whole campaign.
 */
package io.voodoo.ads.sdk.domain.model

import org.json.JSONObject
import java.net.URL

/**
 * A campaign served by the ad server: its main and end scenes, one asset URL per kind, the URL a
 * click opens and the tracking URL of each event type.
 */
class Ad(
    private val clickUrl: String,
    private val skippable: Boolean,
    private val closeDelay: Int,
    private val scenes: Scene,
    private val assets: Map<Scene.AssetKind, String>,
    private val trackingUrls: Map<AdEventType, String>
) {

    fun clickUrl(): String = clickUrl

    fun isSkippable(): Boolean = skippable

    /** Seconds before the close button can be pressed. */
    fun closeDelay(): Int = closeDelay

    fun scenes(): Scene = scenes

    fun assets(): Map<Scene.AssetKind, String> = assets

    fun trackingUrl(eventType: AdEventType): String? = trackingUrls[eventType]

    class Scene(private val main: SceneLayout, private val end: SceneLayout) {

        fun main(): SceneLayout = main

        fun end(): SceneLayout = end

        class SceneLayout(private val slots: List<LayoutSlot>, private val storeEnabled: Boolean) {

            fun slots(): List<LayoutSlot> = slots

            fun isStoreEnabled(): Boolean = storeEnabled

            fun slotCount(): Int = slots.size

            /** One asset placed in a scene; lower priorities come first. */
            class LayoutSlot(private val kind: AssetKind, private val priority: Int) {

                fun kind(): AssetKind = kind

                fun priority(): Int = priority
            }
        }

        enum class AssetKind(private val key: String) {
            IMAGE("image"),
            VIDEO("video"),
            HTML("html"),
            STORE("store");

            fun key(): String = key

            companion object {
                /**
                 * Matches the lowercase key exactly, e.g. image gives IMAGE, while IMAGE or any
                 * unknown key throws IllegalArgumentException.
                 */
                @JvmStatic
                fun fromKey(key: String): AssetKind = values().firstOrNull { it.key == key }
                    ?: throw IllegalArgumentException("Unknown asset kind $key")
            }
        }
    }

    enum class AdEventType {
        AD_TRANSITION,
        AD_CLICK,
        AD_CLOSE,
        AD_ERROR
    }

    companion object {

        /**
         * Parses the ad server's campaign JSON; relative URLs are resolved against [baseUrl].
         * Throws on a malformed campaign.
         */
        @JvmStatic
        fun fromJson(json: String, baseUrl: String): Ad {
            val root = JSONObject(json)
            val base = URL(baseUrl)
            // An absolute value is kept as it is and a relative one is resolved, e.g. img/a.png
            // against a base whose path is /c/index.html becomes /c/img/a.png on the same host.
            fun url(value: String) = URL(base, value).toString()

            val assets = root.getJSONObject("assets").let { obj ->
                obj.keys().asSequence().associate { Scene.AssetKind.fromKey(it) to url(obj.getString(it)) }
            }
            // Tracking is optional and falls back to an empty map; its keys must be AdEventType
            // names written exactly, e.g. AD_CLICK, since valueOf throws on anything else.
            val tracking = root.optJSONObject("tracking")?.let { obj ->
                obj.keys().asSequence().associate { AdEventType.valueOf(it) to url(obj.getString(it)) }
            } ?: emptyMap()
            val scenes = root.getJSONObject("scenes")

            // skippable and close_delay default to false and 0 when absent; a missing end scene
            // becomes an empty layout with the store off, so end() never returns null.
            return Ad(
                clickUrl = url(root.getString("click_url")),
                skippable = root.optBoolean("skippable", false),
                closeDelay = root.optInt("close_delay", 0),
                scenes = Scene(
                    layout(scenes.getJSONObject("main")),
                    scenes.optJSONObject("end")?.let { layout(it) } ?: Scene.SceneLayout(emptyList(), false)
                ),
                assets = assets,
                trackingUrls = tracking
            )
        }

        /**
         * Each slot needs a kind, while a missing priority becomes 0; slots keep the JSON array's
         * order and are not sorted by priority.
         */
        private fun layout(obj: JSONObject): Scene.SceneLayout {
            val slots = obj.getJSONArray("slots")
            return Scene.SceneLayout(
                (0 until slots.length()).map { slots.getJSONObject(it) }.map {
                    Scene.SceneLayout.LayoutSlot(Scene.AssetKind.fromKey(it.getString("kind")), it.optInt("priority", 0))
                },
                obj.optBoolean("store_enabled", false)
            )
        }
    }
}
