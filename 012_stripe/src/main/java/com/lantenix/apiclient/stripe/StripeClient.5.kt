package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.service.graphql.GetStripePaymentIntentsByCustomerIdQuery
import com.lantenix.service.graphql.GetStripePaymentIntentsByStatusQuery
import com.lantenix.service.graphql.GetStripePaymentIntentsByUserIdQuery
import com.lantenix.service.graphql.UpdateStripePaymentIntentMutation
import com.lantenix.service.graphql.type.StripePaymentIntentPatch
import com.lantenix.service.graphql.type.UpdateStripePaymentIntentInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import com.lantenix.service.graphql.type.StripePaymentIntentStatus as GraphqlStripePaymentIntentStatus

/**
 * Each query maps the same fragment fields into PaymentIntent; a new fragment field has to be
 * added in all four mappings.
 */
class StripeClient {

  suspend fun getPaymentIntentsByCustomerId(customerId: String): List<PaymentIntent> {
    val response =
      getGraphileClient().query(GetStripePaymentIntentsByCustomerIdQuery(customerId)).lanteNixExecute()
    // takeIf turns an empty list into null so the elvis branch returns emptyList() for it as well
    // as for absent data.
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

  suspend fun getPaymentIntentsByStatus(status: StripePaymentIntentStatus): List<PaymentIntent> {
    // The model status is mapped to the GraphQL enum by its string form
    val response = getGraphileClient().query(GetStripePaymentIntentsByStatusQuery(GraphqlStripePaymentIntentStatus.valueOf(status.toString()))).lanteNixExecute()
    // A missing collection, missing nodes or an empty list all yield an empty list, never null.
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

  suspend fun updatePaymentIntentById(
    id: String,
    status: StripePaymentIntentStatus? = null,
    customerId: String? = null,
    email: String? = null,
    paymentMethodId: String? = null
  ): PaymentIntent {
    // The email parameter goes into the patch although PaymentIntent built from the response
    // carries no email field.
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
    // A null update result or a null payment intent in it throws NullPointerException here instead
    // of returning; callers get an exception, never a null PaymentIntent.
    return response.lanteNixData().updateStripePaymentIntent?.stripePaymentIntent!!.stripePaymentIntentFragment.let {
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
}
