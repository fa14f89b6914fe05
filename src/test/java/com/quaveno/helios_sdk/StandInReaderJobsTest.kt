package com.quaveno.helios_sdk

import com.quaveno.helios_sdk.messages.Messenger
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.streamingota.StreamingOTAClientDelegate
import com.quaveno.helios_sdk.streamingota.StreamingOTAError
import com.quaveno.helios_sdk.transport.BLETransport
import com.quaveno.helios_sdk.transport.TransportDelegate
import com.quaveno.helios_sdk.transport.TransportType
import com.quaveno.helios_sdk.transport.WiFiTransportMode
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each reader job through RFIDReader over Wi-Fi to the stand-in reader. */
@RunWith(RobolectricTestRunner::class)
class StandInReaderJobsTest {
    private val session = StandInSession()
    /**
     * These are getters, so each use goes through the current session.
     */
    private val reader get() = session.reader
    private val delegate get() = session.delegate

    @After
    fun close() = session.close()

    @Test
    fun identity_answers_reach_the_reader_on_connect() {
        // The version and serial number are fetched by the SDK itself after connecting, and they
        // may arrive separately, so the wait needs both.
        awaitMain(what = "identity") { reader.version != null && reader.serialNumber != null }
        assertEquals("1.2.0", reader.version)
        assertEquals("HS-000123", reader.serialNumber)
        assertTrue(RFIDReaderModel.MARK3_HH7 in delegate.messages)
        val hw = delegate.messages.filterIsInstance<RFIDReaderVersion>().first()
        assertEquals("01020000", hw.firmwareVersion.toHex())
        assertEquals("0000000000000123", delegate.messages.filterIsInstance<RFIDReaderSerialNumber>().first().serialNumber.toHex())
        assertTrue(reader.isConnected)
    }

    @Test
    fun model_mismatch_disconnects() {
        session.standIn.modelText = "MARK3-TT3"
        // The model reply is awaited first; the disconnect that follows comes from the mismatch.
        session.ask<RFIDReaderModel> { getModel() }
        awaitMain(what = "disconnect") { "disconnect" in delegate.events }
    }

    @Test
    fun network_settings_are_set_then_read_back() {
        // The acknowledgement carries a label naming the setting that changed.
        assertEquals(RFIDReaderCommandAcknowledgement("Network SSID"), session.ask<RFIDReaderCommandAcknowledgement> { setNetworkSSID("Lab") })
        assertEquals(mapOf("network_ssid" to "Lab"), session.ask<Map<*, *>> { getNetworkSSID() })
        session.ask<RFIDReaderCommandAcknowledgement> { setNetworkPassword("secret") }
        assertEquals(mapOf("network_password" to "secret"), session.ask<Map<*, *>> { getNetworkPassword() })
        session.ask<RFIDReaderCommandAcknowledgement> { setDeviceName("Dock 4") }
        assertEquals(mapOf("name" to "Dock 4"), session.ask<Map<*, *>> { getDeviceName() })
        assertEquals(mapOf("ipv4" to "127.0.0.1"), session.ask<Map<*, *>> { getIPv4() })
        assertEquals(mapOf("mac" to "00:00:00:00:00:00"), session.ask<Map<*, *>> { getMac() })
        session.ask<RFIDReaderCommandAcknowledgement> { setAlertNotification(RFIDReaderNotificationType.BEEP) }
        assertEquals(RFIDReaderNotificationType.BEEP, session.ask<RFIDReaderNotificationType> { getAlertNotification() })
    }

    @Test
    fun battery_and_temperature_are_read() {
        assertEquals(mapOf("soc" to 87), session.ask<Map<*, *>> { getBatterySoc() })
        assertEquals(mapOf("soh" to 95), session.ask<Map<*, *>> { getBatterySoh() })
        assertEquals(mapOf("cycles" to 12), session.ask<Map<*, *>> { getBatteryCycles() })
        assertEquals(mapOf("temperature" to 35), session.ask<Map<*, *>> { getTemperature() })
    }

