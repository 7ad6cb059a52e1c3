package shop.robinsonai.cryptoconnect.vpn

/**
 * VPN connection states
 */
enum class VpnStatus { Disconnected, Connecting, Connected, Failed }
