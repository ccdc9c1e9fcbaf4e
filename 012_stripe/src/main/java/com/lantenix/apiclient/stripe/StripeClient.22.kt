package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreateStripeTerminalReaderMutation
import com.lantenix.service.graphql.GetStripeTerminalLocationsByAccountIdQuery
import com.lantenix.service.graphql.GetStripeTerminalReaderByIdQuery
import com.lantenix.service.graphql.UpdateStripeTerminalReaderMutation
import com.lantenix.service.graphql.type.StripeTerminalReaderPatch
import com.lantenix.service.graphql.type.UpdateStripeTerminalReaderInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Each call fetches the client through getGraphileClient and holds no state of its own between
 * calls.
 */
class StripeClient {

    suspend fun getTerminalLocationsByAccountId(accountId: String): List<TerminalLocation> {
        val locationsList = getGraphileClient().query(GetStripeTerminalLocationsByAccountIdQuery(accountId))
            .lanteNixExecute().lanteNixData().stripeTerminalLocations?.nodes?.map {
                TerminalLocation(
                    id = it.stripeTerminalLocationFragment.id,
                    displayName = it.stripeTerminalLocationFragment.displayName,
                    country = it.stripeTerminalLocationFragment.country,
                    state = it.stripeTerminalLocationFragment.state,
                    city = it.stripeTerminalLocationFragment.city,
                    addressLine1 = it.stripeTerminalLocationFragment.addressLine1,
                    addressLine2 = it.stripeTerminalLocationFragment.addressLine2,
                    postalCode = it.stripeTerminalLocationFragment.postalCode,
                    deleted = it.stripeTerminalLocationFragment.deleted,
                    accountId = it.stripeTerminalLocationFragment.accountId,
                    userId = it.stripeTerminalLocationFragment.userId,
                    createTime = Instant.parse(it.stripeTerminalLocationFragment.createTime.toString()),
                    updateTime = if (it.stripeTerminalLocationFragment.updateTime != null) Instant.parse(it.stripeTerminalLocationFragment.updateTime.toString()) else null
                )
            }
        // A null connection, null nodes or an empty list all come back as an empty list, so
        // callers never see null.
        return if(!locationsList.isNullOrEmpty()) locationsList else listOf()
    }

    /**
     * The non-null assertion on the returned reader makes a missing payload at any level throw
     * NullPointerException instead of returning null.
     */
    suspend fun createTerminalReader(
        id: String,
        label: String?,
        locationId: String,
        deviceType: StripeTerminalReaderTypes,
        serialNumber: String,
        accountId: String,
        userId: String? = null
    ): TerminalReader =  getGraphileClient().mutation(
        CreateStripeTerminalReaderMutation(
            id = id,
            label = label,
            locationId = locationId,
            deviceType = com.lantenix.service.graphql.type.StripeTerminalReaderTypes.valueOf(deviceType.name),
            serialNumber = serialNumber,
            accountId = accountId,
            userId = userId
        )
    ).lanteNixExecute().lanteNixData().createStripeTerminalReader?.stripeTerminalReader?.stripeTerminalReaderFragment!!.let {
        // This mapping is repeated in update and get; a change to TerminalReader fields must be
        // made in all three places.
        TerminalReader(
            id = it.id,
            label = it.label,
            locationId = it.locationId,
            deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
            serialNumber = it.serialNumber,
            deleted = it.deleted,
            accountId = it.accountId,
            userId = it.userId,
            createTime = Instant.parse(it.createTime.toString()),
            updateTime = if (it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }

    /**
     * Null arguments become Optional.Absent, so those fields are left out of the patch rather than
     * set to null; this method therefore cannot clear a label.
     */
    suspend fun updateTerminalReaderById(
        id: String,
        label: String? = null,
        deleted: Boolean? = null
    ): TerminalReader =  getGraphileClient().mutation(
        UpdateStripeTerminalReaderMutation(
            input = UpdateStripeTerminalReaderInput(
                id = id,
                patch = StripeTerminalReaderPatch(
                    label = Optional.presentIfNotNull(label),
                    deleted = Optional.presentIfNotNull(deleted)
                )
            )
            )
        ).lanteNixExecute().lanteNixData().updateStripeTerminalReader?.stripeTerminalReader?.stripeTerminalReaderFragment!!.let {
        TerminalReader(
            id = it.id,
            label = it.label,
            locationId = it.locationId,
            deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
            serialNumber = it.serialNumber,
            deleted = it.deleted,
            accountId = it.accountId,
            userId = it.userId,
            createTime = Instant.parse(it.createTime.toString()),
            updateTime = if (it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }

    /**
     * Returns null when the query yields no reader or no fragment, unlike create and update, which
     * throw in that case.
     */
    suspend fun getTerminalReaderById(
        id: String
    ): TerminalReader?  =  getGraphileClient().query(
        GetStripeTerminalReaderByIdQuery(stripeTerminalReaderId = id)
    ).lanteNixExecute().lanteNixData().stripeTerminalReader?.stripeTerminalReaderFragment?.let {
        TerminalReader(
            id = it.id,
            label = it.label,
            locationId = it.locationId,
            deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
            serialNumber = it.serialNumber,
            deleted = it.deleted,
            accountId = it.accountId,
            userId = it.userId,
            createTime = Instant.parse(it.createTime.toString()),
            updateTime = if(it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }
}
