package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.GetAiGenerationRequestTypeByIdQuery
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import com.apollographql.apollo.ApolloClient

class AIGenerationClient(
    private val graphileApiClient: GraphileApiClient,
) {
    /**
     * Read from graphileApiClient on every access instead of being stored when this client is
     * constructed.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    suspend fun getRequestTypeById(id: Int): AiGenerationRequestTypeFragment? {
        val call =
            graphileClient
                .query(GetAiGenerationRequestTypeByIdQuery(id))
        val response = call.lanteNixExecute()
        // Returns null when the response holds no request type for this id.
        return response
            .lanteNixData<GetAiGenerationRequestTypeByIdQuery.Data>()
            .aiGenerationRequestType
            ?.aiGenerationRequestTypeFragment
    }
}
