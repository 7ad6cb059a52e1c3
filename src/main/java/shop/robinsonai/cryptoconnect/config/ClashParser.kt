/*
 * Pulls the proxy named BWG-Reality out of Clash YAML text and turns it into a VlessRealityConfig,
 * without a YAML library. parseBwgReality calls findBwgRealityProxy, which walks the lines by
 * leading-space indentation. It collects the matching list item's key: value pairs into a map and
 * nests the reality-opts lines as a sub-map. req and realityReq then require non-blank values, and
 * every failure is thrown as IllegalArgumentException.
 */
package shop.robinsonai.cryptoconnect.config

object ClashParser {
    private const val PROXY_NAME = "BWG-Reality"
    private const val EXPECTED_TYPE = "vless"

    /**
     * Checks fail in this order: no matching proxy, no type, a type other than vless, no
     * reality-opts, bad port, then each required field; a missing or blank client-fingerprint
     * becomes chrome.
     */
    fun parseBwgReality(yaml: String): VlessRealityConfig {
        val proxy = findBwgRealityProxy(yaml)
            ?: throw IllegalArgumentException("Clash YAML missing proxy named \"$PROXY_NAME\"")
        val type = proxy["type"]
            ?: throw IllegalArgumentException("$PROXY_NAME missing type")
        if (type != EXPECTED_TYPE) {
            throw IllegalArgumentException("$PROXY_NAME type must be $EXPECTED_TYPE, got $type")
        }

        // The scanner stores reality-opts as a nested map as soon as the key is seen, so this cast
        // passes even with no lines under it, and realityReq then reports the missing entry.
        val reality = proxy["reality-opts"] as? Map<*, *>
            ?: throw IllegalArgumentException("$PROXY_NAME missing reality-opts")

        val portRaw = req(proxy, "port")
        // Scalars were already unquoted by the scanner, so port: "443" yields 443, while 443.5
        // fails here.
        val port = portRaw.toIntOrNull()
            ?: throw IllegalArgumentException("$PROXY_NAME port is not an Int: $portRaw")

        return VlessRealityConfig(
            server = req(proxy, "server"),
            port = port,
            uuid = req(proxy, "uuid").unquote(),
            flow = req(proxy, "flow"),
            serverName = req(proxy, "servername"),
            publicKey = realityReq(reality, "public-key"),
            shortId = realityReq(reality, "short-id"),
            clientFingerprint = proxy["client-fingerprint"]?.toString()
                ?.takeIf { it.isNotBlank() }
                ?: "chrome",
        )
    }

    /**
     * An absent key and a key with nothing after its colon raise the same "missing" error.
     */
    private fun req(proxy: Map<String, Any?>, key: String): String =
        proxy[key]?.toString()?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("$PROXY_NAME missing $key")

    private fun realityReq(reality: Map<*, *>, key: String): String =
        reality[key]?.toString()?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("$PROXY_NAME reality-opts missing $key")

    // Minimal indent-based scanner for the known-shape `proxies` block.
    private fun findBwgRealityProxy(yaml: String): Map<String, Any?>? {
        // Lines are skipped until one starts with proxies:, and that line's indent is recorded.
        // After that, each line opening with a dash starts an item whose fields are gathered until
        // the item ends. The first item named BWG-Reality is returned; otherwise the result is
        // null.
        val lines = yaml.lines()
        var i = 0
        var inProxies = false
        var proxiesIndent = -1
        while (i < lines.size) {
            val raw = lines[i]
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) { i++; continue }
            val indent = leadingSpaces(raw)
            if (!inProxies) {
                if (trimmed == "proxies:" || trimmed.startsWith("proxies:")) {
                    inProxies = true
                    proxiesIndent = indent
                }
                i++
                continue
            }
            // Example: proxies: at indent 0 followed by proxy-groups: at indent 0 ends the search,
            // while list items at indent 0 still continue because they start with a dash.
            if (indent <= proxiesIndent && !trimmed.startsWith("-") && trimmed.contains(":")) {
                // Left the proxies block without finding BWG-Reality.
                return null
            }
            if (!trimmed.startsWith("- ") && trimmed != "-") { i++; continue }
            // Start of a list item.
            val itemIndent = indent
            val firstContent = if (trimmed.startsWith("- ")) trimmed.removePrefix("- ").trim() else ""
            val fields = linkedMapOf<String, Any?>()
            var realityOpts: MutableMap<String, Any?>? = null
            var realityIndent = -1
            if (firstContent.isNotEmpty() && firstContent.contains(":")) {
                putScalar(fields, firstContent)
            }
            i++
            while (i < lines.size) {
                val r = lines[i]
                val t = r.trim()
                if (t.isEmpty() || t.startsWith("#")) { i++; continue }
                val ind = leadingSpaces(r)
                if (ind <= itemIndent && t.startsWith("-")) break // next item
                // A key at or left of the proxies indent ends the item; if the name check fails,
                // the outer loop meets the same line and returns null.
                if (ind <= itemIndent && ind <= proxiesIndent && t.contains(":")) break // left proxies block
                // While inside reality-opts, every deeper key: value line goes into the nested
                // map, for example public-key at indent 6 under reality-opts at indent 4.
                if (realityOpts != null && ind > realityIndent) {
                    if (t.contains(":")) {
                        val (k, v) = splitKv(t)
                        realityOpts[k] = v.unquote()
                    }
                    i++
                    continue
                }
                if (realityOpts != null && ind <= realityIndent) realityOpts = null
                if (t.startsWith("reality-opts:")) {
                    realityOpts = linkedMapOf<String, Any?>().also {
                        realityIndent = ind
                        fields["reality-opts"] = it
                    }
                    val inlineValue = t.removePrefix("reality-opts:").trim()
                    if (inlineValue.isNotEmpty() && inlineValue != "|" && inlineValue != ">") {
                        // non multiline flow value; ignore
                    }
                    i++
                    continue
                }
                // Any other key line, at any depth, is flattened into the item's fields, and a
                // repeated key overwrites the earlier value.
                if (t.contains(":")) putScalar(fields, t)
                i++
            }
            val name = fields["name"]?.toString()?.unquote()
            // Only the first match is returned, so a later item with the same name is never read.
            if (name == PROXY_NAME) return fields
            // else keep scanning (e.g. start of next item)
        }
        return null
    }

    private fun putScalar(fields: MutableMap<String, Any?>, content: String) {
        val (k, v) = splitKv(content)
        fields[k] = v.unquote()
    }

    private fun splitKv(content: String): Pair<String, String> {
        // Splits at the first colon only, so server: a:b gives key server and value a:b.
        val idx = content.indexOf(':')
        if (idx < 0) throw IllegalArgumentException("expected key: value, got $content")
        return content.substring(0, idx).trim() to content.substring(idx + 1).trim()
    }

    /**
     * Strips one pair of matching outer quotes after trimming, so 'abc' becomes abc, while "abc'
     * is left as it is.
     */
    private fun String.unquote(): String {
        var v = trim()
        if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length - 1)
        else if (v.length >= 2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length - 1)
        return v
    }

    private fun leadingSpaces(line: String): Int {
        var n = 0
        while (n < line.length && line[n] == ' ') n++
        return n
    }
}
