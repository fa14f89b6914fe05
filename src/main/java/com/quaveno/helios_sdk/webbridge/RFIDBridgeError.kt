/*
 * Exception type that carries its text as both message and bridgeMessage.
 */
package com.quaveno.helios_sdk.webbridge

class RFIDBridgeError(val bridgeMessage: String) : Exception(bridgeMessage)
