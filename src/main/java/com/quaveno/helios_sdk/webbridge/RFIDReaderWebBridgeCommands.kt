/*
 * Turns one decoded JavaScript call into a reader SDK call and settles its request on the bridge
 * with resolve or reject. dispatch handles getState and the connection lifecycle on the bridge
 * itself, then requires bridge.reader and hands every other method to route, which parses
 * arguments through Args, calls the reader and resolves. Every reply goes through the bridge, and
 * the reader, the pendingTagReads queue and attachIfNeeded all live there too. parseTransport and
 * parseModel build connection parameters from JSON and throw RFIDBridgeError on missing or unknown
 * values.
 */
package com.quaveno.helios_sdk.webbridge

import android.content.Context
import com.quaveno.helios_sdk.RFIDReader
import com.quaveno.helios_sdk.RFIDReaderModel
import com.quaveno.helios_sdk.RFIDTag
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.transport.WiFiTransportMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Command pipeline of [RFIDReaderWebBridge]: turns a decoded JavaScript
 * message into an SDK call and resolves or rejects the matching request.
 */
internal object RFIDReaderWebBridgeCommands {

    /**
     * Dispatches one JavaScript call. Catches [RFIDBridgeError] and any other
     * [Throwable] thrown by a reader command and rejects the request.
     */
    fun dispatch(
        bridge: RFIDReaderWebBridge,
        method: String,
        args: JSONObject,
        requestId: String?
    ) {
        // Runs on every dispatch, before the getState and lifecycle branches and before any reader
        // lookup.
        bridge.attachIfNeeded()

        // Lifecycle methods and getState work without an active reader.
        when (method) {
            "getState" -> {
                // With no reader the reply is {"isConnected": false, "isScanning": false} and
                // nothing else. The optional keys are left out, not set to null, whenever the
                // reader or that property is null.
                val reader = bridge.reader
                bridge.resolve(requestId, JSONObject().apply {
                    put("isConnected", reader?.isConnected ?: false)
                    put("isScanning",  reader?.isScanning  ?: false)
                    reader?.model?.rawValue?.let { put("model", it) }
                    reader?.name?.let { put("name", it) }
                    reader?.serialNumber?.let { put("serialNumber", it) }
                    reader?.version?.let  { put("version", it) }
                })
                // Each early return here skips the reader check below, so these methods answer
                // even when nothing is connected.
                return
            }
            "startDeviceScan" -> { bridge.startDeviceScan(requestId); return }
            "stopDeviceScan"  -> { bridge.stopDeviceScan(requestId);  return }
            "disconnect"      -> { bridge.handleDisconnect(requestId); return }
            "connect"         -> { bridge.handleConnect(args, requestId); return }
        }

        // Any other method, including an unknown name, is rejected here while no reader is set. So
        // the "Unknown method" rejection in route can only happen once a reader exists.
        val reader = bridge.reader
        if (reader == null) {
            bridge.reject(requestId, "No active reader. Call connect() first.")
            return
        }

        // Only route sits inside this try. An exception thrown from the getState or lifecycle
        // branches above is not caught by dispatch.
        try {
            route(bridge, method, args, reader, requestId)
        } catch (e: RFIDBridgeError) {
            // RFIDBridgeError is the error type this file throws for bad input. Its bridgeMessage
            // is sent to JavaScript as is.
            bridge.reject(requestId, e.bridgeMessage)
        } catch (t: Throwable) {
            // Falls back to toString() when the message is null, so the rejection always carries
            // some text.
            bridge.reject(requestId, t.message ?: t.toString())
        }
    }

