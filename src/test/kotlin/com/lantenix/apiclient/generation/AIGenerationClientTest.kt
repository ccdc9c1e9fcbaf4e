/*
 * Checks AIGenerationClient against a live GraphQL backend across several areas. These include
 * request types, model and prompt configs resolved into one effective configuration, tiered credit
 * pricing, credit accounts and grants, charging and refunding, the request lifecycle with its
 * assets, batch jobs, and the monthly batch workflow with its usage report. Each test gets a
 * random UUID store and an org id derived from it, which scopes code lookups and balances to that
 * test. Most tests first create a request type and hang everything off its id. The credit tests
 * ensure an account and a balance before granting or charging.
 */
package com.lantenix.apiclient.generation

import com.apollographql.apollo.api.Optional
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.ai.generation.AIGenerationClient
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.aiGeneration.AiGenerationAiPromptKindTypes.SYSTEM
import com.lantenix.client.model.aiGeneration.AiGenerationAiPromptKindTypes.USER_SCAFFOLD
import com.lantenix.client.model.aiGeneration.AiGenerationCreditAccountStatus
import com.lantenix.client.model.aiGeneration.AiGenerationGeneratedAssetTypes
import com.lantenix.client.model.aiGeneration.AiGenerationModelTypes
import com.lantenix.client.model.aiGeneration.AiGenerationProviderTypes.OPENAI
import com.lantenix.client.model.aiGeneration.AiGenerationRequestTypeCategories
import com.lantenix.service.graphql.type.AiGenerationAiPromptConfigPatch
import com.lantenix.service.graphql.type.AiGenerationAiRequestStatus
import com.lantenix.service.graphql.type.AiGenerationBatchChargeModes
import com.lantenix.service.graphql.type.AiGenerationBatchExecutionStatus
import com.lantenix.service.graphql.type.AiGenerationBatchItemStatus
import com.lantenix.service.graphql.type.AiGenerationBatchJobExecutionPatch
import com.lantenix.service.graphql.type.AiGenerationBatchJobItemPatch
import com.lantenix.service.graphql.type.AiGenerationBatchJobPatch
import com.lantenix.service.graphql.type.AiGenerationBatchJobStatus
import com.lantenix.service.graphql.type.AiGenerationGeneratedAssetPatch
import com.lantenix.service.graphql.type.AiGenerationModelConfigPatch
import com.lantenix.service.graphql.type.AiGenerationRequestTypeModelConfigPatch
import com.lantenix.service.graphql.type.AiGenerationRequestTypePatch
import com.lantenix.service.graphql.type.AiGenerationStoreCreditPricingPatch
import com.lantenix.service.graphql.type.AiGenerationOrganizationCreditPricingPatch
import com.lantenix.service.graphql.type.AiGenerationCreditCostDefaultPatch
import com.lantenix.service.graphql.type.UpdateAiGenerationAiPromptConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobExecutionInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobItemInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditCostDefaultInput
import com.lantenix.service.graphql.type.UpdateAiGenerationGeneratedAssetInput
import com.lantenix.service.graphql.type.UpdateAiGenerationModelConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationOrganizationCreditPricingInput
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeInput
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeModelConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationStoreCreditPricingInput
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.time.Duration.Companion.days

class AIGenerationClientTest {
    private val client = AIGenerationClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    /**
     * JUnit Jupiter makes a new instance per test, so each test has its own store. That is why
     * code lookups such as "code-$store" find exactly one row.
     */
    private val store = UUID.randomUUID().toString()
    private val org = "org-$store"
    /**
     * Parsing to JsonElement lets assertions compare JSON by structure, so key order and
     * whitespace do not matter.
     */
    private fun json(text: String) = Json.parseToJsonElement(text)

    /**
     * The code is built from the store, so each test calls this at most once; fundedRequest calls
     * it too and counts as that call. A second call would add another row with the same code.
     */
    private suspend fun requestType(kind: AiGenerationGeneratedAssetTypes = AiGenerationGeneratedAssetTypes.IMAGE) =
        client.createRequestType("code-$store", "Request", null, AiGenerationRequestTypeCategories.MEDIA, kind, true)!!

