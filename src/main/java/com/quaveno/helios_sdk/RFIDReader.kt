/*
 * Drives one RFID reader over BLE, Wi-Fi or USB: the public command methods build byte frames
 * through Messenger and hand them to the transport, and replies come back through the
 * TransportDelegate callbacks. Received bytes are appended to a buffer on a dedicated parsing
 * thread, cut into frames, decoded and CRC-checked, then routed to the streaming OTA observer, the
 * command parsers or the asynchronous inventory parser. Every delegate callback is posted to the
 * main looper. Scanning state lives in isScanning, which is set by send completions, parser events
 * and a delayed stop check. At most one streaming OTA client is held at a time, guarded by the
 * reader's own monitor.
 */
package com.quaveno.helios_sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.quaveno.helios_sdk.constants.ASYNCHRONOUS_INVENTORY
import com.quaveno.helios_sdk.constants.commandCodeToName
import com.quaveno.helios_sdk.messages.AsyncInventoryParser
import com.quaveno.helios_sdk.messages.AsyncInventoryParserDelegate
import com.quaveno.helios_sdk.messages.Messenger
import com.quaveno.helios_sdk.messages.messageParser
import com.quaveno.helios_sdk.messages.moduleMessageParser
import com.quaveno.helios_sdk.streamingota.StreamingOTAClient
import com.quaveno.helios_sdk.streamingota.StreamingOTAClientDelegate
import com.quaveno.helios_sdk.streamingota.StreamingOTAError
import com.quaveno.helios_sdk.transport.BLETransport
import com.quaveno.helios_sdk.transport.TransportDelegate
import com.quaveno.helios_sdk.transport.TransportProtocol
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.transport.USBTransport
import com.quaveno.helios_sdk.transport.WiFiTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Coordinates transport, parsing, and delegate dispatch for a single connected reader.
 */
