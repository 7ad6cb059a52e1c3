/*
 * Declares an empty singleton object with no members in the ui package.
 */
package shop.robinsonai.cryptoconnect.ui

object UiPackage
