/*
 * Tests the subscription client end to end against the server configured in StandIn, covering
 * subscriptions, the plan catalogue, links between stores and cards, payment attempts and request
 * headers. Each test makes its rows under a random store id and an organization id built from it,
 * so listings filtered by store or organization hold only that test's rows. Plan 1 and the priced
 * plans already exist on the server. Cards are made through PaymentClient, and subscriptions are
 * created before the links and payments that refer to them.
 */
package com.lantenix.apiclient.subscription

import com.apollographql.apollo.api.http.HttpHeader
import com.lantenix.apiclient.LanteNixClient
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.create
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.payment.PaymentClient
import com.lantenix.client.model.payment.PaymentFacilitatorTypes.STRIPE
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType.PENDING
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType.PROCESSED
import com.lantenix.client.model.subscription.SubscriptionPlanType.MONTHLY
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus.ACTIVE
import com.lantenix.client.model.subscription.SubscriptionStatus.CANCELED
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class SubscriptionClientTest {
    private val client = LanteNixClient::class.create(StandIn.serverConfig).subscriptionClient
    /**
     * JUnit creates a new instance for each test method by default, so every test gets a fresh
     * store id and organization "org-<store>". This is why listings by store or organization can
     * be compared with exact lists.
     */
    private val store = UUID.randomUUID().toString()
    private val t = "token"

    /**
     * Only the card helper calls this client, and the ids it returns become the card of a store
     * link or a payment.
     */
    private val payments = PaymentClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))

    // Plan 1 is a stand-in's seeded row; cards are stored through PaymentClient.
    private suspend fun card(lastFour: String) = payments.createPaymentMethod(PaymentMethodDB(0, STRIPE, "pm-${UUID.randomUUID()}",
        PaymentPaymentMethodBrandTypes.VISA, lastFour, 12, 2030, null, null, null, Clock.System.now(), null))!!.id

    /**
     * Creates an active Stripe subscription on plan 1 for this test's store. Every caller uses the
     * result as the subscription id.
     */
    private suspend fun subscribe() = client.createSubscription(
        SubscriptionDB(null, 1, null, null, null, SubscriptionProviderType.STRIPE, Instant.parse("2030-01-01T00:00:00Z"),
            null, null, null, ACTIVE, "org-$store", store, "user", null, null), t)

    /**
     * Starts a pending attempt 0 for the subscription and card. The !! turns a null reply into a
     * test failure.
     */
    private suspend fun pay(sub: Int, card: Int) = client.createSubscriptionPayment(
        SubscriptionPaymentDB(null, sub, STRIPE, "sf", null, card, PENDING, 0, "org-$store", store, null, null), t)!!

    @Test
    fun `creates, updates and finds subscriptions`() = runBlocking {
        val id = subscribe()
        val found = client.findSubscriptionById(id, t)!!
        assertEquals(listOf(1, "Stand-in basic", ACTIVE, store), listOf(found.planId, found.plan?.name, found.status, found.storeId))
        val cancel = Instant.parse("2030-02-01T00:00:00Z")
        val canceled = client.updateStatusSubscription(found.copy(status = CANCELED, cancelTime = cancel), t)
        assertEquals(listOf(CANCELED, cancel), listOf(canceled.status, canceled.cancelTime))
        val billing = Instant.parse("2030-03-01T00:00:00Z")
        // This copy is built from found, not canceled, so it still carries ACTIVE and no cancel
        // time. The assertion below shows that the full update writes both back and undoes the
        // cancellation.
        val updated = client.updateSubscription(found.copy(nextBillingTime = billing, planOverride = 2), t)
        assertEquals(listOf(ACTIVE, billing, 2, null), listOf(updated.status, updated.nextBillingTime, updated.planOverride, updated.cancelTime))
        assertEquals(billing, client.findSubscriptionById(id, t)!!.nextBillingTime)
        val newer = subscribe()
        // Passes only if newer is listed before id. A missing newer gives -1, and a missing id
        // makes the range empty.
        val byPlan = client.findSubscriptionsByPlanId(1, t, null, false)!!.map { it.id }
        assertTrue(byPlan.indexOf(newer) in 0 until byPlan.indexOf(id))
        assertTrue(client.findSubscriptionsByFacilitatorType(SubscriptionProviderType.STRIPE, t)!!.any { it.id == id })
        val payment = pay(id, card("4242"))
        // single fails on zero or several matches. The subscription must appear once, with its
        // payments and their cards nested.
        val listed = client.getSubscriptionStoresByStatusAndProvider(SubscriptionProviderType.STRIPE, ACTIVE, t)!!.single { it.id == id }
        assertEquals(listOf(payment.id), listed.payments!!.map { it.id })
        assertEquals("4242", listed.payments!![0].paymentMethod?.lastFour)
    }

    @Test
    fun `reads the plan catalogue dearest first`() = runBlocking {
        assertEquals(MONTHLY, client.getSubscriptionPlanById(1, t)!!.trialType)
        // Both listings run from highest price to lowest. Exact lists also require that no other
        // plan of that provider or type exists.
        assertEquals(listOf(300.0, 30.0, 10.0), client.getSubscriptionPlanByProviderType(SubscriptionProviderType.STRIPE, t)!!.map { it.price })
        assertEquals(listOf(30.0, 20.0, 10.0), client.getSubscriptionPlanByType(MONTHLY, t)!!.map { it.price })
        assertNull(client.getSubscriptionPlanById(-1, t))
    }

    @Test
    fun `links stores to subscriptions and cards`() = runBlocking {
        val sub = subscribe()
        val (first, second) = card("4242") to card("4444")
        val link = SubscriptionStoreDB(null, sub, "sf", first, STRIPE, "org-$store", store, "user", null, null, null)
        val created = client.createSubscriptionStore(link, t)!!
        assertEquals("Stand-in basic", created.subscription?.plan?.name)
        assertEquals(second, client.updateSubscriptionStore(created.copy(paymentCreditCardId = second), t)!!.paymentCreditCardId)
        assertEquals("4444", client.findSubscriptionStoreById(created.id!!, t)!!.paymentCreditCard?.lastFour)
        assertEquals(listOf(created.id), client.findSubscriptionStoresByOrganizationId("org-$store", t)!!.map { it.id })
        // Saving the same link again creates a second row instead of failing.
        val newer = client.createSubscriptionStore(link, t)!!
        // This lookup returns one link, not a list: the newer of the two here, or null for a store
        // that has none.
        assertEquals(newer.id, client.findSubscriptionStoresByStoreId(store, t)!!.id)
        assertEquals(listOf(newer.id, created.id), client.findSubscriptionStoresByOrganizationId("org-$store", t)!!.map { it.id })
        assertTrue(client.getSubscriptionStoresByFacilitator(STRIPE, t)!!.any { it.id == created.id && it.subscription?.id == sub })
        assertNull(client.findSubscriptionStoresByStoreId("none-$store", t))
    }

    @Test
    fun `records payment attempts and totals the processed ones`() = runBlocking {
        val sub = subscribe()
        val card = card("4242")
        val first = pay(sub, card)
        // The reply nests the card and the subscription, which the assertion below reads.
        val done = client.updateSubscriptionPayment(first.copy(status = PROCESSED, paymentFacilitatorId = "pi-$store", attempt = 1), t)!!
        assertEquals(listOf(PROCESSED, 1, "4242", sub), listOf(done.status, done.attempt, done.paymentMethod?.lastFour, done.subscription?.id))
        assertEquals("pi-$store", client.getSubscriptionPaymentById(first.id!!, t)!!.paymentFacilitatorId)
        val second = pay(sub, card)
        assertEquals(listOf(second.id, first.id), client.getSubscriptionPaymentsBySubscriptionId(sub, t)!!.map { it.id })
        val processed = client.getSubscriptionPaymentsByStatusAndFacilitatorType(STRIPE, PROCESSED, t)!!.map { it.id }
        assertTrue(first.id in processed && second.id !in processed)
        // The second attempt is still pending, so only the first counts and the total is 1.
        assertEquals(1, client.getTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndPaymentFacilitatorId(sub, STRIPE, card, store, t))
    }

    @Test
    fun `sends store and organization headers only for plain users, the server key only when given`() = runBlocking {
        val seen = mutableListOf<List<HttpHeader>>()
        // recordingHeaders appends the headers of each request to seen, one list per call, in call
        // order.
        val recording = SubscriptionClient(StandIn.recordingHeaders(seen))
        // This is a plain user with store 7 and no organization, so only storeId is expected.
        recording.getSubscriptionPlanById(1, t, SecurityValuesLanteNixPlain(7, null), plainUser = true)
        // Not a plain user, so neither store nor organization header is sent, although both are
        // given.
        recording.getSubscriptionPlanById(1, t, SecurityValuesLanteNixPlain(7, 8))
        recording.findSubscriptionStoresByStoreId(store, serverSecretKey = "key")
        // Only the three headers of interest are kept, written as name=value, so other transport
        // headers do not affect the comparison.
        assertEquals(listOf(listOf("storeId=7"), listOf(), listOf("X-AC-S2S=key")),
            seen.map { sent -> sent.filter { it.name in listOf("storeId", "organizationId", "X-AC-S2S") }.map { "${it.name}=${it.value}" } })
    }
}