class RFIDReader(
    model: RFIDReaderModel,
    val name: String? = null,
    transport: TransportType,
    delegate: RFIDReaderDelegate
) : RFIDReaderProtocol, TransportDelegate, AsyncInventoryParserDelegate {
    private val tag = "[RFIDReader]"
    var delegate: RFIDReaderDelegate = delegate
    val transportType: TransportType
    private val transport: TransportProtocol
    /**
     * Bytes received but not yet consumed as whole frames; each complete frame is cut from the
     * front, and a partial frame stays here until more data arrives.
     */
    private var buffer = byteArrayOf()
    /**
     * A single background looper thread, started at construction, serialises all parsing; every
     * read and write of buffer goes through parsingHandler.
     */
    private val parsingThread: HandlerThread = HandlerThread("rfid-parsing").apply { start() }
    private val parsingHandler = Handler(parsingThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Re-entry guard for processBuffer: a nested call while a pass is running returns at once, and
     * the finally block resets the flag even when a frame throws.
     */
    @Volatile
    private var isProcessingBuffer: Boolean = false

    private companion object {
        /** Streaming OTA data header length. */
        const val STREAMING_OTA_DATA_HEADER_LENGTH = 7
    }
    var isConnected: Boolean = false
        private set
    var model: RFIDReaderModel
        private set
    /**
     * Written from send completions, async inventory parser events, the delayed stop check and
     * disconnect; the paths that test it first use it to keep start and stop callbacks from
     * repeating.
     */
    var isScanning: Boolean = false
        private set

    /**
     * The streaming OTA client in progress, or null; it is read and written only inside
     * synchronized(this).
     */
    private var activeStreamingOTAClient: StreamingOTAClient? = null
    /**
     * When set, header-0x00 frames whose command is in the streaming OTA range go here as command,
     * status code and payload instead of to the normal parsers.
     */
    internal var streamingOTAFrameObserver: ((Int, UShort, ByteArray) -> Unit)? = null
    /**
     * Told of transport errors and disconnects so a streaming OTA in progress can fail; it is
     * called before the delegate hears of them.
     */
    internal var streamingOTAErrorObserver: ((Throwable) -> Unit)? = null

    /**
     * SupervisorJob keeps one failed launched job, such as a stop check or the ready sequence,
     * from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /** The delayed stop check of the last stop request; a new start cancels it. */
    private var stopCheck: Job? = null
    /**
     * Receives header-0xFF asynchronous inventory frames and calls back into this reader through
     * the AsyncInventoryParserDelegate methods.
     */
    private val asyncInventoryParser: AsyncInventoryParser = AsyncInventoryParser(this)

    init {
        // Kept as the expected model; a parsed model reply that differs from it makes the reader
        // disconnect.
        this.model = model
        this.transportType = transport
        // Each TransportType variant builds its own transport with this reader as delegate, so
        // connection events and every received byte come back through the TransportDelegate
        // methods below.
        this.transport = when (transport) {
            is TransportType.Ble -> BLETransport(
                context = transport.context,
                identifier = transport.identifier,
                timeoutMs = transport.connectionTimeout,
                maxRetries = transport.maxRetries,
                retryInterval = transport.retryInterval,
                delegate = this,
                debug = transport.debug
            )
            is TransportType.WiFi -> WiFiTransport(
                host = transport.host,
                httpPort = transport.httpPort,
                tcpPort = transport.tcpPort,
                udpPort = transport.udpPort,
                transportMode = transport.mode,
                maxRetries = transport.maxRetries,
                retryInterval = transport.retryInterval,
                delegate = this,
                debug = transport.debug,
                context = transport.context
            )
            is TransportType.Usb -> USBTransport(
                context = transport.context,
                device = transport.device,
                portName = transport.portName,
                delegate = this,
                debug = transport.debug
            )
        }
    }

    /**
     * Filled in from a parsed reply map whose first key is serial_number; it stays null until such
     * a reply arrives.
     */
    var serialNumber: String? = null
        private set

    /**
     * Filled in from a parsed reply map whose first key is version; it stays null until such a
     * reply arrives.
     */
    var version: String? = null
        private set

    /**
     * Connection is asynchronous: isConnected only turns true in transportDidConnect.
     */
    override fun connect() {
        transport.connect()
    }

    override fun disconnect() {
        transport.disconnect()
    }

    /**
     * Getters like this one only send the request; the answer arrives later through
     * rfidReaderDidReceiveMessage.
     */
    override fun getCommMode() {
        sendData(Messenger.getCommMode)
    }

    override fun setCommMode(commMode: RFIDReaderCommMode) {
        sendData(Messenger.setCommMode(commMode))
    }

    override fun getNetworkSSID() {
        sendData(Messenger.getNetworkSSID)
    }

    override fun setNetworkSSID(ssid: String) {
        sendData(Messenger.setNetworkSSID(ssid))
    }

    override fun getNetworkPassword() {
        sendData(Messenger.getNetworkPassword)
    }

    override fun setNetworkPassword(password: String) {
        sendData(Messenger.setNetworkPassword(password))
    }

    override fun getAlertNotification() {
        sendData(Messenger.getAlertNotificationType)
    }

    override fun setAlertNotification(notificationType: RFIDReaderNotificationType) {
        sendData(Messenger.setAlertNotificationType(notificationType))
    }

    override fun getVersion() {
        sendData(Messenger.getVersion)
    }

    override fun getSerialNumber() {
        sendData(Messenger.getSerialNumber)
    }

    override fun getDeviceName() {
        sendData(Messenger.getDeviceName)
    }

    override fun setDeviceName(deviceName: String) {
        sendData(Messenger.setDeviceName(deviceName))
    }

    override fun getModel() {
        sendData(Messenger.getModel)
    }

    override fun getIPv4() {
        sendData(Messenger.getIPv4)
    }

    override fun getMac() {
        sendData(Messenger.getMac)
    }

    override fun getBatterySoc() {
        sendData(Messenger.getBatterySoc)
    }

    override fun getBatterySoh() {
        sendData(Messenger.getBatterySoh)
    }

    override fun getBatteryCycles() {
        sendData(Messenger.getBatteryCycles)
    }

    override fun factoryReset() {
        sendData(Messenger.performFactoryReset)
    }

    override fun reboot() {
        sendData(Messenger.performReboot)
    }

    override fun getFeatureFlags() {
        sendData(Messenger.getFeatureFlags)
    }

    override fun getFeatureFlag(featureFlag: RFIDReaderFeatureFlag) {
        sendData(Messenger.getFeatureFlag(featureFlag))
    }

    override fun setFeatureFlag(featureFlag: RFIDReaderFeatureFlag, enabled: Boolean) {
        sendData(Messenger.setFeatureFlag(featureFlag, enabled))
    }

    override fun clearFeatureFlagOverride(featureFlag: RFIDReaderFeatureFlag) {
        sendData(Messenger.clearFeatureFlagOverride(featureFlag))
    }

    /**
     * Bypasses Messenger because the streaming OTA client passes ready-built frames; completion
     * reports the transport's send result.
     */
    internal fun sendStreamingOTAFrame(data: ByteArray, completion: ((Throwable?) -> Unit)? = null) {
        sendData(data, completion)
    }

    /**
     * Returns null when the transport reports no maximum write length; otherwise it subtracts the
     * 7-byte streaming OTA header and clamps at zero, so 244 gives 237 and 5 gives 0.
     */
    internal fun getStreamingOTAMaxChunkLength(): Int? {
        return transport.maximumWriteValueLength?.let {
            maxOf(it - STREAMING_OTA_DATA_HEADER_LENGTH, 0)
        }
    }

    /**
     * Compares by identity, so a finished client cannot clear a newer client that has since taken
     * the slot.
     */
    internal fun clearStreamingOTAClient(client: StreamingOTAClient) {
        synchronized(this) {
            if (activeStreamingOTAClient === client) {
                activeStreamingOTAClient = null
            }
        }
    }

    override fun performOTA(version: String) {
        sendData(Messenger.performOTA(version))
    }

    /**
     * Starts a streaming OTA update and returns its client immediately.
     */
    fun performStreamingOTA(
        imageData: ByteArray,
        sha256: ByteArray? = null,
        version: String,
        delegate: StreamingOTAClientDelegate
    ): StreamingOTAClient {
        // The client is built before the check so a rejected call can still return it, with the
        // failure already reported to the given delegate.
        val client = StreamingOTAClient(this)
        // The check and the claim happen under one lock, so two concurrent calls cannot both
        // start.
        synchronized(this) {
            if (activeStreamingOTAClient != null) {
                client.reportStartFailure(StreamingOTAError.AlreadyInProgress, delegate)
                return client
            }
            activeStreamingOTAClient = client
        }

        // Started outside the lock; when no digest is passed, one is computed from imageData with
        // StreamingOTAClient.sha256.
        client.start(
            imageData = imageData,
            sha256 = sha256 ?: StreamingOTAClient.sha256(imageData),
            version = version,
            delegate = delegate
        )
        return client
    }

    override fun sendRawCmd(cmd: ByteArray, calculateCRC: Boolean) {
        sendData(Messenger.sendRawCmd(cmd, calculateCRC))
    }

    override fun getHWVersion() {
        sendData(Messenger.getHWVersion())
    }

    override fun getHWSerialNumber() {
        sendData(Messenger.getHWSerialNumber())
    }

    override fun bootFirmware() {
        sendData(Messenger.bootFirmware())
    }

    override fun singleTagInventory(
        timeout: UShort,
        metadata: List<RFIDReaderTagMetadata>?,
        tagSingulationFlag: RFIDReaderTagSingulationFlag?,
        tagSingulationData: RFIDReaderTagSingulationData?
    ) {
        sendData(Messenger.singleTagInventory(
            timeout = timeout,
            metadata = metadata,
            tsFlag = tagSingulationFlag,
            tsData = tagSingulationData
        ))
    }

    /**
     * Sends nothing and only reports an Unimplemented error on the main thread.
     */
    override fun startSyncInventory() {
        dispatchMain { delegate.rfidReaderDidEncounteredError(RFIDReaderError.Unimplemented("startSyncInventory is not implemented")) }
    }

    override fun getTagBuffer() {
        dispatchMain { delegate.rfidReaderDidEncounteredError(RFIDReaderError.Unimplemented("getTagBuffer is not implemented")) }
    }

    override fun startAsyncInventory(
        powerSave: Boolean?,
        metadata: List<RFIDReaderTagMetadata>?,
        password: UInt?,
        tsFlag: RFIDReaderTagSingulationFlag?,
        tsData: RFIDReaderTagSingulationData?,
        memoryBank: RFIDTagMemoryBank?,
        readAddress: UInt?,
        wordCount: UByte?
    ) {
        // Cancelling a pending stop check from an earlier stop keeps it from clearing isScanning,
        // and raising a stop callback, during the scan being started now.
        stopCheck?.cancel()
        sendData(Messenger.startAsyncInventory(
            powerSave = powerSave,
            metadata = metadata,
            password = password,
            tsFlag = tsFlag,
            tsData = tsData,
            memoryBank = memoryBank,
            readAddress = readAddress,
            wordCount = wordCount
        ), completion = { error ->
            if (error == null && !isScanning) {
                // Set only after a send with no error, and only if the parser's start event or a
                // heartbeat has not already set it, so the start callback fires once.
                isScanning = true
                dispatchMain { delegate.rfidReaderDidStartScanning() }
            }
        })
    }

    override fun stopAsyncInventory() {
        sendData(Messenger.stopAsyncInventory())
        // The stop command alone does not clear isScanning; the scheduled check clears it if the
        // reader's stop event never arrives.
        scheduleStopCheck()
    }

    /**
     * Runs on the coroutine scope, and the job is kept in stopCheck so a later start can cancel
     * it.
     */
    private fun scheduleStopCheck() {
        stopCheck = scope.launch {
            // After delay(1.5), the flag is cleared only if the parser's stop event has not
            // already done so, so the stop callback fires once. The check runs on the parsing
            // thread, where that event is handled.
            delay(1.5)
            parsingHandler.post {
                if (isScanning) {
                    isScanning = false
                    dispatchMain { delegate.rfidReaderDidStopScanning() }
                }
            }
        }
    }

    /**
     * Same start handling as startAsyncInventory: the pending stop check is cancelled first, and
     * isScanning is set from the send completion.
     */
    override fun startEXAsyncInventory(metadata: List<RFIDReaderTagMetadata>?) {
        stopCheck?.cancel()
        sendData(Messenger.startEXAsyncInventory(metadata), completion = { error ->
            if (error == null && !isScanning) {
                isScanning = true
                dispatchMain { delegate.rfidReaderDidStartScanning() }
            }
        })
    }

    override fun stopEXAsyncInventory() {
        sendData(Messenger.stopEXAsyncInventory())
        scheduleStopCheck()
    }

    override fun writeTagEPC(
        tagEPC: ByteArray,
        timeout: UShort,
        password: UInt?,
        tagSingulationFlag: RFIDReaderTagSingulationFlag?,
        tagSingulationData: RFIDReaderTagSingulationData?
    ) {
        sendData(Messenger.writeTagEPC(
            tagEPC = tagEPC,
            timeout = timeout,
            password = password,
            tsFlag = tagSingulationFlag,
            tsData = tagSingulationData
        ))
    }

    /**
     * Shortcut that writes data at address 0 of the USER bank with a timeout of 1000 and no
     * password or singulation.
     */
    override fun writeTag(data: ByteArray) {
        writeTagMemoryBank(1000u, RFIDTagMemoryBank.USER, 0u, data)
    }

    /**
     * Writes data to a selected tag memory bank.
     */
    fun writeTagMemoryBank(
        timeout: UShort,
        memoryBank: RFIDTagMemoryBank,
        writeAddress: UInt,
        data: ByteArray,
        password: UInt? = null,
        tagSingulationFlag: RFIDReaderTagSingulationFlag? = null,
        tagSingulationData: RFIDReaderTagSingulationData? = null
    ) {
        // Arguments are passed by name, so their order differing from this method's signature does
        // not matter.
        sendData(Messenger.writeTag(
            timeout = timeout,
            tsFlag = tagSingulationFlag,
            writeAddress = writeAddress,
            writeMemoryBank = memoryBank,
            password = password,
            tsData = tagSingulationData,
            writeData = data
        ))
    }

    override fun lockTag() {
        dispatchMain { delegate.rfidReaderDidEncounteredError(RFIDReaderError.Unimplemented("lockTag is not implemented")) }
    }

    override fun killTag() {
        dispatchMain { delegate.rfidReaderDidEncounteredError(RFIDReaderError.Unimplemented("killTag is not implemented")) }
    }

    override fun readTagMemoryBank(
        timeout: UShort,
        tagSingulationFlag: RFIDReaderTagSingulationFlag?,
        metadata: List<RFIDReaderTagMetadata>?,
        memoryBank: RFIDTagMemoryBank,
        readAddress: UInt,
        wordCount: UByte,
        password: UInt?,
        tagSingulationData: RFIDReaderTagSingulationData?
    ): RFIDTag? {
        sendData(Messenger.readTagMemoryBank(
            timeout = timeout,
            tsFlag = tagSingulationFlag,
            metadata = metadata,
            memoryBank = memoryBank,
            readAddress = readAddress,
            wordCount = wordCount.toByte(),
            password = password,
            tsData = tagSingulationData
        ))
        // Always null here; any tag data in the reply reaches the app through the delegate once
        // the reply frame is parsed.
        return null
    }

    override fun getAntennaPort() {
        sendData(Messenger.getAntennaPorts())
    }

    override fun setAntennaPort(antennaPorts: List<RFIDReaderAntennaPort>, permanent: Boolean?) {
        sendData(Messenger.setAntennaPorts(antennaPorts))
    }

    override fun getFreqHopping() {
        sendData(Messenger.getFreqHopping())
    }

    override fun setFreqHopping(region: RFIDReaderRegion) {
        // A region missing from frequencyTable sends an empty frequency list rather than failing.
        val frequencies = frequencyTable[region]
        sendData(Messenger.setFreqHopping(frequencies ?: intArrayOf()))
    }

    override fun getRegion() {
        sendData(Messenger.getRegion())
    }

    override fun setRegion(region: RFIDReaderRegion, permanent: Boolean?) {
        sendData(Messenger.setRegion(region))
    }

    override fun getTemperature() {
        sendData(Messenger.getTemperature())
    }

    override fun getReaderConfiguration(readerConfiguration: RFIDReaderConfiguration) {
        sendData(Messenger.getReaderConfiguration(readerConfiguration))
    }

    override fun setReaderConfiguration(readerConfiguration: RFIDReaderConfiguration, enable: Boolean) {
        sendData(Messenger.setReaderConfiguration(readerConfiguration, enable))
    }

    override fun getSession() {
        sendData(Messenger.getSession())
    }

    override fun setSession(session: RFIDReaderSession, permanent: Boolean?) {
        sendData(Messenger.setSession(session))
    }

    override fun getTarget() {
        sendData(Messenger.getTarget())
    }

    override fun setTarget(target: RFIDReaderTarget, permanent: Boolean?) {
        sendData(Messenger.setTarget(target))
    }

    override fun getRFMode() {
        sendData(Messenger.getRFMode())
    }

    override fun setRFMode(mode: RFIDReaderRFMode, permanent: Boolean?) {
        sendData(Messenger.setRFMode(mode))
    }

    override fun getQ() {
        sendData(Messenger.getQ())
    }

    override fun setQ(q: RFIDReaderQ?, permanent: Boolean?) {
        sendData(Messenger.setQ(q))
    }

    /**
     * Only exceptions the transport throws synchronously are caught here; they go both to
     * completion and, on the main thread, to the delegate. Errors the transport later reports
     * through completion are not forwarded to the delegate by this method.
     */
    private fun sendData(data: ByteArray, completion: ((Throwable?) -> Unit)? = null) {
        try {
            transport.sendData(data, completion = completion)
        } catch (error: Throwable) {
            completion?.invoke(error)
            dispatchMain { delegate.rfidReaderDidEncounteredError(error) }
        }
    }

    /**
     * Every delegate call in this class goes through here, so the delegate always runs on the main
     * looper, in posting order.
     */
    private fun dispatchMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /* TransportDelegate methods */
    override fun transportDidConnect() {
        // Set before the callback is posted, so the delegate already sees isConnected as true.
        isConnected = true
        dispatchMain { delegate.rfidReaderDidConnect() }

    }

    override fun transportDidBecomeReady() {
        // Queries version, model, serial number, hardware version and hardware serial one by one
        // with short delays between sends, then reports ready. The ready callback follows the
        // sends, not the replies, so serialNumber and version may still be null when it fires.
        scope.launch {
            delay(0.2)
            getVersion()
            delay(0.1)
            getModel()
            delay(0.1)
            getSerialNumber()
            delay(0.01)
            getHWVersion()
            delay(0.01)
            getHWSerialNumber()
            delay(0.01)

            dispatchMain { delegate.rfidReaderDidBecomeReady() }
        }
    }


    override fun transportDidDisconnect() {
        isConnected = false
        // A disconnect clears scanning without a stop callback, and drops any half-received frame.
        // Any streaming OTA in progress is failed through the error observer before the delegate
        // hears of the disconnect.
        isScanning = false
        // Posted to the parsing thread, so the clear runs after any data already queued there and
        // never in the middle of a parsing pass.
        parsingHandler.post { buffer = byteArrayOf() }
        streamingOTAErrorObserver?.invoke(
            RFIDReaderError.TransportNotReady("Transport disconnected during streaming OTA.")
        )
        dispatchMain { delegate.rfidReaderDidDisconnect() }
    }

    override fun transportDidWriteMessage() {

    }

    override fun transportDidReceiveMessage(data: ByteArray) {
        // An empty chunk is only logged; a non-empty one is forwarded raw to the delegate before
        // it is appended and parsed.
        parsingHandler.post {
            if (data.isEmpty()) {
                Log.w(tag, "Transport: Received invalid data")
            } else {
                dispatchMain { delegate.rfidReaderDidReceiveRawData(data) }
                buffer = buffer + data
                processBuffer()
            }
        }

    }

    override fun transportDidEncounteredError(error: Throwable) {
        // The OTA observer hears of the error first, then the delegate.
        streamingOTAErrorObserver?.invoke(error)
        dispatchMain { delegate.rfidReaderDidEncounteredError(error) }
    }

    /**
     * Byte 0 must be 0x00 or 0xFF, byte 1 is a key that decodes the length in byte 2, and a 0xFF
     * frame carries two CRC bytes after its body. Anything failing the header or CRC check loses
     * one byte, and the scan resumes at the next byte, so the stream resynchronises on its own.
     */
    private fun processBuffer() {
        if (isProcessingBuffer) {
            return
        }

        isProcessingBuffer = true
        try {
            // Six bytes is the shortest possible frame: a header-0x00 frame with a data length of
            // zero.
            while (buffer.size >= 6) {
            val header = buffer[0].toInt() and 0xFF

            if (header != 0 && header != 0xFF) {
                // Not a frame start, so one byte is dropped and the next is tried.
                buffer = buffer.copyOfRange(1, buffer.size)
                continue
            }

            val key = buffer[1].toInt() and 0xFF
            val dataLen = CommandCipher.decryptByte(buffer[2], key).toInt() and 0xFF
            val crcLength = if (header == 0xFF) 2 else 0
            // Worked example: a 0xFF frame with dataLen 4 needs 4 + 6 + 2 = 12 bytes; a 0x00 frame
            // with the same length needs 10.
            val totalMessageLength = dataLen + 6 + crcLength

            if (buffer.size >= totalMessageLength) {
                val wireFrame = buffer.copyOfRange(0, totalMessageLength)
                val decodedFrame = CommandCipher.decryptResponse(wireFrame)
                // Takes the first dataLen + 5 decoded bytes; for dataLen 4 that is bytes 0 to 8,
                // so a 0xFF frame's CRC sits in bytes 9 and 10.
                var frameBuffer = decodedFrame.copyOfRange(0, dataLen + 5)

                if (header == 0xFF) {
                    // The CRC is read big-endian, high byte first, and compared with calcCRC over
                    // the frame bytes before it.
                    val receivedCRC = (((decodedFrame[dataLen + 5].toInt() and 0xFF) shl 8) or (decodedFrame[dataLen + 6].toInt() and 0xFF)).toUShort()
                    val calculatedCRC = calcCRC(frameBuffer)

                    if (receivedCRC == calculatedCRC) {
                        frameBuffer += byteArrayOf(decodedFrame[dataLen + 5], decodedFrame[dataLen + 6])
                    } else {
                        Log.w(tag, "CRC mismatch. FrameBuffer: ${dataAsHex(frameBuffer)} Received: ${"%04X".format(receivedCRC.toInt())}, Calculated: ${"%04X".format(calculatedCRC.toInt())}. Skipping byte.")
                        buffer = buffer.copyOfRange(1, buffer.size)
                        continue
                    }
                } else {
                    // Header-0x00 frames carry no CRC, so two zero bytes are appended and every
                    // frame handed on ends with two trailing bytes; for dataLen 4 that gives 11
                    // bytes either way.
                    frameBuffer += byteArrayOf(0, 0)
                }

                // A parse failure drops only this frame and reports it; the loop still moves past
                // the frame and goes on.
                try {
                    processFrameBuffer(frameBuffer)
                } catch (error: Throwable) {
                    Log.e(tag, "Failed to parse command frame; dropping the malformed frame.", error)
                    dispatchMain { delegate.rfidReaderDidEncounteredError(error) }
                }
                // Consumes exactly the wire frame, which leaves the next frame's bytes at the
                // front.
                buffer = buffer.copyOfRange(totalMessageLength, buffer.size)
            } else {
                Log.d(tag, "Waiting for more data. Buffer length: ${buffer.size}, Required: $totalMessageLength")
                // A partial frame stays in buffer, and the next received chunk starts a new pass.
                break
            }
            }
        } finally {
            isProcessingBuffer = false
        }
    }


    /**
     * Routes one checked frame by its header and command byte; the status code is bytes 3 and 4,
     * read big-endian.
     */
    private fun processFrameBuffer(frameBuffer: ByteArray) {
        val header = frameBuffer[0].toInt() and 0xFF
        val cmd = frameBuffer[2].toUByte()
        val statusCode = (((frameBuffer[3].toInt() and 0xFF) shl 8) or (frameBuffer[4].toInt() and 0xFF)).toUShort()

        // Streaming OTA replies are intercepted only while an observer is set; without one they
        // fall through to messageParser.
        if (
            header == 0x00 &&
            cmd.toInt() in Messenger.STREAMING_OTA_CMD_BEGIN..Messenger.STREAMING_OTA_CMD_ABORT &&
            streamingOTAFrameObserver != null
        ) {
            val payloadLength = frameBuffer[1].toInt() and 0xFF
            // The payload length comes from byte 1 and the payload starts at byte 5; a zero
            // length, or a frame too short for that length, yields an empty payload.
            val payload = if (payloadLength > 0 && frameBuffer.size >= payloadLength + 5) {
                frameBuffer.copyOfRange(5, payloadLength + 5)
            } else {
                ByteArray(0)
            }
            streamingOTAFrameObserver?.invoke(cmd.toInt(), statusCode, payload)
            return
        }

        if (header == 0x00) {
            val parser = messageParser[cmd]
            if (parser != null) {
                val data = parser(frameBuffer)
                if (data != null) {
                    // The model check and the serialNumber and version updates run on the main
                    // thread, after the delegate has seen the message.
                    dispatchMain {
                        delegate.rfidReaderDidReceiveMessage(data)
                        if (data is RFIDReaderModel && this.model != data) {
                            Log.w(tag, "Model Mismatch Detected!. Please connect the reader with correct model. Disconnecting...")
                            // A model reply that differs from the model given at construction
                            // disconnects the reader.
                            disconnect()
                        } else if (data is Map<*, *>) {
                            // Only the map's first key is tested, so a field is updated only when
                            // its matching key comes first.
                            val firstKey = data.keys.firstOrNull()
                            if (firstKey == "serial_number") {
                                this.serialNumber = data["serial_number"] as? String
                            } else if (firstKey == "version") {
                                this.version = data["version"] as? String
                            }
                        }
                    }
                } else {
                    Log.w(tag, "Failed to parse data for command: ${"%02X".format(cmd.toInt())}")
                }
            } else {
                Log.w(tag, "No parser found for command: ${"%02X".format(cmd.toInt())}")
            }
        } else if (header == 0xFF && cmd != ASYNCHRONOUS_INVENTORY.toUByte()) {
            val parser = moduleMessageParser[cmd]
            if (parser != null) {
                // A nonzero status becomes a ReaderError named from commandCodeToName and
                // statusCodes, with fallbacks when either lookup fails, and the payload is then
                // not parsed.
                if (statusCode.toInt() != 0x0000) {
                    val errorDescription = statusCodes[statusCode] ?: "Unknown error"
                    val commandName = commandCodeToName[cmd] ?: "Unknown"
                    val error = RFIDReaderError.ReaderError(commandName, errorDescription)
                    dispatchMain { delegate.rfidReaderDidEncounteredError(error) }
                    return
                }

                val data = parser(frameBuffer)
                if (data != null) {
                    dispatchMain {
                        delegate.rfidReaderDidReceiveMessage(data)
                    }
                } else {
                    Log.w(tag, "Failed to parse data for command: ${"%02X".format(cmd.toInt())}")
                }
            } else {
                Log.w(tag, "No parser found for command: ${"%02X".format(cmd.toInt())}")
            }

        } else if (header == 0xFF && cmd == ASYNCHRONOUS_INVENTORY.toUByte()) {
            // Asynchronous inventory frames skip the status check and go whole to the inventory
            // parser, which calls back through the methods below.
            asyncInventoryParser.parse(frameBuffer)
        } else {
            Log.w(tag, "No parser found for command: ${"%02X".format(cmd.toInt())}")
        }
    }

    /* AsyncInventoryParserDelegate methods */
    override fun asyncInventoryParserDidReceiveStartAsyncInventory() {
        // Sets the flag and reports a start on every start event, without the isScanning check
        // that the heartbeat uses.
        isScanning = true
        dispatchMain { delegate.rfidReaderDidStartScanning() }
    }

    override fun asyncInventoryParserDidReadTag(tag: RFIDTag) {
        dispatchMain { delegate.rfidReaderDidReadTag(tag) }
    }

    override fun asyncInventoryParserDidReceiveHearbeatPacket() {
        // A heartbeat while not scanning marks a scan as running, so a scan whose start the app
        // never saw still raises one start callback.
        if (!isScanning) {
            isScanning = true
            dispatchMain { delegate.rfidReaderDidStartScanning() }
        }
    }

    override fun asyncInventoryParserDidReceiveStopAsyncInventory() {
        // The reader's own stop event; because it clears isScanning, a later delayed stop check
        // finds nothing to do.
        isScanning = false
        dispatchMain { delegate.rfidReaderDidStopScanning() }
    }

    override fun asyncInventoryParserDidEncounteredError(error: Throwable) {
        dispatchMain { delegate.rfidReaderDidEncounteredError(error) }
    }

}