    /** The client writes no context configs: the test stores them straight through the stand-in's GraphQL. */
    private fun contextConfig(requestTypeId: Int, storeId: String?, modelConfigId: Int?, prompt: String?, input: String) {
        // Kotlin nulls become JSON nulls in the variables. A null storeId makes the general config
        // that applies to every store, and inputJson is sent as a string.
        StandIn.graphql("mutation(\$c: AiGenerationRequestContextConfigInput!) { createAiGenerationRequestContextConfig(input: {aiGenerationRequestContextConfig: \$c}) { clientMutationId } }",
            buildJsonObject {
                put("c", buildJsonObject {
                    put("requestTypeId", requestTypeId); put("storeId", storeId); put("modelConfigId", modelConfigId)
                    put("defaultUserPrompt", prompt); put("inputJson", input)
                })
            })
    }

    @Test
    fun `resolves a request's model, prompts and context`() = runBlocking {
        val type = requestType()
        assertEquals(listOf(type.id), client.getRequestTypesByCode("code-$store").map { it.id })
        assertTrue(client.getRequestTypesByCategory(AiGenerationRequestTypeCategories.MEDIA).any { it.id == type.id })
        // updateRequestType returns the updated row. It is checked both directly and by reading it
        // back.
        val renamed = client.updateRequestType(UpdateAiGenerationRequestTypeInput(id = type.id, patch = AiGenerationRequestTypePatch(name = Optional.present("Renamed"))))
        assertEquals("Renamed", client.getRequestTypeById(type.id)!!.name)
        assertEquals("Renamed", renamed!!.name)

        val image = client.createModelConfig("img-$store", OPENAI, "image-model", AiGenerationModelTypes.IMAGE)!!
        val text = client.createModelConfig("txt-$store", OPENAI, "text-model", AiGenerationModelTypes.TEXT)!!
        client.createRequestTypeModelConfig(type.id, image.id)
        val user = client.createAiPromptConfig(type.id, "user", USER_SCAFFOLD, "Describe {item}")!!
        val system = client.createAiPromptConfig(type.id, "system", SYSTEM, "You write listings")!!
        contextConfig(type.id, null, null, "General prompt", """{"style":{"tone":"plain","size":"s"}}""")
        // This store's prompt is blank, so it does not override the general prompt, while its
        // input JSON still overrides part of the general input.
        contextConfig(type.id, store, null, " ", """{"style":{"tone":"bold"}}""")
        contextConfig(type.id, "other-$store", text.id, "Other store", """{"other":true}""")

        val resolved = client.resolveGenerationRequestConfiguration(type.id, "image", storeId = store)
        assertNull(resolved.requestTypeError)
        assertEquals(image.id, resolved.modelConfig!!.id)
        assertEquals(listOf(system.id, user.id), resolved.promptConfigs.map { it.id })
        assertEquals(system.id, resolved.promptConfigId)
        // The input JSON merges deeply, with the store layer on top of the general one. The tone
        // "plain" becomes "bold" and the size "s" is kept from the general layer.
        assertEquals(json("""{"style":{"tone":"bold","size":"s"}}"""), resolved.effectiveInputJson)
        assertEquals("General prompt", resolved.effectiveUserPrompt)
        assertEquals(store, resolved.requestContextConfig!!.storeId)

        // An incompatible kind comes back as an error message on the result instead of an
        // exception.
        val caption = client.resolveGenerationRequestConfiguration(type.id, "caption", storeId = store)
        assertEquals("Model type IMAGE is not compatible with request kind caption.", caption.requestTypeError)
        // The other store's context config names the text model. Because that model overrides the
        // linked image model, "caption" resolves there without error.
        val other = client.resolveGenerationRequestConfiguration(type.id, "caption", storeId = "other-$store")
        assertEquals(listOf(null, text.id), listOf(other.requestTypeError, other.modelConfig!!.id))
    }

