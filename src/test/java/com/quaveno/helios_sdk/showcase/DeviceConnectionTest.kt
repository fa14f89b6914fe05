/*
 * Drives the app's Device screen under Robolectric against a StandInReader, covering Wi-Fi over
 * TCP and UDP, host-name resolution through the reader's HTTP endpoint, BLE scanning through
 * BlePeer, and USB attach through UsbPeerShadow. joinWifi registers a connected Wi-Fi network with
 * the shadow ConnectivityManager. openConnectedApp calls joinWifi before launching the app and
 * filling the WiFi form, so each Wi-Fi test starts from a connected reader. DeviceConnectionTest
 * builds its reader and server per instance and closes the screens and server after each test, so
 * no socket or activity carries over to the next test.
 */
package com.quaveno.helios_sdk.showcase

import android.content.Context
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.quaveno.helios_sdk.BlePeer
import com.quaveno.helios_sdk.UsbPeerShadow
import com.quaveno.helios_sdk.awaitMain
import com.quaveno.helios_sdk.showcase.viewmodel.AppState
import com.quaveno.helios_sdk.showcase.viewmodel.InventoryState
import com.quaveno.helios_sdk.showcase.viewmodel.SettingsState
import com.quaveno.helios_sdk.showcase.views.deviceconnection.onUsbReaderAttached
import com.quaveno.helios_sdk.standin.StandInReader
import com.quaveno.helios_sdk.standin.StandInServer
import com.quaveno.helios_sdk.standin.StandInTag
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part of a Wi-Fi network: Robolectric's network shadow, plus the name lookup and URL
 * connection that it leaves to the device's own resolver.
 */
@Implements(Network::class)
class WifiNetworkShadow : ShadowNetwork() {
    /**
     * Passes the lookup to the JVM's InetAddress, so a name the app resolves through this Network
     * is resolved the way the JVM running the test resolves it.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    /**
     * Opens the URL with the JVM's own handler, so HTTP requests the app makes through this
     * Network reach real local sockets such as the test's HttpServer.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** Puts the phone on a Wi-Fi network, as the host's part of a Wi-Fi connection. */
fun joinWifi() {
    // The application's ConnectivityManager is the one the app queries, so the network added here
    // is the one the app sees.
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A single network with id 100; no other network is added.
    val network = ShadowNetwork.newInstance(100)
    // Wi-Fi type, subtype 0, available and in the CONNECTED state, so checks on either the
    // detailed or the plain state of the network pass.
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    shadowOf(manager).addNetwork(network, info)
    // Capabilities are kept apart from NetworkInfo, so code that asks NetworkCapabilities for its
    // transport also sees Wi-Fi, not only code that reads the network type.
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).setNetworkCapabilities(network, caps)
}

/** Starts the app and connects the reader at [port] from the Device screen, as a user would. */
fun openConnectedApp(port: Int, mode: String = "TCP", host: String = "127.0.0.1", httpPort: Int = 80): ComposeScreen {
    // Joined before launch, so the network is already present when the app first looks at
    // connectivity.
    joinWifi()
    val screen = ComposeScreen.launch()
    screen.click("Connect reader")
    screen.click("WiFi", exact = true)
    screen.type("Reader address", host)
    screen.type("HTTP port", httpPort.toString())
    // Both the TCP and the UDP field get the same port, so whichever mode is clicked next reaches
    // the same StandInServer port.
    screen.type("TCP port", port.toString())
    screen.type("UDP port", port.toString())
    screen.click(mode, exact = true)
    screen.click("Connect", exact = true)
    // For example, mode "UDP" waits for "WiFi (UDP) • Connected", so the caller gets a screen
    // whose reader has finished connecting.
    screen.await("WiFi ($mode) • Connected")
    return screen
}

