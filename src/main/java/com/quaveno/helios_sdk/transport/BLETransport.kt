/*
 * Maintains one BLE GATT link to the device whose address is `identifier` and moves byte frames
 * between it and a `TransportDelegate`. After `connect`, the GATT callbacks run a fixed setup
 * chain: request a larger MTU, discover the service, enable notifications on the read
 * characteristic, then set `ready` and report it. `sendData` only enqueues a copy of the frame.
 * `drainNextWrite` hands one frame at a time to Android, and `onCharacteristicWrite` completes it
 * and starts the next. Any write failure or disconnect fails every queued frame with one error,
 * and notifications are copied and forwarded to the delegate.
 */
package com.quaveno.helios_sdk.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Log
import com.quaveno.helios_sdk.RFIDReaderError
import java.util.UUID

/**
 * BLE transport.
 *
 * Life-cycle:
 * 1. [connect] opens a GATT connection via [BluetoothDevice.connectGatt].
 * 2. Once connected, [BluetoothGattCallback.onConnectionStateChange] reports via
 *    [TransportDelegate] and requests a larger MTU; after service discovery and the
 *    notification descriptor write the transport flags itself ready.
 * 3. [BluetoothGattCallback.onCharacteristicChanged] forwards incoming frames
 *    to the protocol layer via [TransportDelegate]. Outbound writes are queued
 *    and drained one at a time after each `onCharacteristicWrite`.
 */
