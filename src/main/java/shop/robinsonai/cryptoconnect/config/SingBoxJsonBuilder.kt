/*
 * Renders a VlessRealityConfig into a sing-box JSON configuration string by putting escaped field
 * values into a fixed template. In that template, traffic enters through a TUN inbound and, unless
 * a rule says otherwise, leaves through a single VLESS outbound that uses uTLS and Reality. DNS
 * queries are hijacked into the dns section, whose remote server detours through that same proxy.
 * Only string fields pass through escape; port is an Int and is written as a bare JSON number.
 */
package shop.robinsonai.cryptoconnect.config

object SingBoxJsonBuilder {

    /**
     * A blank fingerprint falls back to chrome here too, because a config built directly, not
     * through the parser, can carry an empty string.
     */
    fun build(config: VlessRealityConfig): String {
        val server = escape(config.server)
        val uuid = escape(config.uuid)
        val flow = escape(config.flow)
        val sni = escape(config.serverName)
        val publicKey = escape(config.publicKey)
        val shortId = escape(config.shortId)
        val fingerprint = escape(config.clientFingerprint.ifBlank { "chrome" })

        // trimMargin removes everything up to and including each leading bar and drops the blank
        // first and last lines, so the result starts with an opening brace; route final sends
        // unmatched traffic to the outbound tagged proxy.
        return """
            |{
            |  "log": {
            |    "level": "warn",
            |    "timestamp": true
            |  },
            |  "dns": {
            |    "servers": [
            |      {
            |        "type": "udp",
            |        "tag": "remote",
            |        "server": "8.8.8.8",
            |        "detour": "proxy"
            |      },
            |      {
            |        "type": "local",
            |        "tag": "local"
            |      }
            |    ],
            |    "final": "remote",
            |    "strategy": "prefer_ipv4"
            |  },
            |  "inbounds": [
            |    {
            |      "type": "tun",
            |      "tag": "tun-in",
            |      "address": ["172.19.0.1/30"],
            |      "mtu": 9000,
            |      "auto_route": true,
            |      "strict_route": true,
            |      "stack": "mixed",
            |      "sniff": true
            |    }
            |  ],
            |  "outbounds": [
            |    {
            |      "type": "vless",
            |      "tag": "proxy",
            |      "server": "${server}",
            |      "server_port": ${config.port},
            |      "uuid": "${uuid}",
            |      "flow": "${flow}",
            |      "packet_encoding": "xudp",
            |      "tls": {
            |        "enabled": true,
            |        "server_name": "${sni}",
            |        "utls": {
            |          "enabled": true,
            |          "fingerprint": "${fingerprint}"
            |        },
            |        "reality": {
            |          "enabled": true,
            |          "public_key": "${publicKey}",
            |          "short_id": "${shortId}"
            |        }
            |      }
            |    },
            |    {
            |      "type": "direct",
            |      "tag": "direct"
            |    }
            |  ],
            |  "route": {
            |    "auto_detect_interface": true,
            |    "final": "proxy",
            |    "rules": [
            |      { "action": "sniff" },
            |      { "protocol": "dns", "action": "hijack-dns" }
            |    ]
            |  }
            |}
        """.trimMargin()
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab so that each value stays
     * inside its JSON string literal; for example, a"b becomes a\"b.
     */
    private fun escape(value: String): String {
        val sb = StringBuilder(value.length + 8)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