    @Test
    fun `keeps model and prompt configs and their links to request types`() = runBlocking {
        val type = requestType()
        // The JSON config passed here must survive the later patch, which changes only modelName.
        val model = client.createModelConfig("m-$store", OPENAI, "model", AiGenerationModelTypes.TEXT, json("""{"temperature":0.5}"""), 0.1, 0.2, "token")!!
        assertEquals(listOf(model.id), client.getModelConfigsByCode("m-$store").map { it.id })
        assertTrue(client.getModelConfigsByProvider(OPENAI).any { it.id == model.id })
        // Only fields wrapped in Optional.present are sent in the patch. Absent fields are left
        // out of the input and stay unchanged.
        client.updateModelConfig(UpdateAiGenerationModelConfigInput(id = model.id, patch = AiGenerationModelConfigPatch(modelName = Optional.present("model-2"))))
        assertEquals(listOf("model-2", json("""{"temperature":0.5}""")), client.getModelConfigById(model.id)!!.let { listOf(it.modelName, it.config) })

        val link = client.createRequestTypeModelConfig(type.id, model.id)!!
        assertEquals(listOf(link.id), client.getRequestTypeModelConfigsByModelConfigId(model.id).map { it.id })
        // The link's isDefault flag is set through the patch and then confirmed by reading the
        // link back.
        client.updateRequestTypeModelConfig(UpdateAiGenerationRequestTypeModelConfigInput(id = link.id, patch = AiGenerationRequestTypeModelConfigPatch(isDefault = Optional.present(true))))
        assertTrue(client.getRequestTypeModelConfigById(link.id)!!.isDefault)
        assertEquals(listOf(link.id), client.getRequestTypeModelConfigsByRequestTypeId(type.id).map { it.id })

        val prompt = client.createAiPromptConfig(type.id, "system", SYSTEM, "Be brief", outputSchema = json("""{"type":"object"}"""))!!
        client.updateAiPromptConfig(UpdateAiGenerationAiPromptConfigInput(id = prompt.id, patch = AiGenerationAiPromptConfigPatch(promptText = Optional.present("Be briefer"))))
        assertEquals("Be briefer", client.getAiPromptConfigById(prompt.id)!!.promptText)
        assertEquals(listOf(prompt.id), client.getAiPromptConfigsByRequestTypeId(type.id).map { it.id })
    }

    @Test
    fun `prices a request at the store, organization or default tier`() = runBlocking {
        val type = requestType()
        // With no pricing rows at any tier, the result is null rather than zero.
        assertNull(client.getActiveCreditPricing(type.id, store, org))
        val default = client.createCreditCostDefault(type.id, 9)!!
        assertEquals(9, client.getActiveCreditPricing(type.id, store, org))
        val organization = client.createOrganizationCreditPricing(org, type.id, 7)!!
        assertEquals(7, client.getActiveCreditPricing(type.id, store, org))
        assertEquals(9, client.getActiveCreditPricing(type.id, store))
        val storePrice = client.createStoreCreditPricing(org, store, type.id, 5)!!
        // The store tier beats both others: 5 over the organization's 7 and the default's 9.
        assertEquals(5, client.getActiveCreditPricing(type.id, store, org))
        assertEquals(listOf(storePrice.id), client.getStoreCreditPricingsByRequestTypeId(type.id).map { it.id })
        assertEquals(listOf(organization.id), client.getOrganizationCreditPricingsByOrganizationId(org).map { it.id })
        assertEquals(7, client.getOrganizationCreditPricingById(organization.id)!!.costCredits)
        assertEquals(5, client.getStoreCreditPricingById(storePrice.id)!!.costCredits)
        assertEquals(9, client.getCreditCostDefaultById(default.id)!!.costCredits)
    }

