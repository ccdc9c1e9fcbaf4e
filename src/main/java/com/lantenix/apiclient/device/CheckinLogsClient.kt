/*
 * Sends a CreateDeviceLogMutation through the Apollo client held by GraphileApiClient and maps the
 * returned fragment to a DeviceLog.
 */
@file:JvmName("CheckinLogsClientKt")

package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceLog
import com.lantenix.service.graphql.CreateDeviceLogMutation
import com.apollographql.apollo.ApolloClient
import com.lantenix.service.graphql.fragment.DeviceLogFragment

class CheckinLogsClient(
  private val graphileApiClient: GraphileApiClient
) {

  /**
   * A getter runs on each access, so it always uses the client graphileApiClient holds at call
   * time.
   */
  private val graphileClient: ApolloClient get() = graphileApiClient.graphileClient

  suspend fun createDeviceLog(
    storeId: Int,
    testId: Int,
    filename: String
  ): DeviceLog {
    // If createDeviceLog or deviceLog is null in the response, the !! operators throw
    // NullPointerException.
    return graphileClient.mutation(
      CreateDeviceLogMutation(
        storeId,
        testId,
        filename
      )
    )
      .lanteNixExecute()
      .also { println("ERRORS: ${it.errors}") }
      .lanteNixData().createDeviceLog!!.deviceLog!!.deviceLogFragment.toDeviceLog()
  }

}

internal fun DeviceLogFragment.toDeviceLog(): DeviceLog {
  // Arguments are positional, so DeviceLog must keep the order id, storeId, testId, filename.
  return DeviceLog(id, storeId, testId, filename)
}
