package com.lantenix.client.model.review

/** How many reviews got a number of stars, and their share in percent. */
data class ReviewStarAnalytic(
    val stars: Int,
    val total: Int,
    val percentage: Double,
)
