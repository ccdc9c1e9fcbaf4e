/*
 * Wraps the GraphQL operations for subscriptions, subscription plans, subscription stores and
 * subscription payments in suspend functions that return local model objects. Every public method
 * follows the same path. It first calls getClientWithSecurity to build a per-call ApolloClient
 * carrying the auth headers. It then builds a generated query or mutation, runs it with
 * lanteNixExecute, reads lanteNixData, and copies the generated response types field by field into
 * SubscriptionDB, SubscriptionPlanDB, SubscriptionStoreDB, SubscriptionPaymentDB and
 * PaymentMethodDB. Enums cross the boundary by name, and timestamps are re-parsed as kotlinx
 * Instant values from their string form. The injected base client is the only shared state and is
 * only read, so calls need no particular order. Every list lookup returns null, not an empty list,
 * when the server sends no nodes.
 */
package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.service.graphql.CreateSubscriptionMutation
import com.lantenix.service.graphql.UpdateStatusSubscriptionMutation
import com.lantenix.service.graphql.UpdateSubscriptionMutation
import com.lantenix.service.graphql.type.SubscriptionProviderTypes
import com.lantenix.service.graphql.type.SubscriptionStatusTypes
import com.apollographql.apollo.ApolloClient

import kotlinx.datetime.Instant

import me.tatarka.inject.annotations.Inject
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.service.graphql.GetSubscriptionByIdQuery
import com.lantenix.service.graphql.GetSubscriptionsByPlanIdQuery
import com.lantenix.service.graphql.GetSubscriptionsByProviderTypeQuery
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.CreateSubscriptionStoreMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes as GraphQLPaymentFacilitatorTypes
import com.lantenix.service.graphql.UpdateSubscriptionStoreMutation
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.service.graphql.GetSubscriptionStoreByIdQuery
import kotlinx.datetime.toInstant
import com.lantenix.service.graphql.GetSubscriptionsStoreByOrganizationIdQuery
import com.lantenix.service.graphql.GetSubscriptionStoresByStoreIdQuery
import com.lantenix.service.graphql.GetSubscriptionPlanByIdQuery
import com.lantenix.service.graphql.GetSubscriptionPlansByProviderTypeQuery
import com.lantenix.service.graphql.GetSubscriptionPlansByTypeQuery
import com.lantenix.service.graphql.type.SubscriptionPlanTypes
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.service.graphql.CreateSubscriptionPaymentsMutation
import com.lantenix.service.graphql.type.SubscriptionPaymentPoolStatusTypes
import com.lantenix.service.graphql.UpdateSubscriptionPaymentMutation
import com.lantenix.service.graphql.GetSubscriptionPaymentsByIdQuery
import com.lantenix.service.graphql.GetSubscriptionPaymentsBySubscriptionIdQuery
import com.lantenix.service.graphql.GetTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndFacilitatorAndCreditCardIdQuery
import com.lantenix.service.graphql.GetSubscriptionPaymentsByStatusAndFacilitatorTypeQuery
import com.lantenix.service.graphql.GetSubscriptionStoresByFacilitatorTypeQuery
import com.lantenix.service.graphql.GetSubscriptionsByStatusAndProviderQuery
import com.lantenix.apiclient.base.CLIENT_AUTH_HEADER
import com.lantenix.apiclient.base.SERVER_AUTH_HEADER

/**
 * Constructor-injected through kotlin-inject, so the ApolloClient comes from the dependency graph.
 * Every method treats that client as a template and never sends requests through it directly; each
 * request goes through a client derived by getClientWithSecurity. Outgoing enums go through the
 * generated types' safeValueOf. Incoming enums go through the local enums' valueOf on rawValue,
 * which throws IllegalArgumentException when the server sends a value that has no local constant
 * of the same name.
 */
