package shop.robinsonai.cryptoconnect.vpn

import io.nekohasekai.libbox.StringIterator

/**
 * Hands a list of strings to libbox one at a time.
 */
class StringArrayIterator(values: List<String>) : StringIterator {
    private val iterator = values.iterator()
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): String = iterator.next()
}