    @Test
    fun `skips inactive and expired prices tier by tier`() = runBlocking {
        val type = requestType()
        val past = Clock.System.now() - 1.days
        client.createCreditCostDefault(type.id, 9)
        // This default was created later than the 9 one but has already expired, so it never wins.
        client.createCreditCostDefault(type.id, 1, effectiveTo = past)
        client.createOrganizationCreditPricing(org, type.id, 2, effectiveTo = past)
        // A price for a different organization does not apply to this org.
        client.createOrganizationCreditPricing("other-$org", type.id, 3)
        client.createStoreCreditPricing(org, store, type.id, 4, effectiveTo = past)
        // Every store and organization price that matches has expired, so the active default of 9
        // is returned.
        assertEquals(9, client.getActiveCreditPricing(type.id, store, org))

        val storePrice = client.createStoreCreditPricing(org, store, type.id, 5)!!
        val organization = client.createOrganizationCreditPricing(org, type.id, 7)!!
        assertEquals(5, client.getActiveCreditPricing(type.id, store, org))
        // Deactivating a tier drops to the next one: the store's 5, then the organization's 7,
        // then the default's 9. Once all defaults are inactive, the result is null.
        client.updateStoreCreditPricing(UpdateAiGenerationStoreCreditPricingInput(id = storePrice.id, patch = AiGenerationStoreCreditPricingPatch(isActive = Optional.present(false))))
        assertEquals(7, client.getActiveCreditPricing(type.id, store, org))
        client.updateOrganizationCreditPricing(UpdateAiGenerationOrganizationCreditPricingInput(id = organization.id, patch = AiGenerationOrganizationCreditPricingPatch(isActive = Optional.present(false))))
        assertEquals(9, client.getActiveCreditPricing(type.id, store, org))
        client.getCreditCostDefaultsByRequestTypeId(type.id).forEach {
            client.updateCreditCostDefault(UpdateAiGenerationCreditCostDefaultInput(id = it.id, patch = AiGenerationCreditCostDefaultPatch(isActive = Optional.present(false))))
        }
        assertNull(client.getActiveCreditPricing(type.id, store, org))
    }

    @Test
    fun `ensures an account and balance and grants monthly and extra credits`() = runBlocking {
        val account = client.ensureCreditAccount(store, org)
        // ensureCreditAccount is idempotent, so a second call returns the same account instead of
        // creating another.
        assertEquals(account.id, client.ensureCreditAccount(store, org).id)
        assertEquals(account.id, client.getCreditAccountByStoreId(store)!!.id)
        assertTrue(client.getCreditAccountsByStatus(AiGenerationCreditAccountStatus.Active).any { it.id == account.id })
        val balance = client.ensureCreditBalance(account.id)
        assertEquals(balance.id, client.ensureCreditBalance(account.id).id)

        assertTrue(client.grantMonthlyCredits(account, 100, TimeZone.UTC))
        assertFalse(client.grantMonthlyCredits(account, 100, TimeZone.UTC))
        client.createExtraCreditGrant(store, account.id, 20, reason = "bonus")!!
        val granted = client.getCreditBalanceByStoreId(store)!!
        // The available total is the sum of the two pools: 100 monthly plus 20 extra gives 120.
        assertEquals(listOf(100, 20, 120), listOf(granted.monthlyCreditsBalance, granted.extraCreditsBalance, granted.availableCreditsTotal))

        val now = Clock.System.now()
        // This policy's window ended 30 days ago. Resolution skips it for the open-ended one that
        // started a day ago.
        client.createStoreMonthlyCreditPolicy(store, 50, now - 60.days, now - 30.days)
        val current = client.createStoreMonthlyCreditPolicy(store, 100, now - 1.days)!!
        assertEquals(current.id, client.resolveMonthlyCreditPolicy(store)!!.id)
        assertEquals(100, client.getStoreMonthlyCreditPolicyById(current.id)!!.monthlyCredits)
    }

    /**
     * Returns the request id, the request type id and the account. The account and balance exist
     * before the grants are made, and the request is created last.
     */
    private suspend fun fundedRequest(monthly: Int, extra: Int): Triple<Int, Int, com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment> {
        val type = requestType()
        val account = client.ensureCreditAccount(store, org)
        client.ensureCreditBalance(account.id)
        client.grantMonthlyCredits(account, monthly, TimeZone.UTC)
        client.createExtraCreditGrant(store, account.id, extra)
        val request = client.createAiRequest(store, type.id, json("""{"item":1}"""), idempotencyKey = "k-$store")!!
        return Triple(request.id, type.id, account)
    }

