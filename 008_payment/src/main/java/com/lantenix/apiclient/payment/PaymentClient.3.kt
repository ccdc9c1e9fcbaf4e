package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.service.graphql.CreatePaymentPaymentMethodMutation
import com.lantenix.service.graphql.GetPaymentPaymentMethodByIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByOrganizationIdQuery
import com.lantenix.service.graphql.type.PaymentPaymentMethodBrandTypes
import kotlinx.datetime.Instant

class PaymentClient {

    /**
     * The card brand is uppercased before safeValueOf, while the facilitator type is passed by
     * name unchanged. The local facilitator enum names must therefore match the schema's casing
     * exactly.
     */
    suspend fun createPaymentMethod(
        paymentMethod: PaymentMethodDB
    ): PaymentMethodDB? {
        // A payment method already registered under this facilitator id is not created again
        val existingPaymentMethods = getPaymentMethodsByPaymentFacilitatorId(
            paymentFacilitatorId = paymentMethod.paymentMethodFacilitatorId
        )
        // Creation happens only when no method with this facilitator id is found; a null or empty
        // lookup both count as none. When a match exists, this returns null without calling the
        // mutation, so null means either a duplicate or a response with no created record.
        return if (existingPaymentMethods.isNullOrEmpty()) {
            getGraphileClient()
                .mutation(
                    CreatePaymentPaymentMethodMutation(
                        type_facilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                            paymentMethod.typeFacilitator.name
                        ),
                        paymentMethodFacilitatorId = paymentMethod.paymentMethodFacilitatorId,
                        cardBrand = PaymentPaymentMethodBrandTypes.safeValueOf(
                            paymentMethod.cardBrand.name.uppercase()
                        ),
                        lastFour = paymentMethod.lastFour,
                        expirationMonth = paymentMethod.expirationMonth,
                        expirationYear = paymentMethod.expirationYear,
                        organizationId = paymentMethod.organizationId,
                        userId = paymentMethod.userId,
                        storeId = paymentMethod.storeId
                    )
                )
                .lanteNixExecute()
                .lanteNixData()
                .createPaymentPaymentMethod?.paymentPaymentMethod?.paymentMethodFragment?.let {
                    // Mapping back uses valueOf on each enum's rawValue, which throws if the
                    // server sends a value the local enum lacks. Sending goes the other way,
                    // through safeValueOf, so the two directions treat unknown values differently.
                    PaymentMethodDB(
                        id = it.id,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(
                            it.typeFacilitator.rawValue
                        ),
                        paymentMethodFacilitatorId = it.paymentMethodFacilitatorId,
                        cardBrand = com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes.valueOf(
                            it.cardBrand.rawValue
                        ),
                        lastFour = it.lastFour,
                        expirationMonth = it.expirationMonth,
                        expirationYear = it.expirationYear,
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        createTime = Instant.parse(
                            input = it.createTime.toString()
                        ),
                        updateTime = it.updateTime?.let {
                            // Both timestamps go through toString and Instant.parse, so the server
                            // value must print as an ISO-8601 instant. A missing updateTime stays
                            // null, but createTime is always parsed.
                            Instant.parse(input = it.toString())
                        }
                    )
                }
        } else {
            null
        }
    }

    /**
     * Returns null when no payment method has this id or the response has no fragment.
     */
    suspend fun getPaymentMethodById(
        id: Int
    ): PaymentMethodDB? {
        return getGraphileClient()
            .query(
                GetPaymentPaymentMethodByIdQuery(
                    id = id
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .paymentPaymentMethod
            ?.paymentMethodFragment
            ?.let {
                // The return leaves the function straight from inside let. It gives the same
                // result as letting let produce the value, and a missing record or fragment falls
                // through to null.
                return PaymentMethodDB(
                    id = it.id,
                    typeFacilitator = PaymentFacilitatorTypes.valueOf(
                        it.typeFacilitator.rawValue
                    ),
                    paymentMethodFacilitatorId = it.paymentMethodFacilitatorId,
                    cardBrand = com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes.valueOf(
                        it.cardBrand.rawValue
                    ),
                    lastFour = it.lastFour,
                    expirationMonth = it.expirationMonth,
                    expirationYear = it.expirationYear,
                    organizationId = it.organizationId,
                    storeId = it.storeId,
                    userId = it.userId,
                    createTime = Instant.parse(
                        input = it.createTime.toString()
                    ),
                    updateTime = it.updateTime?.let {
                        Instant.parse(input = it.toString())
                    }
                )
            }
    }

    /**
     * Returns null when the organization has no payment methods, and never returns an empty list.
     */
    suspend fun getPaymentMethodsByOrganizationId(
        organizationId: Int
    ): List<PaymentMethodDB>? {
        return getGraphileClient()
            .query(
                GetPaymentPaymentMethodsByOrganizationIdQuery(
                    organizationId = organizationId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .paymentPaymentMethods
            ?.nodes
            ?.let { nodes ->
                if (nodes.isNotEmpty()) {
                    // Every node is mapped, and one enum or timestamp that fails to parse throws
                    // for the whole list rather than skipping that entry.
                    return nodes.map {
                        PaymentMethodDB(
                            id = it.paymentMethodFragment.id,
                            typeFacilitator = PaymentFacilitatorTypes.valueOf(
                                it.paymentMethodFragment.typeFacilitator.rawValue
                            ),
                            paymentMethodFacilitatorId = it.paymentMethodFragment.paymentMethodFacilitatorId,
                            cardBrand = com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes.valueOf(
                                it.paymentMethodFragment.cardBrand.rawValue
                            ),
                            lastFour = it.paymentMethodFragment.lastFour,
                            expirationMonth = it.paymentMethodFragment.expirationMonth,
                            expirationYear = it.paymentMethodFragment.expirationYear,
                            organizationId = it.paymentMethodFragment.organizationId,
                            storeId = it.paymentMethodFragment.storeId,
                            userId = it.paymentMethodFragment.userId,
                            createTime = Instant.parse(
                                input = it.paymentMethodFragment.createTime.toString()
                            ),
                            updateTime = it.paymentMethodFragment.updateTime?.let {
                                Instant.parse(input = it.toString())
                            }
                        )
                    }
                } else {
                    // An empty list becomes null, so callers see the same result for no methods
                    // and for missing data. That is why createPaymentMethod checks isNullOrEmpty.
                    return null
                }
            }
    }
}
