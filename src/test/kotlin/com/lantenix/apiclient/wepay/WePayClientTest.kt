package com.lantenix.apiclient.wepay

import com.apollographql.apollo.api.ApolloRequest
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.http.HttpHeader
import com.apollographql.apollo.interceptor.ApolloInterceptor
import com.apollographql.apollo.interceptor.ApolloInterceptorChain
import com.lantenix.apiclient.LanteNixClient
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.StandIn.uid
import com.lantenix.apiclient.create
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.wepay.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import kotlin.random.Random

class WePayClientTest {
    private val apolloClient = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")).graphileClient
    private val client = LanteNixClient::class.create(StandIn.serverConfig).wePayClient
    private val tok = "token"

    private suspend fun newAccount(email: String = uid("e"), storeId: Int = Random.nextInt(1, Int.MAX_VALUE)): AccountDB {
        val legalEntity = WePayLegalEntityDB(uid("le"), email, "US", "org-1", "user-1")
        assertEquals(legalEntity.id, client.createLegalEntity(legalEntity, tok))
        val account = AccountDB(uid("acc"), "Shop", "Repairs", legalEntity.id, organizationId = "org-1", storeId = "$storeId", userId = "user-1")
        return client.createAccount(account, tok)!!
    }

    @Test
    fun `legal entities and accounts are created, updated and found`() = runBlocking {
        val email = uid("e")
        val storeId = Random.nextInt(1, Int.MAX_VALUE)
        val created = newAccount(email, storeId)
        assertEquals(email, created.legalEntity!!.email)
        assertEquals(created.legalEntity!!.id, created.legalEntityId)
        val updated = client.updateAccount(created.copy(name = "Shop 2", description = null, active = false), tok)!!
        assertEquals(created.copy(name = "Shop 2", description = null, active = false), updated)

        val legalEntity = client.findLegalEntityByEmail(email, tok)!!
        assertEquals(listOf(updated.copy(legalEntity = null)), legalEntity.accounts)
        assertNull(client.findLegalEntityByEmail(uid("e"), tok))
        // Only an account with the asked active flag is found.
        assertNull(client.findAccountByEmailAndStoreId(email, storeId, tok))
        assertEquals(updated, client.findAccountByEmailAndStoreId(email, storeId, tok, active = false))
        assertEquals(listOf(updated), client.findAccountsByLegalEntityId(legalEntity.id, tok))
        assertEquals(listOf<AccountDB>(), client.findAccountsByLegalEntityId(uid("le"), tok))
    }

    @Test
    fun `payments with payment methods and refunds are created and found`() = runBlocking {
        val account = newAccount()
        val method = WePayPaymentMethodDB(uid("pm"), account.id, account.legalEntityId, "7", "org-2", "user-2")
        assertEquals(method.id, client.createPaymentMethod(method, tok))
        assertNull(client.createPaymentMethod(method, tok))
        val payment = WePayPaymentDB(uid("pay"), uid("ref"), uid("ps"), "7", "org-2", "user-2", account.id, account.legalEntityId, method.id)
        assertEquals(payment.id, client.createPayment(payment, tok))
        val refund = WePayRefundDB(uid("rf"), method.id, account.id, account.legalEntityId, payment.paymentStoreId, "7", "org-2", "user-2", payment.id, payment.referenceId)
        assertEquals(refund.id, client.createRefundCreditCardPayment(refund, tok))

        val expected = payment.copy(refunds = listOf(refund), account = account)
        assertEquals(listOf(expected), client.findPaymentsByReferenceId(payment.referenceId!!, tok))
        assertEquals(expected, client.findPaymentByPaymentStoreId(payment.paymentStoreId!!, tok))
        assertNull(client.findPaymentsByReferenceId(uid("ref"), tok))
        assertNull(client.findPaymentByPaymentStoreId(uid("ps"), tok))
    }

    @Test
    fun `notification preferences are created, updated and listed`() = runBlocking {
        val preference = WePayNotificationPreferenceDB(uid("np"), WePayNotificationPreferenceTopicType.PAYMENTS_COMPLETED, "https://a.test/hook")
        assertEquals(preference.id, client.createNotificationPreference(preference, tok))
        val updated = preference.copy(callbackUri = "https://b.test/hook")
        assertEquals(updated, client.updateNotificationPreference(preference.id, updated.callbackUri, tok))
        assertTrue(updated in client.findNotificationPreferences(tok)!!)
    }

    @Test
    fun `rbits are created once and listed by legal entity, account and resource`() = runBlocking {
        val id = uid("rb")
        val rbit = RbitDB("$id-1", RbitType.ADDRESS, RbitSourceType.USER, uid("res"), ResourceType.ACCOUNTS, uid("acc"), uid("le"), "7", "org-3", "user-3")
        val other = rbit.copy(id = "$id-2", type = RbitType.BUSINESS_DESCRIPTION, sourceType = RbitSourceType.THIRD_PARTY, resourceId = uid("res"), resourceType = ResourceType.LEGAL_ENTITIES)
        assertEquals(rbit.id, client.createRbit(rbit, tok))
        assertEquals(other.id, client.createRbit(other, tok))
        assertNull(client.createRbit(rbit.copy(type = RbitType.EMAIL), tok))

        assertEquals(listOf(rbit, other), client.getRbitsByLegalEntityId(rbit.legalEntityId!!, tok))
        assertEquals(listOf(rbit, other), client.getRbitsByAccountId(rbit.accountId!!, tok))
        assertEquals(listOf(rbit), client.getRbitsByResourceId(rbit.resourceId, tok))
        assertNull(client.getRbitsByResourceId(uid("res"), tok))
    }

    @Test
    fun `store and organization headers are sent only for a scoped plain user`() = runBlocking {
        val sent = mutableListOf<List<HttpHeader>>()
        val recording = WePayClient(apolloClient.newBuilder().addInterceptor(object : ApolloInterceptor {
            override fun <D : Operation.Data> intercept(request: ApolloRequest<D>, chain: ApolloInterceptorChain) =
                chain.proceed(request.also { sent += it.httpHeaders.orEmpty() })
        }).build())
        suspend fun headers(scope: SecurityValuesLanteNixPlain?, plainUser: Boolean?): Set<String> {
            recording.findNotificationPreferences("tok", scope, plainUser)
            return sent.last().map { "${it.name}=${it.value}" }.toSet() - "Authorization=token"
        }
        val both = SecurityValuesLanteNixPlain(5, 9)
        assertEquals(setOf("Authorization=tok", "storeId=5", "organizationId=9"), headers(both, true))
        assertEquals(setOf("Authorization=tok", "organizationId=9"), headers(SecurityValuesLanteNixPlain(null, 9), true))
        assertEquals(setOf("Authorization=tok", "storeId=5"), headers(SecurityValuesLanteNixPlain(5, null), true))
        assertEquals(setOf("Authorization=tok"), headers(both, null))
        assertEquals(setOf("Authorization=tok"), headers(both, false))
        assertEquals(setOf("Authorization=tok"), headers(SecurityValuesLanteNixPlain(null, null), true))
    }
}