@Inject
class SubscriptionClient(
    private val graphileClient: ApolloClient
) {

    /**
     * Builds the client used for one request from the injected one, choosing the headers from four
     * optional inputs. Every public method calls this before building its operation. Methods that
     * take no serverSecretKey parameter never add the server header. A method that accepts
     * tokenAuth as nullable can run on the server key alone.
     */
    private fun getClientWithSecurity(
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): ApolloClient {
        // The client auth header is always added. A null tokenAuth sends it with an empty string
        // value rather than leaving it off, so the server sees the header on every request.
        val client = graphileClient.newBuilder().addHttpHeader(CLIENT_AUTH_HEADER, tokenAuth ?: "")
        // The scope headers need plainUser to be exactly true and at least one of the two ids to
        // be set. A null plainUser counts as false. For example, plainUser true with storeId 12
        // and organizationId null adds only a storeId header with the value "12". plainUser false
        // adds neither header, whatever the values hold.
        if (plainUser == true && (securityValuesLanteNixPlain?.storeId != null || securityValuesLanteNixPlain?.organizationId != null)) {
            // Each id is added only when it is non-null and is sent as its toString form. The
            // header names are the literal strings here, not constants like the auth headers.
            securityValuesLanteNixPlain.storeId?.let { client.addHttpHeader("storeId", it.toString()) }
            securityValuesLanteNixPlain.organizationId?.let { client.addHttpHeader("organizationId", it.toString()) }
        }
        // The server key header is independent of plainUser and tokenAuth, so a request can carry
        // the client header, the scope headers and the server header together.
        if (serverSecretKey != null) {
            client.addHttpHeader(SERVER_AUTH_HEADER, serverSecretKey)
        }
        // Each call builds from graphileClient.newBuilder() rather than changing graphileClient.
        // Headers chosen for one request therefore never carry over to the next, even when calls
        // run concurrently.
        return client.build()
    }
    
    /**
     * This creates the subscription at Database
     * returns the internal ID of the newly created subscription
     */
    suspend fun createSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): Int {

        // No serverSecretKey is passed, so this mutation always goes out with the client token
        // and, at most, the plain-user scope headers.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // Status and provider are converted by enum name with safeValueOf, so the local and
        // generated constant names must match. startTime is forced with !!, so a SubscriptionDB
        // without a start time throws NullPointerException here, before any request is sent.
        val mutation =
            CreateSubscriptionMutation(
                planId = subscription.planId,
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                startTime = subscription.startTime!!,
                storeId = subscription.storeId,
                organizationId = subscription.organizationId,
                userId = subscription.userId,
                provider = SubscriptionProviderTypes.safeValueOf(subscription.provider.name)
            )

        // Both the payload and its subscription are forced with !!. A reply missing either throws
        // NullPointerException after the server may already have created the row.
        val subscriptionCreated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .createSubscription!!.subscription!!

        // Only the server-assigned id comes back. Callers needing the server's status, times or
        // plan must fetch them afterwards, for example with findSubscriptionById.
        return subscriptionCreated.id
    }

    /**
     * This updates subscription status at Database.
     * To activate or cancel this function should be used 
     */
    suspend fun updateStatusSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionDB {

        // Uses the same header rules as createSubscription, without a server key.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // Writes the whole argument's string form to standard output on every call, before the
        // request is built.
        println("----update Subscription$subscription")

        // Only status, cancel time and id are sent. The next billing time and plan override in the
        // argument are not changed by this mutation. The id is forced with !!, so an unsaved
        // SubscriptionDB throws before any request.
        val mutation =
            UpdateStatusSubscriptionMutation(
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                requestCancelTime = subscription.cancelTime,
                id = subscription.id!!
            )

        // A reply without the payload or its subscription throws NullPointerException, even though
        // the update may already be stored on the server.
        val subscriptionUpdated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updateSubscription!!.subscription!!

        // The result merges two sources. The reply supplies status, cancelTime and updateTime, and
        // every other field is copied from the argument. plan and payments are not set here.
        // startTime and createTime are re-parsed from their string form, so a null in either
        // becomes the text "null" and Instant.parse throws after the server has applied the
        // change.
        return SubscriptionDB(
            id = subscription.id,
            planId = subscription.planId,
            subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
            provider = subscription.provider,
            startTime = Instant.parse(subscription.startTime.toString()),
            nextBillingTime = subscription.nextBillingTime?.let { Instant.parse(it.toString()) },
            cancelTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
            planOverride = subscription.planOverride,
            status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
            organizationId = subscription.organizationId,
            storeId = subscription.storeId,
            userId = subscription.userId,
            createTime = Instant.parse(subscription.createTime.toString()),
            updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * This updates subscription  at Database.
     * Status, next billing time, plan override and cancel time are sent to the server.
     */
    suspend fun updateSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionDB {
        // This is the one subscription update that forwards serverSecretKey. tokenAuth may be null
        // here, in which case the client header goes out empty and authorisation rests on the
        // server key.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser, serverSecretKey)

        // Sends status, next billing time, cancel time and plan override as they stand on the
        // argument. A null there is passed to the mutation as null, and the shown code does not
        // decide whether the server reads that as clearing the field. id must be set or !! throws
        // before the request.
        val mutation =
            UpdateSubscriptionMutation(
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                requestNextBillingTime = subscription.nextBillingTime,
                requestCancelTime = subscription.cancelTime,
                requestPlanOverride = subscription.planOverride,
                id = subscription.id!!
            )

        // Throws NullPointerException if the reply lacks the payload or its subscription.
        val subscriptionUpdated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updateSubscription!!.subscription!!

        // The reply supplies nextBillingTime, cancelTime, planOverride, status and updateTime, so
        // those reflect what the server stored. Identity, ownership, provider, startTime and
        // createTime come from the argument. As in updateStatusSubscription, a null startTime or
        // createTime makes Instant.parse throw after the mutation succeeded, and plan is left
        // unset.
        return SubscriptionDB(
            id = subscription.id,
            planId = subscription.planId,
            subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
            provider = subscription.provider,
            startTime = Instant.parse(subscription.startTime.toString()),
            nextBillingTime = subscriptionUpdated.nextBillingTime?.let { Instant.parse(it.toString()) },
            cancelTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
            planOverride = subscriptionUpdated.planOverride,
            status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
            organizationId = subscription.organizationId,
            storeId = subscription.storeId,
            userId = subscription.userId,
            createTime = Instant.parse(subscription.createTime.toString()),
            updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Get Subscription By Id
     */
    suspend fun findSubscriptionById(
        id: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser :Boolean? = false
    ): SubscriptionDB? {

        // Named arguments make the default of no server key explicit. A plainUser call without
        // security values adds no scope headers.
        val apolloClient = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser
        )

        // The trailing commas are only syntax. The query takes the single subscription id.
        val call = apolloClient.query(
            GetSubscriptionByIdQuery(
               subscriptionId = id,
            ) ,
        )
        // lanteNixExecute runs before any field is read, so how a failed request surfaces is
        // decided there, not in this method.
        val res = call.lanteNixExecute()

        val data = res.lanteNixData()

        // A null subscription in the data, such as for an unknown id, yields null. When present,
        // the nested plan is mapped first so that it can be embedded in the result.
        return data.subscription?.let { sub->

            val subscriptionPlanDB = sub.plan?.let { p->
                SubscriptionPlanDB(
                    id = p.id,
                    active = p.active,
                    currency = p.currency,
                    price = p.price,
                    name = p.name,
                    description = p.description,
                    planFacilitatorId = p.planFacilitatorId,
                    provider = SubscriptionProviderType.valueOf(p.provider.rawValue),
                    product = SubscriptionProductType.valueOf(p.product.rawValue),
                    type = SubscriptionPlanType.valueOf(p.type.rawValue),
                    trial = p.trial,
                    trialCurrency = p.trialCurrency,
                    trialPrice = p.trialPrice,
                    trialCycles = p.trialCycles,
                    trialType = p.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                    createTime = Instant.parse(p.createTime.toString()),
                    updateTime = p.updateTime?.let { Instant.parse(it.toString()) },
                )
            }

            // The plan field holds the mapped plan or null. provider and status throw
            // IllegalArgumentException when the server's rawValue has no local constant, and a
            // createTime or startTime string that is not ISO-8601 makes Instant.parse throw.
            SubscriptionDB(
                id = sub.id,
                planId = sub.planId,
                plan = subscriptionPlanDB,
                subscriptionFacilitatorId= sub.subscriptionFacilitatorId,
                provider = SubscriptionProviderType.valueOf(sub.provider.rawValue),
                startTime = Instant.parse(sub.startTime.toString()),
                nextBillingTime = sub.nextBillingTime?.let { Instant.parse(it.toString()) },
                cancelTime = sub.cancelTime?.let { Instant.parse(it.toString()) },
                planOverride = sub.planOverride,
                status = SubscriptionStatus.valueOf(sub.status.rawValue),
                organizationId = sub.organizationId,
                storeId = sub.storeId,
                userId = sub.userId,
                updateTime = sub.updateTime?.let { Instant.parse(it.toString()) },
                createTime = Instant.parse(sub.createTime.toString()),
            )
        }
    }

    /**
     * Get Subscriptions For Plan
     */
     suspend fun findSubscriptionsByPlanId(
        planId: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? ,
        plainUser :Boolean?
    ): List<SubscriptionDB>? {

        // securityValuesLanteNixPlain and plainUser have no defaults in this method, so every
        // caller must pass them, even as null.
        val apolloClient = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser
        )

        // Filters by plan on the server side. The result is not limited to one store or
        // organization beyond what the headers scope.
        val call = apolloClient.query(
            GetSubscriptionsByPlanIdQuery(
               planId = planId,
            ) ,
        )
        val res = call.lanteNixExecute()

        val data = res.lanteNixData()

        // Three cases end the same way. A null list skips the let, and an empty list makes the let
        // yield a value that is discarded; both reach the final return null.
        data.subscriptions?.nodes?.let {

            // The bare null here is only the value of the let block and does not return from the
            // method.
            if(it.isEmpty()){

                null

            } else {

                val nodes = it

                // This return leaves the whole method from inside the let. Nodes are ordered by
                // createTime, newest first, using the natural ordering of the generated createTime
                // type.
                return nodes.sortedByDescending { it.createTime }.map { sub ->

                    val sp = sub.plan?.let { p->
                        SubscriptionPlanDB(
                            id = p.id,
                            active = p.active,
                            currency = p.currency,
                            price = p.price,
                            name = p.name,
                            description = p.description,
                            planFacilitatorId = p.planFacilitatorId,
                            provider = SubscriptionProviderType.valueOf(p.provider.rawValue),
                            product = SubscriptionProductType.valueOf(p.product.rawValue),
                            type = SubscriptionPlanType.valueOf(p.type.rawValue),
                            trial = p.trial,
                            trialCurrency = p.trialCurrency,
                            trialPrice = p.trialPrice,
                            trialCycles = p.trialCycles,
                            trialType = p.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            createTime = Instant.parse(p.createTime.toString()),
                            updateTime = p.updateTime?.let { Instant.parse(it.toString()) },
                        )
                    }

                    //map to db entities
                    SubscriptionDB(
                        id = sub.id,
                        planId = sub.planId,
                        plan = sp,
                        subscriptionFacilitatorId= sub.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(sub.provider.rawValue),
                        startTime = Instant.parse(sub.startTime.toString()),
                        nextBillingTime = sub.nextBillingTime?.let { Instant.parse(it.toString()) },
                        cancelTime = sub.cancelTime?.let { Instant.parse(it.toString()) },
                        planOverride = sub.planOverride,
                        status = SubscriptionStatus.valueOf(sub.status.rawValue),
                        organizationId = sub.organizationId,
                        storeId = sub.storeId,
                        userId = sub.userId,
                        updateTime = sub.updateTime?.let { Instant.parse(it.toString()) },
                        createTime = Instant.parse(sub.createTime.toString()),
                    )
                }
            }
        }
        // Reached when the server sent no subscriptions list, no nodes, or an empty node list.
        return null
    }


    // Returns null when the query yields no subscriptions.
    suspend fun findSubscriptionsByFacilitatorType(
        type: SubscriptionProviderType,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
    ): List<SubscriptionDB>? {
        // Header rules as in getClientWithSecurity, without a server key.
        val clientAd = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain,plainUser)
        // This query converts the provider with the generated enum's valueOf rather than
        // safeValueOf. A local provider name missing from the generated enum therefore throws
        // IllegalArgumentException before the request is sent.
        val call = clientAd.query(
            GetSubscriptionsByProviderTypeQuery(
                SubscriptionProviderTypes.valueOf(
                    type.name
                )
            )
        )
        // The let returns either the mapped list or null, so a missing list and an empty one both
        // give null.
        return call.lanteNixExecute().lanteNixData().subscriptions?.nodes?.let { nodes ->
            if (nodes.isNotEmpty()) {
                // The lambda parameter named plan is a subscription node. Sorting is by the
                // subscription's createTime, newest first.
                nodes.sortedByDescending { plan ->
                    plan.createTime
                }.map {
                    // Builds the nested plan inline when present. The mapping rules and failure
                    // cases match findSubscriptionById.
                    SubscriptionDB(
                        id = it.id,
                        planId = it.planId,
                        plan = it.plan?.let { plan ->
                            SubscriptionPlanDB(
                                id = plan.id,
                                active = plan.active,
                                currency = plan.currency,
                                price = plan.price,
                                name = plan.name,
                                description = plan.description,
                                planFacilitatorId = plan.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                                product = SubscriptionProductType.valueOf(plan.product.rawValue),
                                type = SubscriptionPlanType.valueOf(plan.type.rawValue),
                                trial = plan.trial,
                                trialCurrency = plan.trialCurrency,
                                trialPrice = plan.trialPrice,
                                trialCycles = plan.trialCycles,
                                trialType = plan.trialType?.rawValue?.let { type -> SubscriptionPlanType.valueOf(type) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                            )
                        },
                        subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                        startTime = Instant.parse(it.startTime.toString()),
                        nextBillingTime = it.nextBillingTime?.let { timeToParse ->
                            Instant.parse(
                                timeToParse.toString()
                            )
                        },
                        cancelTime = it.cancelTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                        planOverride = it.planOverride,
                        status = SubscriptionStatus.valueOf(it.status.rawValue),
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                    )
                }
            } else {
                // An empty node list is reported as null, so callers cannot tell it apart from a
                // missing list.
                null
            }
        }
    }


    // Creates a subscription store on the server and maps the returned graphql data into the local models.
    suspend fun createSubscriptionStore(
        subscriptionStore: SubscriptionStoreDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB?{
        // No server key is accepted here, so creating a store always depends on the client token
        // and the scope headers.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // lanteNixExecute runs the mutation, and lanteNixData then reads the response data; both
        // sit outside the let, so the nullable chain only handles missing fields, not the request
        // itself.
        val response = client.mutation(
            CreateSubscriptionStoreMutation(
                paymentFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
                subscriptionId = subscriptionStore.subscriptionId,
                subscriptionFacilitator = GraphQLPaymentFacilitatorTypes.safeValueOf(subscriptionStore.facilitator.name),
                storeId = subscriptionStore.storeId,
                organizationId = subscriptionStore.organizationId,
                paymentCreditCardId = subscriptionStore.paymentCreditCardId,
                userId = subscriptionStore.userId
            )
        ).lanteNixExecute()

        // A reply without the payload or its subscriptionStore yields null rather than throwing,
        // unlike createSubscription.
        return response.lanteNixData().createSubscriptionStore?.subscriptionStore?.let {
            // Every field comes from the reply, including the nested subscription and plan when
            // the server returns them. The credit card is not mapped here, so paymentCreditCard
            // stays unset in this result even when paymentCreditCardId is filled.
            SubscriptionStoreDB(
                id = it.id,
                subscriptionId = it.subscriptionId,
                subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                paymentCreditCardId = it.paymentCreditCardId,
                facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue),
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                subscription = it.subscription?.let { subscription ->
                    SubscriptionDB(
                        id = subscription.id,
                        planId = subscription.planId,
                        plan = subscription.plan?.let { plan ->
                            SubscriptionPlanDB(
                                id = plan.id,
                                active = plan.active,
                                currency = plan.currency,
                                price = plan.price,
                                name = plan.name,
                                description = plan.description,
                                planFacilitatorId = plan.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                                product = SubscriptionProductType.valueOf(plan.product.rawValue),
                                type = SubscriptionPlanType.valueOf(plan.type.rawValue),
                                trial = plan.trial,
                                trialCurrency = plan.trialCurrency,
                                trialPrice = plan.trialPrice,
                                trialCycles = plan.trialCycles,
                                trialType = plan.trialType?.let { type -> SubscriptionPlanType.valueOf(type.rawValue) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { time -> Instant.parse(time.toString()) }
                            )
                        },
                        subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscription.provider.rawValue),
                        startTime = Instant.parse(subscription.startTime.toString()),
                        nextBillingTime = subscription.nextBillingTime?.let { time -> Instant.parse(time.toString()) },
                        cancelTime = subscription.cancelTime?.let { time -> Instant.parse(time.toString()) },
                        planOverride = subscription.planOverride,
                        status = SubscriptionStatus.valueOf(subscription.status.rawValue),
                        organizationId = subscription.organizationId,
                        storeId = subscription.storeId,
                        userId = subscription.userId,
                        createTime = Instant.parse(subscription.createTime.toString()),
                        updateTime = subscription.updateTime?.let { time -> Instant.parse(time.toString()) }
                    )
                }
            )
        }
    }

    /**
     * Only the store id and card id are sent in the mutation. The reply's subscriptionStore supplies
     * only paymentCreditCardId and updateTime to the result, and every other field, including the
     * nested subscription and plan, is copied from the argument. A null reply at any level yields null
     * rather than an exception. subscriptionStore.id must be non-null or the call throws before any
     * request is made. Each timestamp is rebuilt with Instant.parse(x.toString()), so a value whose
     * string form is not ISO-8601 throws during the copy, after the mutation has already succeeded on
     * the server. Nullable times (updateTime, nextBillingTime, cancelTime) stay null, while createTime
     * and startTime are parsed even when null and would then throw. securityValuesLanteNixPlain and
     * plainUser are only forwarded to getClientWithSecurity to pick the client.
     */

    /**
     * Update a Subscription Store information.
     */
    suspend fun updateSubscriptionStore(
        subscriptionStore: SubscriptionStoreDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB? = getClientWithSecurity(
        tokenAuth,
        securityValuesLanteNixPlain,
        plainUser,
    ).mutation(
        UpdateSubscriptionStoreMutation(
            subscriptionStore.id!!,
            subscriptionStore.paymentCreditCardId
        )
    ).lanteNixExecute().lanteNixData().updateSubscriptionStore?.subscriptionStore?.let {
        // Rebuild the store from the local one, taking the card and update time from the reply
        SubscriptionStoreDB(
            id = subscriptionStore.id,
            subscriptionFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
            subscriptionId = subscriptionStore.subscriptionId,
            paymentCreditCardId = it.paymentCreditCardId,
            facilitator = subscriptionStore.facilitator,
            organizationId = subscriptionStore.organizationId,
            storeId = subscriptionStore.storeId,
            userId = subscriptionStore.userId,
            updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
            createTime = Instant.parse(subscriptionStore.createTime.toString()),
            subscription = subscriptionStore.subscription?.let { subscription ->
                SubscriptionDB(
                    id = subscription.id,
                    planId = subscription.planId,
                    plan = subscription.plan?.let { plan ->
                        SubscriptionPlanDB(
                            plan.id,
                            plan.active,
                            plan.currency,
                            plan.price,
                            plan.name,
                            plan.description,
                            plan.planFacilitatorId,
                            plan.provider,
                            plan.product,
                            plan.type,
                            plan.trial,
                            plan.trialCurrency,
                            plan.trialPrice,
                            plan.trialCycles,
                            plan.trialType,
                            Instant.parse(plan.createTime.toString()),
                            plan.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                        )
                    },
                    subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
                    provider = subscription.provider,
                    startTime = Instant.parse(subscription.startTime.toString()),
                    nextBillingTime = subscription.nextBillingTime?.let { it1 -> Instant.parse(it1.toString()) },
                    cancelTime = subscription.cancelTime?.let { it1 -> Instant.parse(it1.toString()) },
                    planOverride = subscription.planOverride,
                    status = subscription.status,
                    organizationId = subscription.organizationId,
                    storeId = subscription.storeId,
                    userId = subscription.userId,
                    updateTime = subscription.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                    createTime = Instant.parse(subscription.createTime.toString()),
                )
            }
        )
    }

    // findSubscriptionStoreById loads one subscription store by id and maps its nested
    // subscription, plan and credit card records into the local database models.

    /**
     * plainUser defaults to false and securityValuesLanteNixPlain to null; both are passed
     * unchanged to getClientWithSecurity along with tokenAuth, so callers that omit them get that
     * function's behaviour for a false flag and no security values.
     */
    suspend fun findSubscriptionStoreById(
        id: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB? {
        // Header rules as in getClientWithSecurity, without a server key.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        // The query takes only the store id. Scope beyond that comes from the headers chosen
        // above.
        val query = GetSubscriptionStoreByIdQuery(
            id = id
        )
        // lanteNixExecute runs the query inside this suspend call, and lanteNixData reads the
        // data block from the response; a failed request or empty data is handled by those helpers
        // before any mapping starts.
        val response = client.query(query).lanteNixExecute()
        // A missing store yields null below. The response object is only read from here on.
        val result = response.lanteNixData().subscriptionStore
        // Unlike the create and update paths, this mapping also fills paymentCreditCard from the
        // nested card, when the server returns one. toInstant on a string parses ISO-8601 the same
        // way as Instant.parse and throws on any other format.
        return result?.let { subscriptionStore ->
            SubscriptionStoreDB(
                id = subscriptionStore.id,
                subscriptionId = subscriptionStore.subscriptionId,
                subscriptionFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
                paymentCreditCardId = subscriptionStore.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(subscriptionStore.facilitator.rawValue),
                organizationId = subscriptionStore.organizationId,
                storeId = subscriptionStore.storeId,
                userId = subscriptionStore.userId,
                updateTime = subscriptionStore.updateTime?.toString()?.toInstant(),
                createTime = subscriptionStore.createTime.toString().toInstant(),
                subscription = subscriptionStore.subscription?.let { subscriptionItem ->
                    SubscriptionDB(
                        id = subscriptionItem.id,
                        planId = subscriptionItem.planId,
                        plan = subscriptionItem.plan?.let { subscriptionPlanItem ->
                            SubscriptionPlanDB(
                                id = subscriptionPlanItem.id,
                                active = subscriptionPlanItem.active,
                                currency = subscriptionPlanItem.currency,
                                price = subscriptionPlanItem.price,
                                name = subscriptionPlanItem.name,
                                description = subscriptionPlanItem.description,
                                planFacilitatorId = subscriptionPlanItem.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(subscriptionPlanItem.provider.rawValue),
                                product = SubscriptionProductType.valueOf(subscriptionPlanItem.product.rawValue),
                                type = SubscriptionPlanType.valueOf(subscriptionPlanItem.type.rawValue),
                                trial = subscriptionPlanItem.trial,
                                trialCurrency = subscriptionPlanItem.trialCurrency,
                                trialPrice = subscriptionPlanItem.trialPrice,
                                trialCycles = subscriptionPlanItem.trialCycles,
                                trialType = subscriptionPlanItem.trialType?.let { itemInner ->
                                    SubscriptionPlanType.valueOf(itemInner.rawValue)
                                },
                                createTime = subscriptionPlanItem.createTime.toString().toInstant(),
                                updateTime = subscriptionPlanItem.updateTime?.toString()?.toInstant()
                            )
                        },
                        subscriptionFacilitatorId = subscriptionItem.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscriptionItem.provider.rawValue),
                        startTime = subscriptionItem.startTime.toString().toInstant(),
                        nextBillingTime = subscriptionItem.nextBillingTime?.toString()?.toInstant(),
                        cancelTime = subscriptionItem.cancelTime?.toString()?.toInstant(),
                        planOverride = subscriptionItem.planOverride,
                        status = SubscriptionStatus.valueOf(subscriptionItem.status.rawValue),
                        organizationId = subscriptionItem.organizationId,
                        storeId = subscriptionItem.storeId,
                        userId = subscriptionItem.userId,
                        updateTime = subscriptionItem.updateTime?.toString()?.toInstant(),
                        createTime = subscriptionItem.createTime.toString().toInstant()
                    )
                },
                paymentCreditCard = subscriptionStore.paymentCreditCard?.let { paymentCreditCardItem ->
                    PaymentMethodDB(
                        id = paymentCreditCardItem.id,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(
                            paymentCreditCardItem.typeFacilitator.rawValue
                        ),
                        paymentMethodFacilitatorId = paymentCreditCardItem.paymentMethodFacilitatorId,
                        cardBrand = PaymentPaymentMethodBrandTypes.valueOf(paymentCreditCardItem.cardBrand.rawValue),
                        lastFour = paymentCreditCardItem.lastFour,
                        expirationMonth = paymentCreditCardItem.expirationMonth,
                        expirationYear = paymentCreditCardItem.expirationYear,
                        organizationId = paymentCreditCardItem.organizationId,
                        storeId = paymentCreditCardItem.storeId,
                        userId = paymentCreditCardItem.userId,
                        createTime = paymentCreditCardItem.createTime.toString().toInstant(),
                        updateTime = paymentCreditCardItem.updateTime?.toString()?.toInstant()
                    )
                }
            )
        }
    }

    /**
     * Returns every store of one organization, newest first by createTime, or null when there are
     * none. Each store carries its subscription and plan when the server includes them; the credit
     * card is not mapped here.
     */
    suspend fun findSubscriptionStoresByOrganizationId(
        organizationId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<SubscriptionStoreDB>? {
        // Positional arguments fill tokenAuth, security values and plainUser. serverSecretKey
        // keeps its null default.
        val client = getClientWithSecurity(
            tokenAuth,
            securityValuesLanteNixPlain,
            plainUser
        )

        // Filters by the organization id given as a string, independent of any organizationId
        // scope header.
        val res = client.query(GetSubscriptionsStoreByOrganizationIdQuery(organizationId = organizationId)).lanteNixExecute()

        // Returns null when there are no stores; otherwise sorted newest first and mapped to the model
        return res.lanteNixData().subscriptionStores?.nodes?.takeIf { it.isNotEmpty() }?.sortedByDescending { it.createTime }?.map {
            // A rawValue without a local constant throws IllegalArgumentException, and a timestamp
            // that is not ISO-8601 makes Instant.parse throw. One bad node therefore fails the
            // whole call rather than being skipped.
            SubscriptionStoreDB(
                id = it.id,
                subscriptionId = it.subscriptionId,
                subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                paymentCreditCardId = it.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue),
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                createTime = Instant.parse(it.createTime.toString()),
                subscription = it.subscription?.let { subscription ->
                    SubscriptionDB(
                        id = subscription.id,
                        planId = subscription.planId,
                        plan = subscription.plan?.let { plan ->
                            SubscriptionPlanDB(
                                id = plan.id,
                                active = plan.active,
                                currency = plan.currency,
                                price = plan.price,
                                name = plan.name,
                                description = plan.description,
                                planFacilitatorId = plan.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                                product = SubscriptionProductType.valueOf(plan.product.rawValue),
                                type = SubscriptionPlanType.valueOf(plan.type.rawValue),
                                trial = plan.trial,
                                trialCurrency = plan.trialCurrency,
                                trialPrice = plan.trialPrice,
                                trialCycles = plan.trialCycles,
                                trialType = plan.trialType?.let { trialType -> SubscriptionPlanType.valueOf(trialType.rawValue) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { time -> Instant.parse(time.toString()) },
                            )
                        },
                        subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscription.provider.rawValue),
                        startTime = Instant.parse(subscription.startTime.toString()),
                        nextBillingTime = subscription.nextBillingTime?.let { time -> Instant.parse(time.toString()) },
                        cancelTime = subscription.cancelTime?.let { time -> Instant.parse(time.toString()) },
                        planOverride = subscription.planOverride,
                        status = SubscriptionStatus.valueOf(subscription.status.rawValue),
                        organizationId = subscription.organizationId,
                        storeId = subscription.storeId,
                        userId = subscription.userId,
                        updateTime = subscription.updateTime?.let { time -> Instant.parse(time.toString()) },
                        createTime = Instant.parse(subscription.createTime.toString()),
                    )
                },
            )
        }
    }

    /**
     * Despite the plural query, this returns a single store: the newest by createTime among those
     * the server lists for storeId, or null when there are none. Unlike the organization lookup,
     * it maps the credit card too, and it accepts a server key, so it can run without a client
     * token.
     */
    suspend fun findSubscriptionStoresByStoreId(
        storeId: String,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionStoreDB? {
        // All four header inputs are forwarded, so a server-side caller can pass only
        // serverSecretKey.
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
        // Reading the data happens only after the call has completed.
        val data = qReponse.lanteNixData()
        // Despite its name, this holds the unsorted nodes. Sorting happens only in the else
        // branch.
        val nodeSort = data.subscriptionStores?.nodes
        // isNullOrEmpty covers both a missing list and an empty one, which also lets the compiler
        // treat nodeSort as non-null in the else branch.
        return if (nodeSort.isNullOrEmpty()) {
            null
        }
        else {
            // Sorted descending; the first node is used
            val node = nodeSort.sortedByDescending { it.createTime }[0]
            // Builds the result from that single node, mapping the subscription, plan and card
            // when present.
            SubscriptionStoreDB(
                id = node.id,
                subscriptionId = node.subscriptionId,
                subscriptionFacilitatorId = node.subscriptionFacilitatorId,
                paymentCreditCardId = node.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(node.facilitator.rawValue),
                organizationId = node.organizationId,
                storeId = node.storeId,
                userId = node.userId,
                updateTime = node.updateTime?.let { Instant.parse(it.toString()) },
                createTime = Instant.parse(node.createTime.toString()),
                subscription = node.subscription?.let {
                    // The shadowed name it refers to the subscription node here.
                    SubscriptionDB(
                        id = it.id,
                        planId = it.planId,
                        plan = it.plan?.let {
                            // Here it is the plan node; the outer subscription's it is shadowed
                            // until this lambda ends.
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
                    // The card is mapped only when present.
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


    /**
     * plainUser and securityValuesLanteNixPlain only pass through to getClientWithSecurity; this
     * method adds no rules of its own for them.
     */
    suspend fun getSubscriptionPlanById(planId: Int, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): SubscriptionPlanDB? {
        // Header rules as in getClientWithSecurity, without a server key.
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        // The parentheses only group the query call before lanteNixExecute.
        val res = (
            apolloClient.query(GetSubscriptionPlanByIdQuery(id = planId))
        ).lanteNixExecute()
        // An unknown plan id yields null.
        return res.lanteNixData().subscriptionPlan?.let {
            // Fields are given by name in a different order from the other plan mappings, which is
            // harmless because every argument is named.
            SubscriptionPlanDB(
                id = it.id,
                active = it.active,
                currency = it.currency,
                description = it.description,
                provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                name = it.name,
                planFacilitatorId = it.planFacilitatorId,
                price = it.price,
                product = SubscriptionProductType.valueOf(it.product.rawValue),
                trial = it.trial,
                trialCurrency = it.trialCurrency,
                trialCycles = it.trialCycles,
                trialPrice = it.trialPrice,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                type = SubscriptionPlanType.valueOf(it.type.rawValue)
            )
        }
    }

    /**
     * Lists plans for one provider, most expensive first, or null when there are none. The
     * provider is converted with safeValueOf, so an unmatched local name is sent as the generated
     * unknown value rather than throwing here.
     */
    suspend fun getSubscriptionPlanByProviderType(providerType: SubscriptionProviderType, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): List<SubscriptionPlanDB>? {
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        // Uses the same grouping as getSubscriptionPlanById.
        val res = (
            apolloClient.query(GetSubscriptionPlansByProviderTypeQuery(providerType = SubscriptionProviderTypes.safeValueOf(providerType.name)))
        ).lanteNixExecute()
        // A missing list skips the let and gives null; the branch below handles the empty case.
        return res.lanteNixData().subscriptionPlans?.nodes?.let {
            if(it.isNotEmpty()) {
                // Sorted by price descending, unlike the subscription lists, which sort by
                // createTime. For example, plans priced 5 and 20 come back as 20 then 5. Equal
                // prices keep the server's order, because the sort is stable.
                it.sortedByDescending { it.price }
                    .map {
                        // Plan fields map the same way as in getSubscriptionPlanById, so the same
                        // IllegalArgumentException and parse failures apply per node.
                        SubscriptionPlanDB(
                            id = it.id,
                            active = it.active,
                            currency = it.currency,
                            description = it.description,
                            provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                            name = it.name,
                            planFacilitatorId = it.planFacilitatorId,
                            price = it.price,
                            product = SubscriptionProductType.valueOf(it.product.rawValue),
                            trial = it.trial,
                            trialCurrency = it.trialCurrency,
                            trialCycles = it.trialCycles,
                            trialPrice = it.trialPrice,
                            createTime = Instant.parse(it.createTime.toString()),
                            updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                            trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            type = SubscriptionPlanType.valueOf(it.type.rawValue)
                        )
                    }
            }
            else {
                // An empty list becomes null, matching the missing-list case.
                null
            }
        }
    }

    /**
     * The same as getSubscriptionPlanByProviderType, but filtered by plan type, with the type
     * converted by name through safeValueOf.
     */
    suspend fun getSubscriptionPlanByType(type: SubscriptionPlanType, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): List<SubscriptionPlanDB>? {
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = (
            apolloClient.query(GetSubscriptionPlansByTypeQuery(type = SubscriptionPlanTypes.safeValueOf(type.name)))
        ).lanteNixExecute()
        return res.lanteNixData().subscriptionPlans?.nodes?.let {
            if(it.isNotEmpty()) {
                // Ordering is again by price, highest first.
                it.sortedByDescending { it.price }
                    .map {
                        SubscriptionPlanDB(
                            id = it.id,
                            active = it.active,
                            currency = it.currency,
                            description = it.description,
                            provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                            name = it.name,
                            planFacilitatorId = it.planFacilitatorId,
                            price = it.price,
                            product = SubscriptionProductType.valueOf(it.product.rawValue),
                            trial = it.trial,
                            trialCurrency = it.trialCurrency,
                            trialCycles = it.trialCycles,
                            trialPrice = it.trialPrice,
                            createTime = Instant.parse(it.createTime.toString()),
                            updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                            trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            type = SubscriptionPlanType.valueOf(it.type.rawValue)
                        )
                    }
            }
            else {
                // An empty list gives null.
                null
            }
        }
    }


    // Creates a subscription payment through a GraphQL mutation and maps the reply back
    // into a SubscriptionPaymentDB; returns null when the reply holds no payment.
    suspend fun createSubscriptionPayment(
        subscriptionPayment: SubscriptionPaymentDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null,
    ): SubscriptionPaymentDB?{
        // tokenAuth is named and the rest are positional in declaration order, so reordering
        // getClientWithSecurity's parameters would silently misroute the values. serverSecretKey
        // lets billing jobs run without a user token.
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain,
            plainUser,
            serverSecretKey
        )
        // The payment's store and organization are sent as storeUid and organizationUid.
        // facilitator and status are converted by name through safeValueOf. The payment id and
        // attempt in the argument are not sent, so the server assigns them.
        val call =
            client.mutation(
                CreateSubscriptionPaymentsMutation(
                    facilitator = GraphQLPaymentFacilitatorTypes.safeValueOf(subscriptionPayment.facilitator.name),
                    subscriptionFacilitatorId = subscriptionPayment.subscriptionFacilitatorId,
                    subscriptionId = subscriptionPayment.subscriptionId,
                    storeUid = subscriptionPayment.storeId,
                    organizationUid = subscriptionPayment.organizationId,
                    paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId,
                    status = SubscriptionPaymentPoolStatusTypes.safeValueOf(subscriptionPayment.status.name),
                    paymentCreditCardId = subscriptionPayment.paymentCreditCardId
                )
            )
        // The response is kept so that its data can be read directly below.
        val res = call.lanteNixExecute()
        // Reads data with safe calls instead of lanteNixData, so a missing data block or payload
        // yields null at this point rather than going through that helper.
        val subscriptionData = res.data?.createSubscriptionPayment?.subscriptionPayment
        // The result is built only from the reply. The paymentMethod and subscription fields are
        // not mapped, so they stay unset even when paymentCreditCardId was sent.
        return subscriptionData?.let { payment ->
            SubscriptionPaymentDB(
                id = payment.id,
                subscriptionId = payment.subscriptionId,
                facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(payment.facilitator.rawValue),
                subscriptionFacilitatorId = payment.subscriptionFacilitatorId,
                paymentFacilitatorId = payment.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(payment.status.rawValue),
                attempt = payment.attempt,
                organizationId = payment.organizationId,
                storeId = payment.storeId,
                createTime = Instant.parse(payment.createTime.toString()),
                updateTime = payment.updateTime?.let{ Instant.parse(it.toString()) }
            )
        }
    }


    /**
     * Sends the subscription payment update to the server and maps the returned data back into
     * local database models. Returns null when the server returns no payment.
     */
    suspend fun updateSubscriptionPayment(
        subscriptionPayment: SubscriptionPaymentDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionPaymentDB? {

        // All four header inputs are forwarded, as in createSubscriptionPayment.
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )

        // The payment must already be saved: a null id throws NullPointerException before any
        // request.
        val id = subscriptionPayment.id!!

        // Only these three values and the id are sent. Every other field of the argument is
        // ignored by this mutation.
        val paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId
        // The status is converted by name with safeValueOf, so the local and generated names must
        // match for the intended status to reach the server.
        val status = SubscriptionPaymentPoolStatusTypes.safeValueOf(subscriptionPayment.status.name)
        val attempt = subscriptionPayment.attempt

        // The mutation's arguments are positional: id, status, payment facilitator id, attempt.
        // Their order must match the generated constructor.
        val response = client.mutation(
            UpdateSubscriptionPaymentMutation(
                id,
                status,
                paymentFacilitatorId,
                attempt
            )
        ).lanteNixExecute()

        // A missing payload or payment gives null, which the branch below returns unchanged.
        val subscriptionPaymentUpdated = response.lanteNixData().updateSubscriptionPayment?.subscriptionPayment
        // A null here means the server returned no payment, not that nothing changed. The mutation
        // may still have been applied.
        if (subscriptionPaymentUpdated != null) {
            // Every field comes from the reply, including the nested card and the subscription
            // with its plan. This is richer than createSubscriptionPayment's result, which leaves
            // both unset.
            val newSubscriptionPayment = SubscriptionPaymentDB(
                id = subscriptionPaymentUpdated.id,
                createTime = Instant.parse(subscriptionPaymentUpdated.createTime.toString()),
                updateTime = subscriptionPaymentUpdated.updateTime?.let { Instant.parse(it.toString()) },
                subscriptionId = subscriptionPaymentUpdated.subscriptionId,
                facilitator = PaymentFacilitatorTypes.valueOf(subscriptionPaymentUpdated.facilitator.rawValue),
                subscriptionFacilitatorId = subscriptionPaymentUpdated.subscriptionFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(subscriptionPaymentUpdated.status.rawValue),
                storeId = subscriptionPaymentUpdated.storeId,
                attempt = subscriptionPaymentUpdated.attempt,
                organizationId = subscriptionPaymentUpdated.organizationId,
                paymentFacilitatorId = subscriptionPaymentUpdated.paymentFacilitatorId,
                paymentMethod = subscriptionPaymentUpdated.paymentCreditCard?.let {paymentCreditCardUpdated ->
                    PaymentMethodDB(
                        id = paymentCreditCardUpdated.id,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(paymentCreditCardUpdated.typeFacilitator.rawValue),
                        paymentMethodFacilitatorId = paymentCreditCardUpdated.paymentMethodFacilitatorId,
                        cardBrand = PaymentPaymentMethodBrandTypes.valueOf(paymentCreditCardUpdated.cardBrand.rawValue),
                        lastFour = paymentCreditCardUpdated.lastFour,
                        expirationMonth = paymentCreditCardUpdated.expirationMonth,
                        expirationYear = paymentCreditCardUpdated.expirationYear,
                        organizationId = paymentCreditCardUpdated.organizationId,
                        storeId = paymentCreditCardUpdated.storeId,
                        userId = paymentCreditCardUpdated.userId,
                        createTime = Instant.parse(paymentCreditCardUpdated.createTime.toString()),
                        updateTime = paymentCreditCardUpdated.updateTime?.let { Instant.parse(it.toString()) }
                    )
                },
                subscription = subscriptionPaymentUpdated.subscription?.let {subscriptionUpdated ->
                    SubscriptionDB(
                        id = subscriptionUpdated.id,
                        planId = subscriptionUpdated.planId,
                        plan = subscriptionUpdated.plan?.let { planUpdated ->
                            SubscriptionPlanDB(
                                id = planUpdated.id,
                                active = planUpdated.active,
                                currency = planUpdated.currency,
                                price = planUpdated.price,
                                name = planUpdated.name,
                                description = planUpdated.description,
                                planFacilitatorId = planUpdated.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(planUpdated.provider.rawValue),
                                product = SubscriptionProductType.valueOf(planUpdated.product.rawValue),
                                type = SubscriptionPlanType.valueOf(planUpdated.type.rawValue),
                                trial = planUpdated.trial,
                                trialCurrency = planUpdated.trialCurrency,
                                trialPrice = planUpdated.trialPrice,
                                trialCycles = planUpdated.trialCycles,
                                trialType = planUpdated.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                                createTime = Instant.parse(planUpdated.createTime.toString()),
                                updateTime = planUpdated.updateTime?.let { Instant.parse(it.toString()) }
                            )
                        },
                        subscriptionFacilitatorId = subscriptionUpdated.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscriptionUpdated.provider.rawValue),
                        startTime = Instant.parse(subscriptionUpdated.startTime.toString()),
                        nextBillingTime = subscriptionUpdated.nextBillingTime?.let { Instant.parse(it.toString()) },
                        cancelTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
                        planOverride = subscriptionUpdated.planOverride,
                        status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
                        organizationId = subscriptionUpdated.organizationId,
                        storeId = subscriptionUpdated.storeId,
                        userId = subscriptionUpdated.userId,
                        updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) },
                        createTime = Instant.parse(subscriptionUpdated.createTime.toString()),
                    )
                }
            )

            // Returns the reply's view, not the argument, so fields the server changed are
            // reflected.
            return newSubscriptionPayment
        } else {
            // Reached only when the reply had no payment.
            return null
        }

    }

    /**
     * Lists one subscription's payments, newest first, or null when there are none. Each entry
     * carries only the payment's own fields; card and subscription are not mapped.
     */
    suspend fun getSubscriptionPaymentsBySubscriptionId(
        subscriptionId: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<SubscriptionPaymentDB>? {

        // Header rules as in getClientWithSecurity, without a server key.
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // Named query parameter; the filter is applied on the server.
        val call = apolloClient.query(
            query = GetSubscriptionPaymentsBySubscriptionIdQuery(
                subscriptionId = subscriptionId
            )
        )

        // Keeps the connection object so that its nodes can be checked for null and emptiness
        // together.
        val res = call.lanteNixExecute().lanteNixData().subscriptionPayments

        // isNullOrEmpty on res?.nodes covers a null connection, null nodes and an empty list.
        if (res?.nodes.isNullOrEmpty()) {
            // An empty or missing list is reported as null.
            return null
        }
        // Payments are returned in descending order.
        val mList = res?.nodes!!.sortedByDescending { it.createTime }

        // mList is never null at this point, so the safe call always maps. Leading arguments are
        // positional (id, subscriptionId, facilitator, subscriptionFacilitatorId,
        // paymentFacilitatorId) and must keep the constructor's order.
        val lst = mList?.map { mSub ->

            SubscriptionPaymentDB(mSub.id, mSub.subscriptionId,
                PaymentFacilitatorTypes.valueOf(mSub.facilitator.rawValue),
                mSub.subscriptionFacilitatorId,
                mSub.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(mSub.status.rawValue),
                attempt = mSub.attempt,
                organizationId = mSub.organizationId,
                storeId = mSub.storeId,
                createTime = Instant.parse(mSub.createTime.toString()),
                updateTime = if (mSub.updateTime == null) null else Instant.parse(mSub.updateTime.toString())
            )
        }
        // lst holds one SubscriptionPaymentDB per node, in the sorted order.
        return lst
    }

    /**
     * Returns the server's totalCount of payments matching store, subscription, facilitator and
     * card. Despite the name, the filter uses paymentCreditCardId rather than a payment
     * facilitator id.
     */
    suspend fun getTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndPaymentFacilitatorId(
        subscriptionId: Int,
        facilitator: PaymentFacilitatorTypes,
        paymentCreditCardId: Int,
        storeId: String,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): Int {
        // Accepts a server key, so background billing checks can count payments without a user
        // token.
        val apolloClient = getClientWithSecurity(tokenAuth = tokenAuth, securityValuesLanteNixPlain = securityValuesLanteNixPlain, plainUser = plainUser, serverSecretKey = serverSecretKey)

        // The facilitator is converted by name through the generated enum's safeValueOf. This
        // fully qualified type is the same one imported above under the alias
        // GraphQLPaymentFacilitatorTypes.
        val call = apolloClient.query(
            GetTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndFacilitatorAndCreditCardIdQuery(
                storeId = storeId,
                subscriptionId = subscriptionId,
                facilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(facilitator.name),
                paymentCreditCardId = paymentCreditCardId
            )
        )

        // The request completes before the count is read.
        val res = call.lanteNixExecute()

        // totalCount is forced with !!, so a reply without the subscriptionPayments connection
        // throws NullPointerException. A count of zero is returned as 0, not null.
        return res.lanteNixData().subscriptionPayments?.totalCount!!
    }

    /**
     * Loads one payment by id, or null when the server has none. Only the payment's own fields are
     * mapped.
     */
    suspend fun getSubscriptionPaymentById(id: Int, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): SubscriptionPaymentDB? {

        // Header rules as in getClientWithSecurity, without a server key.
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // The generated query name is plural, but it takes a single id.
        val call = apolloClient.query(
            query = GetSubscriptionPaymentsByIdQuery(
                id = id
            )
        )

        // Keeps the data block so that the single payment can be read from it.
        val res = call.lanteNixExecute().lanteNixData()
        // A null here means no payment exists for the id under the current headers.
        val mSub = res.subscriptionPayment

        // The branch lets the compiler treat mSub as non-null when mapping.
        if (mSub != null) {
            // Positional arguments come first, as in getSubscriptionPaymentsBySubscriptionId.
            // updateTime uses an explicit null check instead of let, with the same result.
            return SubscriptionPaymentDB(mSub.id, mSub.subscriptionId,
                PaymentFacilitatorTypes.valueOf(mSub.facilitator.rawValue),
                mSub.subscriptionFacilitatorId,
                mSub.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(mSub.status.rawValue),
                attempt = mSub.attempt,
                organizationId = mSub.organizationId,
                storeId = mSub.storeId,
                createTime = Instant.parse(mSub.createTime.toString()),
                updateTime = if (mSub.updateTime == null) null else Instant.parse(mSub.updateTime.toString())
            )
        }

        // Reached when the server returned no payment.
        return null
    }

    // Fetches subscription payments with the given facilitator and status; returns null when none are found.
    suspend fun getSubscriptionPaymentsByStatusAndFacilitatorType(
        facilitator: com.lantenix.client.model.payment.PaymentFacilitatorTypes,
        status: SubscriptionPaymentStatusPoolType,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): List<SubscriptionPaymentDB>? {

        // All four header inputs are forwarded, so a background job can query with only the server
        // key.
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )
        // Both filters are converted by enum name through safeValueOf before sending.
        val call = client.query(GetSubscriptionPaymentsByStatusAndFacilitatorTypeQuery(
            facilitatorType = GraphQLPaymentFacilitatorTypes.safeValueOf(facilitator.name),
            status = SubscriptionPaymentPoolStatusTypes.safeValueOf(status.name)
        ))
        // The request completes before any node is read.
        val res = call.lanteNixExecute()
        // takeUnless turns an empty list into null, so none found and a missing list look the same
        // to callers. Unlike most lists here, the nodes are not sorted, so their order is whatever
        // the server returns.
        return res.lanteNixData().subscriptionPayments?.nodes?.takeUnless { it.isEmpty() }?.let {
            // Each payment maps only its own fields; card and subscription stay unset.
            it.map { subscriptionPayment ->
                SubscriptionPaymentDB(
                    id = subscriptionPayment.id,
                    createTime = Instant.parse(subscriptionPayment.createTime.toString()),
                    updateTime = subscriptionPayment.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                    subscriptionFacilitatorId = subscriptionPayment.subscriptionFacilitatorId,
                    subscriptionId = subscriptionPayment.subscriptionId,
                    facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(subscriptionPayment.facilitator.rawValue),
                    storeId = subscriptionPayment.storeId,
                    organizationId = subscriptionPayment.organizationId,
                    paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId,
                    status = SubscriptionPaymentStatusPoolType.valueOf(subscriptionPayment.status.rawValue),
                    attempt = subscriptionPayment.attempt
                )
            }
        }
    }

  /**
   * Gets the subscription stores of a payment facilitator, or null when there are none.
   */
  suspend fun getSubscriptionStoresByFacilitator(facilitator: com.lantenix.client.model.payment.PaymentFacilitatorTypes, tokenAuth: String? = null,
                                                 securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
                                                 plainUser: Boolean? = false, serverSecretKey: String? = null): List<SubscriptionStoreDB>? {
    // All four header inputs are forwarded positionally, in getClientWithSecurity's declaration
    // order.
    val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser, serverSecretKey)

    // The facilitator is converted by name with safeValueOf and passed as the query's only
    // argument.
    val res = client.query(GetSubscriptionStoresByFacilitatorTypeQuery(GraphQLPaymentFacilitatorTypes.safeValueOf(facilitator.name))).lanteNixExecute()
    // Holds the connection; the nodes are checked just below.
    val subscriptions = res.lanteNixData().subscriptionStores
    // An empty or missing list gives null. Stores are not sorted, so the server's order is kept.
    return subscriptions?.nodes?.takeIf { it.isNotEmpty() }?.map {
      // The store is built entirely from positional arguments, so their order must match
      // SubscriptionStoreDB's constructor exactly. Swapping two parameters of the same type there
      // would compile and silently mix up fields. Unlike the other store lookups, each
      // subscription here also carries its payments list, and the card is mapped when present.
      SubscriptionStoreDB(
          it.id, it.subscriptionId, it.subscriptionFacilitatorId, it.paymentCreditCardId,
          com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue), it.organizationId, it.storeId, it.userId,
          Instant.parse(it.createTime.toString()), it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
          it.subscription?.let { sub ->
            SubscriptionDB(
                sub.id, sub.planId, sub.plan?.let {
              // p is only an alias for the plan node.
              val p = it
              // Positional plan arguments follow the same order as the named ones in the other
              // plan mappings. The payments that follow come from sub.subscriptionPayments.nodes
              // without a null check, unsorted, with paymentCreditCardId filled and no nested
              // card.
              SubscriptionPlanDB(
                  p.id, p.active, p.currency, p.price, p.name, p.description, p.planFacilitatorId,
                  SubscriptionProviderType.valueOf(p.provider.rawValue), SubscriptionProductType.valueOf(p.product.rawValue),
                  SubscriptionPlanType.valueOf(p.type.rawValue), p.trial, p.trialCurrency, p.trialPrice, p.trialCycles,
                  p.trialType?.let { it2 -> SubscriptionPlanType.valueOf(it2.rawValue) }, Instant.parse(p.createTime.toString()),
                  p.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
              )
            },
                sub.subscriptionPayments.nodes.map { sub2 ->
                  SubscriptionPaymentDB(
                      sub2.id, sub2.subscriptionId, com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(sub2.facilitator.rawValue),
                      sub2.subscriptionFacilitatorId, sub2.paymentFacilitatorId, sub2.paymentCreditCardId,
                      SubscriptionPaymentStatusPoolType.valueOf(sub2.status.rawValue), sub2.attempt, sub2.organizationId,
                      sub2.storeId, Instant.parse(sub2.createTime.toString()),
                      sub2.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
                  )
                },
                sub.subscriptionFacilitatorId, SubscriptionProviderType.valueOf(sub.provider.rawValue),
                Instant.parse(sub.startTime.toString()), sub.nextBillingTime?.let { it1 -> Instant.parse(it1.toString()) },
                sub.cancelTime?.let { it1 -> Instant.parse(it1.toString()) }, sub.planOverride, SubscriptionStatus.valueOf(sub.status.rawValue),
                sub.organizationId, sub.storeId, sub.userId, Instant.parse(sub.createTime.toString()),
                sub.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
            )
          }, it.paymentCreditCard?.let { p ->
        PaymentMethodDB(
            p.id, com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(p.typeFacilitator.rawValue), p.paymentMethodFacilitatorId,
            PaymentPaymentMethodBrandTypes.valueOf(p.cardBrand.rawValue), p.lastFour, p.expirationMonth, p.expirationYear,
            p.organizationId, p.storeId, p.userId, Instant.parse(p.createTime.toString()),
            p.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
        )
      }
      )
    }
  }


    // Returns null when the query yields no subscriptions.
    suspend fun getSubscriptionStoresByStatusAndProvider(
        provider: SubscriptionProviderType,
        status: SubscriptionStatus,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null,
    ): List<SubscriptionDB>? {

        // Forwards all four header inputs.
        val apollo = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )

        // Both filters are converted by name through safeValueOf.
        val response = apollo.query(
            GetSubscriptionsByStatusAndProviderQuery(
                status = SubscriptionStatusTypes.safeValueOf(status.name),
                provider = SubscriptionProviderTypes.safeValueOf(provider.name)
            )
        ).lanteNixExecute()

        // Returns subscriptions, not stores, despite the method name: one SubscriptionDB per node,
        // unsorted, or null when empty. Unlike the other subscription lookups, each one carries
        // its payments, with each payment's card mapped when present. subscriptionPayments.nodes
        // is read without a null check.
        return response.lanteNixData().subscriptions?.nodes?.takeIf { it.isNotEmpty() }?.map { node ->
            SubscriptionDB(
                id = node.id,
                planId = node.planId,
                plan = node.plan?.let { plan ->
                    SubscriptionPlanDB(
                        id = plan.id,
                        active = plan.active,
                        currency = plan.currency,
                        price = plan.price,
                        name = plan.name,
                        description = plan.description,
                        planFacilitatorId = plan.planFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                        product = SubscriptionProductType.valueOf(plan.product.rawValue),
                        type = SubscriptionPlanType.valueOf(plan.type.rawValue),
                        trial = plan.trial,
                        trialCurrency = plan.trialCurrency,
                        trialPrice = plan.trialPrice,
                        trialCycles = plan.trialCycles,
                        trialType = plan.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                        createTime = Instant.parse(plan.createTime.toString()),
                        updateTime = plan.updateTime?.let { Instant.parse(it.toString()) }
                    )
                },
                subscriptionFacilitatorId = node.subscriptionFacilitatorId,
                provider = SubscriptionProviderType.valueOf(node.provider.rawValue),
                startTime = Instant.parse(node.startTime.toString()),
                nextBillingTime = node.nextBillingTime?.let { Instant.parse(it.toString()) },
                cancelTime = node.cancelTime?.let { Instant.parse(it.toString()) },
                planOverride = node.planOverride,
                status = SubscriptionStatus.valueOf(node.status.rawValue),
                organizationId = node.organizationId,
                storeId = node.storeId,
                userId = node.userId,
                createTime = Instant.parse(node.createTime.toString()),
                updateTime = node.updateTime?.let { Instant.parse(it.toString()) },
                payments = node.subscriptionPayments.nodes.map { payment ->
                    SubscriptionPaymentDB(
                        id = payment.id,
                        subscriptionId = payment.subscriptionId,
                        subscriptionFacilitatorId = payment.subscriptionFacilitatorId,
                        facilitator = PaymentFacilitatorTypes.valueOf(payment.facilitator.rawValue),
                        paymentFacilitatorId = payment.paymentFacilitatorId,
                        paymentCreditCardId = payment.paymentCreditCardId,
                        status = SubscriptionPaymentStatusPoolType.valueOf(payment.status.rawValue),
                        attempt = payment.attempt,
                        organizationId = payment.organizationId,
                        storeId = payment.storeId,
                        createTime = Instant.parse(payment.createTime.toString()),
                        updateTime = payment.updateTime?.let { Instant.parse(it.toString()) },
                        paymentMethod = payment.paymentCreditCard?.let { pm ->
                            PaymentMethodDB(
                                id = pm.id,
                                typeFacilitator = PaymentFacilitatorTypes.valueOf(pm.typeFacilitator.rawValue),
                                paymentMethodFacilitatorId = pm.paymentMethodFacilitatorId,
                                cardBrand = PaymentPaymentMethodBrandTypes.valueOf(pm.cardBrand.rawValue),
                                lastFour = pm.lastFour,
                                expirationMonth = pm.expirationMonth,
                                expirationYear = pm.expirationYear,
                                organizationId = pm.organizationId,
                                storeId = pm.storeId,
                                userId = pm.userId,
                                createTime = pm.createTime.let {
                                    // createTime is non-null on the card, so let here only wraps
                                    // the parse. A string that is not ISO-8601 throws and fails
                                    // the whole list.
                                    Instant.parse(
                                        it.toString()
                                    )
                                },
                                updateTime = pm.updateTime?.let { Instant.parse(it.toString()) }
                            )
                        }
                    )
                },
            )
        }
    }
}