    @Test
    fun feature_flags_are_listed_set_and_cleared() {
        // This is the flag list before any change, in which BMS is enabled.
        val all = session.ask<RFIDReaderFeatureFlags> { getFeatureFlags() }
        assertEquals(true, all.get(RFIDReaderFeatureFlag.BMS))
        // Setting a flag answers with the flag's new state rather than a plain acknowledgement.
        assertEquals(RFIDReaderFeatureFlagState(RFIDReaderFeatureFlag.BMS, false), session.ask<RFIDReaderFeatureFlagState> { setFeatureFlag(RFIDReaderFeatureFlag.BMS, false) })
        assertEquals(false, session.ask<RFIDReaderFeatureFlags> { getFeatureFlags() }.get(RFIDReaderFeatureFlag.BMS))
        // Clearing the override puts BMS back to enabled, its state before the set.
        assertEquals(true, session.ask<RFIDReaderFeatureFlagState> { clearFeatureFlagOverride(RFIDReaderFeatureFlag.BMS) }.enabled)
    }

    @Test
    fun radio_settings_are_set_then_read_back() {
        session.ask<RFIDReaderCommandAcknowledgement> { setRegion(RFIDReaderRegion.CE_LOW) }
        assertEquals(RFIDReaderRegion.CE_LOW, session.ask<RFIDReaderRegion> { getRegion() })
        session.ask<RFIDReaderCommandAcknowledgement> { setFreqHopping(RFIDReaderRegion.FCC) }
        // Frequencies come back as Longs, so the table entries are converted before the lists are
        // compared.
        assertEquals(frequencyTable[RFIDReaderRegion.FCC]!!.map { it.toLong() }, session.ask<Map<*, *>> { getFreqHopping() }["frequencies"])
        session.ask<RFIDReaderCommandAcknowledgement> {
            setAntennaPort(listOf(RFIDReaderAntennaPort(1u, 2500u, 2400u), RFIDReaderAntennaPort(2u, 2000u, 1900u)))
        }
        // The element type of List<*> is erased, so filterIsInstance keeps only the port entries.
        val ports = session.ask<List<*>> { getAntennaPort() }.filterIsInstance<RFIDReaderAntennaPort>()
        // Each port is compared as the text of its number, read power and write power, in the
        // order the ports were set.
        assertEquals(listOf("1 2500 2400", "2 2000 1900"), ports.map { "${it.number} ${it.readPower} ${it.writePower}" })
        session.ask<RFIDReaderCommandAcknowledgement> { setReaderConfiguration(RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER, true) }
        assertEquals(RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER to true,
            session.ask<Pair<*, *>> { getReaderConfiguration(RFIDReaderConfiguration.USE_BANK_DATA_AS_UNIQUE_IDENTIFIER) })
    }

    @Test
    fun protocol_settings_are_set_then_read_back() {
        session.ask<RFIDReaderCommandAcknowledgement> { setSession(RFIDReaderSession.THREE) }
        assertEquals(RFIDReaderSession.THREE, session.ask<RFIDReaderSession> { getSession() })
        // Every target value must survive a set followed by a get.
        for (target in RFIDReaderTarget.entries) {
            session.ask<RFIDReaderCommandAcknowledgement> { setTarget(target) }
            assertEquals(target, session.ask<RFIDReaderTarget> { getTarget() })
        }
        session.ask<RFIDReaderCommandAcknowledgement> { setRFMode(RFIDReaderRFMode.THREE_FOUR_FIVE) }
        assertEquals(RFIDReaderRFMode.THREE_FOUR_FIVE, session.ask<RFIDReaderRFMode> { getRFMode() })
        session.ask<RFIDReaderCommandAcknowledgement> { setQ(RFIDReaderQ.StaticQ(7u)) }
        assertEquals(RFIDReaderQ.StaticQ(7u), session.ask<RFIDReaderQ> { getQ() })
        // A dynamic Q must replace the static value set just before, not be merged with it.
        session.ask<RFIDReaderCommandAcknowledgement> { setQ(RFIDReaderQ.DynamicQ) }
        assertEquals(RFIDReaderQ.DynamicQ, session.ask<RFIDReaderQ> { getQ() })
    }

