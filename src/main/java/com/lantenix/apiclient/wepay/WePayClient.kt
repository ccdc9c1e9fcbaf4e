/*
 * Wraps GraphQL calls over an ApolloClient for payment-provider records: legal entities, accounts,
 * payment methods, payments, refunds, notification preferences and rbits. Every method first
 * builds a per-call client through getClientWithSecurity, which copies the injected client and
 * adds the caller's auth token and, for plain users, store and organization headers. Each method
 * then runs its query or mutation through lanteNixExecute, reads the payload with lanteNixData,
 * and maps the generated response types onto the model DB classes, parsing timestamps into
 * kotlinx.datetime Instant values. createPaymentMethod and createRbit first look up the id they
 * are about to create and return null without writing when a record with that id is found. Finders
 * return null, or an empty list in findAccountsByLegalEntityId, when nothing matches, while create
 * methods force-unwrap the mutation payload with !!.
 */
package com.lantenix.apiclient.wepay

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.wepay.AccountDB
import com.lantenix.client.model.wepay.RbitDB
import com.lantenix.client.model.wepay.RbitSourceType
import com.lantenix.client.model.wepay.RbitType
import com.lantenix.client.model.wepay.ResourceType
import com.lantenix.client.model.wepay.WePayLegalEntityDB
import com.lantenix.client.model.wepay.WePayNotificationPreferenceDB
import com.lantenix.client.model.wepay.WePayNotificationPreferenceTopicType
import com.lantenix.client.model.wepay.WePayPaymentDB
import com.lantenix.client.model.wepay.WePayPaymentMethodDB
import com.lantenix.client.model.wepay.WePayRefundDB
import com.lantenix.service.graphql.CreateRbitMutation
import com.lantenix.service.graphql.CreateRefundMutation
import com.lantenix.service.graphql.CreateWePayAccountMutation
import com.lantenix.service.graphql.CreateWePayLegalEntityMutation
import com.lantenix.service.graphql.CreateWePayNotificationPreferenceMutation
import com.lantenix.service.graphql.CreateWePayPaymentMethodMutation
import com.lantenix.service.graphql.CreateWePayPaymentMutation
import com.lantenix.service.graphql.GetPaymentsByPaymentStoreIdQuery
import com.lantenix.service.graphql.GetPaymentsByReferenceIdQuery
import com.lantenix.service.graphql.GetRbitQuery
import com.lantenix.service.graphql.GetRbitsByAccountIdQuery
import com.lantenix.service.graphql.GetRbitsByLegalEntityIdQuery
import com.lantenix.service.graphql.GetRbitsByResourceIdQuery
import com.lantenix.service.graphql.GetWePayAccountsByEmailAndStoreIdQuery
import com.lantenix.service.graphql.GetWePayLegalEntitiesByEmailQuery
import com.lantenix.service.graphql.GetWePayLegalEntityByIdQuery
import com.lantenix.service.graphql.GetWePayNotificationPreferencesQuery
import com.lantenix.service.graphql.GetWePayPaymentMethodByIdQuery
import com.lantenix.service.graphql.UpdateWePayAccountMutation
import com.lantenix.service.graphql.UpdateWePayNotificationPreferenceMutation
import com.lantenix.service.graphql.type.WepayNotificationPreferenceTopicTypes
import com.lantenix.service.graphql.type.WepayRbitSourceTypes
import com.lantenix.service.graphql.type.WepayRbitTypes
import com.lantenix.service.graphql.type.WepayResourceTypes
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant
import me.tatarka.inject.annotations.Inject
import com.lantenix.apiclient.base.CLIENT_AUTH_HEADER

/**
 * Holds one injected ApolloClient that no method modifies. Each request gets its own client from
 * newBuilder, so headers for one caller are set on a new builder rather than on the injected
 * instance. All methods suspend and take the same trailing trio of tokenAuth,
 * securityValuesLanteNixPlain and plainUser, which is passed unchanged to getClientWithSecurity
 * and to any private lookup the method makes.
 */
