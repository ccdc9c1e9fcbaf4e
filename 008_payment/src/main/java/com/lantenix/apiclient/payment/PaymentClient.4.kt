package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCashDrawerDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.service.graphql.CreatePaymentCashDrawerMutation
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByPaymentFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByUserIdQuery
import kotlinx.datetime.Instant

/**
 * Each call builds its request through getGraphileClient() and unwraps it with lanteNixExecute
 * and lanteNixData, which handle transport and error responses.
 */
class PaymentClient {

    // Returns null when no payment methods exist for the user.
    suspend fun getPaymentMethodsByUserId(userId: String): List<PaymentMethodDB>? {
        val response = getGraphileClient().query(GetPaymentPaymentMethodsByUserIdQuery(userId)).lanteNixExecute()
        val result = response.lanteNixData().paymentPaymentMethods?.nodes ?: return null
        // An empty node list is folded into null as well, so callers see one "nothing found" case
        // whether the connection is absent or empty.
        if (result.isEmpty()) return null
        return result.map { node ->
            val frag = node.paymentMethodFragment
            PaymentMethodDB(
                id = frag.id,
                typeFacilitator = PaymentFacilitatorTypes.valueOf(frag.typeFacilitator.rawValue),
                paymentMethodFacilitatorId = frag.paymentMethodFacilitatorId,
                cardBrand = PaymentPaymentMethodBrandTypes.valueOf(frag.cardBrand.rawValue),
                lastFour = frag.lastFour,
                expirationMonth = frag.expirationMonth,
                expirationYear = frag.expirationYear,
                organizationId = frag.organizationId,
                storeId = frag.storeId,
                userId = frag.userId,
                createTime = Instant.parse(frag.createTime.toString()),
                updateTime = frag.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    // Returns null when no payment methods exist for the facilitator.
    suspend fun getPaymentMethodsByPaymentFacilitatorId(paymentFacilitatorId: String): List<PaymentMethodDB>? {
        val response = getGraphileClient().query(GetPaymentPaymentMethodsByPaymentFacilitatorIdQuery(paymentFacilitatorId)).lanteNixExecute()
        val result = response.lanteNixData().paymentPaymentMethods?.nodes ?: return null
        // Same empty-to-null rule as the user lookup, so both lookups can be handled alike by
        // callers.
        if (result.isEmpty()) return null
        return result.map { node ->
            val frag = node.paymentMethodFragment
            PaymentMethodDB(
                id = frag.id,
                typeFacilitator = PaymentFacilitatorTypes.valueOf(frag.typeFacilitator.rawValue),
                paymentMethodFacilitatorId = frag.paymentMethodFacilitatorId,
                cardBrand = PaymentPaymentMethodBrandTypes.valueOf(frag.cardBrand.rawValue),
                lastFour = frag.lastFour,
                expirationMonth = frag.expirationMonth,
                expirationYear = frag.expirationYear,
                organizationId = frag.organizationId,
                storeId = frag.storeId,
                userId = frag.userId,
                createTime = Instant.parse(frag.createTime.toString()),
                updateTime = frag.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    // Returns null when the mutation yields no created cash drawer.
    suspend fun createCashDrawer(
        name: String? = null,
        description: String? = null,
        organizationId: Int,
        storeId: Int
    ): PaymentCashDrawerDB? {
        val response = getGraphileClient().mutation(
            CreatePaymentCashDrawerMutation(name = name, description = description, organizationId = organizationId, storeId = storeId)
        ).lanteNixExecute()
        // Any missing level of the mutation payload yields null instead of throwing, so a null
        // return does not tell whether the drawer was created.
        val result = response.lanteNixData().createPaymentCashDrawer?.paymentCashDrawer?.paymentCashDrawFragment ?: return null
        return PaymentCashDrawerDB(
            id = result.id,
            name = result.name,
            description = result.description,
            organizationId = result.organizationId,
            storeId = result.storeId,
            createTime = Instant.parse(result.createTime.toString()),
            updateTime = result.updateTime?.let { Instant.parse(it.toString()) },
            active = result.active,
            enabled = result.enabled,
        )
    }
}
