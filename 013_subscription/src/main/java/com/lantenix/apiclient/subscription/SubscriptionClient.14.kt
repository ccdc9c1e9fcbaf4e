package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.GetSubscriptionStoresByFacilitatorTypeQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes
import kotlinx.datetime.Instant

/**
 * Converts GraphQL query results into the client model types, one level of nesting per related
 * record.
 */
class SubscriptionClient {
  /**
   * Gets the subscription stores of a payment facilitator, or null when there are none.
   */
  suspend fun getSubscriptionStoresByFacilitator(facilitator: com.lantenix.client.model.payment.PaymentFacilitatorTypes, tokenAuth: String? = null,
                                                 securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
                                                 plainUser: Boolean? = false, serverSecretKey: String? = null): List<SubscriptionStoreDB>? {
    // The query runs under whichever credentials are passed; with all of them left null the
    // request goes out under the defaults getClientWithSecurity chooses.
    val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser, serverSecretKey)

    // The client enum is mapped to the GraphQL enum by name through safeValueOf, so both enums
    // must keep matching constant names for the filter to hit the intended facilitator.
    val res = client.query(GetSubscriptionStoresByFacilitatorTypeQuery(PaymentFacilitatorTypes.safeValueOf(facilitator.name))).lanteNixExecute()
    val subscriptions = res.lanteNixData().subscriptionStores
    // An empty node list is treated like a missing one: the caller gets null, never an empty list,
    // so callers test only for null.
    return subscriptions?.nodes?.takeIf { it.isNotEmpty() }?.map {
      // Every enum is rebuilt from its GraphQL rawValue with valueOf, which throws
      // IllegalArgumentException when the server sends a value the client enum lacks, failing the
      // whole call rather than dropping one store.
      SubscriptionStoreDB(
          it.id, it.subscriptionId, it.subscriptionFacilitatorId, it.paymentCreditCardId,
          com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue), it.organizationId, it.storeId, it.userId,
          Instant.parse(it.createTime.toString()), it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
          it.subscription?.let { sub ->
            SubscriptionDB(
                sub.id, sub.planId, sub.plan?.let {
              // Renamed so the nested lambdas below do not shadow the store's own it.
              val p = it
              // Timestamps are rendered to text and parsed back with Instant.parse, so the server
              // value must be ISO-8601; required times throw on bad input, while null optional
              // times such as updateTime stay null.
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
}
