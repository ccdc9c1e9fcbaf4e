package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateOrUpdateCheckinTestRelationshipBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestCapabilitiesInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualFormBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestOptionsInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestPartsVerificationInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTestRelationshipBulkMutation

/**
 * Each method sends one bulk GraphQL mutation with a single string payload and returns Unit, so
 * callers learn nothing of the written rows. A failure can only surface as an exception from the
 * execute or data helpers.
 */
class DeviceClient {

  /**
   * The data string goes into the mutation unchanged. This class does no check for empty or
   * malformed input and leaves that to the server.
   */
  suspend fun createOrUpdateDeviceTestManualInfoBulkMutation(
    data: String
  ) {
    // A client is fetched on every call and nothing is cached in this class, so each mutation uses
    // whatever getGraphileClient returns at that moment.
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateDeviceTestManualInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    // The field is read and its value dropped. Reading it still runs lanteNixData on the
    // response, so a reply without data can fail here rather than pass silently.
    response.lanteNixData().insertOrUpdateDeviceTestManualInfoBulk
  }

  suspend fun createOrUpdateDeviceTestPartsVerificationInfoBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateDeviceTestPartsVerificationInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestPartsVerificationInfoBulk
  }

  suspend fun createOrUpdateDeviceTestOptionsInfoBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateDeviceTestOptionsInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestOptionsInfoBulk
  }

  suspend fun createOrUpdateDeviceTestCapabilitiesInfoBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateDeviceTestCapabilitiesInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestCapabilitiesInfoBulk
  }

  suspend fun createOrUpdateDeviceTestManualFormBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateDeviceTestManualFormBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestManualFormBulk
  }

  suspend fun createOrUpdateCheckinTestRelationshipBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateCheckinTestRelationshipBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateCheckinTestRelationshipBulk
  }

  /**
   * Like the check-in variant, but it writes the trade-in test relationships.
   */
  suspend fun createOrUpdateTradeinTestRelationshipBulk(
    data: String
  ) {
    val mutationCall = getGraphileClient().mutation(
      CreateOrUpdateTradeinTestRelationshipBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateTradeinTestRelationshipBulk
  }

}
