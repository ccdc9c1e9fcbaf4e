package com.lantenix.apiclient.review

import com.lantenix.client.model.core.StoreReviewInfo
import com.lantenix.client.model.review.CprReviewTicketInfo
import com.lantenix.client.model.review.ReviewActivityFeed
import com.lantenix.client.model.review.ReviewAnalytics
import com.lantenix.client.model.review.ReviewAnsweredBy
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewEmailStatus
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewOrganizationConfigNotifications
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientEmail
import com.lantenix.client.model.review.ReviewRecipientNotificationMonthlyStoreRecord
import com.lantenix.client.model.review.ReviewRecipientOriginLocationTypes
import com.lantenix.client.model.review.ReviewRecipientSms
import com.lantenix.client.model.review.ReviewReply
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewReviewAnalytics
import com.lantenix.client.model.review.ReviewReviewStatus
import com.lantenix.client.model.review.ReviewReviewTypes
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.client.model.review.ReviewSentRecipientClientStatus
import com.lantenix.client.model.review.ReviewSentimentTypes
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewSmsStatus
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.ReviewStoreConfigNotifications
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.StoreReviewInfoReply
import com.lantenix.client.model.review.StoreReviewReply
import com.lantenix.client.model.review.StoreReviewRequestInfo
import com.lantenix.client.model.review.StoreReviewStarInfo
import com.lantenix.client.model.review.StoreSocialMediaPageReport
import com.lantenix.client.model.review.toClientSide
import com.lantenix.service.graphql.fragment.RawActivityFeedFragment
import com.lantenix.service.graphql.fragment.RawOrganizationConfigFragment
import com.lantenix.service.graphql.fragment.RawReviewFragment
import com.lantenix.service.graphql.fragment.RawStoreReviewFragment
import com.lantenix.service.graphql.fragment.RawStoreSetupConfigFragment
import com.lantenix.service.graphql.fragment.ReviewConfigEmailFragment
import com.lantenix.service.graphql.fragment.ReviewConfigSmsFragment
import com.lantenix.service.graphql.fragment.ReviewConfigWebsitesFragment
import com.lantenix.service.graphql.fragment.ReviewFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientClientFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientClientWithTicketInfoFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientConfigNotificationFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientConfigNotificationWithAllConfigsFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientEmailFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientFullNotificationClientFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientNotificationMonthlyRecordStoreFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientOrganizationConfigNotificationFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientOrganizationConfigNotificationWithAllConfigsFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientSmsFragment
import com.lantenix.service.graphql.fragment.ReviewWithReviewAnalyticsInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewFragment
import com.lantenix.service.graphql.fragment.StoreReviewInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewRatingInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewReplyInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewRequestInfoFragment
import com.lantenix.service.graphql.fragment.StoreSetupConfigFragment
import com.lantenix.service.graphql.fragment.StoreSetupConfigWithLastActivityFragment
import com.lantenix.service.graphql.fragment.StoreSocialMediaPageReportsFragment

import kotlinx.datetime.Instant

/**
 * Null entries in defaultResponsePatterns are dropped, so the list may be shorter than the stored
 * one.
 */
fun RawOrganizationConfigFragment.toClient(): ReviewOrganizationConfig = ReviewOrganizationConfig(
    organizationId = organizationId,
    allowInternals = allowInternals,
    allowStoreNotificationEdit = allowStoreNotificationEdit,
    allowSocialMedia = allowSocialMedia,
    authType = authType.toClientSide(),
    defaultResponsePatterns = defaultResponsePatterns.filterNotNull(),
    defaultSocialMediaAccount = defaultSocialMediaAccount,
    behaviourType = behaviourType.toClientSide(),
    threadStoresSummarySentimentId = threadStoresSummarySentimentId,
    conversationStoresSummarySentimentId  =conversationStoresSummarySentimentId
)

/**
 * organizationConfig is only filled when the nested organization fragment is present. Null entries
 * in responsePatterns are dropped.
 */
fun StoreSetupConfigFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) },
    organizationConfig = configOrganization?.rawOrganizationConfigFragment?.toClient()
)


/** In some cases the lastAccessDate is null, but there are previous activity feed
 * If this is the case, the lastUserActivity is used instead
 */
fun StoreSetupConfigWithLastActivityFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) } ?: lastUserActivity.nodes.firstOrNull()?.rawActivityFeedFragment?.toClient()?.createTime
)

/**
 * lastAccessDate is taken as is, with no activity-feed fallback. The organization config is left
 * unset.
 */
fun RawStoreSetupConfigFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) },
)


