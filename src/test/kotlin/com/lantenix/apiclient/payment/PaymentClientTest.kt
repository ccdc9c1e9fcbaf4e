/*
 * Exercises PaymentClient, and StripeClient where payment rows point at Stripe objects, against
 * one shared GraphileApiClient. Each instance picks random organization and store numbers, so
 * per-store and per-account listings only see rows this test wrote; the cash drawer test instead
 * creates a real organization and store through Core. The pay helper fixes most createPayment
 * arguments (an amount of 10.0 in usd, WEB origin, user "user") and lets tests vary the
 * facilitator, payment type, facilitator id and transaction id. Where Stripe is involved, the
 * Stripe row is created first and its id is passed to PaymentClient, and reads are expected to
 * join the Stripe data back in.
 */
package com.lantenix.apiclient.payment

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.StandIn.uid
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.core.Core
import com.lantenix.apiclient.stripe.StripeClient
import com.lantenix.client.model.payment.*
import com.lantenix.client.model.payment.PaymentFacilitatorTypes.STRIPE
import com.lantenix.client.model.payment.PaymentFacilitatorTypes.WEPAY
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes.WEB
import com.lantenix.client.model.stripe.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import kotlin.random.Random

class PaymentClientTest {
    /**
     * Both clients share this one GraphileApiClient.
     */
    private val graphile = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token"))
    private val client = PaymentClient(graphile)
    private val stripe = StripeClient(graphile)
    /**
     * nextInt(1, Int.MAX_VALUE) excludes the upper bound, so org and store range from 1 to
     * Int.MAX_VALUE - 1.
     */
    private val org = Random.nextInt(1, Int.MAX_VALUE)
    private val store = Random.nextInt(1, Int.MAX_VALUE)

    /**
     * The 10.0 here is the amount that the update test later expects to survive unchanged; the
     * transaction id is null unless given, which makes the client generate one.
     */
    private suspend fun pay(facilitator: PaymentFacilitatorTypes = WEPAY, type: PaymentTypes = PaymentTypes.CASH, facilitatorId: String? = null, transactionId: String? = null) =
        client.createPayment(facilitator, type, facilitatorId, null, 10.0, "usd", 0.5, 0.3, null, org, store, "user", false, "note", WEB, uid("ref"), null, transactionId)

    @Test
    fun `payment processors are listed by country and by type`() = runBlocking {
        // The test expects STRIPE before WEPAY for US plus FR, only STRIPE for GB, and an empty
        // list rather than null for FR alone.
        assertEquals(listOf(STRIPE, WEPAY), client.getPaymentFacilitatorsByCountriesCode(listOf("US", "FR")).map { it.typeFacilitator })
        assertEquals(listOf(STRIPE), client.getPaymentFacilitatorsByCountriesCode(listOf("GB")).map { it.typeFacilitator })
        assertEquals(listOf<PaymentFacilitatorDB>(), client.getPaymentFacilitatorsByCountriesCode(listOf("FR")))
        // The by-type lookup returns a single nullable row whose countries list holds only US for
        // WEPAY.
        assertEquals(listOf("US"), client.getPaymentFacilitatorsByType(WEPAY)!!.countries)
    }

    @Test
    fun `a store's processor accounts are created, updated and found while active`() = runBlocking {
        val account = uid("acct")
        // This store-level Stripe account is created with a 1.5 percentage fee, which the update
        // below must leave in place.
        val created = client.createPaymentFacilitatorStore(STRIPE, PaymentFacilitatorFeeAmountTypes.PERCENTAGE, 1.5, null, null, account, true, false, org, store, "user")!!
        assertEquals(listOf(created), client.getActivePaymentFacilitatorStoresByStoreId(store))
        assertEquals(created, client.getActivePaymentFacilitatorStoreByStoreIdAndPaymentFacilitatorType(STRIPE, store))
        // No WEPAY account exists for this store, so the typed lookup returns null.
        assertNull(client.getActivePaymentFacilitatorStoreByStoreIdAndPaymentFacilitatorType(WEPAY, store))
        // Only the named arguments change: readyForPayments and the per-transaction fee are
        // updated, while the 1.5 credit card fee set at creation is kept.
        val updated = client.updatePaymentFacilitatorStoreById(created.id, readyForPayments = true, feeAmountPerTransactionApp = 0.2)!!
        assertEquals(listOf(true, 0.2, 1.5), listOf(updated.readyForPayments, updated.feeAmountPerTransactionApp, updated.feeAmountCreditCardTransactionsApp))
        assertEquals(updated, client.getPaymentFacilitatorStoreById(created.id))
        assertEquals(listOf(updated), client.getActivePaymentFacilitatorStoresByAccountFacilitatorId(account))
        // Deactivating the account removes it from both active lookups, which then return empty
        // lists rather than null.
        client.updatePaymentFacilitatorStoreById(created.id, active = false)
        assertEquals(listOf<PaymentFacilitatorStoreDB>(), client.getActivePaymentFacilitatorStoresByStoreId(store))
        assertEquals(listOf<PaymentFacilitatorStoreDB>(), client.getActivePaymentFacilitatorStoresByAccountFacilitatorId(account))
    }

