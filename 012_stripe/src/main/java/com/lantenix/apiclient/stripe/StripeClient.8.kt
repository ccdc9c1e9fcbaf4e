package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.CheckoutSession
import com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus
import com.lantenix.client.model.stripe.StripeCheckoutSessionStatus
import com.lantenix.client.model.stripe.StripeSubscriptionStatus
import com.lantenix.client.model.stripe.Subscription
import com.lantenix.service.graphql.CreateStripeSubscriptionMutation
import com.lantenix.service.graphql.GetStripeCheckoutSessionsBySubscriptionIdQuery
import com.lantenix.service.graphql.UpdateStripeCheckoutSessionMutation
import com.lantenix.service.graphql.type.CreateStripeSubscriptionInput
import com.lantenix.service.graphql.type.StripeCheckoutSessionPatch
import com.lantenix.service.graphql.type.StripeSubscriptionInput
import com.lantenix.service.graphql.type.UpdateStripeCheckoutSessionInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

public class StripeClient() {

	/**
	 * Only non-null arguments are sent, so calling with just an id sends an empty patch and
	 * returns the session as the server then holds it.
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
									// Converts between the client enum and the generated GraphQL
									// enum by constant name; valueOf throws
									// IllegalArgumentException if the two enums ever disagree on a
									// name.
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
		// The `!!` throws NullPointerException when the mutation returns no payload or no session,
		// so callers see a crash rather than a null result.
		val checkoutSession = response.updateStripeCheckoutSession?.stripeCheckoutSession!!.stripeCheckoutSessionFragment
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
	 * Returns every node the query yields, mapped in the order the server returned them.
	 */
	public suspend fun getCheckoutSessionsBySubscriptionId(subscriptionId: String): List<CheckoutSession> {
		val graphileClient = getGraphileClient()
		val response =
			graphileClient.query(GetStripeCheckoutSessionsBySubscriptionIdQuery(subscriptionId = subscriptionId))
				.lanteNixExecute()
				.lanteNixData()
		// A missing connection yields an empty list, the same result as a subscription with no
		// sessions.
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
	 * Creates the subscription row and returns what the server stored, not the arguments passed
	 * in.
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
		val response =
			graphileClient.mutation(
				CreateStripeSubscriptionMutation(
					CreateStripeSubscriptionInput(
						subscription =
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
		// Throws NullPointerException if the create payload or its subscription is null instead of
		// returning a partial result.
		val subscriptionFragment = response.createStripeSubscription?.stripeSubscription!!.stripeSubscriptionFragment
		// Only the fragment fields listed here are copied; referenceId is sent on create but not
		// read back into the result.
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
}
