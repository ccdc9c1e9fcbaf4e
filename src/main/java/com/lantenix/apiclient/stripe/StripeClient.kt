package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Account
import com.lantenix.client.model.stripe.StripeAccountsTypes
import com.lantenix.service.graphql.CreateStripeAccountMutation
import com.lantenix.service.graphql.GetStripeAccountByIdQuery
import com.lantenix.service.graphql.GetStripeAccountsByEmailQuery
import com.lantenix.service.graphql.GetStripeAccountsByUserIdQuery
import com.lantenix.service.graphql.UpdateStripeAccountMutation
import com.lantenix.service.graphql.fragment.StripeAccountFragment
import com.lantenix.service.graphql.type.StripeAccountPatch
import com.lantenix.service.graphql.type.UpdateStripeAccountInput
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import com.lantenix.service.graphql.type.StripeAccountsTypes as GraphqlStripeAccountsTypes
import com.lantenix.client.model.stripe.Customer
import com.lantenix.service.graphql.CreateStripeCustomerMutation
import com.lantenix.service.graphql.GetStripeAccountsByTypeQuery
import com.lantenix.service.graphql.GetStripeCustomerByIdQuery
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndNormalizedEmailQuery
import com.lantenix.service.graphql.GetStripeCustomersByUserIdQuery
import java.util.concurrent.CancellationException
import com.lantenix.client.model.stripe.PaymentMethod
import com.lantenix.service.graphql.CreateStripePaymentMethodMutation
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndEmailQuery
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndIdQuery
import com.lantenix.service.graphql.GetStripeCustomersByEmailQuery
import com.lantenix.service.graphql.UpdateStripeCustomerMutation
import com.lantenix.service.graphql.type.StripeCustomerPatch
import com.lantenix.service.graphql.type.UpdateStripeCustomerInput
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.service.graphql.CreateStripePaymentIntentMutation
import com.lantenix.service.graphql.GetStripePaymentIntentByIdQuery
import com.lantenix.service.graphql.GetStripePaymentMethodByIdQuery
import com.lantenix.service.graphql.GetStripePaymentMethodsByCustomerIdQuery
import com.lantenix.service.graphql.type.CreateStripePaymentIntentInput
import com.lantenix.service.graphql.type.StripePaymentIntentInput
import com.lantenix.service.graphql.GetStripePaymentIntentsByCustomerIdQuery
import com.lantenix.service.graphql.GetStripePaymentIntentsByStatusQuery
import com.lantenix.service.graphql.GetStripePaymentIntentsByUserIdQuery
import com.lantenix.service.graphql.UpdateStripePaymentIntentMutation
import com.lantenix.service.graphql.type.StripePaymentIntentPatch
import com.lantenix.service.graphql.type.UpdateStripePaymentIntentInput
import com.lantenix.service.graphql.type.StripePaymentIntentStatus as GraphqlStripePaymentIntentStatus
import com.lantenix.client.model.stripe.CheckoutSession
import com.lantenix.client.model.stripe.StripeCheckoutSessionModeTypes
import com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus
import com.lantenix.client.model.stripe.StripeCheckoutSessionStatus
import com.lantenix.service.graphql.CreateStripeCheckoutSessionMutation
import com.lantenix.service.graphql.GetStripeCheckoutSessionByIdQuery
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import com.lantenix.service.graphql.GetStripeCheckoutSessionByPaymentStatusQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionByStatusQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionByUserIdQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionsByCustomerIdQuery
import com.lantenix.service.graphql.type.StripeCheckoutSessionPaymentStatus as GraphileCheckoutSessionPaymentStatus
import com.lantenix.service.graphql.type.StripeCheckoutSessionStatus as GraphileCheckoutSessionStatus
import com.lantenix.client.model.stripe.StripeSubscriptionStatus
import com.lantenix.client.model.stripe.Subscription
import com.lantenix.service.graphql.CreateStripeSubscriptionMutation
import com.lantenix.service.graphql.GetStripeCheckoutSessionsBySubscriptionIdQuery
import com.lantenix.service.graphql.UpdateStripeCheckoutSessionMutation
import com.lantenix.service.graphql.type.CreateStripeSubscriptionInput
import com.lantenix.service.graphql.type.StripeCheckoutSessionPatch
import com.lantenix.service.graphql.type.StripeSubscriptionInput
import com.lantenix.service.graphql.type.UpdateStripeCheckoutSessionInput
import com.lantenix.client.model.stripe.StripeSubscriptionOperationStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionOperationTypes
import com.lantenix.client.model.stripe.SubscriptionOperation
import com.lantenix.service.graphql.CreateStripeSubscriptionsOperationMutation
import com.lantenix.service.graphql.UpdateStripeSubscriptionMutation
import com.lantenix.service.graphql.type.CreateStripeSubscriptionsOperationInput
import com.lantenix.service.graphql.type.StripeSubscriptionPatch
import com.lantenix.service.graphql.type.StripeSubscriptionsOperationInput
import com.lantenix.service.graphql.type.UpdateStripeSubscriptionInput
import com.lantenix.service.graphql.UpdateStripeSubscriptionsOperationMutation
import com.lantenix.service.graphql.type.StripeSubscriptionsOperationPatch
import com.lantenix.service.graphql.type.UpdateStripeSubscriptionsOperationInput
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationByIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationsBySubscriptionIdQuery
import com.lantenix.service.graphql.fragment.StripeSubscriptionsOperationFragment
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationByInvoiceIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationsByAccountIdQuery
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.toGraphQl
import com.lantenix.client.model.stripe.CallbackDelivery
import com.lantenix.client.model.stripe.StripeCallbackDeliveryStatusTypes
import com.lantenix.service.graphql.CreateStripeCallbackDeliveryMutation
import com.lantenix.service.graphql.UpdateStripeCallbackDeliveryMutation
import com.lantenix.service.graphql.type.CreateStripeCallbackDeliveryInput
import com.lantenix.service.graphql.type.StripeCallbackDeliveryInput
import com.lantenix.service.graphql.type.StripeCallbackDeliveryPatch
import com.lantenix.service.graphql.type.UpdateStripeCallbackDeliveryInput
import com.lantenix.service.graphql.GetStripeCallbackDeliveriesQuery
import com.lantenix.service.graphql.GetStripeCallbackDeliveryByIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionByIdQuery
import com.lantenix.service.graphql.type.PaymentPlatformOriginTypesFilter
import com.lantenix.service.graphql.type.StringFilter
import com.lantenix.service.graphql.type.StripeCallbackDeliveryFilter
import com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypesFilter
import com.lantenix.service.graphql.GetStripeSubscriptionsByCustomerIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsByStatusQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsByUserIdQuery
import com.lantenix.client.model.stripe.Invoice
import com.lantenix.client.model.stripe.StripeInvoiceStatus
import com.lantenix.service.graphql.CreateStripeInvoiceMutation
import com.lantenix.service.graphql.type.CreateStripeInvoiceInput
import com.lantenix.service.graphql.type.StripeInvoiceInput
import com.lantenix.service.graphql.type.StripeInvoiceStatus as GraphStripeInvoiceStatus
import kotlinx.coroutines.delay
import com.lantenix.service.graphql.UpdateStripeInvoiceMutation
import com.lantenix.service.graphql.fragment.StripeCallbackDeliveryFragment
import com.lantenix.service.graphql.type.StripeInvoicePatch
import com.lantenix.service.graphql.type.UpdateStripeInvoiceInput
import com.lantenix.service.graphql.GetStripeInvoiceByIdQuery
import com.lantenix.service.graphql.GetStripeInvoicesByCustomerIdQuery
import com.lantenix.service.graphql.GetStripeInvoicesByStatusQuery
import com.lantenix.service.graphql.GetStripeInvoicesByUserIdQuery
import com.lantenix.client.model.stripe.Refund
import com.lantenix.client.model.stripe.StripeRefundReasonTypes
import com.lantenix.client.model.stripe.StripeRefundStatus
import com.lantenix.service.graphql.CreateStripeRefundMutation
import com.lantenix.service.graphql.GetStripeRefundByIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByChargeIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByPaymentIntentIdAndAccountIdQuery
import com.lantenix.service.graphql.type.StripeRefundReasonTypes as GqlStripeRefundReasonTypes
import com.lantenix.service.graphql.type.StripeRefundStatus as GqlStripeRefundStatus
import com.lantenix.service.graphql.GetStripeRefundsByAccountIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByCustomerIdAndAccountIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByReasonTypeAndAccountIdQuery
import com.lantenix.service.graphql.UpdateStripeRefundMutation
import com.lantenix.service.graphql.type.StripeRefundPatch
import com.lantenix.service.graphql.type.UpdateStripeRefundInput
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.service.graphql.CreateStripeTerminalLocationMutation
import com.lantenix.service.graphql.GetStripeTerminalLocationByIdQuery
import com.lantenix.service.graphql.UpdateStripeTerminalLocationMutation
import com.lantenix.service.graphql.type.StripeTerminalLocationPatch
import com.lantenix.service.graphql.type.UpdateStripeTerminalLocationInput
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreateStripeTerminalReaderMutation
import com.lantenix.service.graphql.GetStripeTerminalLocationsByAccountIdQuery
import com.lantenix.service.graphql.GetStripeTerminalReaderByIdQuery
import com.lantenix.service.graphql.UpdateStripeTerminalReaderMutation
import com.lantenix.service.graphql.type.StripeTerminalReaderPatch
import com.lantenix.service.graphql.type.UpdateStripeTerminalReaderInput
import com.lantenix.service.graphql.GetStripeTerminalReadersByLocationIdQuery
import com.lantenix.service.graphql.GetStripeTerminalReadersBySerialNumberQuery
import com.lantenix.service.graphql.fragment.StripeTerminalReaderFragment

