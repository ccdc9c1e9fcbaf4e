/*
 * Holds an AI training example and converts the GraphQL fragment into it.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.fragment.BasicTrainingFragment

/** A general AI training example. */
data class TrainingReview(
    val id: String,
    val comment: String?,
    val rating: Int?,
    val active: Boolean = true,
)

/**
 * Passes the fields by position, so their order must match the constructor's.
 */
fun BasicTrainingFragment.toClient(): TrainingReview = TrainingReview(id, comment, rating, active)