    @Test
    fun `saved cards are created once per facilitator id and found`() = runBlocking {
        val user = uid("user")
        // The card is built with id 0 and a local creation time, and the server replaces both, as
        // the next assertion shows by copying them from the created row.
        val card = PaymentMethodDB(0, STRIPE, uid("pm"), PaymentPaymentMethodBrandTypes.VISA, "4242", 12, 2030, "$org", "$store", user, kotlinx.datetime.Clock.System.now(), null)
        val created = client.createPaymentMethod(card)!!
        assertEquals(card.copy(id = created.id, createTime = created.createTime), created)
        // A second card with the same facilitator id is not created.
        assertNull(client.createPaymentMethod(card.copy(lastFour = "0000")))
        // Every lookup below returns the one card, keyed in turn by its id, organization, user and
        // facilitator id.
        assertEquals(created, client.getPaymentMethodById(created.id))
        assertEquals(listOf(created), client.getPaymentMethodsByOrganizationId(org))
        assertEquals(listOf(created), client.getPaymentMethodsByUserId(user))
        assertEquals(listOf(created), client.getPaymentMethodsByPaymentFacilitatorId(card.paymentMethodFacilitatorId))
        // A newly generated user has no cards, and this lookup returns null rather than an empty
        // list.
        assertNull(client.getPaymentMethodsByUserId(uid("user")))
    }

    @Test
    fun `cash drawers are created, updated and listed`() = runBlocking {
        // These locals shadow the random class fields with the ids of an organization and store
        // that Core creates.
        val org = Core.organization().id
        val store = Core.store(org).id
        val drawer = client.createCashDrawer("Front", null, org, store)!!
        // The positional name and description, plus active and enabled, are written; the result
        // shows enabled switched to false.
        val updated = client.updateCashDrawerById(drawer.id, "Back", "by the door", active = true, enabled = false)!!
        assertEquals(listOf("Back", "by the door", false), listOf(updated.name, updated.description, updated.enabled))
        assertEquals(updated, client.getCashDrawerById(drawer.id))
        assertEquals(listOf(updated), client.getCashDrawersByStoreId(store))
        // getCashDrawers lists every drawer, so only membership is checked.
        assertTrue(updated in client.getCashDrawers())
    }

    @Test
    fun `checkout sessions are recorded with the payment their Stripe session ended in`() = runBlocking {
        // The order matters: intent, then session, then the session's link to the intent, then a
        // payment whose facilitator id is that intent's id, which is the chain that ties the
        // checkout session to the payment.
        val intent = stripe.createPaymentIntent(uid("pi"), "acct", status = StripePaymentIntentStatus.SUCCEEDED)!!
        val session = stripe.createCheckoutSession(uid("cs"), "acct", mode = StripeCheckoutSessionModeTypes.PAYMENT,
            status = StripeCheckoutSessionStatus.COMPLETE, paymentStatus = StripeCheckoutSessionPaymentStatus.PAID)
        stripe.updateCheckoutSessionById(session.id, paymentIntentId = intent.id)
        val payment = pay(STRIPE, PaymentTypes.CARD, intent.id)!!

        // The Stripe relation is written after the session, so the session read back carries the payment.
        val created = client.createCheckoutSession(STRIPE, session.id, 10.0, "usd", PaymentCheckoutSessionStatus.OPEN, org, WEB, "user", store)!!
        // Right after creation the session has no payment id, even though the Stripe chain already
        // exists.
        assertNull(created.paymentId)
        // The status update returns the session with the payment id filled in through that chain.
        val completed = client.updateStatusCheckoutSessionById(created.id, PaymentCheckoutSessionStatus.COMPLETE)!!
        assertEquals(listOf(PaymentCheckoutSessionStatus.COMPLETE, payment.id), listOf(completed.paymentCheckoutSessionStatus, completed.paymentId))
        assertEquals(completed, client.getCheckoutSessionById(created.id))
        // This lookup by the Stripe session id returns a single session, not a list.
        assertEquals(completed, client.getCheckoutSessionsByCheckoutFacilitatorId(session.id))
        assertEquals(listOf(completed), client.getCheckoutSessionsByStoreId(store))
        // A WePay session has no Stripe relation, so no payment.
        assertNull(client.createCheckoutSession(WEPAY, uid("cs"), 1.0, "usd", PaymentCheckoutSessionStatus.OPEN, org, WEB, null, store)!!.paymentId)
    }

