/*
 * Publishes up to four launcher shortcuts, each opening a mini-program through a deep link into
 * this app. update gathers the built-in demo, if any, followed by the favorites that convert to
 * mini-programs, and keeps the first four. It then turns each one into a ShortcutInfo whose VIEW
 * intent carries the program's deep-link URI and is limited to this package. Each call replaces
 * the whole dynamic list, so shortcuts missing from the new list disappear.
 */
package com.quaveno.helios_sdk.showcase.core

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import androidx.core.content.ContextCompat
import com.quaveno.helios_sdk.showcase.viewmodel.FavoriteWebApp
import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgram

object QuickActionsManager {

    const val SHORTCUT_TYPE = "com.example.RFIDReaderConnectTest.miniprogram"

    /**
     * Rebuild the dynamic shortcut list.
     */
    fun update(context: Context, favorites: List<FavoriteWebApp>) {
        // Returns without change when the shortcut service is unavailable.
        val manager = ContextCompat.getSystemService(context, ShortcutManager::class.java) ?: return

        // Favorites that fromFavorite maps to null are dropped before the limit of four applies,
        // and ids take the form miniprogram: plus the program id.
        val shortcuts = buildList {
            // Built-in demo first, when available.
            val demo = MiniProgram.builtInDemo()
            // With a demo only three favorites fit; for example, a demo and five favorites yield
            // the demo and the first three favorites.
            if (demo != null) add(demo)

            // Favorites as mini-programs.
            addAll(favorites.mapNotNull { MiniProgram.fromFavorite(it) })
        }.take(4)
            .map { program ->
                ShortcutInfo.Builder(context, "miniprogram:${program.id}")
                    .setShortLabel(program.name)
                    .setLongLabel(program.name)
                    .setIcon(Icon.createWithResource(context, android.R.drawable.ic_menu_view))
                    .setIntent(
                        Intent(Intent.ACTION_VIEW, Uri.parse(program.deepLinkUri()))
                            .setPackage(context.packageName)
                    )
                    .build()
            }

        // setDynamicShortcuts may throw IllegalStateException; it is ignored.
        try {
            // An empty list removes every dynamic shortcut this app had published.
            manager.dynamicShortcuts = shortcuts
        } catch (_: IllegalStateException) {
        }
    }
}
