package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.GetSubscriptionStoresByStoreIdQuery
import kotlinx.datetime.Instant

class SubscriptionClient {

    /**
     * Finds the store-level subscription record for storeId and returns it with its subscription,
     * plan and card. It returns null when the query yields no nodes.
     */
    suspend fun findSubscriptionStoresByStoreId(
        storeId: String,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionStoreDB? {
        // All credential arguments are optional and are passed through unchanged. plainUser
        // defaults to false rather than null.
        val qClient = this.getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey,
        )
        // This call suspends until the GraphQL query completes, and lanteNixExecute is applied
        // before any data is read.
        val qReponse = qClient.query(GetSubscriptionStoresByStoreIdQuery(
            storeId = storeId
        )).lanteNixExecute()
        val data = qReponse.lanteNixData()
        // Only the nodes list is used. Any other fields of subscriptionStores are ignored.
        val nodeSort = data.subscriptionStores?.nodes
        // A null node list and an empty one both give null, so callers cannot tell the two apart.
        // Mapping only happens when at least one node exists, which makes the index 0 below always
        // valid.
        return if (nodeSort.isNullOrEmpty()) {
            null
        }
        else {
            // Sorted descending; the first node is used
            val node = nodeSort.sortedWith(
                SubscriptionClientFindSubscriptionStoresByStoreIdInlinedSortedByDescendingClosure<GetSubscriptionStoresByStoreIdQuery.Node>()
            )[0]
            // Every enum here is converted with valueOf on the server's raw value. A value with no
            // matching constant throws IllegalArgumentException, and the whole lookup fails
            // instead of returning null.
            SubscriptionStoreDB(
                id = node.id,
                subscriptionId = node.subscriptionId,
                subscriptionFacilitatorId = node.subscriptionFacilitatorId,
                paymentCreididCardId = node.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(node.facilitator.rawValue),
                organizationId = node.organizationId,
                storeId = node.storeId,
                userId = node.userId,
                updateTime = node.updateTime?.let { Instant.parse(it.toString()) },
                createTime = Instant.parse(node.createTime.toString()),
                subscription = node.subscription?.let {
                    // The subscription is mapped only when the node carries one. Its required
                    // times (startTime, createTime) are parsed with Instant.parse and throw if the
                    // text is not ISO-8601. The optional times stay null when absent.
                    SubscriptionDB(
                        id = it.id,
                        planId = it.planId,
                        plan = it.plan?.let {
                            // The plan is nested inside the subscription and is optional on its
                            // own. trialType is mapped only when present, while provider, product
                            // and type are always required here.
                            SubscriptionPlanDB(
                                id = it.id,
                                active = it.active,
                                currency = it.currency,
                                price = it.price,
                                name =it.name,
                                description = it.description,
                                planFacilitatorId = it.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                                product = SubscriptionProductType.valueOf(it.product.rawValue),
                                type = SubscriptionPlanType.valueOf(it.type.rawValue),
                                trial = it.trial,
                                trialCurrency = it.trialCurrency,
                                trialPrice = it.trialPrice,
                                trialCycles = it.trialCycles,
                                trialType = it.trialType?.let { tType ->
                                    SubscriptionPlanType.valueOf(tType.rawValue)
                                },
                                createTime = Instant.parse(it.createTime.toString()),
                                updateTime = it.updateTime?.let { Instant.parse(it.toString()) }
                            )
                        },
                        subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                        startTime = Instant.parse(it.startTime.toString()),
                        nextBillingTime = it.nextBillingTime?.let { Instant.parse(it.toString()) },
                        cancelTime = it.cancelTime?.let { Instant.parse(it.toString()) },
                        planOverride = it.planOverride,
                        status = SubscriptionStatus.valueOf(it.status.rawValue),
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                        createTime = Instant.parse(it.createTime.toString())
                    )
                },
                paymentCreditCard = node.paymentCreditCard?.let {
                    // The card is mapped only when present. The model field is named
                    // paymentCreididCardId, and it receives the node's paymentCreditCardId.
                    PaymentMethodDB(
                        id = it.id,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(it.typeFacilitator.rawValue),
                        paymentMethodFacilitatorId = it.paymentMethodFacilitatorId,
                        cardBrand = PaymentPaymentMethodBrandTypes.valueOf(it.cardBrand.rawValue),
                        lastFour = it.lastFour,
                        expirationMonth = it.expirationMonth,
                        expirationYear = it.expirationYear,
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { Instant.parse(it.toString()) }
                    )
                }
            )
        }
    }
}