/**
 * createTime is required. A null value becomes the text "null", and Instant.parse rejects it.
 * status may stay null.
 */
fun RawActivityFeedFragment.toClient(): ReviewActivityFeed = ReviewActivityFeed(
    reviewId = reviewId,
    status = status?.toClientSide(),
    response = response,
    userId = userId,
    actionBy = actionBy.toClientSide(),
    actionType = actionType.toClientSide(),
    storeId = storeId,
    createTime = Instant.parse(createTime.toString())
)

/**
 * The reply takes this review's storeId, not an id from the reply. Each date goes through its text
 * form into Instant.parse, so a null date stays null but malformed text throws.
 */
fun StoreReviewFragment.toClient(): StoreReview = StoreReview(
    storeId = this.storeId,
    attempt = this.attempt,
    reviewId = this.reviewId,
    status = this.status.toClientSide(),
    storeReplyId = this.storeReplyId,
    scheduledDate = this.scheduledDate,
    pageId = this.pageId,
    storeReply = this.storeReply?.let { StoreReviewReply(
        id = it.id,
        storeId = this.storeId,
        comment = it.comment,
        tokensUsed = it.tokensUsed,
        createTime = it.createTime,
        updateTime = it.updateTime,
    ) },
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    markAsContactedDate = this.markAsContactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    createTime = this.createTime?.let { Instant.parse(it.toString()) },
    updateTime = this.updateTime?.let { Instant.parse(it.toString()) }
)

/**
 * Both timestamps must be present: a null createTime throws NullPointerException at the !!, and a
 * null updateTime becomes the text "null", which Instant.parse rejects. Unlike
 * StoreReviewFragment.toClient, storeReply is not read here, so the reply is left unset.
 */
fun RawStoreReviewFragment.toClient(): StoreReview = StoreReview(
    storeId = this.storeId,
    attempt = this.attempt,
    reviewId = this.reviewId,
    status = this.status.toClientSide(),
    storeReplyId = this.storeReplyId,
    scheduledDate = this.scheduledDate,
    pageId = this.pageId,
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    markAsContactedDate = this.markAsContactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    createTime = Instant.parse(this.createTime!!.toString()),
    updateTime = Instant.parse(this.updateTime.toString())
)

/**
 * A null answeredBy counts as SOCIAL_MEDIA, so the answerer stays non-null. A null defaultStatus
 * leaves status null. No reply, reviewer or recipient data comes from this fragment.
 */
fun RawReviewFragment.toClient(): ReviewReview = ReviewReview(
    id = id,
    comment = comment,
    pageId = pageId,
    status = defaultStatus?.toClientSide(),
    rating = rating,
    active = active,
    reviewerInfoId = reviewerInfoId,
    storeId = storeId,
    reviewDate = reviewDate,
    type = type.toClientSide(),
    initAnswered = initAnswered,
    answeredBy = answeredBy?.toClientSide() ?: ReviewAnsweredBy.SOCIAL_MEDIA,
    userAnsweredId = userAnsweredId
)

/**
 * A missing reviewerInfo throws NullPointerException. Only the first recipient client in
 * reviewRecipientClientsByReviewId is kept, so with several sends the one kept depends on the
 * query's node order. With no node the review has no sentRecipientClient.
 */
fun ReviewFragment.toClient(): ReviewReview = ReviewReview(
    id = id,
    comment = this.comment,
    pageId = this.pageId,
    replyInfo = replyInfo?.let { ReviewReply(
        id = it.id,
        response = it.response,
        pageId = it.pageId,
        externalReplyDate = it.externalReplyDate
    ) },
    status = this.defaultStatus?.toClientSide(),
    rating = rating,
    active = active,
    reviewer = reviewerInfo!!.let { ReviewReviewer(
        id = it.id,
        name = it.name,
        pageId = it.pageId,
        photoUrl = it.photoUrl
    ) },
    reviewerInfoId = reviewerInfoId,
    storeId = this.storeId,
    reviewDate = this.reviewDate,
    type = type.toClientSide(),
    initAnswered = this.initAnswered,
    answeredBy = answeredBy?.toClientSide() ?: ReviewAnsweredBy.SOCIAL_MEDIA,
    userAnsweredId = userAnsweredId,
    sentRecipientClient = reviewRecipientClientsByReviewId.nodes.firstOrNull()?.reviewRecipientClientWithTicketInfoFragment?.let{
        // isCheckinOrigin is always false here, whatever the record says, and a null sendStatus
        // counts as PUBLISHED. Only the first ticketInfo node becomes ticketData; null services or
        // deviceFix lists become empty lists, and null entries are dropped.
        ReviewRecipientClient(
            id = it.id,
            storeId = it.storeId,
            reviewId = it.reviewId,
            email = it.email,
            countryCode = it.countryCode,
            phone =  it.phone,
            firstName = it.firstName,
            lastName = it.lastName,
            additionalInfo = it.additionalInfo,
            externalId = it.externalId,
            wasAnswered =it.wasAnswered ?: false,
            originLocation = it.originLocation.toClientSide(),
            isCheckinOrigin =  false,
            sendStatus = it.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED,
            ticketData = it.ticketInfo.nodes.firstOrNull()?.let{
                t-> CprReviewTicketInfo(
                    services = t.services?.filterNotNull() ?: listOf(),
                    deviceFix = t.deviceFix?.filterNotNull() ?: listOf()
            )
            }
        )
    }
)