    /**
     * Method routing. Every command resolves with null except
     * readTagMemoryBank, which resolves with the serialized tag.
     */
    private fun route(
        bridge: RFIDReaderWebBridge,
        method: String,
        args: JSONObject,
        reader: RFIDReader,
        requestId: String?
    ) {
        // Each branch parses its arguments, calls the reader and only then resolves. If parsing or
        // the SDK call throws, resolve is never reached and dispatch rejects instead, so each
        // request settles once. A null result only means the call returned without throwing.
        when (method) {
            // ----- Inventory -------------------------------------------------
            "startSyncInventory" -> { reader.startSyncInventory(); bridge.resolve(requestId, null) }
            "startAsyncInventory" -> {
                // Kotlin evaluates all these argument expressions before the call. A parsing
                // failure in any of them rejects the request before startAsyncInventory runs.
                reader.startAsyncInventory(
                    powerSave          = Args.optBool(args, "powerSave"),
                    metadata           = Args.metadata(args),
                    password           = Args.password(args),
                    tsFlag             = Args.singulationFlag(args),
                    tsData             = Args.singulationData(args),
                    memoryBank         = Args.memoryBank(args),
                    readAddress        = Args.optionalUInt32(args, "readAddress"),
                    wordCount          = Args.optionalUInt8(args, "wordCount")
                )
                bridge.resolve(requestId, null)
            }
            "startEXAsyncInventory" -> {
                reader.startEXAsyncInventory(metadata = Args.metadata(args))
                bridge.resolve(requestId, null)
            }
            "stopAsyncInventory"   -> { reader.stopAsyncInventory();   bridge.resolve(requestId, null) }
            "stopEXAsyncInventory" -> { reader.stopEXAsyncInventory(); bridge.resolve(requestId, null) }
            "singleTagInventory" -> {
                // Same pattern as inventory: timeout and singulation values are parsed first, and
                // the request resolves as soon as the call returns.
                reader.singleTagInventory(
                    timeout             = Args.uint16(args, "timeout"),
                    metadata            = Args.metadata(args),
                    tagSingulationFlag  = Args.singulationFlag(args),
                    tagSingulationData  = Args.singulationData(args)
                )
                bridge.resolve(requestId, null)
            }
            "getTagBuffer" -> { reader.getTagBuffer(); bridge.resolve(requestId, null) }

            // ----- Tag operations -------------------------------------------
            "readTagMemoryBank" -> {
                // The memory bank comes from requiredMemoryBank, not the memoryBank helper used by
                // startAsyncInventory, and readAddress and wordCount use uint32 and uint8 rather
                // than their optional forms. When no tag is returned and requestId is null,
                // nothing is queued and no reply is ever sent. Otherwise addLast keeps the waiting
                // ids in call order.
                val tag: RFIDTag? = reader.readTagMemoryBank(
                    timeout            = Args.uint16(args, "timeout"),
                    tagSingulationFlag = Args.singulationFlag(args),
                    metadata           = Args.metadata(args),
                    memoryBank         = Args.requiredMemoryBank(args),
                    readAddress        = Args.uint32(args, "readAddress"),
                    wordCount          = Args.uint8(args, "wordCount"),
                    password           = Args.password(args),
                    tagSingulationData = Args.singulationData(args)
                )
                // When the reader returns no tag, the tag comes later through the delegate, and the
                // request waits for it (or for the read's error) in the bridge.
                if (tag != null) bridge.resolve(requestId, RFIDReaderWebBridgeSerialization.serializeTag(tag))
                else requestId?.let { bridge.pendingTagReads.addLast(it) }
            }
            "writeTag" -> {
                // writeTag takes only the data payload, with no timeout, password or singulation
                // arguments.
                reader.writeTag(Args.data(args, "data"))
                bridge.resolve(requestId, null)
            }
            "writeTagEPC" -> {
                reader.writeTagEPC(
                    tagEPC          = Args.data(args, "tagEPC"),
                    timeout         = Args.uint16(args, "timeout"),
                    password        = Args.password(args),
                    tagSingulationFlag = Args.singulationFlag(args),
                    tagSingulationData = Args.singulationData(args)
                )
                bridge.resolve(requestId, null)
            }
            "lockTag" -> { reader.lockTag(); bridge.resolve(requestId, null) }
            "killTag" -> { reader.killTag(); bridge.resolve(requestId, null) }

            // ----- Reader config --------------------------------------------
            "getReaderConfiguration" -> {
                // The get call takes a readerConfiguration argument too, parsed with the same
                // helper as the setter.
                reader.getReaderConfiguration(Args.readerConfiguration(args))
                bridge.resolve(requestId, null)
            }
            "setReaderConfiguration" -> {
                // enable is read with Args.bool, not optBool as the permanent flags below are.
                reader.setReaderConfiguration(
                    readerConfiguration = Args.readerConfiguration(args),
                    enable              = Args.bool(args, "enable")
                )
                bridge.resolve(requestId, null)
            }
            "getSession"  -> { reader.getSession(); bridge.resolve(requestId, null) }
            "setSession"  -> { reader.setSession(Args.session(args), Args.optBool(args, "permanent")); bridge.resolve(requestId, null) }
            "getQ"        -> { reader.getQ(); bridge.resolve(requestId, null) }
            "setQ"        -> { reader.setQ(Args.q(args), Args.optBool(args, "permanent")); bridge.resolve(requestId, null) }
            "getRFMode"   -> { reader.getRFMode(); bridge.resolve(requestId, null) }
            "setRFMode"   -> { reader.setRFMode(Args.rfMode(args), Args.optBool(args, "permanent")); bridge.resolve(requestId, null) }
            "getTarget"   -> { reader.getTarget(); bridge.resolve(requestId, null) }
            "setTarget"   -> { reader.setTarget(Args.target(args), Args.optBool(args, "permanent")); bridge.resolve(requestId, null) }
            "getRegion"   -> { reader.getRegion(); bridge.resolve(requestId, null) }
            "setRegion"   -> { reader.setRegion(Args.region(args), Args.optBool(args, "permanent")); bridge.resolve(requestId, null) }
            "getAntennaPort" -> { reader.getAntennaPort(); bridge.resolve(requestId, null) }
            "setAntennaPort" -> {
                // Antenna ports are parsed by Args.antennaPorts. The permanent flag follows the
                // same optBool pattern as the other setters.
                reader.setAntennaPort(Args.antennaPorts(args), Args.optBool(args, "permanent"))
                bridge.resolve(requestId, null)
            }
            "getFreqHopping" -> { reader.getFreqHopping(); bridge.resolve(requestId, null) }
            "setFreqHopping" -> { reader.setFreqHopping(Args.region(args)); bridge.resolve(requestId, null) }

            // ----- Communication -------------------------------------------
            "getCommMode"          -> { reader.getCommMode(); bridge.resolve(requestId, null) }
            "setCommMode"          -> { reader.setCommMode(Args.commMode(args)); bridge.resolve(requestId, null) }
            "getIPv4"              -> { reader.getIPv4(); bridge.resolve(requestId, null) }
            "getNetworkPassword"   -> { reader.getNetworkPassword(); bridge.resolve(requestId, null) }
            "setNetworkPassword"   -> { reader.setNetworkPassword(Args.string(args, "password")); bridge.resolve(requestId, null) }
            "getNetworkSSID"       -> { reader.getNetworkSSID(); bridge.resolve(requestId, null) }
            "setNetworkSSID"       -> { reader.setNetworkSSID(Args.string(args, "ssid")); bridge.resolve(requestId, null) }
            "getAlertNotification" -> { reader.getAlertNotification(); bridge.resolve(requestId, null) }
            "setAlertNotification" -> { reader.setAlertNotification(Args.notificationType(args)); bridge.resolve(requestId, null) }

            // ----- Device info ---------------------------------------------
            "getModel"         -> { reader.getModel(); bridge.resolve(requestId, null) }
            "getDeviceName"    -> { reader.getDeviceName(); bridge.resolve(requestId, null) }
            "setDeviceName"    -> { reader.setDeviceName(Args.string(args, "deviceName")); bridge.resolve(requestId, null) }
            "getSerialNumber"  -> { reader.getSerialNumber(); bridge.resolve(requestId, null) }
            "getHWSerialNumber"-> { reader.getHWSerialNumber(); bridge.resolve(requestId, null) }
            "getMac"           -> { reader.getMac(); bridge.resolve(requestId, null) }
            "getVersion"       -> { reader.getVersion(); bridge.resolve(requestId, null) }
            "getHWVersion"     -> { reader.getHWVersion(); bridge.resolve(requestId, null) }
            "getTemperature"   -> { reader.getTemperature(); bridge.resolve(requestId, null) }
            "getBatteryCycles" -> { reader.getBatteryCycles(); bridge.resolve(requestId, null) }
            "getBatterySoc"    -> { reader.getBatterySoc(); bridge.resolve(requestId, null) }
            "getBatterySoh"    -> { reader.getBatterySoh(); bridge.resolve(requestId, null) }

            // ----- Maintenance ---------------------------------------------
            "reboot"           -> { reader.reboot(); bridge.resolve(requestId, null) }
            "bootFirmware"     -> { reader.bootFirmware(); bridge.resolve(requestId, null) }
            "factoryReset"     -> { reader.factoryReset(); bridge.resolve(requestId, null) }
            "performOTA"       -> { reader.performOTA(Args.string(args, "version")); bridge.resolve(requestId, null) }

            // ----- Low level -----------------------------------------------
            "sendRawCmd" -> {
                // cmd is parsed first, so a bad payload rejects before calculateCRC is read or
                // anything is sent.
                val cmd = Args.data(args, "cmd")
                // A missing calculateCRC becomes true. {"cmd": …} sends with CRC, and {"cmd": …,
                // "calculateCRC": false} sends without it.
                val crc = Args.optBool(args, "calculateCRC") ?: true
                reader.sendRawCmd(cmd, crc)
                bridge.resolve(requestId, null)
            }

            else -> bridge.reject(requestId, "Unknown method: $method")
        }
    }