/**
 * Runs with native graphics on a 411 by 1600 dp screen qualifier; JUnit builds a new instance for
 * each test, so each test gets a fresh StandInReader and StandInServer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class DeviceConnectionTest {
    /**
     * Closes the launched screens after each test; JUnit does not fix the order between this
     * method and close().
     */
    @After
    fun closeApp() = ComposeScreen.closeAll()

    /**
     * A single tag with this EPC; the list is rebuilt for each test instance.
     */
    private val standIn = StandInReader(StandInTag.parseList("E28011700000020A1B2C3D4E").toMutableList())
    /**
     * Built with the instance; its port is what connectOverWifi types into both port fields.
     */
    private val server = StandInServer(standIn)

    @After
    fun close() = server.close()

    /** The reader's answers reach the app: About shows its serial number. */
    private fun showsReaderSerial(screen: ComposeScreen) {
        // Leaves the Device screen first, because About Reader is reached through Settings. The
        // awaited serial is the one StandInReader reports, so seeing it shows that a command went
        // out and its answer came back over the chosen link.
        screen.click("Back", exact = true)
        screen.click("Settings", exact = true)
        screen.click("About Reader", exact = true)
        screen.await("0000000000000123")
    }

    /**
     * Always targets this instance's server; host and httpPort matter only to the name-resolution
     * test.
     */
    private fun connectOverWifi(mode: String, host: String = "127.0.0.1", httpPort: Int = 80) =
        openConnectedApp(server.port, mode, host, httpPort)

    @Test
    fun wifi_tcp_connects_and_home_shows_the_reader() {
        val screen = connectOverWifi("TCP")
        screen.click("Back", exact = true)
        // Over Wi-Fi, Home names the connected reader by the host that was typed in.
        screen.await("Connected to 127.0.0.1")
    }

    @Test
    fun wifi_udp_connects_and_the_reader_answers() {
        // A status line alone does not show traffic, so the serial round trip checks that
        // datagrams flow both ways.
        val screen = connectOverWifi("UDP")
        showsReaderSerial(screen)
    }

    @Test
    fun local_host_is_resolved_through_the_readers_http_endpoint() {
        // reader.local names 127.0.0.2 (src/test/resources/hosts), where only the resolver listens.
        val resolver = HttpServer.create(InetSocketAddress("127.0.0.2", 0), 0)
        // Counts requests to /resolve. The test expects exactly one, so either no lookup or a
        // repeated lookup fails it.
        var asked = 0
        resolver.createContext("/resolve") { exchange ->
            asked++
            val body = " 127.0.0.1\n".toByteArray()
            // The content length is the byte count of the body and is sent before the body is
            // written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        resolver.start()
        try {
            // The host is reader.local and the HTTP port is the resolver's ephemeral port. The app
            // has to ask /resolve and then reach StandInServer at the address it returns.
            connectOverWifi("TCP", "reader.local", resolver.address.port)
            assertEquals(1, asked)
        } finally {
            // stop(0) shuts the resolver down at once and runs even if the connection or the
            // assertion fails.
            resolver.stop(0)
        }
    }

    @Test
    fun ble_scan_lists_the_reader_and_connect_makes_it_ready() {
        // BlePeer plays the reader's end of the Bluetooth link against the same StandInReader used
        // for Wi-Fi.
        val peer = BlePeer(standIn)
        val screen = ComposeScreen.launch()
        val activity = screen.activity
        // Opening the connect sheet makes the BLE tab request its permissions, which the lines
        // below read back.
        screen.click("Connect reader")
        // The user grants the Bluetooth permissions the tab asks for.
        val request = shadowOf(activity).lastRequestedPermission
        // Grants exactly the permissions that were requested, then reports the result. The
        // zero-filled IntArray equals PERMISSION_GRANTED for each entry.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // Lets the UI react to the permission result before the scan result is delivered.
        screen.settle()
        // RSSI -50, timestamp 0 and no scan record, so the name that gets listed can only come
        // from the device itself.
        val result = ScanResult(peer.device, null, -50, 0L)
        // Delivers the result to each callback the app registered with the shadow scanner.
        shadowOf(peer.adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        screen.await("Helios BLE")
        screen.click("Connect", exact = true)
        // Lets the peer complete the connection that the Connect tap started.
        peer.accept()
        screen.await("Connected")
        showsReaderSerial(screen)
    }

    @Test
    fun disconnect_reconnect_and_remove() {
        val screen = connectOverWifi("TCP")
        // Disconnect and Connect are tapped in turn, and the status line must follow each tap
        // before the next one.
        screen.click("Disconnect", exact = true)
        screen.await("WiFi (TCP) • Not Connected")
        screen.click("Connect", exact = true)
        screen.await("WiFi (TCP) • Connected")
        screen.click("Disconnect", exact = true)
        screen.await("WiFi (TCP) • Not Connected")
        screen.click("Remove", exact = true)
        screen.await("Remove paired device?")
        // This second Remove is the confirmation dialog's button, not the first one on the card.
        screen.click("Remove", exact = true)
        // The form's Reader address field comes back once the paired reader is gone.
        screen.await("Reader address")
        assertEquals(false, screen.has("WiFi (TCP)"))
    }
}

/** USB: ShadowUsbManager supplies the device and its permission, UsbPeerShadow the reader's end of the cable. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPeerShadow::class])
class UsbConnectionTest {
    private val standIn = StandInReader(StandInTag.parseList("E28011700000020A1B2C3D4E").toMutableList())

    @Test
    fun usb_reader_attached_connects_over_cdc() {
        // Bulk endpoints 0x81 (IN, with the direction bit set) and 0x01 (OUT), each with a 64-byte
        // maximum packet.
        val endpoints = arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        )
        // Interface 0 is CDC communication class with subclass 2, protocol 1 and no endpoints.
        // Interface 1 is CDC data class and holds both bulk endpoints.
        val control = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1).apply { setEndpoints(arrayOf()) }
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(endpoints) }
        val configuration = UsbConfiguration(1, "CDC", 0, 100).apply { setInterfaces(arrayOf(control, data)) }
        // Product id 0x4001 is the value later passed to onUsbReaderAttached to find this device.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x4001, 0, 0, 0, "Quaveno", "Helios USB", "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SN1" })
        val app = RuntimeEnvironment.getApplication()
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // true grants the app permission for the device, so no permission dialog is involved.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // UsbPeerShadow.peer is static state: the shadowed USB connection talks to this
        // StandInReader.
        UsbPeerShadow.peer = standIn

        val appState = AppState(app)
        // Starts as a non-null value, so the assertion below shows that the callback ran and
        // passed null.
        var outcome: String? = "pending"
        onUsbReaderAttached(app, appState, SettingsState(), InventoryState(), 0x4001) { outcome = it }
        // A null outcome means the attach was accepted. Readiness arrives later and is awaited on
        // the main looper.
        assertEquals(null, outcome)
        awaitMain(what = "ready") { appState.isConnected }
        // Reading the serial shows that commands and answers travel over the bulk endpoints.
        awaitMain(what = "serial over USB") { appState.reader?.serialNumber == "HS-000123" }
        appState.removeReader()

        // 0x9999 matches no attached device, so the callback reports the message checked below.
        onUsbReaderAttached(app, appState, SettingsState(), InventoryState(), 0x9999) { outcome = it }
        assertEquals("The RFID reader is no longer attached.", outcome)
    }
}