/**
 * Throws NullPointerException when countryByCountry or its zoneId is null. The country field takes
 * the country's zoneId, not its name or code. Both last-info lists start empty and are never
 * filled from this fragment.
 */
fun StoreReviewInfoFragment.toStore(): StoreReviewInfo = StoreReviewInfo(
    id = this.id,
    name = this.name,
    email = this.email,
    organizationId = this.organizationId,
    externalId = this.externalId,
    country = this.countryByCountry!!.zoneId!!,
    language =  this.language,
    zoneId = this.zoneId,
    lastReviewRequestInfo = emptyList(),
    lastReviewInfoReply = emptyList()
)

/**
 * store must be non-null. Its externalId is read with ?. before the !!, so a null store would only
 * fail at storeId. A missing averageRating becomes 0.0 and missing counts become 0, so a store
 * without reviews looks like one rated zero.
 */
fun StoreSocialMediaPageReportsFragment.toClient() = StoreSocialMediaPageReport(
    externalId = store?.externalId,
    storeId = store!!.id,
    storeName = store!!.name,
    rating = this.averageRating ?: 0.0,
    internalReviews = this.internalReviews ?: 0,
    socialMediaReviews = this.socialMediaReviews ?: 0
)

/**
 * rating, type and status must be non-null or the !! throws. sentimentType goes through valueOf,
 * so a value that doesn't match a ReviewSentimentTypes constant name throws
 * IllegalArgumentException. A null reviewDate becomes the text "null", which Instant.parse
 * rejects.
 */
fun StoreReviewReplyInfoFragment.toClient(): StoreReviewInfoReply = StoreReviewInfoReply(
    storeId = this.storeId,
    rating = this.rating!!,
    reviewType =  ReviewReviewTypes.toEnumType(this.type!!),
    sentimentType = this.sentimentType?.let{ ReviewSentimentTypes.valueOf(it) },
    status = ReviewReviewStatus.toEnumType(this.status!!),
    storeStatus = this.storeStatus?.let{ ReviewReviewStatus.toEnumType(it) },
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    reviewDate = Instant.parse(this.reviewDate.toString()),
    contactedDate = this.contactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    externalReplyDate = this.externalReplyDate?.let { Instant.parse(it.toString()) }
)

/**
 * Every field is required: null storeId, rating or type throws at the !!, and a null reviewDate
 * fails in Instant.parse.
 */
fun StoreReviewRatingInfoFragment.toClient(): StoreReviewStarInfo = StoreReviewStarInfo(
    storeId = this.storeId!!,
    rating = this.rating!!,
    reviewType =  ReviewReviewTypes.toEnumType(this.type!!),
    reviewDate = Instant.parse(this.reviewDate.toString())
)

/**
 * storeId, sentSms, sentEmail and originLocation must be non-null. The originLocation, smsStatus
 * and emailStatus strings must match enum constant names exactly, or valueOf throws
 * IllegalArgumentException. The email timestamps are passed on unparsed.
 */
fun StoreReviewRequestInfoFragment.toClient(): StoreReviewRequestInfo = StoreReviewRequestInfo(
    storeId = this.storeId!!,
    sentSms = this.sentSms!!,
    sentEmail = this.sentEmail!!,
    originLocation = ReviewRecipientOriginLocationTypes.valueOf(this.originLocation!!),
    sentDate = Instant.parse(this.sentDate.toString()),
    smsStatus = this.smsStatus?.let { ReviewSmsStatus.valueOf(it) },
    emailStatus = this.emailStatus?.let { ReviewEmailStatus.valueOf(it) },
    emailProcessedTime = this.emailProcessedTime,
    emailErrorTime = this.emailErrorTime,
    emailDeliveredTime = this.emailDeliveredTime,
    emailClickedTime = this.emailClickedTime,
    emailOpenedTime = this.emailOpenedTime
)

