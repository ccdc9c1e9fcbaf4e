package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeSubscriptionOperationStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionOperationTypes
import com.lantenix.client.model.stripe.StripeSubscriptionStatus
import com.lantenix.client.model.stripe.Subscription
import com.lantenix.client.model.stripe.SubscriptionOperation
import com.lantenix.service.graphql.CreateStripeSubscriptionsOperationMutation
import com.lantenix.service.graphql.UpdateStripeSubscriptionMutation
import com.lantenix.service.graphql.type.CreateStripeSubscriptionsOperationInput
import com.lantenix.service.graphql.type.StripeSubscriptionPatch
import com.lantenix.service.graphql.type.StripeSubscriptionsOperationInput
import com.lantenix.service.graphql.type.UpdateStripeSubscriptionInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/**
 * Each call builds its mutation on getGraphileClient() and converts the generated response types
 * into the client model types.
 */
class StripeClient {
	// Subscriptions
	suspend fun updateSubscriptionById(id: String, status: StripeSubscriptionStatus? = null, defaultPaymentMethodId: String? = null) : Subscription {
		// Only non-null arguments reach the patch, so passing both as null sends an update that
		// sets no field.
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

		// A null payload or null subscription here ends in a NullPointerException from !!, unlike
		// createSubscriptionOperation, which fails through checkNotNull with a message.
		val stripeSubscription = response.updateStripeSubscription?.stripeSubscription!!.stripeSubscriptionFragment

		// Inside with, bare names like id and status resolve to the fragment's fields, not to this
		// method's parameters of the same name.
		return with(stripeSubscription) {
			Subscription(
				id = id,
				customerId = customerId,
				defaultPaymentMethodId = defaultPaymentMethodId,
				status= StripeSubscriptionStatus.toEnumType(status.name),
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
		// Nullable arguments are sent as absent rather than as explicit null, so a null never
		// clears a value on the created record.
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

		// Any null link in the response chain, not only a failed call, ends in the
		// IllegalStateException below.
		val operation = response.createStripeSubscriptionsOperation?.stripeSubscriptionsOperation?.stripeSubscriptionsOperationFragment
		checkNotNull(operation) { "Failed to create Stripe subscription operation" }

		// Scalar times are parsed back through their string form, so they must print as ISO-8601
		// for Instant.parse to succeed; a null createTime or updateTime stays null.
		return with(operation) {
			SubscriptionOperation(
				id = id,
				subscriptionId = subscriptionId,
				invoiceId = invoiceId,
				accountId = accountId,
				userId = userId,
				referenceId = referenceId,
				operationType = StripeSubscriptionOperationTypes.valueOf(this.operationType.name),
				status = StripeSubscriptionOperationStatusTypes.valueOf(this.status.name),
				metadata = metadata,
				currentRecurringAmount = bigIntToLong(currentRecurringAmount),
				nextRecurringAmount = bigIntToLong(nextRecurringAmount),
				scheduledEffectiveAt = scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
				canceledAt = canceledAt?.let { Instant.parse(it.toString()) },
				createTime = createTime?.let { Instant.parse(it.toString()) },
				updateTime = updateTime?.let { Instant.parse(it.toString()) },
			)
		}
	}


}
