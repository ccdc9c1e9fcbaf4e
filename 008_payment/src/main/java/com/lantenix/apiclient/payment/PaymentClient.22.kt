package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCardIntentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreatePaymentCardIntentMutation
import com.lantenix.service.graphql.CreatePaymentCardIntentStripeRelationMutation
import com.lantenix.service.graphql.GetActivePaymentTerminalReadersByLocationIdQuery
import kotlinx.datetime.Instant

class PaymentClient {

    /**
     * Maps each active terminal reader row for the location into a PaymentTerminalReaderDB,
     * including its Stripe reader when one is linked.
     */
    suspend fun getActivePaymentFacilitatorTerminalReadersByLocationId(
        locationId: Int
    ): List<PaymentTerminalReaderDB> = getGraphileClient().query(
        GetActivePaymentTerminalReadersByLocationIdQuery(locationId)
    ).lanteNixExecute().lanteNixData()
        .paymentFacilitatorTerminalReaders?.nodes?.takeIf { it.isNotEmpty() }?.map {

            val paymentTerminalReaderFragment = it.paymentFacilitatorTerminalReaderFragment
            val id = paymentTerminalReaderFragment.id
            val active = paymentTerminalReaderFragment.active
            // GraphQL enum names are mapped to client enums by name, so both enums must keep
            // matching constant names.
            val typeFacilitator = paymentTerminalReaderFragment.typeFacilitator.name.run {
                PaymentFacilitatorTypes.toEnumType(this)
            }
            val paymentFacilitatorLocationId = paymentTerminalReaderFragment.readerFacilitatorId
            val businessId = paymentTerminalReaderFragment.locationId
            val osType = paymentTerminalReaderFragment.osType.name.run {
                PaymentTerminalReaderOsTypes.toEnumType(this)
            }
            val organizationId = paymentTerminalReaderFragment.organizationId
            val storeId = paymentTerminalReaderFragment.storeId
            val userId = paymentTerminalReaderFragment.userId
            // Timestamps are rendered to text and reparsed as kotlinx Instant, so the string form
            // must be ISO-8601 or parse throws and the whole list fails.
            val createTime = Instant.parse(paymentTerminalReaderFragment.createTime.toString())
            val updateTime: Instant? =
                paymentTerminalReaderFragment.updateTime?.let { time -> Instant.parse(time.toString()) }
            val name = paymentTerminalReaderFragment.name

            val terminalSource = paymentTerminalReaderFragment
                .paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId
                ?.stripeTerminalReader
                ?.stripeTerminalReaderFragment

            // Readers with no linked Stripe terminal reader keep a null reader response instead of
            // being dropped.
            val readerResponse = terminalSource?.let {
                TerminalReader(
                    id = it.id,
                    label = it.label,
                    locationId = it.locationId,
                    deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                    serialNumber = it.serialNumber,
                    deleted = it.deleted,
                    stripeAccountId = it.accountId,
                    userId = it.userId,
                    createTime = Instant.parse(it.createTime.toString()),
                    updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                )
            }

            val defaultTerminal = paymentTerminalReaderFragment.defaultReader

            // Arguments are positional, so their order must follow the PaymentTerminalReaderDB
            // constructor; here the fragment's locationId is passed as businessId and
            // readerFacilitatorId as paymentFacilitatorLocationId.
            PaymentTerminalReaderDB(
                id,
                active,
                businessId,
                typeFacilitator,
                paymentFacilitatorLocationId,
                osType,
                userId,
                organizationId,
                storeId,
                createTime,
                updateTime,
                name,
                readerResponse,
                defaultTerminal,
            )
        } ?: emptyList()

    /**
     * Creates a card intent and, for Stripe, links it to the facilitator's payment intent id;
     * returns the created intent as a PaymentCardIntentDB.
     */
    suspend fun createFacilitatorCardIntent(
        typeFacilitator: PaymentFacilitatorTypes,
        paymentIntentFacilitatorId: String,
        amount: Double,
        currency: String,
        platformOrigin: PaymentPlatformOriginTypes,
        terminalId: Int?,
        organizationId: Int,
        storeId: Int,
        userId: String
    ): PaymentCardIntentDB? {
        // Returns null, with no relation or further call made, when the mutation yields no created
        // card intent fragment.
        val res = getGraphileClient().mutation(
            CreatePaymentCardIntentMutation(
                typeFacilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name),
                paymentIntentFacilitatorId = paymentIntentFacilitatorId,
                amount = amount,
                currency = currency,
                platformOrigin = com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.safeValueOf(platformOrigin.name),
                terminalId = terminalId,
                userId = userId,
                organizationId = organizationId,
                storeId = storeId

            )
        ).lanteNixExecute().lanteNixData()
            .createPaymentFacilitatorCardIntent
            ?.paymentFacilitatorCardIntent?.paymentCardIntentFragment
            ?: return null

        // Stripe intents are additionally linked to the created card intent
        if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
            // Runs only after the card intent exists, because it needs res.id; its result is not
            // inspected, and the returned intent comes from the first mutation's data.
            getGraphileClient().mutation(
                CreatePaymentCardIntentStripeRelationMutation(
                    paymentCardIntentId = res.id,
                    paymentIntentId = paymentIntentFacilitatorId,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            ).lanteNixExecute()
        }

        return res.let { out ->
            val outId = out.id
            val outTypeFacilitator = out.typeFacilitator.name.run {
                PaymentFacilitatorTypes.toEnumType(this)
            }
            val paymentIntentFacilitatorId = out.paymentIntentFacilitatorId
            val amount = out.amount
            val organizationId = out.organizationId
            val storeId = out.storeId
            val userId = out.userId
            val createTime = Instant.parse(out.createTime.toString())
            val updateTime: Instant? =
                out.updateTime?.let { time -> Instant.parse(time.toString()) }
            val currency = out.currency
            val platformOrigin = out.platformOrigin.name.run {
                PaymentPlatformOriginTypes.toEnumType(this)
            }
            val terminalId = out.terminalId

            // Filled from the mutation's returned fragment, so it reflects the Stripe relation
            // only if the create response already included it; the relation created above is not
            // re-read here.
            val resIntent1 = out.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId
                ?.stripePaymentIntent?.stripePaymentIntentFragment

            val resIntent = resIntent1?.let { res1 ->
                PaymentIntent(
                    id = res1.id,
                    customerId = res1.customerId,
                    stripeAccountId = res1.accountId,
                    status = StripePaymentIntentStatus.toEnumType(res1.status.name),
                    userId = res1.userId,
                    createTime = Instant.parse(res1.createTime.toString()),
                    lanteNixReferenceId = res1.referenceId,
                )
            }

            PaymentCardIntentDB(
                id = outId,
                typeFacilitator = outTypeFacilitator,
                paymentIntentFacilitatorId = paymentIntentFacilitatorId,
                amount = amount,
                currency = currency,
                userId = userId,
                organizationId = organizationId,
                storeId = storeId,
                platformOrigin = platformOrigin,
                createTime = createTime,
                updateTime = updateTime,
                terminalId = terminalId,
                paymentIntent = resIntent
            )
        }
    }
}