    @Test
    fun inventory_reads_every_tag_with_its_metadata_until_stopped() {
        // Because RSSI and antenna ID are requested, each reported tag carries them.
        reader.startAsyncInventory(metadata = listOf(RFIDReaderTagMetadata.RETURN_RSSI, RFIDReaderTagMetadata.RETURN_ANTENNA_ID))
        // The same tag is reported many times, so the wait counts distinct EPCs until both default
        // tags have been seen.
        awaitMain(what = "both tags") { delegate.tags.map { it.epc.toHex() }.toSet().size == 2 }
        assertTrue(reader.isScanning)
        // The EPC ending in 4E belongs to the first default tag, which the session created with
        // RSSI -52.
        val first = delegate.tags.first { it.epc.toHex().endsWith("4E") }
        assertEquals(-52, first.rssi)
        assertEquals(1, first.antennaID?.toInt())
        reader.stopAsyncInventory()
        awaitMain(what = "stop") { "scanStop" in delegate.events }
        assertFalse(reader.isScanning)
    }

    @Test
    fun inventory_started_again_right_after_a_stop_keeps_scanning() {
        // This starts, stops and restarts in quick succession. The later checks show that the
        // earlier stop does not end the new scan.
        reader.startAsyncInventory()
        awaitMain(what = "start") { "scanStart" in delegate.events }
        reader.stopAsyncInventory()
        awaitMain(what = "stop") { "scanStop" in delegate.events }
        val starts = delegate.events.count { it == "scanStart" }
        reader.startAsyncInventory()
        awaitMain(what = "restart") { delegate.events.count { it == "scanStart" } > starts }
        // The main looper is idled for about 1.8 seconds of wall-clock time before the checks,
        // giving any delayed work from the stop the chance to run.
        val checked = System.currentTimeMillis() + 1_800
        awaitMain(what = "the stop's delayed check") { System.currentTimeMillis() > checked }
        assertTrue(reader.isScanning)
        // Exactly one scanStop may be recorded: the one from the first stop.
        assertEquals(1, delegate.events.count { it == "scanStop" })
        reader.stopAsyncInventory()
    }

    @Test
    fun filtered_inventory_reports_only_the_matching_tag() {
        val epc = hex("E28011700000020A1B2C3D4F")
        reader.startAsyncInventory(
            tsFlag = RFIDReaderTagSingulationFlag.FILTER_EPC,
            tsData = RFIDReaderTagSingulationData(null, byteArrayOf((epc.size * 8).toByte()), epc),
            memoryBank = RFIDTagMemoryBank.USER, readAddress = 0u, wordCount = 1u,
        )
        // Waiting for at least three reports means several were checked, and the set must still
        // hold only the selected tag.
        awaitMain(what = "tags") { delegate.tags.size >= 3 }
        assertEquals(setOf("E28011700000020A1B2C3D4F"), delegate.tags.map { it.epc.toHex() }.toSet())
        reader.stopAsyncInventory()
    }

