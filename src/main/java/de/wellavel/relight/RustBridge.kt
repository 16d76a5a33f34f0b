package de.wellavel.relight

import java.nio.Buffer

class RustBridge {
    fun handlePayload(uuid: String, rssi: Int, buf: Buffer): String? {
        return parsePayload(uuid, rssi, buf)
    }

    fun handleAction(action: String): String? {
        return action(action)
    }

    private external fun parsePayload(uuid: String, rssi: Int, buf: Buffer): String?
    private external fun action(action: String): String?
}
