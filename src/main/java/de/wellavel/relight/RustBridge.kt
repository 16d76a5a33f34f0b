/*
 * Passes scan payloads and action names to native JNI functions and returns their reply, which may
 * be null.
 */
package de.wellavel.relight

import java.nio.Buffer

class RustBridge {
    fun handlePayload(deviceId: String, rssi: Int, buf: Buffer): String? {
        return parsePayload(deviceId, rssi, buf)
    }

    fun handleAction(action: String): String? {
        return action(action)
    }

    private external fun parsePayload(deviceId: String, rssi: Int, buf: Buffer): String?
    private external fun action(action: String): String?
}
