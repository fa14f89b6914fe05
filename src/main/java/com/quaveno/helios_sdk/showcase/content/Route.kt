package com.quaveno.helios_sdk.showcase.content

import com.quaveno.helios_sdk.showcase.views.miniprograms.MiniProgram
import com.quaveno.helios_sdk.showcase.views.settings.SettingsDestination

/**
 * 應用程序內可能的導航路由的密封類別。
 *
 * 此類別表示用戶可以在應用程序內導航的不同螢幕或視圖。
 * 每個路由都有對應的標題，以及可能的額外資料（例如在迷你程式執行畫面中的迷你程式物件）。
 *
 * @property title 路由的顯示標題。
 */
sealed class Route (val title: String)
{
    /**
     * 首頁路由，顯示連接 RFID 讀寫器的界面。
     */
    data object Home : Route("RFIDReaderConnect")

    /**
     * 裝置資訊畫面。
     */
    data object Device : Route("Device")

    /**
     * 幫助畫面。以顯示有關應用程序用法的說明和資訊。
     */
    data object Help : Route("Help")

    /**
     * 標籤清查畫面。
     */
    data object Inventory : Route("Inventory")

    /**
     * 位置畫面。
     */
    data object Location : Route("Location")

    /**
     * 單個迷你程式執行畫面的路由，包含配置好的迷你程式物件。
     *
     * @param program 此路由要執行的 [MiniProgram] 物件。
     */
    data class MiniProgramRun(val program: MiniProgram) : Route(program.name)

    /**
     * 迷你程式清單畫面。以顯示可用的迷你程式。
     */
    data object MiniPrograms : Route("Mini Programs")

    /**
     * 設定畫面。以允許用戶配置應用程序設定。
     */
    data object Settings : Route("Settings")

    /**
     * 設定畫面內特定子目的地的路由。
     *
     * @param destination 要顯示的 [SettingsDestination]。
     */
    data class SettingsDetail(val destination: SettingsDestination) : Route(destination.title)

    /**
     * 標籤記憶體畫面。
     */
    data object TagMemory : Route("Tag Memory")

    /**
     * 終端機畫面。
     */
    data object Terminal : Route("Terminal")
}
