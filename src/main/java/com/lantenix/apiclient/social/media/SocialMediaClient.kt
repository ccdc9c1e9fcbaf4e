/*
 * Wraps a GraphQL client with suspend calls that read and write social media pages, accounts,
 * account-to-page links, per-store config and auth challenge codes. Each method builds an Apollo
 * query or mutation from a client model, runs it through lanteNixExecute, reads the payload with
 * lanteNixData and turns the returned fragments into client models with the toClient extensions at
 * the end of the file. The unbounded list reads fetch limit/offset batches of 500 until a batch
 * comes back empty, while the page search uses the caller's own limit and offset. The class keeps
 * no state apart from the wrapped GraphileApiClient.
 */
package com.lantenix.apiclient.social.media

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.client.model.socialMedia.SocialMediaAccount
import com.lantenix.client.model.socialMedia.SocialMediaAccountPage
import com.lantenix.client.model.socialMedia.SocialMediaAuthChallengeCode
import com.lantenix.client.model.socialMedia.SocialMediaConfigStore
import com.lantenix.client.model.socialMedia.SocialMediaPage
import com.lantenix.client.model.socialMedia.SocialMediaPageStatus
import com.lantenix.client.model.socialMedia.toClientSide
import com.lantenix.client.model.socialMedia.toGraphQl
import com.lantenix.service.graphql.CreateOrUpdateSocialMediaAccountMutation
import com.lantenix.service.graphql.CreateOrUpdateSocialMediaAccountPageMutation
import com.lantenix.service.graphql.CreateOrUpdateSocialMediaAuthCodeMutation
import com.lantenix.service.graphql.CreateOrUpdateSocialMediaConfigStoreMutation
import com.lantenix.service.graphql.CreateOrUpdateSocialMediaPageMutation
import com.lantenix.service.graphql.CreateSocialMediaAccountMutation
import com.lantenix.service.graphql.CreateSocialMediaConfigStoresMutation
import com.lantenix.service.graphql.CreateSocialMediaPageMutation
import com.lantenix.service.graphql.GetSocialMediaAccountQuery
import com.lantenix.service.graphql.GetSocialMediaAccountsByQuery
import com.lantenix.service.graphql.GetSocialMediaAuthCodeByChallengeCodeQuery
import com.lantenix.service.graphql.GetSocialMediaConfigStoreByIdQuery
import com.lantenix.service.graphql.GetSocialMediaConfigStoresByStoresIdsQuery
import com.lantenix.service.graphql.GetSocialMediaConfigStoresQuery
import com.lantenix.service.graphql.GetSocialMediaPageQuery
import com.lantenix.service.graphql.GetSocialMediaPagesByQuery
import com.lantenix.service.graphql.SearchSocialMediaPagesByQuery
import com.lantenix.service.graphql.UpdateSocialMediaAccountMutation
import com.lantenix.service.graphql.UpdateSocialMediaConfigStoresMutation
import com.lantenix.service.graphql.UpdateSocialMediaPageMutation
import com.lantenix.service.graphql.type.CreateSocialMediaAccountInput
import com.lantenix.service.graphql.type.CreateSocialMediaConfigStoreInput
import com.lantenix.service.graphql.type.CreateSocialMediaPageInput
import com.lantenix.service.graphql.type.InsertOrUpdateSocialMediaAccountInput
import com.lantenix.service.graphql.type.InsertOrUpdateSocialMediaAccountPageInput
import com.lantenix.service.graphql.type.InsertOrUpdateSocialMediaAuthCodesInput
import com.lantenix.service.graphql.type.InsertOrUpdateSocialMediaConfigStoreInput
import com.lantenix.service.graphql.type.InsertOrUpdateSocialMediaPageInput
import com.lantenix.service.graphql.type.SocialMediaAccountInput
import com.lantenix.service.graphql.type.SocialMediaAccountPatch
import com.lantenix.service.graphql.type.SocialMediaConfigStoreInput
import com.lantenix.service.graphql.type.SocialMediaConfigStorePatch
import com.lantenix.service.graphql.type.SocialMediaPageInput
import com.lantenix.service.graphql.type.SocialMediaPagePatch
import com.lantenix.service.graphql.type.UpdateSocialMediaAccountInput
import com.lantenix.service.graphql.type.UpdateSocialMediaConfigStoreInput
import com.lantenix.service.graphql.type.UpdateSocialMediaPageInput
import com.apollographql.apollo.api.Optional
import com.lantenix.service.graphql.fragment.RawSocialMediaAccountFragment
import com.lantenix.service.graphql.fragment.RawSocialMediaAuthCodeFragment
import com.lantenix.service.graphql.fragment.RawSocialMediaPageFragment
import com.lantenix.service.graphql.fragment.SocialMediaConfigStoreFragment
import com.lantenix.service.graphql.fragment.SocialMediaPageStoresFragment

class SocialMediaClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * This is a getter, so every call reads graphileApiClient.graphileClient again instead of
     * keeping a reference taken when the object was built.
     */
    private val graphileClient
        get() = graphileApiClient.graphileClient

    /**
     * Duplicate ids are removed before they are sent. Example: with 1200 matching pages the loop
     * asks at offsets 0, 500, 1000 and 1500, gets 500, 500, 200 and 0 rows, and returns 1200 pages
     * after four queries. An empty ids list still sends at least one query.
     */
    suspend fun getPagesByIds(ids: List<String>): List<SocialMediaPage> {
        // Page size of every request. It is also the step added to the offset, which counts rows
        // requested, not rows received.
        val batchSize = 500
        var offset = 0
        val result = mutableListOf<SocialMediaPage>()

        // Fetch in batches until an empty batch comes back
        while (true) {
            val query = GetSocialMediaPagesByQuery(
                ids = ids.distinct(),
                limit = batchSize,
                offset = offset
            )
            val response = graphileClient.query(query).lanteNixExecute()

            // A missing socialMediaPages or nodes value is treated as an empty batch, so it ends
            // the loop rather than throwing.
            val chunkMapped = response.lanteNixData().socialMediaPages?.nodes?.map {
                it.rawSocialMediaPageFragment.toClient()
            } ?: listOf()

            // The loop stops only on an empty batch. A short but non-empty batch does not stop it,
            // so one more query always follows the last batch that has rows.
            if (chunkMapped.isEmpty())
                return result

            result.addAll(chunkMapped)
            offset += batchSize
        }
    }

    /**
     * The id must be set by the caller: the `!!` throws NullPointerException before any request is
     * made. placeId is not part of this input, so createOrUpdateSocialMediaPage is the only method
     * here that writes it.
     */
    suspend fun createPage(entity: SocialMediaPage): String {
        // Optional.present sends name even when it is null, as an explicit null rather than an
        // omitted field.
        val soc = SocialMediaPageInput(
            id = entity.id!!,
            address = entity.address,
            name = Optional.present(entity.name),
            type = entity.type.toGraphQl()
        )
        val mutation = CreateSocialMediaPageMutation(
            CreateSocialMediaPageInput(
                socialMediaPage = soc
            )
        )

        val response = graphileClient.mutation(mutation).lanteNixExecute()
        // Both `!!` checks throw NullPointerException if the server returns no payload or no
        // created page. Otherwise the id comes from the server's reply, not from the entity.
        val responseParsed = response.lanteNixData().createSocialMediaPage!!.socialMediaPage
        return responseParsed!!.id
    }

    /**
     * Only name and address are patched. Because both are wrapped in Optional.present, a null name
     * or address is written as null instead of leaving the stored value alone. Type and placeId
     * are left unchanged.
     */
    suspend fun updatePage(entity: SocialMediaPage) {
        val mutation = UpdateSocialMediaPageMutation(
            UpdateSocialMediaPageInput(
                id = entity.id!!,
                patch = SocialMediaPagePatch(
                    name = Optional.present(entity.name),
                    address = Optional.present(entity.address)
                )
            )
        )
        // The response is ignored; only errors raised by lanteNixExecute reach the caller.
        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Requires a non-null id. Name and lastTokenDate are not sent on create, so updateAccount or
     * createOrUpdateSocialMediaAccount must be used to set the token date.
     */
    suspend fun createAccount(entity: SocialMediaAccount): String {
        val mutation = CreateSocialMediaAccountMutation(
            CreateSocialMediaAccountInput(
                socialMediaAccount = SocialMediaAccountInput(
                    id = entity.id!!,
                    email = Optional.present(entity.email),
                    token = entity.token,
                    refreshToken = Optional.present(entity.refreshToken),
                    providerType = entity.type.toGraphQl()
                )
            )
        )
        val response = graphileClient.mutation(mutation).lanteNixExecute()
        return response.lanteNixData().createSocialMediaAccount!!.socialMediaAccount!!.id
    }

    /**
     * Every field is sent as present, the id included, even if it is null. Enum fields go as the
     * string form of the GraphQL enum, because this upsert input takes strings.
     */
    suspend fun createOrUpdateSocialMediaAccount(entity: SocialMediaAccount): String {
        val mutation = CreateOrUpdateSocialMediaAccountMutation(
            InsertOrUpdateSocialMediaAccountInput(
                id = Optional.present(entity.id),
                email = Optional.present(entity.email),
                lastToken = Optional.present(entity.token),
                name = Optional.present(entity.name),
                lastRefreshToken = Optional.present(entity.refreshToken),
                providerType = Optional.present(entity.type.toGraphQl().toString()),
                lastTokenDate = Optional.present(entity.lastTokenDate)
            )
        )

        val response = graphileClient.mutation(mutation).lanteNixExecute()
        // The upsert returns a list of accounts and the id of the first one is used. An empty list
        // makes firstOrNull return null, and the `!!` then throws NullPointerException.
        return response.lanteNixData().insertOrUpdateSocialMediaAccount!!.socialMediaAccounts!!.firstOrNull()!!.rawSocialMediaAccountFragment.id
    }

    /**
     * Writes accountId, storeId, pageId and status, with status sent as a string. Nothing is
     * returned, so the caller learns of a failure only through an exception from lanteNixExecute.
     */
    suspend fun createOrUpdateSocialMediaConfigStore(entity: SocialMediaConfigStore) {
        val mutation = CreateOrUpdateSocialMediaConfigStoreMutation(
            InsertOrUpdateSocialMediaConfigStoreInput(
                accountId = Optional.present(entity.accountId),
                storeId = Optional.present(entity.storeId),
                pageId = Optional.present(entity.pageId),
                status = Optional.present(entity.status.toGraphQl().toString())
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * The entity's lastTokenDate is written to the patch's updateTime field. Name is not patched,
     * and null email or refreshToken values overwrite the stored ones with null.
     */
    suspend fun updateAccount(entity: SocialMediaAccount): String {
        val mutation = UpdateSocialMediaAccountMutation(
            UpdateSocialMediaAccountInput(
                id = entity.id!!,
                patch = SocialMediaAccountPatch(
                    email = Optional.present(entity.email),
                    token = Optional.present(entity.token),
                    refreshToken = Optional.present(entity.refreshToken),
                    updateTime = Optional.present(entity.lastTokenDate)
                )
            )
        )

        val response = graphileClient.mutation(mutation).lanteNixExecute()
        return response.lanteNixData().updateSocialMediaAccount!!.socialMediaAccount!!.id
    }

    /**
     * accountId and storeId are required fields of this input, while pageId is optional and is
     * always sent as present. Status is passed as the GraphQL enum itself, not as a string as in
     * the upsert.
     */
    suspend fun createSocialMediaConfigStore(entity: SocialMediaConfigStore) {
        val mutation = CreateSocialMediaConfigStoresMutation(
            CreateSocialMediaConfigStoreInput(
                socialMediaConfigStore = SocialMediaConfigStoreInput(
                    accountId = entity.accountId,
                    storeId = entity.storeId,
                    pageId = Optional.present(entity.pageId),
                    status = entity.status.toGraphQl()
                )
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * The row is chosen by storeId, so this method cannot change a store id. accountId, pageId and
     * status are always overwritten, with nulls included.
     */
    suspend fun updateSocialMediaConfigStore(entity: SocialMediaConfigStore) {
        val mutation = UpdateSocialMediaConfigStoresMutation(
            UpdateSocialMediaConfigStoreInput(
                storeId = entity.storeId,
                patch = SocialMediaConfigStorePatch(
                    accountId = Optional.present(entity.accountId),
                    pageId = Optional.present(entity.pageId),
                    status = Optional.present(entity.status.toGraphQl())
                )
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Returns the first node of the reply, or null when the reply has no config store for this id.
     */
    suspend fun getSocialMediaConfigStoreBy(storeId: Int): SocialMediaConfigStore? {
        val query = GetSocialMediaConfigStoreByIdQuery(
            id = storeId
        )
        val response = graphileClient.query(query).lanteNixExecute()

        return response.lanteNixData().socialMediaConfigStores?.nodes?.firstOrNull()?.socialMediaConfigStoreFragment?.toClient()
    }

    /**
     * The enum type is sent as a string, and both timestamps are passed through exactly as the
     * entity holds them.
     */
    suspend fun createOrUpdateSocialMediaAuthCode(entity: SocialMediaAuthChallengeCode) {
        val mutation = CreateOrUpdateSocialMediaAuthCodeMutation(
            InsertOrUpdateSocialMediaAuthCodesInput(
                accountId = Optional.present(entity.storeId),
                socialMediaType = Optional.present(entity.socialMediaAuthType.toGraphQl().toString()),
                challengeCode = Optional.present(entity.challengeCode),
                authTime = Optional.present(entity.authTime),
                createChallengeCodeTime = Optional.present(entity.createChallengeCodeTime)
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Looks up a code by its challenge string. If several rows match, only the first node returned
     * is used. The result is null when nothing matches.
     */
    suspend fun getSocialMediaAuthCode(challengeCode: String): SocialMediaAuthChallengeCode? {
        val query = GetSocialMediaAuthCodeByChallengeCodeQuery(
            challengeCode = challengeCode
        )

        val response = graphileClient.query(query).lanteNixExecute()

        return response.lanteNixData().socialMediaAuthCodes?.nodes?.firstOrNull()?.rawSocialMediaAuthCodeFragment?.toClient()
    }

    /**
     * Reads every config store with the same stop-on-empty batching as getPagesByIds. Each node is
     * mapped field by field instead of through SocialMediaConfigStoreFragment.toClient, although
     * it fills the same five fields.
     */
    suspend fun getSocialMediaConfigStores(): List<SocialMediaConfigStore> {
        val batchSize = 500
        var offset = 0
        val result = mutableListOf<SocialMediaConfigStore>()

        while (true) {
            val query = GetSocialMediaConfigStoresQuery(
                limit = batchSize,
                offset = offset
            )
            val response = graphileClient.query(query).lanteNixExecute()

            // A null collection or null nodes counts as an empty batch and ends the loop.
            val socialMediaConfigStoresNodesMapped = response.lanteNixData().socialMediaConfigStores?.nodes?.map {
                SocialMediaConfigStore(
                    accountId = it.accountId,
                    storeId = it.storeId,
                    pageId = it.pageId,
                    status = it.status.toClientSide(),
                    updateTime = it.updateTime
                )
            } ?: listOf()

            if (socialMediaConfigStoresNodesMapped.isEmpty())
                return result

            result.addAll(socialMediaConfigStoresNodesMapped)
            offset += batchSize
        }
    }

    /**
     * Batched like the overload above, but filtered by store ids. The ids list is sent unchanged
     * on every request, with no duplicate removal, unlike getPagesByIds.
     */
    suspend fun getSocialMediaConfigStores(storesIds: List<Int>): List<SocialMediaConfigStore> {
        val batchSize = 500
        var offset = 0
        val result = mutableListOf<SocialMediaConfigStore>()

        while (true) {
            val query = GetSocialMediaConfigStoresByStoresIdsQuery(
                limit = batchSize,
                offset = offset,
                ids = storesIds
            )
            val response = graphileClient.query(query).lanteNixExecute()

            val socialMediaConfigStoresNodesMapped = response.lanteNixData().socialMediaConfigStores?.nodes?.map {
                SocialMediaConfigStore(
                    accountId = it.accountId,
                    storeId = it.storeId,
                    pageId = it.pageId,
                    status = it.status.toClientSide(),
                    updateTime = it.updateTime
                )
            } ?: listOf()

            if (socialMediaConfigStoresNodesMapped.isEmpty())
                return result

            result.addAll(socialMediaConfigStoresNodesMapped)
            offset += batchSize
        }
    }

    /**
     * The page upsert takes p-prefixed arguments and sends enums as strings. A null businessType
     * is sent as an explicit null through the safe-call chain. Unlike createPage, this input also
     * carries placeId.
     */
    suspend fun createOrUpdateSocialMediaPage(entity: SocialMediaPage) {
        val mutation = CreateOrUpdateSocialMediaPageMutation(
            InsertOrUpdateSocialMediaPageInput(
                pId = Optional.present(entity.id),
                pName = Optional.present(entity.name),
                pAddress = Optional.present(entity.address),
                pPlaceId = Optional.present(entity.placeId),
                pSocialMediaType = Optional.present(entity.type.toGraphQl().toString()),
                pBusinessType = Optional.present(entity.businessType?.toGraphQl()?.toString())
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Links an account to a page with a status, sent as a string. Nothing is returned.
     */
    suspend fun createOrUpdateSocialMediaAccountPage(accountId: String, pageId: String, status: SocialMediaPageStatus) {
        val mutation = CreateOrUpdateSocialMediaAccountPageMutation(
            InsertOrUpdateSocialMediaAccountPageInput(
                pageId = Optional.present(pageId),
                accountId = Optional.present(accountId),
                status = Optional.present(status.toGraphQl().toString())
            )
        )

        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Unlike getSocialMediaAccountById, each account here carries its page links, built from the
     * nested socialMediaAccountPagesByAccountId nodes of the same reply. Those nested nodes are
     * not paged separately. isActive is always set to true, and email and lastTokenDate are not
     * read from the reply.
     */
    suspend fun getSocialMediaAccountsByIds(accountsIds: List<String>): List<SocialMediaAccount> {
        val batchSize = 500
        var offset = 0
        val result = mutableListOf<SocialMediaAccount>()

        while (true) {
            val query = GetSocialMediaAccountsByQuery(
                ids = accountsIds,
                limit = batchSize,
                offset = offset
            )
            val response = graphileClient.query(query).lanteNixExecute()

            val chunkMapped = response.lanteNixData().socialMediaAccounts?.nodes?.map {

                SocialMediaAccount(
                    id = it.id,
                    pagesAccount = it.socialMediaAccountPagesByAccountId.nodes.map { pagesNodes ->
                        SocialMediaAccountPage(
                            accountId = it.id,
                            pageId = pagesNodes.pageId,
                            status = pagesNodes.status.toClientSide()
                        )
                    },
                    refreshToken = it.refreshToken,
                    type = it.providerType.toClientSide(),
                    isActive = true,
                    token = it.token
                )
            } ?: listOf()

            // Same stop condition as the other batched reads: only an empty batch ends the loop.
            if (chunkMapped.isEmpty())
                return result

            result.addAll(chunkMapped)
            offset += batchSize
        }
    }

    /**
     * Returns null when the account does not exist. Through RawSocialMediaAccountFragment.toClient
     * the result always has an empty pagesAccount list, even if links exist.
     */
    suspend fun getSocialMediaAccountById(accountId: String): SocialMediaAccount? {
        val mutation = GetSocialMediaAccountQuery(accountId)
        val response = graphileClient.query(mutation).lanteNixExecute()
        return response.lanteNixData().socialMediaAccount?.rawSocialMediaAccountFragment?.toClient()
    }

    /**
     * Returns null when no page has this id. A null name becomes an empty string in toClient.
     */
    suspend fun getSocialMediaPage(pageId: String): SocialMediaPage? {
        val mutation = GetSocialMediaPageQuery(pageId)

        val response = graphileClient.query(mutation).lanteNixExecute()
        return response.lanteNixData().socialMediaPage?.rawSocialMediaPageFragment?.toClient()
    }

    /**
     * Sends exactly one request, so paging is left to the caller through limit and offset. search
     * is passed on as given, null included. Each page's childPageIds holds the store ids of the
     * config stores that point at it.
     */
    suspend fun getSocialMediaPagesWithAssignedStoresBy(accountId: String, search: String? = null, limit: Int, offset: Int): List<SocialMediaPage> {
        val query = SearchSocialMediaPagesByQuery(
            accountId = accountId,
            search = search,
            limit = limit,
            offset = offset
        )
        val response = graphileClient.query(query).lanteNixExecute()
        // A missing searchPages or nodes value gives an empty list through orEmpty instead of
        // null.
        return response.lanteNixData().searchPages?.nodes?.map {
            it.socialMediaPageStoresFragment.toClient()
        }.orEmpty()
    }
}

//----------------------------------
// Extension functions to convert raw socialMedia to client side
//----------------------------------
/**
 * Convert raw social media account to client side
 */
internal fun RawSocialMediaAccountFragment.toClient() = SocialMediaAccount(
    id = this.id,
    token = this.token,
    email = this.email,
    refreshToken = this.refreshToken,
    type = this.providerType.toClientSide(),
    pagesAccount = emptyList(),
    lastTokenDate = this.lastTokenDate,
    isActive = true)

/**
 * Convert raw social media auth code to client code
 */
internal fun RawSocialMediaAuthCodeFragment.toClient() = SocialMediaAuthChallengeCode(
    storeId = this.storeId,
    socialMediaAuthType = this.socialMediaType.toClientSide(),
    challengeCode = this.challengeCode,
    authTime = this.authTime,
    createChallengeCodeTime = this.createChallengeCodeTime)

/**
 * Convert raw social media config store to client side
 */
internal fun SocialMediaConfigStoreFragment.toClient() = SocialMediaConfigStore(
    accountId = this.accountId,
    storeId = this.storeId,
    pageId = this.pageId,
    status = this.status.toClientSide(),
    updateTime = this.updateTime)

/**
 * Convert raw social media page to client side
 */
internal fun RawSocialMediaPageFragment.toClient() = SocialMediaPage(id = this.id,
    name = this.name ?: "",
    address = this.address, type = this.type.toClientSide(), placeId = this.placeId)

/**
 * Convert raw social media page to client side, with the ids of its stores as children
 */
internal fun SocialMediaPageStoresFragment.toClient() = SocialMediaPage(id = this.id,
    name = if (this.name == null) "" else this.name!!,
    address = this.address,
    type = this.type.toClientSide(),
    childPageIds = this.socialMediaConfigStoresByPageId.nodes.map{ store -> store.storeId })
