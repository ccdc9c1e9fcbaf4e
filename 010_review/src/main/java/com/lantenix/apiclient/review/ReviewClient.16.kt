package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewAnalytic
import com.lantenix.client.model.review.ReviewFilters
import com.lantenix.client.model.review.ReviewReviewStatus
import com.lantenix.client.model.review.ReviewReviewTypes
import com.lantenix.client.model.review.ReviewStarAnalytic
import com.lantenix.client.model.review.ReviewStatusAnalytic
import com.lantenix.client.model.review.toReviewReviewStatus
import com.lantenix.service.graphql.SearchReviewStarAnalyticsQuery
import com.lantenix.service.graphql.SearchReviewStatusAnalyticsQuery
import kotlinx.datetime.Instant

class ReviewClient {
    /**
     * Builds the review analytics of a store page: star and status breakdowns for internal and
     * social media reviews, their combined breakdowns and the number of inactive reviews.
     */
    suspend fun getReviewAnalytics(storeId: Int, pageId: String, from: Instant, to: Instant): ReviewAnalytic {
        // These strings must match node.status exactly, because the breakdowns below compare them
        // as strings.
        val internalStatus = listOf(
            ReviewReviewStatus.REQUIRE_ATTENTION.toString(),
            ReviewReviewStatus.CONTACTED.toString(),
            ReviewReviewStatus.IGNORED.toString()
        )
        val googleStatus =  listOf(
            ReviewReviewStatus.WAITING_FOR_APPROVAL.toString(),
            ReviewReviewStatus.SCHEDULED.toString(),
            ReviewReviewStatus.REPLIED.toString()
        )


        // Each call is suspended until it finishes, so the four queries and the lookup run one
        // after another.
        val internalStarsWithInactiveReviews = getGraphileClient()
            .query(SearchReviewStarAnalyticsQuery(storeId, pageId, ReviewReviewTypes.INTERNAL.toString(), from, to))
            .lanteNixExecute()

        // Only storeId and the date range are passed here, not pageId; the inactive total is the
        // size of the returned list.
        val totalNoContactReviews = getReviewsWithStoreReview(
            ReviewFilters(listOf(storeId), from = from, to = to, isInactiveOnly = true)
        )

        val googleStarsResponse = getGraphileClient()
            .query(SearchReviewStarAnalyticsQuery(storeId, pageId, ReviewReviewTypes.SOCIAL_MEDIA.toString(), from, to))
            .lanteNixExecute()

        val statusInternalResponse = getGraphileClient()
            .query(SearchReviewStatusAnalyticsQuery(storeId, pageId, ReviewReviewTypes.INTERNAL.toString(),internalStatus, from, to))
            .lanteNixExecute()

        val statusSocialMediaResponse = getGraphileClient()
            .query(SearchReviewStatusAnalyticsQuery(storeId, pageId, ReviewReviewTypes.SOCIAL_MEDIA.toString(),googleStatus, from, to))
            .lanteNixExecute()

        // A missing result counts as no nodes, so every breakdown then falls back to zero entries.
        val stars = internalStarsWithInactiveReviews.lanteNixData().searchReviewStarAnalytics?.nodes ?: listOf()
        val googleStars = googleStarsResponse.lanteNixData().searchReviewStarAnalytics?.nodes ?: listOf()
        val statusInternal = statusInternalResponse.lanteNixData().searchReviewStatusAnalytics?.nodes  ?: listOf()
        val statusSocialMedia = statusSocialMediaResponse.lanteNixData().searchReviewStatusAnalytics?.nodes ?: listOf()

        val totalInternalStars = stars.mapNotNull { it.totalReviews }.sum()
        val totalSocialMediaStars = googleStars.mapNotNull { it.totalReviews }.sum()

        val totalInternalStatus = statusInternal.mapNotNull { it.totalReviews }.sum()
        val totalGoogleMediaStatus = statusSocialMedia.mapNotNull { it.totalReviews }.sum()

        val totalNoContactReviewsCount = totalNoContactReviews.size

        // Always yields exactly five entries, ordered 1 to 5, and a star with no node gets a zero
        // entry.
        val starsInternal = listOf(1, 2, 3, 4, 5).map { star ->
            stars.firstOrNull { it.stars == star }?.let {
                // Each matched node must carry stars and totalReviews, because the !! throws on
                // null, while the totals above simply skip null counts. The percentage is a share
                // of this source's total: 3 of 12 reviews gives 25.0.
                ReviewStarAnalytic(it.stars!!, it.totalReviews!!, (it.totalReviews!!.toDouble() / totalInternalStars.toDouble()) * 100)
            } ?: ReviewStarAnalytic(star, 0, 0.0)
        }

        val socialMediaStars = listOf(1, 2, 3, 4, 5).map { star ->
            googleStars.firstOrNull { it.stars == star }?.let {
                ReviewStarAnalytic(it.stars!!, it.totalReviews!!, (it.totalReviews!!.toDouble() / totalSocialMediaStars.toDouble()) * 100)
            } ?: ReviewStarAnalytic(star, 0, 0.0)
        }

        // The output follows the order of internalStatus. Nodes with any other status are left
        // out.
        val statusInternalAnalytics = internalStatus.map { status ->
            statusInternal.firstOrNull { it.status == status }?.let {
                ReviewStatusAnalytic(
                    status = it.status!!.toReviewReviewStatus(),
                    total = it.totalReviews!!,
                    percentage = (it.totalReviews!!.toDouble() / totalInternalStatus) * 100
                )
            } ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }
        val statusGoogle = googleStatus.map { status ->
            statusSocialMedia.firstOrNull { it.status == status }?.let {
                ReviewStatusAnalytic(
                    status = it.status!!.toReviewReviewStatus(),
                    total = it.totalReviews!!,
                    percentage = (it.totalReviews!!.toDouble() / totalGoogleMediaStatus) * 100
                )
            } ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }
        // Combines internal and social media counts per star, divided by both totals together. For
        // example, 4 of 10 internal and 6 of 30 social five-star reviews give 10 of 40, which is
        // 25.0.
        val averageStars = listOf(1, 2, 3, 4, 5).map { star ->
            val starsInfo = listOf(stars, googleStars).flatten().filter { it.stars == star }
            starsInfo.takeIf { it.isNotEmpty() }?.let {
                // Null counts add 0 here, so the overall entries never throw on them.
                val total = it.sumOf { it.totalReviews ?: 0 }
                ReviewStarAnalytic(
                    stars = star,
                    total = total,
                    percentage = (total.toDouble() / (totalInternalStars + totalSocialMediaStars)) * 100
                )
            } ?: ReviewStarAnalytic(stars = star, total = 0, percentage = 0.0)
        }

        val totalStatuses = listOf(statusInternal, statusSocialMedia).flatten()
        // Six entries, with the internal statuses first and then the social media ones.
        val averageStatus = (internalStatus + googleStatus).map { status ->
            val statusInfo = totalStatuses.filter { it.status == status }
            statusInfo.takeIf { it.isNotEmpty() }?.let {
                val total = it.sumOf { it.totalReviews ?: 0 }
                ReviewStatusAnalytic(
                    status = status.toReviewReviewStatus(),
                    total = total,
                    percentage = (total.toDouble() / (totalInternalStatus + totalGoogleMediaStatus)) * 100
                )
            }  ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }


        return ReviewAnalytic(
            socialMediaStars = socialMediaStars,
            socialMediaStatus = statusGoogle,
            internalStars = starsInternal,
            internalStatus = statusInternalAnalytics,
            totalInactive = totalNoContactReviewsCount,
            overallStars = averageStars,
            overallStatus = averageStatus
        )
    }
}
