package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.service.graphql.CreateStripeTerminalLocationMutation
import com.lantenix.service.graphql.GetStripeTerminalLocationByIdQuery
import com.lantenix.service.graphql.UpdateStripeTerminalLocationMutation
import com.lantenix.service.graphql.type.StripeTerminalLocationPatch
import com.lantenix.service.graphql.type.UpdateStripeTerminalLocationInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Stateless wrapper around the generated GraphQL operations; each method maps the returned
 * fragment into the client-side TerminalLocation model.
 */
object StripeClient {

    /**
     * Required fields are id, displayName, country, addressLine1 and accountId; the optional ones
     * default to null and are sent as given.
     */
    suspend fun createTerminalLocation(
        id: String,
        displayName: String,
        country: String,
        state: String? = null,
        city: String? = null,
        addressLine1: String,
        addressLine2: String? = null,
        postalCode: String? = null,
        accountId: String,
        userId: String? = null
    ): TerminalLocation {
        // lanteNixExecute and lanteNixData run the mutation and unwrap its data, so any failure
        // surfaces from there before the result is read.
        val response = getGraphileClient()
            .mutation(
                CreateStripeTerminalLocationMutation(
                    id,
                    displayName,
                    country,
                    state,
                    city,
                    addressLine1,
                    addressLine2,
                    postalCode,
                    accountId,
                    userId
                )
            ).lanteNixExecute().lanteNixData()

        // A missing payload or record is turned into a NullPointerException by !!, so a create
        // that returns no row fails loudly instead of yielding a partial TerminalLocation.
        val terminalLocation = response.createStripeTerminalLocation?.stripeTerminalLocation!!

        return TerminalLocation(
            id = terminalLocation.stripeTerminalLocationFragment.id,
            displayName = terminalLocation.stripeTerminalLocationFragment.displayName,
            country = terminalLocation.stripeTerminalLocationFragment.country,
            state = terminalLocation.stripeTerminalLocationFragment.state,
            city = terminalLocation.stripeTerminalLocationFragment.city,
            addressLine1 = terminalLocation.stripeTerminalLocationFragment.addressLine1,
            addressLine2 = terminalLocation.stripeTerminalLocationFragment.addressLine2,
            postalCode = terminalLocation.stripeTerminalLocationFragment.postalCode,
            deleted = terminalLocation.stripeTerminalLocationFragment.deleted,
            accountId = terminalLocation.stripeTerminalLocationFragment.accountId,
            userId = terminalLocation.stripeTerminalLocationFragment.userId,
            createTime = Instant.parse(terminalLocation.stripeTerminalLocationFragment.createTime.toString()),
            updateTime = terminalLocation.stripeTerminalLocationFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Only id is required; every other argument left null is omitted, so a call with just id sends
     * an empty patch.
     */
    suspend fun updateTerminalLocationById(
        id: String,
        displayName: String? = null,
        country: String? = null,
        state: String? = null,
        city: String? = null,
        addressLine1: String? = null,
        addressLine2: String? = null,
        postalCode: String? = null,
        deleted: Boolean? = null
    ): TerminalLocation {
        // Optional.presentIfNotNull leaves a null argument absent from the patch, so that field
        // keeps its stored value; a null can never clear a column through this call, only change
        // it.
        val input = UpdateStripeTerminalLocationInput(
            stripeTerminalLocationPatch = StripeTerminalLocationPatch(
                displayName = Optional.presentIfNotNull(displayName),
                country = Optional.presentIfNotNull(country),
                state = Optional.presentIfNotNull(state),
                city = Optional.presentIfNotNull(city),
                addressLine1 = Optional.presentIfNotNull(addressLine1),
                addressLine2 = Optional.presentIfNotNull(addressLine2),
                postalCode = Optional.presentIfNotNull(postalCode),
                deleted = Optional.presentIfNotNull(deleted),
            ),
            id = id
        )
        // The mapping below repeats the one in createTerminalLocation; a field added to
        // TerminalLocation has to be mapped in all three methods.
        val response = getGraphileClient()
            .mutation(UpdateStripeTerminalLocationMutation(input))
            .lanteNixExecute().lanteNixData()

        // As with create, a null payload or record throws here rather than returning null; callers
        // get either the updated location or an exception.
        val terminalLocation = response.updateStripeTerminalLocation?.stripeTerminalLocation!!
        return TerminalLocation(
            id = terminalLocation.stripeTerminalLocationFragment.id,
            displayName = terminalLocation.stripeTerminalLocationFragment.displayName,
            country = terminalLocation.stripeTerminalLocationFragment.country,
            state = terminalLocation.stripeTerminalLocationFragment.state,
            city = terminalLocation.stripeTerminalLocationFragment.city,
            addressLine1 = terminalLocation.stripeTerminalLocationFragment.addressLine1,
            addressLine2 = terminalLocation.stripeTerminalLocationFragment.addressLine2,
            postalCode = terminalLocation.stripeTerminalLocationFragment.postalCode,
            deleted = terminalLocation.stripeTerminalLocationFragment.deleted,
            accountId = terminalLocation.stripeTerminalLocationFragment.accountId,
            userId = terminalLocation.stripeTerminalLocationFragment.userId,
            createTime = Instant.parse(terminalLocation.stripeTerminalLocationFragment.createTime.toString()),
            updateTime = terminalLocation.stripeTerminalLocationFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Unlike create and update, a missing record is not an error: the fragment is read through
     * safe calls and null is returned when no location matches the id.
     */
    suspend fun getTerminalLocationById(id: String): TerminalLocation? {
        val response = getGraphileClient()
            .query(GetStripeTerminalLocationByIdQuery(nodeId = id))
            .lanteNixExecute()
            .lanteNixData()

        // createTime is converted through its string form into kotlinx Instant, so the scalar must
        // render as an ISO-8601 timestamp or Instant.parse throws; updateTime stays null when
        // unset.
        return response.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { terminalLocation ->
            TerminalLocation(
                id = terminalLocation.id,
                displayName = terminalLocation.displayName,
                country = terminalLocation.country,
                state = terminalLocation.state,
                city = terminalLocation.city,
                addressLine1 = terminalLocation.addressLine1,
                addressLine2 = terminalLocation.addressLine2,
                postalCode = terminalLocation.postalCode,
                deleted = terminalLocation.deleted,
                accountId = terminalLocation.accountId,
                userId = terminalLocation.userId,
                createTime = Instant.parse(terminalLocation.createTime.toString()),
                updateTime = terminalLocation.updateTime?.let { Instant.parse(it.toString()) }
            )
        }

    }

}
