package com.quaveno.helios_sdk.showcase.content

/**
 * 應用程序可能的導航目標的密封類別。
 */
sealed class Destination
{
    /**
     * 裝置資訊畫面的目標。
     */
    data object Device : Destination()

    /**
     * 幫助畫面的目標。
     */
    data object Help : Destination()

    /**
     * 標籤清查畫面的目標。
     */
    data object Inventory : Destination()

    /**
     * 位置畫面的目標。
     */
    data object Location : Destination()

    /**
     * 迷你程式清單畫面的目標。
     */
    data object MiniPrograms : Destination()

    /**
     * 設定畫面的目標。
     */
    data object Settings : Destination()

    /**
     * 標籤記憶體畫面的目標。
     */
    data object TagMemory : Destination()

    /**
     * 終端機畫面的目標。
     */
    data object Terminal : Destination()

    /**
     * 開始執行收藏的迷你程式的目標。
     *
     * @property startUrl 迷你程式的起始 URL。
     */
    data class LaunchFavorite(val startUrl: String) : Destination()
}
