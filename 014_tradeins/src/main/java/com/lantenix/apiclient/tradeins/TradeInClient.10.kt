/*
 * Wraps trade-in (buyback) GraphQL operations. Each suspend method builds one query or mutation,
 * sends it through the client from getGraphileClient, passes the result through lanteNixExecute
 * and lanteNixData, and maps the generated response types into client models. The class keeps no
 * state, so calls can come in any order. The id returned by createBuyBackImageFile is the one
 * setBuyBackImageUploaded and getBuybackImage take. getContract reads an existing contract, and
 * createContract makes a new one.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinSignatureTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackImageFile
import com.lantenix.client.model.tradeins.BuybackImageType
import com.lantenix.client.model.tradeins.Contract
import com.lantenix.service.graphql.CreateTradeinContractMutation
import com.lantenix.service.graphql.CreateTradeinImageFileMutation
import com.lantenix.service.graphql.GetActivityFeedPricingsQuery
import com.lantenix.service.graphql.GetTradeinContractQuery
import com.lantenix.service.graphql.GetTradeinImageQuery
import com.lantenix.service.graphql.SetTradeinImageUploadedMutation
import com.lantenix.service.graphql.fragment.TradeinContractFragment
import kotlinx.datetime.Clock

class TradeInClient {

    /**
     * Any feed entry whose fragment conversion returns null is dropped by filterNotNull, so the
     * list can be shorter than nodes. A null tradeinActivityFeeds throws NullPointerException
     * through the !! assertion.
     */
    suspend fun getBuyBackPricingActivityFeeds(buybackId: Int): List<BuyBackActivityFeed> {
        return getGraphileClient()
            .query(
                GetActivityFeedPricingsQuery(
                    buybackId = buybackId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .tradeinActivityFeeds!!
            .nodes
            .map {
                it.tradeinActivityFeedFragment.toBuybackActivityFeed()
            }
            .filterNotNull()
    }

    suspend fun createBuyBackImageFile(activityFeedId: String, fileName: String, storeId: Int): String {
        val data =
            getGraphileClient()
                .mutation(CreateTradeinImageFileMutation(activityFeedId, fileName, storeId))
                .lanteNixExecute()
                .lanteNixData()
        // Both levels of the payload are asserted non-null, so a response missing either one
        // throws instead of returning an id.
        return data.createTradeinImageFile!!.tradeinImageFile!!.id
    }

    /**
     * The upload is stamped with the current instant from Clock.System.now(). A null type is sent
     * as null rather than converted.
     */
    suspend fun setBuyBackImageUploaded(imageFileId: String, type: BuybackImageType?): String {
        val data =
            getGraphileClient()
                .mutation(SetTradeinImageUploadedMutation(imageFileId, type?.toBuyBackImageType(), Clock.System.now()))
                .lanteNixExecute()
                .lanteNixData()
        return data.updateTradeinImageFile!!.tradeinImageFile!!.id
    }

    suspend fun getBuybackImage(imageFileId: String): BuyBackImageFile {
        return getGraphileClient()
            .query(GetTradeinImageQuery(imageFileId))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinImageFile!!
            .tradeinImageFileFragment.toBuybackImageFile()
    }

    /**
     * Used by getContract. Copies the fragment's fields and converts each node of the nested
     * contract-file connection, so files mirrors that connection in order.
     */
    private fun TradeinContractFragment.toContract(): Contract {
        return Contract(
            id = this.id,
            tradeinId = this.tradeinId,
            signature = this.signature,
            createdAt = this.createdAt,
            files =
            this.tradeinContractFilesByContractId.nodes.map {
                it.tradeinContractFileFragment.toContractFile()
            },
            storeId = this.storeId,
            signed = this.signed
        )
    }

    /**
     * The mutation payload carries no file list, so files is left to Contract's default.
     */
    private fun CreateTradeinContractMutation.TradeinContract.toContract() : Contract {
        return Contract(
            id = this.id,
            signature = this.signature,
            createdAt = this.createdAt,
            storeId = this.storeId,
            signed = this.signed,
            tradeinId = this.tradeinId
        )
    }

    suspend fun getContract(buybackId: Int, type: TradeinSignatureTypes): Contract? {
        val response =
            getGraphileClient()
                .query(GetTradeinContractQuery(buybackId, type.toGraphQl()))
                .lanteNixExecute()
                .lanteNixData()

        // Returns null when the connection is missing or empty. When several contracts match, only
        // the first node in response order is used: nodes [A, B] yields A's contract.
        return response.tradeinContracts?.nodes?.takeIf { it.isNotEmpty() }?.first()?.tradeinContractFragment?.toContract()
    }

    /**
     * contractSigned defaults to false, so a contract is created unsigned unless the caller passes
     * true. A missing payload or contract in the response throws through the !! assertions.
     */
    suspend fun createContract(buybackId: Int, signature: String, contractSigned: Boolean = false, type: TradeinSignatureTypes, storeId: Int): Contract {
        val dtoCreated =
            getGraphileClient()
                .mutation(
                    CreateTradeinContractMutation(
                        buybackId,
                        signature,
                        contractSigned,
                        type.toGraphQl(),
                        storeId = storeId,
                    ),
                )
                .lanteNixExecute()
                .lanteNixData()
                .createTradeinContract!!
                .tradeinContract!!
        return dtoCreated.toContract()
    }

}