/**
 * storeId and review must be present or the !! throws. A missing reviewAnalytics leaves the
 * analytics null rather than empty. Null entries in each analytics list are dropped.
 */
fun ReviewWithReviewAnalyticsInfoFragment.toClient(): ReviewReviewAnalytics = ReviewReviewAnalytics(
    storeId = this.storeId!!,
    review = this.review!!.rawReviewFragment.toClient(),
    reviewAnalytics = this.reviewAnalytics?.let{ reviewAnalytics->
        reviewAnalytics.reviewAnalyticsFragment.let {r-> ReviewAnalytics(
            reviewId = r.reviewId,
            sentimentType = r.sentimentType.toClientSide(),
            summary = r.summary,
            score = r.score,
            highlights = r.highlights.filterNotNull(),
            expressions = r.expressions.filterNotNull(),
            criticisms = r.criticisms.filterNotNull(),
            suggestions = r.suggestions.filterNotNull(),
            emotions = r.emotions.filterNotNull()
        ) }
    }
)


/**
 * Only the first email and first SMS node are kept, and a null wasAnswered counts as false.
 * Without a sendStatus the client counts as PUBLISHED.
 */
fun ReviewRecipientFullNotificationClientFragment.toClientModel(): ReviewRecipientClient {

    return ReviewRecipientClient(
        id = this.id,
        storeId = this.storeId,
        reviewId = this.reviewId,
        email = this.email,
        countryCode = this.countryCode,
        phone = this.phone,
        firstName = this.firstName,
        lastName = this.lastName,
        additionalInfo = this.additionalInfo,
        externalId = this.externalId,
        wasAnswered = this.wasAnswered ?: false,
        originLocation = this.originLocation.toClientSide(),
        isCheckinOrigin = this.isCheckinOrigin,
        createTime = this.createTime,
        updateTime = this.updateTime,
        emails = this.reviewRecipientEmails.nodes.firstOrNull()?.reviewRecipientEmailFragment?.toClientModel(),
        sms = this.reviewRecipientSms.nodes.firstOrNull()?.reviewRecipientSmsFragment?.toClientModel(),
        scheduledTime = this.scheduledTime?.let { Instant.parse(it.toString()) },
        sendStatus = this.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED
    )
}

/**
 * A null content becomes an empty string, so callers can't tell a missing SMS body from an empty
 * one.
 */
