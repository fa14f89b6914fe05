/*
 * Serves the stand-in reader (StandInReader.kt) on 127.0.0.1: TCP and UDP on one port, as the
 * SDK's Wi-Fi transport reaches a reader. Start it with the README's command:
 *   --port N (0 picks a free one), --tags EPC[:RSSI],… (hex EPCs), --key K (hex cipher key).
 */
package com.quaveno.helios_sdk.standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class StandInServer(val reader: StandInReader, port: Int = 0) : AutoCloseable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val tcp = ServerSocket(port, 4, loopback)
    private val udp = DatagramSocket(InetSocketAddress(loopback, tcp.localPort))
    val port: Int get() = tcp.localPort

    @Volatile
    private var closed = false

    init {
        thread(name = "stand-in-tcp", isDaemon = true) {
            while (!closed) {
                val socket = runCatching { tcp.accept() }.getOrNull() ?: break
                serve(socket)
            }
        }
        thread(name = "stand-in-udp", isDaemon = true) {
            val buffer = ByteArray(65_536)
            while (!closed) {
                val packet = DatagramPacket(buffer, buffer.size)
                if (runCatching { udp.receive(packet) }.isFailure) break
                val peer = packet.socketAddress
                reader.send = { bytes -> runCatching { udp.send(DatagramPacket(bytes, bytes.size, peer)) } }
                reader.receive(packet.data.copyOfRange(0, packet.length))
            }
        }
    }

    private fun serve(socket: Socket) {
        // The reader reports the address and hardware address of the socket it answers on.
        reader.ipv4 = socket.localAddress.address
        reader.mac = NetworkInterface.getByInetAddress(socket.localAddress)?.hardwareAddress ?: ByteArray(6)
        val out = socket.getOutputStream()
        reader.send = { bytes -> runCatching { synchronized(out) { out.write(bytes); out.flush() } } }
        thread(name = "stand-in-tcp-client", isDaemon = true) {
            val buffer = ByteArray(65_536)
            socket.use {
                while (!closed) {
                    val count = runCatching { it.getInputStream().read(buffer) }.getOrDefault(-1)
                    if (count < 0) break
                    reader.receive(buffer.copyOfRange(0, count))
                }
            }
            reader.stop()
        }
    }

    override fun close() {
        closed = true
        reader.stop()
        runCatching { tcp.close() }
        runCatching { udp.close() }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val tags = StandInTag.parseList(options["tags"] ?: "E28011700000020A1B2C3D4E:-52,E28011700000020A1B2C3D4F:-61")
    val server = StandInServer(StandInReader(tags.toMutableList(), (options["key"] ?: "5F").toInt(16)), options["port"]?.toInt() ?: 8181)
    println("Stand-in reader on 127.0.0.1:${server.port} (TCP and UDP) with ${tags.size} tags")
    Thread.currentThread().join()
}
