package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.toGraphQl
import com.lantenix.client.model.stripe.CallbackDelivery
import com.lantenix.client.model.stripe.StripeCallbackDeliveryStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionStatus
import com.lantenix.client.model.stripe.Subscription
import com.lantenix.service.graphql.GetStripeCallbackDeliveriesQuery
import com.lantenix.service.graphql.GetStripeCallbackDeliveryByIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionByIdQuery
import com.lantenix.service.graphql.type.PaymentPlatformOriginTypesFilter
import com.lantenix.service.graphql.type.StringFilter
import com.lantenix.service.graphql.type.StripeCallbackDeliveryFilter
import com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypesFilter
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Every call goes through getGraphileClient and lanteNixExecute, so transport and GraphQL errors
 * surface from there rather than being handled here.
 */
class StripeClient {

    /**
     * Get a callback delivery by its ID.
     */
    suspend fun getCallbackDeliveryById(
        id: String,
    ): CallbackDelivery? {
        val query = GetStripeCallbackDeliveryByIdQuery(id = id)
        val response = getGraphileClient().query(query).lanteNixExecute()
        
        // A missing connection, an empty node list or a missing fragment all yield null, so
        // callers cannot tell "not found" from an empty response.
        return response.lanteNixData().stripeCallbackDeliveries?.nodes
            ?.firstOrNull()?.stripeCallbackDeliveryFragment?.toClientModel()
    }

    /**
     * Get a list of callback deliveries filtered by various criteria.
     */
    suspend fun getCallbackDeliveries(
        platformOrigin: PaymentPlatformOriginTypes,
        accountId: String? = null,
        subscriptionId: String? = null,
        workspaceId: String? = null,
        organizationId: String? = null,
        deliveryStatus: StripeCallbackDeliveryStatusTypes? = null,
        limit: Int? = null
    ): List<CallbackDelivery> {
        // Each null argument becomes Optional.absent(), so that field is left out of the filter
        // entirely rather than matched against null; only platformOrigin is always applied.
        val filter = StripeCallbackDeliveryFilter(
            platformOrigin = Optional.present(PaymentPlatformOriginTypesFilter(equalTo = Optional.present(platformOrigin.toGraphQl()))),
            accountId = accountId?.let { Optional.present(StringFilter(equalTo = Optional.present(it))) } ?: Optional.absent(),
            subscriptionId = subscriptionId?.let { Optional.present(StringFilter(equalTo = Optional.present(it))) } ?: Optional.absent(),
            workspaceId = workspaceId?.let { Optional.present(StringFilter(equalTo = Optional.present(it))) } ?: Optional.absent(),
            organizationId = organizationId?.let { Optional.present(StringFilter(equalTo = Optional.present(it))) } ?: Optional.absent(),
            deliveryStatus = deliveryStatus?.let {
                Optional.present(
                    StripeCallbackDeliveryStatusTypesFilter(
                        equalTo = Optional.present(com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypes.valueOf(it.name))
                    )
                )
            } ?: Optional.absent()
        )
        val query = GetStripeCallbackDeliveriesQuery(limit = limit, filter = filter)
        val response = getGraphileClient().query(query).lanteNixExecute()
        
        // A null connection becomes an empty list; a null limit is passed through as is, leaving
        // the row count to the server.
        return response.lanteNixData().stripeCallbackDeliveries?.nodes
            ?.map { it.stripeCallbackDeliveryFragment.toClientModel() } ?: emptyList()
    }

    // ================== Subscription Operations ==================

    /**
     * Get a subscription by its Stripe subscription ID.
     */
    suspend fun getSubscriptionById(
        id: String,
    ): Subscription? {
        val query = GetStripeSubscriptionByIdQuery(id = id)
        val response = getGraphileClient().query(query).lanteNixExecute()
        
        // Only the first node is used; if the ID filter matched several rows, the rest are dropped
        // without notice.
        return response.lanteNixData().stripeSubscriptions?.nodes?.firstOrNull()?.stripeSubscriptionFragment?.let {
            Subscription(
                id = it.id,
                customerId = it.customerId,
                defaultPaymentMethodId = it.defaultPaymentMethodId,
                status = StripeSubscriptionStatus.toEnumType(it.status.name),
                userId = it.userId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                accountId = it.accountId
            )
        }
    }
}
