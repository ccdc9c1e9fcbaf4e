package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceIssue
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toClientSide
import com.lantenix.service.graphql.GetAllDeviceIssuesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesBatchQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsQuery
import com.lantenix.service.graphql.GetOrganizationDeviceTypesQuery

// Suspend functions that fetch device issues, device types, brands and models through
// the GraphQL client and convert the responses into client-side values.
public class DeviceClient {

  /**
   * The !! throws NullPointerException when the response has no deviceIssues connection, instead
   * of returning an empty list.
   */
  public suspend fun getDeviceIssues(): List<DeviceIssue> =
      getGraphileClient().query(GetAllDeviceIssuesQuery()).lanteNixExecute().lanteNixData()
      .deviceIssues!!.nodes.map {
        DeviceIssue(id = it.id, name = it.name, type = it.type.toClientSide())
      }

  public suspend fun getOrganizationDeviceTypes(organizationId: Int): List<DeviceTypes>
      = getGraphileClient().query(GetOrganizationDeviceTypesQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceTypes!!.nodes
        .map { it.type.toClientSide() }

  /**
   * Links without a brand or brand name are skipped; names are not deduplicated, so repeats can
   * appear.
   */
  public suspend fun getOrganizationDeviceBrands(organizationId: Int): List<String> =
      getGraphileClient().query(GetOrganizationDeviceBrandsQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceBrands!!
        .nodes.mapNotNull { it.brand?.name }

  /**
   * Links without a model or model name are skipped, and repeats are kept as they come.
   */
  public suspend fun getOrganizationDeviceModels(organizationId: Int): List<String> =
      getGraphileClient().query(GetOrganizationDeviceModelsQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceModels!!
        .nodes.mapNotNull { it.model?.name }

  public suspend fun getOrganizationDeviceIssues(organizationId: Int): List<DeviceIssue> =
      getGraphileClient().query(GetOrganizationDeviceIssuesQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceIssues!!
        .nodes.mapNotNull {
            // Org-to-issue links whose issue is null are dropped rather than failing, so the
            // result can be shorter than the node list.
            it.issue?.let { issue ->
                DeviceIssue(
                  id = issue.id, name = issue.name,
                  type = issue.type.toClientSide()
                )
            }
        }

  /**
   * Paged variant of the overload above; offset and limit go to the server unchanged, so an empty
   * list past the last page is expected and is not an error.
   */
  public suspend fun getOrganizationDeviceIssues(
    organizationId: Int,
    offset: Int,
    limit: Int
  ): List<DeviceIssue> =
      getGraphileClient().query(
        GetOrganizationDeviceIssuesBatchQuery(
          orgId = organizationId,
          offset = offset,
          limit = limit
        )
      ).lanteNixExecute().lanteNixData()
        .organizationRelationshipDeviceIssues!!
        .nodes.mapNotNull {
          // Same null-issue filtering as the unpaged overload, so a page may hold fewer than limit
          // issues even when more pages follow.
          it.issue?.let { issue ->
            DeviceIssue(
              id = issue.id,
              name = issue.name,
              type = issue.type.toClientSide()
            )
          }
        }
}
