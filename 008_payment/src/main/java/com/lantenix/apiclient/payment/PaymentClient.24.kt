package com.lantenix.apiclient.payment

import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.fragment.PaymentFacilitatorTerminalReaderFragment
import com.lantenix.service.graphql.fragment.PaymentPaymentFragment
import com.lantenix.service.graphql.fragment.StripeTerminalReaderFragment

import kotlinx.datetime.Instant

/**
 * Maps a GraphQL payment fragment into the client-side PaymentDB model. Enum fields are converted
 * by their name, so the GraphQL enum and the client enum must use matching constant names. A null
 * transactionId becomes an empty string. cashTendered is always null because the fragment does not
 * carry it. Timestamps are passed through their string form and parsed as ISO-8601 instants.
 */
private fun PaymentPaymentFragment.toPaymentDB() = PaymentDB(
    id = id,
    transactionId = transactionId ?: "",
    typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeFacilitator.name),
    typePayment = PaymentTypes.toEnumType(typePayment.name),
    paymentFacilitatorId = paymentFacilitatorId,
    paymentMethodId = paymentMethodId,
    amount = amount,
    feeAmount = feeAmount,
    feeAmountFacilitator = feeAmountFacilitator,
    cashDrawerId = cashDrawerId,
    organizationId = organizationId,
    storeId = storeId,
    userId = userId,
    createTime = Instant.parse(createTime.toString()),
    updateTime = updateTime?.let { Instant.parse(it.toString()) },
    note = note,
    refunded = refunded,
    currency = currency,
    cashTendered = null,
    platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformOrigin.name),
    paymentFacilitatorReferenceId = paymentFacilitatorReferenceId,
    terminalId = terminalId
)

/**
 * Maps a terminal reader fragment into PaymentTerminalReaderDB. The nested Stripe reader is
 * optional: if the relation, the reader or its fragment is missing at any level, reader is null
 * rather than an error. updateTime stays null when absent. createTime must parse as an instant, or
 * Instant.parse throws.
 */
fun PaymentFacilitatorTerminalReaderFragment.toPaymentTerminalReaderDB() = PaymentTerminalReaderDB(
    id = id,
    active = active,
    typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeFacilitator.name),
    readerFacilitatorId = readerFacilitatorId,
    locationId = locationId,
    osType = PaymentTerminalReaderOsTypes.toEnumType(osType.name),
    organizationId = organizationId,
    storeId = storeId,
    userId = userId,
    createTime = Instant.parse(createTime.toString()),
    updateTime = updateTime?.let { Instant.parse(it.toString()) },
    name = name,
    reader = paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { r ->
        TerminalReader(
            id = r.id,
            label = r.label,
            locationId = r.locationId,
            deviceType = StripeTerminalReaderTypes.toEnumType(r.deviceType.name),
            serialNumber = r.serialNumber,
            deleted = r.deleted,
            accountId = r.accountId,
            userId = r.userId,
            createTime = Instant.parse(r.createTime.toString()),
            updateTime = r.updateTime?.let { Instant.parse(it.toString()) }
        )
    },
    defaultReader = defaultReader
)
