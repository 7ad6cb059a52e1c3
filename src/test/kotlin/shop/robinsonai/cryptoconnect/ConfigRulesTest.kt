package shop.robinsonai.cryptoconnect

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.robinsonai.cryptoconnect.config.ClashParser
import shop.robinsonai.cryptoconnect.config.SingBoxJsonBuilder
import shop.robinsonai.cryptoconnect.config.VlessRealityConfig
import shop.robinsonai.cryptoconnect.vpn.CryptoConnectVpnService

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private val subscription = """
        |mixed-port: 7890
        |proxies:
        |  - name: Other
        |    type: trojan
        |    server: other.example
        |  - name: "BWG-Reality"
        |    type: vless
        |    server: reality.example
        |    port: 443
        |    uuid: '9b2c1e4a-0000-4000-8000-000000000001'
        |    flow: xtls-rprx-vision
        |    servername: "www.example.com"
        |    reality-opts:
        |      public-key: "pub:key"
        |      short-id: ab12
        |  - name: After
        |    type: ss
        |proxy-groups:
        |  - name: Proxy
    """.trimMargin()

    @Test
    fun clashParserReadsBwgRealityAmongOtherProxies() {
        assertEquals(
            VlessRealityConfig(
                "reality.example", 443, "9b2c1e4a-0000-4000-8000-000000000001", "xtls-rprx-vision",
                "www.example.com", "pub:key", "ab12", "chrome",
            ),
            ClashParser.parseBwgReality(subscription),
        )
    }

    @Test
    fun clashParserRejectsWhatItCannotConnectWith() {
        val broken = mapOf(
            "missing proxy named" to subscription.replace("\"BWG-Reality\"", "Renamed"),
            "type must be vless" to subscription.replace("type: vless", "type: vmess"),
            "missing reality-opts" to subscription.replace("reality-opts:", "other-opts:"),
            "port is not an Int" to subscription.replace("port: 443", "port: 443.0"),
            "missing flow" to subscription.replace("flow: xtls-rprx-vision", "flow:"),
        )
        for ((message, yaml) in broken) {
            val e = assertThrows(IllegalArgumentException::class.java) { ClashParser.parseBwgReality(yaml) }
            assertTrue(e.message, e.message!!.contains(message))
        }
    }

    @Test
    fun singBoxJsonCarriesTheValuesEscaped() {
        val config = VlessRealityConfig("a\"b\\c", 8443, "id", "flow", "sni", "pk", "sid", "")
        val json = JSONObject(SingBoxJsonBuilder.build(config))
        val proxy = json.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("a\"b\\c", proxy.getString("server"))
        assertEquals(8443, proxy.getInt("server_port"))
        assertEquals("chrome", proxy.getJSONObject("tls").getJSONObject("utls").getString("fingerprint"))
        assertEquals("pk", proxy.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
    }

    @Test
    fun sanitizeErrorRedactsSecretsAndClips() {
        val secrets = CryptoConnectVpnService.sanitizeError(Exception("token: abc123 and password=hunter2"))
        assertEquals("token=[redacted] and password=[redacted]", secrets)
        assertEquals(160, CryptoConnectVpnService.sanitizeError(Exception("x".repeat(300))).length)
    }
}
