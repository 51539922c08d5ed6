/*
 * Holds an SSID, with an optional password and security value.
 */
package tech.velvivan.flutter_wifi

data class WifiConnectRequest(
        val ssid: String,
        val password: String?,
        val security: String?,
)
