/*
 * Data of a page's jsOpenModule call; type 0 opens the screen whose intent action is name.
 */
package com.galmetra.lib.base.bean

data class HomeJSBridgeDataBean(val type: Int, val name: String?)