    /** Resolve the JS-supplied transport descriptor into a [TransportType]. */
    fun parseTransport(context: Context, args: JSONObject): TransportType {
        // The type is matched case-insensitively, so "BLE" and "Wifi" both work. A missing type
        // becomes an empty string and ends in the else branch, whose message then shows ''.
        val type = (Args.optString(args, "type") ?: "").lowercase()
        return when (type) {
            "usb" -> TransportType.Usb(
                context  = context,
                portName = Args.optString(args, "portName"),
                debug    = Args.optBool(args, "debug") ?: false
            )
            "wifi" -> {
                // WiFi is the only branch here that needs host. Its absence throws
                // RFIDBridgeError, which the caller can turn into a rejection.
                val host = Args.optString(args, "host")
                    ?: throw RFIDBridgeError("WiFi transport requires a 'host'.")
                // Only "udp", in any case, picks UDP. A missing, empty or misspelled mode silently
                // falls back to TCP.
                val mode = when ((Args.optString(args, "mode") ?: "").lowercase()) {
                    "udp" -> WiFiTransportMode.UDP
                    else  -> WiFiTransportMode.TCP
                }
                // Ports are passed as strings, defaulting to "80", "81" and "82" when absent.
                // maxRetries and retryInterval go through without defaults, so the transport
                // receives whatever optInt returns for a missing key.
                TransportType.WiFi(
                    host          = host,
                    httpPort      = Args.optString(args, "httpPort") ?: "80",
                    tcpPort       = Args.optString(args, "tcpPort")  ?: "81",
                    udpPort       = Args.optString(args, "udpPort")  ?: "82",
                    mode          = mode,
                    maxRetries    = Args.optInt(args, "maxRetries"),
                    retryInterval = Args.optInt(args, "retryInterval"),
                    debug         = Args.optBool(args, "debug") ?: false,
                    context       = context
                )
            }
            "ble" -> {
                // The BLE branch throws RFIDBridgeError when identifier is missing, before any
                // transport object is created.
                val identifier = Args.optString(args, "identifier")
                    ?: throw RFIDBridgeError("BLE transport requires an 'identifier' (MAC address).")
                // connectionTimeout defaults to 30_000L when absent. Retry settings pass through
                // without defaults, as in the WiFi branch.
                TransportType.Ble(
                    context           = context,
                    identifier        = identifier,
                    connectionTimeout = Args.optLong(args, "connectionTimeout") ?: 30_000L,
                    maxRetries        = Args.optInt(args, "maxRetries"),
                    retryInterval     = Args.optInt(args, "retryInterval"),
                    debug             = Args.optBool(args, "debug") ?: false
                )
            }
            else -> throw RFIDBridgeError("Unsupported transport type: '$type'. Use 'ble', 'wifi' or 'usb'.")
        }
    }

    /** Resolve a model raw value into a [RFIDReaderModel]. */
    fun parseModel(args: JSONObject): RFIDReaderModel {
        // A missing model and a value that fromRaw maps to null both reach the same throw. {} and
        // {"model": "unknown"} fail alike, while a listed raw value such as 'MARK3-HH7' returns
        // its RFIDReaderModel.
        val raw = Args.optString(args, "model")
        return raw?.let { RFIDReaderModel.fromRaw(it) }
            ?: throw RFIDBridgeError("Missing or invalid 'model'. Expected one of the RFIDReaderModel raw values, e.g. 'MARK3-HH7'.")
    }
}
