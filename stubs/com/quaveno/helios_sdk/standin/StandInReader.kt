/*
 * Stand-in for the RFID reader device, which these machines lack. It is not the reader's firmware:
 * it answers the SDK's request frames (as the SDK's own Messenger builds them) with correctly framed,
 * enciphered responses (as the SDK's own parsers read them), from state it keeps itself: identity,
 * network, battery, feature flags, radio settings, a tag population with EPC, TID and USER memory,
 * and OTA. The request-to-answer logic here is apart from any socket; StandInServer.kt beside it
 * serves it over TCP and UDP on 127.0.0.1, and a test can drive it as a BLE or USB peer.
 */
package com.quaveno.helios_sdk.standin

import com.quaveno.helios_sdk.calcCRC
import com.quaveno.helios_sdk.int2Bytes
import java.security.MessageDigest
import kotlin.concurrent.thread

/** One tag in the field: its EPC, RSSI and memory. */
class StandInTag(epc: ByteArray, val rssi: Int = -55) {
    var epc: ByteArray = epc
    val tid: ByteArray = byteArrayOf(0xE2.toByte(), 0x80.toByte(), 0x11, 0x70, 0, 0, 0x02, 0x0A) + epc.copyOfRange(maxOf(0, epc.size - 4), epc.size)
    val user = ByteArray(64)
    val reserved = ByteArray(8)

    /** EPC bank: stored CRC, PC word, then the EPC. */
    fun epcBank(): ByteArray = byteArrayOf(0x12, 0x34) + int2Bytes(pc(), 2) + epc

    fun pc(): Int = (epc.size / 2) shl 11

    companion object {
        /** `EPC[:RSSI],…`, EPCs in hex. */
        fun parseList(spec: String): List<StandInTag> = spec.split(',').filter { it.isNotBlank() }.map { item ->
            val (hex, rssi) = item.trim().split(':').let { it[0] to it.getOrNull(1)?.toInt() }
            StandInTag(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), rssi ?: -55)
        }
    }
}