    @Test
    fun memory_write_then_read_shows_the_words_and_new_epc() {
        val epc = hex("E28011700000020A1B2C3D4E")
        // This selects the first default tag by its full 96-bit EPC.
        val select = RFIDReaderTagSingulationData(null, byteArrayOf((epc.size * 8).toByte()), epc)
        session.ask<RFIDReaderCommandAcknowledgement> {
            writeTagMemoryBank(1000u, RFIDTagMemoryBank.USER, 2u, hex("CAFE BEEF"), 0u, RFIDReaderTagSingulationFlag.FILTER_EPC, select)
        }
        // Three words are read starting at word 1: the unwritten word 1 (0000), then the two words
        // written at address 2 (CAFE, BEEF). The data arrives in the tag's epc field.
        val read = session.ask<RFIDTag> {
            readTagMemoryBank(1000u, RFIDReaderTagSingulationFlag.FILTER_EPC, null, RFIDTagMemoryBank.USER, 1u, 3u, 0u, select)
        }
        assertEquals("0000CAFEBEEF", read.epc.toHex())
        session.ask<RFIDReaderCommandAcknowledgement> { writeTagEPC(hex("1111 2222"), 1000u, 0u, RFIDReaderTagSingulationFlag.FILTER_EPC, select) }
        // The 32-bit filter matches the new EPC, so finding the tag shows the write replaced it.
        assertEquals("11112222", session.ask<RFIDTag> { singleTagInventory(1000u, tagSingulationFlag = RFIDReaderTagSingulationFlag.FILTER_EPC,
            tagSingulationData = RFIDReaderTagSingulationData(null, byteArrayOf(32), hex("11112222"))) }.epc.toHex())
    }

    @Test
    fun memory_reads_carry_the_metadata_asked_for() {
        val rssi = listOf(RFIDReaderTagMetadata.RETURN_RSSI)
        // Without a selection, the first default tag answers, with its RSSI of -52.
        assertEquals(-52, session.ask<RFIDTag> { readTagMemoryBank(1000u, null, rssi, RFIDTagMemoryBank.TID, 0u, 2u, null, null) }.rssi)
        val epc = hex("E28011700000020A1B2C3D4F")
        val select = RFIDReaderTagSingulationData(null, byteArrayOf((epc.size * 8).toByte()), epc)
        // Selecting the second tag by EPC gives its own RSSI of -61.
        assertEquals(-61, session.ask<RFIDTag> {
            readTagMemoryBank(1000u, RFIDReaderTagSingulationFlag.FILTER_EPC, rssi, RFIDTagMemoryBank.TID, 0u, 2u, 0u, select)
        }.rssi)
    }

    @Test
    fun reading_a_missing_tag_reports_no_tag_found() {
        val epc = hex("DEADBEEF")
        reader.readTagMemoryBank(1000u, RFIDReaderTagSingulationFlag.FILTER_EPC, null, RFIDTagMemoryBank.TID, 0u, 2u, 0u,
            RFIDReaderTagSingulationData(null, byteArrayOf(32), epc))
        awaitMain { delegate.errors.isNotEmpty() }
        assertEquals("No tag found", delegate.errors.single().message)
    }

    @Test
    fun calls_without_a_builder_report_unimplemented() {
        // A call with no builder is reported as an error through the delegate.
        reader.lockTag()
        awaitMain { delegate.errors.isNotEmpty() }
        assertTrue(delegate.errors.single() is RFIDReaderError.Unimplemented)
    }

    @Test
    fun streaming_ota_sends_a_small_image_to_completion() {
        // The image is 3000 bytes, each equal to its index times 7, truncated to a byte.
        val image = ByteArray(3000) { (it * 7).toByte() }
        // These flags are set from the OTA delegate callbacks and read in the awaitMain condition.
        var done = false
        var progress = 0u
        reader.performStreamingOTA(image, version = "1.3.0", delegate = object : StreamingOTAClientDelegate {
            override fun streamingOTADidBegin(maxChunk: UShort, partitionSize: UInt) {}
            override fun streamingOTADidProgress(bytesWritten: UInt, totalBytes: UInt, seqAck: UShort) { progress = bytesWritten }
            override fun streamingOTADidComplete() { done = true }
            // Throwing fails the test from inside the callback on any OTA failure.
            override fun streamingOTADidFail(error: StreamingOTAError) { throw AssertionError(error.message) }
        })
        awaitMain(10_000, "OTA") { done }
        // The last progress report must cover the whole image, all 3000 bytes.
        assertEquals(3000u, progress)
        assertTrue(session.standIn.otaCompleted)
        assertEquals("1.3.0", session.standIn.otaVersion)
    }

