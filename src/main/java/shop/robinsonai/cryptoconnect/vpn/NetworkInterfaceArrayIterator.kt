package shop.robinsonai.cryptoconnect.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Hands the interfaces found by getInterfaces to libbox one at a time.
 */
class NetworkInterfaceArrayIterator(values: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val iterator = values.iterator()
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): NetworkInterface = iterator.next()
}
