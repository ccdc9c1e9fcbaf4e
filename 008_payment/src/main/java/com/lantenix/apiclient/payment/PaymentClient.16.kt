package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentTerminalLocationDB
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.UpdatePaymentTerminalLocationMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTerminalLocationPatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorTerminalLocationInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Maps the generated GraphQL fragment types into the client's own model types
 * (PaymentTerminalLocationDB, PaymentTerminalReaderDB, TerminalReader, TerminalLocation), so
 * callers never handle generated classes directly.
 */
class PaymentClient {
  ///////////////////////////////////////////////////////////////////////////////////
  // Payment Terminal Location
  ///////////////////////////////////////////////////////////////////////////////////
  /**
   * Update a PaymentFacilitatorTerminalLocation entity by id.
   */
  suspend fun updateFacilitatorTerminalLocationById(
      id: Int,
      active: Boolean
  ): PaymentTerminalLocationDB? {
    // A client is fetched on each call rather than stored, so every update uses whatever
    // getGraphileClient returns at that moment.
    val graphileClient = getGraphileClient()
    // active is a non-null Boolean, so presentIfNotNull always yields a present value. This patch
    // only ever changes the active flag and leaves every other column unset.
    val patch = PaymentFacilitatorTerminalLocationPatch(active = Optional.presentIfNotNull(active))
    // The row is chosen by id alone. The caller supplies no other fields, so the rest of the
    // record keeps whatever the server already holds.
    val input = UpdatePaymentFacilitatorTerminalLocationInput(id = id, patch = patch)
    // The returned fields come from the selection defined in
    // UpdatePaymentTerminalLocationMutation. Any field mapped below must also be selected there,
    // along with its reader and terminal fragments.
    val mutation = UpdatePaymentTerminalLocationMutation(input)
    // Returns null when the mutation payload, the location or its fragment is absent. The inner
    // return exits the function from inside let with the built location. Enum fields are converted
    // by their name string, so a name unknown to toEnumType fails or falls back however that
    // function decides. Timestamps pass through toString and Instant.parse, so the scalar's string
    // form has to be ISO-8601. A null updateTime stays null and is not parsed.
    return graphileClient.mutation(mutation).lanteNixExecute()
        .lanteNixData().updatePaymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocationFragment?.let { paymentTerminalLocation ->
          return PaymentTerminalLocationDB(
              id = paymentTerminalLocation.id,
              active = paymentTerminalLocation.active,
              typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalLocation.typeFacilitator.name),
              locationFacilitatorId = paymentTerminalLocation.locationFacilitatorId,
              userId = paymentTerminalLocation.userId,
              organizationId = paymentTerminalLocation.organizationId,
              storeId = paymentTerminalLocation.storeId,
              createTime = Instant.parse(paymentTerminalLocation.createTime.toString()),
              updateTime = paymentTerminalLocation.updateTime?.let { Instant.parse(it.toString()) },
              readers = paymentTerminalLocation.paymentFacilitatorTerminalReadersByLocationId.nodes.map { readerInfo ->
                readerInfo.paymentFacilitatorTerminalReaderFragment.let { paymentTerminalReader ->
                  PaymentTerminalReaderDB(
                      id = paymentTerminalReader.id,
                      active = paymentTerminalReader.active,
                      locationId = paymentTerminalReader.locationId,
                      readerFacilitatorId = paymentTerminalReader.readerFacilitatorId,
                      typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalReader.typeFacilitator.name),
                      osType = PaymentTerminalReaderOsTypes.toEnumType(paymentTerminalReader.osType.name),
                      userId = paymentTerminalReader.userId,
                      organizationId = paymentTerminalReader.organizationId,
                      storeId = paymentTerminalReader.storeId,
                      createTime = Instant.parse(paymentTerminalReader.createTime.toString()),
                      updateTime = paymentTerminalReader.updateTime?.let { Instant.parse(it.toString()) },
                      name = paymentTerminalReader.name,
                      terminalReader = paymentTerminalReader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { stripeTerminalReader ->
                        TerminalReader(
                            id = stripeTerminalReader.id,
                            label = stripeTerminalReader.label,
                            locationId = stripeTerminalReader.locationId,
                            deviceType = StripeTerminalReaderTypes.toEnumType(stripeTerminalReader.deviceType.name),
                            serialNumber = stripeTerminalReader.serialNumber,
                            deleted = stripeTerminalReader.deleted,
                            accountId = stripeTerminalReader.accountId,
                            userId = stripeTerminalReader.userId,
                            createTime = Instant.parse(stripeTerminalReader.createTime.toString()),
                            updateTime = stripeTerminalReader.updateTime?.let { Instant.parse(it.toString()) }
                        )
                      },
                      defaultReader = paymentTerminalReader.defaultReader
                  )
                }
              },
              stripeTerminalLocation = paymentTerminalLocation.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { stripeTerminalLocation ->
                TerminalLocation(
                    id = stripeTerminalLocation.id,
                    displayName = stripeTerminalLocation.displayName,
                    country = stripeTerminalLocation.country,
                    state = stripeTerminalLocation.state,
                    city = stripeTerminalLocation.city,
                    addressLine1 = stripeTerminalLocation.addressLine1,
                    addressLine2 = stripeTerminalLocation.addressLine2,
                    postalCode = stripeTerminalLocation.postalCode,
                    deleted = stripeTerminalLocation.deleted,
                    accountId = stripeTerminalLocation.accountId,
                    userId = stripeTerminalLocation.userId,
                    createTime = Instant.parse(stripeTerminalLocation.createTime.toString()),
                    updateTime = stripeTerminalLocation.updateTime?.let { Instant.parse(it.toString()) }
                )
              }
          )
        }
  }
}
