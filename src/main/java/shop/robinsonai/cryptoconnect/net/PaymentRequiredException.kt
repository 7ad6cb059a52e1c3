package shop.robinsonai.cryptoconnect.net

import java.io.IOException

/**
 * The portal answered 402 Payment Required: the account has no paid subscription.
 */
class PaymentRequiredException(message: String) : IOException(message)
