package com.quaveno.helios_sdk

/**
 * RFID Reader protocol interface for Android
 */
interface RFIDReaderProtocol {
    /**
     * Connect to the reader
     */
    fun connect()

    /**
     * Disconnect from the reader
     */
    fun disconnect()

    /**
     * @param version - version to update the reader to
     */
    fun performOTA(version: String)

    // SYS
    /**
     * Reboot the reader
     */
    fun reboot()
    /**
     * Factory Reset the reader
     */
    fun factoryReset()
    /**
     * BLE Version
     */
    fun getVersion()
    /**
     * Boot firmware - firmware used is determined by Comm Mode
     */
    fun bootFirmware()
    /**
     * Hardware Revision
     */
    fun getHWVersion()
    /**
     * Hardware Serial Number
     */
    fun getHWSerialNumber()
    /**
     * sets a device name that is stored in flash memory
     */
    fun setDeviceName(deviceName: String)
    /**
     * Friendly Device Name
     */
    fun getDeviceName()

    /**
     * Serial number from barcode on back
     */
    fun getSerialNumber()

    // TLV
    /**
     * Features Flags
     */
    fun getFeatureFlags()
    /**
     * Like the other getters in this interface, returns Unit rather than the flag's value.
     */
    fun getFeatureFlag(featureFlag: RFIDReaderFeatureFlag)
    fun setFeatureFlag(
        featureFlag: RFIDReaderFeatureFlag,
        enabled: Boolean
    )
    /**
     * A separate call from setFeatureFlag; there is no enabled argument here.
     */
    fun clearFeatureFlagOverride(featureFlag: RFIDReaderFeatureFlag)
    /**
     * Region for which the reader is using one of the applicable transmit and receive frequencies. Factory default Region = China1. Must be set by the user.
     */
    fun setRegion(region: RFIDReaderRegion, permanent: Boolean? = null)
    /**
     * Returns Unit; the region is not handed back by this call.
     */
    fun getRegion()
    /**
     * Enable RF Mode used for transmitting or receiving
     */
    fun setRFMode(mode: RFIDReaderRFMode, permanent: Boolean? = null)
    fun getRFMode()

    /**
     * PC Word used to define singulation parameter
     */
    fun setSession(session: RFIDReaderSession, permanent: Boolean? = null)

    fun getSession()

    /**
     * PC Word used to define singulation parameter
     */
    fun setTarget(target: RFIDReaderTarget, permanent: Boolean? = null)

    fun getTarget()

    /**
     * set Q value for fixed q mode.
     * Tag powers up, sends one slit count and gets singulated to complete the inventory. This will likely reduce the number of tags inventoried in a short period of time for a given antenna port. Ex 4 antenna ports, you may only get 4 tags in 100ms because the tag should not respond to further commands unless it receives a reset from a different on-time in the session. The application will need to look at the session 0 setting and to adjust the toggle bit accordingly
     */
    fun setQ(q: RFIDReaderQ?, permanent: Boolean? = null)

    fun getQ()
    /**
     * Set antenna port
     */
    fun setAntennaPort(antennaPorts: List<RFIDReaderAntennaPort>, permanent: Boolean? = null)
    fun getAntennaPort()
    /**
     * Reader model
     */
    fun getModel()
    fun getTemperature()
    fun getBatterySoc()
    fun getBatterySoh()
    fun getBatteryCycles()
    fun getFreqHopping()
    fun setFreqHopping(region: RFIDReaderRegion)
    /**
     * Comm Mode defines which service the reader is running along with the corresponding baud rate.
     */
    fun setCommMode(commMode: RFIDReaderCommMode)

    fun getCommMode()

    /**
     * The MAC Address is the 6 bytes used to uniquely identify the device in BLE and Wi-Fi interfaces.
     */
    fun getMac()

    // WIFI
    fun setNetworkSSID(ssid: String)
    fun getNetworkSSID()
    fun setNetworkPassword(password: String)
    fun getNetworkPassword()
    fun getIPv4()

    // Gen2
    fun getTagBuffer()
    /**
     * Every argument defaults to null, so callers pass only the options they need.
     */
    fun startAsyncInventory(
        powerSave: Boolean? = null,
        metadata: List<RFIDReaderTagMetadata>? = null,
        password: UInt? = null,
        tsFlag: RFIDReaderTagSingulationFlag? = null,
        tsData: RFIDReaderTagSingulationData? = null,
        memoryBank: RFIDTagMemoryBank? = null,
        readAddress: UInt? = null,
        wordCount: UByte? = null
    )
    fun stopAsyncInventory()
    fun startEXAsyncInventory(metadata: List<RFIDReaderTagMetadata>? = null)
    fun stopEXAsyncInventory()
    fun startSyncInventory()
    /**
     * timeout is a UShort, so it cannot exceed 65535.
     */
    fun singleTagInventory(
        timeout: UShort,
        metadata: List<RFIDReaderTagMetadata>? = null,
        tagSingulationFlag: RFIDReaderTagSingulationFlag? = null,
        tagSingulationData: RFIDReaderTagSingulationData? = null
    )
    /**
     * The only read call here that returns a value, the RFIDTag. memoryBank, readAddress and
     * wordCount have no default. wordCount is a UByte, so at most 255 words per call.
     */
    fun readTagMemoryBank(
        timeout: UShort,
        tagSingulationFlag: RFIDReaderTagSingulationFlag? = null,
        metadata: List<RFIDReaderTagMetadata>? = null,
        memoryBank: RFIDTagMemoryBank,
        readAddress: UInt,
        wordCount: UByte,
        password: UInt? = null,
        tagSingulationData: RFIDReaderTagSingulationData? = null
    ): RFIDTag?
    /**
     * @param data - Tag data to write
     */
    fun writeTag(data: ByteArray)
    /**
     * @param tagEPC - EPC to write
     */
    fun writeTagEPC(
        tagEPC: ByteArray,
        timeout: UShort,
        password: UInt? = null,
        tagSingulationFlag: RFIDReaderTagSingulationFlag? = null,
        tagSingulationData: RFIDReaderTagSingulationData? = null
    )
    fun lockTag()
    fun killTag()

    // NOTIFICATIONS
    fun getAlertNotification()
    fun setAlertNotification(notificationType: RFIDReaderNotificationType)
    fun getReaderConfiguration(readerConfiguration: RFIDReaderConfiguration)
    /**
     * The enable argument switches the given configuration on or off. The getter takes the
     * configuration to query.
     */
    fun setReaderConfiguration(readerConfiguration: RFIDReaderConfiguration, enable: Boolean)

    // RAW
    fun sendRawCmd(cmd: ByteArray, calculateCRC: Boolean)
}
