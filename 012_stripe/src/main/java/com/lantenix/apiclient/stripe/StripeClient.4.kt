package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.PaymentMethod
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.service.graphql.CreateStripePaymentIntentMutation
import com.lantenix.service.graphql.GetStripePaymentIntentByIdQuery
import com.lantenix.service.graphql.GetStripePaymentMethodByIdQuery
import com.lantenix.service.graphql.GetStripePaymentMethodsByCustomerIdQuery
import com.lantenix.service.graphql.type.CreateStripePaymentIntentInput
import com.lantenix.service.graphql.type.StripePaymentIntentInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

class StripeClient {

    suspend fun getPaymentMethodById(id: String): PaymentMethod? {
        val paymentMethodQuery = getGraphileClient().query(GetStripePaymentMethodByIdQuery(id))
        val paymentMethodResponse = lanteNixExecute(paymentMethodQuery)

        val paymentMethodData = lanteNixData(paymentMethodResponse)
        val paymentMethod = paymentMethodData.stripePaymentMethods?.nodes

        // Both a missing list and an empty list map to null; only the first node is mapped.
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
     * Despite the singular name, the query can match several methods; only the first node in the
     * order the server returns is kept, and any others are dropped.
     */
    suspend fun getPaymentMethodByCustomerId(customerId: String): PaymentMethod? {
        val paymentMethodQuery = getGraphileClient().query(GetStripePaymentMethodsByCustomerIdQuery(customerId))
        val paymentMethodResponse = lanteNixExecute(paymentMethodQuery)

        val paymentMethodData = lanteNixData(paymentMethodResponse)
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
     * The lookup and the create are two separate requests, so two concurrent calls with the same
     * id can both pass the existence check; the server then decides which create wins.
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
        val temp = getPaymentIntentById(id)

        // If it exists, return null
        if (temp != null) {
            // An existing intent with this id makes the call return null without writing anything,
            // so null means "already exists" here rather than "failed"; callers cannot tell a
            // duplicate from a missing response by the result alone.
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
        val paymentIntentResponse = lanteNixExecute(paymentIntentMutation)

        val paymentIntentData = lanteNixData(paymentIntentResponse)
        val paymentIntent = paymentIntentData.createStripePaymentIntent?.stripePaymentIntent
        // Throws NullPointerException when the mutation returns no payload or no intent, so a
        // create that yields nothing fails loudly instead of returning null, keeping null reserved
        // for the duplicate case.
        paymentIntent!!

        val spi = paymentIntent.stripePaymentIntentFragment
        // Unlike getPaymentIntentById, this mapping leaves paymentMethodId and updateTime unset,
        // so the returned object can differ from a later fetch of the same intent.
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
     * Reading by id through the list query lets a missing intent come back as no nodes rather than
     * an error.
     */
    suspend fun getPaymentIntentById(id: String): PaymentIntent? {
        val paymentIntentQuery = getGraphileClient().query(GetStripePaymentIntentByIdQuery(id))
        val paymentIntentResponse = lanteNixExecute(paymentIntentQuery)
        val paymentIntentData = lanteNixData(paymentIntentResponse)
        val paymentIntent = paymentIntentData.stripePaymentIntents?.nodes

        // Both a missing list and an empty list map to null; only the first node is mapped. The
        // status name is converted back through the client enum, so server enum names must match
        // its entries.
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
}
