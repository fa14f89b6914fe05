package com.quaveno.helios_sdk.showcase.views.miniprograms

import android.net.Uri
import com.quaveno.helios_sdk.showcase.viewmodel.FavoriteWebApp

/**
 * A single mini-program entry. Deep links are built by [deepLinkUri] and
 * parsed by [resolve], both using the `rfidreader://miniprogram` form.
 */
data class MiniProgram(
    val id: String,
    val name: String,
    val materialIcon: MiniProgramIcon,
    val iconUrl: String?,
    val url: String,
    val isBuiltIn: Boolean,
) {
    /** The `rfidreader://miniprogram` deep-link for this mini-program. */
    fun deepLinkUri(): String {
        // The id of a favorite is its start URL, so it is encoded like the url.
        val encodedId = Uri.encode(id)
        val encodedUrl = Uri.encode(url)
        val encodedName = Uri.encode(name)
        return "$DEEP_LINK_SCHEME://$DEEP_LINK_HOST?id=$encodedId&name=$encodedName&url=$encodedUrl"
    }

    /**
     * resolve matches against these same constants, so changing one changes both the links built
     * and the links accepted.
     */
    companion object {
        const val DEEP_LINK_SCHEME = "rfidreader"
        const val DEEP_LINK_HOST = "miniprogram"

        /** The built-in EZ Controller demo mini-program. */
        fun builtInDemo(): MiniProgram =
            MiniProgram(
                id = "builtin.ez-controller",
                name = "EZ Controller",
                materialIcon = MiniProgramIcon.Slider,
                iconUrl = null,
                url = "https://miniapp.example",
                isBuiltIn = true,
            )

        /**
         * Maps a [FavoriteWebApp] entry to a mini-program whose id is the
         * favorite's start URL. A blank icon URL falls back to the generic app
         * glyph. Returns `null` for an entry with a blank start URL, which
         * cannot be opened.
         */
        fun fromFavorite(favorite: FavoriteWebApp): MiniProgram? {
            if (favorite.startUrl.isBlank()) return null
            return MiniProgram(
                id = favorite.startUrl,
                name = favorite.name,
                materialIcon = MiniProgramIcon.AppDashed,
                iconUrl = favorite.iconUrl.takeUnless { it.isBlank() },
                url = favorite.startUrl,
                isBuiltIn = false,
            )
        }

        /**
         * Parses an incoming `rfidreader://miniprogram?...` deep-link (or an
         * https link whose path contains `miniprogram`) and resolves which
         * mini-program to open, or `null` when the link is not a recognized
         * mini-program link. Resolution order:
         *   1. A built-in id always opens the built-in demo.
         *   2. A favorited id (matching a current favorite's start URL) opens
         *      that favorite.
         *   3. Otherwise a non-blank http or https `url` query parameter opens a
         *      dynamic entry.
         */
        fun resolve(
            deepLink: Uri,
            favorites: List<FavoriteWebApp>,
        ): MiniProgram? {
            val scheme = deepLink.scheme?.lowercase()
            val isCustomScheme = scheme == DEEP_LINK_SCHEME && deepLink.host?.lowercase() == DEEP_LINK_HOST
            // Only https counts here, and contains accepts any path with the substring, e.g.
            // /apps/miniprograms.
            val isUniversalLink = scheme == "https" && deepLink.path?.contains(DEEP_LINK_HOST) == true
            if (!isCustomScheme && !isUniversalLink) return null

            val id = deepLink.getQueryParameter("id")
            val name = deepLink.getQueryParameter("name")
            val urlStr = deepLink.getQueryParameter("url")

            return when {
                // Built-in ids win over favorites, and both map to the one demo whose id is
                // builtin.ez-controller.
                id == "builtin.ez-controller" || id == "builtin.rfid-demo" -> builtInDemo()
                // A present id, even an empty one, takes this branch and never reaches the id-less
                // case below.
                id != null -> {
                    // A dynamic entry whose id matches a current favorite resolves
                    // to that favorite. An unknown id with no usable url returns
                    // null rather than opening a non-URL id.
                    val favorite = favorites.firstOrNull { it.startUrl == id }
                    when {
                        favorite != null -> fromFavorite(favorite)
                        // The link's own id is kept here rather than replaced by the url.
                        !urlStr.isNullOrBlank() && isWebUrl(urlStr) ->
                            MiniProgram(
                                id = id,
                                name = name ?: (Uri.parse(urlStr).host ?: "Mini Program"),
                                materialIcon = MiniProgramIcon.AppDashed,
                                iconUrl = null,
                                url = urlStr,
                                isBuiltIn = false,
                            )
                        else -> null
                    }
                }
                !urlStr.isNullOrBlank() && isWebUrl(urlStr) ->
                    MiniProgram(
                        id = urlStr,
                        name = name ?: (Uri.parse(urlStr).host ?: "Mini Program"),
                        materialIcon = MiniProgramIcon.AppDashed,
                        iconUrl = null,
                        url = urlStr,
                        isBuiltIn = false,
                    )
                else -> null
            }
        }

        private fun isWebUrl(url: String): Boolean {
            val scheme = Uri.parse(url).scheme?.lowercase()
            return scheme == "https" || scheme == "http"
        }
    }
}
