/*
 * STAND-IN for a WiFi ESC/POS printer (not a device): a TCP listener on 127.0.0.1 that takes each
 * connection's bytes as one print job, as a network printer on port 9100 does, keeps them, and
 * prints the readable lines it received with the ESC/POS control sequences skipped.
 */
package com.brasalor.jquick.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

class PrinterStandIn(port: Int = 0) {
    private val socket = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    /** The address to type into the printer picker. */
    val address: String get() = "127.0.0.1:$port"
    /** Each job's bytes, in the order received. */
    val jobs: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

    fun start(): PrinterStandIn {
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                val bytes = client.use { it.getInputStream().readBytes() }
                jobs.add(bytes)
                readableLines(bytes).forEach { println("[printer $port] $it") }
            }
        }
        return this
    }

    fun stop() = socket.close()

    /** Every readable line of all jobs so far. */
    fun lines(): List<String> = synchronized(jobs) { jobs.flatMap { readableLines(it) } }

    companion object {
        private const val ESC = 0x1B
        private const val GS = 0x1D

        /** The text a printer would print from [job], one entry per line feed; commands skipped. */
        fun readableLines(job: ByteArray): List<String> {
            val out = ArrayList<String>()
            val line = java.io.ByteArrayOutputStream()
            var i = 0
            fun at(k: Int) = if (k < job.size) job[k].toInt() and 0xFF else 0
            while (i < job.size) {
                val b = at(i)
                i += when (b) {
                    ESC -> if (at(i + 1) == '@'.code) 2 else 3
                    GS -> when (at(i + 1)) {
                        '('.code -> 5 + at(i + 3) + 256 * at(i + 4)
                        'k'.code -> if (at(i + 2) >= 65) 4 + at(i + 3)
                                    else { var e = i + 3; while (e < job.size && at(e) != 0) e++; e - i + 1 }
                        else -> 3
                    }
                    0x0A -> { if (line.size() > 0) out.add(line.toString(Charsets.UTF_8)); line.reset(); 1 }
                    else -> { line.write(b); 1 }
                }
            }
            if (line.size() > 0) out.add(line.toString(Charsets.UTF_8))
            return out
        }
    }
}
