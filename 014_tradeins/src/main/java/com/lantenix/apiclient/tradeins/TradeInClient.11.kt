/*
 * Wraps the trade-in contract GraphQL operations in suspend functions. Each one builds a single
 * generated query or mutation, runs it through getGraphileClient() and lanteNixExecute(), and
 * unpacks the response with lanteNixData(). Mutation and query results come back as different
 * generated types, so three private mappers copy the same seven fields into the shared
 * ContractFile model that callers see. The class keeps no state of its own, so calls are
 * independent and can be made in any order. Where a response is required, nested fields are
 * unwrapped with !!, so a missing payload throws a NullPointerException instead of returning null.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.ContractFile
import com.lantenix.service.graphql.CreateTradeinContractFileMutation
import com.lantenix.service.graphql.DeleteTradeinContractFileMutation
import com.lantenix.service.graphql.GetTradeinContractFilesByContractIdQuery
import com.lantenix.service.graphql.GetTradeinContractFilesQuery
import com.lantenix.service.graphql.UpdateTradeinContractMutation
import com.lantenix.service.graphql.UpdateUploadedTradeinContractFileMutation
import com.lantenix.service.graphql.fragment.TradeinContractFileFragment
import kotlinx.datetime.Clock

class TradeInClient {

    /**
     * If contractSigned is left out, false is sent, so a call meant to mark the contract signed
     * must pass true explicitly.
     */
    suspend fun updateContract(
        contractId: String,
        signature: String,
        contractSigned: Boolean = false
    ): String {
        val mutation = UpdateTradeinContractMutation(contractId, signature, contractSigned)
        val res = getGraphileClient().mutation(mutation).lanteNixExecute()
        // Only the id of the updated contract is returned, and a null at either level of the
        // payload throws.
        return res.lanteNixData().updateTradeinContract!!.tradeinContract!!.id
    }

    /**
     * This overloads the public createContractFile and is told apart by its single generated-type
     * parameter; it and the two mappers below must change together whenever ContractFile gains or
     * loses a field.
     */
    private fun createContractFile(contractFile: CreateTradeinContractFileMutation.TradeinContractFile): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    private fun updateContractFile(contractFile: UpdateUploadedTradeinContractFileMutation.TradeinContractFile): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    private fun getContractFile(contractFile: TradeinContractFileFragment): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    suspend fun createContractFile(
        contractId: String,
        fileName: String,
        storeId: Int,
    ): ContractFile {
        // The instant is read from the device clock at call time and sent along with the mutation.
        val mutation = CreateTradeinContractFileMutation(
            contractId,
            fileName,
            Clock.System.now(),
            storeId
        )
        val res = getGraphileClient().mutation(mutation).lanteNixExecute()
        val contractFile = res.lanteNixData().createTradeinContractFile!!.tradeinContractFile!!
        // This resolves to the private one-argument overload that maps the generated result into
        // ContractFile.
        return createContractFile(contractFile)
    }

    suspend fun updateUploadedContractFile(
        fileId: String,
        uploaded: Boolean
    ): ContractFile {
        val mutation = UpdateUploadedTradeinContractFileMutation(fileId, uploaded)
        val res = getGraphileClient().mutation(mutation).lanteNixExecute()
        return updateContractFile(res.lanteNixData().updateTradeinContractFile!!.tradeinContractFile!!)
    }

    suspend fun getContractFilesByContractId(contractId: String): List<ContractFile> {
        val mutation = GetTradeinContractFilesByContractIdQuery(contractId)
        val res = getGraphileClient().query(mutation).lanteNixExecute()
        // An empty nodes list maps to an empty list, while a null tradeinContractFiles field
        // throws instead.
        return res.lanteNixData().tradeinContractFiles!!.nodes.map {
            getContractFile(it.tradeinContractFileFragment)
        }
    }

    // Returns the first matching contract file, or null when none is found.
    suspend fun getContractFileId(id: String): ContractFile? {
        val mutation = GetTradeinContractFilesQuery(id)
        val res = getGraphileClient().query(mutation).lanteNixExecute()
        // Unlike the list query, every level here is null-safe; takeIf guards first(), which would
        // throw on an empty list, and any matches after the first are ignored.
        val contractFile = res.lanteNixData().tradeinContractFiles?.nodes?.takeIf { it.isNotEmpty() }
            ?.first()?.tradeinContractFileFragment

        return contractFile?.let { getContractFile(it) }
    }

    suspend fun deleteContractFile(id: String): String {
        val mutation = DeleteTradeinContractFileMutation(id)
        val res = getGraphileClient().mutation(mutation).lanteNixExecute()
        // Returns the id sent back for the deleted record; a missing payload throws.
        return res.lanteNixData().deleteTradeinContractFile!!.tradeinContractFile!!.id
    }

}