// Creates, updates and looks up Stripe accounts through the GraphQL API.
class StripeClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * Every public method calls this on entry instead of keeping its own reference, so the
     * ApolloClient used is whatever graphileApiClient.graphileClient yields at that moment; the
     * class holds no other state.
     */
    private fun getGraphileClient(): ApolloClient = graphileApiClient.graphileClient

    /**
     * Creates an account row and maps the result. The model type reaches the GraphQL enum through
     * GraphqlStripeAccountsTypes.valueOf(type.toString()), which throws IllegalArgumentException
     * when the model's toString names no GraphQL constant. There is no prior lookup or
     * duplicate-key recovery, so reusing an id surfaces whatever error the mutation raises.
     * organizationId has no default and must be passed explicitly, even as null.
     */
    suspend fun createAccount(
        id: String,
        businessName: String? = null,
        email: String,
        userId: String,
        type: StripeAccountsTypes,
        organizationId: Int?,
    ): Account {
        val client = getGraphileClient()
        val mutation =
            CreateStripeAccountMutation(
                id = id,
                businessName = businessName,
                email = email,
                userId = userId,
                organizationId = organizationId,
                type = GraphqlStripeAccountsTypes.valueOf(type.toString()),
            )

        // createStripeAccount may be null in the returned data; the safe calls on the next line
        // carry that null forward to the !! check.
        val resp =
            client.mutation(mutation).lanteNixExecute().lanteNixData()
                .createStripeAccount
        // A null payload, stripeAccount or fragment makes !! throw NullPointerException, so this
        // method returns an Account or throws and cannot yield null.
        val account =
            resp?.stripeAccount?.stripeAccountFragment!!
        // The account is mapped inline rather than through toModelStripeAccount, and deleted and
        // updateTime are not passed. The returned Account therefore carries the constructor
        // defaults for those two fields even though the fragment holds them.
        return Account(
            id = account.id,
            businessName = account.businessName,
            type = StripeAccountsTypes.toEnumType(account.type.name),
            email = account.email,
            userId = account.userId,
            organizationId = account.organizationId,
            createTime = Instant.parse(account.createTime.toString()),
        )
    }

    /**
     * Patches an account by id. Each argument left null becomes Optional.absent and is omitted
     * from the patch, so passing businessName = null cannot clear the column. Example:
     * updateAccountById("acct_1", deleted = true) sends a patch holding only deleted = true and
     * returns the row as the server reports it after the update.
     */
    suspend fun updateAccountById(
        id: String,
        businessName: String? = null,
        email: String? = null,
        deleted: Boolean? = null,
    ): Account {
        val client = getGraphileClient()
        val mutation =
            UpdateStripeAccountMutation(
                input =
                    UpdateStripeAccountInput(
                        patch =
                            StripeAccountPatch(
                                businessName = Optional.presentIfNotNull(businessName),
                                email = Optional.presentIfNotNull(email),
                                deleted = Optional.presentIfNotNull(deleted),
                            ),
                        id = id,
                    ),
            )

        // A missing update payload or stripeAccount makes !! throw NullPointerException; callers
        // get either the updated Account or an exception.
        val resp =
            client.mutation(mutation).lanteNixExecute().lanteNixData()
                .updateStripeAccount?.stripeAccount!!

        // Unlike createAccount, this goes through toModelStripeAccount, so deleted and updateTime
        // are filled from the fragment.
        return resp.stripeAccountFragment.let {
            toModelStripeAccount(it)
        }
    }

    /**
     * Returns the first node of the result, or null when the connection or its node list is null
     * or empty; any further nodes are ignored.
     */
    suspend fun getAccountById(id: String): Account? {
        val query = GetStripeAccountByIdQuery(id = id)
        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts?.nodes

        return if (resp.isNullOrEmpty()) {
            null
        } else {
            resp[0].stripeAccountFragment.let {
                toModelStripeAccount(it)
            }
        }
    }

    /**
     * Returns null rather than an empty list when no account matches. This differs from
     * getAccountsByEmail and getAccountsByType, so callers of this method must treat null as the
     * no-match case.
     */
    suspend fun getAccountsByUserId(id: String): List<Account>? {
        val query = GetStripeAccountsByUserIdQuery(id = id)
        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts?.nodes

        return if (resp.isNullOrEmpty()) {
            null
        } else {
            // Every node is mapped through toModelStripeAccount, keeping the order the query
            // returned.
            resp.map { it.stripeAccountFragment.let { toModelStripeAccount(it) } }
        }
    }

    /**
     * Looks accounts up by email. A null connection or node list gives an empty list through the
     * elvis below, and an empty node list maps to an empty list as well.
     */
    suspend fun getAccountsByEmail(email: String): List<Account> {
        val query =
            GetStripeAccountsByEmailQuery(
                email = email,
            )

        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts
                ?.nodes

        return resp?.map {
            toModelStripeAccount(it.stripeAccountFragment)
        } ?: emptyList()
    }

    // Maps the GraphQL fragment to the client model; timestamps are re-parsed from their string form.
    private fun toModelStripeAccount(fragment: StripeAccountFragment): Account =
        Account(
            id = fragment.id,
            businessName = fragment.businessName,
            type = StripeAccountsTypes.toEnumType(fragment.type.name),
            email = fragment.email,
            userId = fragment.userId,
            organizationId = fragment.organizationId,
            deleted = fragment.deleted,
            createTime = Instant.parse(fragment.createTime.toString()),
            updateTime = fragment.updateTime?.let { Instant.parse(it.toString()) },
        )

    // The Stripe account and customer lookups and the customer creation.
    /**
     * Retrieves all Stripe accounts filtered by type.
     *
     * @param type The [StripeAccountsTypes] to filter by.
     * @return A list of [Account] records that match the specified type, or an empty list if no accounts are found.
     */
    suspend fun getAccountsByType(type: StripeAccountsTypes): List<Account> {
        // The GraphQL enum is spelled with its full package here because the plain
        // StripeAccountsTypes import refers to the model enum; the alias
        // GraphqlStripeAccountsTypes names the same GraphQL class.
        val query = GetStripeAccountsByTypeQuery(
            com.lantenix.service.graphql.type.StripeAccountsTypes.valueOf(
                type.toString()
            )
        )
        val response = getGraphileClient().query(query).lanteNixExecute()
        // nodes is nullable because the stripeAccounts connection itself may be null in the data.
        val nodes = response.lanteNixData().stripeAccounts?.nodes
        // Null or empty nodes return an empty list early, so the mapping below only ever sees a
        // non-empty list.
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        // This mapping repeats toModelStripeAccount field by field, so a change to one should be
        // mirrored in the other to keep the results alike.
        val items = nodes.map {
            val record = it.stripeAccountFragment
            Account(
                id = record.id,
                businessName = record.businessName,
                type = StripeAccountsTypes.toEnumType(record.type.name),
                email = record.email,
                userId = record.userId,
                organizationId = record.organizationId,
                deleted = record.deleted,
                createTime = Instant.parse(record.createTime.toString()),
                updateTime = record.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
        return items
    }

    /**
     * Creates a customer idempotently by id. An existing row is returned as is; otherwise the
     * mutation runs, and a duplicate-key failure from a concurrent insert of the same id is
     * resolved by re-reading that row. The arguments only matter when a new row is created, so an
     * existing customer with a different name or email is returned unchanged.
     */
    suspend fun createCustomer(
        id: String,
        name: String? = null,
        email: String,
        accountId: String,
        userId: String? = null
    ): Customer {
        // The early return skips the mutation entirely. This read and the insert below are
        // separate calls, so another writer can still insert between them, which is the case the
        // catch block handles.
        getCustomerById(id)?.let {
            return it
        }

        // Everything thrown inside try reaches the catch block below and is filtered there,
        // including the IllegalStateException raised when no customer can be produced.
        try {
            val response = getGraphileClient()
                .mutation(
                    CreateStripeCustomerMutation(
                        id = id,
                        name = name,
                        email = email,
                        accountId = accountId,
                        userId = userId
                    )
                )
                .lanteNixExecute()

            val data = response.lanteNixData().createStripeCustomer?.stripeCustomer?.stripeCustomerFragment
            // data is null when the payload, stripeCustomer or fragment is absent; that case falls
            // through to the re-read below rather than throwing here.
            if (data != null) {
                // The returned Customer is built from the create payload and carries only these
                // fields, without deleted, defaultPaymentMethodId or updateTime.
                return Customer(
                    id = data.id,
                    name = data.name,
                    email = data.email,
                    accountId = data.accountId,
                    userId = data.userId,
                    createTime = Instant.parse(data.createTime.toString())
                )
            }
            // A successful response without a customer payload is treated like a possible
            // duplicate. The row is re-read with retries, and IllegalStateException is thrown if
            // it still cannot be found.
            return getCustomerByIdAfterDuplicate(id)
                ?: throw IllegalStateException("Failed to create Stripe customer $id")
        } catch (e: Throwable) {
            // Cancellation is rethrown before any other check so it is not turned into a re-read.
            // On the JVM, kotlinx.coroutines.CancellationException is an alias of this
            // java.util.concurrent class, so coroutine cancellations match here.
            if (e is CancellationException) throw e
            // A concurrent insert of the same customer is resolved by reading the existing row
            if (!isDuplicateGraphPrimaryKeyError(e, "stripe_customers")) throw e
            // If the re-read still finds nothing after its retries, the original duplicate-key
            // error is rethrown rather than a new one, so the caller sees the server's message.
            return getCustomerByIdAfterDuplicate(id) ?: throw e
        }
    }

    /**
     * Reads the customer by id and returns the first node or null. The mapped Customer leaves out
     * deleted, defaultPaymentMethodId and updateTime. createCustomer and
     * getCustomerByIdAfterDuplicate both depend on the null this returns for an empty result.
     */
    suspend fun getCustomerById(id: String): Customer? {
        val response = getGraphileClient().query(GetStripeCustomerByIdQuery(id)).lanteNixExecute()
        // orEmpty turns a null connection or node list into an empty list, so firstOrNull on the
        // next line covers both cases at once.
        val nodes = response.lanteNixData().stripeCustomers?.nodes.orEmpty()
        // The elvis returns null for an empty list, so only a real first node reaches the mapping.
        val record = nodes.firstOrNull()?.stripeCustomerFragment ?: return null
        return Customer(
            id = record.id,
            name = record.name,
            email = record.email,
            accountId = record.accountId,
            userId = record.userId,
            createTime = Instant.parse(record.createTime.toString())
        )
    }

    /**
     * Returns only the first customer for the user. When several rows share the userId, the one
     * returned depends on the order in which the query yields them.
     */
    suspend fun getCustomerByUserId(userId: String): Customer? {
        val response = getGraphileClient()
            .query(GetStripeCustomersByUserIdQuery(userId))
            .lanteNixExecute()
        val nodes = response.lanteNixData().stripeCustomers?.nodes.orEmpty()
        // Only createTime is parsed here; this mapping does not read the customer's updateTime.
        val record = nodes.firstOrNull()?.stripeCustomerFragment ?: return null
        return Customer(
            id = record.id,
            name = record.name,
            email = record.email,
            accountId = record.accountId,
            userId = record.userId,
            createTime = Instant.parse(record.createTime.toString())
        )
    }

    /**
     * Returns just the id of the first customer matching account and email, or null. The email is
     * passed as given, and this method does no normalization of its own.
     */
    suspend fun getCustomerIdByAccountIdAndNormalizedEmail(
        accountId: String,
        email: String
    ): String? {
        val response = getGraphileClient()
            .query(
                GetStripeCustomersByAccountIdAndNormalizedEmailQuery(
                    accountId,
                    email
                )
            )
            .lanteNixExecute()
        return response.lanteNixData().stripeCustomers?.nodes?.firstOrNull()?.id
    }

    /**
     * Gets a Stripe customer by account ID and email.
     *
     * @param accountId The account ID
     * @param email The customer's email
     * @return The customer if found, null if not found
     */
    suspend fun getCustomerByAccountIdAndEmail(
        accountId: String,
        email: String,
    ): Customer? {
        val response =
            getGraphileClient().query(
                GetStripeCustomersByAccountIdAndEmailQuery(accountId = accountId, email = email),
            ).lanteNixExecute()

        // nodes stays nullable; the getOrNull chain below handles both a null list and an empty
        // one.
        val customers = response.lanteNixData().stripeCustomers?.nodes
        // getOrNull(0) yields null for an empty list, so no match and absent data both return
        // null, and only the first node is mapped.
        return customers?.getOrNull(0)?.stripeCustomerFragment?.let { data ->
            Customer(
                id = data.id,
                name = data.name,
                email = data.email,
                accountId = data.accountId,
                userId = data.userId,
                createTime = Instant.parse(data.createTime.toString()),
            )
        }
    }

    /**
     * Gets a Stripe customer by account ID and customer ID.
     *
     * @param accountId The account ID
     * @param id The Stripe customer ID
     * @return The customer if found, null if not found
     */
    suspend fun getCustomerByAccountIdAndId(
        accountId: String,
        id: String,
    ): Customer? {
        val response =
            getGraphileClient().query(
                GetStripeCustomersByAccountIdAndIdQuery(accountId = accountId, id = id),
            ).lanteNixExecute()

        // Both the account id and the customer id are sent as query variables; this method adds no
        // filtering of its own.
        val customers = response.lanteNixData().stripeCustomers?.nodes
        // Only the first node is mapped; an empty or null node list returns null.
        return customers?.getOrNull(0)?.stripeCustomerFragment?.let { data ->
            Customer(
                id = data.id,
                name = data.name,
                email = data.email,
                accountId = data.accountId,
                userId = data.userId,
                createTime = Instant.parse(data.createTime.toString()),
            )
        }
    }

    /**
     * Gets a Stripe customer by email across all accounts.
     *
     * @param email The customer's email
     * @return The customer if found, null if not found
     */
    suspend fun getCustomerByEmail(email: String): Customer? {
        val response =
            getGraphileClient().query(
                GetStripeCustomersByEmailQuery(email = email),
            ).lanteNixExecute()

        // The customer query is not scoped to an account, so the node list may mix customers from
        // different accounts.
        val customers = response.lanteNixData().stripeCustomers?.nodes
        // Only the first matching node is returned, so when the same email exists under several
        // accounts, one customer is picked by the query's ordering.
        return customers?.getOrNull(0)?.stripeCustomerFragment?.let { data ->
            Customer(
                id = data.id,
                name = data.name,
                email = data.email,
                accountId = data.accountId,
                userId = data.userId,
                createTime = Instant.parse(data.createTime.toString()),
            )
        }
    }

    /**
     * Updates a Stripe customer record.
     *
     * @param id The Stripe customer ID
     * @param name Optional new name
     * @param email Optional new email
     * @param deleted Optional deleted flag
     * @param defaultPaymentMethodId Optional default payment method ID
     * @return The updated customer
     */
    suspend fun updateCustomer(
        id: String,
        name: String? = null,
        email: String? = null,
        deleted: Boolean? = null,
        defaultPaymentMethodId: String? = null,
    ): Customer? {
        // Builds the patch from the non-null arguments only. For example, updateCustomer(id,
        // defaultPaymentMethodId = "pm_1") leaves name, email and deleted untouched and sets just
        // that column.
        val patch =
            StripeCustomerPatch(
                name = Optional.presentIfNotNull(name),
                email = Optional.presentIfNotNull(email),
                deleted = Optional.presentIfNotNull(deleted),
                defaultPaymentMethodId = Optional.presentIfNotNull(defaultPaymentMethodId),
            )

        val response =
            getGraphileClient().mutation(
                UpdateStripeCustomerMutation(
                    input =
                        UpdateStripeCustomerInput(
                            patch = patch,
                            id = id,
                        ),
                ),
            ).lanteNixExecute()

        // Though the return type is nullable, a missing payload makes !! throw
        // NullPointerException, so the method returns a Customer or throws and does not return
        // null.
        val data = response.lanteNixData().updateStripeCustomer?.stripeCustomer!!.stripeCustomerFragment
        // This is the only customer mapping in the class that fills deleted,
        // defaultPaymentMethodId and updateTime; the lookups build Customers without them.
        return Customer(
            id = data.id,
            name = data.name,
            email = data.email,
            deleted = data.deleted,
            accountId = data.accountId,
            defaultPaymentMethodId = data.defaultPaymentMethodId,
            userId = data.userId,
            createTime = Instant.parse(data.createTime.toString()),
            updateTime = data.updateTime?.let { Instant.parse(it.toString()) },
        )
    }

    /**
     * Creates a Stripe payment method record.
     *
     * @param id The Stripe payment method ID
     * @param accountId The account ID
     * @param customerId The Stripe customer ID
     * @param userId The user ID
     * @return The created payment method, or null if one with this ID already exists
     */
    suspend fun createPaymentMethod(
        id: String,
        accountId: String,
        customerId: String?,
        userId: String?,
    ): PaymentMethod? {
        // Unlike createCustomer, an existing payment method makes this return null instead of the
        // stored row. A null result therefore means either that the id was already present or that
        // the row could not be read after a duplicate-key retry.
        val existing = getPaymentMethodById(id)
        if (existing != null) {
            return null
        }

        // The try covers the mutation and the mapping; the fallback read below can also return
        // null without throwing.
        return try {
            // Arguments are positional here, in the order id, accountId, customerId and userId, so
            // they must follow the generated mutation constructor's parameter order.
            val response =
                getGraphileClient().mutation(
                    CreateStripePaymentMethodMutation(
                        id,
                        accountId,
                        customerId,
                        userId,
                    ),
                ).lanteNixExecute()

            // A null payload falls through to getPaymentMethodByIdAfterDuplicate, and that
            // helper's null result is returned as is, so this path can also yield null.
            response.lanteNixData()
                .createStripePaymentMethod
                ?.stripePaymentMethod
                ?.stripePaymentMethodFragment
                ?.let { data ->
                    PaymentMethod(
                        id = data.id,
                        customerId = data.customerId,
                        userId = data.userId,
                        createTime = Instant.parse(data.createTime.toString()),
                        accountId = data.accountId,
                    )
                } ?: getPaymentMethodByIdAfterDuplicate(id)
        } catch (error: Throwable) {
            // A duplicate primary key means the record already exists; return that one instead
            if (error is CancellationException || !isDuplicateGraphPrimaryKeyError(error, "stripe_payment_methods")) {
                throw error
            }
            // Only duplicate-key errors for stripe_payment_methods get here. If the row still
            // cannot be read after the retries, the original error is rethrown.
            getPaymentMethodByIdAfterDuplicate(id) ?: throw error
        }
    }

    /**
     * Returns the first payment method node for the id, or null. updateTime is mapped only when
     * the fragment has one, and getPaymentMethodByIdAfterDuplicate polls this method.
     */
    suspend fun getPaymentMethodById(id: String): PaymentMethod? {
        val paymentMethodQuery = getGraphileClient().query(GetStripePaymentMethodByIdQuery(id))
        val paymentMethodResponse = paymentMethodQuery.lanteNixExecute()

        val paymentMethodData = paymentMethodResponse.lanteNixData()
        // nodes is null when the connection is absent; the isNullOrEmpty check below treats that
        // like an empty list.
        val paymentMethod = paymentMethodData.stripePaymentMethods?.nodes

        return if (paymentMethod.isNullOrEmpty()) null else
            paymentMethod[0].stripePaymentMethodFragment.let { spm ->
                PaymentMethod(
                    id = spm.id,
                    customerId = spm.customerId,
                    userId = spm.userId,
                    createTime = Instant.parse(spm.createTime.toString()),
                    updateTime = if (spm.updateTime != null) Instant.parse(spm.updateTime.toString()) else null,
                    accountId = spm.accountId
                )
            }
    }



    /**
     * Returns a single payment method for the customer, the first node of the result, even when
     * the query matches several; null when none match.
     */
    suspend fun getPaymentMethodByCustomerId(customerId: String): PaymentMethod? {
        val paymentMethodQuery = getGraphileClient().query(GetStripePaymentMethodsByCustomerIdQuery(customerId))
        val paymentMethodResponse = paymentMethodQuery.lanteNixExecute()

        val paymentMethodData = paymentMethodResponse.lanteNixData()
        val paymentMethod = paymentMethodData.stripePaymentMethods?.nodes

        return if (paymentMethod.isNullOrEmpty()) null else
            paymentMethod[0].stripePaymentMethodFragment.let { spm ->
                PaymentMethod(
                    id = spm.id,
                    customerId = spm.customerId,
                    userId = spm.userId,
                    createTime = Instant.parse(spm.createTime.toString()),
                    updateTime = if (spm.updateTime != null) Instant.parse(spm.updateTime.toString()) else null,
                    accountId = spm.accountId
                )
            }
    }

    /**
     * Check-then-create without a catch. An existing intent makes this return null, and a
     * duplicate-key error from a concurrent insert of the same id reaches the caller unchanged,
     * unlike the customer and invoice creators. The status is converted through the GraphQL enum's
     * valueOf on status.toString(), which throws IllegalArgumentException for a name with no
     * match.
     */
    suspend fun createPaymentIntent(
        id: String,
        accountId: String,
        customerId: String? = null,
        email: String? = null,
        status: StripePaymentIntentStatus,
        paymentMethodId: String? = null,
        userId: String? = null,
        referenceId: String? = null
    ): PaymentIntent? {
        // First, try to retrieve the intent
        val existing = getPaymentIntentById(id)

        // If it exists, return null
        if (existing != null) {
            return null
        }

        // If not, create and return the new intent
        val paymentIntentMutation = getGraphileClient().mutation(
            CreateStripePaymentIntentMutation(
                CreateStripePaymentIntentInput(
                    stripePaymentIntent = StripePaymentIntentInput(
                        id = id,
                        customerId = Optional.presentIfNotNull(customerId),
                        status = com.lantenix.service.graphql.type.StripePaymentIntentStatus.valueOf(status.toString()),
                        paymentMethodId = Optional.presentIfNotNull(paymentMethodId),
                        userId = Optional.presentIfNotNull(userId),
                        accountId = accountId,
                        email = Optional.presentIfNotNull(email),
                        referenceId = Optional.presentIfNotNull(referenceId)
                    )
                )
            )
        )
        val paymentIntentResponse = paymentIntentMutation.lanteNixExecute()

        val paymentIntentData = paymentIntentResponse.lanteNixData()
        // createStripePaymentIntent or its stripePaymentIntent may be null here; the next
        // statement turns that into NullPointerException.
        val paymentIntent = paymentIntentData.createStripePaymentIntent?.stripePaymentIntent
        // The bare !! statement both throws on null and smart-casts paymentIntent to non-null for
        // the lines after it.
        paymentIntent!!

        val spi = paymentIntent.stripePaymentIntentFragment
        // The returned intent leaves out paymentMethodId and updateTime even when a
        // paymentMethodId was passed in; getPaymentIntentById reads them back.
        return PaymentIntent(
            id = spi.id,
            customerId = spi.customerId,
            status = StripePaymentIntentStatus.toEnumType(spi.status.name),
            userId = spi.userId,
            createTime = Instant.parse(spi.createTime.toString()),
            accountId = spi.accountId,
            referenceId = spi.referenceId
        )
    }

    /**
     * Returns the first intent node or null. It also serves as the existence check that
     * createPaymentIntent runs before inserting.
     */
    suspend fun getPaymentIntentById(id: String): PaymentIntent? {
        val paymentIntentQuery = getGraphileClient().query(GetStripePaymentIntentByIdQuery(id))
        val paymentIntentResponse = paymentIntentQuery.lanteNixExecute()
        val paymentIntentData = paymentIntentResponse.lanteNixData()
        val paymentIntent = paymentIntentData.stripePaymentIntents?.nodes

        // updateTime is parsed only when present, while createTime is parsed unconditionally;
        // Instant.parse throws if the text is not an ISO-8601 instant.
        return if (paymentIntent.isNullOrEmpty()) null else
            paymentIntent[0].stripePaymentIntentFragment.let { spi ->
                PaymentIntent(
                    id = spi.id,
                    customerId = spi.customerId,
                    status = StripePaymentIntentStatus.toEnumType(spi.status.name),
                    paymentMethodId = spi.paymentMethodId,
                    userId = spi.userId,
                    createTime = Instant.parse(spi.createTime.toString()),
                    updateTime = if (spi.updateTime != null) Instant.parse(spi.updateTime.toString()) else null,
                    accountId = spi.accountId,
                    referenceId = spi.referenceId
                )
            }
    }

  /**
   * takeIf turns an empty node list into null, so absent and empty data both end at emptyList();
   * the result keeps the query's order.
   */
  suspend fun getPaymentIntentsByCustomerId(customerId: String): List<PaymentIntent> {
    val response =
      getGraphileClient().query(GetStripePaymentIntentsByCustomerIdQuery(customerId)).lanteNixExecute()
    return response.lanteNixData().stripePaymentIntents?.nodes?.takeIf { it.isNotEmpty() }?.let {
      it.map {
        // Every field is read through it.stripePaymentIntentFragment. Inside updateTime's let, the
        // inner it shadows the node, so that lambda parses the timestamp's text and not the node.
        PaymentIntent(
          id = it.stripePaymentIntentFragment.id,
          customerId = it.stripePaymentIntentFragment.customerId,
          accountId = it.stripePaymentIntentFragment.accountId,
          status = StripePaymentIntentStatus.toEnumType(status = it.stripePaymentIntentFragment.status.name),
          paymentMethodId = it.stripePaymentIntentFragment.paymentMethodId,
          userId = it.stripePaymentIntentFragment.userId,
          createTime = Instant.parse(it.stripePaymentIntentFragment.createTime.toString()),
          updateTime = it.stripePaymentIntentFragment.updateTime?.let { Instant.parse(it.toString()) },
          referenceId = it.stripePaymentIntentFragment.referenceId
        )
      }
    } ?: emptyList()
  }

  /**
   * Same shape as getPaymentIntentsByCustomerId, with the user id as the query variable; empty and
   * absent results both become an empty list.
   */
  suspend fun getPaymentIntentsByUserId(userId: String): List<PaymentIntent> {
    val response = getGraphileClient().query(GetStripePaymentIntentsByUserIdQuery(userId)).lanteNixExecute()
    return response.lanteNixData().stripePaymentIntents?.nodes?.takeIf { it.isNotEmpty() }?.let {
      it.map {
        PaymentIntent(
          id = it.stripePaymentIntentFragment.id,
          customerId = it.stripePaymentIntentFragment.customerId,
          accountId = it.stripePaymentIntentFragment.accountId,
          status = StripePaymentIntentStatus.toEnumType(status = it.stripePaymentIntentFragment.status.name),
          paymentMethodId = it.stripePaymentIntentFragment.paymentMethodId,
          userId = it.stripePaymentIntentFragment.userId,
          createTime = Instant.parse(it.stripePaymentIntentFragment.createTime.toString()),
          updateTime = it.stripePaymentIntentFragment.updateTime?.let { Instant.parse(it.toString()) },
          referenceId = it.stripePaymentIntentFragment.referenceId
        )
      }
    } ?: emptyList()
  }

  /**
   * A model status with no GraphQL constant of the same name throws IllegalArgumentException from
   * valueOf before any request is sent.
   */
  suspend fun getPaymentIntentsByStatus(status: StripePaymentIntentStatus): List<PaymentIntent> {
    // The model status is mapped to the GraphQL enum by its string form
    val response = getGraphileClient().query(GetStripePaymentIntentsByStatusQuery(GraphqlStripePaymentIntentStatus.valueOf(status.toString()))).lanteNixExecute()
    return response.lanteNixData().stripePaymentIntents?.nodes?.takeIf { it.isNotEmpty() }?.let {
      it.map {
        PaymentIntent(
          id = it.stripePaymentIntentFragment.id,
          customerId = it.stripePaymentIntentFragment.customerId,
          accountId = it.stripePaymentIntentFragment.accountId,
          status = StripePaymentIntentStatus.toEnumType(status = it.stripePaymentIntentFragment.status.name),
          paymentMethodId = it.stripePaymentIntentFragment.paymentMethodId,
          userId = it.stripePaymentIntentFragment.userId,
          createTime = Instant.parse(it.stripePaymentIntentFragment.createTime.toString()),
          updateTime = it.stripePaymentIntentFragment.updateTime?.let { Instant.parse(it.toString()) },
          referenceId = it.stripePaymentIntentFragment.referenceId
        )
      }
    } ?: emptyList()
  }

  /**
   * Patches an intent. status is converted only when given, and the explicit Optional.absent()
   * branch behaves the same as presentIfNotNull on null. Example: updatePaymentIntentById(id,
   * paymentMethodId = "pm_9") sends only paymentMethodId and leaves status, customerId and email
   * as stored.
   */
  suspend fun updatePaymentIntentById(
    id: String,
    status: StripePaymentIntentStatus? = null,
    customerId: String? = null,
    email: String? = null,
    paymentMethodId: String? = null
  ): PaymentIntent {
    val response = getGraphileClient().mutation(
      UpdateStripePaymentIntentMutation(
        input = UpdateStripePaymentIntentInput(
          id = id,
          patch = StripePaymentIntentPatch(
            status = status?.let { Optional.presentIfNotNull(GraphqlStripePaymentIntentStatus.valueOf(it.toString())) }
              ?: Optional.absent(),
            customerId = Optional.presentIfNotNull(customerId),
            email = Optional.presentIfNotNull(email),
            paymentMethodId = Optional.presentIfNotNull(paymentMethodId)
          )
        )
      )
    ).lanteNixExecute()
    // A null update payload throws NullPointerException through !!.
    return response.lanteNixData().updateStripePaymentIntent?.stripePaymentIntent!!.stripePaymentIntentFragment.let {
      // The update result maps paymentMethodId and updateTime, which createPaymentIntent's result
      // leaves out.
      PaymentIntent(
        id = it.id,
        customerId = it.customerId,
        accountId = it.accountId,
        status = StripePaymentIntentStatus.toEnumType(status = it.status.name),
        paymentMethodId = it.paymentMethodId,
        userId = it.userId,
        createTime = Instant.parse(it.createTime.toString()),
        updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
        referenceId = it.referenceId
      )
    }
  }

    /**
     * Returns the stored session when the id exists; otherwise it inserts the session and resolves
     * a duplicate-key race by re-reading the row. A null metadata is sent as an empty JsonObject,
     * so a session inserted here does not carry null metadata.
     */
    suspend fun createCheckoutSession(
        id: String,
        accountId: String,
        customerId: String? = null,
        email: String? = null,
        mode: StripeCheckoutSessionModeTypes,
        status: StripeCheckoutSessionStatus,
        paymentStatus: StripeCheckoutSessionPaymentStatus,
        userId: String? = null,
        referenceId: String? = null,
        metadata: JsonElement? = null
    ): CheckoutSession {
        // The existing row wins: none of the passed arguments are compared with or written over
        // the stored session.
        getCheckoutSessionById(id)?.let { return it }

        return try {
            val graphileClient = getGraphileClient()
            // mode, status and paymentStatus go through valueOf on their toString() form, and a
            // name with no GraphQL counterpart throws IllegalArgumentException.
            val response = graphileClient.mutation(
                CreateStripeCheckoutSessionMutation(
                    id = id,
                    accountId = accountId,
                    customerId = customerId,
                    mode = com.lantenix.service.graphql.type.StripeCheckoutSessionModeTypes.valueOf(mode.toString()),
                    status = com.lantenix.service.graphql.type.StripeCheckoutSessionStatus.valueOf(status.toString()),
                    paymentStatus = com.lantenix.service.graphql.type.StripeCheckoutSessionPaymentStatus.valueOf(paymentStatus.toString()),
                    userId = userId,
                    email = email,
                    referenceId = referenceId,
                    metadata = metadata ?: JsonObject(emptyMap())
                )
            ).lanteNixExecute()

            // There are three outcomes in order: the created fragment, else the row re-read with
            // retries, else IllegalStateException from error(). That last exception passes through
            // the catch block and its duplicate-key check like any other.
            response.lanteNixData()
                .createStripeCheckoutSession
                ?.stripeCheckoutSession
                ?.stripeCheckoutSessionFragment
                ?.run {
                    // The created session is mapped without paymentIntentId, subscriptionId,
                    // setupIntentId and updateTime; getCheckoutSessionById does map those fields.
                    CheckoutSession(
                        id = this.id,
                        customerId = this.customerId,
                        email = this.email,
                        mode = StripeCheckoutSessionModeTypes.toEnumType(this.mode.name),
                        status = StripeCheckoutSessionStatus.toEnumType(this.status.name),
                        paymentStatus = StripeCheckoutSessionPaymentStatus.toEnumType(this.paymentStatus.name),
                        userId = this.userId,
                        accountId = this.accountId,
                        createTime = Instant.parse(this.createTime.toString()),
                        referenceId = this.referenceId,
                        metadata = this.metadata
                    )
                }
                ?: getCheckoutSessionByIdAfterDuplicate(id)
                ?: error("Failed to create Stripe checkout session $id")
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }
            // Only an error whose message chain names stripe_checkout_sessions as a duplicate key
            // is recovered; every other failure propagates.
            if (!isDuplicateGraphPrimaryKeyError(error, "stripe_checkout_sessions")) {
                throw error
            }

            // The row already exists under this id: return the stored session instead.
            getCheckoutSessionByIdAfterDuplicate(id) ?: throw error
        }
    }

    /**
     * Returns the first session node or null. This full mapping is what createCheckoutSession
     * returns for an existing id, and it is what the duplicate retry helper polls.
     */
    suspend fun getCheckoutSessionById(id: String): CheckoutSession? {
        val response = getGraphileClient()
            .query(GetStripeCheckoutSessionByIdQuery(id))
            .lanteNixExecute()
        // firstOrNull makes an empty node list return null, the same as a null connection.
        return response.lanteNixData()
            .stripeCheckoutSessions
            ?.nodes
            ?.firstOrNull()
            ?.stripeCheckoutSessionFragment
            ?.run {
                CheckoutSession(
                    id = this.id,
                    customerId = this.customerId,
                    email = this.email,
                    mode = StripeCheckoutSessionModeTypes.toEnumType(this.mode.name),
                    status = StripeCheckoutSessionStatus.toEnumType(this.status.name),
                    paymentIntentId = this.paymentIntentId,
                    subscriptionId = this.subscriptionId,
                    setupIntentId = this.setupIntentId,
                    paymentStatus = StripeCheckoutSessionPaymentStatus.toEnumType(this.paymentStatus.name),
                    userId = this.userId,
                    createTime = Instant.parse(this.createTime.toString()),
                    updateTime = this.updateTime?.let { Instant.parse(it.toString()) },
                    accountId = this.accountId,
                    referenceId = this.referenceId,
                    metadata = this.metadata
                )
            }
    }

    /**
     * Lists the customer's sessions in the query's order, or returns an empty list when the
     * connection or its nodes are null or empty.
     */
    suspend fun getCheckoutSessionsByCustomerId(customerId: String): List<CheckoutSession> {
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionsByCustomerIdQuery(customerId))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        // response?.nodes is checked rather than response alone, so a present connection with no
        // nodes also gives an empty list.
        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            // This branch is only reached with a non-empty node list, so the map result is not
            // null here and the trailing listOf() only satisfies the nullable type.
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                // The constructor is called positionally, so these values depend on
                // CheckoutSession's parameter order, here subscriptionId, setupIntentId and then
                // paymentIntentId. Reordering the constructor's String? parameters would still
                // compile and shift the values.
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    /**
     * Lists the sessions for a user, or returns an empty list for null or empty results.
     */
    suspend fun getCheckoutSessionsByUserId(userId: String): List<CheckoutSession> {
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByUserIdQuery(userId))?.
        lanteNixExecute()?.
        lanteNixData()?.stripeCheckoutSessions

        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
               val session = node.stripeCheckoutSessionFragment
                // Same positional mapping as getCheckoutSessionsByCustomerId, so a change to
                // CheckoutSession's constructor has to be checked in each of these list methods.
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    /**
     * The status is converted with status.name rather than toString() as in the create and update
     * methods, so this lookup depends on the two enums sharing constant names.
     */
    suspend fun getCheckoutSessionsByStatus(status: StripeCheckoutSessionStatus): List<CheckoutSession> {
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByStatusQuery(GraphileCheckoutSessionStatus.valueOf(status.name)))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    /**
     * Returns every session with the given payment status, converted by name. Empty or absent
     * nodes return through the first branch, and the elvis after the if-else only serves the
     * nullable map type.
     */
    suspend fun getCheckoutSessionByPaymentStatus(status: StripeCheckoutSessionPaymentStatus): List<CheckoutSession> {
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByPaymentStatusQuery(GraphileCheckoutSessionPaymentStatus.valueOf(status.name)))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            }
        } ?: listOf()
    }

	/**
	 * Patches a session, leaving out each null argument. A kotlinx JsonNull passed as metadata is
	 * a non-null Kotlin value, so it is sent as present rather than skipped. Example:
	 * updateCheckoutSessionById(id, paymentIntentId = "pi_1") writes that one column and leaves
	 * the rest as stored.
	 */
	public suspend fun updateCheckoutSessionById(
		id: String,
		status: StripeCheckoutSessionStatus? = null,
		customerId: String? = null,
		email: String? = null,
		subscriptionId: String? = null,
		setupIntentId: String? = null,
		paymentIntentId: String? = null,
		paymentStatus: StripeCheckoutSessionPaymentStatus? = null,
		metadata: JsonElement? = null,
	): CheckoutSession {
		val graphileClient = getGraphileClient()
		val response =
			graphileClient.mutation(
				UpdateStripeCheckoutSessionMutation(
					UpdateStripeCheckoutSessionInput(
						patch = StripeCheckoutSessionPatch(
							status = Optional.presentIfNotNull(
								status?.let {
									// status?.let yields null when no status is given, and
									// presentIfNotNull then makes it absent; a non-null status
									// goes through valueOf on its toString().
									com.lantenix.service.graphql.type.StripeCheckoutSessionStatus.valueOf(
										it.toString()
									)
								}
							),
							customerId = Optional.presentIfNotNull(customerId),
							email = Optional.presentIfNotNull(email),
							subscriptionId = Optional.presentIfNotNull(subscriptionId),
							setupIntentId = Optional.presentIfNotNull(setupIntentId),
							paymentIntentId = Optional.presentIfNotNull(paymentIntentId),
							paymentStatus = Optional.presentIfNotNull(
								paymentStatus?.let {
									// paymentStatus takes the same null-to-absent path as status
									// above.
									com.lantenix.service.graphql.type.StripeCheckoutSessionPaymentStatus.valueOf(
										it.toString()
									)
								}
							),
							metadata = Optional.presentIfNotNull(metadata),
						),
						id = id,
					),
				),
			).lanteNixExecute()
				.lanteNixData()
		// A null payload or stripeCheckoutSession makes !! throw NullPointerException, so the
		// method has no null return.
		val checkoutSession = response.updateStripeCheckoutSession?.stripeCheckoutSession!!.stripeCheckoutSessionFragment
		// The model enums are spelled with their full package here, but they are the same classes
		// as the plain imports, so both spellings map identically.
		return CheckoutSession(
			id = checkoutSession.id,
			customerId = checkoutSession.customerId,
			email = checkoutSession.email,
			mode = com.lantenix.client.model.stripe.StripeCheckoutSessionModeTypes.toEnumType(
				checkoutSession.mode.name,
			),
			status = com.lantenix.client.model.stripe.StripeCheckoutSessionStatus.toEnumType(
				checkoutSession.status.name,
			),
			paymentIntentId = checkoutSession.paymentIntentId,
			subscriptionId = checkoutSession.subscriptionId,
			setupIntentId = checkoutSession.setupIntentId,
			paymentStatus = com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus.toEnumType(
				checkoutSession.paymentStatus.name,
			),
			userId = checkoutSession.userId,
			accountId = checkoutSession.accountId,
			referenceId = checkoutSession.referenceId,
			createTime = Instant.parse(checkoutSession.createTime.toString()),
			updateTime = checkoutSession.updateTime?.let { Instant.parse(it.toString()) },
			metadata = checkoutSession.metadata,
		)
	}

	/**
	 * Returns every session linked to the subscription. A null node list returns an empty list
	 * early, and an empty one maps to an empty list too, so no separate check is needed.
	 */
	public suspend fun getCheckoutSessionsBySubscriptionId(subscriptionId: String): List<CheckoutSession> {
		val graphileClient = getGraphileClient()
		val response =
			graphileClient.query(GetStripeCheckoutSessionsBySubscriptionIdQuery(subscriptionId = subscriptionId))
				.lanteNixExecute()
				.lanteNixData()
		// The elvis with return leaves the function as soon as the node list is null.
		val checkoutSessions = response.stripeCheckoutSessions?.nodes ?: return emptyList()
		return checkoutSessions.map { checkoutSession ->
			val checkoutSessionFragment = checkoutSession.stripeCheckoutSessionFragment
			CheckoutSession(
				id = checkoutSessionFragment.id,
				customerId = checkoutSessionFragment.customerId,
				email = checkoutSessionFragment.email,
				mode = com.lantenix.client.model.stripe.StripeCheckoutSessionModeTypes.toEnumType(
					checkoutSessionFragment.mode.name,
				),
				status = com.lantenix.client.model.stripe.StripeCheckoutSessionStatus.toEnumType(
					checkoutSessionFragment.status.name,
				),
				paymentIntentId = checkoutSessionFragment.paymentIntentId,
				setupIntentId = checkoutSessionFragment.setupIntentId,
				subscriptionId = checkoutSessionFragment.subscriptionId,
				paymentStatus = com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus.toEnumType(
					checkoutSessionFragment.paymentStatus.name,
				),
				userId = checkoutSessionFragment.userId,
				referenceId = checkoutSessionFragment.referenceId,
				accountId = checkoutSessionFragment.accountId,
				createTime = Instant.parse(checkoutSessionFragment.createTime.toString()),
				updateTime = checkoutSessionFragment.updateTime?.let { Instant.parse(it.toString()) },
				metadata = checkoutSessionFragment.metadata,
			)
		}
	}

	/**
	 * Inserts a subscription without a prior lookup or duplicate-key recovery, so reusing an id
	 * surfaces the mutation's error. customerId is required here, while defaultPaymentMethodId,
	 * userId and referenceId are only sent when non-null.
	 */
	public suspend fun createSubscription(
		id: String,
		accountId: String,
		customerId: String,
		status: StripeSubscriptionStatus,
		defaultPaymentMethodId: String? = null,
		userId: String? = null,
		referenceId: String? = null,
	): Subscription {
		val graphileClient = getGraphileClient()
		// Required columns go into the input directly, and optional ones are wrapped in Optional
		// so nulls are omitted from the input object.
		val response =
			graphileClient.mutation(
				CreateStripeSubscriptionMutation(
					CreateStripeSubscriptionInput(
						stripeSubscription =
							StripeSubscriptionInput(
								id = id,
								accountId = accountId,
								customerId = customerId,
								status = com.lantenix.service.graphql.type.StripeSubscriptionStatus.valueOf(status.toString()),
								defaultPaymentMethodId = Optional.presentIfNotNull(defaultPaymentMethodId),
								userId = Optional.presentIfNotNull(userId),
								referenceId = Optional.presentIfNotNull(referenceId),
							),
					),
				),
			).lanteNixExecute()
				.lanteNixData()
		// !! turns a missing payload into NullPointerException.
		val subscriptionFragment = response.createStripeSubscription?.stripeSubscription!!.stripeSubscriptionFragment
		// The returned Subscription is built without updateTime.
		val subscription = Subscription(
			id = subscriptionFragment.id,
			accountId = subscriptionFragment.accountId,
			customerId = subscriptionFragment.customerId,
			defaultPaymentMethodId = subscriptionFragment.defaultPaymentMethodId,
			userId = subscriptionFragment.userId,
			status =
				com.lantenix.client.model.stripe.StripeSubscriptionStatus.toEnumType(
					subscriptionFragment.status.name,
				),
			createTime = Instant.parse(subscriptionFragment.createTime.toString()),
		)
		return subscription
	}

	// Each call builds its mutation on getGraphileClient() and converts the generated response types
	// into the client model types.
	// Subscriptions
	suspend fun updateSubscriptionById(id: String, status: StripeSubscriptionStatus? = null, defaultPaymentMethodId: String? = null) : Subscription {
		// Only status and defaultPaymentMethodId can be patched, and a null argument leaves that
		// column unchanged. Example: updateSubscriptionById(id, defaultPaymentMethodId = "pm_2")
		// keeps the stored status.
		val response = getGraphileClient().mutation(
			UpdateStripeSubscriptionMutation(
				input = UpdateStripeSubscriptionInput(
					id = id,
					patch = StripeSubscriptionPatch(
						status = Optional.presentIfNotNull(status?.let { com.lantenix.service.graphql.type.StripeSubscriptionStatus.valueOf(it.toString()) }),
						defaultPaymentMethodId = Optional.presentIfNotNull(defaultPaymentMethodId)
					)
				))
		).lanteNixExecute().lanteNixData()

		// !! throws NullPointerException when the update payload is missing.
		val stripeSubscription = response.updateStripeSubscription?.stripeSubscription!!.stripeSubscriptionFragment

		// Inside with, bare names like status resolve to this method's parameters of the same name
		// before the fragment's fields, so those are read through this.
		return with(stripeSubscription) {
			// Here id resolves to the method's id parameter, the requested id, not the fragment's
			// field. customerId, accountId, userId, createTime and updateTime have no parameter of
			// that name, so they read the fragment. Adding a parameter with one of those names
			// would quietly redirect that field.
			Subscription(
				id = id,
				customerId = customerId,
				defaultPaymentMethodId = this.defaultPaymentMethodId,
				status= StripeSubscriptionStatus.toEnumType(this.status.name),
				accountId = accountId,
				userId = userId,
				createTime=Instant.parse(createTime.toString()),
				updateTime = updateTime?.let { Instant.parse(it.toString()) }
			)
		}
	}

	// Subscription Operations
	suspend fun createSubscriptionOperation(
		id: String,
		subscriptionId: String,
		accountId: String,
		operationType: StripeSubscriptionOperationTypes,
		status: StripeSubscriptionOperationStatusTypes,
		invoiceId: String? = null,
		userId: String? = null,
		referenceId: String? = null,
		metadata: JsonElement? = null,
		currentRecurringAmount: Long? = null,
		nextRecurringAmount: Long? = null,
		scheduledEffectiveAt: Instant? = null,
		canceledAt: Instant? = null
	): SubscriptionOperation {
		// Inserts one operation row with no prior lookup. Enums go across by name through valueOf,
		// amounts as Long and instants as given, and each optional field is sent only when
		// non-null.
		val response = getGraphileClient().mutation(
			CreateStripeSubscriptionsOperationMutation(
				input = CreateStripeSubscriptionsOperationInput(
					stripeSubscriptionsOperation = StripeSubscriptionsOperationInput(
						id = id,
						subscriptionId = subscriptionId,
						invoiceId = Optional.presentIfNotNull(invoiceId),
						accountId = accountId,
						userId = Optional.presentIfNotNull(userId),
						referenceId = Optional.presentIfNotNull(referenceId),
						operationType = com.lantenix.service.graphql.type.StripeSubscriptionOperationTypes.valueOf(operationType.name),
						status = com.lantenix.service.graphql.type.StripeSubscriptionOperationStatusTypes.valueOf(status.name),
						metadata = Optional.presentIfNotNull(metadata),
						currentRecurringAmount = Optional.presentIfNotNull(currentRecurringAmount),
						nextRecurringAmount = Optional.presentIfNotNull(nextRecurringAmount),
						scheduledEffectiveAt = Optional.presentIfNotNull(scheduledEffectiveAt),
						canceledAt = Optional.presentIfNotNull(canceledAt)
					)
				)
			)
		).lanteNixExecute().lanteNixData()

		// The safe calls collapse an absent payload, operation or fragment into null for the check
		// below.
		val operation = response.createStripeSubscriptionsOperation?.stripeSubscriptionsOperation?.stripeSubscriptionsOperationFragment
		// checkNotNull throws IllegalStateException with this message and smart-casts operation to
		// non-null for the mapping.
		checkNotNull(operation) { "Failed to create Stripe subscription operation" }

		// The returned model is built from the same field list as toSubscriptionOperation, written
		// out again here.
		return with(operation) {
			// Amounts come back through bigIntToLong, which accepts whatever type the fragment
			// holds for them; a value it cannot read as a whole number becomes null rather than an
			// error.
			SubscriptionOperation(
				id = this.id,
				subscriptionId = this.subscriptionId,
				invoiceId = this.invoiceId,
				accountId = this.accountId,
				userId = this.userId,
				referenceId = this.referenceId,
				operationType = StripeSubscriptionOperationTypes.valueOf(this.operationType.name),
				status = StripeSubscriptionOperationStatusTypes.valueOf(this.status.name),
				metadata = this.metadata,
				currentRecurringAmount = bigIntToLong(this.currentRecurringAmount),
				nextRecurringAmount = bigIntToLong(this.nextRecurringAmount),
				scheduledEffectiveAt = this.scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
				canceledAt = this.canceledAt?.let { Instant.parse(it.toString()) },
				createTime = createTime?.let { Instant.parse(it.toString()) },
				updateTime = updateTime?.let { Instant.parse(it.toString()) },
			)
		}
	}

    /**
     * Updates a Stripe subscription operation using the GraphQL mutation.
     * Only non-null arguments are set in the patch.
     */
    suspend fun updateSubscriptionOperationById(
        id: String,
        invoiceId: String? = null,
        status: StripeSubscriptionOperationStatusTypes? = null,
        metadata: JsonElement? = null,
        currentRecurringAmount: Long? = null,
        nextRecurringAmount: Long? = null,
        scheduledEffectiveAt: Instant? = null,
        canceledAt: Instant? = null,
    ): SubscriptionOperation {
        val graphileClient = getGraphileClient()

        // 1. Wrap the arguments as optional patch values
        val patchInvoiceId = Optional.presentIfNotNull(invoiceId)
        // status is mapped only when given, and the elvis to Optional.absent() covers the null
        // case, so an omitted status stays unchanged on the row.
        val patchStatus = status?.let { Optional.presentIfNotNull(com.lantenix.service.graphql.type.StripeSubscriptionOperationStatusTypes.valueOf(it.name)) } ?: Optional.absent()
        val patchMetadata = Optional.presentIfNotNull(metadata)
        // Amounts and instants are sent as given. Because a null argument becomes absent, this
        // method cannot clear one of these columns back to null.
        val patchCurrentRecurringAmount = Optional.presentIfNotNull(currentRecurringAmount)
        val patchNextRecurringAmount = Optional.presentIfNotNull(nextRecurringAmount)
        val patchScheduledEffectiveAt = Optional.presentIfNotNull(scheduledEffectiveAt)
        val patchCanceledAt = Optional.presentIfNotNull(canceledAt)

        // 2. Build the patch from the optional values
        val patchMetadata_Patch = StripeSubscriptionsOperationPatch(
            invoiceId = patchInvoiceId,
            status = patchStatus,
            metadata = patchMetadata,
            currentRecurringAmount = patchCurrentRecurringAmount,
            nextRecurringAmount = patchNextRecurringAmount,
            scheduledEffectiveAt = patchScheduledEffectiveAt,
            canceledAt = patchCanceledAt,
        )

        // 3. Build the UpdateStripeSubscriptionsOperationInput
        val updateInput = UpdateStripeSubscriptionsOperationInput(
            patch = patchMetadata_Patch,
            id = id,
        )

        val mutation = UpdateStripeSubscriptionsOperationMutation(updateInput)
        val response = graphileClient.mutation(mutation).lanteNixExecute()

        // updateResult is nullable, and the chain below treats a null at any level the same way.
        val updateResult = response.lanteNixData().updateStripeSubscriptionsOperation
        // A null payload or fragment is reported as a failure through IllegalStateException, even
        // though lanteNixExecute returned normally.
        val operationFragment = updateResult?.stripeSubscriptionsOperation?.stripeSubscriptionsOperationFragment
            ?: error("Failed to update Stripe subscription operation")

        // Same mapping as toSubscriptionOperation, written out field by field.
        return SubscriptionOperation(
            id = operationFragment.id,
            subscriptionId = operationFragment.subscriptionId,
            invoiceId = operationFragment.invoiceId,
            accountId = operationFragment.accountId,
            userId = operationFragment.userId,
            referenceId = operationFragment.referenceId,
            operationType = StripeSubscriptionOperationTypes.valueOf(operationFragment.operationType.name),
            status = StripeSubscriptionOperationStatusTypes.valueOf(operationFragment.status.name),
            metadata = operationFragment.metadata,
            currentRecurringAmount = bigIntToLong(operationFragment.currentRecurringAmount),
            nextRecurringAmount = bigIntToLong(operationFragment.nextRecurringAmount),
            scheduledEffectiveAt = operationFragment.scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
            canceledAt = operationFragment.canceledAt?.let { Instant.parse(it.toString()) },
            createTime = operationFragment.createTime?.let { Instant.parse(it.toString()) },
            updateTime = operationFragment.updateTime?.let { Instant.parse(it.toString()) },
        )
    }

    /**
     * Returns the first operation for the id, or null when the connection, the node list or the
     * fragment is absent.
     */
    suspend fun getSubscriptionOperationById(id: String): SubscriptionOperation? {
        val response = getGraphileClient()
            .query(GetStripeSubscriptionsOperationByIdQuery(id))
            .lanteNixExecute()

        val operation = response.lanteNixData().stripeSubscriptionsOperations
            ?.nodes
            ?.firstOrNull()
            ?.stripeSubscriptionsOperationFragment
            ?: return null

        return operation.toSubscriptionOperation()
    }

    /**
     * Returns every operation for the subscription in the query's order, or an empty list when the
     * node list is null; getActiveScheduledSubscriptionOperationBySubscriptionId scans this list.
     */
    suspend fun getSubscriptionOperationsBySubscriptionId(subscriptionId: String): List<SubscriptionOperation> {
        val response = getGraphileClient()
            .query(GetStripeSubscriptionsOperationsBySubscriptionIdQuery(subscriptionId))
            .lanteNixExecute()

        return response.lanteNixData().stripeSubscriptionsOperations
            ?.nodes
            ?.map { it.stripeSubscriptionsOperationFragment.toSubscriptionOperation() }
            ?: emptyList()
    }

    // Timestamps are re-parsed from their string form into kotlinx Instants.
    private fun StripeSubscriptionsOperationFragment.toSubscriptionOperation() = SubscriptionOperation(
        id = id,
        subscriptionId = subscriptionId,
        invoiceId = invoiceId,
        accountId = accountId,
        userId = userId,
        referenceId = referenceId,
        operationType = StripeSubscriptionOperationTypes.valueOf(operationType.name),
        status = StripeSubscriptionOperationStatusTypes.valueOf(status.name),
        metadata = metadata,
        currentRecurringAmount = bigIntToLong(currentRecurringAmount),
        nextRecurringAmount = bigIntToLong(nextRecurringAmount),
        scheduledEffectiveAt = scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
        canceledAt = canceledAt?.let { Instant.parse(it.toString()) },
        createTime = createTime?.let { Instant.parse(it.toString()) },
        updateTime = updateTime?.let { Instant.parse(it.toString()) }
    )

    /**
     * Returns the first operation linked to the invoice, or null when none is found.
     */
    suspend fun getSubscriptionOperationByInvoiceId(invoiceId: String): SubscriptionOperation? {
        val response = getGraphileClient().query(GetStripeSubscriptionsOperationByInvoiceIdQuery(invoiceId)).lanteNixExecute()
        return response.lanteNixData().stripeSubscriptionsOperations?.nodes?.firstOrNull()?.stripeSubscriptionsOperationFragment?.let {
            // The inner lambdas name their parameter time because it already names the fragment in
            // the outer let.
            SubscriptionOperation(
                id = it.id,
                subscriptionId = it.subscriptionId,
                invoiceId = it.invoiceId,
                accountId = it.accountId,
                userId = it.userId,
                referenceId = it.referenceId,
                operationType = StripeSubscriptionOperationTypes.valueOf(it.operationType.name),
                status = StripeSubscriptionOperationStatusTypes.valueOf(it.status.name),
                metadata = it.metadata,
                currentRecurringAmount = bigIntToLong(it.currentRecurringAmount),
                nextRecurringAmount = bigIntToLong(it.nextRecurringAmount),
                scheduledEffectiveAt = it.scheduledEffectiveAt?.let { time -> Instant.parse(time.toString()) },
                canceledAt = it.canceledAt?.let { time -> Instant.parse(time.toString()) },
                createTime = it.createTime?.let { time -> Instant.parse(time.toString()) },
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) }
            )
        }
    }

    /**
     * Returns all operations for the account in query order, or an empty list when the node list
     * is null.
     */
    suspend fun getSubscriptionOperationsByAccountId(accountId: String): List<SubscriptionOperation> {
        val response = getGraphileClient().query(GetStripeSubscriptionsOperationsByAccountIdQuery(accountId)).lanteNixExecute()
        return response
            .lanteNixData()
            .stripeSubscriptionsOperations?.nodes?.map { stripeSubscriptionOperation ->
                stripeSubscriptionOperation.stripeSubscriptionsOperationFragment.let {
                    SubscriptionOperation(
                        id = it.id,
                        subscriptionId = it.subscriptionId,
                        invoiceId = it.invoiceId,
                        accountId = it.accountId,
                        userId = it.userId,
                        referenceId = it.referenceId,
                        operationType = StripeSubscriptionOperationTypes.valueOf(it.operationType.name),
                        status = StripeSubscriptionOperationStatusTypes.valueOf(it.status.name),
                        metadata = it.metadata,
                        currentRecurringAmount = bigIntToLong(it.currentRecurringAmount),
                        nextRecurringAmount = bigIntToLong(it.nextRecurringAmount),
                        scheduledEffectiveAt = it.scheduledEffectiveAt?.let { time -> Instant.parse(time.toString()) },
                        canceledAt = it.canceledAt?.let { time -> Instant.parse(time.toString()) },
                        createTime = it.createTime?.let { time -> Instant.parse(time.toString()) },
                        updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) }
                    )
                }
            } ?: emptyList()
    }

    /**
     * Picks the first operation in the query's order whose status is SCHEDULED and whose
     * canceledAt is unset. For example, given a SCHEDULED row with canceledAt set followed by a
     * SCHEDULED row without it, the second is returned. Returns null when no row qualifies.
     */
    suspend fun getActiveScheduledSubscriptionOperationBySubscriptionId(subscriptionId: String): SubscriptionOperation? {
        return getSubscriptionOperationsBySubscriptionId(
            subscriptionId = subscriptionId
        ).find {
            it.status == StripeSubscriptionOperationStatusTypes.SCHEDULED && it.canceledAt == null
        }
    }

    /**
     * Inserts a callback delivery record. payloadSnapshot and attemptCount are wrapped with
     * Optional.present, so they are always part of the input, while the other optional fields are
     * sent only when non-null. platformOrigin goes across through toGraphQl and deliveryStatus by
     * name.
     */
    suspend fun createCallbackDelivery(
        id: String,
        platformOrigin: PaymentPlatformOriginTypes,
        subscriptionId: String? = null,
        invoiceId: String? = null,
        accountId: String,
        workspaceId: String? = null,
        organizationId: String? = null,
        userId: String? = null,
        event: String,
        operationType: String? = null,
        deliveryStatus: StripeCallbackDeliveryStatusTypes,
        payloadSnapshot: JsonElement,
        callbackUrl: String,
        callbackRegion: String? = null,
        attemptCount: Int,
        lastAttemptAt: Instant? = null,
        lastResponseStatusCode: Int? = null,
        lastResponseBody: String? = null,
        lastErrorMessage: String? = null
    ): CallbackDelivery {
        val response = getGraphileClient()
            .mutation(
                CreateStripeCallbackDeliveryMutation(
                    input = CreateStripeCallbackDeliveryInput(
                        stripeCallbackDelivery = StripeCallbackDeliveryInput(
                            id = id,
                            platformOrigin = platformOrigin.toGraphQl(),
                            subscriptionId = Optional.presentIfNotNull(subscriptionId),
                            invoiceId = Optional.presentIfNotNull(invoiceId),
                            accountId = accountId,
                            workspaceId = Optional.presentIfNotNull(workspaceId),
                            organizationId = Optional.presentIfNotNull(organizationId),
                            userId = Optional.presentIfNotNull(userId),
                            event = event,
                            operationType = Optional.presentIfNotNull(operationType),
                            deliveryStatus = com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypes.valueOf(deliveryStatus.name),
                            payloadSnapshot = Optional.present(payloadSnapshot),
                            callbackUrl = callbackUrl,
                            attemptCount = Optional.present(attemptCount),
                            lastAttemptAt = Optional.presentIfNotNull(lastAttemptAt),
                            lastResponseStatusCode = Optional.presentIfNotNull(lastResponseStatusCode),
                            lastResponseBody = Optional.presentIfNotNull(lastResponseBody),
                            lastErrorMessage = Optional.presentIfNotNull(lastErrorMessage),
                            callbackRegion = Optional.presentIfNotNull(callbackRegion)
                        )
                    )
                )
            )
            .lanteNixExecute()

        // A missing payload raises IllegalStateException through error() instead of returning
        // null.
        val created = response.lanteNixData().createStripeCallbackDelivery?.stripeCallbackDelivery?.stripeCallbackDeliveryFragment
            ?: error("Failed to create Stripe callback delivery")
        // The mapping goes through toClientModel, which the update and both lookups share.
        return created.toClientModel()
    }

    /**
     * Every field parameter is an Optional so callers can tell three cases apart: absent leaves
     * the column unchanged, present(null) sends an explicit null, and present(value) sends the
     * value. For example, updateCallbackDeliveryById(id, lastErrorMessage =
     * Optional.present(null), attemptCount = Optional.present(3)) clears the error text and sets
     * the count to 3. Unlike the other update methods, the Optionals go straight into the patch.
     */
    suspend fun updateCallbackDeliveryById(
        id: String,
        invoiceId: Optional<String?> = Optional.absent(),
        workspaceId: Optional<String?> = Optional.absent(),
        organizationId: Optional<String?> = Optional.absent(),
        userId: Optional<String?> = Optional.absent(),
        deliveryStatus: Optional<StripeCallbackDeliveryStatusTypes?> = Optional.absent(),
        payloadSnapshot: Optional<JsonElement?> = Optional.absent(),
        callbackUrl: Optional<String?> = Optional.absent(),
        callbackRegion: Optional<String?> = Optional.absent(),
        attemptCount: Optional<Int?> = Optional.absent(),
        lastAttemptAt: Optional<Instant?> = Optional.absent(),
        lastResponseStatusCode: Optional<Int?> = Optional.absent(),
        lastResponseBody: Optional<String?> = Optional.absent(),
        lastErrorMessage: Optional<String?> = Optional.absent()
    ): CallbackDelivery {
        val response = getGraphileClient()
            .mutation(
                UpdateStripeCallbackDeliveryMutation(
                    input = UpdateStripeCallbackDeliveryInput(
                        patch = StripeCallbackDeliveryPatch(
                            invoiceId = invoiceId,
                            workspaceId = workspaceId,
                            organizationId = organizationId,
                            userId = userId,
                            // A present null stays a present null so the status can be cleared
                            deliveryStatus = when (deliveryStatus) {
                                is Optional.Present -> Optional.present(
                                    deliveryStatus.value?.let { com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypes.valueOf(it.name) }
                                )
                                // Absent stays absent, so only the Present branch needs the enum
                                // converted; Optional has just these two cases, so the when is
                                // exhaustive.
                                Optional.Absent -> Optional.absent()
                            },
                            payloadSnapshot = payloadSnapshot,
                            callbackUrl = callbackUrl,
                            attemptCount = attemptCount,
                            lastAttemptAt = lastAttemptAt,
                            lastResponseStatusCode = lastResponseStatusCode,
                            lastResponseBody = lastResponseBody,
                            lastErrorMessage = lastErrorMessage,
                            callbackRegion = callbackRegion
                        ),
                        id = id
                    )
                )
            )
            .lanteNixExecute()

        // A null payload raises IllegalStateException instead of returning null.
        val updated = response.lanteNixData().updateStripeCallbackDelivery?.stripeCallbackDelivery?.stripeCallbackDeliveryFragment
            ?: error("Failed to update Stripe callback delivery")
        return updated.toClientModel()
    }

    // Every call goes through getGraphileClient and lanteNixExecute, so transport and GraphQL errors
    // surface from there rather than being handled here.
    /**
     * Get a callback delivery by its ID.
     */
    suspend fun getCallbackDeliveryById(
        id: String,
    ): CallbackDelivery? {
        val query = GetStripeCallbackDeliveryByIdQuery(id = id)
        val response = getGraphileClient().query(query).lanteNixExecute()
        
        // Returns the first delivery for the id, or null.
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
        // platformOrigin is always filtered, while accountId, subscriptionId, workspaceId,
        // organizationId and deliveryStatus each add an equalTo condition only when non-null.
        // Example: getCallbackDeliveries(origin, accountId = "acct_1") filters on origin and
        // account only.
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
        
        // Node order is kept, and a null node list yields an empty list.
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
        
        // Returns the first subscription node or null.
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

    /**
     * takeUnless on an empty list gives null, and the elvis returns emptyList(), the same result
     * that mapping the empty list would have produced.
     */
    suspend fun getSubscriptionsByCustomerId(customerId: String): List<Subscription> {
        return getGraphileClient()
            .query(GetStripeSubscriptionsByCustomerIdQuery(customerId = customerId))
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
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
            } ?: emptyList()
    }

    /**
     * Same mapping as getSubscriptionsByCustomerId, with the user id as the query variable.
     */
    suspend fun getSubscriptionsByUserId(userId: String): List<Subscription> {
        return getGraphileClient()
            .query(GetStripeSubscriptionsByUserIdQuery(userId = userId))
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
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
            } ?: emptyList()
    }

    /**
     * Converts the model status by name; getSubscriptionsByAccountIdUpdatedSince calls this once
     * per status.
     */
    suspend fun getSubscriptionsByStatus(status: StripeSubscriptionStatus): List<Subscription> {
        return getGraphileClient()
            .query(
                GetStripeSubscriptionsByStatusQuery(
                    status = com.lantenix.service.graphql.type.StripeSubscriptionStatus.valueOf(
                        status.name
                    )
                )
            )
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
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
            } ?: emptyList()
    }

    /**
     * Issues one getSubscriptionsByStatus query per StripeSubscriptionStatus constant, one after
     * another, and fetches every subscription of each status before filtering in memory.
     * distinctBy keeps the first copy of an id. A row passes when its updateTime, or its
     * createTime if updateTime is null, is at or after updatedSince; a null updatedSince keeps
     * every row. The sort is ascending, so take(limit) keeps the oldest matches: with limit = 2
     * and times 10:00, 09:00 and 11:00, the result is the 09:00 and 10:00 rows.
     */
    suspend fun getSubscriptionsByAccountIdUpdatedSince(
        accountId: String,
        updatedSince: Instant? = null,
        limit: Int = 100
    ): List<Subscription> {
        // Queries every status, then keeps the account's subscriptions changed at or after the cutoff
        return StripeSubscriptionStatus.entries
            .flatMap { status -> getSubscriptionsByStatus(status) }
            .filter { it.accountId == accountId }
            .distinctBy { it.id }
            .filter { subscription ->
                updatedSince == null ||
                    (subscription.updateTime ?: subscription.createTime)?.let { editedAt ->
                        editedAt >= updatedSince
                    } == true
            }
            .sortedBy { it.updateTime ?: it.createTime }
            .take(limit)
    }

    /**
     * Idempotent by id, like createCustomer. An existing invoice is returned without comparing
     * fields; otherwise a new one is inserted, and a duplicate-key error for stripe_invoices is
     * resolved by re-reading the row. The return type is nullable, but each path returns an
     * Invoice or throws.
     */
    suspend fun createInvoice(
        id: String,
        accountId: String,
        customerId: String,
        status: StripeInvoiceStatus,
        subscriptionId: String?,
        userId: String?,
        referenceId: String? = null
    ): Invoice? {
        getInvoiceById(id)?.let { return it }

        // The try wraps the mutation and the mapping so that a duplicate-key failure from a
        // concurrent insert can be recovered below.
        return try {
            getGraphileClient().mutation(
                CreateStripeInvoiceMutation(
                    CreateStripeInvoiceInput(
                        stripeInvoice = StripeInvoiceInput(
                            id = id,
                            customerId = customerId,
                            status = GraphStripeInvoiceStatus.valueOf(status.toString()),
                            subscriptionId = Optional.presentIfNotNull(subscriptionId),
                            userId = Optional.presentIfNotNull(userId),
                            accountId = accountId,
                            referenceId = Optional.presentIfNotNull(referenceId)
                        )
                    )
                )
            ).lanteNixExecute()
                .lanteNixData()
                .createStripeInvoice?.stripeInvoice?.stripeInvoiceFragment
                ?.let {
                    // Invoice is built positionally in the order id, customerId, accountId,
                    // subscriptionId, status, userId and createTime, so it depends on the
                    // constructor's parameter order; getInvoiceById passes the same fields by
                    // name.
                    Invoice(
                        it.id,
                        it.customerId,
                        it.accountId,
                        it.subscriptionId,
                        StripeInvoiceStatus.toEnumType(it.status.name),
                        it.userId,
                        Instant.parse(it.createTime.toString())
                    )
                } ?: getInvoiceByIdAfterDuplicate(id) ?: throw IllegalStateException("Failed to create Stripe invoice $id")
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (!isDuplicateGraphPrimaryKeyError(error, "stripe_invoices")) throw error
            // If the row is still unreadable after the retries, the server's original error is
            // rethrown.
            getInvoiceByIdAfterDuplicate(id) ?: throw error
        }
    }

    // Looks the invoice up a few times with growing delays before a last attempt.
    private suspend fun getInvoiceByIdAfterDuplicate(id: String): Invoice? {
        // Makes up to four reads in total: three in the loop, with waits of 50, 100 and 150 ms
        // after each miss, then one final read. A row that never appears therefore costs about 300
        // ms of delay before null is returned.
        repeat(3) { attempt ->
            getInvoiceById(id)?.let { return it }
            // attempt counts from 0, so the wait is (attempt + 1) * 50 ms, which gives 50, 100 and
            // then 150 ms.
            delay((attempt + 1) * 50L)
        }
        // The final read has no delay after it, and its result is returned whether it is null or
        // not.
        return getInvoiceById(id)
    }

    // Looks the customer up a few times with growing delays before a last attempt.
    private suspend fun getCustomerByIdAfterDuplicate(id: String): Customer? {
        // Same schedule as the invoice helper, but it polls getCustomerById: three tries with 50,
        // 100 and 150 ms waits, then one last read.
        repeat(3) { attempt ->
            getCustomerById(id)?.let { return it }
            delay((attempt + 1) * 50L)
        }
        return getCustomerById(id)
    }

    // The retry helpers that re-read a checkout session or payment method after a duplicate-key
    // error, the duplicate-key error check, the mapping of a callback delivery fragment to its
    // client model, the invoice update call, and a helper that converts a value to a Long.
    // Retries the lookup with a growing delay, then makes one last attempt.
    private suspend fun getCheckoutSessionByIdAfterDuplicate(id: String): CheckoutSession? {
        // The return inside repeat is a non-local return from this function, which is allowed
        // because repeat is inline; it ends the loop as soon as a session is found.
        repeat(3) { attempt ->
            getCheckoutSessionById(id)?.let { return it }
            delay((attempt + 1) * 50L)
        }
        return getCheckoutSessionById(id)
    }

    // Retries the lookup with a growing delay, then makes one last attempt.
    private suspend fun getPaymentMethodByIdAfterDuplicate(id: String): PaymentMethod? {
        // Same four-read, roughly 300 ms schedule as the other retry helpers, polling
        // getPaymentMethodById; createPaymentMethod passes its null result on directly.
        repeat(3) { attempt ->
            getPaymentMethodById(id)?.let { return it }
            delay((attempt + 1) * 50L)
        }
        return getPaymentMethodById(id)
    }

    /**
     * Matches either message form, with && binding tighter than ||. A message matches if it
     * contains "<table>_pkey", or if it contains both the duplicate-key phrase and the table name.
     * For table stripe_invoices, a duplicate-key message naming some other unique constraint that
     * starts with stripe_invoices also matches through the second clause, and the callers then
     * re-read by id.
     */
    private fun isDuplicateGraphPrimaryKeyError(error: Throwable, tableName: String): Boolean {
        // generateSequence walks the error, its cause, that cause's cause and so on until a cause
        // is null, so a duplicate-key message wrapped inside another exception is still found.
        // Throwables without a message are skipped by mapNotNull.
        return generateSequence(error) { current -> current.cause }
            .mapNotNull { current -> current.message }
            .any { message ->
                message.contains("${tableName}_pkey") ||
                    message.contains("duplicate key value violates unique constraint") &&
                    message.contains(tableName)
            }
    }

    /**
     * Shared mapping for every callback-delivery result. platformOrigin goes through the model's
     * toEnumType, while deliveryStatus uses valueOf, which throws IllegalArgumentException on an
     * unknown name. The nullable timestamps are parsed only when present.
     */
    private fun StripeCallbackDeliveryFragment.toClientModel(): CallbackDelivery {
        return CallbackDelivery(
            id = id,
            platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformOrigin.name),
            subscriptionId = subscriptionId,
            invoiceId = invoiceId,
            accountId = accountId,
            workspaceId = workspaceId,
            organizationId = organizationId,
            userId = userId,
            event = event,
            operationType = operationType,
            deliveryStatus = StripeCallbackDeliveryStatusTypes.valueOf(deliveryStatus.name),
            payloadSnapshot = payloadSnapshot,
            callbackUrl = callbackUrl,
            callbackRegion = callbackRegion,
            attemptCount = attemptCount,
            lastAttemptAt = lastAttemptAt?.let { Instant.parse(it.toString()) },
            lastResponseStatusCode = lastResponseStatusCode,
            lastResponseBody = lastResponseBody,
            lastErrorMessage = lastErrorMessage,
            createTime = createTime?.let { Instant.parse(it.toString()) },
            updateTime = updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Patches status and deleted only, leaving out null arguments. status !== null is an identity
     * check, which behaves the same as != when comparing with null.
     */
    suspend fun updateInvoiceById(
        id: String,
        status: StripeInvoiceStatus? = null,
        deleted: Boolean? = null
    ): Invoice {
        val response = getGraphileClient().mutation(
            UpdateStripeInvoiceMutation(
                input = UpdateStripeInvoiceInput(
                    patch = StripeInvoicePatch(
                        status = if (status !== null) {
                            Optional.presentIfNotNull(
                                com.lantenix.service.graphql.type.StripeInvoiceStatus.valueOf(status.toString())
                            )
                        } else {
                            Optional.absent()
                        },
                        deleted = Optional.presentIfNotNull(deleted)
                    ),
                    id = id
                )
            )
        ).lanteNixExecute().lanteNixData()

        // !! throws NullPointerException when the update payload is missing.
        val invoice = response.updateStripeInvoice?.stripeInvoice!!
        val invoiceFragment = invoice.stripeInvoiceFragment
        // Unlike createInvoice, this mapping includes updateTime.
        return Invoice(
            id = invoiceFragment.id,
            customerId = invoiceFragment.customerId,
            accountId = invoiceFragment.accountId,
            subscriptionId = invoiceFragment.subscriptionId,
            status = StripeInvoiceStatus.toEnumType(invoiceFragment.status.name),
            userId = invoiceFragment.userId,
            createTime = Instant.parse(invoiceFragment.createTime.toString()),
            updateTime = invoiceFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Converts the amount values of a subscription operation to Long. Null stays null, numbers are
     * narrowed with toLong, and strings or other objects are parsed from their text. Examples: the
     * string "1500" gives 1500, the string "15.00" gives null, and the Double 15.9 gives 15
     * because toLong truncates.
     */
    private fun bigIntToLong(value: Any?): Long? {
        return when (value) {
            null -> null
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> value.toString().toLongOrNull()
        }
    }

    // The suspending lookups that fetch Stripe invoices by id, customer, user or status through
    // the Graphile client and map the results to Invoice models.
    /**
     * Get a Stripe invoice by ID
     * 
     * @param id The stripe invoice ID
     * @return The invoice if found, null otherwise
     */
    suspend fun getInvoiceById(id: String): Invoice? {
        // Queries by id; createInvoice and getInvoiceByIdAfterDuplicate both depend on the null
        // this returns for an empty result.
        val response = getGraphileClient().query(GetStripeInvoiceByIdQuery(id)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        if (data.isNullOrEmpty()) {
            return null
        }
        
        // Only the first node is used; any further matches are ignored.
        val invoiceData = data[0].stripeInvoiceFragment
        
        // The string template around createTime produces the same text as toString(), matching how
        // updateTime is parsed.
        return Invoice(
            id = invoiceData.id,
            customerId = invoiceData.customerId,
            accountId = invoiceData.accountId,
            subscriptionId = invoiceData.subscriptionId,
            status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
            userId = invoiceData.userId,
            createTime = Instant.parse("${invoiceData.createTime}"),
            updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
        )
    }
    
    /**
     * Get invoices by customer ID
     * 
     * @param customerId The customer ID
     * @return List of invoices for the customer
     */
    suspend fun getInvoicesByCustomerId(customerId: String): List<Invoice> {
        // Returns all invoices for the customer in query order, or an empty list for null or empty
        // nodes.
        val response = getGraphileClient().query(GetStripeInvoicesByCustomerIdQuery(customerId)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        // Each node is mapped with the same fields as getInvoiceById, including updateTime.
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }
    
    /**
     * Get invoices by user ID
     * 
     * @param userId The user ID
     * @return List of invoices for the user
     */
    suspend fun getInvoicesByUserId(userId: String): List<Invoice> {
        // Same as getInvoicesByCustomerId, with the user id as the query variable.
        val response = getGraphileClient().query(GetStripeInvoicesByUserIdQuery(userId)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }
    
    /**
     * Get invoices by status
     * 
     * @param status The invoice status
     * @return List of invoices with the given status
     */
    suspend fun getInvoicesByStatus(status: StripeInvoiceStatus): List<Invoice> {
        // The status is converted by name before the request, and a name the GraphQL enum lacks
        // throws IllegalArgumentException here.
        val statusEnum = com.lantenix.service.graphql.type.StripeInvoiceStatus.valueOf(status.name)
        val response = getGraphileClient().query(GetStripeInvoicesByStatusQuery(statusEnum)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Inserts a refund without a prior lookup or duplicate-key recovery. Both enums are converted
     * by name through the aliased Gql types, and the nullable ids go straight to the generated
     * mutation constructor.
     */
    suspend fun createRefund(
        id: String,
        typeReason: StripeRefundReasonTypes,
        status: StripeRefundStatus,
        chargeId: String? = null,
        paymentIntentId: String? = null,
        customerId: String? = null,
        accountId: String,
        userId: String? = null,
        referenceId: String? = null
    ): Refund {
        val response = getGraphileClient().mutation(
            CreateStripeRefundMutation(
                id = id,
                typeReason = GqlStripeRefundReasonTypes.valueOf(typeReason.name),
                status = GqlStripeRefundStatus.valueOf(status.name),
                chargeId = chargeId,
                paymentIntentId = paymentIntentId,
                customerId = customerId,
                accountId = accountId,
                userId = userId,
                referenceId = referenceId
            )
        ).lanteNixExecute()

        val data = response.lanteNixData().createStripeRefund?.stripeRefund?.stripeRefundFragment
        // data!! throws NullPointerException for a missing payload; run then makes the fragment
        // the receiver for the mapping.
        return data!!.run {
            // Parameters of the same name shadow the fragment's properties, hence the explicit receiver.
            Refund(
                id = this.id,
                typeReason = StripeRefundReasonTypes.toEnumType(this.typeReason.name),
                status = StripeRefundStatus.toEnumType(this.status.name),
                chargeId = this.chargeId,
                paymentIntentId = this.paymentIntentId,
                customerId = this.customerId,
                accountId = this.accountId,
                userId = this.userId,
                createTime = Instant.parse(createTime.toString()),
                updateTime = updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Unlike the other lookups, this reads a single stripeRefund field rather than a node list, so
     * there is no first-of-many choice; a null field returns null.
     */
    suspend fun getRefundById(id: String): Refund? {
        val response = getGraphileClient().query(GetStripeRefundByIdQuery(id = id)).lanteNixExecute()
        val data = response.lanteNixData().stripeRefund?.stripeRefundFragment ?: return null
        return data.run {
            // Only id needs this., because the id parameter shadows the fragment's id inside run;
            // the other fields have no parameter of that name.
            Refund(
                id = this.id,
                typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                status = StripeRefundStatus.toEnumType(status.name),
                chargeId = chargeId,
                paymentIntentId = paymentIntentId,
                customerId = customerId,
                accountId = accountId,
                userId = userId,
                createTime = Instant.parse(createTime.toString()),
                updateTime = updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Returns every refund for the payment intent within the account, or an empty list when the
     * node list is null.
     */
    suspend fun getRefundsByPaymentIntentIdAndAccountId(
        paymentIntentId: String,
        accountId: String
    ): List<Refund> {
        val response = getGraphileClient().query(
            GetStripeRefundsByPaymentIntentIdAndAccountIdQuery(
                paymentIntentId = paymentIntentId,
                accountId = accountId
            )
        ).lanteNixExecute()

        return response.lanteNixData().stripeRefunds?.nodes?.map { node ->
            node.stripeRefundFragment.run {
                // paymentIntentId and accountId need this. because the method's parameters of
                // those names shadow the fragment inside run; the bare id reads the fragment,
                // since this method has no id parameter.
                Refund(
                    id = id,
                    typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                    status = StripeRefundStatus.toEnumType(status.name),
                    chargeId = chargeId,
                    paymentIntentId = this.paymentIntentId,
                    customerId = customerId,
                    accountId = this.accountId,
                    userId = userId,
                    createTime = Instant.parse(createTime.toString()),
                    updateTime = updateTime?.let { Instant.parse(it.toString()) }
                )
            }
        } ?: emptyList()
    }

    /**
     * Returns every refund for the charge, or an empty list when the node list is null.
     */
    suspend fun getRefundsByChargeId(chargeId: String): List<Refund> {
        val response = getGraphileClient().query(
            GetStripeRefundsByChargeIdQuery(chargeId = chargeId)
        ).lanteNixExecute()

        return response.lanteNixData().stripeRefunds?.nodes?.map { node ->
            node.stripeRefundFragment.run {
                // chargeId needs this. for the same shadowing reason, and all other bare names
                // read the fragment.
                Refund(
                    id = id,
                    typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                    status = StripeRefundStatus.toEnumType(status.name),
                    chargeId = this.chargeId,
                    paymentIntentId = paymentIntentId,
                    customerId = customerId,
                    accountId = accountId,
                    userId = userId,
                    createTime = Instant.parse(createTime.toString()),
                    updateTime = updateTime?.let { Instant.parse(it.toString()) }
                )
            }
        } ?: emptyList()
    }

    /**
     * Returns the refunds for a customer within an account; null or empty node lists return an
     * empty list early.
     */
    public suspend fun getRefundsByCustomerIdAndAccountId(
        customerId: String,
        accountId: String,
    ): List<Refund> {
        val nodes = getGraphileClient()
            .query(
                GetStripeRefundsByCustomerIdAndAccountIdQuery(
                    customerId = customerId,
                    accountId = accountId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            // Refund is built positionally in the order id, reason, status, chargeId,
            // paymentIntentId, customerId, accountId, userId, createTime and updateTime.
            // Reordering the constructor's String? parameters would compile and shift these
            // values.
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * The reason type is converted to the GraphQL enum by name before the query is sent.
     */
    public suspend fun getRefundsByReasonTypeAndAccountId(
        type: StripeRefundReasonTypes,
        accountId: String,
    ): List<Refund> {
        val nodes = getGraphileClient()
            .query(
                GetStripeRefundsByReasonTypeAndAccountIdQuery(
                    type = com.lantenix.service.graphql.type.StripeRefundReasonTypes.valueOf(type.name),
                    accountId = accountId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Returns every refund recorded for the account, or an empty list.
     */
    public suspend fun getRefundsByAccountId(accountId: String): List<Refund> {
        val nodes = getGraphileClient()
            .query(GetStripeRefundsByAccountIdQuery(accountId = accountId))
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Only status can be patched, and since it is non-null here, presentIfNotNull always yields a
     * present value. The !! below throws NullPointerException if the payload is missing.
     */
    public suspend fun updateRefundById(id: String, status: StripeRefundStatus): Refund {
        val refund = getGraphileClient()
            .mutation(
                UpdateStripeRefundMutation(
                    input = UpdateStripeRefundInput(
                        id = id,
                        patch = StripeRefundPatch(
                            status = Optional.presentIfNotNull(
                                com.lantenix.service.graphql.type.StripeRefundStatus.valueOf(status.name)
                            )
                        )
                    )
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .updateStripeRefund
            ?.stripeRefund!!
        val data = refund.stripeRefundFragment
        return Refund(
            data.id,
            StripeRefundReasonTypes.toEnumType(data.typeReason.name),
            StripeRefundStatus.toEnumType(data.status.name),
            data.chargeId,
            data.paymentIntentId,
            data.customerId,
            data.accountId,
            data.userId,
            Instant.parse(data.createTime.toString()),
            data.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Inserts a terminal location using positional mutation arguments, so their order has to
     * follow the generated constructor; swapping two String? arguments such as state and city
     * would still compile.
     */
    suspend fun createTerminalLocation(
        id: String,
        displayName: String,
        country: String,
        state: String? = null,
        city: String? = null,
        addressLine1: String,
        addressLine2: String? = null,
        postalCode: String? = null,
        accountId: String,
        userId: String? = null
    ): TerminalLocation {
        // lanteNixExecute and lanteNixData run the mutation and unwrap its data, so any failure
        // surfaces from there before the result is read.
        val response = getGraphileClient()
            .mutation(
                CreateStripeTerminalLocationMutation(
                    id,
                    displayName,
                    country,
                    state,
                    city,
                    addressLine1,
                    addressLine2,
                    postalCode,
                    accountId,
                    userId
                )
            ).lanteNixExecute().lanteNixData()

        // !! makes a missing payload throw NullPointerException.
        val terminalLocation = response.createStripeTerminalLocation?.stripeTerminalLocation!!

        // Each field is read through terminalLocation.stripeTerminalLocationFragment; deleted and
        // updateTime come from the server's row, not from the input.
        return TerminalLocation(
            id = terminalLocation.stripeTerminalLocationFragment.id,
            displayName = terminalLocation.stripeTerminalLocationFragment.displayName,
            country = terminalLocation.stripeTerminalLocationFragment.country,
            state = terminalLocation.stripeTerminalLocationFragment.state,
            city = terminalLocation.stripeTerminalLocationFragment.city,
            addressLine1 = terminalLocation.stripeTerminalLocationFragment.addressLine1,
            addressLine2 = terminalLocation.stripeTerminalLocationFragment.addressLine2,
            postalCode = terminalLocation.stripeTerminalLocationFragment.postalCode,
            deleted = terminalLocation.stripeTerminalLocationFragment.deleted,
            accountId = terminalLocation.stripeTerminalLocationFragment.accountId,
            userId = terminalLocation.stripeTerminalLocationFragment.userId,
            createTime = Instant.parse(terminalLocation.stripeTerminalLocationFragment.createTime.toString()),
            updateTime = terminalLocation.stripeTerminalLocationFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Each null argument becomes absent in the patch, so a column such as addressLine2 cannot be
     * cleared to null through this method; deleted = true sets the flag.
     */
    suspend fun updateTerminalLocationById(
        id: String,
        displayName: String? = null,
        country: String? = null,
        state: String? = null,
        city: String? = null,
        addressLine1: String? = null,
        addressLine2: String? = null,
        postalCode: String? = null,
        deleted: Boolean? = null
    ): TerminalLocation {
        val input = UpdateStripeTerminalLocationInput(
            patch = StripeTerminalLocationPatch(
                displayName = Optional.presentIfNotNull(displayName),
                country = Optional.presentIfNotNull(country),
                state = Optional.presentIfNotNull(state),
                city = Optional.presentIfNotNull(city),
                addressLine1 = Optional.presentIfNotNull(addressLine1),
                addressLine2 = Optional.presentIfNotNull(addressLine2),
                postalCode = Optional.presentIfNotNull(postalCode),
                deleted = Optional.presentIfNotNull(deleted),
            ),
            id = id
        )
        val response = getGraphileClient()
            .mutation(UpdateStripeTerminalLocationMutation(input))
            .lanteNixExecute().lanteNixData()

        // !! throws NullPointerException for a missing payload.
        val terminalLocation = response.updateStripeTerminalLocation?.stripeTerminalLocation!!
        return TerminalLocation(
            id = terminalLocation.stripeTerminalLocationFragment.id,
            displayName = terminalLocation.stripeTerminalLocationFragment.displayName,
            country = terminalLocation.stripeTerminalLocationFragment.country,
            state = terminalLocation.stripeTerminalLocationFragment.state,
            city = terminalLocation.stripeTerminalLocationFragment.city,
            addressLine1 = terminalLocation.stripeTerminalLocationFragment.addressLine1,
            addressLine2 = terminalLocation.stripeTerminalLocationFragment.addressLine2,
            postalCode = terminalLocation.stripeTerminalLocationFragment.postalCode,
            deleted = terminalLocation.stripeTerminalLocationFragment.deleted,
            accountId = terminalLocation.stripeTerminalLocationFragment.accountId,
            userId = terminalLocation.stripeTerminalLocationFragment.userId,
            createTime = Instant.parse(terminalLocation.stripeTerminalLocationFragment.createTime.toString()),
            updateTime = terminalLocation.stripeTerminalLocationFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * The id is passed as the query's nodeId variable. The result is a single field rather than a
     * list, so a null field returns null.
     */
    suspend fun getTerminalLocationById(id: String): TerminalLocation? {
        val response = getGraphileClient()
            .query(GetStripeTerminalLocationByIdQuery(nodeId = id))
            .lanteNixExecute()
            .lanteNixData()

        return response.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { terminalLocation ->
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
                updateTime = terminalLocation.updateTime?.let { Instant.parse(it.toString()) }
            )
        }

    }

    /**
     * A null node list gives a null locationsList, which the last line turns into an empty list.
     */
    suspend fun getTerminalLocationsByAccountId(accountId: String): List<TerminalLocation> {
        val locationsList = getGraphileClient().query(GetStripeTerminalLocationsByAccountIdQuery(accountId))
            .lanteNixExecute().lanteNixData().stripeTerminalLocations?.nodes?.map {
                TerminalLocation(
                    id = it.stripeTerminalLocationFragment.id,
                    displayName = it.stripeTerminalLocationFragment.displayName,
                    country = it.stripeTerminalLocationFragment.country,
                    state = it.stripeTerminalLocationFragment.state,
                    city = it.stripeTerminalLocationFragment.city,
                    addressLine1 = it.stripeTerminalLocationFragment.addressLine1,
                    addressLine2 = it.stripeTerminalLocationFragment.addressLine2,
                    postalCode = it.stripeTerminalLocationFragment.postalCode,
                    deleted = it.stripeTerminalLocationFragment.deleted,
                    accountId = it.stripeTerminalLocationFragment.accountId,
                    userId = it.stripeTerminalLocationFragment.userId,
                    createTime = Instant.parse(it.stripeTerminalLocationFragment.createTime.toString()),
                    updateTime = if (it.stripeTerminalLocationFragment.updateTime != null) Instant.parse(it.stripeTerminalLocationFragment.updateTime.toString()) else null
                )
            }
        // isNullOrEmpty covers both the null from an absent list and an empty list; a non-empty
        // list is returned as is.
        return if(!locationsList.isNullOrEmpty()) locationsList else listOf()
    }

    /**
     * Expression-bodied: the mutation is built and run, then the fragment is forced with !!, so a
     * missing payload throws NullPointerException. deviceType goes across by name.
     */
    suspend fun createTerminalReader(
        id: String,
        label: String?,
        locationId: String,
        deviceType: StripeTerminalReaderTypes,
        serialNumber: String,
        accountId: String,
        userId: String? = null
    ): TerminalReader =  getGraphileClient().mutation(
        CreateStripeTerminalReaderMutation(
            id = id,
            label = label,
            locationId = locationId,
            deviceType = com.lantenix.service.graphql.type.StripeTerminalReaderTypes.valueOf(deviceType.name),
            serialNumber = serialNumber,
            accountId = accountId,
            userId = userId
        )
    ).lanteNixExecute().lanteNixData().createStripeTerminalReader?.stripeTerminalReader?.stripeTerminalReaderFragment!!.let {
        // updateTime is parsed only when non-null, while createTime is parsed unconditionally.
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
            updateTime = if (it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }

    /**
     * Patches label and deleted only. Nulls are omitted from the patch, and a missing payload
     * throws NullPointerException through !!.
     */
    suspend fun updateTerminalReaderById(
        id: String,
        label: String? = null,
        deleted: Boolean? = null
    ): TerminalReader =  getGraphileClient().mutation(
        UpdateStripeTerminalReaderMutation(
            input = UpdateStripeTerminalReaderInput(
                id = id,
                patch = StripeTerminalReaderPatch(
                    label = Optional.presentIfNotNull(label),
                    deleted = Optional.presentIfNotNull(deleted)
                )
            )
            )
        ).lanteNixExecute().lanteNixData().updateStripeTerminalReader?.stripeTerminalReader?.stripeTerminalReaderFragment!!.let {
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
            updateTime = if (it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }

    /**
     * Reads a single stripeTerminalReader field by id and returns null when that field or its
     * fragment is absent.
     */
    suspend fun getTerminalReaderById(
        id: String
    ): TerminalReader?  =  getGraphileClient().query(
        GetStripeTerminalReaderByIdQuery(stripeTerminalReaderId = id)
    ).lanteNixExecute().lanteNixData().stripeTerminalReader?.stripeTerminalReaderFragment?.let {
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
            updateTime = if(it.updateTime != null) Instant.parse(it.updateTime.toString()) else null
        )
    }

    /**
     * The suppression only silences the IDE's duplicate-code inspection; it does not change
     * behavior.
     */
    @Suppress("DuplicatedCode")
    suspend fun getTerminalReaderByLocationId(locationId: String): List<TerminalReader> {
        val query =  GetStripeTerminalReadersByLocationIdQuery(locationId)
        val result = getGraphileClient().query(query).lanteNixExecute()
        val data = result.lanteNixData().stripeTerminalReaders?.nodes
        // Null and empty node lists both give an empty list, so the mapping only runs on real
        // rows.
        return if (data.isNullOrEmpty()) {
            emptyList()
        } else {
            data.map { stripeTerminalReader ->
                with (stripeTerminalReader.stripeTerminalReaderFragment) {
                    // locationId reads this. because the parameter of the same name shadows the
                    // fragment. deleted and accountId use this. without needing it, and the
                    // remaining bare names read the fragment.
                    TerminalReader(
                        id = id,
                        locationId = this.locationId,
                        label = label,
                        deviceType = StripeTerminalReaderTypes.toEnumType(deviceType.name),
                        serialNumber = serialNumber,
                        deleted = this.deleted,
                        accountId = this.accountId,
                        userId = userId,
                        createTime = Instant.parse(createTime.toString()),
                        updateTime = updateTime?.let { Instant.parse(it.toString()) }
                    )
                }
            }
        }
    }

    /**
     * Returns every reader with the serial number, mapped through toTerminalReader; empty or null
     * nodes give an empty list.
     */
    @Suppress("DuplicatedCode")
    suspend fun getTerminalReaderBySerialNumber(serialNumber: String): List<TerminalReader> {
        val query =  GetStripeTerminalReadersBySerialNumberQuery(serialNumber)
        val result = getGraphileClient().query(query).lanteNixExecute()

        val data = result.lanteNixData().stripeTerminalReaders?.nodes
        return if (data.isNullOrEmpty()) {
            emptyList()
        } else {
            data.map { stripeTerminalReader ->
                stripeTerminalReader.stripeTerminalReaderFragment.toTerminalReader()
            }
        }
    }
    /**
     * The extension has no parameters, so every bare name inside reads the fragment; it maps the
     * same fields as the inline TerminalReader builders above.
     */
    private fun StripeTerminalReaderFragment.toTerminalReader() = TerminalReader(
        id = id,
        locationId = locationId,
        label = label,
        deviceType = StripeTerminalReaderTypes.toEnumType(deviceType.name),
        serialNumber = serialNumber,
        deleted = deleted,
        accountId = accountId,
        createTime = Instant.parse(createTime.toString()),
        updateTime = updateTime?.let { Instant.parse(it.toString()) },
        userId = userId
    )
}