    @Test
    fun `payments are created once per transaction id, updated and found with their refunds`() = runBlocking {
        val transactionId = uid("tx")
        val payment = pay(transactionId = transactionId)!!
        assertEquals(transactionId, payment.transactionId)
        // A transaction id that is stored already creates nothing.
        assertNull(pay(transactionId = transactionId))
        // Without one, a 12-hex id is generated.
        assertTrue(Regex("[0-9a-f]{12}").matches(pay()!!.transactionId))

        // Only the payment type and refunded flag change; the 10.0 amount from pay is kept.
        val updated = client.updatePaymentById(payment.id, typePayment = PaymentTypes.CASH_REFUND, refunded = true)!!
        assertEquals(listOf(PaymentTypes.CASH_REFUND, true, 10.0), listOf(updated.typePayment, updated.refunded, updated.amount))
        // A read by id comes back with empty refund lists rather than null.
        assertEquals(updated.copy(paymentRefunds = listOf(), stripeRefunds = listOf()), client.getPaymentById(payment.id))
        // A read by transaction id leaves paymentRefunds null but otherwise matches the updated
        // row.
        assertEquals(updated.copy(paymentRefunds = null), client.getPaymentByTransactionId(transactionId))
        // The store's payments keep their own payment type, not their facilitator's.
        assertEquals(PaymentTypes.CASH_REFUND, client.getPaymentsByStoreId(store).single { it.id == payment.id }.typePayment)
        val facilitatorId = uid("pf")
        // Payments can also be looked up by the facilitator id they were created with.
        val byFacilitator = pay(facilitatorId = facilitatorId)!!
        assertEquals(listOf(byFacilitator.id), client.getPaymentsByPaymentFacilitatorId(facilitatorId).map { it.id })
    }

    @Test
    fun `refunds are recorded, linked to their Stripe refund and found`() = runBlocking {
        val intent = stripe.createPaymentIntent(uid("pi"), "acct", status = StripePaymentIntentStatus.SUCCEEDED)!!
        val payment = pay(STRIPE, PaymentTypes.CARD, intent.id)!!
        // The Stripe refund is tied to the intent, and the facilitator refund below carries both
        // the intent id and the Stripe refund id.
        val stripeRefund = stripe.createRefund(uid("re"), StripeRefundReasonTypes.REQUESTED_BY_CUSTOMER, StripeRefundStatus.SUCCEEDED, paymentIntentId = intent.id, accountId = "acct")
        val refund = client.createFacilitatorRefund(STRIPE, PaymentRefundTypes.PARTIAL, intent.id, stripeRefund.id, payment.id, 4.0, "usd", 0.0, WEB, org, store, "user")!!
        assertEquals(refund, client.getFacilitatorRefundById(refund.id))
        assertEquals(listOf(refund), client.getFacilitatorRefundsByPaymentId(payment.id))
        // A lookup by payment facilitator id uses the intent id, and a lookup by refund
        // facilitator id uses the Stripe refund id.
        assertEquals(listOf(refund), client.getFacilitatorRefundsByPaymentFacilitatorId(intent.id))
        val withPayment = client.getFacilitatorRefundsByRefundFacilitatorId(stripeRefund.id).single()
        // The lookup by refund facilitator id also joins in the refund's payment.
        assertEquals(payment.id, withPayment.payment!!.id)

        // The payment read back carries both its own refunds and the Stripe refunds of its intent.
        val read = client.getPaymentById(payment.id)!!
        assertEquals(listOf(refund), read.paymentRefunds)
        assertEquals(listOf(stripeRefund), read.stripeRefunds)
    }