class BLETransport @JvmOverloads constructor(
  private val context: Context,
  private val identifier: String,
  private val timeoutMs: Long = 30_000L,
  @Suppress("unused") maxRetries: Int? = null,
  @Suppress("unused") retryInterval: Int? = null,
  private val delegate: TransportDelegate,
  debug: Boolean = false,
) : TransportProtocol {

  private val tag = "[BLETransport]"
  /**
   * Created only in debug mode; every logging call below is null-safe, so nothing is logged
   * otherwise.
   */
  private val logger: TransportLogger? = if (debug) TransportLogger(context, "BLE_$identifier") else null

  /**
   * Null when the system service is unavailable, in which case `connect` throws instead of
   * reporting through the delegate.
   */
  private val bluetoothManager: BluetoothManager? =
    context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
  private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

  // GATT state
  private var gatt: BluetoothGatt? = null
  /**
   * Both characteristics are assigned in `onServicesDiscovered`; `drainNextWrite` fails the queue
   * if the write one is still null.
   */
  private var readCharacteristic: BluetoothGattCharacteristic? = null
  private var writeCharacteristic: BluetoothGattCharacteristic? = null

  /**
   * Written from GATT callbacks and read by callers of `sendData`, so the flag is volatile.
   */
  @Volatile
  private var ready: Boolean = false

  /**
   * Guards both `pendingWrites` and `activeWrite`; a non-null `activeWrite` means Android holds a
   * write whose `onCharacteristicWrite` has not yet arrived.
   */
  private val writeLock = Any()
  private val pendingWrites = ArrayDeque<PendingWrite>()
  private var activeWrite: PendingWrite? = null

  /**
   * Starts at 23, giving a 20-byte write limit until `onMtuChanged` raises it, e.g. 517 gives 514.
   */
  @Volatile
  private var negotiatedMtu: Int = DEFAULT_MTU

  /**
   * Max bytes a single write can carry. Mirrors the negotiated ATT MTU minus
   * the 3-byte ATT header. Protocol callers must chunk outgoing frames against
   * this value before calling [sendData].
   */
  override val maximumWriteValueLength: Int
    get() = (negotiatedMtu - ATT_HEADER_LENGTH).coerceAtLeast(0)

  override fun connect() {
    // A missing adapter throws, while a disabled adapter or bad address is reported to the
    // delegate and returns quietly.
    val adapter = bluetoothAdapter ?: throw RFIDReaderError.TransportNotReady("BluetoothAdapter unavailable.")
    if (!adapter.isEnabled) {
      Log.w(tag, "Bluetooth adapter is disabled. Cannot connect.")
      delegate.transportDidEncounteredError(RFIDReaderError.TransportNotReady("Bluetooth adapter is disabled."))
      return
    }
    val device = try {
      // `getRemoteDevice` throws IllegalArgumentException for a malformed address string.
      adapter.getRemoteDevice(identifier)!!
    } catch (iae: IllegalArgumentException) {
      delegate.transportDidEncounteredError(iae)
      return
    }
    // Direct connection (no autoConnect) over LE; the handle is kept so `disconnect` and writes
    // can reach it.
    gatt = device.connectGatt(context, /* autoConnect = */ false, gattCallback, BluetoothDevice.TRANSPORT_LE)
  }

  override fun disconnect() {
    gatt?.disconnect()
    // onConnectionStateChange(STATE_DISCONNECTED) handles the close + delegate.
  }

  @Throws(RFIDReaderError.TransportNotReady::class)
  override fun sendData(data: ByteArray): ByteArray? {
    // Fire-and-forget variant; the result is always null.
    return sendData(data, completion = null)
  }

  @Throws(RFIDReaderError.TransportNotReady::class)
  override fun sendData(data: ByteArray, completion: ((Throwable?) -> Unit)?): ByteArray? {
    if (!ready) {
      throw RFIDReaderError.TransportNotReady("Transport is not ready to send data.")
    }
    // Frames are never split here; before MTU negotiation a 21-byte frame already exceeds the
    // 20-byte limit and throws.
    if (data.size > maximumWriteValueLength) {
      throw RFIDReaderError.TransportNotReady(
        "BLE frame (${data.size} bytes) exceeds negotiated write limit " +
          "(${maximumWriteValueLength} bytes).",
      )
    }
    synchronized(writeLock) {
      // Copied so later changes to the caller's array cannot alter the queued bytes.
      pendingWrites.addLast(PendingWrite(data.copyOf(), completion))
    }
    drainNextWrite()
    // Completion is reported asynchronously through `completion` and `transportDidWriteMessage`,
    // never by the return value.
    return null
  }

  private fun drainNextWrite() {
    val write: PendingWrite
    synchronized(writeLock) {
      // Keeps at most one GATT write in flight; the next starts only after `onCharacteristicWrite`
      // clears `activeWrite`.
      if (activeWrite != null || pendingWrites.isEmpty()) {
        return
      }
      write = pendingWrites.removeFirst()
      activeWrite = write
    }

    // Snapshots the fields, since the disconnect callback may null `gatt` concurrently.
    val savedChar = writeCharacteristic
    val currentGatt = gatt
    // The dequeued frame is already in `activeWrite`, so `failPendingWrites` fails it along with
    // the rest.
    if (savedChar == null || currentGatt == null || !ready) {
      failPendingWrites(RFIDReaderError.TransportNotReady("BLE transport became unavailable while writing."))
      return
    }

    logger?.log(write.data, TransportLogger.Action.SEND)
    // API 33+ returns a status code; older APIs return a boolean and take the value through the
    // characteristic.
    val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      @Suppress("DEPRECATION")
      val status = currentGatt.writeCharacteristic(
        savedChar,
        write.data,
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
      )
      status == BluetoothStatusCodes.SUCCESS
    } else {
      @Suppress("DEPRECATION")
      run {
        savedChar.value = write.data
        savedChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        currentGatt.writeCharacteristic(savedChar)
      }
    }

    // A rejected write produces no write callback, so the queue is failed rather than left blocked
    // behind `activeWrite`.
    if (!accepted) {
      failPendingWrites(RFIDReaderError.TransportNotReady("Android rejected the BLE characteristic write."))
    }
  }

  /**
   * Gathers the active frame first and then queued frames in FIFO order under the lock, then runs
   * their completions after releasing it.
   */
  private fun failPendingWrites(error: Throwable, notifyDelegate: Boolean = true) {
    val failed: List<PendingWrite>
    synchronized(writeLock) {
      failed = buildList {
        activeWrite?.let(::add)
        addAll(pendingWrites)
      }
      activeWrite = null
      pendingWrites.clear()
    }
    for (write in failed) {
      write.completion?.invoke(error)
    }
    if (notifyDelegate) {
      delegate.transportDidEncounteredError(error)
    }
  }

  private data class PendingWrite(
    val data: ByteArray,
    val completion: ((Throwable?) -> Unit)?,
  )

  /**
   * Drives setup in order: connection, MTU, discovery, descriptor write, ready.
   */
  private val gattCallback = object : BluetoothGattCallback() {

    @Suppress("DEPRECATION")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      when (newState) {
        BluetoothProfile.STATE_CONNECTED -> {
          // Connected is not ready: `sendData` throws until service discovery and the descriptor
          // write set `ready`.
          delegate.transportDidConnect()
          // Request MTU before discovering services so writes can carry
          // larger BLE frames as soon as the characteristic is ready.
          if (!gatt.requestMtu(MAX_MTU)) {
            // `requestMtu` returning false means no `onMtuChanged` will follow, so discovery
            // starts here at the default MTU.
            gatt.discoverServices()
          }
        }

        BluetoothProfile.STATE_DISCONNECTED -> {
          // Cleared first so new `sendData` calls throw during teardown.
          ready = false
          // The delegate hears of this through `transportDidDisconnect` instead of an error.
          failPendingWrites(RFIDReaderError.TransportNotReady("Bluetooth disconnected before queued writes completed."), notifyDelegate = false)
          this@BLETransport.gatt?.close()
          this@BLETransport.gatt = null
          delegate.transportDidDisconnect()
        }
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      // Clamped so the write limit never drops below 20; a reported 185 gives 182. A failed
      // negotiation still proceeds to discovery.
      negotiatedMtu = mtu.coerceAtLeast(DEFAULT_MTU)
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.w(tag, "MTU negotiation failed with status=$status; negotiated mtu=$mtu")
      }
      gatt.discoverServices()
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.w(tag, "onServicesDiscovered: status=$status")
        // No delegate error here; `ready` simply stays false.
        return
      }
      val service = gatt.getService(SERVICE_UUID)
      if (service == null) {
        Log.w(tag, "Service $SERVICE_UUID not present on device")
        delegate.transportDidEncounteredError(
          RFIDReaderError.TransportNotReady("BLE service $SERVICE_UUID not found."),
        )
        return
      }

      readCharacteristic = service.getCharacteristic(READ_UUID)
      writeCharacteristic = service.getCharacteristic(WRITE_UUID)

      val chr = readCharacteristic
      if (chr == null || writeCharacteristic == null) {
        Log.w(tag, "Read / write characteristics missing")
        delegate.transportDidEncounteredError(
          RFIDReaderError.TransportNotReady("BLE characteristics not discovered."),
        )
        return
      }

      // Enables local delivery of notifications; the CCC descriptor write below tells the
      // peripheral to send them.
      gatt.setCharacteristicNotification(chr, true)
      val descriptor = chr.getDescriptor(CCC_DESCRIPTOR_UUID)
      if (descriptor != null) {
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          @Suppress("DEPRECATION")
          gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
        } else {
          @Suppress("DEPRECATION")
          run {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
          }
        }
        // Android refuses other GATT writes while this one is in flight, so `onDescriptorWrite`
        // flags the transport ready.
        if (accepted) return
      }

      // Reached when the descriptor is absent or its write was rejected, so ready is flagged
      // without waiting for `onDescriptorWrite`.
      ready = true
      delegate.transportDidBecomeReady()
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      // The CCC write is the only descriptor write issued, so any completion marks the link ready;
      // `status` is not consulted.
      ready = true
      delegate.transportDidBecomeReady()
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      // API 33+ passes value as a parameter, older APIs expect characteristic.value
      val value: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Returning early keeps an API 33+ notification from being delivered twice.
        return // handled by the 3-arg overload below
      } else {
        @Suppress("DEPRECATION")
        characteristic.value ?: return
      }
      logger?.log(value, TransportLogger.Action.RECEIVE)
      // Copied so the delegate owns an array independent of the characteristic's buffer.
      delegate.transportDidReceiveMessage(value.copyOf())
    }

    // API 33+ overload with explicit value parameter
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      logger?.log(value, TransportLogger.Action.RECEIVE)
      delegate.transportDidReceiveMessage(value.copyOf())
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      // Takes and clears the slot atomically so `drainNextWrite` below can start the next frame.
      val completed = synchronized(writeLock) {
        activeWrite.also { activeWrite = null }
      }
      if (status == BluetoothGatt.GATT_SUCCESS) {
        completed?.completion?.invoke(null)
        delegate.transportDidWriteMessage()
        drainNextWrite()
      } else {
        val error = RFIDReaderError.TransportNotReady(
          "BLE characteristic write failed with status=$status.",
        )
        completed?.completion?.invoke(error)
        // `activeWrite` is already null, so the failed frame's completion is not invoked a second
        // time; only the queued frames and the delegate hear of it.
        failPendingWrites(error)
      }
    }
  }

  companion object {
    /** Service exposing the reader's read and write characteristics. */
    val SERVICE_UUID: UUID = UUID.fromString("31306C34-7735-3134-6A6D-346837347270")

    /** Peripheral-to-central notify characteristic. */
    val READ_UUID: UUID = UUID.fromString("32306C34-7735-3134-6A6D-346837347270")

    /** Central-to-peripheral write characteristic. */
    val WRITE_UUID: UUID = UUID.fromString("33306C34-7735-3134-6A6D-346837347270")

    /** Standard Client Characteristic Configuration descriptor (enables notifications). */
    private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * 23 is the minimum ATT MTU, and 517 is the largest that can be requested.
     */
    private const val DEFAULT_MTU = 23
    private const val MAX_MTU = 517
    private const val ATT_HEADER_LENGTH = 3
  }
}