class WePayClient @Inject constructor(
    private val graphileClient: ApolloClient
) {

    /**
     * Builds the client for a single request. The auth header always carries tokenAuth. The
     * storeId and organizationId headers are added only when plainUser is exactly true and at
     * least one of those ids is non-null, and each is added on its own. Example: plainUser = true,
     * storeId = 5, organizationId = null gives the auth header plus storeId "5". plainUser = null
     * or false gives only the auth header even when both ids are set, because the nullable Boolean
     * must equal true.
     */
    private fun getClientWithSecurity(
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): ApolloClient {


        // Both null-safe checks imply securityValuesLanteNixPlain is non-null, so inside this
        // branch the compiler treats it as non-null and the when blocks below read its fields
        // without a safe call.
        return if (plainUser == true && (securityValuesLanteNixPlain?.storeId != null || securityValuesLanteNixPlain?.organizationId != null)) {
            graphileClient.newBuilder()
                .addHttpHeader(
                    CLIENT_AUTH_HEADER,
                    tokenAuth
                )
                .also {
                    // Two separate when blocks rather than one if/else chain, so when both ids are
                    // present both headers are added, and when only one is present only its header
                    // is added.
                    when {
                        securityValuesLanteNixPlain.storeId != null -> {
                            // Ids are sent as their toString text, so a numeric store id such as
                            // 42 travels as the header value "42".
                            it.addHttpHeader("storeId", securityValuesLanteNixPlain.storeId.toString())
                        }
                    }
                    when {
                        securityValuesLanteNixPlain.organizationId != null -> {
                            it.addHttpHeader("organizationId", securityValuesLanteNixPlain.organizationId.toString())
                        }
                    }
                }
                .build()
        } else {
            // Reached by non-plain callers, and by plain callers whose security values are null or
            // hold neither id; only the auth header is set.
            graphileClient.newBuilder()
                .addHttpHeader(
                    CLIENT_AUTH_HEADER,
                    tokenAuth
                )
                .build()
        }
    }

    /**
     * Looks up legal entities by email and maps only the first node, together with every account
     * nested under it. Returns null when the list is missing or empty. Each nested AccountDB takes
     * its legalEntityId from the parent entity's id and is built without a legalEntity
     * back-reference, so the link from entity to accounts goes one way in this result.
     */
    suspend fun findLegalEntityByEmail(
        email: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): WePayLegalEntityDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(GetWePayLegalEntitiesByEmailQuery(email)).lanteNixExecute()
        // When the server returns several entities for one email, all but the first are dropped;
        // which one comes first depends on the order the server returns.
        res.lanteNixData().wepayLegalEntities?.nodes?.let {
            if (it.isNotEmpty()) {
                val legalEntity = it.first()
                // Account timestamps go through toString and Instant.parse, which needs ISO-8601
                // text and throws on anything else; a missing updateTime stays null instead of
                // being parsed.
                return WePayLegalEntityDB(
                    id = legalEntity.id,
                    email = legalEntity.email,
                    country = legalEntity.country,
                    organizationId = legalEntity.organizationId,
                    userId = legalEntity.userId,
                    accounts = legalEntity.wepayAccountsByLegalEntityId.nodes.map { account ->
                        AccountDB(
                            id = account.id,
                            name = account.name,
                            description = account.description,
                            legalEntityId = legalEntity.id,
                            active = account.active,
                            organizationId = account.organizationId,
                            storeId = account.storeId,
                            userId = account.userId,
                            createdAt = Instant.parse(account.createTime.toString()),
                            updatedAt = account.updateTime?.let { updatedTime -> Instant.parse(updatedTime.toString()) }
                        )
                    }
                )
            }
        }
        return null
    }

    /**
     * Returns the first account under the first legal entity that matches email, storeId and the
     * active flag, which defaults to true, so inactive accounts are left out unless the caller
     * passes false. storeId is sent as a string, so 12 goes out as "12". Returns null when either
     * the entity list or that entity's account list is empty.
     */
    suspend fun findAccountByEmailAndStoreId(
        email: String,
        storeId: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        active: Boolean = true
    ): AccountDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(GetWePayAccountsByEmailAndStoreIdQuery(email, storeId.toString(), active)).lanteNixExecute()
        res.lanteNixData().wepayLegalEntities?.nodes?.let {
            if (it.isNotEmpty()) {

                val legalEntity = it.first()
                // An entity can match the email yet have no account for this store and flag; that
                // case falls through to null rather than returning an entity with no account.
                if (legalEntity.wepayAccountsByLegalEntityId.nodes.isNotEmpty()) {
                    val account = legalEntity.wepayAccountsByLegalEntityId.nodes.first()
                    // Built without accounts, so the returned account points to its entity but
                    // that entity does not list the account back.
                    val legal = WePayLegalEntityDB(
                        id = legalEntity.id,
                        email = legalEntity.email,
                        country = legalEntity.country,
                        organizationId = legalEntity.organizationId,
                        userId = legalEntity.userId
                    )
                    // Unlike findLegalEntityByEmail, legalEntityId here comes from the account
                    // node itself rather than from the parent entity.
                    return AccountDB(
                        id = account.id,
                        name = account.name,
                        description = account.description,
                        legalEntityId = account.legalEntityId,
                        active = account.active,
                        organizationId = account.organizationId,
                        storeId = account.storeId,
                        userId = account.userId,
                        createdAt = Instant.parse(account.createTime.toString()),
                        updatedAt = account.updateTime?.let { updatedTime -> Instant.parse(updatedTime.toString()) },
                        legalEntity = legal,
                    )
                }
            }
        }
        return null
    }

    /**
     * Fetches one legal entity by id and maps all of its accounts, each linked to the same
     * WePayLegalEntityDB instance built once below. Unlike the other finders it never returns
     * null: a missing entity and an entity with no accounts both yield an empty list, so callers
     * cannot tell those two cases apart from the result alone.
     */
    suspend fun findAccountsByLegalEntityId(
        legalEntityId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<AccountDB> {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(GetWePayLegalEntityByIdQuery(legalEntityId)).lanteNixExecute()
        res.lanteNixData().wepayLegalEntity?.let { legalEntity ->
            val legal = WePayLegalEntityDB(
                id = legalEntity.id,
                email = legalEntity.email,
                country = legalEntity.country,
                organizationId = legalEntity.organizationId,
                userId = legalEntity.userId
            )
            // Every account in the result shares this single legal object, which itself carries no
            // accounts.
            return legalEntity.wepayAccountsByLegalEntityId.nodes.map { account ->
                AccountDB(
                    id = account.id,
                    name = account.name,
                    description = account.description,
                    legalEntityId = legalEntity.id,
                    active = account.active,
                    organizationId = account.organizationId,
                    storeId = account.storeId,
                    userId = account.userId,
                    createdAt = Instant.parse(account.createTime.toString()),
                    updatedAt = account.updateTime?.let { updatedTime -> Instant.parse(updatedTime.toString()) },
                    legalEntity = legal
                )
            }
        }

        // Reached only when the query returns no entity for the id.
        return listOf()
    }

    /**
     * Creates a legal entity whose id is chosen by the caller and sent with the other fields.
     * Returns the id read back from the created record. The two !! throw NullPointerException when
     * the mutation payload or its record is null, so a failed create surfaces as an exception
     * rather than a null return.
     */
    suspend fun createLegalEntity(
        legalEntity: WePayLegalEntityDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                CreateWePayLegalEntityMutation(
                    id = legalEntity.id,
                    country = legalEntity.country,
                    email = legalEntity.email,
                    organizationId = legalEntity.organizationId,
                    userId = legalEntity.userId
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayLegalEntity!!
            .wepayLegalEntity!!
            .id
    }

    /**
     * Creates an account with a caller-chosen id. active, createTime and updateTime are not sent;
     * their values in the result come from the server's response. Returns null when the response
     * lacks the created account. legalEntity is filled only when the response includes it.
     */
    suspend fun createAccount(
        account: AccountDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): AccountDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                CreateWePayAccountMutation(
                    id = account.id,
                    name = account.name,
                    description = account.description,
                    legalEntityId = account.legalEntityId,
                    organizationId = account.organizationId,
                    storeId = account.storeId,
                    userId = account.userId
                )
            ).lanteNixExecute()

        // The returned object is built entirely from the response, not from the account argument,
        // so it shows what the server stored.
        res.lanteNixData().createWepayAccount?.wepayAccount?.let { accountCreate ->
            return AccountDB(
                id = accountCreate.id,
                name = accountCreate.name,
                description = accountCreate.description,
                legalEntityId = accountCreate.legalEntityId,
                active = accountCreate.active,
                organizationId = accountCreate.organizationId,
                storeId = accountCreate.storeId,
                userId = accountCreate.userId,
                createdAt = Instant.parse(accountCreate.createTime.toString()),
                updatedAt = accountCreate.updateTime?.let { updatedTime -> Instant.parse(updatedTime.toString()) },
                legalEntity = accountCreate.legalEntity?.let { legalEntity ->
                    WePayLegalEntityDB(
                        id = legalEntity.id,
                        email = legalEntity.email,
                        country = legalEntity.country,
                        organizationId = legalEntity.organizationId,
                        userId = legalEntity.userId
                    )
                }
            )
        }
        return null
    }

    /**
     * Updates the account selected by id, sending only name, description and active; the other
     * fields of the argument are not sent. The result is built from the response, so it also
     * reflects stored fields this call did not change. Returns null when the response has no
     * account.
     */
    suspend fun updateAccount(
        account: AccountDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): AccountDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                UpdateWePayAccountMutation(
                    id = account.id,
                    name = account.name,
                    description = account.description,
                    active = account.active
                )
            ).lanteNixExecute()

        res.lanteNixData().updateWepayAccount?.wepayAccount?.let { accountUpdated ->
            return AccountDB(
                id = accountUpdated.id,
                name = accountUpdated.name,
                description = accountUpdated.description,
                legalEntityId = accountUpdated.legalEntityId,
                active = accountUpdated.active,
                organizationId = accountUpdated.organizationId,
                storeId = accountUpdated.storeId,
                userId = accountUpdated.userId,
                createdAt = Instant.parse(accountUpdated.createTime.toString()),
                updatedAt = accountUpdated.updateTime?.let { updatedTime -> Instant.parse(updatedTime.toString()) },
                legalEntity = accountUpdated.legalEntity?.let { legalEntity ->
                    WePayLegalEntityDB(
                        id = legalEntity.id,
                        email = legalEntity.email,
                        country = legalEntity.country,
                        organizationId = legalEntity.organizationId,
                        userId = legalEntity.userId
                    )
                }
            )
        }
        return null
    }

    /**
     * Returns null without writing when a payment method with the same id is already found;
     * otherwise creates it and returns the new id, throwing through !! if the payload is missing.
     * The lookup must run before the mutation, and the method makes two requests when it gets that
     * far.
     */
    suspend fun createPaymentMethod(
        paymentMethod: WePayPaymentMethodDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String? {
        // This client is used only for the mutation below; the lookup builds its own client from
        // the same arguments.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // Any non-null result ends the method here; callers see null both for an existing method
        // and never for a failed create, which throws instead.
        findPaymentMethodById(
            paymentMethod.id,
            tokenAuth,
            securityValuesLanteNixPlain,
            plainUser
        )?.let {
            return null
        }

        val res = client
            .mutation(
                CreateWePayPaymentMethodMutation(
                    id = paymentMethod.id,
                    accountId = paymentMethod.accountId,
                    legalEntityId = paymentMethod.legalEntityId,
                    organizationId = paymentMethod.organizationId,
                    storeId = paymentMethod.storeId,
                    userId = paymentMethod.userId
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayPaymentMethod!!
            .wepayPaymentMethod!!
            .id
    }

    /**
     * Used by createPaymentMethod to test for an existing id. Maps the single node to
     * WePayPaymentMethodDB, or returns null when the query finds none.
     */
    private suspend fun findPaymentMethodById(
        id: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): WePayPaymentMethodDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetWePayPaymentMethodByIdQuery(id)
            ).lanteNixExecute()

        if (res.lanteNixData().wepayPaymentMethod != null) {
            val paymentMethod = res.lanteNixData().wepayPaymentMethod!!
            return WePayPaymentMethodDB(
                id = paymentMethod.id,
                accountId = paymentMethod.accountId,
                legalEntityId = paymentMethod.legalEntityId,
                storeId = paymentMethod.storeId,
                organizationId = paymentMethod.organizationId,
                userId = paymentMethod.userId
            )
        }
        return null
    }

    /**
     * Creates a payment with a caller-chosen id that links the payment method, account and legal
     * entity. A null referenceId or paymentStoreId is sent as an empty string rather than left
     * out. Returns the created id; the !! calls throw when the payload or record is null.
     */
    suspend fun createPayment(
        payment: WePayPaymentDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                CreateWePayPaymentMutation(
                    id = payment.id,
                    paymentMethodId = payment.paymentMethodId,
                    accountId = payment.accountId,
                    legalEntityId = payment.legalEntityId,
                    referenceId = payment.referenceId ?: "",
                    paymentStoreId = payment.paymentStoreId ?: "",
                    storeId = payment.storeId,
                    organizationId = payment.organizationId,
                    userId = payment.userId
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayPayment!!
            .wepayPayment!!
            .id
    }

    /**
     * Returns every payment with the given reference id, each with all of its refunds and, when
     * present, its account and that account's legal entity. Returns null, not an empty list, when
     * the list is missing or empty, so callers must handle null for no matches.
     */
    suspend fun findPaymentsByReferenceId(
        referenceId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<WePayPaymentDB>? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetPaymentsByReferenceIdQuery(referenceId)
            ).lanteNixExecute()

        res.lanteNixData().wepayPayments?.nodes?.let {
            if (it.isNotEmpty()) {
                // Refunds are mapped from the payment's nested list and keep their own store,
                // organization and user ids as returned. An account is built only when the payment
                // has one, and its timestamps use the same ISO-8601 parsing as the account
                // finders.
                return it.map { payment ->
                    WePayPaymentDB(
                        id = payment.id,
                        referenceId = payment.referenceId,
                        paymentStoreId = payment.paymentStoreId,
                        storeId = payment.storeId,
                        organizationId = payment.organizationId,
                        userId = payment.userId,
                        accountId = payment.accountId,
                        legalEntityId = payment.legalEntityId,
                        paymentMethodId = payment.paymentMethodId,
                        refunds = payment.wepayRefundsByPaymentId.nodes.map { refund ->
                            WePayRefundDB(
                                id = refund.id,
                                paymentMethodId = refund.paymentMethodId,
                                accountId = refund.accountId,
                                legalEntityId = refund.legalEntityId,
                                paymentStoreId = refund.paymentStoreId,
                                storeId = refund.storeId,
                                organizationId = refund.organizationId,
                                userId = refund.userId,
                                paymentId = refund.paymentId,
                                referenceId = refund.referenceId
                            )
                        },
                        account = payment.account?.let { account ->
                            AccountDB(
                                id = account.id,
                                name = account.name,
                                description = account.description,
                                legalEntityId = account.legalEntityId,
                                active = account.active,
                                organizationId = account.organizationId,
                                storeId = account.storeId,
                                userId = account.userId,
                                createdAt = Instant.parse(account.createTime.toString()),
                                updatedAt = account.updateTime?.let { updateTime -> Instant.parse(updateTime.toString()) },
                                legalEntity = account.legalEntity?.let { legalEntity ->
                                    WePayLegalEntityDB(
                                        id = legalEntity.id,
                                        email = legalEntity.email,
                                        country = legalEntity.country,
                                        organizationId = legalEntity.organizationId,
                                        userId = legalEntity.userId
                                    )
                                }
                            )
                        }
                    )
                }
            }
        }

        return null
    }

    /**
     * Uses the same mapping as findPaymentsByReferenceId but keeps only the first node; returns
     * null when none match.
     */
    suspend fun findPaymentByPaymentStoreId(
        paymentStoreId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): WePayPaymentDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetPaymentsByPaymentStoreIdQuery(paymentStoreId)
            ).lanteNixExecute()

        res.lanteNixData().wepayPayments?.nodes?.let {
            if (it.isNotEmpty()) {
                // Extra matches for one paymentStoreId are dropped; the kept one is whichever the
                // server lists first.
                val payment = it.first()
                return WePayPaymentDB(
                    id = payment.id,
                    referenceId = payment.referenceId,
                    paymentStoreId = payment.paymentStoreId,
                    storeId = payment.storeId,
                    organizationId = payment.organizationId,
                    userId = payment.userId,
                    accountId = payment.accountId,
                    legalEntityId = payment.legalEntityId,
                    paymentMethodId = payment.paymentMethodId,
                    refunds = payment.wepayRefundsByPaymentId.nodes.map { refund ->
                        WePayRefundDB(
                            id = refund.id,
                            paymentMethodId = refund.paymentMethodId,
                            accountId = refund.accountId,
                            legalEntityId = refund.legalEntityId,
                            paymentStoreId = refund.paymentStoreId,
                            storeId = refund.storeId,
                            organizationId = refund.organizationId,
                            userId = refund.userId,
                            paymentId = refund.paymentId,
                            referenceId = refund.referenceId
                        )
                    },
                    account = payment.account?.let { account ->
                        AccountDB(
                            id = account.id,
                            name = account.name,
                            description = account.description,
                            legalEntityId = account.legalEntityId,
                            active = account.active,
                            organizationId = account.organizationId,
                            storeId = account.storeId,
                            userId = account.userId,
                            createdAt = Instant.parse(account.createTime.toString()),
                            updatedAt = account.updateTime?.let { updateTime -> Instant.parse(updateTime.toString()) },
                            legalEntity = account.legalEntity?.let { legalEntity ->
                                WePayLegalEntityDB(
                                    id = legalEntity.id,
                                    email = legalEntity.email,
                                    country = legalEntity.country,
                                    organizationId = legalEntity.organizationId,
                                    userId = legalEntity.userId
                                )
                            }
                        )
                    }
                )
            }
        }

        return null
    }

    /**
     * Records a refund with a caller-chosen id against paymentId, applying the same empty-string
     * substitution as createPayment to referenceId and paymentStoreId. Returns the created id; the
     * !! calls throw when the payload or record is null.
     */
    suspend fun createRefundCreditCardPayment(
        refund: WePayRefundDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                CreateRefundMutation(
                    id = refund.id,
                    paymentId = refund.paymentId,
                    paymentMethodId = refund.paymentMethodId,
                    accountId = refund.accountId,
                    legalEntityId = refund.legalEntityId,
                    referenceId = refund.referenceId ?: "",
                    paymentStoreId = refund.paymentStoreId ?: "",
                    storeId = refund.storeId,
                    organizationId = refund.organizationId,
                    userId = refund.userId
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayRefund!!
            .wepayRefund!!
            .id
    }


    /**
     * Creates a preference for one topic and callback URI and returns its id. The model topic is
     * converted by passing its rawValue to the GraphQL type's valueOf, so both enum types must
     * agree on that string for the call to succeed.
     */
    suspend fun createNotificationPreference(
        notificationPreference: WePayNotificationPreferenceDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                CreateWePayNotificationPreferenceMutation(
                    id = notificationPreference.id,
                    topic = WepayNotificationPreferenceTopicTypes.valueOf(notificationPreference.topic.rawValue),
                    callbackUri = notificationPreference.callbackUri
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayNotificationPreference!!
            .wepayNotificationPreference!!
            .id
    }

    /**
     * Changes only callbackUri of the preference selected by id; the topic is not sent. The
     * response topic is mapped back by its name through the model's safeValueOf, and the !! throws
     * when no model value matches. Returns null when the response lacks the record.
     */
    suspend fun updateNotificationPreference(
        id: String,
        callbackUri: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): WePayNotificationPreferenceDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .mutation(
                UpdateWePayNotificationPreferenceMutation(
                    id = id,
                    callbackUri = callbackUri
                )
            ).lanteNixExecute()

        res.lanteNixData().updateWepayNotificationPreference?.wepayNotificationPreference?.let { notificationPreference ->
            return WePayNotificationPreferenceDB(
                id = notificationPreference.id,
                callbackUri = notificationPreference.callbackUri,
                topic = WePayNotificationPreferenceTopicType.safeValueOf(notificationPreference.topic.name)!!
            )
        }
        return null
    }

    /**
     * Fetches all preferences the request's headers allow and maps each one. Returns null when the
     * list is missing or empty. Each topic is converted by name, with !! throwing on an unknown
     * name.
     */
    suspend fun findNotificationPreferences(
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<WePayNotificationPreferenceDB>? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetWePayNotificationPreferencesQuery()
            ).lanteNixExecute()

        res.lanteNixData().wepayNotificationPreferences?.nodes?.let {
            if (it.isEmpty()) {
                return null
            }
            return it.map { notificationPreference ->
                WePayNotificationPreferenceDB(
                    id = notificationPreference.id,
                    callbackUri = notificationPreference.callbackUri,
                    topic = WePayNotificationPreferenceTopicType.safeValueOf(notificationPreference.topic.name)!!
                )
            }
        }

        return null
    }

    /**
     * Returns null without writing when an rbit with the same id is found; otherwise creates it
     * and returns the new id. The three model enums are converted to the GraphQL types through
     * safeValueOf on their rawValue. The !! calls throw when the mutation payload or record is
     * null.
     */
    suspend fun createRbit(
        rbit: RbitDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): String? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        // Check if rbit already exists
        val findRbit = getRbitById(
            rbit.id,
            tokenAuth,
            securityValuesLanteNixPlain,
            plainUser
        )
        // The lookup must run before the mutation; this early return makes repeated calls with one
        // id produce a single record, with later calls reporting null.
        if (findRbit != null) {
            return null
        }
        val res = client
            .mutation(
                CreateRbitMutation(
                    id = rbit.id,
                    type = WepayRbitTypes.safeValueOf(rbit.type.rawValue),
                    resourceId = rbit.resourceId,
                    resourceType = WepayResourceTypes.safeValueOf(rbit.resourceType.rawValue),
                    sourceType = WepayRbitSourceTypes.safeValueOf(rbit.sourceType.rawValue),
                    accountId = rbit.accountId,
                    legalEntityId = rbit.legalEntityId,
                    storeId = rbit.storeId,
                    organizationId = rbit.organizationId,
                    userId = rbit.userId
                )
            ).lanteNixExecute()
        return res
            .lanteNixData()
            .createWepayRbit!!
            .wepayRbit!!
            .id
    }

    /**
     * Used by createRbit to test for an existing id. Maps the single rbit, converting each of its
     * three GraphQL enums by name through the model's safeValueOf; a !! throws when a name has no
     * model match. Returns null when no rbit is found.
     */
    private suspend fun getRbitById(
        rbitId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): RbitDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetRbitQuery(rbitId)
            ).lanteNixExecute()

        res.lanteNixData().wepayRbit?.let { rbit ->
            return RbitDB(
                id = rbit.id,
                type = RbitType.safeValueOf(rbit.type.name)!!,
                sourceType = RbitSourceType.safeValueOf(rbit.sourceType.name)!!,
                resourceId = rbit.resourceId,
                resourceType = ResourceType.safeValueOf(rbit.resourceType.name)!!,
                accountId = rbit.accountId,
                legalEntityId = rbit.legalEntityId,
                storeId = rbit.storeId,
                organizationId = rbit.organizationId,
                userId = rbit.userId
            )
        }

        return null
    }

    /**
     * Lists rbits for one legal entity. Returns null when the list is missing or empty, otherwise
     * maps every node with the same enum conversion as getRbitById, including its throwing !!.
     */
    suspend fun getRbitsByLegalEntityId(
        legalEntityId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<RbitDB>? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetRbitsByLegalEntityIdQuery(legalEntityId)
            ).lanteNixExecute()
        res.lanteNixData().wepayRbits?.nodes?.let {
            if (it.isEmpty()) {
                return null
            }
            return it.map{ rbit ->
                RbitDB(
                    id = rbit.id,
                    type = RbitType.safeValueOf(rbit.type.name)!!,
                    sourceType = RbitSourceType.safeValueOf(rbit.sourceType.name)!!,
                    resourceId = rbit.resourceId,
                    resourceType = ResourceType.safeValueOf(rbit.resourceType.name)!!,
                    accountId = rbit.accountId,
                    legalEntityId = rbit.legalEntityId,
                    storeId = rbit.storeId,
                    organizationId = rbit.organizationId,
                    userId = rbit.userId
                )
            }
        }

        return null
    }

    /**
     * Lists rbits for one account, using the same null-on-empty rule and mapping as
     * getRbitsByLegalEntityId; only the query differs.
     */
    suspend fun getRbitsByAccountId(
        accountId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<RbitDB>? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetRbitsByAccountIdQuery(accountId)
            ).lanteNixExecute()

        res.lanteNixData().wepayRbits?.nodes?.let {
            if (it.isEmpty()) {
                return null
            }
            return it.map{ rbit ->
                RbitDB(
                    id = rbit.id,
                    type = RbitType.safeValueOf(rbit.type.name)!!,
                    sourceType = RbitSourceType.safeValueOf(rbit.sourceType.name)!!,
                    resourceId = rbit.resourceId,
                    resourceType = ResourceType.safeValueOf(rbit.resourceType.name)!!,
                    accountId = rbit.accountId,
                    legalEntityId = rbit.legalEntityId,
                    storeId = rbit.storeId,
                    organizationId = rbit.organizationId,
                    userId = rbit.userId
                )
            }
        }

        return null
    }

    /**
     * Lists rbits for one resource id, with the same null-on-empty rule and mapping as the other
     * rbit finders. Each mapped rbit keeps the resourceType returned by the server.
     */
    suspend fun getRbitsByResourceId(
        resourceId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<RbitDB>? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = client
            .query(
                GetRbitsByResourceIdQuery(resourceId)
            ).lanteNixExecute()

        res.lanteNixData().wepayRbits?.nodes?.let {
            if (it.isEmpty()) {
                return null
            }
            return it.map{ rbit ->
                RbitDB(
                    id = rbit.id,
                    type = RbitType.safeValueOf(rbit.type.name)!!,
                    sourceType = RbitSourceType.safeValueOf(rbit.sourceType.name)!!,
                    resourceId = rbit.resourceId,
                    resourceType = ResourceType.safeValueOf(rbit.resourceType.name)!!,
                    accountId = rbit.accountId,
                    legalEntityId = rbit.legalEntityId,
                    storeId = rbit.storeId,
                    organizationId = rbit.organizationId,
                    userId = rbit.userId
                )
            }
        }

        return null
    }
}
