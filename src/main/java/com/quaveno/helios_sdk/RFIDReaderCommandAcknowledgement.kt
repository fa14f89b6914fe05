/*
 * Wraps one command string as an immutable value with value equality.
 */
package com.quaveno.helios_sdk

data class RFIDReaderCommandAcknowledgement(val command : String)