    @Test
    fun `charges a request and refunds it`() = runBlocking {
        val (request, type, account) = fundedRequest(10, 5)
        val before = client.getCreditBalanceByStoreId(store)!!
        val summary = client.chargeCredits(request, type, account, before, 12, OPENAI, "model")
        // Monthly credits are spent first. A cost of 12 against 10 monthly takes all 10 from
        // monthly and the remaining 2 from extra.
        assertEquals(listOf(12, 10, 2), listOf(summary.requestCostCredits, summary.monthlyCreditsCharged, summary.extraCreditsCharged))
        val charged = client.getCreditBalanceByStoreId(store)!!
        // After the charge, monthly is 0 and extra is 5 - 2 = 3, so the total is 3.
        assertEquals(listOf(0, 3, 3), listOf(charged.monthlyCreditsBalance, charged.extraCreditsBalance, charged.availableCreditsTotal))
        // The version is typed loosely, so it is read as a Number. One charge raises it by exactly
        // one.
        assertEquals((before.version as Number).toLong() + 1, (charged.version as Number).toLong())
        val processing = client.getAiRequestById(request)!!
        assertEquals(listOf(AiGenerationAiRequestStatus.PROCESSING, true, 12), listOf(processing.status, processing.creditsCharged, processing.totalCreditsUsed))
        // Operation keys follow the pattern ai-request:<id>:<charge|refund>:<pool>, with one
        // operation per pool.
        assertEquals(10, client.getCreditOperationsByOperationKey("ai-request:$request:charge:monthly").single().credits)

        // The refund takes the pre-charge balance and the charge summary, and it restores each
        // pool to 10 and 5.
        client.refundCredits(request, account, before, summary, "provider failed", null, OPENAI, "model", null, null, null)
        val refunded = client.getCreditBalanceByStoreId(store)!!
        assertEquals(listOf(10, 5, 15), listOf(refunded.monthlyCreditsBalance, refunded.extraCreditsBalance, refunded.availableCreditsTotal))
        val request2 = client.getAiRequestById(request)!!
        assertEquals(listOf(AiGenerationAiRequestStatus.REFUNDED, true, "provider failed"), listOf(request2.status, request2.creditsRefunded, request2.errorMessage))
        val refund = client.getCreditOperationsByOperationKey("ai-request:$request:refund:extra").single()
        // The extra refund returns the 2 credits taken from extra and points back to the extra
        // charge operation through relatedOperationId.
        assertEquals(listOf(2, summary.extraChargeOperation!!.id), listOf(refund.credits, refund.relatedOperationId))
    }

    @Test
    fun `refuses a charge past the balance and fails an uncharged request without a refund`() = runBlocking {
        val (request, type, account) = fundedRequest(4, 3)
        val before = client.getCreditBalanceByStoreId(store)!!
        // Funding is 4 monthly plus 3 extra, which is 7, so a cost of 8 is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { client.chargeCredits(request, type, account, before, 8, OPENAI, null) }
        }
        // A refused charge changes no balance and records no operation.
        assertEquals(before.availableCreditsTotal, client.getCreditBalanceByStoreId(store)!!.availableCreditsTotal)
        assertTrue(client.getCreditOperationsByOperationKey("ai-request:$request:charge:monthly").isEmpty())

