/*
 * Holds the reader settings screen's state as Compose-observable values in a ViewModel, so the
 * values outlive recomposition and any composable reading a property recomposes when it changes.
 * The properties cover region and per-antenna power, session and tag-report options, memory-access
 * parameters, inventory options, device and network settings, battery figures and reader identity.
 * The class has no methods and needs no call order; callers read and write the properties
 * directly.
 */
package com.quaveno.helios_sdk.showcase.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.quaveno.helios_sdk.RFIDReaderFeatureFlag
import com.quaveno.helios_sdk.RFIDReaderNotificationType
import com.quaveno.helios_sdk.RFIDReaderRFMode
import com.quaveno.helios_sdk.RFIDReaderRegion
import com.quaveno.helios_sdk.RFIDReaderSerialNumber
import com.quaveno.helios_sdk.RFIDReaderSession
import com.quaveno.helios_sdk.RFIDReaderTarget
import com.quaveno.helios_sdk.RFIDReaderVersion
import com.quaveno.helios_sdk.RFIDTagMemoryBank

class SettingsState : ViewModel() {
    /**
     * Starts empty, so a flag that has not been put reads as null rather than false.
     */
    val readerFeatureFlags = mutableStateMapOf<RFIDReaderFeatureFlag, Boolean>()
    var selectedRegion by mutableStateOf(RFIDReaderRegion.FCC)
    var maxAntennas by mutableStateOf(1)
    /**
     * Both antenna counts start at 1, and nothing here keeps antennas at or below maxAntennas.
     */
    var antennas by mutableStateOf(1)
    /**
     * Holds four entries, one per index 0 to 3, each starting at 3000.0; setting an element such
     * as readPowers[2] notifies observers because the list itself is observable.
     */
    val readPowers = mutableStateListOf(3000.0, 3000.0, 3000.0, 3000.0)
    val writePowers = mutableStateListOf(3000.0, 3000.0, 3000.0, 3000.0)
    
    // Session Settings
    var selectedSession by mutableStateOf(RFIDReaderSession.ONE)
    var selectedTarget by mutableStateOf(RFIDReaderTarget.A)
    /**
     * The Q mode is a plain string, so any check against it must match the exact text "Dynamic".
     */
    var selectedQMode by mutableStateOf("Dynamic")
    var selectedQ by mutableStateOf(5)
    var selectedRfMode by mutableStateOf(RFIDReaderRFMode.SEVEN)
    var returnReadCount by mutableStateOf(false)
    var returnRSSI by mutableStateOf(false)
    var returnAntennaID by mutableStateOf(false)
    var returnFrequency by mutableStateOf(false)
    var returnTimestamp by mutableStateOf(false)
    var returnPhaseValue by mutableStateOf(false)
    var returnDataLen by mutableStateOf(false)

    // Access Settings
    var memoryBank by mutableStateOf(RFIDTagMemoryBank.RESERVED)
    /**
     * The literal 5u infers UInt, while wordCount is declared UByte, limiting it to 0 to 255.
     */
    var readAddress by mutableStateOf(5u)
    var wordCount by mutableStateOf<UByte>(1u)

    // Inventory Settings
    var useAntennaAsUniqueID by mutableStateOf(true)
    var recordMaxRSSI by mutableStateOf(true)
    var useBankDataAsUniqueID by mutableStateOf(false)

    // Device Settings
    var alertMode by mutableStateOf(RFIDReaderNotificationType.LED)
    var networkSSID by mutableStateOf("")
    var networkPassword by mutableStateOf("")
    var isSaving by mutableStateOf(false)

    // Battery Information
    var batterySoc by mutableStateOf(0)
    var batterySoh by mutableStateOf(0)
    var batteryCycles by mutableStateOf(0)
    /**
     * The battery figures start at 0 alongside this false flag, so a 0 on its own is not a
     * reading.
     */
    var hasBatteryData by mutableStateOf(false)

    // Additional Info
    var name by mutableStateOf<String?>(null)
    var ipv4 by mutableStateOf<String?>(null)
    var mac by mutableStateOf<String?>(null)
    var serialNumber by mutableStateOf<RFIDReaderSerialNumber?>(null)
    var version by mutableStateOf<RFIDReaderVersion?>(null)
    var temperature by mutableStateOf<Int?>(null)
}
