package com.lantenix.client.model.core

/** One page of results and the number of all matches. */
data class QueryResponse<T>(
    val results: List<T>,
    val totalCount: Int,
)
