/*
 * Manages one Bluetooth Classic serial link to an ELM327-style adapter and exchanges text commands
 * with it. connect resolves the target to a device and opens an RFCOMM socket on the serial-port
 * UUID, waiting at most 12 seconds. Only after the socket connects are its streams stored, and
 * sendCommand needs those streams. sendCommand writes one CR-terminated command and reads until
 * the '>' prompt, bounded by the caller's timeout. Each blocking call runs on its own daemon
 * thread so that closing the socket can end a stalled wait.
 */
package com.belsalix.app.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothClassicTransport : ObdTransport {
    /**
     * These fields are written by connect and disconnect and read by sendCommand and isConnected
     * from other threads; null means no usable link.
     */
    @Volatile
    private var socket: BluetoothSocket? = null
    @Volatile
    private var inputStream: InputStream? = null
    @Volatile
    private var outputStream: OutputStream? = null

    // UUID oficial estándar para puertos seriales clásicos (ELM327 Bluetooth)
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Holds the last resolved device name, or the raw target when the device reports none; the
     * default is shown until a connect succeeds.
     */
    private var deviceName: String = "ELM327 Bluetooth"

    override suspend fun connect(target: String): Boolean = withContext(Dispatchers.IO) {
        try {
            @Suppress("DEPRECATION")
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@withContext false
            if (!adapter.isEnabled) {
                Log.e("BluetoothTransport", "Bluetooth adapter no habilitado")
                return@withContext false
            }

            // Cancelar descubrimiento antes de conectar
            adapter.cancelDiscovery()

            // target puede ser la MAC (AA:BB:CC...) o el nombre amigable
            val device: BluetoothDevice? = if (BluetoothAdapter.checkBluetoothAddress(target)) {
                // A valid MAC address goes straight to getRemoteDevice. Any other string is
                // matched case-insensitively against bonded device names, the first match wins,
                // and no match yields null.
                adapter.getRemoteDevice(target)
            } else {
                // Buscar en dispositivos emparejados
                adapter.bondedDevices.find { it.name?.equals(target, ignoreCase = true) == true }
            }

            if (device == null) {
                return@withContext false
            }

            deviceName = device.name ?: target
            Log.d("BluetoothTransport", "Conectando a ${device.name} (${device.address})...")

            // Abrir el socket y conectarse con deadline explícito para evitar bloqueos infinitos.
            val rfcommSocket = device.createRfcommSocketToServiceRecord(sppUuid)
            // The socket is stored before connecting so that the failure path's disconnect() can
            // close it.
            socket = rfcommSocket

            // connect() blocks, so it runs in a FutureTask on a daemon thread and get() enforces
            // the 12 000 ms limit.
            val connectTask = FutureTask { rfcommSocket.connect() }
            Thread(connectTask, "obd-bluetooth-connect").apply {
                isDaemon = true
                start()
            }
            try {
                connectTask.get(12_000, TimeUnit.MILLISECONDS)
            } catch (timeoutException: TimeoutException) {
                // Closing the socket unblocks the pending connect(). The rethrown timeout reaches
                // the outer catch, which disconnects and returns false.
                rfcommSocket.close()
                connectTask.cancel(true)
                throw timeoutException
            }

            inputStream = rfcommSocket.inputStream
            outputStream = rfcommSocket.outputStream

            Log.d("BluetoothTransport", "Conexión RFCOMM SPP establecida con éxito")
            return@withContext true
        } catch (e: Exception) {
            Log.e("BluetoothTransport", "Error al conectar por Bluetooth", e)
            // This clears the socket stored above so that isConnected reports false.
            disconnect()
            return@withContext false
        }
    }

    /**
     * If one close throws, the closes after it are skipped, but finally still nulls all three
     * fields.
     */
    override suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        try {
            socket?.close()
            inputStream?.close()
            outputStream?.close()
        } catch (e: Exception) {
            Log.w("BluetoothTransport", "Error al cerrar socket", e)
        } finally {
            socket = null
            inputStream = null
            outputStream = null
        }
    }

    /**
     * The streams are copied into locals so that a concurrent disconnect nulling the fields cannot
     * affect this call.
     */
    override suspend fun sendCommand(cmd: String, timeoutMs: Long): String = withContext(Dispatchers.IO) {
        val out = outputStream ?: return@withContext "ERROR: NO_CONECTADO"
        val `in` = inputStream ?: return@withContext "ERROR: NO_CONECTADO"

        val sendTask = FutureTask<String> {
            // 1. Enviar comando terminado en retorno de carro
            val fullCmd = if (cmd.endsWith("\r")) cmd else "$cmd\r"
            // For example, "010C" goes out as the ASCII bytes of "010C\r".
            out.write(fullCmd.toByteArray(Charsets.US_ASCII))
            out.flush()

            // 2. Leer respuesta esperando el carácter '>' (Prompt del ELM327)
            val responseBuffer = StringBuilder()
            val tempBuffer = ByteArray(128)

            // Reading stops at the '>' prompt, at end of stream, or once 8192 characters are
            // buffered; a zero-byte read simply loops.
            while (responseBuffer.length < 8192) {
                val bytesRead = `in`.read(tempBuffer)
                if (bytesRead > 0) {
                    val chunk = String(tempBuffer, 0, bytesRead, Charsets.US_ASCII)
                    responseBuffer.append(chunk)
                    if (chunk.contains(">")) {
                        break
                    }
                } else if (bytesRead == -1) {
                    break
                }
            }

            // Limpiar respuestas no válidas (>, espacios, saltos de línea, echo del comando)
            var rawResponse = responseBuffer.toString()
                .replace(">", "")
                .trim()

            // Quitar el echo del comando si viene en la respuesta
            if (rawResponse.startsWith(cmd.trim(), ignoreCase = true)) {
                // For example, the buffer "010C\r41 0C 0B B8\r\r>" loses '>' and is trimmed, then
                // the echoed "010C" is cut off, leaving "41 0C 0B B8".
                rawResponse = rawResponse.substring(cmd.trim().length).trim()
            }
            // If the loop ended without a prompt (end of stream or the size cap), the partial text
            // is discarded.
            if (responseBuffer.contains(">")) rawResponse else "ERROR: RESPUESTA_INCOMPLETA"
        }

        Thread(sendTask, "obd-command").apply {
            isDaemon = true
            start()
        }

        try {
            sendTask.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // Closing the socket unblocks the worker's read; the link cannot be used afterwards.
            socket?.close()
            sendTask.cancel(true)
            "ERROR: TIMEOUT"
        } catch (e: Exception) {
            // Other failures, such as an I/O error wrapped by get(), also close the socket and
            // come back as an error string, never as a thrown exception.
            Log.e("BluetoothTransport", "Error en sendCommand: $cmd", e)
            socket?.close()
            "ERROR: TIMEOUT_O_I_O"
        }
    }

    override val isConnected: Boolean
        get() = socket?.isConnected == true

    override val connectionName: String
        get() = deviceName
}
