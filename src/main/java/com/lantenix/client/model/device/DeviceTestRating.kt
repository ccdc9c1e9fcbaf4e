/*
 * A store's verdict on one device test, with comments and a finished flag.
 */
package com.lantenix.client.model.device

data class DeviceTestRating(val testId: Int, val storeId: Int, val isGood: Boolean?, val comments: String?, val finished: Boolean)
