/*
 * Reads system settings from the GraphQL service and turns each returned node into a client-side
 * SystemSetting. Both public methods build a generated query, run it on the Graphile client with
 * lanteNixExecute, unwrap it with lanteNixData and copy the systemSettingsFragment fields across.
 * The type goes through its string form into SystemSettingsTypes, and timestamps are reparsed into
 * kotlinx.datetime.Instant, so an unparseable time string makes Instant.parse throw.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.SystemSetting
import com.lantenix.client.model.core.SystemSettingsTypes
import com.lantenix.service.graphql.GetAllSystemSettingsQuery
import com.lantenix.service.graphql.GetSystemSettingByTypeQuery

class SystemSettingsClient(private val graphileApiClient: GraphileApiClient) {
    suspend fun getAllSystemSettings(): List<SystemSetting> {
        val getAllSystemSettingsQuery = GetAllSystemSettingsQuery()

        val apiResponse = getGraphileClient().query(getAllSystemSettingsQuery).lanteNixExecute()
        // The !! turns an absent systemSettings field into a NullPointerException, while
        // getSystemSettingByType answers null in that case; an empty nodes list gives an empty
        // result list.
        val nodes = apiResponse.lanteNixData().systemSettings!!.nodes
        val systemSettings = nodes.map {
            SystemSetting(
                id = it.systemSettingsFragment.id,
                type = SystemSettingsTypes.toEnumType(it.systemSettingsFragment.type.toString()),
                value = it.systemSettingsFragment.value,
                enabled = it.systemSettingsFragment.enabled,
                createTime = kotlinx.datetime.Instant.parse(it.systemSettingsFragment.createTime.toString()),
                updateTime = if (it.systemSettingsFragment.updateTime != null) kotlinx.datetime.Instant.parse(
                    it.systemSettingsFragment.updateTime.toString()
                ) else null
            )
        }
        return systemSettings
    }

    /**
     * If the client enum's string form names no constant of the GraphQL enum, valueOf throws
     * IllegalArgumentException before any request is sent.
     */
    suspend fun getSystemSettingByType(type: SystemSettingsTypes): SystemSetting? {
        // The query takes the GraphQL enum, matched to the client enum by name
        val query = GetSystemSettingByTypeQuery(
            com.lantenix.service.graphql.type.SystemSettingsTypes.valueOf(type.toString())
        )

        val apiResponse = getGraphileClient().query(query).lanteNixExecute()
        val systemSettings = apiResponse.lanteNixData().systemSettings
        if (systemSettings == null) {
            return null
        }
        val nodes = systemSettings.nodes
        // Only the first node is used, so an empty list yields null and any further nodes are
        // ignored.
        val systemSetting = nodes.firstOrNull()?.systemSettingsFragment

        return systemSetting?.let {
            SystemSetting(
                id = it.id,
                type = SystemSettingsTypes.toEnumType(it.type.toString()),
                value = it.value,
                enabled = it.enabled,
                createTime = kotlinx.datetime.Instant.parse(it.createTime.toString()),
                updateTime = if (it.updateTime != null) kotlinx.datetime.Instant.parse(
                    it.updateTime.toString()
                ) else null
            )
        }
    }


    /**
     * Reads graphileApiClient.graphileClient anew on every call instead of holding it in a field.
     */
    private fun getGraphileClient() = graphileApiClient.graphileClient
}