class StandInReader(
    val tags: MutableList<StandInTag>,
    /** Cipher key of every answer; non-zero so that the SDK's decoder runs. */
    private val key: Int = 0x5F,
) {
    /** Where answers go; the server or a test sets it. */
    @Volatile
    var send: (ByteArray) -> Unit = {}

    // Identity and network
    var versionText = "1.2.0"
    var serialText = "HS-000123"
    var modelText = "MARK3-HH7"
    var deviceName = "Helios Stand-in"
    var ssid = "StandInNet"
    var password = "standin-pass"
    var ipv4 = byteArrayOf(127, 0, 0, 1)
    var mac = ByteArray(6)
    var commMode = 1
    var alertMode = 1
    var temperature = 35
    var batterySoc = 87
    var batterySoh = 95
    var batteryCycles = 12
    val hardwareVersion = byteArrayOf(1, 0, 0, 0) + byteArrayOf(0x20, 0, 0, 1) + byteArrayOf(0x20, 0x26, 0x11, 0x01) + byteArrayOf(1, 2, 0, 0)
    val hardwareSerial = byteArrayOf(0x20, 0x26, 0, 0) + byteArrayOf(0, 0, 0, 0, 0, 0, 0x01, 0x23)

    // Feature flags: firmware defaults and the overrides set over them
    val flagDefaults = (0..0x13).associateWith { it != 0x07 && it != 0x08 && it != 0x09 }
    val flagOverrides = mutableMapOf<Int, Boolean>()
    fun flag(code: Int) = flagOverrides[code] ?: flagDefaults.getValue(code)

    // Radio settings, read back as set
    var region = 0x01
    var hopping = listOf(915_250L, 902_750L)
    var antennaPorts = listOf(byteArrayOf(1, 0x0B, 0xB8.toByte(), 0x0B, 0xB8.toByte()))
    val readerConfig = mutableMapOf(0x00 to true, 0x06 to true, 0x08 to false)
    var session = 1
    var target = byteArrayOf(1, 0)
    var rfMode = 0x6B
    var q = byteArrayOf(0, 0)

    // Inventory
    @Volatile
    var scanning = false
        private set
    /** The memory read the last inventory asked to embed (bank, word address, word count), if any. */
    var embeddedRead: Triple<Int, Int, Int>? = null
        private set
    private var scanThread: Thread? = null

    // Firmware
    var otaVersion: String? = null
    var otaAborted = false
    var otaCompleted = false
    private var otaSize = 0
    private var otaSha = ByteArray(0)
    private var otaImage = java.io.ByteArrayOutputStream()
    /** Largest DATA chunk the stand-in takes, as BEGIN's answer says. */
    var otaMaxChunk = 512

    private var buffer = ByteArray(0)
    private val startedAt = System.currentTimeMillis()

    /** Takes request bytes as they arrive and answers each complete frame. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        buffer += bytes
        while (buffer.isNotEmpty()) {
            val header = buffer[0].toInt() and 0xFF
            if (header != 0x00 && header != 0xFF) {
                buffer = buffer.copyOfRange(1, buffer.size)
                continue
            }
            if (buffer.size < 3) return
            val n = buffer[1].toInt() and 0xFF
            val cmd = buffer[2].toInt() and 0xFF
            val total = when {
                header == 0xFF -> n + 5
                cmd == 0xF1 -> if (buffer.size < 7) return else 7 + u16le(buffer, 5)
                else -> n + 3
            }
            if (buffer.size < total) return
            val frame = buffer.copyOfRange(0, total)
            buffer = buffer.copyOfRange(total, buffer.size)
            if (header == 0xFF) module(cmd, frame) else controller(cmd, frame.copyOfRange(3, frame.size))
        }
    }

    // ── answers ───────────────────────────────────────────────────────────────────────────────

    /** A response frame: [H][key] + enciphered [L][C][S1][S2][P…] (+ CRC for 0xFF frames). */
    fun frame(header: Int, cmd: Int, payload: ByteArray = ByteArray(0), status: Int = 0): ByteArray {
        var clear = byteArrayOf(payload.size.toByte(), cmd.toByte(), (status shr 8).toByte(), status.toByte()) + payload
        if (header == 0xFF) clear += int2Bytes(calcCRC(byteArrayOf(0xFF.toByte()) + clear), 2)
        return byteArrayOf(header.toByte(), key.toByte()) + ByteArray(clear.size) { encipher(clear[it]) }
    }

    /** The inverse of the SDK's CommandCipher.decryptByte: its steps undone in reverse order. */
    private fun encipher(value: Byte): Byte {
        var b = value.toInt() and 0xFF
        if (key and 0x01 != 0) {
            val c = Integer.bitCount(key) and 7
            b = ((b shl c) or (b ushr (8 - c))) and 0xFF
        }
        if (key and 0x02 != 0) b = b.inv() and 0xFF
        if (key and 0x04 != 0) b = b xor key
        if (key and 0x08 != 0) b = ((b shl 4) or (b ushr 4)) and 0xFF
        return b.toByte()
    }

    private fun answer(header: Int, cmd: Int, payload: ByteArray = ByteArray(0), status: Int = 0) =
        send(frame(header, cmd, payload, status))

    private fun controller(cmd: Int, data: ByteArray) {
        val text = String(data, Charsets.UTF_8)
        when (cmd) {
            0x01 -> { if (data.isNotEmpty()) commMode = data[0].toInt(); answer(0, cmd, byteArrayOf(commMode.toByte())) }
            0x03 -> if (data.isEmpty()) answer(0, cmd, ssid.toByteArray()) else { ssid = text; answer(0, cmd) }
            0x04 -> if (data.isEmpty()) answer(0, cmd, password.toByteArray()) else { password = text; answer(0, cmd) }
            0x05 -> if (data.isEmpty()) answer(0, cmd, byteArrayOf(alertMode.toByte())) else { alertMode = data[0].toInt(); answer(0, cmd) }
            0x08 -> if (data.isEmpty()) answer(0, cmd, deviceName.toByteArray()) else { deviceName = text; answer(0, cmd) }
            0x06 -> answer(0, cmd, versionText.toByteArray())
            0x07 -> answer(0, cmd, serialText.toByteArray())
            0x09 -> answer(0, cmd, modelText.toByteArray())
            0x0A -> { flagOverrides.clear(); answer(0, cmd) }
            0x0B -> answer(0, cmd)
            0xA1 -> answer(0, cmd, ipv4)
            0xA2 -> answer(0, cmd, mac)
            0xBA -> answer(0, cmd, byteArrayOf(batterySoc.toByte()))
            0xBB -> answer(0, cmd, byteArrayOf(batterySoh.toByte()))
            0xBC -> answer(0, cmd, byteArrayOf(batteryCycles.toByte()))
            0xE0 -> featureFlags(data)
            0xFF -> { otaVersion = text; answer(0, cmd) }
            0xF0 -> otaBegin(data)
            0xF1 -> otaData(data)
            0xF2 -> otaEnd()
            // The app's ABORT ends the session; the SDK reads any F3 reply as the device's own rejection.
            0xF3 -> { otaAborted = true; otaImage.reset() }
            else -> answer(0, cmd, status = 0x0101)
        }
    }

    private fun featureFlags(data: ByteArray) {
        if (data.isEmpty()) {
            val codes = flagDefaults.keys.sorted()
            answer(0, 0xE0, byteArrayOf(codes.size.toByte()) + codes.flatMap { listOf(it.toByte(), if (flag(it)) 1 else 0) })
            return
        }
        val code = data[0].toInt() and 0xFF
        if (code !in flagDefaults) return answer(0, 0xE0, byteArrayOf(code.toByte()), status = 0x0001)
        when (data.getOrNull(1)?.toInt()?.and(0xFF)) {
            null -> Unit
            0, 1 -> flagOverrides[code] = data[1].toInt() == 1
            0xFF -> flagOverrides.remove(code)
            else -> return answer(0, 0xE0, byteArrayOf(code.toByte()), status = 0x0002)
        }
        answer(0, 0xE0, byteArrayOf(code.toByte(), if (flag(code)) 1 else 0))
    }

    private fun otaBegin(data: ByteArray) {
        otaSize = u16le(data, 0) or (u16le(data, 2) shl 16)
        otaSha = data.copyOfRange(4, 36)
        otaVersion = String(data.copyOfRange(36, data.size), Charsets.UTF_8)
        otaImage.reset()
        otaAborted = false
        otaCompleted = false
        answer(0, 0xF0, int2Bytes(otaMaxChunk, 2).reversedArray() + int2Bytes(PARTITION_SIZE, 4).reversedArray())
    }

    private fun otaData(data: ByteArray) {
        otaImage.write(data, 4, data.size - 4)
        answer(0, 0xF1, int2Bytes(otaImage.size(), 4).reversedArray() + data.copyOfRange(0, 2))
    }

    private fun otaEnd() {
        val image = otaImage.toByteArray()
        val ok = image.size == otaSize && MessageDigest.getInstance("SHA-256").digest(image).contentEquals(otaSha)
        otaCompleted = ok
        answer(0, 0xF2, status = if (ok) 0 else 7 shl 8)
    }

    private fun module(cmd: Int, frame: ByteArray) {
        val p = frame.copyOfRange(3, frame.size - 2)
        when (cmd) {
            0x03, 0x04 -> answer(0xFF, cmd, hardwareVersion)
            0x10 -> answer(0xFF, cmd, hardwareSerial)
            0x67 -> answer(0xFF, cmd, byteArrayOf(region.toByte()))
            0x97 -> { region = p[0].toInt() and 0xFF; answer(0xFF, cmd) }
            0x65 -> answer(0xFF, cmd, hopping.flatMap { int2Bytes(it, 4).toList() }.toByteArray())
            0x95 -> { hopping = List(p.size / 4) { i -> (u16be(p, 4 * i).toLong() shl 16) or u16be(p, 4 * i + 2).toLong() }; answer(0xFF, cmd) }
            0x61 -> answer(0xFF, cmd, byteArrayOf(p.getOrElse(0) { 3 }) + antennaPorts.reduce(ByteArray::plus))
            0x91 -> { antennaPorts = List((p.size - 1) / 5) { p.copyOfRange(1 + 5 * it, 6 + 5 * it) }; answer(0xFF, cmd) }
            0x6A -> answer(0xFF, cmd, byteArrayOf(p[0], p[1], if (readerConfig[p[1].toInt()] == true) 1 else 0))
            0x9A -> { readerConfig[p[1].toInt()] = p[2].toInt() == 1; answer(0xFF, cmd) }
            0x6B -> answer(0xFF, cmd, byteArrayOf(p[0], p[1]) + protocolValue(p[1].toInt()))
            0x9B -> { setProtocolValue(p[1].toInt(), p.copyOfRange(2, p.size)); answer(0xFF, cmd) }
            0x72 -> answer(0xFF, cmd, byteArrayOf(temperature.toByte()))
            0x21 -> singleTag(p)
            0x28 -> readMemory(p)
            0x24 -> writeMemory(p)
            0x23 -> writeEpc(p)
            0xAA -> async(frame)
            else -> answer(0xFF, cmd, status = 0x0101)
        }
    }

    private fun protocolValue(parameter: Int): ByteArray = when (parameter) {
        0x00 -> byteArrayOf(session.toByte())
        0x01 -> target
        0x02 -> byteArrayOf(rfMode.toByte())
        else -> q
    }

    private fun setProtocolValue(parameter: Int, value: ByteArray) {
        when (parameter) {
            0x00 -> session = value[0].toInt()
            0x01 -> target = value
            0x02 -> rfMode = value[0].toInt() and 0xFF
            else -> q = if (value[0].toInt() == 0) byteArrayOf(0, 0) else value
        }
    }

    // ── tags ──────────────────────────────────────────────────────────────────────────────────

    /** A tag selection as the requests carry it: flag, optional bit address, bit length and data. */
    private class Selection(val flag: Int, val data: ByteArray?)

    /** Reads a selection at [at]; returns it and the index after it. Only FILTER_EPC comes without an address. */
    private fun selection(p: ByteArray, at: Int, flag: Int): Pair<Selection, Int> {
        if (flag == 0) return Selection(0, null) to at
        var i = at + if (flag == 1) 0 else 4
        val bits = p[i].toInt() and 0xFF
        i += 1
        val data = p.copyOfRange(i, i + (bits + 7) / 8)
        return Selection(flag, data) to i + data.size
    }

    private fun matches(tag: StandInTag, selection: Selection): Boolean = when (selection.flag) {
        0 -> true
        1 -> tag.epc.contentEquals(selection.data)
        else -> tag.epc.size >= selection.data!!.size &&
            tag.epc.copyOfRange(0, selection.data.size).contentEquals(selection.data)
    }

    private fun metadataFields(tag: StandInTag, mask: Int): ByteArray {
        var out = ByteArray(0)
        if (mask and 0x01 != 0) out += 1
        if (mask and 0x02 != 0) out += tag.rssi.toByte()
        if (mask and 0x04 != 0) out += 1
        if (mask and 0x08 != 0) out += int2Bytes(hopping.first(), 3)
        if (mask and 0x10 != 0) out += int2Bytes(System.currentTimeMillis() - startedAt, 4)
        if (mask and 0x20 != 0) out += int2Bytes(0x0800, 2)
        if (mask and 0x80 != 0) out += int2Bytes(0, 2)
        return out
    }

    private fun singleTag(p: ByteArray) {
        val option = p[2].toInt() and 0xFF
        var i = 3
        val mask = if (option and 0x10 != 0) u16be(p, i).also { i += 2 } else 0
        val (sel, _) = selection(p, i, option and 0x0F)
        val tag = tags.firstOrNull { matches(it, sel) } ?: return answer(0xFF, 0x21, status = 0x0400)
        val head = if (option != 0) byteArrayOf(option.toByte()) + int2Bytes(mask, 2) + metadataFields(tag, mask) else byteArrayOf(0)
        answer(0xFF, 0x21, head + tag.epc + TAG_CRC)
    }

    private fun bank(tag: StandInTag, bank: Int): ByteArray = when (bank) {
        0 -> tag.reserved
        1 -> tag.epcBank()
        2 -> tag.tid
        else -> tag.user
    }

    private fun readMemory(p: ByteArray) {
        val option = p[2].toInt() and 0xFF
        var i = 3
        val mask = if (option and 0x10 != 0) u16be(p, i).also { i += 2 } else 0
        val bankCode = p[i].toInt()
        val address = u16be(p, i + 3) * 2
        val count = (p[i + 5].toInt() and 0xFF) * 2
        i += 6 + if (option and 0x10.inv() != 0) 4 else 0
        val (sel, _) = selection(p, i, option and 0x10.inv())
        val tag = tags.firstOrNull { matches(it, sel) } ?: return answer(0xFF, 0x28, status = 0x0400)
        val memory = bank(tag, bankCode)
        if (address + count > memory.size) return answer(0xFF, 0x28, status = 0x040B)
        val head = if (option != 0) byteArrayOf(option.toByte()) + int2Bytes(mask, 2) + metadataFields(tag, mask) else byteArrayOf(0)
        answer(0xFF, 0x28, head + memory.copyOfRange(address, address + count) + TAG_CRC)
    }

    private fun writeMemory(p: ByteArray) {
        val option = p[2].toInt() and 0xFF
        val address = u16be(p, 5) * 2
        val bankCode = p[7].toInt()
        val (sel, end) = selection(p, 8 + if (option != 0) 4 else 0, option)
        val words = p.copyOfRange(end, p.size)
        val tag = tags.firstOrNull { matches(it, sel) } ?: return answer(0xFF, 0x24, status = 0x0400)
        val memory = bank(tag, bankCode).copyOf()
        if (address + words.size > memory.size) return answer(0xFF, 0x24, status = 0x0423)
        words.copyInto(memory, address)
        when (bankCode) {
            0 -> memory.copyInto(tag.reserved)
            1 -> tag.epc = memory.copyOfRange(4, memory.size)
            2 -> return answer(0xFF, 0x24, status = 0x0424)
            else -> memory.copyInto(tag.user)
        }
        answer(0xFF, 0x24)
    }

    private fun writeEpc(p: ByteArray) {
        val option = p[2].toInt() and 0xFF
        val (sel, end) = if (option == 0) Selection(0, null) to 4 else selection(p, 7, option)
        val tag = tags.firstOrNull { matches(it, sel) } ?: return answer(0xFF, 0x23, status = 0x0400)
        tag.epc = p.copyOfRange(end, p.size)
        answer(0xFF, 0x23)
    }

    // ── async inventory ───────────────────────────────────────────────────────────────────────

    private fun async(frame: ByteArray) {
        // [FF][n][AA]["Moduletech"][AA][sub][…][subCRC][BB][CRC]
        val sub = frame[14].toInt() and 0xFF
        val body = frame.copyOfRange(15, frame.size - 4)
        when (sub) {
            0x48 -> {
                val mask = u16be(body, 0)
                val ts = body[2].toInt() and 0xFF
                val (sel, end) = selection(body, 5 + if (ts != 0) 4 else 0, ts)
                embeddedRead = if (body[4].toInt() and 0x04 != 0) {
                    Triple(body[end].toInt(), u16be(body, end + 3), body[end + 5].toInt() and 0xFF)
                } else null
                startScan(mask, sel, 0x48)
            }
            0x58 -> startScan(u16be(body, 20), Selection(0, null), 0x58)
            0x49, 0x59 -> {
                scanning = false
                scanThread?.join(1_000)
                answer(0xFF, 0xAA, MODULETECH + byteArrayOf(0xAA.toByte(), sub.toByte()))
            }
        }
    }

    private fun startScan(mask: Int, selection: Selection, sub: Int) {
        scanning = false
        scanThread?.join(1_000)
        scanning = true
        answer(0xFF, 0xAA, MODULETECH + byteArrayOf(0xAA.toByte(), sub.toByte()))
        scanThread = thread(name = "stand-in-inventory", isDaemon = true) {
            var round = 0
            while (scanning) {
                if (round % 10 == 0) answer(0xFF, 0xAA, HEARTBEAT)
                tags.filter { matches(it, selection) }.forEach { tag ->
                    answer(
                        0xFF, 0xAA,
                        int2Bytes(mask, 2) + metadataFields(tag, mask) + byteArrayOf((tag.epc.size + 4).toByte()) +
                            int2Bytes(tag.pc(), 2) + tag.epc + TAG_CRC,
                    )
                }
                round++
                Thread.sleep(SCAN_ROUND_MS)
            }
        }
    }

    fun stop() {
        scanning = false
    }

    private fun u16be(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
    private fun u16le(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    companion object {
        const val PARTITION_SIZE = 1 shl 20
        const val SCAN_ROUND_MS = 100L
        // This stub gives every tag this same fixed CRC word, both in its EPC bank and in answers.
        // Under EPC Gen2, a tag's stored CRC is a CRC-16 computed over its PC word and EPC, so it
        // changes with the EPC.
        private val TAG_CRC = byteArrayOf(0x12, 0x34)
        private val MODULETECH = "Moduletech".toByteArray()
        private val HEARTBEAT = "XTSJ".toByteArray()
    }
}
