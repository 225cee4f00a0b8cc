// Stand-in for an ELM327 adapter with a car behind it (not the real device): the adapter's side.
package com.belsalix.app.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.Locale
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/** Pairs the stand-in: tests and the start command call [pair] before MainActivity starts. */
object Elm327Stand {
    /** The car behind the paired adapter; every new connection talks to it. */
    @Volatile var car: CarState? = null
        private set

    /** Turns Bluetooth on and makes [mac] the only paired device, an ELM327 plugged into [car]. */
    @Suppress("DEPRECATION")
    fun pair(name: String = "OBDII", mac: String = "00:1D:A5:68:98:8B", car: CarState = CarState()): CarState {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(mutableSetOf(device))
        this.car = car
        return car
    }
}

/** A fresh socket per connection, so a flow that reconnects (the erase) gets an open one. */
@Implements(BluetoothDevice::class)
class Elm327DeviceShadow : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java)
}

/** RFCOMM socket over java.nio pipes; connecting starts an [Elm327Simulator] on the other end. */
@Implements(BluetoothSocket::class)
class Elm327SocketShadow : ShadowBluetoothSocket() {
    private val toDevice = Pipe.open()
    private val toApp = Pipe.open()
    private val appIn = Channels.newInputStream(toApp.source())
    private val appOut = Channels.newOutputStream(toDevice.sink())

    @Implementation
    override fun getInputStream(): InputStream = appIn

    @Implementation
    override fun getOutputStream(): OutputStream = appOut

    @Implementation
    override fun connect() {
        val car = Elm327Stand.car
        if (car == null || !car.pluggedIn) {
            // Nothing answers the page: a real RFCOMM connect gives up after a while
            Thread.sleep(300)
            throw IOException("read failed, socket might closed or timeout, read ret: -1")
        }
        super.connect()
        Elm327Simulator(car, Channels.newInputStream(toDevice.source()), Channels.newOutputStream(toApp.sink())).start()
    }

    @Implementation
    override fun close() {
        super.close()
        // Ends the simulator's read and the app's, as a dropped link would
        listOf(appIn, appOut, toDevice.source(), toApp.sink()).forEach { it.close() }
    }
}

/** The ELM327's command interpreter: AT settings, OBD framing and the '>' prompt. */
internal class Elm327Simulator(
    private val car: CarState,
    private val input: InputStream,
    private val output: OutputStream
) : Thread("elm327-stand-in") {
    private var echo = true
    private var linefeeds = true
    private var spaces = true
    private var headers = false
    private var searching = true
    private var target = "7DF"
    private var filter: String? = null

    init { isDaemon = true }

    override fun run() {
        val command = StringBuilder()
        try {
            while (true) {
                val b = input.read()
                if (b < 0) break
                if (b != '\r'.code) {
                    command.append(b.toChar())
                    continue
                }
                val lines = answer(command.toString().replace(" ", "").uppercase())
                val eol = if (linefeeds) "\r\n" else "\r"
                if (lines != null) {
                    val text = (if (echo) command.toString() + eol else "") + lines.joinToString(eol) + eol + eol + ">"
                    output.write(text.toByteArray(Charsets.US_ASCII))
                    output.flush()
                }
                command.setLength(0)
            }
        } catch (closed: IOException) {
            // The app closed the link
        } finally {
            output.close()
        }
    }

    // Null when the adapter stays silent
    private fun answer(cmd: String): List<String>? {
        if (car.silent) return null
        when (cmd) {
            "ATZ" -> {
                echo = true; linefeeds = true; spaces = true; headers = false
                searching = true; target = "7DF"; filter = null
                return listOf("", "ELM327 v1.5")
            }
            "ATE0", "ATE1" -> echo = cmd.endsWith("1")
            "ATL0", "ATL1" -> linefeeds = cmd.endsWith("1")
            "ATS0", "ATS1" -> spaces = cmd.endsWith("1")
            "ATH0", "ATH1" -> headers = cmd.endsWith("1")
            "ATSP0" -> searching = true
            "ATRV" -> return listOf(String.format(Locale.ROOT, "%.1fV", car.volts))
            "ATDPN" -> return listOf("A${car.protocol}")
            "ATDP" -> return listOf("AUTO, " + PROTOCOLS.getOrElse("123456789ABC".indexOf(car.protocol)) { "?" })
            else -> when {
                cmd.startsWith("ATSH") -> target = cmd.drop(4)
                cmd.startsWith("ATCRA") -> filter = cmd.drop(5)
                cmd.startsWith("AT") || !cmd.matches(Regex("([0-9A-F]{2})+")) -> return listOf("?")
                else -> return obd(cmd.chunked(2).map { it.toInt(16) })
            }
        }
        return listOf("OK")
    }

    private fun obd(request: List<Int>): List<String> {
        val lines = car.answer(request, target)
            .filterKeys { filter == null || it == filter }
            .flatMap { (ecu, payload) -> frames(ecu, payload) }
        // The automatic search runs on the first OBD request after ATSP0
        val search = if (searching) listOf("SEARCHING...") else emptyList()
        searching = false
        return search + lines.ifEmpty { listOf("NO DATA") }
    }

    private fun frames(ecu: String, payload: List<Int>): List<String> {
        if (car.protocol !in "6789ABC") {
            // Legacy buses: codes come three to a message, with a 48 6B <ECU> header and a checksum
            val bodies = if (payload[0] == 0x43 || payload[0] == 0x47) {
                payload.drop(2).chunked(6).ifEmpty { listOf(emptyList()) }.map { listOf(payload[0]) + it + List(6 - it.size) { 0 } }
            } else {
                listOf(payload)
            }
            return bodies.map { body ->
                val framed = listOf(0x48, 0x6B, ecu.takeLast(2).toInt(16) - 0xD8) + body
                hex(if (headers) framed + (framed.sum() and 0xFF) else body)
            }
        }
        // ISO-TP: a single frame, or a first frame with the 12-bit length and numbered consecutive frames
        val isoTp = if (payload.size <= 7) {
            listOf(listOf(payload.size) + payload)
        } else {
            listOf(listOf(0x10 or (payload.size shr 8), payload.size and 0xFF) + payload.take(6)) +
                payload.drop(6).chunked(7).mapIndexed { i, part -> listOf(0x20 or ((i + 1) and 0x0F)) + part }
        }
        val sep = if (spaces) " " else ""
        return when {
            headers -> isoTp.map { ecu + sep + hex(it + List(8 - it.size) { 0 }) }
            payload.size <= 7 -> listOf(hex(payload))
            else -> listOf("%03X".format(payload.size)) + isoTp.mapIndexed { i, frame ->
                val data = frame.drop(if (i == 0) 2 else 1)
                "%X:%s%s".format(i and 0x0F, sep, hex(data + List(if (i == 0) 0 else 7 - data.size) { 0 }))
            }
        }
    }

    private fun hex(bytes: List<Int>): String = bytes.joinToString(if (spaces) " " else "") { "%02X".format(it) }

    private companion object {
        val PROTOCOLS = listOf(
            "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)",
            "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)",
            "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 CAN (11* /125)", "USER2 CAN (11* /50)"
        )
    }
}
