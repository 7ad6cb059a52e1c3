/*
 * Declares an empty singleton with no members, state or behaviour.
 */
package shop.robinsonai.cryptoconnect.config

object ConfigPackage
