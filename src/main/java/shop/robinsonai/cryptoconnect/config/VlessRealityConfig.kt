/*
 * Immutable settings for one VLESS Reality server; the fingerprint defaults to chrome.
 */
package shop.robinsonai.cryptoconnect.config

data class VlessRealityConfig(
    val server: String,
    val port: Int,
    val uuid: String,
    val flow: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val clientFingerprint: String = "chrome",
)