fun ReviewRecipientSmsFragment.toClientModel(): ReviewRecipientSms {

    return ReviewRecipientSms(
        id = this.id,
        reviewRecipientClientId = this.reviewRecipientClientId,
        storeId = this.storeId,
        smsId = this.smsId,
        status = this.status.toClientSide(),
        content = this.content ?: "",
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Gives the same result as toClientModel on this fragment.
 */
fun ReviewRecipientSmsFragment.toReviewRecipientSms(): ReviewRecipientSms {

    return ReviewRecipientSms(
        id = this.id,
        reviewRecipientClientId = this.reviewRecipientClientId,
        storeId = this.storeId,
        smsId = this.smsId,
        status = this.status.toClientSide(),
        content = this.content ?: "",
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

fun ReviewRecipientEmailFragment.toClientModel(): ReviewRecipientEmail{
    return ReviewRecipientEmail(
        id = this.id,
        storeId = this.storeId,
        reviewRecipientClientId = this.reviewRecipientClientId,
        status = this.status.toClientSide(),
        templateId = this.templateId,
        messageId = this.messageId,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime,
        processedTime = this.processedTime,
        errorTime = this.errorTime,
        deliveredTime = this.deliveredTime,
        clickedTime = this.clickedTime,
        openedTime = this.openedTime,
    )
}

fun ReviewConfigEmailFragment.toClientModel(): ReviewEmailConfig {
    return ReviewEmailConfig(
        id = this.id,
        storeId = this.storeId,
        subject = this.subject,
        preview = this.preview,
        title = this.title,
        negativeText = this.negativeText,
        positiveText = this.positiveText,
        signatureText = this.signatureText,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime
    )
}

fun ReviewConfigSmsFragment.toClientModel(): ReviewSmsConfig =
    ReviewSmsConfig(
        id = this.id,
        storeId = this.storeId,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime
    )

fun ReviewConfigWebsitesFragment.toClientModel(): ReviewWebsiteConfig{
    return ReviewWebsiteConfig(
        id = this.id,
        storeId = this.storeId,
        title = this.title,
        oneStarText = this.oneStarText,
        twoStarText = this.twoStarText,
        threeStarText = this.threeStarText,
        fourStarText = this.fourStarText,
        fiveStarText = this.fiveStarText,
        isOpenFieldMandatory = this.isOpenFieldMandatory,
        buttonText = this.buttonText,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime,
        confirmationTitle = this.confirmationTitle,
        confirmationSubtitle = this.confirmationSubtitle
    )
}

/**
 * Maps the same fields as ReviewRecipientFullNotificationClientFragment.toClientModel, and also
 * keeps just the first email and SMS node.
 */
fun ReviewRecipientClientFragment.toClientModel(): ReviewRecipientClient {

    return ReviewRecipientClient(
        id = this.id,
        storeId = this.storeId,
        reviewId = this.reviewId,
        email = this.email,
        countryCode = this.countryCode,
        phone = this.phone,
        firstName = this.firstName,
        lastName = this.lastName,
        additionalInfo = this.additionalInfo,
        externalId = this.externalId,
        wasAnswered = this.wasAnswered ?: false,
        originLocation = this.originLocation.toClientSide(),
        isCheckinOrigin = this.isCheckinOrigin,
        createTime = this.createTime,
        updateTime = this.updateTime,
        emails = this.reviewRecipientEmails.nodes.firstOrNull()?.reviewRecipientEmailFragment?.toClientModel(),
        sms = this.reviewRecipientSms.nodes.firstOrNull()?.reviewRecipientSmsFragment?.toReviewRecipientSms(),
        scheduledTime = this.scheduledTime?.let { Instant.parse(it.toString()) },
        sendStatus = this.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED,
    )
}

fun ReviewRecipientNotificationMonthlyRecordStoreFragment.toClientModel(): ReviewRecipientNotificationMonthlyStoreRecord {

    return ReviewRecipientNotificationMonthlyStoreRecord(
        storeId = this.storeId,
        month = this.month,
        year = this.year,
        emailsProcessed = this.emailsProcessed,
        emailsReceived = this.emailsReceived,
        emailsOpened = this.emailsOpened,
        emailsClicked = this.emailsClicked,
        emailsBounced = this.emailsBounced,
        smsSent = this.smsSent,
        smsError = this.smsError,
        recipientClientsProcessed = this.recipientClientsProcessed,
        extraAllowedRecipientClients = this.extraAllowedRecipientClients,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Each nested config is converted only when it is present. Its id field is passed on even when the
 * nested object is missing.
 */
fun ReviewRecipientOrganizationConfigNotificationWithAllConfigsFragment.toClientModel(): ReviewOrganizationConfigNotifications {
    val sms = this.configSms?.reviewConfigSmsFragment?.toClientModel()
    val email = this.configEmail?.reviewConfigEmailFragment?.toClientModel()
    val website = this.configWebsite?.reviewConfigWebsitesFragment?.toClientModel()

    return ReviewOrganizationConfigNotifications(
        organizationId = this.organizationId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        configEmail = email,
        configSms = sms,
        configWebsite = website,
        recipientClientsLimit = this.recipientClientsLimit,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Same as the organization version, plus delayReviewRequestTime. A missing nested config stays
 * null.
 */
fun ReviewRecipientConfigNotificationWithAllConfigsFragment.toClientModel(): ReviewStoreConfigNotifications {
    val sms = this.configSms?.reviewConfigSmsFragment?.toClientModel()
    val email = this.configEmail?.reviewConfigEmailFragment?.toClientModel()
    val website = this.configWebsite?.reviewConfigWebsitesFragment?.toClientModel()

    return ReviewStoreConfigNotifications(
        storeId = this.storeId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        configEmail = email,
        configSms = sms,
        configWebsite = website,
        recipientClientsLimit = this.recipientClientsLimit,
        delayReviewRequestTime = this.delayReviewRequestTime,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Nested configs aren't mapped, so configEmail, configSms and configWebsite keep the model's
 * defaults.
 */
fun ReviewRecipientOrganizationConfigNotificationFragment.toClientModel(): ReviewOrganizationConfigNotifications {
    return ReviewOrganizationConfigNotifications(
        organizationId = this.organizationId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        recipientClientsLimit = this.recipientClientsLimit,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}


/**
 * Only the ids of the nested configs are carried over, not the configs themselves.
 */
fun ReviewRecipientConfigNotificationFragment.toClientModel(): ReviewStoreConfigNotifications {
    return ReviewStoreConfigNotifications(
        storeId = this.storeId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        recipientClientsLimit = this.recipientClientsLimit,
        delayReviewRequestTime = this.delayReviewRequestTime,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}
