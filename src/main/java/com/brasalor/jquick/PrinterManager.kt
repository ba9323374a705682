/*
 * Sends a print job's bytes to a printer over one of three transports and reports the outcome as a
 * SendResult instead of throwing. A Printer value carries the kind, display name and address; send
 * picks the transport from the kind and turns any exception into Failed. The Bluetooth paths need
 * a present, enabled adapter, and the LE path blocks its calling thread until the GATT callbacks
 * finish or a timeout passes. Printers can be saved as strings and rebuilt with Printer.parse.
 */
package com.brasalor.jquick

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends raw bytes to a printer over any of:
 *  - Bluetooth Classic (SPP)
 *  - Bluetooth LE (GATT)
 *  - WiFi / LAN socket (default port 9100)
 */
object PrinterManager {

    /**
     * UUID of the RFCOMM service record that sendSpp connects to.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Service/characteristic pairs tried first when looking for a writable BLE characteristic. */
    private val BLE_CANDIDATES: List<Pair<UUID, UUID>> = listOf(
        UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455") to
            UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
        UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb") to
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
    )

    /**
     * label is a readable name for each kind; the code here never reads it.
     */
    enum class Kind(val label: String) { SPP("Bluetooth (classic)"), BLE("Bluetooth LE"), WIFI("WiFi network") }

    /**
     * address is a Bluetooth hardware address for SPP and BLE, and host or host:port for WIFI.
     */
    data class Printer(val kind: Kind, val name: String, val address: String) {
        /** Id made of kind and address. */
        fun id(): String = "${kind.name}|$address"
        /** Kind, address and name joined for storage; read back by [parse]. */
        fun storageValue(): String = "${kind.name}|$address|$name"
        companion object {
            /**
             * Needs at least three parts, so it reads storageValue strings. An id() string has
             * only two parts and gives null. With limit 3 a name containing '|' stays whole:
             * "WIFI|host:9100|Front|Desk" gives address "host:9100" and name "Front|Desk".
             */
            fun parse(id: String): Printer? {
                val parts = id.split("|", limit = 3)
                if (parts.size < 3) return null
                // An unknown kind name makes valueOf throw, so the input is rejected with null.
                val kind = try {
                    Kind.valueOf(parts[0])
                } catch (_: Exception) {
                    return null
                }
                // Parts are stored in the order kind, address, name, but the constructor takes
                // kind, name, address.
                return Printer(kind, parts[2], parts[1])
            }
        }
    }

    sealed class SendResult {
        object Ok : SendResult()
        data class Failed(val message: String) : SendResult()
    }

