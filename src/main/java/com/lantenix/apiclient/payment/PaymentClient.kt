/*
 * Wraps GraphileApiClient's GraphQL client in suspend functions that create, update and read
 * payment records, from facilitators and cash drawers to payments, refunds, terminal readers and
 * card intents. Most functions build a generated operation, send it with lanteNixExecute, unwrap
 * it with lanteNixData and copy the returned fragment into a model, converting enums by name and
 * reparsing timestamps with Instant.parse. For STRIPE, several create functions then send a second
 * mutation that links the new row to its Stripe counterpart. createPayment and createPaymentMethod
 * look for an existing record first and return null rather than create a duplicate.
 */
package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorDB
import com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.service.graphql.GetPaymentFacilitatorsByCountriesQuery
import com.lantenix.service.graphql.GetPaymentFacilitatorsByTypeQuery
import com.lantenix.service.graphql.fragment.PaymentPaymentFacilitator
import kotlinx.datetime.Instant
import com.lantenix.client.model.payment.PaymentFacilitatorStoreDB
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoresByAccountIdQuery
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoresByStoreIdAndFacilitatorTypeQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes as GraphQLPaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.service.graphql.CreatePaymentPaymentMethodMutation
import com.lantenix.service.graphql.GetPaymentPaymentMethodByIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByOrganizationIdQuery
import com.lantenix.service.graphql.type.PaymentPaymentMethodBrandTypes as GraphQLPaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.PaymentCashDrawerDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.service.graphql.CreatePaymentCashDrawerMutation
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByPaymentFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentMethodsByUserIdQuery
import com.lantenix.service.graphql.GetPaymentCashDrawByIdQuery
import com.lantenix.service.graphql.GetPaymentCashDrawByStoreIdQuery
import com.lantenix.service.graphql.GetPaymentCashDrawersQuery
import com.lantenix.service.graphql.UpdatePaymentCashDrawMutation
import com.lantenix.service.graphql.fragment.PaymentCashDrawFragment
import com.lantenix.service.graphql.type.PaymentCashDrawerPatch
import com.lantenix.service.graphql.type.UpdatePaymentCashDrawerInput
import com.apollographql.apollo.api.Optional
import com.lantenix.client.model.payment.PaymentCheckoutSessionDB
import com.lantenix.client.model.payment.PaymentCheckoutSessionStatus
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.service.graphql.CreatePaymentCheckoutSessionMutation
import com.lantenix.service.graphql.CreatePaymentCheckoutStripeRelationMutation
import com.lantenix.service.graphql.UpdatePaymentCheckoutSessionMutation
import com.lantenix.service.graphql.type.PaymentCheckoutSessionPatch
import com.lantenix.service.graphql.type.UpdatePaymentCheckoutSessionInput
import com.lantenix.service.graphql.type.PaymentCheckoutSessionStatus as CheckoutSessionStatus
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes as FacilitatorTypes
import com.lantenix.service.graphql.type.PaymentPlatformOriginTypes as PaymentPlatformOrigin
import com.lantenix.service.graphql.GetCheckoutSessionByIdQuery
import com.lantenix.service.graphql.GetCheckoutSessionsByCheckoutFacilitatorIdQuery
import com.lantenix.service.graphql.GetCheckoutSessionsByStoreIdQuery
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.service.graphql.CreatePaymentPaymentMutation
import com.lantenix.service.graphql.CreatePaymentStripeRelationMutation
import java.util.UUID
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.service.graphql.UpdatePaymentPaymentMutation
import com.lantenix.service.graphql.type.PaymentPaymentPatch
import com.lantenix.service.graphql.type.UpdatePaymentPaymentInput
import com.lantenix.client.model.stripe.Refund
import com.lantenix.client.model.stripe.StripeRefundReasonTypes
import com.lantenix.client.model.stripe.StripeRefundStatus
import com.lantenix.service.graphql.GetPaymentPaymentByIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentsByPaymentFacilitatorIdQuery
import com.lantenix.service.graphql.CreatePaymentFacilitatorStoreMutation
import com.lantenix.service.graphql.GetPaymentPaymentsByStoreIdQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes as GraphQLPaymentFacilitatorFeeAmountTypes
import com.lantenix.service.graphql.GetPaymentFacilitatorStoreByIdQuery
import com.lantenix.service.graphql.UpdatePaymentFacilitatorStoreMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorStorePatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorStoreInput
import com.lantenix.service.graphql.CreatePaymentRefundMutation
import com.lantenix.service.graphql.CreateRefundsStripeRelationMutation
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoreByStoreIdQuery
import com.lantenix.service.graphql.GetPaymentRefundByIdQuery
import com.lantenix.service.graphql.GetPaymentRefundsByPaymentFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentRefundsByRefundFacilitatorIdQuery
import com.lantenix.client.model.payment.PaymentTerminalLocationDB
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreatePaymentTerminalLocationMutation
import com.lantenix.service.graphql.CreatePaymentTerminalLocationStripeTerminalLocationRelationMutation
import com.lantenix.service.graphql.GetPaymentRefundsByPaymentIdQuery
import com.lantenix.service.graphql.UpdatePaymentTerminalLocationMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTerminalLocationPatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorTerminalLocationInput
import com.lantenix.service.graphql.GetPaymentTerminalLocationByIdQuery
import com.lantenix.service.graphql.GetActivePaymentTerminalLocationsByStoreIdQuery
import com.lantenix.service.graphql.GetActivePaymentTerminalLocationsByLocationFacilitatorIdQuery
import com.lantenix.service.graphql.CreatePaymentFacilitatorTerminalReaderMutation
import com.lantenix.service.graphql.CreatePaymentTerminalReaderStripeTerminalReaderRelationMutation
import com.lantenix.service.graphql.GetPaymentTerminalReaderByIdQuery
import com.lantenix.service.graphql.UpdatePaymentTerminalReaderMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTerminalReaderPatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorTerminalReaderInput
import com.lantenix.client.model.payment.PaymentCardIntentDB
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.service.graphql.CreatePaymentCardIntentMutation
import com.lantenix.service.graphql.CreatePaymentCardIntentStripeRelationMutation
import com.lantenix.service.graphql.GetActivePaymentTerminalReadersByLocationIdQuery
import com.lantenix.service.graphql.GetPaymentByTransactionIdQuery
import com.lantenix.service.graphql.GetPaymentCardIntentByIdQuery
import com.lantenix.service.graphql.GetPaymentCardIntentsByPaymentCardFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentFacilitatorReaderByReaderFacilitatorQuery
import com.lantenix.service.graphql.UpdateDefaultPaymentFacilitatorReaderMutation
import com.lantenix.service.graphql.fragment.PaymentFacilitatorTerminalReaderFragment
import com.lantenix.service.graphql.fragment.PaymentPaymentFragment
import com.lantenix.service.graphql.fragment.StripeTerminalReaderFragment

