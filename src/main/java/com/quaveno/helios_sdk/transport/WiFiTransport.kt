/*
 * Keeps one TCP or UDP link to a reader over Wi-Fi, retries failed attempts, and passes lifecycle
 * events and received bytes to the delegate. connect() cancels any earlier coroutine scope and
 * starts runConnectionLoop on Dispatchers.IO. That loop picks a Wi-Fi network, may ask the
 * device's HTTP /resolve endpoint for an address, opens the socket, then blocks in a read loop
 * until an exception ends the attempt. The socket fields are shared with sendData, which queues
 * each write as a coroutine serialized by a mutex. The ready, disconnectRequested and
 * disconnectNotified flags make a requested disconnect suppress retries and errors, and report a
 * disconnect at most once until the next connect() or markReady() re-arms it.
 */
package com.quaveno.helios_sdk.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.quaveno.helios_sdk.RFIDReaderError
import com.quaveno.helios_sdk.performHttpRequest
import com.quaveno.helios_sdk.sanitizeHost
import com.quaveno.helios_sdk.sanitizePort
import com.quaveno.helios_sdk.shouldResolveHost
import com.quaveno.helios_sdk.validatedResolvedIPAddress
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
WiFiTransport implements TCP and UDP transports. Hosts that need resolving are
looked up through the HTTP /resolve endpoint, falling back to the mDNS host.
*/

