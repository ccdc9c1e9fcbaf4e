package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Customer
import com.lantenix.client.model.stripe.PaymentMethod
import com.lantenix.service.graphql.CreateStripePaymentMethodMutation
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndEmailQuery
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndIdQuery
import com.lantenix.service.graphql.GetStripeCustomersByEmailQuery
import com.lantenix.service.graphql.UpdateStripeCustomerMutation
import com.lantenix.service.graphql.type.StripeCustomerPatch
import com.lantenix.service.graphql.type.UpdateStripeCustomerInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import java.util.concurrent.CancellationException

class StripeClient {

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
            graphileClient.query(
                GetStripeCustomersByAccountIdAndEmailQuery(accountId = accountId, email = email),
            ).lanteNixExecute()

        val customers = response.lanteNixData().stripeCustomers?.nodes
        // Only the first matching node is used; any further matches are ignored, and an absent
        // list, an empty list or a missing fragment all give null.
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
            graphileClient.query(
                GetStripeCustomersByAccountIdAndIdQuery(accountId = accountId, id = id),
            ).lanteNixExecute()

        val customers = response.lanteNixData().stripeCustomers?.nodes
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
            graphileClient.query(
                GetStripeCustomersByEmailQuery(email = email),
            ).lanteNixExecute()

        val customers = response.lanteNixData().stripeCustomers?.nodes
        // Matching by email spans all accounts, so with several customers sharing an address the
        // one returned is whichever the query lists first.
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
        // Only non-null arguments become present in the patch; a null argument leaves that field
        // untouched, so this method cannot clear a field to null.
        val patch =
            StripeCustomerPatch(
                name = Optional.presentIfNotNull(name),
                email = Optional.presentIfNotNull(email),
                deleted = Optional.presentIfNotNull(deleted),
                defaultPaymentMethodId = Optional.presentIfNotNull(defaultPaymentMethodId),
            )

        // The patch is applied to the customer selected by id; fields absent from the patch keep
        // their stored values.
        val response =
            graphileClient.mutation(
                UpdateStripeCustomerMutation(
                    input =
                        UpdateStripeCustomerInput(
                            patch = patch,
                            id = id,
                        ),
                ),
            ).lanteNixExecute()

        // Unlike the lookups, a missing updated customer throws here via the non-null assertion
        // instead of returning null, even though the signature allows null.
        val data = response.lanteNixData().updateStripeCustomer?.stripeCustomer!!.stripeCustomerFragment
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
        // A record with this id already exists, so null is returned and no mutation is sent;
        // callers read null as "already present", not as a failure.
        val existing = getPaymentMethodById(id)
        if (existing != null) {
            return null
        }

        // A create can still collide with a record written after the check above; that case is
        // resolved below rather than failing the call.
        return try {
            val response =
                graphileClient.mutation(
                    CreateStripePaymentMethodMutation(
                        id,
                        accountId,
                        customerId,
                        userId,
                    ),
                ).lanteNixExecute()

            // An empty mutation payload falls back to reading the row by id, so a create that
            // succeeded but returned nothing still yields the record.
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
                // Cancellation must always propagate so structured concurrency is kept, and any
                // error other than a duplicate key on stripe_payment_methods is not ours to
                // absorb.
                throw error
            }
            // If the duplicate row cannot be read back, the original error is rethrown so the
            // caller never gets a silent null for a failed create.
            getPaymentMethodByIdAfterDuplicate(id) ?: throw error
        }
    }

}
