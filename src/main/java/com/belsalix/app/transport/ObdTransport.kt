/*
 * Contract for OBD adapter links: connect, send text commands, read replies, disconnect.
 */
package com.belsalix.app.transport

interface ObdTransport {
    suspend fun connect(target: String): Boolean
    suspend fun disconnect()
    suspend fun sendCommand(cmd: String, timeoutMs: Long = 3000): String
    val isConnected: Boolean
    val connectionName: String
}