class WiFiTransport(
    host: String,
    httpPort: String = "80",
    tcpPort: String = "81",
    udpPort: String = "82",
    private val transportMode: WiFiTransportMode,
    maxRetries: Int? = null,
    retryInterval: Int? = null,
    private val delegate: TransportDelegate,
    debug: Boolean = false,
    context: Context? = null,
) : TransportProtocol {

    private val tag = "[WiFiTransport]"

    private companion object {
        const val DEFAULT_MAX_RETRIES = 3
        const val DEFAULT_RETRY_INTERVAL_SECONDS = 2
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val RESOLVE_TIMEOUT_MILLIS = 3_000
        /**
         * Size of the reused receive buffer for both TCP reads and UDP datagrams.
         */
        const val MAX_PACKET_SIZE = 65_536
    }

    /**
     * Ports stay strings here and are parsed by validPort on every attempt, so a bad port fails
     * during connecting rather than at construction.
     */
    val host = sanitizeHost(host)
    val httpPort = sanitizePort(httpPort)
    val tcpPort = sanitizePort(tcpPort)
    val udpPort = sanitizePort(udpPort)

    /**
     * Without a context, connectivityManager is null, findWifiNetwork returns null, and sockets
     * use default routing instead of requiring Wi-Fi.
     */
    private val appContext = context?.applicationContext
    private val connectivityManager =
        appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Negative retry counts clamp to 0, so the first failure is reported with no retry. The
     * interval is at least one second: 5 gives 5000 ms, while 0 or -3 gives 1000 ms.
     */
    private val maxRetries = (maxRetries ?: DEFAULT_MAX_RETRIES).coerceAtLeast(0)
    private val retryIntervalMillis =
        (retryInterval ?: DEFAULT_RETRY_INTERVAL_SECONDS).coerceAtLeast(1) * 1_000L
    private val logger = if (debug) TransportLogger(null, "WiFi_$host", false) else null

    private val ready = AtomicBoolean(false)
    /**
     * Both flags start true, so a notifyDisconnectedOnce call before connect() reports nothing.
     */
    private val disconnectRequested = AtomicBoolean(true)
    private val disconnectNotified = AtomicBoolean(true)
    private val sendMutex = Mutex()

    @Volatile
    private var connectionHost = this.host

    @Volatile
    private var selectedNetwork: Network? = null

    @Volatile
    private var tcpSocket: Socket? = null

    @Volatile
    private var udpSocket: DatagramSocket? = null

    @Volatile
    private var udpTargetAddress: InetSocketAddress? = null
    /**
     * A new job and scope are made on each connect(), and sendData launches on the current scope,
     * so sends still in flight are cancelled by connect() or disconnect().
     */
    private var connectionJob: Job? = null
    private var job = SupervisorJob()
    private var scope = CoroutineScope(Dispatchers.IO + job)

    /**
     * The old loop is cancelled before its sockets are closed. The read error that follows then
     * lands in a cancelled coroutine, which returns instead of retrying or closing the new
     * connection's sockets.
     */
    @Synchronized
    override fun connect() {
        connectionJob?.cancel()
        job.cancel()
        closeSockets()

        job = SupervisorJob()
        scope = CoroutineScope(Dispatchers.IO + job)
        disconnectRequested.set(false)
        disconnectNotified.set(false)
        ready.set(false)
        connectionHost = host

        connectionJob = scope.launch {
            runConnectionLoop()
        }
    }

    /**
     * Each pass is one attempt. A successful attempt stays inside a read loop, so another pass
     * happens only after that read loop throws.
     */
    private suspend fun runConnectionLoop() {
        var retryCount = 0

        while (coroutineContext.isActive && !disconnectRequested.get()) {
            try {
                selectedNetwork = findWifiNetwork()
                // When a context was given, the absence of a Wi-Fi network is treated as a failed
                // attempt and goes through the retry path.
                if (appContext != null && selectedNetwork == null) {
                    throw NoRouteToHostException("No connected Wi-Fi network is available.")
                }

                connectionHost = resolveConnectionHost()
                when (transportMode) {
                    WiFiTransportMode.TCP -> {
                        connectTcp()
                        // connectTcp has just set tcpSocket. It is null only if a concurrent
                        // closeSockets ran, and the resulting exception is retried like any other.
                        readTcpLoop(requireNotNull(tcpSocket))
                    }
                    WiFiTransportMode.UDP -> {
                        connectUdp()
                        readUdpLoop(requireNotNull(udpSocket))
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A cancelled loop returns before closeSockets, so it cannot close sockets that a
                // newer connect() already opened.
                if (!coroutineContext.isActive) {
                    return
                }

                // getAndSet makes sendData reject new writes and also tells whether this failure
                // dropped a working link.
                val wasReady = ready.getAndSet(false)
                closeSockets()

                // disconnect() sets this flag before closing sockets, so the read error it causes
                // ends the loop without a log, error or retry.
                if (disconnectRequested.get()) {
                    return
                }

                Log.w(tag, "Connection failed: ${error.message}", error)

                // A drop of a working connection starts a fresh count of retries.
                if (wasReady) {
                    notifyDisconnectedOnce()
                    retryCount = 0
                }

                // With maxRetries 3, failures at counts 0, 1 and 2 are retried and raise the count
                // to 3; the fourth consecutive failure calls finishWithError.
                if (retryCount >= maxRetries) {
                    finishWithError(error)
                    return
                }

                retryCount++
                Log.i(tag, "Retrying in ${retryIntervalMillis / 1000}s ($retryCount/$maxRetries)")
                delay(retryIntervalMillis)
            }
        }
    }

    /**
     * Throws only on cancellation. A non-200 status, an invalid body or any exception falls back
     * to the original host. The request goes through the chosen network's openConnection, so the
     * lookup uses Wi-Fi even when another network is the default.
     */
    private suspend fun resolveConnectionHost(): String {
        if (!shouldResolveHost(host)) {
            return host
        }

        val network = selectedNetwork

        return try {
            val (data, response) = performHttpRequest(
                urlStr = "http://$host:$httpPort/resolve",
                method = "GET",
                timeoutMillis = RESOLVE_TIMEOUT_MILLIS,
                connectionProvider = { url ->
                    network?.openConnection(url) ?: url.openConnection()
                }
            )

            val resolvedAddress = if (response.statusCode == 200) {
                validatedResolvedIPAddress(data)
            } else {
                null
            }

            if (resolvedAddress == null) {
                Log.w(tag, "Resolver returned an invalid response; using mDNS host $host")
                host
            } else {
                Log.i(tag, "Resolved $host to $resolvedAddress")
                resolvedAddress
            }
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }

            Log.w(tag, "Unable to resolve $host; using mDNS host", error)
            host
        }
    }

    /**
     * The socket comes from the Wi-Fi network's factory so it routes over Wi-Fi. On a connect
     * failure or timeout it is closed before the error is rethrown.
     */
    private fun connectTcp() {
        val port = validPort(tcpPort, "tcpPort")
        val address = socketAddress(connectionHost, port)
        val socket = (selectedNetwork?.socketFactory?.createSocket() ?: Socket()).apply {
            try {
                connect(address, CONNECT_TIMEOUT_MILLIS)
            } catch (error: Throwable) {
                runCatching { close() }
                throw error
            }
        }

        tcpSocket = socket
        markReady("TCP")
    }

    private fun connectUdp() {
        val port = validPort(udpPort, "udpPort")
        val target = socketAddress(connectionHost, port)
        // The socket is created unbound so it can be attached to the Wi-Fi network before binding
        // to an ephemeral local port (port 0) and connecting. After connect, receive only accepts
        // datagrams from the target.
        val socket = DatagramSocket(null).apply {
            try {
                selectedNetwork?.bindSocket(this)
                bind(InetSocketAddress(0))
                connect(target)
            } catch (error: Throwable) {
                runCatching { close() }
                throw error
            }
        }

        udpTargetAddress = target
        udpSocket = socket
        markReady("UDP")
    }

    /**
     * Re-arms disconnectNotified so the next drop of this link reports one disconnect. The
     * delegate callbacks run on the IO thread.
     */
    private fun markReady(protocolName: String) {
        ready.set(true)
        disconnectNotified.set(false)
        Log.i(tag, "$protocolName connection ready at $connectionHost")
        delegate.transportDidConnect()
        delegate.transportDidBecomeReady()
    }

    /**
     * read blocks. The loop ends only by exception: -1 becomes EOFException, and closeSockets
     * makes a pending read throw. Each chunk is copied out of the reused buffer, and TCP chunk
     * boundaries need not match the reader's messages.
     */
    private suspend fun readTcpLoop(socket: Socket) {
        val stream = socket.getInputStream()
        val buffer = ByteArray(MAX_PACKET_SIZE)

        while (coroutineContext.isActive && !disconnectRequested.get() && !socket.isClosed) {
            val bytesRead = stream.read(buffer)
                if (bytesRead < 0) {
                    throw EOFException("TCP connection closed by reader.")
                }

                if (bytesRead == 0) {
                    continue
                }

                val data = buffer.copyOf(bytesRead)
                logger?.log(data, TransportLogger.Action.RECEIVE)
                delegate.transportDidReceiveMessage(data)
        }
    }

    private suspend fun readUdpLoop(socket: DatagramSocket) {
        val buffer = ByteArray(MAX_PACKET_SIZE)

        while (coroutineContext.isActive && !disconnectRequested.get() && !socket.isClosed) {
                // A fresh packet is made each time because receive shrinks the packet's length to
                // the last datagram's size.
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                logger?.log(data, TransportLogger.Action.RECEIVE)
                delegate.transportDidReceiveMessage(data)
        }
    }

    /**
     * Names are looked up through the selected network when there is one, and only the first
     * address is used. An empty result becomes NoRouteToHostException.
     */
    private fun socketAddress(targetHost: String, port: Int): InetSocketAddress {
        val network = selectedNetwork
        val addresses = network?.getAllByName(targetHost) ?: InetAddress.getAllByName(targetHost)
        val address = addresses.firstOrNull()
            ?: throw NoRouteToHostException("Unable to resolve $targetHost on Wi-Fi.")
        return InetSocketAddress(address, port)
    }

    @Suppress("DEPRECATION")
    private fun findWifiNetwork(): Network? {
        val connectivityManager = connectivityManager ?: return null

        return connectivityManager.allNetworks.firstOrNull { network ->
            connectivityManager
                .getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /**
     * "81" gives 81, while "0", "70000" or "abc" throw TransportNotReady. The connection loop
     * retries that error like any other failure.
     */
    private fun validPort(value: String, name: String): Int {
        return value.toIntOrNull()
            ?.takeIf { it in 1..65_535 }
            ?: throw RFIDReaderError.TransportNotReady("Invalid $name $value")
    }

    /**
     * The error is reported before the disconnect. If a drop earlier in this loop already notified
     * a disconnect, no second disconnect is sent.
     */
    private fun finishWithError(error: Throwable) {
        if (disconnectRequested.get()) {
            return
        }

        ready.set(false)
        delegate.transportDidEncounteredError(error)
        notifyDisconnectedOnce()
    }

    private fun notifyDisconnectedOnce() {
        if (disconnectNotified.compareAndSet(false, true)) {
            delegate.transportDidDisconnect()
        }
    }

    /**
     * The flag is set first so that the loop and any failing send see it and stay silent.
     * scope.cancel also stops queued sends.
     */
    @Synchronized
    override fun disconnect() {
        disconnectRequested.set(true)
        ready.set(false)
        connectionJob?.cancel()
        connectionJob = null
        closeSockets()
        notifyDisconnectedOnce()
        scope.cancel()
    }

    override val maximumWriteValueLength: Int?
        get() = super.maximumWriteValueLength

    /**
     * The fields are cleared before closing, so a later send finds null and fails with
     * TransportNotReady. Errors from close are ignored.
     */
    private fun closeSockets() {
        val tcp = tcpSocket
        val udp = udpSocket
        tcpSocket = null
        udpSocket = null
        udpTargetAddress = null
        runCatching { tcp?.close() }
        runCatching { udp?.close() }
    }

    override fun sendData(data: ByteArray): ByteArray? = sendData(data, null)

    /**
     * Throws only when not ready and otherwise returns null at once. The outcome reaches the
     * completion and the delegate later, on an IO thread. Sockets are read inside the lock, so
     * each write uses whatever socket is current when its turn comes, and TCP writes do not
     * interleave.
     */
    override fun sendData(
        data: ByteArray,
        completion: ((Throwable?) -> Unit)?,
    ): ByteArray? {
        if (!ready.get()) {
            throw RFIDReaderError.TransportNotReady("Transport is not ready to send data.")
        }

        logger?.log(data, TransportLogger.Action.SEND)

        scope.launch {
            try {
                sendMutex.withLock {
                    when (transportMode) {
                        WiFiTransportMode.TCP -> {
                            val socket = tcpSocket
                                ?: throw RFIDReaderError.TransportNotReady("TCP socket unavailable.")
                            socket.getOutputStream().run {
                                write(data)
                                flush()
                            }
                        }
                        WiFiTransportMode.UDP -> {
                            val socket = udpSocket
                                ?: throw RFIDReaderError.TransportNotReady("UDP socket unavailable.")
                            val target = udpTargetAddress
                                ?: throw RFIDReaderError.TransportNotReady("UDP target unavailable.")
                            socket.send(DatagramPacket(data, data.size, target))
                        }
                    }
                }
                completion?.invoke(null)
                delegate.transportDidWriteMessage()
            } catch (error: Throwable) {
                completion?.invoke(error)
                // Closing the sockets after a real send failure makes the blocked read throw,
                // which sends the connection loop into its retry path.
                if (error !is CancellationException && !disconnectRequested.get()) {
                    Log.e(tag, "Send failed", error)
                    delegate.transportDidEncounteredError(error)
                    closeSockets()
                }
            }
        }

        return null
    }
}
