/*
 * The view and click counts of one store for one advertisement.
 */
package com.lantenix.client.model.device

data class DeviceReviewAdvertisingInsight(val id: Int, val storeId: Int, val advertisingId: Int, val views: Int, val clicks: Int)