        // With a null summary there is nothing to give back. The request ends FAILED,
        // creditsRefunded is false, and the balance stays at 7.
        client.refundCredits(request, account, before, null, "no charge", null, OPENAI, null, null, null, null)
        val failed = client.getAiRequestById(request)!!
        assertEquals(listOf(AiGenerationAiRequestStatus.FAILED, false), listOf(failed.status, failed.creditsRefunded))
        assertEquals(7, client.getCreditBalanceByStoreId(store)!!.availableCreditsTotal)
    }

    @Test
    fun `runs an AI request through processing to completion or failure, with its assets`() = runBlocking {
        val type = requestType()
        val request = client.createAiRequest(store, type.id, json("""{"item":1}"""), requestModule = "INVENTORY", idempotencyKey = "a-$store")!!
        // A request can be found again by its store and idempotency key.
        assertEquals(request.id, client.getAiRequestByStoreIdAndIdempotencyKey(store, "a-$store")!!.id)
        client.markAiRequestProcessing(request.id)
        val processing = client.getAiRequestById(request.id)!!
        assertEquals(AiGenerationAiRequestStatus.PROCESSING, processing.status)
        // Marking a request as processing also stamps startedAt.
        assertTrue(processing.startedAt != null)
        // Completion stores the output payload and the token count, and both are checked on the
        // next read.
        client.markAiRequestCompleted(request.id, json("""{"caption":"Hi"}"""), totalTokens = 30)
        val done = client.getAiRequestById(request.id)!!
        assertEquals(listOf(AiGenerationAiRequestStatus.COMPLETED, json("""{"caption":"Hi"}"""), 30), listOf(done.status, done.outputPayload, done.totalTokens))

        val asset = client.createGeneratedAsset(store, AiGenerationGeneratedAssetTypes.CAPTION, request.id, contentJson = json("""{"text":"Hi"}"""), fileSizeBytes = 12L)!!
        assertEquals(asset.id, client.getGeneratedAssetByRequestAndType(request.id, AiGenerationGeneratedAssetTypes.CAPTION)!!.id)
        // Asset lookup matches on asset type as well as request, so another type gives null.
        assertNull(client.getGeneratedAssetByRequestAndType(request.id, AiGenerationGeneratedAssetTypes.IMAGE))
        assertEquals("a.txt", client.updateGeneratedAsset(UpdateAiGenerationGeneratedAssetInput(id = asset.id, patch = AiGenerationGeneratedAssetPatch(fileName = Optional.present("a.txt"))))!!.fileName)

        val other = client.createAiRequest(store, type.id, json("{}"), idempotencyKey = "b-$store")!!
        // Failing a request keeps its error message.
        client.markAiRequestFailed(other.id, "timeout")
        val failed = client.getAiRequestById(other.id)!!
        assertEquals(listOf(AiGenerationAiRequestStatus.FAILED, "timeout"), listOf(failed.status, failed.errorMessage))
    }

    @Test
    fun `keeps provider batch jobs, executions and items`() = runBlocking {
        val type = requestType()
        val job = client.createBatchJob(store, "job-$store", chargeMode = AiGenerationBatchChargeModes.PER_REQUEST, status = AiGenerationBatchJobStatus.PENDING)!!
        assertEquals(job.id, client.getBatchJobById(job.id)!!.id)
        // The job gets a publicId from the backend, and it can be looked up by that publicId as
        // well as by its numeric id.
        assertEquals(job.id, client.getBatchJobByPublicId(job.publicId)!!.id)
        assertEquals(job.id, client.getBatchJobByStoreIdAndIdempotencyKey(store, "job-$store")!!.id)
        assertEquals(listOf(job.id), client.getBatchJobsByStoreId(store).map { it.id })
        assertTrue(client.getBatchJobsByChargeMode(AiGenerationBatchChargeModes.PER_REQUEST).any { it.id == job.id })
        client.updateBatchJob(UpdateAiGenerationBatchJobInput(id = job.id, patch = AiGenerationBatchJobPatch(status = Optional.present(AiGenerationBatchJobStatus.SUBMITTED))))
        assertTrue(client.getBatchJobsByStatus(AiGenerationBatchJobStatus.SUBMITTED).any { it.id == job.id })

        // Executions use the GraphQL provider enum, which is a different type from the model-layer
        // OPENAI imported at the top.
        val execution = client.createBatchJobExecution(job.id, com.lantenix.service.graphql.type.AiGenerationProviderTypes.OPENAI, status = AiGenerationBatchExecutionStatus.PENDING)!!
        // updateBatchJobExecution returns the execution's id, not the row.
        assertEquals(execution.id, client.updateBatchJobExecution(UpdateAiGenerationBatchJobExecutionInput(id = execution.id, patch = AiGenerationBatchJobExecutionPatch(status = Optional.present(AiGenerationBatchExecutionStatus.SUBMITTED)))))
        assertEquals(AiGenerationBatchExecutionStatus.SUBMITTED, client.getBatchJobExecutionById(execution.id)!!.status)
        assertEquals(listOf(execution.id), client.getBatchJobExecutionsByBatchJobId(job.id).map { it.id })
        assertTrue(client.getBatchJobExecutionsByStatus(AiGenerationBatchExecutionStatus.SUBMITTED).any { it.id == execution.id })

        val request = client.createAiRequest(store, type.id, json("{}"), idempotencyKey = "r-$store")!!
        val item = client.createBatchJobItem(job.id, request.id, type.id, "item-$store", execution.id, status = AiGenerationBatchItemStatus.PENDING)!!
        assertEquals(item.id, client.getBatchJobItemById(item.id)!!.id)
        assertEquals(item.id, client.getBatchJobItemByBatchJobIdAndIdempotencyKey(job.id, "item-$store")!!.id)
        assertEquals(listOf(item.id), client.getBatchJobItemsByBatchJobId(job.id).map { it.id })
        assertEquals(listOf(item.id), client.getBatchJobItemsByBatchJobExecutionId(execution.id).map { it.id })
        assertEquals(listOf(item.id), client.getBatchJobItemsByAiRequestId(request.id).map { it.id })
        val processed = client.updateBatchJobItem(UpdateAiGenerationBatchJobItemInput(id = item.id, patch = AiGenerationBatchJobItemPatch(status = Optional.present(AiGenerationBatchItemStatus.PROCESSED))))
        assertEquals(AiGenerationBatchItemStatus.PROCESSED, processed!!.status)
    }

    @Test
    fun `admits, recovers and resolves a monthly batch and reports its usage`() = runBlocking {
        val type = requestType()
        val month = "month-$store"
        val job = buildJsonObject {
            // chargeMode MONTHLY and the workflowContext metadata mark this job as a monthly batch
            // tied to monthSettingsId, and getMonthlyBatchJobs filters on that id.
            put("storeId", store); put("idempotencyKey", "monthly-$store"); put("chargeMode", "MONTHLY")
            put("metadata", buildJsonObject { put("workflowContext", buildJsonObject { put("source", "LANTENIX_MONTHLY"); put("monthSettingsId", month) }) })
        }
        fun items(vararg keys: String) = buildJsonArray { keys.forEach { add(buildJsonObject { put("requestTypeId", type.id); put("idempotencyKey", it) }) } }
        // Admission returns the job with its items in the order given.
        val admitted = client.admitMonthlyBatch(job, items("a", "b"))!!
        assertEquals(listOf("a", "b"), admitted.items.map { it.idempotencyKey })
        // Admitting the same job key again returns null instead of a second job.
        assertNull(client.admitMonthlyBatch(job, items("a", "b")))
        // Recovery returns the existing job and counts the added item "c", giving 3 requested.
        val recovered = client.recoverMonthlyBatchAdmission(job, items("a", "b", "c"))!!
        assertEquals(listOf(admitted.job.id, 3), listOf(recovered.job.id, recovered.job.requestedCount))
        assertEquals(listOf(admitted.job.id), client.getMonthlyBatchJobs(month).map { it.id })
        assertTrue(client.getMonthlyBatchJobs().any { it.id == admitted.job.id })

        val evidence = buildJsonObject { put("batchJobId", admitted.job.id); put("errorMessage", "not accepted") }
        // The evidence names the job and an error message. Resolving it returns the job id and
        // marks the job FAILED.
        assertEquals(admitted.job.id, client.resolveUnacceptedMonthlyBatch(evidence))
        assertEquals(AiGenerationBatchJobStatus.FAILED, client.getBatchJobById(admitted.job.id)!!.status)

        val report = client.getAdminUsageReport(month, null, "monthly", 1, 10).jsonObject
        val row = report["rows"]!!.jsonArray.single().jsonObject
        // The report has one row for this store: 1 job, 3 items requested and all 3 counted as
        // failed after the job was resolved as failed.
        assertEquals(listOf(store, 1, 3, 3), listOf(row["storeId"]!!.jsonPrimitive.content, row["jobs"]!!.jsonPrimitive.int, row["requested"]!!.jsonPrimitive.int, row["failed"]!!.jsonPrimitive.int))
        // Filtering on per_request finds nothing, because this job was admitted as MONTHLY.
        assertTrue(client.getAdminUsageReport(month, null, "per_request", 1, 10).jsonObject["rows"]!!.jsonArray.isEmpty())
    }
}
