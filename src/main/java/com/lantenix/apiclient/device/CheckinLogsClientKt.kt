@file:JvmName("CheckinLogsClientKt")

package com.lantenix.apiclient.device

import com.lantenix.client.model.device.DeviceLog
import com.lantenix.service.graphql.fragment.DeviceLogFragment

/**
 * Copies only id, storeId, testId and filename, in that constructor order.
 */
internal fun DeviceLogFragment.toDeviceLog(): DeviceLog {
  return DeviceLog(id, storeId, testId, filename)
}