    @Test
    fun wifi_ota_is_acknowledged() {
        assertEquals(RFIDReaderCommandAcknowledgement("Firmware update"), session.ask<RFIDReaderCommandAcknowledgement> { performOTA("2.0.0") })
        assertEquals("2.0.0", session.standIn.otaVersion)
    }
}

/** Links that drop or are not up yet: Wi-Fi reconnects, BLE with Bluetooth off or its notifications still being enabled. */
@RunWith(RobolectricTestRunner::class)
class ReaderLinkTest {
    @Test
    fun wifi_reconnects_after_each_drop_of_a_working_link() {
        // The backlog of four holds pending reconnects. The socket timeout makes accept fail after
        // 5 seconds instead of hanging.
        ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5_000
            val delegate = RecordingDelegate()
            val reader = wifiReader(server.localPort, delegate)
            reader.connect()
            // Each accepted connection is closed at once. Three "connect" events then show that
            // the reader came back after each drop.
            repeat(3) { server.accept().close() }
            awaitMain(what = "third connection") { delegate.events.count { it == "connect" } == 3 }
            // The reader is disconnected inside use, before the server socket is closed.
            reader.disconnect()
        }
    }

    @Test
    fun ble_connect_with_bluetooth_off_reports_an_error() {
        // No tags are needed; the adapter that BlePeer enabled is then turned off.
        val peer = BlePeer(StandInReader(mutableListOf()))
        shadowOf(peer.adapter).setEnabled(false)
        val delegate = RecordingDelegate()
        RFIDReader(RFIDReaderModel.MARK3_HH7, "BLE", TransportType.Ble(RuntimeEnvironment.getApplication(), peer.device.address), delegate).connect()
        awaitMain(what = "error") { delegate.errors.isNotEmpty() }
        assertEquals("Bluetooth adapter is disabled.", delegate.errors.single().message)
    }

    @Test
    fun ble_frame_sent_as_soon_as_ready_is_written() {
        val peer = BlePeer(StandInReader(mutableListOf()))
        val outcomes = mutableListOf<Throwable?>()
        // The transport is lateinit because its own delegate calls it to send data.
        lateinit var transport: BLETransport
        transport = BLETransport(RuntimeEnvironment.getApplication(), peer.device.address, delegate = object : TransportDelegate {
            override fun transportDidConnect() {}
            // The serial-number request is sent from inside the ready callback, while BlePeer's
            // descriptor write may still be reporting busy. A null outcome means the write
            // succeeded.
            override fun transportDidBecomeReady() { transport.sendData(Messenger.getSerialNumber) { outcomes += it } }
            override fun transportDidDisconnect() {}
            override fun transportDidReceiveMessage(data: ByteArray) {}
            override fun transportDidWriteMessage() {}
            override fun transportDidEncounteredError(error: Throwable) {}
        })
        // connect must come before accept, which takes the GATT object that connectGatt created.
        transport.connect()
        peer.accept()
        awaitMain(what = "write") { outcomes.isNotEmpty() }
        // Exactly one outcome is expected, and it must be a success.
        assertEquals(listOf(null), outcomes)
    }
}

/** The same reader over the Wi-Fi transport's UDP mode. */
@RunWith(RobolectricTestRunner::class)
class StandInReaderUdpTest {
    @Test
    fun udp_mode_connects_and_answers() {
        val standIn = com.quaveno.helios_sdk.standin.StandInReader(mutableListOf())
        com.quaveno.helios_sdk.standin.StandInServer(standIn).use { server ->
            val delegate = RecordingDelegate()
            val reader = wifiReader(server.port, delegate, WiFiTransportMode.UDP)
            reader.connect()
            // The serial number is set only after a full request and answer over UDP.
            awaitMain(what = "serial") { reader.serialNumber == "HS-000123" }
            reader.disconnect()
        }
    }
}
