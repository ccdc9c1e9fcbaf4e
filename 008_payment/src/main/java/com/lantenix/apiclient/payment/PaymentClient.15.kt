package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.client.model.payment.PaymentTerminalLocationDB
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreatePaymentTerminalLocationMutation
import com.lantenix.service.graphql.CreatePaymentTerminalLocationStripeTerminalLocationRelationMutation
import com.lantenix.service.graphql.GetPaymentRefundsByPaymentIdQuery
import kotlinx.datetime.Instant

/**
 * Maps GraphQL payment responses into client model objects.
 */
class PaymentClient {

	// Refunds API
	suspend fun getFacilitatorRefundsByPaymentId(paymentId: Int): List<PaymentRefundDB> {
		val query = GetPaymentRefundsByPaymentIdQuery(paymentId)
		val response = getGraphileClient().query(query).lanteNixExecute()

		val refundNodes = response
			.lanteNixData<GetPaymentRefundsByPaymentIdQuery.Data>()
			.paymentFacilitatorRefunds
			?.nodes

		// A missing refunds connection and an empty one both yield an empty list, so callers
		// cannot tell them apart.
		if (refundNodes.isNullOrEmpty()) return emptyList()

		// Enum values are carried across by name, so a server value with no matching name in the
		// client enum depends on how toEnumType handles unknown names.
		return refundNodes.map { node ->
			val f = node.paymentFacilitatorRefundFragment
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

	suspend fun createPaymentFacilitatorTerminalLocation(
		typeFacilitator: PaymentFacilitatorTypes,
		locationFacilitatorId: String,
		organizationId: Int,
		storeId: Int,
		userId: String
	): PaymentTerminalLocationDB? {
		// The server enum is looked up by the client enum's name, so both enums must keep matching
		// names for each facilitator.
		val createPaymentFacilitatorTerminalLocationMutation = CreatePaymentTerminalLocationMutation(
			com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name), locationFacilitatorId, userId, organizationId, storeId
		)

		val createPaymentFacilitatorTerminalLocationResponse = getGraphileClient().mutation(createPaymentFacilitatorTerminalLocationMutation).lanteNixExecute()
		val paymentTerminalLocation = createPaymentFacilitatorTerminalLocationResponse.lanteNixData<CreatePaymentTerminalLocationMutation.Data>().createPaymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocation?.paymentFacilitatorTerminalLocationFragment

		// The location row is returned even if the Stripe relation mutation is skipped, so for
		// non-Stripe facilitators the returned location field comes from whatever relation the
		// create response already carries.
		paymentTerminalLocation?.let { ptl ->
			if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
				// The Stripe relation is created after the location row because it needs ptl.id;
				// it runs only for STRIPE and its response is not read, so the returned object
				// reflects the location as first created and may lack the linked Stripe location.
				val createPaymentTerminalLocationStripeTerminalLocationMutation = CreatePaymentTerminalLocationStripeTerminalLocationRelationMutation(
					paymentTerminalLocationId = ptl.id,
					locationFacilitatorId = locationFacilitatorId,
					userId = userId,
					organizationId = organizationId,
					storeId = storeId,
				)
				getGraphileClient().mutation(createPaymentTerminalLocationStripeTerminalLocationMutation).lanteNixExecute()
			}

			// Timestamps are rebuilt by parsing their string form, so each createTime must print
			// as an ISO-8601 instant for Instant.parse to accept it; a null updateTime stays null.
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
						reader = f.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { r ->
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
				location = ptl.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { l ->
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
		// Reached when the create response has no location fragment; the Stripe relation is then
		// never attempted.
		return null
	}

}