    @Test
    fun `terminal locations and their card readers are created, updated and found`() = runBlocking {
        val stripeLocation = stripe.createTerminalLocation(uid("tml"), "Shop", "US", addressLine1 = "1 Main St", accountId = "acct")
        val location = client.createPaymentFacilitatorTerminalLocation(STRIPE, stripeLocation.id, org, store, "user")!!
        // The Stripe reader sits in the Stripe location, and the payment reader points at the
        // payment location by its id.
        val stripeReader = stripe.createTerminalReader(uid("tmr"), "Desk", stripeLocation.id, StripeTerminalReaderTypes.STRIPE_M2, uid("sn"), "acct")
        val reader = client.createPaymentFacilitatorTerminalReader(STRIPE, stripeReader.id, location.id, PaymentTerminalReaderOsTypes.ANDROID, "Desk", org, store, "user")!!
        val renamed = client.updateFacilitatorTerminalReaderById(reader.id, name = "Counter")!!
        // The renamed reader carries its joined Stripe reader.
        assertEquals(listOf("Counter", stripeReader), listOf(renamed.name, renamed.terminalReader))
        assertEquals(renamed, client.getPaymentFacilitatorTerminalReaderById(reader.id))
        assertEquals(listOf(renamed), client.getActivePaymentFacilitatorTerminalReadersByLocationId(location.id))
        assertEquals(renamed, client.getPaymentFacilitatorReaderByReaderFacilitator(stripeReader.id))

        val found = client.getPaymentFacilitatorTerminalLocationById(location.id)!!
        // The create result lacks the readers and the Stripe location, which the read by id joins
        // in, so the expected value is the created row with both added.
        assertEquals(location.copy(readers = listOf(renamed), stripeTerminalLocation = stripeLocation), found)
        assertEquals(listOf(found), client.getActivePaymentFacilitatorTerminalLocationsByStoreId(store))
        assertEquals(found, client.getActivePaymentFacilitatorTerminalLocationByLocationFacilitatorId(stripeLocation.id))
        // The second argument is the active flag; once it is false, the store's active locations
        // list is empty.
        val closed = client.updateFacilitatorTerminalLocationById(location.id, false)!!
        assertFalse(closed.active)
        assertEquals(listOf<PaymentTerminalLocationDB>(), client.getActivePaymentFacilitatorTerminalLocationsByStoreId(store))
    }

    @Test
    fun `one reader of a store is its default`() = runBlocking {
        // WePay readers here have no Stripe reader, so null is passed as the facilitator reader
        // id.
        val location = client.createPaymentFacilitatorTerminalLocation(WEPAY, uid("loc"), org, store, "user")!!
        val (a, b) = listOf("A", "B").map { client.createPaymentFacilitatorTerminalReader(WEPAY, null, location.id, PaymentTerminalReaderOsTypes.IOS, it, org, store, "user")!! }
        client.updateDefaultReader(org, store, a.id, true)
        // Making b the default clears a's flag, so the store keeps one default reader.
        client.updateDefaultReader(org, store, b.id, true)
        assertEquals(listOf(false, true), listOf(a, b).map { client.getPaymentFacilitatorTerminalReaderById(it.id)!!.defaultReader })
        // The same call with another store number changes neither reader, so the update is scoped
        // by organization and store; since store is at most Int.MAX_VALUE - 1, store + 1 cannot
        // overflow.
        client.updateDefaultReader(org, store + 1, a.id, true)
        assertEquals(listOf(false, true), listOf(a, b).map { client.getPaymentFacilitatorTerminalReaderById(it.id)!!.defaultReader })
        // Passing false clears b's flag, leaving the store with no default reader.
        client.updateDefaultReader(org, store, b.id, false)
        assertFalse(client.getPaymentFacilitatorTerminalReaderById(b.id)!!.defaultReader)
    }

    @Test
    fun `card-present intents are recorded with their Stripe intent and found`() = runBlocking {
        val intent = stripe.createPaymentIntent(uid("pi"), "acct", status = StripePaymentIntentStatus.REQUIRES_CAPTURE, userId = "user")!!
        val created = client.createFacilitatorCardIntent(STRIPE, intent.id, 12.5, "usd", WEB, null, org, store, "user")!!
        val found = client.getCardIntentById(created.id)!!
        // The read by id joins in the Stripe intent, which the create result lacks.
        assertEquals(created.copy(stripePaymentIntent = intent), found)
        assertEquals(listOf(found), client.getCardIntentsByFacilitatorIntentId(intent.id))
    }
}
