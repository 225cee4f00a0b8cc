/*
 * A no-op callback that takes a string and ignores it.
 */
package com.belsalix.app

object BeforeEraseListener : (String) -> Unit {
    override fun invoke(it: String) {}
}