    /**
     * Returns null when the system gives no BluetoothManager or the device has no adapter.
     */
    fun adapter(context: Context): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    /** Paired Bluetooth devices, listed as classic (SPP) printers. */
    @SuppressLint("MissingPermission")
    fun bondedPrinters(context: Context): List<Printer> {
        val a = adapter(context) ?: return emptyList()
        if (!a.isEnabled) return emptyList()
        return try {
            // A device with no name is listed under its address.
            a.bondedDevices?.map { d ->
                Printer(Kind.SPP, d.name ?: d.address, d.address)
            } ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Chooses the transport from printer.kind. Any exception from connecting or writing becomes
     * Failed with the exception's message, so callers only see a result.
     */
    fun send(context: Context, printer: Printer, bytes: ByteArray): SendResult =
        try {
            when (printer.kind) {
                Kind.SPP -> sendSpp(context, printer, bytes)
                Kind.BLE -> sendBle(context, printer, bytes)
                Kind.WIFI -> sendWifi(printer, bytes)
            }
        } catch (_: SecurityException) {
            // This catch must come before the general Exception catch, or that one would handle
            // permission errors first and this branch could never run.
            SendResult.Failed("Bluetooth permission is not granted.")
        } catch (e: Exception) {
            SendResult.Failed(e.message ?: "Could not reach the printer.")
        }

    @SuppressLint("MissingPermission")
    private fun sendSpp(context: Context, printer: Printer, bytes: ByteArray): SendResult {
        val a = adapter(context) ?: return SendResult.Failed("No Bluetooth on this phone.")
        if (!a.isEnabled) return SendResult.Failed("Bluetooth is off.")
        val device = a.getRemoteDevice(printer.address)
        // Stops any device discovery still running, which can slow or stall an RFCOMM connection.
        a.cancelDiscovery()
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        return try {
            socket.connect()
            val out = socket.outputStream
            out.write(bytes)
            out.flush()
            SendResult.Ok
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    @SuppressLint("MissingPermission")
    private fun sendBle(context: Context, printer: Printer, bytes: ByteArray): SendResult {
        val a = adapter(context) ?: return SendResult.Failed("No Bluetooth on this phone.")
        if (!a.isEnabled) return SendResult.Failed("Bluetooth is off.")
        val device = a.getRemoteDevice(printer.address)
        // Released once by whichever callback reaches a final outcome, so the waiting thread can
        // continue.
        val latch = CountDownLatch(1)
        // Kept when nothing releases the latch within the 20-second wait.
        var result: SendResult = SendResult.Failed("Timed out talking to the printer.")
        var gatt: BluetoothGatt? = null
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // Discovering services starts the write, which happens in
                    // onServicesDiscovered.
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    // A drop before the write finishes ends the wait early with a failure.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        result = SendResult.Failed("The printer disconnected.")
                        latch.countDown()
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val ch = findWritable(g)
                if (ch == null) {
                    result = SendResult.Failed("No writable printer characteristic found on this device.")
                    latch.countDown()
                    return
                }
                // Write in 20-byte chunks, what a link's default 23-byte MTU carries, with a short
                // pause between them.
                val chunk = 20
                var offset = 0
                while (offset < bytes.size) {
                    // With 50 bytes this writes 0..20, 20..40 and 40..50, three writes.
                    // Empty input skips the loop and reports Ok.
                    val end = minOf(offset + chunk, bytes.size)
                    ch.value = bytes.copyOfRange(offset, end)
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    // A false return means the stack did not queue the write, and the remaining
                    // chunks are skipped.
                    if (!g.writeCharacteristic(ch)) {
                        result = SendResult.Failed("Writing to the printer failed.")
                        latch.countDown()
                        return
                    }
                    // The pause runs on the callback thread, so 50 bytes hold it for about 90 ms.
                    try { Thread.sleep(30) } catch (_: InterruptedException) {}
                    offset = end
                }
                result = SendResult.Ok
                latch.countDown()
            }
        }
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // The return value is ignored, so a timeout falls through with the default Failed result.
        latch.await(20, TimeUnit.SECONDS)
        // Read before disconnecting: the disconnect's own state change must not overwrite it.
        val outcome = result
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) {}
        return outcome
    }

    /**
     * Known service and characteristic pairs are checked first, in list order. After that, the
     * first characteristic in any discovered service that supports either write type is used.
     */
    private fun findWritable(g: BluetoothGatt): BluetoothGattCharacteristic? {
        for ((serviceUuid, charUuid) in BLE_CANDIDATES) {
            val ch = g.getService(serviceUuid)?.getCharacteristic(charUuid) ?: continue
            return ch
        }
        for (service in g.services) {
            for (ch in service.characteristics) {
                // Kotlin applies the infix `and` before `!=`, so this tests whether the masked
                // property bits are non-zero.
                if (ch.properties and
                    (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ) return ch
            }
        }
        return null
    }

    private fun sendWifi(printer: Printer, bytes: ByteArray): SendResult {
        // "host:9100" splits into host and port. A bare "host" uses 9100, and a port that is not a
        // number, as in "host:x", also falls back to 9100.
        val parts = printer.address.split(":")
        val host = parts[0]
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 9100
        // The connect attempt gives up after 6000 ms. `use` closes the socket even when the write
        // throws.
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 6000)
            val out = s.getOutputStream()
            out.write(bytes)
            out.flush()
        }
        return SendResult.Ok
    }
}
