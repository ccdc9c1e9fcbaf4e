/*
 * Sends a GraphQL create mutation built from the CreateLead's fields, with the device type
 * converted by toGraphQl, and keeps only the new lead's id from the reply. It then loads the full
 * Lead by that id through the client's getLead.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CreateLead
import com.lantenix.client.model.checkin.Lead
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateLeadMutation
import kotlinx.coroutines.CoroutineScope

// The body of createLead: creates the lead and gives it back as stored.
internal class LeadsClientCreateLeadResultLeadClosure(
    private val client: LeadsClient,
    private val lead: CreateLead
) : suspend (CoroutineScope) -> Lead {

    override suspend fun invoke(scope: CoroutineScope): Lead {
        // If the reply has no createLead payload or no lead inside it, the two non-null assertions
        // throw NullPointerException and nothing is returned.
        val id = client.graphileClient.mutation(
            CreateLeadMutation(
                storeId = lead.storeId,
                organizationId = lead.organizationId,
                customerId = lead.customerId,
                repairShopId = lead.repairShopId,
                deviceBrandId = lead.deviceBrandId,
                deviceModelId = lead.deviceModelId,
                deviceType = lead.deviceType.toGraphQl(),
                deviceImei = lead.deviceImei,
                deviceIssues = lead.deviceIssues,
                appointmentDate = lead.appointmentDate,
                notes = lead.notes
            )
        ).lanteNixExecute().lanteNixData().createLead!!.lead!!.id
        // This is a second request. A null from getLead throws NullPointerException here, even
        // though the mutation has already run.
        return client.getLead(id)!!
    }
}