// Loads payment facilitators through the GraphQL client and maps them to the app's payment model.
class PaymentClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * Declared as a getter, so each access reads graphileApiClient.graphileClient again instead of
     * keeping the instance fetched at construction. Every function below goes through it, and
     * locals such as usedGraphileClient or client only capture its value for the rest of one call.
     */
    private val graphileClient
        get() = graphileApiClient.graphileClient

    /**
     * Sends the country codes as the query's only variable and maps each returned node through
     * toPaymentFacilitatorDB. A null connection, null nodes and an empty node list all end in
     * emptyList(), so callers get a list in every case. An empty countries argument is passed
     * through unchanged, and what it returns is up to the server.
     */
    suspend fun getPaymentFacilitatorsByCountriesCode(countries: List<String>): List<PaymentFacilitatorDB> {
        // The query object is built first and executed on the next line, so the call can be
        // inspected or reused before it is sent.
        val call =
            graphileClient.query(
                GetPaymentFacilitatorsByCountriesQuery(countries),
            )
        // lanteNixExecute runs the prepared call and lanteNixData takes the typed data out of its
        // response; everything after these two lines works only on that data.
        val res = call.lanteNixExecute()
        val data = res.lanteNixData()

        // takeIf gives null for an empty list, which joins the null connection and null nodes
        // cases at the elvis. With two facilitators in the response, the result holds two models
        // in the server's order.
        return data.paymentFacilitators?.nodes?.takeIf { it.isNotEmpty() }?.let { nodes ->
            nodes.map { toPaymentFacilitatorDB(it.paymentPaymentFacilitator) }
        } ?: emptyList()
    }

    /**
     * Converts the model enum to the generated one with valueOf on its name, which throws
     * IllegalArgumentException if the generated enum has no constant of that name, unlike the
     * safeValueOf calls used by the create functions. Returns the first matching facilitator, or
     * null when none comes back.
     */
    suspend fun getPaymentFacilitatorsByType(type: PaymentFacilitatorTypes): PaymentFacilitatorDB? {
        val call =
            graphileClient.query(
                GetPaymentFacilitatorsByTypeQuery(
                    type = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.valueOf(type.name),
                ),
            )
        // Same two-step run and unwrap as the country lookup.
        val res = call.lanteNixExecute()
        val data = res.lanteNixData()

        // get(0) is reached only after the emptiness check, so it cannot go out of range; any
        // facilitators after the first in the server's order are dropped.
        return data.paymentFacilitators?.nodes?.takeIf { it.isNotEmpty() }?.get(0)?.let {
            // The first node's fragment goes through the same mapper as the country lookup, so
            // both functions return identically shaped models.
            toPaymentFacilitatorDB(it.paymentPaymentFacilitator)
        }
    }

    /**
     * Shared mapper for both facilitator lookups. Fee types are converted by name with valueOf, so
     * a server constant missing from PaymentFacilitatorFeeAmountTypes throws. The two non-App fee
     * types are nullable and stay null; the two App fee types are read without a null check.
     * Timestamps are rendered to text and reparsed with Instant.parse, which throws if that text
     * is not an ISO-8601 instant.
     */
    private fun toPaymentFacilitatorDB(paymentFacilitator: PaymentPaymentFacilitator): PaymentFacilitatorDB {
        return PaymentFacilitatorDB(
            id = paymentFacilitator.id,
            typeFacilitator = PaymentFacilitatorTypes.valueOf(paymentFacilitator.typeFacilitator.name),
            typeFeeAmountCreditCardTransactions = paymentFacilitator.typeFeeAmountCreditCardTransactions?.let { PaymentFacilitatorFeeAmountTypes.valueOf(it.name) },
            feeAmountCreditCardTransactions = paymentFacilitator.feeAmountCreditCardTransactions,
            typeFeeAmountPerTransaction = paymentFacilitator.typeFeeAmountPerTransaction?.let { PaymentFacilitatorFeeAmountTypes.valueOf(it.name) },
            feeAmountPerTransaction = paymentFacilitator.feeAmountPerTransaction,
            typeFeeAmountCreditCardTransactionsApp = paymentFacilitator.typeFeeAmountCreditCardTransactionsApp.let {
                // Plain let here, not ?.let: the fragment types this App fee type as non-null, so
                // the mapped value is always set.
                PaymentFacilitatorFeeAmountTypes.valueOf(
                    it.name,
                )
            },
            feeAmountCreditCardTransactionsApp = paymentFacilitator.feeAmountCreditCardTransactionsApp,
            typeFeeAmountPerTransactionApp = paymentFacilitator.typeFeeAmountPerTransactionApp.let {
                // Same non-null handling as the credit-card App fee type just above.
                PaymentFacilitatorFeeAmountTypes.valueOf(
                    it.name,
                )
            },
            feeAmountPerTransactionApp = paymentFacilitator.feeAmountPerTransactionApp,
            countries = paymentFacilitator.countries,
            createTime = Instant.parse(paymentFacilitator.createTime.toString()),
            updateTime = paymentFacilitator.updateTime?.let { Instant.parse(it.toString()) },
        )
    }

    /**
     * Both queries map the same fragment fields one to one into PaymentFacilitatorStoreDB, so a field
     * added to the fragment has to be mapped in both methods.
     */
    // Returns the first active store for the given store and facilitator type, or null when there is none.
    suspend fun getActivePaymentFacilitatorStoreByStoreIdAndPaymentFacilitatorType(
        type: PaymentFacilitatorTypes,
        storeId: Int
    ): PaymentFacilitatorStoreDB? {
        // The generated query takes storeId first and the converted facilitator type second, the
        // reverse of this method's parameter order. The type conversion uses valueOf and throws
        // before any request on a name the generated enum lacks.
        val res = graphileClient
            .query(
                GetActivePaymentFacilitatorStoresByStoreIdAndFacilitatorTypeQuery(
                    storeId, GraphQLPaymentFacilitatorTypes.valueOf(type.name)
                )
            )
            .lanteNixExecute()

        // Null when the server returns no stores connection; the let below is then skipped and the
        // method returns null.
        val paymentFacilitatorStoresQuery = res.lanteNixData().paymentFacilitatorStores

        // Stays null unless a first node is found below, which yields the one-or-null result
        // without an early return.
        var paymentFacilitatorStore: PaymentFacilitatorStoreDB? = null
        // The let runs only for a present connection, and the isNotEmpty check inside keeps
        // first() from throwing NoSuchElementException on an empty node list.
        paymentFacilitatorStoresQuery?.let { nodesInfo ->
            if (nodesInfo.nodes.isNotEmpty()) {
                // Only the first active store is mapped; if several match the store and type, the
                // others are ignored in the server's order.
                nodesInfo.nodes.first().paymentFacilitatorStoreFragment.let {
                    // Fee types are optional on a facilitator store, so both use ?.let and stay
                    // null when unset. createTime is turned into text by the string template and
                    // reparsed, the same as toString does in the other mappers.
                    paymentFacilitatorStore = PaymentFacilitatorStoreDB(
                        id = it.id,
                        active = it.active,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(it.typeFacilitator.name),
                        typeFeeAmountCreditCardTransactionsApp = it.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountCreditCardTransactionsApp = it.feeAmountCreditCardTransactionsApp,
                        typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        accountFacilitatorId = it.accountFacilitatorId,
                        enabled = it.enabled,
                        readyForPayments = it.readyForPayments,
                        createTime = Instant.parse("${it.createTime}"),
                        updateTime = it.updateTime?.let { time -> Instant.parse("$time") }
                    )
                }
            }
        }

        // Null here means either no connection or no matching store; the two cases are not told
        // apart.
        return paymentFacilitatorStore
    }

    // Returns all active stores for the given account facilitator id, or an empty list when there are none.
    suspend fun getActivePaymentFacilitatorStoresByAccountFacilitatorId(
        accountFacilitatorId: String
    ): List<PaymentFacilitatorStoreDB> {
        // One query by the account facilitator id. No filtering happens in this method, so the set
        // of stores returned is whatever the query selects.
        val res = graphileClient
            .query(
                GetActivePaymentFacilitatorStoresByAccountIdQuery(
                    accountFacilitatorId
                )
            ).lanteNixExecute()

        // A null connection or null nodes skips the let, and an empty list fails the check, so
        // both fall through to the emptyList() at the end.
        res.lanteNixData().paymentFacilitatorStores?.nodes?.let { nodesInfo ->
            if (nodesInfo.isNotEmpty()) {
                // let is inline, so this return leaves the whole method with the mapped list; each
                // node yields one PaymentFacilitatorStoreDB in server order.
                return nodesInfo.map {
                    val item = it.paymentFacilitatorStoreFragment

                    // The field mapping matches the single-store lookup above one for one; App fee
                    // types stay null when the store has none.
                    PaymentFacilitatorStoreDB(
                        id = item.id,
                        active = item.active,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(item.typeFacilitator.name),
                        typeFeeAmountCreditCardTransactionsApp = item.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountCreditCardTransactionsApp = item.feeAmountCreditCardTransactionsApp,
                        typeFeeAmountPerTransactionApp = item.typeFeeAmountPerTransactionApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountPerTransactionApp = item.feeAmountPerTransactionApp,
                        organizationId = item.organizationId,
                        storeId = item.storeId,
                        userId = item.userId,
                        accountFacilitatorId = item.accountFacilitatorId,
                        enabled = item.enabled,
                        readyForPayments = item.readyForPayments,
                        createTime = Instant.parse("${item.createTime}"),
                        updateTime = item.updateTime?.let { time -> Instant.parse("$time") }
                    )
                }
            }
        }

        // Reached for a missing connection, missing nodes or an empty node list; callers never
        // receive null from this method.
        return emptyList()
    }

    /**
     * Two round trips: first getPaymentMethodsByPaymentFacilitatorId, then the create mutation
     * only when that lookup finds nothing. Outgoing facilitator type and card brand go through
     * safeValueOf, which does not throw on an unmatched name. Incoming values are read through
     * rawValue and model valueOf, so a server value without a same-named model constant throws
     * IllegalArgumentException.
     */
    suspend fun createPaymentMethod(
        paymentMethod: PaymentMethodDB
    ): PaymentMethodDB? {
        // A payment method already registered under this facilitator id is not created again
        val existingPaymentMethods = getPaymentMethodsByPaymentFacilitatorId(
            paymentFacilitatorId = paymentMethod.paymentMethodFacilitatorId
        )
        // isNullOrEmpty covers both ways the lookup reports no match, because it returns null for
        // a missing or empty node list instead of an empty list.
        return if (existingPaymentMethods.isNullOrEmpty()) {
            // The card brand name is upper-cased before lookup, so a model constant named Visa
            // would be sent as VISA; the other ids and card fields are passed through as given.
            graphileClient
                .mutation(
                    CreatePaymentPaymentMethodMutation(
                        type_facilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                            paymentMethod.typeFacilitator.name
                        ),
                        paymentMethodFacilitatorId = paymentMethod.paymentMethodFacilitatorId,
                        cardBrand = GraphQLPaymentPaymentMethodBrandTypes.safeValueOf(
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
                    // Reached only when the mutation returns a payment method fragment; a missing
                    // createPaymentPaymentMethod payload, record or fragment makes the whole
                    // expression null.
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
                            // This it is the outer fragment's updateTime, shadowing the fragment
                            // it of the enclosing lambda; it is reparsed only when present.
                            Instant.parse(input = it.toString())
                        }
                    )
                }
        } else {
            // Returned when at least one method with this paymentMethodFacilitatorId already
            // exists; no mutation is sent in that case, and the caller sees the same null as for a
            // create that returned nothing.
            null
        }
    }

    /**
     * Maps the single payment method with this id, or returns null when the service has none. Enum
     * fields are converted through their raw value with valueOf, so an unexpected server value
     * throws instead of mapping to a default.
     */
    suspend fun getPaymentMethodById(
        id: Int
    ): PaymentMethodDB? {
        // The chain stops at the first missing level, so a null record or null fragment gives null
        // without building a model.
        return graphileClient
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
                // The explicit return inside the inline let exits the method with the same value
                // the let would have produced.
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
     * Returns null, not an empty list, both when the connection is missing and when it has no
     * nodes, so callers must treat null as no payment methods for the organization.
     */
    suspend fun getPaymentMethodsByOrganizationId(
        organizationId: Int
    ): List<PaymentMethodDB>? {
        // The let runs only for a present node list; a missing connection makes the whole
        // expression, and so the method, return null.
        return graphileClient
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
                    // Non-local return out of the inline let; the list keeps server order and has
                    // one model per node.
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
                    // An empty result is reported as null, the same way the user and facilitator
                    // lookups below report it.
                    return null
                }
            }
    }

    /**
     * Each call builds its request through graphileClient and unwraps it with lanteNixExecute
     * and lanteNixData, which handle transport and error responses.
     */
    // Returns null when no payment methods exist for the user.
    suspend fun getPaymentMethodsByUserId(userId: String): List<PaymentMethodDB>? {
        // Same mapping as the organization lookup, written with early returns instead of nested
        // lets.
        val response = graphileClient.query(GetPaymentPaymentMethodsByUserIdQuery(userId)).lanteNixExecute()
        // The elvis return covers a null connection or null nodes before the empty check on the
        // next line.
        val result = response.lanteNixData().paymentPaymentMethods?.nodes ?: return null
        if (result.isEmpty()) return null
        // Each node carries the shared paymentMethodFragment; typeFacilitator and cardBrand are
        // converted by rawValue with valueOf and throw on a value the model enums lack.
        return result.map { node ->
            val frag = node.paymentMethodFragment
            // Timestamps are reparsed from their text; updateTime stays null when absent.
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
        // createPaymentMethod relies on this lookup for its duplicate check, so changing the
        // null-for-empty result here changes when payment methods get created.
        val response = graphileClient.query(GetPaymentPaymentMethodsByPaymentFacilitatorIdQuery(paymentFacilitatorId)).lanteNixExecute()
        val result = response.lanteNixData().paymentPaymentMethods?.nodes ?: return null
        // An empty list is turned into null, which createPaymentMethod treats the same as no
        // match.
        if (result.isEmpty()) return null
        return result.map { node ->
            val frag = node.paymentMethodFragment
            // Same field mapping as the user lookup above, one model per node in server order.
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
        // name and description may be null and are passed to the mutation as they are;
        // organizationId and storeId are required.
        val response = graphileClient.mutation(
            CreatePaymentCashDrawerMutation(name = name, description = description, organizationId = organizationId, storeId = storeId)
        ).lanteNixExecute()
        // A null payload, null cash drawer or null fragment returns null without mapping anything.
        val result = response.lanteNixData().createPaymentCashDrawer?.paymentCashDrawer?.paymentCashDrawFragment ?: return null
        // Maps the same fields as toPaymentCashDrawerDB at the end of the file, written out
        // inline.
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

    // Cash drawer operations through the GraphQL client.
//    cash drawer

    suspend fun updateCashDrawerById(
        id: Int, name: String, description: String, active: Boolean, enabled: Boolean
    ) : PaymentCashDrawerDB? {
        // Every parameter is non-null, so each presentIfNotNull yields a present value and all
        // four fields, name, description, active and enabled, are overwritten on every call. A
        // caller that wants to change one field must pass the current values of the other three.
        val updated = graphileClient.mutation(
            UpdatePaymentCashDrawMutation(
                UpdatePaymentCashDrawerInput(
                    patch = PaymentCashDrawerPatch(
                        active= Optional.presentIfNotNull(active),
                        enabled = Optional.presentIfNotNull(enabled),
                        name = Optional.presentIfNotNull(name),
                        description = Optional.presentIfNotNull(description),
                    ),
                    id = id
                )
            )
        ).lanteNixExecute()

        // Null when any level of the update payload is missing; otherwise the fragment goes
        // through the shared toPaymentCashDrawerDB mapper.
        return updated.lanteNixData().updatePaymentCashDrawer?.paymentCashDrawer?.paymentCashDrawFragment?.toPaymentCashDrawerDB();
    }

    /**
     * Looks up one drawer by id and maps it through toPaymentCashDrawerDB; returns null when the
     * service returns no drawer.
     */
    suspend fun getCashDrawerById(id: Int) : PaymentCashDrawerDB? {
        // The id is passed positionally as the query's only variable.
        val queryData = graphileClient.query(
            GetPaymentCashDrawByIdQuery(
                id,
            )
        ).lanteNixExecute()

        // A missing drawer or fragment short-circuits the safe call and yields null.
        return queryData.lanteNixData().paymentCashDrawer?.paymentCashDrawFragment?.toPaymentCashDrawerDB()
    }

    /**
     * Returns the drawers of one store in the order the query gives them. A missing or empty node
     * list gives an empty read-only copy; otherwise the filled MutableList itself is returned,
     * typed as List.
     */
    suspend fun getCashDrawersByStoreId(storeId: Int): List<PaymentCashDrawerDB> {
        val queryData = graphileClient.query(
            GetPaymentCashDrawByStoreIdQuery(
                storeId
            )
        ).lanteNixExecute()

        // Collects mapped drawers one by one; it is declared before the empty check so both return
        // paths use the same variable.
        val paymentCashDrawerDBList = mutableListOf<PaymentCashDrawerDB>()
        val nodes = queryData.lanteNixData().paymentCashDrawers?.nodes
        // isNullOrEmpty also smart-casts nodes to non-null for the loop below.
        if (nodes.isNullOrEmpty()) return paymentCashDrawerDBList.toList()


        // Appends in node order, so the result keeps the server's ordering.
        nodes.forEach { node ->
            paymentCashDrawerDBList.add(node.paymentCashDrawFragment.toPaymentCashDrawerDB())
        }

        return paymentCashDrawerDBList
    }
    /**
     * Same shape as the store lookup, but the query takes no arguments, so which drawers come back
     * and how many is decided entirely by the query.
     */
    suspend fun getCashDrawers(): List<PaymentCashDrawerDB> {
        val queryData = graphileClient.query(
            GetPaymentCashDrawersQuery()
        ).lanteNixExecute()


        // Filled in node order like the store lookup's list.
        val paymentCashDrawerDBList = mutableListOf<PaymentCashDrawerDB>()
        val nodes = queryData.lanteNixData().paymentCashDrawers?.nodes
        // A missing or empty node list returns an empty list before the loop.
        if (nodes.isNullOrEmpty()) return paymentCashDrawerDBList.toList()


        nodes.forEach { node ->
            paymentCashDrawerDBList.add(node.paymentCashDrawFragment.toPaymentCashDrawerDB())
        }

        return paymentCashDrawerDBList
    }

    /**
     * Creates the session, then for STRIPE links it to the Stripe checkout session whose id is the
     * created record's checkoutFacilitatorId. The facilitator type is converted with safeValueOf,
     * while status and platform origin use valueOf and throw IllegalArgumentException on a name
     * the generated enums lack, before any request is sent.
     */
    suspend fun createCheckoutSession(
        typeFacilitator: PaymentFacilitatorTypes,
        checkoutFacilitatorId: String,
        amount: Double,
        currency: String,
        status: PaymentCheckoutSessionStatus,
        organizationId: Int,
        platformOrigin: PaymentPlatformOriginTypes,
        userId: String?,
        storeId: Int
    ): PaymentCheckoutSessionDB? {
        // Captured once for the create call; the Stripe relation call below reads the
        // graphileClient getter again.
        val usedGraphileClient = graphileClient

        // safeValueOf does not throw on an unmatched name, so an unknown facilitator type still
        // reaches the server.
        val facilitatorType = FacilitatorTypes.safeValueOf(typeFacilitator.name)

        // This local shadows the status parameter for the rest of the method, so later uses of
        // status mean the generated enum.
        val status = CheckoutSessionStatus.valueOf(status.name)

        // This local likewise shadows the platformOrigin parameter from here on.
        val platformOrigin = PaymentPlatformOrigin.valueOf(platformOrigin.name)

        // userId may be null; the other ids and the amount go to the mutation exactly as passed.
        val response = usedGraphileClient.mutation(
            CreatePaymentCheckoutSessionMutation(
                typeFacilitator = facilitatorType,
                checkoutFacilitatorId = checkoutFacilitatorId,
                amount = amount,
                currency = currency,
                status = status,
                userId = userId,
                organizationId = organizationId,
                platformOrigin = platformOrigin,
                storeId = storeId
            )
        ).lanteNixExecute()

        // Returns null before any Stripe relation is attempted when the mutation yields no session
        // fragment.
        val checkoutSessionCreated =
            response.lanteNixData().createPaymentCheckoutSession?.paymentCheckoutSession?.paymentCheckoutSessionFragment
                ?: return null

        // Stripe sessions are additionally linked to the created checkout session
        if (typeFacilitator == PaymentFacilitatorTypes.STRIPE)
            // Sent only after a successful create and only for STRIPE. The relation takes the
            // session id, Stripe id, organization and store from the created record, and userId
            // from the argument; its result is not read.
            graphileClient.mutation(
                CreatePaymentCheckoutStripeRelationMutation(
                    paymentCheckoutSessionId = checkoutSessionCreated.id,
                    stripeCheckoutSessionId = checkoutSessionCreated.checkoutFacilitatorId,
                    userId = userId,
                    organizationId = checkoutSessionCreated.organizationId,
                    storeId = checkoutSessionCreated.storeId
                )
            ).lanteNixExecute()

        // paymentId follows the chain checkout session relation, Stripe checkout session, payment
        // intent, payment relation, payment. Any missing link makes it null, so a session with no
        // payment behind it maps with paymentId = null. Enums come back through toEnumType on
        // their names.
        return PaymentCheckoutSessionDB(
            id = checkoutSessionCreated.id,
            typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSessionCreated.typeFacilitator.name),
            checkoutFacilitatorId = checkoutSessionCreated.checkoutFacilitatorId,
            amount = checkoutSessionCreated.amount,
            currency = checkoutSessionCreated.currency,
            paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(checkoutSessionCreated.status.name),
            userId = checkoutSessionCreated.userId,
            organizationId = checkoutSessionCreated.organizationId,
            storeId = checkoutSessionCreated.storeId,
            createTime = Instant.parse(checkoutSessionCreated.createTime.toString()),
            updateTime = checkoutSessionCreated.updateTime?.let { Instant.parse(it.toString()) },
            paymentId = checkoutSessionCreated.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment?.stripeCheckoutSession?.stripeCheckoutSessionFragment?.paymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment?.id,
            platformOriginType = PaymentPlatformOriginTypes.toEnumType(checkoutSessionCreated.platformOrigin.name)
        )
    }

    /**
     * Patches only the status; no other session field is put in the patch. The generated status is
     * looked up with valueOf on status.toString(), which equals the constant name only as long as
     * the model enum keeps the default toString.
     */
    suspend fun updateStatusCheckoutSessionById(
        id: Int,
        status: PaymentCheckoutSessionStatus
    ): PaymentCheckoutSessionDB? {
        // Local capture of the getter for this single mutation.
        val usedGraphileClient = graphileClient

        val response = usedGraphileClient.mutation(
            UpdatePaymentCheckoutSessionMutation(
                input = UpdatePaymentCheckoutSessionInput(
                    patch = PaymentCheckoutSessionPatch(
                        status = Optional.presentIfNotNull(
                            CheckoutSessionStatus.valueOf(status.toString())
                        )
                    ),
                    id = id
                )
            )
        ).lanteNixExecute()

        // A missing payload, session or fragment returns null.
        val checkoutSessionUpdated =
            response.lanteNixData().updatePaymentCheckoutSession?.paymentCheckoutSession?.paymentCheckoutSessionFragment
                ?: return null

        // Same mapping as createCheckoutSession, including the paymentId chain, so both return
        // equal models for the same stored session.
        return PaymentCheckoutSessionDB(
            id = checkoutSessionUpdated.id,
            typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSessionUpdated.typeFacilitator.name),
            checkoutFacilitatorId = checkoutSessionUpdated.checkoutFacilitatorId,
            amount = checkoutSessionUpdated.amount,
            currency = checkoutSessionUpdated.currency,
            paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(checkoutSessionUpdated.status.name),
            userId = checkoutSessionUpdated.userId,
            organizationId = checkoutSessionUpdated.organizationId,
            storeId = checkoutSessionUpdated.storeId,
            createTime = Instant.parse(checkoutSessionUpdated.createTime.toString()),
            updateTime = checkoutSessionUpdated.updateTime?.let { Instant.parse(it.toString()) },
            paymentId = checkoutSessionUpdated.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment?.stripeCheckoutSession?.stripeCheckoutSessionFragment?.paymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment?.id,
            platformOriginType = PaymentPlatformOriginTypes.toEnumType(checkoutSessionUpdated.platformOrigin.name)
        )
    }

    /**
     * Retrieves a specific checkout session from the API using the given session id.
     */
    suspend fun getCheckoutSessionById(id: Int): PaymentCheckoutSessionDB? {

        // lanteNixExecute and lanteNixData run the query and unwrap the response data before
        // mapping.
        val checkoutSessionResponse = graphileClient
            .query(GetCheckoutSessionByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
        // The chain below is split into named steps; each is null as soon as one link is missing,
        // and the last one supplies paymentId.
        return checkoutSessionResponse.paymentCheckoutSession?.paymentCheckoutSessionFragment?.let {
            // First step: the relation between this session and a Stripe checkout session, if any.
            val paymentPaymentsStripeCheckoutSessionsRelation = it.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
            // Last step: the payment fragment reached through the Stripe payment intent; its id
            // becomes paymentId.
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment
            
            // Non-local return from the inline let; when the query finds no session the let is
            // skipped and the method returns null.
            return PaymentCheckoutSessionDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                checkoutFacilitatorId = it.checkoutFacilitatorId,
                paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                amount = it.amount,
                currency = it.currency,
                paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(it.status.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                platformOriginType = PaymentPlatformOriginTypes.toEnumType(it.platformOrigin.name)
            )
        }
    }

    /**
     * Retrieves the first checkout session from the API with the given checkout facilitator id.
     */
    suspend fun getCheckoutSessionsByCheckoutFacilitatorId(checkoutFacilitatorId: String): PaymentCheckoutSessionDB? {

        // The whole response is unwrapped at once; only the nodes list is used below.
        val checkoutSessionResponse = graphileClient
            .query(GetCheckoutSessionsByCheckoutFacilitatorIdQuery(checkoutFacilitatorId))
            .lanteNixExecute()
            .lanteNixData()
        // firstOrNull returns null for an empty or missing node list without mapping; the same
        // step-by-step chain as getCheckoutSessionById yields paymentId.
        return checkoutSessionResponse.paymentCheckoutSessions?.nodes?.firstOrNull()?.paymentCheckoutSessionFragment?.let {
            val paymentPaymentsStripeCheckoutSessionsRelation = it.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment
            
            // The returned model has the same fields as the single-id lookup.
            return PaymentCheckoutSessionDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                checkoutFacilitatorId = it.checkoutFacilitatorId,
                paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                amount = it.amount,
                currency = it.currency,
                paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(it.status.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                platformOriginType = PaymentPlatformOriginTypes.toEnumType(it.platformOrigin.name)
            )
        }
    }

    /**
     * Maps every session of the store with the same field and paymentId logic as the single
     * lookups. A missing connection gives an empty list, and an empty node list maps to an empty
     * list as well.
     */
    suspend fun getCheckoutSessionsByStoreId(storeId: Int): List<PaymentCheckoutSessionDB> {
        val checkoutSessionResponse = graphileClient
            .query(GetCheckoutSessionsByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()

        // The map runs only when the node list is present; the elvis at the end supplies
        // emptyList() otherwise.
        return checkoutSessionResponse.paymentCheckoutSessions?.nodes?.map {
            // let only names the fragment; it does not filter, so every node produces one model.
            it.paymentCheckoutSessionFragment.let { checkoutSession ->
                val paymentPaymentsStripeCheckoutSessionsRelation = checkoutSession.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment

                // Built without a return, as the last expression of the lambda, so it becomes the
                // mapped element.
                PaymentCheckoutSessionDB(
                    id = checkoutSession.id,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSession.typeFacilitator.name),
                    checkoutFacilitatorId = checkoutSession.checkoutFacilitatorId,
                    paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                    amount = checkoutSession.amount,
                    currency = checkoutSession.currency,
                    paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(checkoutSession.status.name),
                    userId = checkoutSession.userId,
                    organizationId = checkoutSession.organizationId,
                    storeId = checkoutSession.storeId,
                    createTime = Instant.parse(checkoutSession.createTime.toString()),
                    updateTime = checkoutSession.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                    platformOriginType = PaymentPlatformOriginTypes.toEnumType(checkoutSession.platformOrigin.name)
                )
            }

        } ?: emptyList()
    }

   /***
     * Create a Payment Record.
     *
     * @param typeFacilitator The payment facilitator.
     * @param typePayment The payment type.
     * @param paymentFacilitatorId The facilitator's relevant identifier (payment ID or return of cash transaction).
     * @param paymentMethodId The ID of the payment method's data (cached storage of card details).
     * @param amount The payment's amount.
     * @param currency The currency for the payment.
     * @param feeAmount The platform fee.
     * @param feeAmountFacilitator The payment facilitator's fee amount.
     * @param cashDrawerId If a cash payment, the cash drawer.
     * @param organizationId The merchant's organization.
     * @param storeId The merchant's store.
     * @param userId If cash, the user who was assigned to the cash drawer during the sale.
     * @param refund If the payment is a refund payment (not linked to a Stripe relation).
     * @param note The note's details.
     * @param platformOrigin The origin's platform of the payment.
     * @param paymentFacilitatorReferenceId The facilitator's reference ID of the payment.
     * @param terminalId The terminal the payment was taken on.
     * @param transactionId The payment's transaction ID; one is generated if absent.
     *
     * @return Returns the populated [PaymentDB] payment's data record, or null if a payment with
     * the transaction ID already exists or the payment could not be created.
     */
    suspend fun createPayment(
        typeFacilitator: PaymentFacilitatorTypes,
        typePayment:PaymentTypes,
        paymentFacilitatorId:String? = null,
        paymentMethodId: Int? = null,
        amount:Double,
        currency:String,
        feeAmount: Double,
        feeAmountFacilitator: Double,
        cashDrawerId: Int? = null,
        organizationId: Int,
        storeId: Int,
        userId: String? = null,
        refund: Boolean? = false,
        note: String? = null,
        platformOrigin: PaymentPlatformOriginTypes,
        paymentFacilitatorReferenceId: String,
        terminalId: Int? = null,
        transactionId: String? = null
    ): PaymentDB? {

        // Check if the payment is already generated (by transactionId).
        if(transactionId != null) {
            // getPaymentByTransactionId maps the first payment carrying this transaction id, so
            // one match is enough to stop the create. The check runs only for caller-supplied ids,
            // not for ids generated below.
            val paymentDB = getPaymentByTransactionId(transactionId)

            // Validate the payment.
            if (paymentDB != null) {
                // Nothing is sent in this case, and the caller gets the same null as when the
                // create mutation returns no payment, so the two outcomes cannot be told apart
                // from the result.
                return null
            }
        }

        // Generate a Graphile client.
        val graphileClient = this.graphileClient

        // Generate the facilitator type for the payment.
        val gqlFacilitatorType = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name)

        // Generate the payment type.
        val gqlPaymentType = com.lantenix.service.graphql.type.PaymentTypes.safeValueOf(typePayment.name)

        // Generate the platform origin for the payment.
        val gqlOrigin = com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.safeValueOf(platformOrigin.name)

        // Generate a transaction ID for the payment.
        val tId = transactionId ?: UUID.randomUUID().toString().substring(0, 13).filter {
            // Only letters and digits are kept. The first 13 characters of a random UUID are eight
            // hex digits, a dash and four hex digits, so 1a2b3c4d-5e6f becomes the 12-character id
            // 1a2b3c4d5e6f.
            it.isLetterOrDigit()
        }

        // Generate the payment.
        val createPaymentCall = graphileClient.mutation(

            CreatePaymentPaymentMutation(
                typeFacilitator = gqlFacilitatorType,
                typePayment = gqlPaymentType,
                paymentFacilitatorId = paymentFacilitatorId,
                paymentMethodId = paymentMethodId,
                amount = amount,
                currency = currency,
                feeAmount = feeAmount,
                feeAmountFacilitator = feeAmountFacilitator,
                cashDrawerId = cashDrawerId,
                note = note,
                platformOrigin = gqlOrigin,
                userId = userId,
                organizationId = organizationId,
                storeId = storeId,
                transactionId = tId,
                paymentFacilitatorReferenceId = paymentFacilitatorReferenceId,
                terminalId = terminalId
            )
        )

        // Execute the payment generation.
        val createPaymentRes = createPaymentCall.lanteNixExecute()

        // Generate the payment's response.
        val paymentRes = createPaymentRes.lanteNixData().upsertPaymentPayment?.paymentPayment?.paymentPaymentFragment
            ?: return null

        // Check if the payment is a non-refund Stripe payment.
        if(typeFacilitator == com.lantenix.client.model.payment.PaymentFacilitatorTypes.STRIPE && refund == false) {

            // Generate the payment's Stripe relation.
            val createStripeRelCall = graphileClient.mutation(

                CreatePaymentStripeRelationMutation(
                    paymentPaymentId = paymentRes.id,
                    paymentFacilitatorId = paymentRes.paymentFacilitatorId!!,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            )

            // Execute the call to create the Stripe relation.
            createStripeRelCall.lanteNixExecute()
        }

        // Populate and return the data.
        val paymentData = PaymentDB(
            id = paymentRes.id,
            transactionId = paymentRes.transactionId ?: "",
            typeFacilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.toEnumType(paymentRes.typeFacilitator.name),
            typePayment = com.lantenix.client.model.payment.PaymentTypes.toEnumType(paymentRes.typePayment.name),
            paymentFacilitatorId = paymentRes.paymentFacilitatorId,
            paymentMethodId = paymentRes.paymentMethodId,
            amount = paymentRes.amount,
            feeAmount = paymentRes.feeAmount,
            feeAmountFacilitator = paymentRes.feeAmountFacilitator,
            cashDrawerId = paymentRes.cashDrawerId,
            organizationId = paymentRes.organizationId,
            storeId = paymentRes.storeId,
            userId = paymentRes.userId,
            createTime = Instant.parse("${paymentRes.createTime}"),
            updateTime = paymentRes.updateTime?.let { Instant.parse("${it}") },
            refunded = paymentRes.refunded,
            currency = paymentRes.currency,
            note = paymentRes.note,
            platformOrigin = com.lantenix.client.model.payment.PaymentPlatformOriginTypes.toEnumType(paymentRes.platformOrigin.name),
            paymentFacilitatorReferenceId = paymentFacilitatorReferenceId,
            terminalId = paymentRes.terminalId
        )

        // Return the data.
        return paymentData

    }

    /**
     * Updates the given fields of a payment; fields left null are not sent.
     * Returns the updated payment, or null when the server returns none.
     */
    suspend fun updatePaymentById(
        id: Int,
        typePayment: PaymentTypes? = null,
        amount: Double? = null,
        refunded: Boolean? = null,
        cashDrawerId: Int? = null,
    ): PaymentDB? {

        // Captures the getter once into a local that shadows the property for this method.
        val graphileClient = this.graphileClient

        // Each null argument becomes an absent field and is left unchanged on the server, so this
        // method cannot clear a field; passing only refunded = true patches refunded alone.
        // typePayment is converted by name with valueOf and throws on a name the generated enum
        // lacks.
        val updateInput = UpdatePaymentPaymentInput(
            patch = PaymentPaymentPatch(
                typePayment = Optional
                    .presentIfNotNull(typePayment?.name?.let { com.lantenix.service.graphql.type.PaymentTypes.valueOf(it) }),
                amount = Optional.presentIfNotNull(amount),
                refunded = Optional.presentIfNotNull(refunded),
                cashDrawerId = Optional.presentIfNotNull(cashDrawerId)
            ),
            id = id
        )

        // The input object is the mutation's single variable.
        val mutation = UpdatePaymentPaymentMutation(input = updateInput)

        // Null when the update payload, the payment or its fragment is missing; the let below is
        // then skipped and the method returns null.
        val paymentResponse = graphileClient
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updatePaymentPayment
            ?.paymentPayment
            ?.paymentPaymentFragment

        // The result includes the payment's facilitator refunds read from the same fragment, but
        // no Stripe refund list is passed, unlike getPaymentById.
        return paymentResponse?.let { paymentUpdated ->

            PaymentDB(
                id = paymentUpdated.id,
                transactionId = paymentUpdated.transactionId ?: "",
                typeFacilitator = PaymentFacilitatorTypes
                    .toEnumType(paymentUpdated.typeFacilitator.name),
                typePayment = PaymentTypes
                    .toEnumType(paymentUpdated.typePayment.name),
                paymentFacilitatorId = paymentUpdated.paymentFacilitatorId,
                paymentMethodId = paymentUpdated.paymentMethodId,
                amount = paymentUpdated.amount,
                feeAmount = paymentUpdated.feeAmount,
                feeAmountFacilitator = paymentUpdated.feeAmountFacilitator,
                refunded = paymentUpdated.refunded,
                cashDrawerId = paymentUpdated.cashDrawerId,
                organizationId = paymentUpdated.organizationId,
                storeId = paymentUpdated.storeId,
                userId = paymentUpdated.userId,
                createTime = Instant.parse(paymentUpdated.createTime.toString()),
                updateTime = paymentUpdated.updateTime
                    ?.let { Instant.parse(it.toString()) },
                currency = paymentUpdated.currency,
                note = paymentUpdated.note,
                paymentRefunds = paymentUpdated.paymentFacilitatorRefundsByPaymentId.nodes.map { refundNode ->

                    with(refundNode.paymentFacilitatorRefundFragment) {
                        // Inside with, unqualified names resolve to this method's own parameters
                        // before the refund fragment's members, so id and amount are written as
                        // this.id and this.amount. Names such as currency and feeAmount have no
                        // matching parameter and come from the fragment.
                        PaymentRefundDB(
                            id = this.id,
                            typeFacilitator = PaymentFacilitatorTypes
                                .toEnumType(typeFacilitator.name),
                            typeRefund = PaymentRefundTypes
                                .toEnumType(typeRefund.name),
                            paymentFacilitatorId = paymentFacilitatorId,
                            refundFacilitatorId = refundFacilitatorId,
                            paymentId = paymentId,
                            amount = this.amount,
                            currency = currency,
                            feeAmount = feeAmount,
                            userId = userId,
                            organizationId = organizationId,
                            storeId = storeId,
                            platformOrigin = PaymentPlatformOriginTypes
                                .toEnumType(platformOrigin.name),
                            createTime = Instant.parse(createTime.toString()),
                            updateTime = updateTime?.let { Instant.parse(it.toString()) }
                        )
                    }
                },
                platformOrigin = PaymentPlatformOriginTypes
                    .toEnumType(paymentUpdated.platformOrigin.name),
                paymentFacilitatorReferenceId = paymentUpdated.paymentFacilitatorReferenceId,
                terminalId = paymentUpdated.terminalId
            )
        }
    }

    // Fetches payments from the GraphQL service and converts them into payment models with their refunds.
    /**
     * Loads one payment by its numeric id, together with its facilitator refunds and its Stripe
     * refunds. Returns null only when the service reports no payment for that id. Request or data
     * errors are left to lanteNixExecute and lanteNixData.
     */
    suspend fun getPaymentById(id: Int): PaymentDB? {
        // Only paymentPayment is checked here; its paymentPaymentFragment is non-null once the
        // payment exists, so the let below always builds a model.
        val paymentPayment = graphileClient
            .query(GetPaymentPaymentByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .paymentPayment
                ?: return null
        // Besides the payment fields this builds two lists in node order: facilitator refunds from
        // paymentFacilitatorRefundsByPaymentId and Stripe refunds from the Stripe refund
        // relations. Each relation node must carry stripeRefund; the !! throws
        // NullPointerException for one that does not, failing the whole lookup.
        return paymentPayment.paymentPaymentFragment.let { paymentDB ->
            PaymentDB(
                id = paymentDB.id,
                transactionId = paymentDB.transactionId ?: "",
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentDB.typeFacilitator.name),
                typePayment = PaymentTypes.toEnumType(paymentDB.typePayment.name),
                paymentFacilitatorId = paymentDB.paymentFacilitatorId,
                paymentMethodId = paymentDB.paymentMethodId,
                amount = paymentDB.amount,
                currency = paymentDB.currency,
                feeAmount = paymentDB.feeAmount,
                feeAmountFacilitator = paymentDB.feeAmountFacilitator,
                refunded = paymentDB.refunded,
                cashDrawerId = paymentDB.cashDrawerId,
                organizationId = paymentDB.organizationId,
                storeId = paymentDB.storeId,
                userId = paymentDB.userId,
                createTime = Instant.parse(paymentDB.createTime.toString()),
                updateTime = paymentDB.updateTime?.let{ Instant.parse(it.toString()) },
                note = paymentDB.note,
                paymentRefunds = paymentDB.paymentFacilitatorRefundsByPaymentId.nodes.map { paymentRefundDB ->
                    paymentRefundDB.paymentFacilitatorRefundFragment.let {refundDB ->
                        PaymentRefundDB(
                            id = refundDB.id,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(refundDB.typeFacilitator.name),
                            typeRefund = PaymentRefundTypes.toEnumType(refundDB.typeRefund.name),
                            paymentFacilitatorId = refundDB.paymentFacilitatorId,
                            refundFacilitatorId = refundDB.refundFacilitatorId,
                            paymentId = refundDB.paymentId,
                            amount = refundDB.amount,
                            currency = refundDB.currency,
                            feeAmount = refundDB.feeAmount,
                            userId = refundDB.userId,
                            organizationId = refundDB.organizationId,
                            storeId = refundDB.storeId,
                            platformOrigin = PaymentPlatformOriginTypes.toEnumType(refundDB.platformOrigin.name),
                            createTime = Instant.parse(refundDB.createTime.toString()),
                            updateTime = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                        )
                    }
                },
                stripeRefunds = paymentDB.paymentFacilitatorRefundsStripeRefundsRelationsByPaymentId.nodes.map { stripeRefundDB ->
                    stripeRefundDB.stripeRefund!!.stripeRefundFragment.let { refundDB ->
                        Refund(
                            id = refundDB.id,
                            typeReason = StripeRefundReasonTypes.toEnumType(refundDB.typeReason.name),
                            status = StripeRefundStatus.toEnumType(refundDB.status.name),
                            chargeId = refundDB.chargeId,
                            paymentIntentId = refundDB.paymentIntentId,
                            customerId = refundDB.customerId,
                            accountId = refundDB.accountId,
                            userId = refundDB.userId,
                            createTime = Instant.parse(refundDB.createTime.toString()),
                            updateTime = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                        )
                    }
                },
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(paymentDB.platformOrigin.name),
                paymentFacilitatorReferenceId = paymentDB.paymentFacilitatorReferenceId,
                terminalId = paymentDB.terminalId,
            )
        }
    }

    /**
     * Returns every payment the query matches for this facilitator id, each with its facilitator
     * refunds but without Stripe refunds.
     */
    suspend fun getPaymentsByPaymentFacilitatorId(
        paymentFacilitatorId: String
    ): List<PaymentDB> {
        // Unwraps down to the node list; a missing connection leaves it null.
        val paymentPayments = graphileClient
            .query(GetPaymentPaymentsByPaymentFacilitatorIdQuery(paymentFacilitatorId))
            .lanteNixExecute()
            .lanteNixData()
            .paymentPayments
            ?.nodes

        // Early exit for both the null and the empty case, so the map below always has at least
        // one node.
        if (paymentPayments.isNullOrEmpty()) { return emptyList() }
        // Each node becomes one PaymentDB in server order; transactionId falls back to an empty
        // string when the server has none.
        return paymentPayments.map { getPaymentPaymentsByPaymentFacilitatorIdNode ->
            getPaymentPaymentsByPaymentFacilitatorIdNode.paymentPaymentFragment.let { paymentDB ->
                PaymentDB(
                    id = paymentDB.id,
                    transactionId = paymentDB.transactionId ?: "",
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentDB.typeFacilitator.name),
                    typePayment = PaymentTypes.toEnumType(paymentDB.typePayment.name),
                    paymentFacilitatorId = paymentDB.paymentFacilitatorId,
                    paymentMethodId = paymentDB.paymentMethodId,
                    amount = paymentDB.amount,
                    currency = paymentDB.currency,
                    feeAmount = paymentDB.feeAmount,
                    feeAmountFacilitator = paymentDB.feeAmountFacilitator,
                    refunded = paymentDB.refunded,
                    cashDrawerId = paymentDB.cashDrawerId,
                    organizationId = paymentDB.organizationId,
                    storeId = paymentDB.storeId,
                    userId = paymentDB.userId,
                    createTime = Instant.parse(paymentDB.createTime.toString()),
                    updateTime = paymentDB.updateTime?.let{ Instant.parse(it.toString()) },
                    note = paymentDB.note,
                    paymentRefunds = paymentDB.paymentFacilitatorRefundsByPaymentId.nodes.map { paymentRefundDB ->
                        paymentRefundDB.paymentFacilitatorRefundFragment.let { refundDB ->
                            PaymentRefundDB(
                                id = refundDB.id,
                                typeFacilitator = PaymentFacilitatorTypes.toEnumType(refundDB.typeFacilitator.name),
                                typeRefund = PaymentRefundTypes.toEnumType(refundDB.typeRefund.name),
                                paymentFacilitatorId = refundDB.paymentFacilitatorId,
                                refundFacilitatorId = refundDB.refundFacilitatorId,
                                paymentId = refundDB.paymentId,
                                amount = refundDB.amount,
                                currency = refundDB.currency,
                                feeAmount = refundDB.feeAmount,
                                userId = refundDB.userId,
                                organizationId = refundDB.organizationId,
                                storeId = refundDB.storeId,
                                platformOrigin = PaymentPlatformOriginTypes.toEnumType(refundDB.platformOrigin.name),
                                createTime = Instant.parse(refundDB.createTime.toString()),
                                updateTime = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                            )
                        }
                    },
                    platformOrigin = PaymentPlatformOriginTypes.toEnumType(paymentDB.platformOrigin.name),
                    paymentFacilitatorReferenceId = paymentDB.paymentFacilitatorReferenceId,
                    terminalId = paymentDB.terminalId,
                )
            }
        }
    }

    /**
     * Maps all payments of a store, each with its facilitator refunds; a null connection and an
     * empty node list both return an empty list.
     */
    suspend fun getPaymentsByStoreId(storeId: Int): List<PaymentDB> {
        // The store id is the query's only variable.
        val query = GetPaymentPaymentsByStoreIdQuery(
            storeId = storeId
        )
        // The executed result is unwrapped in the expression below.
        val result = graphileClient.query(query).lanteNixExecute()
        // The outer it is the node list; inside map each it is rebound to one node and then, in
        // the refund map, to one refund node.
        return result.lanteNixData().paymentPayments?.nodes?.let {
            // An empty node list takes the else branch and returns emptyList() explicitly.
            if (it.isNotEmpty())
                it.map {
                    // The payment fragment is non-null on every node, so no null check is needed
                    // before mapping.
                    val paymentPayment = it.paymentPaymentFragment

                    // Refunds are mapped first into a list so the PaymentDB below can take them as
                    // a plain value; they keep the server's order.
                    val paymentRefunds = paymentPayment.paymentFacilitatorRefundsByPaymentId.nodes.map {
                        val refundFacilitatorFragment = it.paymentFacilitatorRefundFragment
                        // Same refund field mapping as getPaymentById; enums go through toEnumType
                        // by name.
                        PaymentRefundDB(
                            id = refundFacilitatorFragment.id,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                                refundFacilitatorFragment.typeFacilitator.name
                            ),
                            typeRefund = PaymentRefundTypes.toEnumType(
                                refundFacilitatorFragment.typeRefund.name
                            ),
                            paymentFacilitatorId = refundFacilitatorFragment.paymentFacilitatorId,
                            refundFacilitatorId = refundFacilitatorFragment.refundFacilitatorId,
                            paymentId = refundFacilitatorFragment.paymentId,
                            amount = refundFacilitatorFragment.amount,
                            currency = refundFacilitatorFragment.currency,
                            feeAmount = refundFacilitatorFragment.feeAmount,
                            userId = refundFacilitatorFragment.userId,
                            organizationId = refundFacilitatorFragment.organizationId,
                            storeId = refundFacilitatorFragment.storeId,
                            platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                                refundFacilitatorFragment.platformOrigin.name
                            ),
                            createTime = Instant.parse(refundFacilitatorFragment.createTime.toString()),
                            updateTime = refundFacilitatorFragment.updateTime?.let {
                                // Parsed only when the refund has an update time; otherwise
                                // updateTime stays null.
                                Instant.parse(it.toString())
                            }
                        )
                    }

                    // Same payment field mapping as getPaymentsByPaymentFacilitatorId;
                    // transactionId becomes an empty string when absent and Stripe refunds are not
                    // loaded.
                    PaymentDB(
                        id = paymentPayment.id,
                        transactionId = paymentPayment.transactionId ?: "",
                        typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                            paymentPayment.typeFacilitator.name
                        ),
                        typePayment = PaymentTypes.toEnumType(
                            paymentPayment.typePayment.name
                        ),
                        paymentFacilitatorId = paymentPayment.paymentFacilitatorId,
                        paymentMethodId = paymentPayment.paymentMethodId,
                        amount = paymentPayment.amount,
                        currency = paymentPayment.currency,
                        feeAmount = paymentPayment.feeAmount,
                        feeAmountFacilitator = paymentPayment.feeAmountFacilitator,
                        refunded = paymentPayment.refunded,
                        cashDrawerId = paymentPayment.cashDrawerId,
                        organizationId = paymentPayment.organizationId,
                        storeId = paymentPayment.storeId,
                        userId = paymentPayment.userId,
                        createTime = Instant.parse(paymentPayment.createTime.toString()),
                        updateTime = paymentPayment.updateTime?.let {
                            // Parsed only when present, as with every optional timestamp in this
                            // file.
                            Instant.parse(it.toString())
                        },
                        note = paymentPayment.note,
                        platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                            paymentPayment.platformOrigin.name
                        ),
                        paymentRefunds = paymentRefunds,
                        paymentFacilitatorReferenceId = paymentPayment.paymentFacilitatorReferenceId,
                        terminalId = paymentPayment.terminalId
                    )
                }
            else
                emptyList()
        } ?: emptyList()
    }

    /**
     * The fee type and fee amount parameters are optional and default to null, which sends null
     * for them; the other arguments are required. Outgoing enums use safeValueOf, incoming ones
     * toEnumType, and the result is null when the mutation returns no store.
     */
    suspend fun createPaymentFacilitatorStore(
        typeFacilitator: PaymentFacilitatorTypes,
        typeFeeAmountCreditCardTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountCreditCardTransactionApp: Double? = null,
        typeFeeAmountPerTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountPerTransactionApp: Double? = null,
        accountFacilitatorId: String,
        enabled: Boolean,
        readyForPayments: Boolean,
        organizationId: Int,
        storeId: Int,
        userId: String
    ): PaymentFacilitatorStoreDB? {
        // The parameter names here are singular (CreditCardTransactionApp) while the fragment
        // fields read below are plural (CreditCardTransactionsApp); both refer to the same App fee
        // values in this mapping.
        val query = CreatePaymentFacilitatorStoreMutation(
            typeFacilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                typeFacilitator.name
            ),
            typeFeeAmountCreditCardTransactionApp = typeFeeAmountCreditCardTransactionApp?.let {
                // A null fee type skips conversion and is sent as null rather than as a converted
                // constant.
                GraphQLPaymentFacilitatorFeeAmountTypes.safeValueOf(it.name)
            },
            feeAmountCreditCardTransactionApp = feeAmountCreditCardTransactionApp,
            typeFeeAmountPerTransactionApp = typeFeeAmountPerTransactionApp?.let {
                // Same null handling for the per-transaction fee type.
                GraphQLPaymentFacilitatorFeeAmountTypes.safeValueOf(it.name)
            },
            feeAmountPerTransactionApp = feeAmountPerTransactionApp,
            accountFacilitatorId = accountFacilitatorId,
            enabled = enabled,
            readyForPayments = readyForPayments,
            organizationId = organizationId,
            storeId = storeId,
            userId = userId
        )

        // Mapping runs only when the payload, the store and its fragment are all present.
        return graphileClient.mutation(query).lanteNixExecute().lanteNixData().createPaymentFacilitatorStore?.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let {
            // Values come from the stored row, so server-side defaults appear here rather than the
            // arguments.
            PaymentFacilitatorStoreDB(
                id = it.id,
                active = it.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionsApp = it.typeFeeAmountCreditCardTransactionsApp?.let{
                    // This it shadows the fragment it; it refers to the fee type only inside this
                    // lambda.
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(it.name)
                },
                feeAmountCreditCardTransactionsApp = it.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let{
                    // Same shadowing for the per-transaction fee type.
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(it.name)
                },
                feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                accountFacilitatorId = it.accountFacilitatorId,
                enabled = it.enabled,
                readyForPayments = it.readyForPayments,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let {
                    // Again a shadowing it: the update time, reparsed from its text.
                    Instant.parse(it.toString())
                }
            )
        }
    }

    /**
     * Partial update: every argument except id defaults to null, and a null argument is sent as an
     * absent field, leaving the stored value as it is. As a result this method cannot set any of
     * these fields to null, and a call with only id sends an empty patch.
     */
    suspend fun updatePaymentFacilitatorStoreById(
        id: Int,
        typeFeeAmountCreditCardTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountCreditCardTransactionApp: Double? = null,
        typeFeeAmountPerTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountPerTransactionApp: Double? = null,
        accountFacilitatorId: String? = null,
        enabled: Boolean? = null,
        readyForPayments: Boolean? = null,
        active: Boolean? = null
    ): PaymentFacilitatorStoreDB? {
        // Local capture of the getter, used once below.
        val client = graphileClient

        // presentIfNotNull turns each null into Optional.Absent; a fee type is converted with
        // safeValueOf only when given.
        val paymentFacilitatorStorePatch: PaymentFacilitatorStorePatch = PaymentFacilitatorStorePatch(
            active = Optional.presentIfNotNull(active),
            typeFeeAmountCreditCardTransactionsApp = Optional.presentIfNotNull(typeFeeAmountCreditCardTransactionApp?.name?.let { name ->
                com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes.safeValueOf(
                    name
                )
            }),
            feeAmountCreditCardTransactionsApp = Optional.presentIfNotNull(
                feeAmountCreditCardTransactionApp
            ),
            typeFeeAmountPerTransactionApp = Optional.presentIfNotNull(
                typeFeeAmountPerTransactionApp?.name?.let { name ->
                    com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes.safeValueOf(
                        name
                    )
                }
            ),
            feeAmountPerTransactionApp = Optional.presentIfNotNull(
                feeAmountPerTransactionApp
            ),
            accountFacilitatorId = Optional.presentIfNotNull(
                accountFacilitatorId
            ),
            enabled = Optional.presentIfNotNull(
                enabled
            ),
            readyForPayments = Optional.presentIfNotNull(
                readyForPayments
            ),
        )
        // The patch and the row id travel together in the generated input object.
        val updateForm = UpdatePaymentFacilitatorStoreInput(
            patch = paymentFacilitatorStorePatch,
            id = id
        )

        // Null when the response has no update payload.
        val updatePaymentFacilitatorStore = client.mutation(UpdatePaymentFacilitatorStoreMutation(updateForm)).lanteNixExecute().lanteNixData().updatePaymentFacilitatorStore
        // Also null when the payload has no store or fragment; otherwise the full updated row is
        // mapped, not only the patched fields.
        return  updatePaymentFacilitatorStore?.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let { paymentFacilitatorStoreUpdated ->
            PaymentFacilitatorStoreDB(
                id = paymentFacilitatorStoreUpdated.id,
                active = paymentFacilitatorStoreUpdated.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentFacilitatorStoreUpdated.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionsApp = paymentFacilitatorStoreUpdated.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountCreditCardTransactionsApp = paymentFacilitatorStoreUpdated.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = paymentFacilitatorStoreUpdated.typeFeeAmountPerTransactionApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountPerTransactionApp = paymentFacilitatorStoreUpdated.feeAmountPerTransactionApp,
                accountFacilitatorId = paymentFacilitatorStoreUpdated.accountFacilitatorId,
                enabled = paymentFacilitatorStoreUpdated.enabled,
                readyForPayments = paymentFacilitatorStoreUpdated.readyForPayments,
                organizationId = paymentFacilitatorStoreUpdated.organizationId,
                storeId = paymentFacilitatorStoreUpdated.storeId,
                userId = paymentFacilitatorStoreUpdated.userId,
                createTime = Instant.parse(paymentFacilitatorStoreUpdated.createTime.toString()),
                updateTime = paymentFacilitatorStoreUpdated.updateTime?.let { updateTime ->
                    Instant.parse(
                        updateTime.toString()
                    )
                },
            )
        }
    }

    /**
     * The storeId argument is handed to GetPaymentFacilitatorStoreByIdQuery as its sole variable;
     * the mapped result is null when the query returns no store.
     */
    suspend fun getPaymentFacilitatorStoreById(storeId: Int): PaymentFacilitatorStoreDB? {
        val client = graphileClient

        // Runs and unwraps the query in one chain.
        val queryResponse = client.query(GetPaymentFacilitatorStoreByIdQuery(storeId)).lanteNixExecute().lanteNixData()
        // Same field mapping as the other facilitator store functions, with toEnumType for the
        // facilitator and fee types.
        return  queryResponse.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let {
            PaymentFacilitatorStoreDB(
                id = it.id,
                active = it.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionsApp = it.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountCreditCardTransactionsApp = it.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                accountFacilitatorId = it.accountFacilitatorId,
                enabled = it.enabled,
                readyForPayments = it.readyForPayments,
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { updateTime ->
                    Instant.parse(
                        updateTime.toString()
                    )
                },
            )

        }

    }

    /**
     * A missing node list returns an empty list, and an empty one maps to an empty list too, so
     * callers never get null.
     */
    suspend fun getActivePaymentFacilitatorStoresByStoreId(
        storeId: Int,
    ): List<PaymentFacilitatorStoreDB> {
        // The chain's value is not returned directly; the let's return and the elvis's return
        // decide the result.
        graphileClient
            .query(GetActivePaymentFacilitatorStoreByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()
            .paymentFacilitatorStores
            ?.nodes
            ?.let {
                // Non-local return of the mapped list from the inline let.
                return it.map { node ->
                    with(node.paymentFacilitatorStoreFragment) {
                        // Inside with, unqualified fragment members are used, but storeId must be
                        // written this.storeId because the method's storeId parameter would
                        // otherwise be chosen over the fragment member.
                        PaymentFacilitatorStoreDB(
                            id = id,
                            active = active,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                                type = typeFacilitator.name
                            ),
                            typeFeeAmountCreditCardTransactionsApp = typeFeeAmountCreditCardTransactionsApp?.let {
                                // Null fee types stay null; present ones go through toEnumType by
                                // name.
                                PaymentFacilitatorFeeAmountTypes.toEnumType(
                                    type = it.name
                                )
                            },
                            feeAmountCreditCardTransactionsApp = feeAmountCreditCardTransactionsApp,
                            typeFeeAmountPerTransactionApp = typeFeeAmountPerTransactionApp?.let {
                                // Same handling for the per-transaction fee type.
                                PaymentFacilitatorFeeAmountTypes.toEnumType(
                                    type = it.name
                                )
                            },
                            feeAmountPerTransactionApp = feeAmountPerTransactionApp,
                            accountFacilitatorId = accountFacilitatorId,
                            enabled = enabled,
                            readyForPayments = readyForPayments,
                            organizationId = organizationId,
                            storeId = this.storeId,
                            userId = userId,
                            createTime = Instant.parse(createTime.toString()),
                            updateTime = updateTime?.let { Instant.parse(it.toString()) }
                        )
                    }
                }
            } ?: return listOf()
    }

    /**
     * Creates the refund record and, for STRIPE, a relation row. For that type refundFacilitatorId
     * and paymentFacilitatorId, both optional here, must be non-null: the !! on them throws
     * NullPointerException after the refund record has already been created. Enums are sent
     * through safeValueOf.
     */
    suspend fun createFacilitatorRefund(
        typeFacilitator: PaymentFacilitatorTypes,
        typeRefund: PaymentRefundTypes,
        paymentFacilitatorId: String? = null,
        refundFacilitatorId: String? = null,
        paymentId: Int,
        amount: Double,
        currency: String,
        feeAmount: Double,
        platformOrigin: PaymentPlatformOriginTypes,
        organizationId: Int,
        storeId: Int,
        userId: String? = null
    ): PaymentRefundDB? {
        // Everything after the mutation runs inside the let; when the payload or fragment is
        // missing, the elvis returns null and no relation is made.
        graphileClient
            .mutation(
                CreatePaymentRefundMutation(
                    typeFacilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                        typeFacilitator.name
                    ),
                    typeRefund = com.lantenix.service.graphql.type.PaymentRefundTypes.safeValueOf(
                        typeRefund.name
                    ),
                    paymentFacilitatorId = paymentFacilitatorId,
                    refundFacilitatorId = refundFacilitatorId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    platformOrigin = com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.safeValueOf(
                        platformOrigin.name
                    ),
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            ).lanteNixExecute()
            .lanteNixData()
            .createPaymentFacilitatorRefund
            ?.paymentFacilitatorRefund
            ?.paymentFacilitatorRefundFragment
            ?.let { paymentRefundCreated ->
                if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
                    //Create StripeRelation
                    graphileClient
                        .mutation(
                            CreateRefundsStripeRelationMutation(
                                paymentRefundId = paymentRefundCreated.id,
                                refundId = paymentId,
                                refundStripeId = refundFacilitatorId!!,
                                paymentStripeId = paymentFacilitatorId!!,
                                userId = userId,
                                organizationId = organizationId,
                                storeId = storeId
                            )
                        ).lanteNixExecute()
                }
                // The returned model reflects the stored refund, so its values come from the
                // response, not from the arguments.
                return PaymentRefundDB(
                    id = paymentRefundCreated.id,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                        type = paymentRefundCreated.typeFacilitator.name
                    ),
                    typeRefund = PaymentRefundTypes.toEnumType(
                        type = paymentRefundCreated.typeRefund.name
                    ),
                    paymentFacilitatorId = paymentRefundCreated.paymentFacilitatorId,
                    refundFacilitatorId = paymentRefundCreated.refundFacilitatorId,
                    paymentId = paymentRefundCreated.paymentId,
                    amount = paymentRefundCreated.amount,
                    feeAmount = paymentRefundCreated.feeAmount,
                    organizationId = paymentRefundCreated.organizationId,
                    storeId = paymentRefundCreated.storeId,
                    userId = paymentRefundCreated.userId,
                    createTime = Instant.parse(paymentRefundCreated.createTime.toString()),
                    updateTime = paymentRefundCreated.updateTime?.let {
                        // Parsed only when the stored refund has an update time.
                        Instant.parse(it.toString())
                    },
                    currency = paymentRefundCreated.currency,
                    platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                        platformTypeString = paymentRefundCreated.platformOrigin.name
                    )
                )
            } ?: return null
    }

    /**
     * Each lookup runs one GraphQL query and maps the refund fragment field by field into
     * PaymentRefundDB; failures from the call itself come from lanteNixExecute and lanteNixData.
     */
    suspend fun getFacilitatorRefundById(refundId: Int): PaymentRefundDB? {
        // Copies each field into a named local before building the model; enum conversions go
        // through toEnumType by name and timestamps are reparsed from text.
        val call = graphileClient.query(GetPaymentRefundByIdQuery(refundId))

        val response = call.lanteNixExecute()
        // Null when either the refund or its fragment is missing from the response.
        val data = response.lanteNixData().paymentFacilitatorRefund?.paymentFacilitatorRefundFragment

        // A missing refund yields null and no mapping.
        if (data == null) {
            return null
        }

        val id = data.id
        val typeF = data.typeFacilitator
        // The generated enum is first kept in typeF, then converted by its constant name.
        val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
        val typeR = data.typeRefund
        // Same two-step conversion for the refund type.
        val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
        val payFacId = data.paymentFacilitatorId
        val refFacId = data.refundFacilitatorId
        val paymentId = data.paymentId
        val amount = data.amount
        val feeAmount = data.feeAmount
        val organizationId = data.organizationId
        val storeId = data.storeId
        val userId = data.userId
        // Instant.parse throws if the rendered createTime is not an ISO-8601 instant, which would
        // fail the whole lookup.
        val createTime = Instant.parse(data.createTime.toString())
        // updateTime is optional and stays null when absent.
        val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
        val currency = data.currency
        val platOrig = data.platformOrigin
        // Platform origin is converted the same way as the other enums.
        val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

        // All values are taken from the response; no argument other than the id affects the
        // result.
        return PaymentRefundDB(
            id = id,
            typeFacilitator = typeFacilitator,
            typeRefund = typeRefund,
            paymentFacilitatorId = payFacId,
            refundFacilitatorId = refFacId,
            paymentId = paymentId,
            amount = amount,
            currency = currency,
            feeAmount = feeAmount,
            userId = userId,
            organizationId = organizationId,
            storeId = storeId,
            platformOrigin = platformOrigin,
            createTime = createTime,
            updateTime = updateTime
        )
    }

    /**
     * Returns all refunds the query links to this payment facilitator id, using the same per-field
     * mapping as getFacilitatorRefundById.
     */
    suspend fun getFacilitatorRefundsByPaymentFacilitatorId(paymentFacilitatorId: String): List<PaymentRefundDB> {
        val call = graphileClient.query(
            GetPaymentRefundsByPaymentFacilitatorIdQuery(paymentFacilitatorId)
        )

        val response = call.lanteNixExecute()
        // Null when the connection is missing; handled with the empty case just below.
        val refunds = response.lanteNixData().paymentFacilitatorRefunds?.nodes

        // Null and empty node lists both return listOf(), so the map below sees at least one node.
        return if (refunds.isNullOrEmpty()) {
            listOf()
        } else {
            // One model per node in server order; the locals inside are rebuilt for each node.
            refunds.map {
                val data = it.paymentFacilitatorRefundFragment

                val id = data.id
                val typeF = data.typeFacilitator
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                val typeR = data.typeRefund
                val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
                val payFacId = data.paymentFacilitatorId
                val refFacId = data.refundFacilitatorId
                val paymentId = data.paymentId
                val amount = data.amount
                val feeAmount = data.feeAmount
                val organizationId = data.organizationId
                val storeId = data.storeId
                val userId = data.userId
                val createTime = Instant.parse(data.createTime.toString())
                val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
                val currency = data.currency
                val platOrig = data.platformOrigin
                val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

                // The last expression of the lambda becomes the mapped element.
                PaymentRefundDB(
                    id = id,
                    typeFacilitator = typeFacilitator,
                    typeRefund = typeRefund,
                    paymentFacilitatorId = payFacId,
                    refundFacilitatorId = refFacId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId,
                    platformOrigin = platformOrigin,
                    createTime = createTime,
                    updateTime = updateTime
                )
            }
        }
    }

    /**
     * Like the payment facilitator lookup, but each refund also carries its payment, mapped from
     * the node's optional payment field; a refund without one gets payment = null.
     */
    suspend fun getFacilitatorRefundsByRefundFacilitatorId(refundFacilitator: String): List<PaymentRefundDB> {
        val call = graphileClient.query(
            GetPaymentRefundsByRefundFacilitatorIdQuery(refundFacilitator)
        )

        val response = call.lanteNixExecute()
        // Null when the connection is missing.
        val refunds = response.lanteNixData().paymentFacilitatorRefunds?.nodes

        // A missing or empty node list returns listOf() without mapping.
        return if (refunds.isNullOrEmpty()) {
            listOf()
        } else {
            refunds.map {
                // The refund fragment; its locals below are redeclared inside the payment block
                // and become visible again after it.
                val data = it.paymentFacilitatorRefundFragment
                val id = data.id
                val typeF = data.typeFacilitator
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                val typeR = data.typeRefund
                val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
                val payFacId = data.paymentFacilitatorId
                val refFacId = data.refundFacilitatorId
                val paymentId = data.paymentId
                val amount = data.amount
                val feeAmount = data.feeAmount
                val organizationId = data.organizationId
                val storeId = data.storeId
                val userId = data.userId
                val createTime = Instant.parse(data.createTime.toString())
                val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
                val currency = data.currency

                // Inside this let the locals data, id, amount and the rest shadow the refund's
                // locals of the same names, so the payment is built from the payment fragment;
                // outside the let the refund's values are visible again.
                val payment = it.payment?.let { payment ->
                    val data = payment.paymentPaymentFragment
                    val id = data.id
                    // An absent transaction id becomes an empty string, the same fallback used by
                    // every payment mapping in this file.
                    val transactionId = data.transactionId ?: ""
                    val typeF = data.typeFacilitator
                    val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                    val typeP = data.typePayment
                    val typePayment = PaymentTypes.toEnumType(typeP.name)
                    val payFacId = data.paymentFacilitatorId
                    val payMetId = data.paymentMethodId
                    val amount = data.amount
                    val feeAmount = data.feeAmount
                    val feeAmountFacilitator = data.feeAmountFacilitator
                    val carDrwrId = data.cashDrawerId
                    val organizationId = data.organizationId
                    val storeId = data.storeId
                    val userId = data.userId
                    val createTime = Instant.parse(data.createTime.toString())
                    // The let re-reads data.updateTime instead of its lambda parameter; both hold
                    // the same value here.
                    val updateTime = data.updateTime?.let { Instant.parse(data.updateTime.toString()) }
                    val refunded = data.refunded
                    val currency = data.currency
                    val note = data.note
                    val platOrig = data.platformOrigin
                    val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)
                    val payFacRefId = data.paymentFacilitatorReferenceId
                    val terminalId = data.terminalId
                    // The payment is built from its fragment alone; no refund list is read from
                    // the payment fragment here.
                    PaymentDB(
                        id = id,
                        transactionId = transactionId,
                        typeFacilitator = typeFacilitator,
                        typePayment = typePayment,
                        paymentFacilitatorId = payFacId,
                        paymentMethodId = payMetId,
                        amount = amount,
                        currency = currency,
                        feeAmount = feeAmount,
                        feeAmountFacilitator = feeAmountFacilitator,
                        refunded = refunded,
                        cashDrawerId = carDrwrId,
                        userId = userId,
                        organizationId = organizationId,
                        storeId = storeId,
                        createTime = createTime,
                        updateTime = updateTime,
                        note = note,
                        platformOrigin = platformOrigin,
                        null,
                        paymentFacilitatorReferenceId = payFacRefId,
                        terminalId = terminalId
                    )
                }

                // Computed after the payment block so that data again means the refund fragment;
                // platformOrigin therefore comes from the refund, not from its payment.
                val platOrig = data.platformOrigin
                val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

                // Unlike the other refund lookups, this one passes payment, so the refund model
                // carries its payment.
                PaymentRefundDB(
                    id = id,
                    typeFacilitator = typeFacilitator,
                    typeRefund = typeRefund,
                    paymentFacilitatorId = payFacId,
                    refundFacilitatorId = refFacId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    payment = payment,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId,
                    platformOrigin = platformOrigin,
                    createTime = createTime,
                    updateTime = updateTime
                )
            }
        }
    }

    /**
     * Maps GraphQL payment responses into client model objects.
     */
	// Refunds API
	suspend fun getFacilitatorRefundsByPaymentId(paymentId: Int): List<PaymentRefundDB> {
		// Refund lookup by payment id; the explicit Data type argument on lanteNixData below names
		// the query's generated data class.
		val query = GetPaymentRefundsByPaymentIdQuery(paymentId)
		val response = graphileClient.query(query).lanteNixExecute()

		// Unwraps down to the node list; a missing connection leaves it null.
		val refundNodes = response
			.lanteNixData<GetPaymentRefundsByPaymentIdQuery.Data>()
			.paymentFacilitatorRefunds
			?.nodes

		// A missing or empty node list returns emptyList() before any mapping.
		if (refundNodes.isNullOrEmpty()) return emptyList()

		// Same refund field mapping as the other refund lookups, without the linked payment.
		return refundNodes.map { node ->
			val f = node.paymentFacilitatorRefundFragment
			// Timestamps are reparsed from text and updateTime stays null when absent.
			PaymentRefundDB(
				id = f.id,
				typeFacilitator = PaymentFacilitatorTypes.toEnumType(f.typeFacilitator.name),
				typeRefund = PaymentRefundTypes.toEnumType(f.typeRefund.name),
				paymentFacilitatorId = f.paymentFacilitatorId,
				refundFacilitatorId = f.refundFacilitatorId,
				paymentId = f.paymentId,
				amount = f.amount,
				currency = f.currency,
				feeAmount = f.feeAmount,
				userId = f.userId,
				organizationId = f.organizationId,
				storeId = f.storeId,
				platformOrigin = PaymentPlatformOriginTypes.toEnumType(f.platformOrigin.name),
				createTime = Instant.parse(f.createTime.toString()),
				updateTime = f.updateTime?.let { Instant.parse(it.toString()) },
			)
		}
	}

	/**
	 * Creates a terminal location row and, for STRIPE, a relation to the Stripe terminal location
	 * whose id is locationFacilitatorId. Returns the mapped location, or null when the mutation
	 * yields no location.
	 */
	suspend fun createPaymentFacilitatorTerminalLocation(
		typeFacilitator: PaymentFacilitatorTypes,
		locationFacilitatorId: String,
		organizationId: Int,
		storeId: Int,
		userId: String
	): PaymentTerminalLocationDB? {
		// Arguments are positional in the order type, locationFacilitatorId, userId,
		// organizationId, storeId; the two String ids are adjacent, so swapping them would still
		// compile.
		val createPaymentFacilitatorTerminalLocationMutation = CreatePaymentTerminalLocationMutation(
			com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name), locationFacilitatorId, userId, organizationId, storeId
		)

		// The create is sent first; the relation below depends on its new id.
		val createPaymentFacilitatorTerminalLocationResponse = graphileClient.mutation(createPaymentFacilitatorTerminalLocationMutation).lanteNixExecute()
		// Null when the payload, the location or its fragment is missing.
		val paymentTerminalLocation = createPaymentFacilitatorTerminalLocationResponse.lanteNixData<CreatePaymentTerminalLocationMutation.Data>().createPaymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocationFragment

		// Non-null case: optional Stripe relation, then an early return of the mapped model; the
		// null case falls through to return null.
		paymentTerminalLocation?.let { ptl ->
			if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
				// The relation uses the method's arguments, not the created row's fields, except
				// for the new location id.
				val createPaymentTerminalLocationStripeTerminalLocationMutation = CreatePaymentTerminalLocationStripeTerminalLocationRelationMutation(
					paymentTerminalLocationId = ptl.id,
					locationFacilitatorId = locationFacilitatorId,
					userId = userId,
					organizationId = organizationId,
					storeId = storeId,
				)
				// The relation result is not read; the method carries on to the return once
				// lanteNixExecute completes.
				graphileClient.mutation(createPaymentTerminalLocationStripeTerminalLocationMutation).lanteNixExecute()
			}

			// The response was read before the relation mutation ran, so stripeTerminalLocation
			// reflects the row as the create returned it and is null when that response has no
			// relation.
			return PaymentTerminalLocationDB(
				id = ptl.id,
				active = ptl.active,
				typeFacilitator = PaymentFacilitatorTypes.toEnumType(ptl.typeFacilitator.name),
				locationFacilitatorId = ptl.locationFacilitatorId,
				userId = ptl.userId,
				organizationId = ptl.organizationId,
				storeId = ptl.storeId,
				createTime = Instant.parse(ptl.createTime.toString()),
				updateTime = ptl.updateTime?.let { Instant.parse(it.toString()) },
				readers = ptl.paymentFacilitatorTerminalReadersByLocationId.nodes.map { node ->
					val f = node.paymentFacilitatorTerminalReaderFragment
					// Each reader maps with its optional Stripe reader; a reader without the
					// relation gets terminalReader = null.
					PaymentTerminalReaderDB(
						id = f.id,
						active = f.active,
						locationId = f.locationId,
						typeFacilitator = PaymentFacilitatorTypes.toEnumType(f.typeFacilitator.name),
						readerFacilitatorId = f.readerFacilitatorId,
						osType = PaymentTerminalReaderOsTypes.toEnumType(f.osType.name),
						userId = f.userId,
						organizationId = f.organizationId,
						storeId = f.storeId,
						createTime = Instant.parse(f.createTime.toString()),
						updateTime = f.updateTime?.let { Instant.parse(it.toString()) },
						name = f.name,
						terminalReader = f.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { r ->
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
								updateTime = r.updateTime?.let { Instant.parse(it.toString()) },
							)
						},
						defaultReader = f.defaultReader
					)
				},
				stripeTerminalLocation = ptl.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { l ->
					TerminalLocation(
						id = l.id,
						displayName = l.displayName,
						country = l.country,
						state = l.state,
						city = l.city,
						addressLine1 = l.addressLine1,
						addressLine2 = l.addressLine2,
						postalCode = l.postalCode,
						deleted = l.deleted,
						accountId = l.accountId,
						userId = l.userId,
						createTime = Instant.parse(l.createTime.toString()),
						updateTime = l.updateTime?.let { Instant.parse(it.toString()) },
					)
				}
			)
		}
		// Reached only when the create returned no location.
		return null
	}

    /**
     * Maps the generated GraphQL fragment types into the client's own model types
     * (PaymentTerminalLocationDB, PaymentTerminalReaderDB, TerminalReader, TerminalLocation), so
     * callers never handle generated classes directly.
     */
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
    // Local copy that shadows the property for the rest of the method.
    val graphileClient = this.graphileClient
    // active is non-null, so the patch always carries it and nothing else; this call can only set
    // a location's active flag.
    val patch = PaymentFacilitatorTerminalLocationPatch(active = Optional.presentIfNotNull(active))
    val input = UpdatePaymentFacilitatorTerminalLocationInput(id = id, patch = patch)
    // The input holds both the row id and the patch.
    val mutation = UpdatePaymentTerminalLocationMutation(input)
    // Maps the updated location with all its readers, their Stripe readers and its own Stripe
    // location; null when any level of the payload is missing. The return inside the let exits the
    // method directly.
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

    /**
     * All calls go through getGraphileClient, and errors are surfaced by lanteNixExecute and
     * lanteNixData rather than being handled in this class.
     */
    public suspend fun getPaymentFacilitatorTerminalLocationById(
        id: Int
    ): PaymentTerminalLocationDB? {
        // Single location lookup; the mapping matches the create and update functions above.
        val query = GetPaymentTerminalLocationByIdQuery(id)
        // Unwrapped down to the location itself; null when the query returns none.
        val data =
            graphileClient.query(query)
                .lanteNixExecute()
                .lanteNixData()
                .paymentFacilitatorTerminalLocation

        // Null when the query returns no location or no fragment.
        return data?.paymentFacilitatorTerminalLocationFragment?.let {
            // Readers keep node order; each reader's and the location's Stripe counterparts are
            // null when their relation is missing.
            PaymentTerminalLocationDB(
                id = it.id,
                active = it.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                locationFacilitatorId = it.locationFacilitatorId,
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                readers =
                    it.paymentFacilitatorTerminalReadersByLocationId.nodes.map { node ->
                        node.paymentFacilitatorTerminalReaderFragment.let { terminalReader ->
                            PaymentTerminalReaderDB(
                                id = terminalReader.id,
                                active = terminalReader.active,
                                locationId = terminalReader.locationId,
                                typeFacilitator =
                                    PaymentFacilitatorTypes.toEnumType(
                                        terminalReader.typeFacilitator.name
                                    ),
                                readerFacilitatorId = terminalReader.readerFacilitatorId,
                                osType =
                                    PaymentTerminalReaderOsTypes.toEnumType(
                                        terminalReader.osType.name
                                    ),
                                userId = terminalReader.userId,
                                organizationId = terminalReader.organizationId,
                                storeId = terminalReader.storeId,
                                createTime = Instant.parse(terminalReader.createTime.toString()),
                                updateTime =
                                    terminalReader.updateTime?.let { time ->
                                        Instant.parse(time.toString())
                                    },
                                name = terminalReader.name,
                                terminalReader =
                                    terminalReader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId
                                        ?.stripeTerminalReader
                                        ?.stripeTerminalReaderFragment
                                        ?.let { stripeTerminalReader ->
                                            TerminalReader(
                                                id = stripeTerminalReader.id,
                                                label = stripeTerminalReader.label,
                                                locationId = stripeTerminalReader.locationId,
                                                deviceType =
                                                    StripeTerminalReaderTypes.toEnumType(
                                                        stripeTerminalReader.deviceType.name
                                                    ),
                                                serialNumber = stripeTerminalReader.serialNumber,
                                                deleted = stripeTerminalReader.deleted,
                                                accountId = stripeTerminalReader.accountId,
                                                userId = stripeTerminalReader.userId,
                                                createTime =
                                                    Instant.parse(
                                                        stripeTerminalReader.createTime.toString()
                                                    ),
                                                updateTime =
                                                    stripeTerminalReader.updateTime?.let {
                                                        Instant.parse(it.toString())
                                                    },
                                            )
                                        },
                                defaultReader = terminalReader.defaultReader,
                            )
                        }
                    },
                stripeTerminalLocation =
                    it.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId
                        ?.stripeTerminalLocation
                        ?.stripeTerminalLocationFragment
                        ?.let { stripeTerminalLocation ->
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
                                createTime =
                                    Instant.parse(stripeTerminalLocation.createTime.toString()),
                                updateTime =
                                    stripeTerminalLocation.updateTime?.let {
                                        Instant.parse(it.toString())
                                    },
                            )
                        },
            )
        }
    }

    /**
     * Maps GraphQL payment terminal data into app models. Each location carries its readers, and each
     * level optionally carries its Stripe counterpart.
     */
    // Loads the active payment terminal locations for a store and maps them, with their readers, into app models.
    suspend fun getActivePaymentFacilitatorTerminalLocationsByStoreId(
        storeId: Int
    ): List<PaymentTerminalLocationDB> {
        // Maps every location the query returns for the store; a missing connection gives
        // emptyList(), and an empty node list maps to an empty list.
        return graphileClient
            .query(
                GetActivePaymentTerminalLocationsByStoreIdQuery(
                    storeId,
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .paymentFacilitatorTerminalLocations?.nodes?.map { paymentTerminalLocation ->

                val paymentTerminalLocationId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.id
                // The location's own active flag; each reader's flag is kept separately under
                // paymentTerminalReaderActive.
                val active = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.active
                // Converted by name through toEnumType like every incoming enum in this file.
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.typeFacilitator.name)
                val locationFacilitatorId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.locationFacilitatorId
                val organizationId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.organizationId
                // This storeId shadows the method parameter inside the lambda, so the model below
                // receives the node's value, not the argument.
                val storeId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.storeId
                val userId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.userId
                val createTime = Instant.parse(paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.createTime.toString())
                // updateTime is optional: it is turned into text and parsed only when present.
                val updateTime = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.updateTime?.toString()?.let { time -> Instant.parse(time) }

                // The Stripe location is null when the relation, the Stripe row or its fragment is
                // missing.
                val terminalLocation = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { terminalLocation ->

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
                        updateTime = terminalLocation.updateTime?.toString()?.let { time -> Instant.parse(time) }
                    )
                }

                // Readers are mapped in node order, each with its own Stripe reader.
                val paymentTerminalReaders = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.paymentFacilitatorTerminalReadersByLocationId.nodes.map { paymentTerminalReader ->

                    val paymentTerminalReaderId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.id
                    val paymentTerminalReaderActive = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.active
                    val paymentTerminalReaderLocationId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.locationId
                    // The local named paymentTerminalReaderLocationFacilitatorId holds the
                    // reader's readerFacilitatorId and is passed as readerFacilitatorId below.
                    val paymentTerminalReaderLocationFacilitatorId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.readerFacilitatorId
                    val paymentTerminalReaderTypeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.typeFacilitator.name)
                    // The reader's operating system type, converted by constant name.
                    val paymentTerminalReaderOsType = PaymentTerminalReaderOsTypes.toEnumType(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.osType.name)

                    val paymentTerminalReaderOrganizationId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.organizationId
                    val paymentTerminalReaderStoreId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.storeId
                    val paymentTerminalReaderUserId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.userId
                    // Instant.parse throws if the rendered time is not an ISO-8601 instant, which
                    // fails the whole list.
                    val paymentTerminalReaderCreateTime = Instant.parse(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.createTime.toString())
                    // Parsed only when present.
                    val paymentTerminalReaderUpdateTime = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.updateTime?.toString()?.let { time -> Instant.parse(time) }
                    val paymentTerminalReaderName = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.name

                    // Null when the reader has no Stripe relation, Stripe reader or fragment.
                    val terminalReader = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { terminalReader ->

                        TerminalReader(
                            id = terminalReader.id,
                            label = terminalReader.label,
                            locationId = terminalReader.locationId,
                            deviceType = StripeTerminalReaderTypes.toEnumType(terminalReader.deviceType.name),
                            serialNumber = terminalReader.serialNumber,
                            deleted = terminalReader.deleted,
                            accountId = terminalReader.accountId,
                            userId = terminalReader.userId,
                            createTime = Instant.parse(terminalReader.createTime.toString()),
                            updateTime = terminalReader.updateTime?.toString()?.let { time -> Instant.parse(time) }
                        )
                    }

                    val defaultReader = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.defaultReader

                    // Named arguments, so the renamed locals cannot land in the wrong slot.
                    PaymentTerminalReaderDB(
                        id = paymentTerminalReaderId,
                        active = paymentTerminalReaderActive,
                        locationId = paymentTerminalReaderLocationId,
                        typeFacilitator = paymentTerminalReaderTypeFacilitator,
                        readerFacilitatorId = paymentTerminalReaderLocationFacilitatorId,
                        osType = paymentTerminalReaderOsType,
                        userId = paymentTerminalReaderUserId,
                        organizationId = paymentTerminalReaderOrganizationId,
                        storeId = paymentTerminalReaderStoreId,
                        createTime = paymentTerminalReaderCreateTime,
                        updateTime = paymentTerminalReaderUpdateTime,
                        name = paymentTerminalReaderName,
                        terminalReader = terminalReader,
                        defaultReader = defaultReader
                    )

                }

                // One location model per node, carrying its readers and optional Stripe location.
                PaymentTerminalLocationDB(
                    id = paymentTerminalLocationId,
                    active = active,
                    typeFacilitator = typeFacilitator,
                    locationFacilitatorId = locationFacilitatorId,
                    organizationId = organizationId,
                    storeId = storeId,
                    userId = userId,
                    createTime = createTime,
                    updateTime = updateTime,
                    readers = paymentTerminalReaders,
                    stripeTerminalLocation = terminalLocation
                )

            } ?: emptyList()
    }

    /**
     * Maps GraphQL payment terminal results into the client models, parsing every timestamp into a
     * kotlinx Instant and every type field into an enum by its name.
     */
    // Loads the first active terminal location for the facilitator id, with its readers and Stripe data.
    suspend fun getActivePaymentFacilitatorTerminalLocationByLocationFacilitatorId(
        locationFacilitatorId: String
    ): PaymentTerminalLocationDB? {

        // Query by the facilitator's location id; the mapping below takes only the first node.
        val result = graphileClient.query(
            GetActivePaymentTerminalLocationsByLocationFacilitatorIdQuery(locationFacilitatorId)
        ).lanteNixExecute().lanteNixData()


        // getOrNull(0) returns null for an empty list instead of throwing, so no match gives null;
        // extra matches after the first are ignored.
        val facilitator =
            result.paymentFacilitatorTerminalLocations?.nodes?.getOrNull(0)?.paymentFacilitatorTerminalLocationFragment?.let { facilitator ->
                PaymentTerminalLocationDB(
                    id = facilitator.id,
                    active = facilitator.active,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(facilitator.typeFacilitator.name),
                    locationFacilitatorId = facilitator.locationFacilitatorId,
                    userId = facilitator.userId,
                    readers = facilitator.paymentFacilitatorTerminalReadersByLocationId.nodes.map { reader ->
                        reader.paymentFacilitatorTerminalReaderFragment.let { reader ->
                            PaymentTerminalReaderDB(
                                id = reader.id,
                                active = reader.active,
                                defaultReader = reader.defaultReader,
                                locationId = reader.locationId,
                                typeFacilitator = PaymentFacilitatorTypes.toEnumType(reader.typeFacilitator.name),
                                readerFacilitatorId = reader.readerFacilitatorId,
                                userId = reader.userId,
                                createTime = Instant.parse(reader.createTime.toString()),
                                updateTime = reader.updateTime?.let {
                                    // Inside this let the fragment's updateTime is read again
                                    // rather than the lambda parameter; both carry the same value.
                                    Instant.parse(
                                        reader.updateTime.toString()
                                    )
                                },
                                name = reader.name,
                                osType = PaymentTerminalReaderOsTypes.toEnumType(reader.osType.name),
                                organizationId = reader.organizationId,
                                storeId = reader.storeId,
                                terminalReader =
                                reader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { stripeTerminalReader ->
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
                                        updateTime = stripeTerminalReader.updateTime?.let {
                                            // Same re-read of the Stripe reader's own updateTime.
                                            Instant.parse(
                                                stripeTerminalReader.updateTime.toString()
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    },
                    stripeTerminalLocation = facilitator.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { stripeTerminalLocation ->
                        TerminalLocation(
                            id = stripeTerminalLocation.id,
                            displayName = stripeTerminalLocation.displayName,
                            country = stripeTerminalLocation.country,
                            state = stripeTerminalLocation.state,
                            addressLine1 = stripeTerminalLocation.addressLine1,
                            addressLine2 = stripeTerminalLocation.addressLine2,
                            city = stripeTerminalLocation.city,
                            postalCode = stripeTerminalLocation.postalCode,
                            accountId = stripeTerminalLocation.accountId,
                            userId = stripeTerminalLocation.userId,
                            deleted = stripeTerminalLocation.deleted,
                            createTime = Instant.parse(stripeTerminalLocation.createTime.toString()),
                            updateTime = stripeTerminalLocation.updateTime?.let {
                                // Same re-read of the Stripe location's updateTime.
                                Instant.parse(
                                    stripeTerminalLocation.updateTime.toString()
                                )
                            }
                        )
                    },
                    organizationId = facilitator.organizationId,
                    storeId = facilitator.storeId,
                    createTime = Instant.parse(facilitator.createTime.toString()),
                    updateTime = facilitator.updateTime?.let {
                        // Same re-read of the location's updateTime.
                        Instant.parse(
                            facilitator.updateTime.toString()
                        )
                    })
            }


        // Null when no location matches.
        return facilitator
    }

    /**
     * Creates the reader row, then for STRIPE links it to a Stripe terminal reader, but only when
     * the response carries a readerFacilitatorId. The mutation's arguments are positional, with
     * readerFacilitatorId, name and userId side by side. Enums are sent through safeValueOf, and
     * the result is null when the create yields no reader.
     */
    suspend fun createPaymentFacilitatorTerminalReader(
        typeFacilitator: PaymentFacilitatorTypes,
        readerFacilitatorId: String?,
        locationId: Int,
        osType: PaymentTerminalReaderOsTypes,
        name: String,
        organizationId: Int,
        storeId: Int,
        userId: String
    ): PaymentTerminalReaderDB? {
        // Get the GraphQL client
        val client = graphileClient
        // Generate args
        val operation = CreatePaymentFacilitatorTerminalReaderMutation(
            com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name),
            locationId,
            com.lantenix.service.graphql.type.PaymentTerminalReaderOsTypes.safeValueOf(osType.name),
            readerFacilitatorId,
            name,
            userId,
            organizationId,
            storeId
        )
        // Execute query
        val response = client.mutation(operation).lanteNixExecute()
        // Extract the data
        val data = response.lanteNixData()
        // Extract the reader
        val reader = data.createPaymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment
            // If the reader is null then return null
            ?: return null

        // Stripe readers are also linked to their Stripe terminal reader
        if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
            // The id used for the relation comes from the created row, not from the argument; when
            // the server returns none, no relation is made and the reader is still returned.
            val stripeTerminalReaderDid = reader.readerFacilitatorId

            if (stripeTerminalReaderDid != null) {
                // This local shadows the outer client and reads the graphileClient getter again.
                val client = graphileClient
                // The relation mutation's result is not read; only lanteNixExecute decides what
                // happens if it fails.
                client.mutation(
                    CreatePaymentTerminalReaderStripeTerminalReaderRelationMutation(
                        reader.id,
                        stripeTerminalReaderDid,
                        userId,
                        organizationId,
                        storeId
                    )
                ).lanteNixExecute()
            }
        }

        // Built with positional arguments, so their order must match PaymentTerminalReaderDB's
        // constructor exactly; swapping two values of the same type would still compile.
        return PaymentTerminalReaderDB(
            reader.id,
            reader.active,
            reader.locationId,
            PaymentFacilitatorTypes.toEnumType(reader.typeFacilitator.name),
            reader.readerFacilitatorId,
            PaymentTerminalReaderOsTypes.toEnumType(reader.osType.name),
            reader.userId,
            reader.organizationId,
            reader.storeId,
            Instant.parse(reader.createTime.toString()),
            if (reader.updateTime == null) {
                // No update time on the created row maps to null.
                null
            } else {
                Instant.parse(reader.updateTime.toString())
            },
            reader.name,
            reader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let {

                // The Stripe reader is read from the create response, which predates the relation
                // mutation above, so it reflects the row as returned by the create.
                TerminalReader(
                    it.id,
                    it.label,
                    it.locationId,
                    StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                    it.serialNumber,
                    it.deleted,
                    it.accountId,
                    it.userId,
                    Instant.parse(it.createTime.toString()),
                    if (it.updateTime == null) {
                        // No update time on the Stripe reader maps to null.
                        null
                    } else {
                        Instant.parse(it.updateTime.toString())
                    }
                )
            },
            reader.defaultReader
        )
    }

    /**
     * Partial update of active and name: a null argument becomes an absent field and is left
     * unchanged, so name cannot be cleared here and a call with only id sends an empty patch.
     */
    suspend fun updateFacilitatorTerminalReaderById(id: Int, active: Boolean? = null, name: String? = null):
        PaymentTerminalReaderDB? {
        // Local copy that shadows the property for this method.
        val graphileClient = this.graphileClient
        // Only active and name can be changed through this patch.
        val update = PaymentFacilitatorTerminalReaderPatch(
            active = Optional.presentIfNotNull(active),
            name = Optional.presentIfNotNull(name)
        )
        val mutationCall = graphileClient.mutation(
            UpdatePaymentTerminalReaderMutation(
                input = UpdatePaymentFacilitatorTerminalReaderInput(
                    patch = update,
                    id = id
                )
            )
        )

        // lanteNixExecute runs the call and lanteNixData takes the data from its result; the
        // mapping below reads only that data.
        val mutationResult = mutationCall.lanteNixExecute()
        val data = mutationResult.lanteNixData()

        // The return inside let exits with the mapped reader; without a payload, reader or
        // fragment the method reaches the final return null.
        data.updatePaymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment?.let {
            return PaymentTerminalReaderDB(
                id = it.id,
                active = it.active,
                locationId = it.locationId,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                readerFacilitatorId = it.readerFacilitatorId,
                osType = PaymentTerminalReaderOsTypes.toEnumType(it.osType.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                name = it.name,
                terminalReader = it.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.let {
                    // A reader with no Stripe relation, no linked Stripe reader, or no Stripe
                    // fragment gives terminalReader = null rather than failing the whole mapping.
                    it.stripeTerminalReader?.let {
                        it.stripeTerminalReaderFragment?.let {
                            TerminalReader(
                                id = it.id,
                                label = it.label,
                                locationId = it.locationId,
                                deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                                serialNumber = it.serialNumber,
                                deleted = it.deleted,
                                userId = it.userId,
                                accountId = it.accountId,
                                createTime = Instant.parse(it.createTime.toString()),
                                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
                            )
                        }
                    }
                },
                defaultReader = it.defaultReader
            )
        }

        // Reached when the update response carries no reader fragment.
        return null
    }

    /**
     * Single reader lookup with the same mapping as updateFacilitatorTerminalReaderById; null when
     * the query returns no reader.
     */
    suspend fun getPaymentFacilitatorTerminalReaderById(id: Int):
        PaymentTerminalReaderDB? {
        val client = graphileClient

        // The id is passed as the query's named id variable.
        val queryCall = client.query(GetPaymentTerminalReaderByIdQuery(id = id))
        val queryResult = queryCall.lanteNixExecute()
        val data = queryResult.lanteNixData()

        // Non-local return from the let; otherwise the method falls through to null.
        data.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment?.let {
            return PaymentTerminalReaderDB(
                id = it.id,
                active = it.active,
                locationId = it.locationId,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                readerFacilitatorId = it.readerFacilitatorId,
                osType = PaymentTerminalReaderOsTypes.toEnumType(it.osType.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                name = it.name,
                terminalReader = it.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.let {
                    // Each step of the nested lets can be null; any missing one gives
                    // terminalReader = null.
                    it.stripeTerminalReader?.let {
                        it.stripeTerminalReaderFragment?.let {
                            TerminalReader(
                                id = it.id,
                                label = it.label,
                                locationId = it.locationId,
                                deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                                serialNumber = it.serialNumber,
                                deleted = it.deleted,
                                userId = it.userId,
                                accountId = it.accountId,
                                createTime = Instant.parse(it.createTime.toString()),
                                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
                            )
                        }
                    }
                },
                defaultReader = it.defaultReader
            )
        }

        // Reached when the query returns no reader or fragment.
        return null
    }

    /**
     * Expression body: takeIf turns an empty list into null, so empty and missing results both end
     * at emptyList(); each remaining node becomes one reader model in server order.
     */
    suspend fun getActivePaymentFacilitatorTerminalReadersByLocationId(
        locationId: Int
    ): List<PaymentTerminalReaderDB> = graphileClient.query(
        GetActivePaymentTerminalReadersByLocationIdQuery(locationId)
    ).lanteNixExecute().lanteNixData()
        .paymentFacilitatorTerminalReaders?.nodes?.takeIf { it.isNotEmpty() }?.map {

            val paymentTerminalReaderFragment = it.paymentFacilitatorTerminalReaderFragment
            val id = paymentTerminalReaderFragment.id
            val active = paymentTerminalReaderFragment.active
            // run passes the name as this to toEnumType; it is the same as calling toEnumType with
            // the name.
            val typeFacilitator = paymentTerminalReaderFragment.typeFacilitator.name.run {
                PaymentFacilitatorTypes.toEnumType(this)
            }
            // Holds the reader's readerFacilitatorId despite the local name, and fills the
            // readerFacilitatorId slot of the constructor below.
            val paymentFacilitatorLocationId = paymentTerminalReaderFragment.readerFacilitatorId
            // Holds the reader's locationId and fills the locationId slot below.
            val businessId = paymentTerminalReaderFragment.locationId
            // Same run-based conversion for the operating system type.
            val osType = paymentTerminalReaderFragment.osType.name.run {
                PaymentTerminalReaderOsTypes.toEnumType(this)
            }
            val organizationId = paymentTerminalReaderFragment.organizationId
            val storeId = paymentTerminalReaderFragment.storeId
            val userId = paymentTerminalReaderFragment.userId
            // Throws if the rendered createTime is not an ISO-8601 instant.
            val createTime = Instant.parse(paymentTerminalReaderFragment.createTime.toString())
            val updateTime: Instant? =
                paymentTerminalReaderFragment.updateTime?.let { time -> Instant.parse(time.toString()) }
            val name = paymentTerminalReaderFragment.name

            // Null when the reader has no Stripe relation, no Stripe reader or no fragment.
            val terminalSource = paymentTerminalReaderFragment
                .paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId
                ?.stripeTerminalReader
                ?.stripeTerminalReaderFragment

            // Built only for a present Stripe fragment; otherwise readerResponse stays null.
            val readerResponse = terminalSource?.let {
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
                    updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                )
            }

            val defaultTerminal = paymentTerminalReaderFragment.defaultReader

            // Positional constructor call with the same argument order as in
            // createPaymentFacilitatorTerminalReader; businessId and paymentFacilitatorLocationId
            // reach the locationId and readerFacilitatorId slots by position alone.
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
     * Creates the card intent and, for STRIPE, links it to the Stripe payment intent named by
     * paymentIntentFacilitatorId. terminalId may be null; enums go out through safeValueOf.
     * Returns null when the mutation yields no card intent, in which case no relation is made.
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
        // The elvis return happens before the relation mutation, so a failed create sends nothing
        // more.
        val res = graphileClient.mutation(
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
            // Uses the method's paymentIntentFacilitatorId, which is still the parameter here
            // because the shadowing locals are declared later inside the let.
            graphileClient.mutation(
                CreatePaymentCardIntentStripeRelationMutation(
                    paymentCardIntentId = res.id,
                    paymentIntentId = paymentIntentFacilitatorId,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            ).lanteNixExecute()
        }

        // Inside this let the locals paymentIntentFacilitatorId, amount, currency, platformOrigin,
        // terminalId, organizationId, storeId and userId shadow the parameters, so the returned
        // model is filled from the response, not from the arguments.
        return res.let { out ->
            val outId = out.id
            // run passes the enum name as this to toEnumType.
            val outTypeFacilitator = out.typeFacilitator.name.run {
                PaymentFacilitatorTypes.toEnumType(this)
            }
            val paymentIntentFacilitatorId = out.paymentIntentFacilitatorId
            val amount = out.amount
            val organizationId = out.organizationId
            val storeId = out.storeId
            val userId = out.userId
            // Throws if the rendered createTime is not an ISO-8601 instant.
            val createTime = Instant.parse(out.createTime.toString())
            val updateTime: Instant? =
                out.updateTime?.let { time -> Instant.parse(time.toString()) }
            val currency = out.currency
            val platformOrigin = out.platformOrigin.name.run {
                PaymentPlatformOriginTypes.toEnumType(this)
            }
            val terminalId = out.terminalId

            // Read from the create response, which predates the relation mutation above; the
            // Stripe intent is null when that response carries no relation.
            val intentFragment = out.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId
                ?.stripePaymentIntent?.stripePaymentIntentFragment

            // No update time is passed to PaymentIntent; only its createTime is parsed.
            val resIntent = intentFragment?.let { fragment ->
                PaymentIntent(
                    id = fragment.id,
                    customerId = fragment.customerId,
                    accountId = fragment.accountId,
                    status = StripePaymentIntentStatus.toEnumType(fragment.status.name),
                    userId = fragment.userId,
                    createTime = Instant.parse(fragment.createTime.toString()),
                    referenceId = fragment.referenceId,
                )
            }

            // Named arguments, so the shadowing locals fill the matching slots.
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
                stripePaymentIntent = resIntent
            )
        }
    }

    /**
     * Each method builds a fresh query and runs it through getGraphileClient, converting generated
     * GraphQL types into the client model types.
     */
    // Payment Card Intents
    // --------------------

    suspend fun getCardIntentById(
        paymentCardIntentId: Int
    ): PaymentCardIntentDB? {
        // Single card intent lookup; the Stripe payment intent is attached when the relation is
        // present and left null otherwise.
        val query = GetPaymentCardIntentByIdQuery(paymentCardIntentId)

        val result = graphileClient.query(query)
            .lanteNixExecute()
            .lanteNixData()

        // Null when the query returns no card intent or fragment.
        return result.paymentFacilitatorCardIntent?.paymentCardIntentFragment?.let {
            // Platform origin is converted through the platformTypeString parameter of toEnumType.
            PaymentCardIntentDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                paymentIntentFacilitatorId = it.paymentIntentFacilitatorId,
                amount = it.amount,
                currency = it.currency,
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformTypeString = it.platformOrigin.name),
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { updf ->
                    Instant.parse(updf.toString())
                },
                terminalId = it.terminalId,
                stripePaymentIntent = it.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId?.stripePaymentIntent?.stripePaymentIntentFragment?.let { pi ->
                    PaymentIntent(
                        id = pi.id,
                        customerId = pi.customerId,
                        accountId = pi.accountId,
                        status = StripePaymentIntentStatus.toEnumType(pi.status.name),
                        userId = pi.userId,
                        createTime = Instant.parse(pi.createTime.toString()),
                        referenceId = pi.referenceId
                    )
                }
            )
        }
    }

    /**
     * Looks up card intents by the facilitator's intent id, passed to the query as its
     * paymentCardIntentFacilitatorId variable. Every matching row is returned; an empty or missing
     * result gives an empty list.
     */
    suspend fun getCardIntentsByFacilitatorIntentId(paymentIntentFacilitatorId: String): List<PaymentCardIntentDB> {
        val query = GetPaymentCardIntentsByPaymentCardFacilitatorIdQuery(
            paymentCardIntentFacilitatorId = paymentIntentFacilitatorId
        )

        val result = graphileClient.query(query).lanteNixExecute().lanteNixData()
        // Null when the connection is missing.
        val nodes = result.paymentFacilitatorCardIntents?.nodes

        // Null and empty node lists both return listOf().
        return if (nodes.isNullOrEmpty()) listOf()
        else nodes.map {
            // Same mapping as getCardIntentById, applied to each node in server order.
            PaymentCardIntentDB(
                id = it.paymentCardIntentFragment.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.paymentCardIntentFragment.typeFacilitator.name),
                paymentIntentFacilitatorId = it.paymentCardIntentFragment.paymentIntentFacilitatorId,
                amount = it.paymentCardIntentFragment.amount,
                currency = it.paymentCardIntentFragment.currency,
                userId = it.paymentCardIntentFragment.userId,
                organizationId = it.paymentCardIntentFragment.organizationId,
                storeId = it.paymentCardIntentFragment.storeId,
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformTypeString = it.paymentCardIntentFragment.platformOrigin.name),
                createTime = Instant.parse(it.paymentCardIntentFragment.createTime.toString()),
                updateTime = it.paymentCardIntentFragment.updateTime?.let { updf ->
                    Instant.parse(updf.toString())
                },
                terminalId = it.paymentCardIntentFragment.terminalId,
                stripePaymentIntent = it.paymentCardIntentFragment.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId?.stripePaymentIntent?.stripePaymentIntentFragment?.let { pi ->
                    PaymentIntent(
                        id = pi.id,
                        customerId = pi.customerId,
                        accountId = pi.accountId,
                        status = StripePaymentIntentStatus.toEnumType(pi.status.name),
                        userId = pi.userId,
                        createTime = Instant.parse(pi.createTime.toString()),
                        referenceId = pi.referenceId
                    )
                }
            )
        }
    }

    // Payments
    // --------

    suspend fun getPaymentByTransactionId(transactionId: String): PaymentDB? {
        // createPayment uses this lookup as its duplicate check before creating a payment with a
        // caller-supplied transaction id.
        val query = GetPaymentByTransactionIdQuery(
            transactionId = transactionId
        )

        // Takes only the first payment with this transaction id and maps it with toPaymentDB,
        // which passes no refund lists; null when none matches.
        val result = graphileClient.query(query).lanteNixExecute().lanteNixData()
            .paymentPayments?.nodes?.firstOrNull()?.paymentPaymentFragment?.let {
                it.toPaymentDB()
            }

        return result
    }

    /**
     * Returns the first reader whose facilitator reader id matches, mapped by the shared
     * toPaymentTerminalReaderDB extension; null when none matches.
     */
    suspend fun getPaymentFacilitatorReaderByReaderFacilitator(
        readerFacilitatorId: String
    ): PaymentTerminalReaderDB? {
        val query = GetPaymentFacilitatorReaderByReaderFacilitatorQuery(readerFacilitatorId)

        // Extra matches after the first are ignored.
        val result = graphileClient.query(query).lanteNixExecute().lanteNixData()
            .paymentFacilitatorTerminalReaders?.nodes?.firstOrNull()?.paymentFacilitatorTerminalReaderFragment?.let {
                it.toPaymentTerminalReaderDB()
            }

        return result
    }

    /**
     * Passes organizationId, storeId, readerId and isDefault to the default-reader mutation and
     * returns Unit, so callers get no model back and must query again to see the result.
     */
    suspend fun updateDefaultReader(
        organizationId: Int,
        storeId: Int,
        readerId: Int,
        isDefault: Boolean
    ) {
        // The generated variables paymentFacilitatorReaderIdorganizationId and
        // paymentFacilitatorReaderIdstoreId receive the organization and store ids;
        // paymentFacilitatorReaderId receives readerId.
        val query = UpdateDefaultPaymentFacilitatorReaderMutation(
            paymentFacilitatorReaderIdorganizationId = organizationId,
            paymentFacilitatorReaderIdstoreId = storeId,
            paymentFacilitatorReaderId = readerId,
            isDefault = isDefault
        )
        // The mutation result is not read; lanteNixExecute is still called so the request is
        // actually sent.
        graphileClient.mutation(query).lanteNixExecute()
    }
}

/**
 * File-private mapper shared by updateCashDrawerById, getCashDrawerById and both drawer list
 * lookups; timestamps are reparsed from text and updateTime stays null when absent.
 */
private fun PaymentCashDrawFragment.toPaymentCashDrawerDB() = PaymentCashDrawerDB(
    id = id,
    active = active,
    enabled = enabled,
    name = name,
    description = description,
    organizationId = organizationId,
    storeId = storeId,
    createTime = Instant.parse(createTime.toString()),
    updateTime = updateTime?.let { Instant.parse(it.toString()) },
)




/**
 * File-private, used by getPaymentByTransactionId. It passes cashTendered = null and no refund
 * lists, and transactionId falls back to an empty string when the payment has none.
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
 * Public mapper from the reader fragment to PaymentTerminalReaderDB, with the Stripe reader
 * attached when its relation is present and null otherwise;
 * getPaymentFacilitatorReaderByReaderFacilitator uses it.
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
    terminalReader = paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { r ->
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
