/*
 * Callbacks through which AsyncInventoryParser reports each frame: heartbeat, inventory start or
 * stop, a decoded tag, or an error.
 */
package com.quaveno.helios_sdk.messages

import com.quaveno.helios_sdk.RFIDTag

interface AsyncInventoryParserDelegate {
	fun asyncInventoryParserDidReceiveHearbeatPacket()
	fun asyncInventoryParserDidReceiveStartAsyncInventory()
	fun asyncInventoryParserDidReceiveStopAsyncInventory()
	fun asyncInventoryParserDidReadTag(tag: RFIDTag)
	fun asyncInventoryParserDidEncounteredError(error: Throwable)
}
