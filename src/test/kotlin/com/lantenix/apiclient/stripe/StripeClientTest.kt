/*
 * Tests run StripeClient against a live GraphQL back end, one test per kind of Stripe record. Each
 * test creates rows, changes them, then reads them back through every lookup and compares whole
 * data-class values. The update result supplies updateTime because the back end sets it. The
 * client and the acct and user ids are fields that each test shares. JUnit Jupiter makes a new
 * instance per test method by default, so each test gets fresh ids, and lists filtered by this
 * user or account hold only that test's rows.
 */
package com.lantenix.apiclient.stripe

import com.apollographql.apollo.api.Optional
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.StandIn.uid
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.stripe.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class StripeClientTest {
    private val client = StripeClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    private val acct = uid("acct")
    private val user = uid("user")

    @Test
    fun `accounts are created, updated and found`() = runBlocking {
        val created = client.createAccount(acct, "Shop", "a@x.io", user, StripeAccountsTypes.EXPRESS, 7)
        // The email is a fixed literal that other runs reuse, so the result is narrowed to this
        // account before comparing, and the lookup is expected to report deleted as false.
        assertEquals(listOf(created.copy(deleted = false)), client.getAccountsByEmail("a@x.io").filter { it.id == acct })
        val updated = client.updateAccountById(acct, businessName = "Shop 2", deleted = true)
        // updateTime comes from the result because only the back end knows it, and the next line
        // checks that it was set.
        assertEquals(created.copy(businessName = "Shop 2", deleted = true, updateTime = updated.updateTime), updated)
        assertNotNull(updated.updateTime)
        assertEquals(updated, client.getAccountById(acct))
        // The account is soft-deleted by now, yet the per-user lookup is still expected to return
        // it.
        assertEquals(listOf(updated), client.getAccountsByUserId(user))
        assertTrue(updated in client.getAccountsByType(StripeAccountsTypes.EXPRESS))
        // For a user with no accounts the lookup is expected to give null, not an empty list.
        assertNull(client.getAccountsByUserId(uid("user")))
    }

    @Test
    fun `a customer is created once, updated and found`() = runBlocking {
        val id = uid("cus")
        // The email is made unique so that each email lookup below can match only this customer.
        val email = "${uid("c")}@x.io"
        val created = client.createCustomer(id, "Ann", email, acct, user)
        // A second create of the same customer gives the stored one and writes nothing.
        assertEquals(created, client.createCustomer(id, "Bob", "other@x.io", uid("acct")))
        val updated = client.updateCustomer(id, name = "Ann B", defaultPaymentMethodId = "pm-1")!!
        assertEquals(created.copy(name = "Ann B", deleted = false, defaultPaymentMethodId = "pm-1", updateTime = updated.updateTime), updated)
        // The read queries are expected to give deleted, defaultPaymentMethodId and updateTime as
        // null, so the reads are compared with the update result with those three cleared.
        val found = updated.copy(deleted = null, defaultPaymentMethodId = null, updateTime = null)
        assertEquals(found, client.getCustomerById(id))
        assertEquals(found, client.getCustomerByUserId(user))
        assertEquals(found, client.getCustomerByEmail(email))
        assertEquals(found, client.getCustomerByAccountIdAndEmail(acct, email))
        assertEquals(found, client.getCustomerByAccountIdAndId(acct, id))
        // The id alone is not enough: a different account with the same customer id finds nothing.
        assertNull(client.getCustomerByAccountIdAndId(uid("acct"), id))
        // An uppercased email still matches, so the normalized lookup ignores case and gives back
        // only the id.
        assertEquals(id, client.getCustomerIdByAccountIdAndNormalizedEmail(acct, email.uppercase()))
    }

    // Creates racing past the existence check meet a duplicate key and read the stored row instead.
    private fun <T> race(create: suspend (Int) -> T): Set<T> = runBlocking {
        (1..6).map { async(Dispatchers.IO) { create(it) } }.awaitAll().toSet()
    }

    @Test
    fun `concurrent creates of one customer, checkout session or invoice all give the stored row`() = runBlocking {
        // One id serves a customer, a checkout session and an invoice, which the client keeps
        // apart, so the three races do not meet each other.
        val id = uid("x")
        // Each racer sends different data, so the stored row holds one winner's values. A
        // one-element set equal to the read-back row means all six calls returned that same row.
        val customers = race { client.createCustomer(id, "N$it", "$it@x.io", acct) }
        assertEquals(setOf(client.getCustomerById(id)), customers)
        val sessions = race {
            client.createCheckoutSession(id, acct, mode = StripeCheckoutSessionModeTypes.PAYMENT, status = StripeCheckoutSessionStatus.OPEN,
                paymentStatus = StripeCheckoutSessionPaymentStatus.UNPAID, referenceId = "$it")
        }
        assertEquals(setOf(client.getCheckoutSessionById(id)), sessions)
        val invoices = race { client.createInvoice(id, acct, "cus-$it", StripeInvoiceStatus.OPEN, null, null) }
        assertEquals(setOf(client.getInvoiceById(id)), invoices)
    }

    @Test
    fun `payment methods and intents are recorded, updated and found`() = runBlocking {
        val cus = uid("cus")
        val method = client.createPaymentMethod(uid("pm"), acct, cus, user)!!
        // Unlike customers, a second create of a payment method with a known id gives null, not
        // the stored row.
        assertNull(client.createPaymentMethod(method.id, acct, cus, user))
        assertEquals(method, client.getPaymentMethodById(method.id))
        assertEquals(method, client.getPaymentMethodByCustomerId(cus))

        val intent = client.createPaymentIntent(uid("pi"), acct, cus, "c@x.io", StripePaymentIntentStatus.REQUIRES_PAYMENT_METHOD, method.id, user, "ref-1")!!
        // A duplicate payment intent also gives null, even with a different status.
        assertNull(client.createPaymentIntent(intent.id, acct, status = StripePaymentIntentStatus.PROCESSING))
        // Setting paymentMethodId in the copy lets the comparison hold whether or not the create
        // result already carries it.
        assertEquals(intent.copy(paymentMethodId = method.id), client.getPaymentIntentById(intent.id))
        val updated = client.updatePaymentIntentById(intent.id, StripePaymentIntentStatus.SUCCEEDED)
        assertEquals(intent.copy(status = StripePaymentIntentStatus.SUCCEEDED, paymentMethodId = method.id, updateTime = updated.updateTime), updated)
        assertEquals(listOf(updated), client.getPaymentIntentsByCustomerId(cus))
        assertEquals(listOf(updated), client.getPaymentIntentsByUserId(user))
        assertTrue(updated in client.getPaymentIntentsByStatus(StripePaymentIntentStatus.SUCCEEDED))
        assertFalse(updated in client.getPaymentIntentsByStatus(StripePaymentIntentStatus.PROCESSING))
    }

    @Test
    fun `checkout sessions are created once, updated and found`() = runBlocking {
        val cus = uid("cus")
        val sub = uid("sub")
        // A nested object with a string and a number checks that arbitrary JSON metadata survives
        // the round trip.
        val metadata = buildJsonObject { put("plan", JsonPrimitive("pro")); put("seats", JsonPrimitive(3)) }
        val created = client.createCheckoutSession(uid("cs"), acct, cus, "c@x.io", StripeCheckoutSessionModeTypes.SUBSCRIPTION,
            StripeCheckoutSessionStatus.OPEN, StripeCheckoutSessionPaymentStatus.UNPAID, user, "ref", metadata)
        assertEquals(metadata, created.metadata)
        // Re-creating the same session id with other mode and status values returns the first
        // stored session unchanged.
        assertEquals(created, client.createCheckoutSession(created.id, acct, mode = StripeCheckoutSessionModeTypes.PAYMENT,
            status = StripeCheckoutSessionStatus.EXPIRED, paymentStatus = StripeCheckoutSessionPaymentStatus.PAID))
        val updated = client.updateCheckoutSessionById(created.id, StripeCheckoutSessionStatus.COMPLETE, subscriptionId = sub,
            setupIntentId = "seti", paymentIntentId = "pi", paymentStatus = StripeCheckoutSessionPaymentStatus.PAID)
        assertEquals(created.copy(status = StripeCheckoutSessionStatus.COMPLETE, subscriptionId = sub, setupIntentId = "seti",
            paymentIntentId = "pi", paymentStatus = StripeCheckoutSessionPaymentStatus.PAID, updateTime = updated.updateTime), updated)
        assertEquals(updated, client.getCheckoutSessionById(created.id))
        assertEquals(listOf(updated), client.getCheckoutSessionsByCustomerId(cus))
        assertEquals(listOf(updated), client.getCheckoutSessionsByUserId(user))
        assertEquals(listOf(updated), client.getCheckoutSessionsBySubscriptionId(sub))
        assertTrue(updated in client.getCheckoutSessionsByStatus(StripeCheckoutSessionStatus.COMPLETE))
        assertTrue(updated in client.getCheckoutSessionByPaymentStatus(StripeCheckoutSessionPaymentStatus.PAID))
        assertFalse(updated in client.getCheckoutSessionsByStatus(StripeCheckoutSessionStatus.OPEN))
    }

    @Test
    fun `subscriptions are created, changed, listed and synced per account`() = runBlocking {
        val cus = uid("cus")
        val first = client.createSubscription(uid("sub"), acct, cus, StripeSubscriptionStatus.TRIALING, "pm-1", user)
        // This is taken after the first subscription is created and before the second, so it
        // splits the two by time.
        val before = Clock.System.now()
        val second = client.createSubscription(uid("sub"), acct, cus, StripeSubscriptionStatus.ACTIVE)
        client.createSubscription(uid("sub"), uid("acct"), cus, StripeSubscriptionStatus.ACTIVE)
        // A status change alone keeps the stored default card.
        val changed = client.updateSubscriptionById(first.id, StripeSubscriptionStatus.ACTIVE)
        assertEquals(first.copy(status = StripeSubscriptionStatus.ACTIVE, updateTime = changed.updateTime), changed)
        val recarded = client.updateSubscriptionById(first.id, defaultPaymentMethodId = "pm-2")
        assertEquals(changed.copy(defaultPaymentMethodId = "pm-2", updateTime = recarded.updateTime), recarded)
        assertEquals(recarded, client.getSubscriptionById(first.id))
        assertEquals(listOf(recarded), client.getSubscriptionsByUserId(user))
        assertEquals(setOf(recarded, second), client.getSubscriptionsByCustomerId(cus).filter { it.accountId == acct }.toSet())
        assertTrue(second in client.getSubscriptionsByStatus(StripeSubscriptionStatus.ACTIVE))
        // Oldest change first, only this account's, only those changed since the time given.
        assertEquals(listOf(second, recarded), client.getSubscriptionsByAccountIdUpdatedSince(acct))
        // The first subscription was created before `before` but updated after it, so it is still
        // included. This shows the filter uses the latest change time.
        assertEquals(listOf(second, recarded), client.getSubscriptionsByAccountIdUpdatedSince(acct, before))
        // Passing recarded's own updateTime still returns it, so the bound is inclusive.
        assertEquals(listOf(recarded), client.getSubscriptionsByAccountIdUpdatedSince(acct, recarded.updateTime))
        assertEquals(listOf(second), client.getSubscriptionsByAccountIdUpdatedSince(acct, limit = 1))
    }

    @Test
    fun `subscription operations are scheduled, changed and found`() = runBlocking {
        val sub = uid("sub")
        val invoice = uid("in")
        // Nanoseconds the back end does not keep: the created operation gives what it stored.
        val at = Instant.fromEpochSeconds(1_900_000_000, 123_456_789)
        val change = client.createSubscriptionOperation(uid("op"), sub, acct, StripeSubscriptionOperationTypes.PLAN_CHANGE,
            StripeSubscriptionOperationStatusTypes.SCHEDULED, userId = user, metadata = JsonPrimitive("up"),
            currentRecurringAmount = 1_000, nextRecurringAmount = 5_000_000_000, scheduledEffectiveAt = at)
        // 123_456_789 ns comes back as 123_457_000: the 789 ns are rounded up to the next whole
        // microsecond.
        assertEquals(Instant.fromEpochSeconds(1_900_000_000, 123_457_000), change.scheduledEffectiveAt)
        assertEquals(change, client.getSubscriptionOperationById(change.id))
        assertEquals(change, client.getActiveScheduledSubscriptionOperationBySubscriptionId(sub))
        // Completing the operation takes it out of the active scheduled lookup, so the next
        // scheduled one can become active.
        val done = client.updateSubscriptionOperationById(change.id, status = StripeSubscriptionOperationStatusTypes.COMPLETED)
        assertEquals(change.copy(status = StripeSubscriptionOperationStatusTypes.COMPLETED, updateTime = done.updateTime), done)
        val cancel = client.createSubscriptionOperation(uid("op"), sub, acct, StripeSubscriptionOperationTypes.CANCELLATION,
            StripeSubscriptionOperationStatusTypes.SCHEDULED, invoiceId = invoice)
        // The cancellation is now the only scheduled operation that is neither completed nor
        // canceled.
        assertEquals(cancel, client.getActiveScheduledSubscriptionOperationBySubscriptionId(sub))
        // A scheduled operation that was canceled is not the active one.
        val canceled = client.updateSubscriptionOperationById(cancel.id, canceledAt = at)
        assertNull(client.getActiveScheduledSubscriptionOperationBySubscriptionId(sub))
        // Completed and canceled operations are still listed by subscription and by account.
        assertEquals(setOf(done, canceled), client.getSubscriptionOperationsBySubscriptionId(sub).toSet())
        assertEquals(setOf(done, canceled), client.getSubscriptionOperationsByAccountId(acct).toSet())
        assertEquals(canceled, client.getSubscriptionOperationByInvoiceId(invoice))
    }

    @Test
    fun `invoices are created once, updated and listed`() = runBlocking {
        val cus = uid("cus")
        val created = client.createInvoice(uid("in"), acct, cus, StripeInvoiceStatus.OPEN, "sub", user)!!
        // A repeat create with another account and status returns the stored invoice as it was.
        assertEquals(created, client.createInvoice(created.id, uid("acct"), cus, StripeInvoiceStatus.DRAFT, null, null))
        val paid = client.updateInvoiceById(created.id, StripeInvoiceStatus.PAID, deleted = true)
        assertEquals(created.copy(status = StripeInvoiceStatus.PAID, updateTime = paid.updateTime), paid)
        assertEquals(paid, client.getInvoiceById(created.id))
        // Per-customer and per-user lists still return the invoice after this update.
        assertEquals(listOf(paid), client.getInvoicesByCustomerId(cus))
        assertEquals(listOf(paid), client.getInvoicesByUserId(user))
        assertTrue(paid in client.getInvoicesByStatus(StripeInvoiceStatus.PAID))
        assertFalse(paid in client.getInvoicesByStatus(StripeInvoiceStatus.OPEN))
    }

    @Test
    fun `refunds are recorded, updated and found`() = runBlocking {
        val cus = uid("cus")
        val charge = uid("ch")
        val refund = client.createRefund(uid("re"), StripeRefundReasonTypes.DUPLICATE, StripeRefundStatus.PENDING, charge, "pi", cus, acct, user)
        // This refund has no charge, intent or customer, so only the account-wide and reason
        // lookups can find it.
        val other = client.createRefund(uid("re"), StripeRefundReasonTypes.FRAUDULENT, StripeRefundStatus.SUCCEEDED, accountId = acct)
        val done = client.updateRefundById(refund.id, StripeRefundStatus.SUCCEEDED)
        assertEquals(refund.copy(status = StripeRefundStatus.SUCCEEDED, updateTime = done.updateTime), done)
        assertEquals(done, client.getRefundById(refund.id))
        assertNull(client.getRefundById(uid("re")))
        // The payment intent id is a shared literal, so pairing it with this test's account is
        // what limits the result to one refund.
        assertEquals(listOf(done), client.getRefundsByPaymentIntentIdAndAccountId("pi", acct))
        assertEquals(listOf(done), client.getRefundsByChargeId(charge))
        assertEquals(listOf(done), client.getRefundsByCustomerIdAndAccountId(cus, acct))
        assertEquals(listOf(other), client.getRefundsByReasonTypeAndAccountId(StripeRefundReasonTypes.FRAUDULENT, acct))
        assertEquals(setOf(done, other), client.getRefundsByAccountId(acct).toSet())
    }

    @Test
    fun `callback deliveries are recorded, retried and filtered`() = runBlocking {
        val payload = buildJsonObject { put("event", JsonPrimitive("invoice.paid")) }
        val created = client.createCallbackDelivery(uid("cb"), PaymentPlatformOriginTypes.WEB, "sub", accountId = acct, organizationId = "org",
            event = "invoice.paid", deliveryStatus = StripeCallbackDeliveryStatusTypes.PENDING, payloadSnapshot = payload,
            callbackUrl = "http://127.0.0.1/cb", attemptCount = 0)
        assertEquals(payload, created.payloadSnapshot)
        val other = client.createCallbackDelivery(uid("cb"), PaymentPlatformOriginTypes.IOS, accountId = acct, event = "x",
            deliveryStatus = StripeCallbackDeliveryStatusTypes.PENDING, payloadSnapshot = payload, callbackUrl = "u", attemptCount = 0)
        // It has no sub-second part, so equality with the stored value does not depend on how the
        // back end keeps fractions.
        val at = Instant.parse("2030-01-01T00:00:00Z")
        // Each field is wrapped in Optional.present so that it is sent. Optional.present(null)
        // sends an explicit null and clears organizationId, while fields left as absent keep their
        // stored values.
        val failed = client.updateCallbackDeliveryById(created.id, deliveryStatus = Optional.present(StripeCallbackDeliveryStatusTypes.FAILED),
            attemptCount = Optional.present(1), lastAttemptAt = Optional.present(at), lastResponseStatusCode = Optional.present(500),
            lastErrorMessage = Optional.present("boom"), organizationId = Optional.present(null))
        assertEquals(created.copy(deliveryStatus = StripeCallbackDeliveryStatusTypes.FAILED, attemptCount = 1, lastAttemptAt = at,
            lastResponseStatusCode = 500, lastErrorMessage = "boom", organizationId = null, updateTime = failed.updateTime), failed)
        assertEquals(failed, client.getCallbackDeliveryById(created.id))
        // Origin plus account selects only the WEB delivery. The IOS one from the same account is
        // excluded.
        assertEquals(listOf(failed), client.getCallbackDeliveries(PaymentPlatformOriginTypes.WEB, acct))
        assertEquals(listOf(other), client.getCallbackDeliveries(PaymentPlatformOriginTypes.IOS, acct, deliveryStatus = StripeCallbackDeliveryStatusTypes.PENDING))
        // A subscription id no delivery has gives an empty list rather than null.
        assertEquals(listOf<CallbackDelivery>(), client.getCallbackDeliveries(PaymentPlatformOriginTypes.WEB, acct, subscriptionId = "none"))
        // With no account filter this spans every account's WEB deliveries, so only the limit's
        // effect on the count is checked.
        assertEquals(1, client.getCallbackDeliveries(PaymentPlatformOriginTypes.WEB, limit = 1).size)
    }

    @Test
    fun `terminal locations and readers are created, updated and found`() = runBlocking {
        val location = client.createTerminalLocation(uid("tml"), "Front", "US", "CA", "LA", "1 Main St", null, "90001", acct, user)
        // Only the named fields change: addressLine2 goes from null to a value and the rest stay
        // as created.
        val moved = client.updateTerminalLocationById(location.id, displayName = "Back", addressLine2 = "Suite 2")
        assertEquals(location.copy(displayName = "Back", addressLine2 = "Suite 2", updateTime = moved.updateTime), moved)
        assertEquals(moved, client.getTerminalLocationById(location.id))
        assertEquals(listOf(moved), client.getTerminalLocationsByAccountId(acct))

        val serial = uid("sn")
        val reader = client.createTerminalReader(uid("tmr"), "Till 1", location.id, StripeTerminalReaderTypes.STRIPE_M2, serial, acct)
        // The reader is soft-deleted here, yet the location and serial lookups are still expected
        // to return it.
        val relabeled = client.updateTerminalReaderById(reader.id, label = "Till 2", deleted = true)
        assertEquals(reader.copy(label = "Till 2", deleted = true, updateTime = relabeled.updateTime), relabeled)
        assertEquals(relabeled, client.getTerminalReaderById(reader.id))
        assertEquals(listOf(relabeled), client.getTerminalReaderByLocationId(location.id))
        assertEquals(listOf(relabeled), client.getTerminalReaderBySerialNumber(serial))
        // An unknown reader id gives null.
        assertNull(client.getTerminalReaderById(uid("tmr")))
    }
}
