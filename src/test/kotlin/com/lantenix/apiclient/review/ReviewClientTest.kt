/*
 * Exercises ReviewClient against a live GraphileApiClient, covering reviews with their reviewers
 * and replies, store review scheduling, training texts, AI settings, organization and store
 * setups, notification templates, review requests and their sends, monthly counters and reports.
 * Each instance draws a random UUID key and a random store number, and the review helper files
 * every review under the page "pg-$key" and that store, so counts and reports only see this test's
 * rows. The helper first creates a reviewer and passes the id it returns into createReview,
 * because a review refers to its reviewer. Most tests read back only after the writes they depend
 * on, so the order of calls within a test matters.
 */
package com.lantenix.apiclient.review

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.core.Core
import com.lantenix.apiclient.social.media.SocialMediaClient
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.cpr.CprSocialMediaAuthTypes
import com.lantenix.client.model.review.ConfigAi
import com.lantenix.client.model.review.ReviewActivityFeed
import com.lantenix.client.model.review.ReviewActivityFeedActionTypes
import com.lantenix.client.model.review.ReviewAiProviderTypes
import com.lantenix.client.model.review.ReviewAnalytics
import com.lantenix.client.model.review.ReviewAnsweredBy
import com.lantenix.client.model.review.ReviewAuthTypes
import com.lantenix.client.model.review.ReviewBusinessTypes
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewEmailStatus
import com.lantenix.client.model.review.ReviewFilters
import com.lantenix.client.model.review.ReviewOpenAiContextMigration
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientEmail
import com.lantenix.client.model.review.ReviewRecipientOriginLocationTypes.CHECKIN
import com.lantenix.client.model.review.ReviewRecipientOriginLocationTypes.MANUAL
import com.lantenix.client.model.review.ReviewRecipientSms
import com.lantenix.client.model.review.ReviewReply
import com.lantenix.client.model.review.ReviewResponse
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewReviewStatus.CONTACTED
import com.lantenix.client.model.review.ReviewReviewStatus.REPLIED
import com.lantenix.client.model.review.ReviewReviewStatus.REQUIRE_ATTENTION
import com.lantenix.client.model.review.ReviewReviewStatus.SCHEDULED
import com.lantenix.client.model.review.ReviewReviewStatus.WAITING_FOR_APPROVAL
import com.lantenix.client.model.review.ReviewReviewTypes.INTERNAL
import com.lantenix.client.model.review.ReviewReviewTypes.SOCIAL_MEDIA
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.client.model.review.ReviewSentRecipientClientStatus.PUBLISHED
import com.lantenix.client.model.review.ReviewSentRecipientClientStatus.SCHEDULED as SEND_SCHEDULED
import com.lantenix.client.model.review.ReviewSentimentTypes
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewSmsStatus
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.StoreReviewReply
import com.lantenix.client.model.review.TrainingReview
import com.lantenix.client.model.review.StoreSocialMediaPageReviewFilters
import com.lantenix.client.model.review.StoreStoreReviewFilters
import com.lantenix.client.model.review.TrainingStoreReview
import com.lantenix.client.model.socialMedia.SocialMediaAccount
import com.lantenix.client.model.socialMedia.SocialMediaConfigStore
import com.lantenix.client.model.socialMedia.SocialMediaPage
import com.lantenix.client.model.socialMedia.SocialMediaPageStatus
import com.lantenix.client.model.socialMedia.SocialMediaType
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration.Companion.days

class ReviewClientTest {
    private val client = ReviewClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    private val key = UUID.randomUUID().toString()
    /**
     * The store number is drawn from 1 up to Int.MAX_VALUE - 1 and is shared by every review and
     * setting a test writes.
     */
    private val store = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * Reviews get this instant as their external date, and the analytics report queries a window
     * of one day on each side of it.
     */
    private val day = Instant.parse("2030-01-10T00:00:00Z")
    /**
     * These templates are reused by the notification tests, which read back values such as
     * "Subject", "Signed", "Rate us", "Rate" and "Thanks" from them.
     */
    private val email = ReviewEmailConfig(null, null, "Subject", "Preview", "Title", "Bad", "Good", "Signed", "Body")
    private val sms = ReviewSmsConfig(content = "Rate us")
    private val website = ReviewWebsiteConfig("", null, "Rate", "1", "2", "3", "4", "5", false, "Send", "Page", "Thanks", "Bye")

    /**
     * Creates a reviewer, then a review rated 5 by default, of type SOCIAL_MEDIA and active, and
     * returns the review id the client gives back.
     */
    private suspend fun review(id: String, rating: Int = 5, type: com.lantenix.client.model.review.ReviewReviewTypes = SOCIAL_MEDIA,
                               active: Boolean = true, at: Instant = day): String {
        val reviewer = client.createInfoReviewer(ReviewReviewer("", "Ann", "pg-$key", null))!!
        return client.createReview(ReviewReview("$id-$key", "Nice", "pg-$key", rating = rating, active = active,
            reviewerInfoId = reviewer, storeId = store, reviewExternalDate = at, type = type))
    }

    @Test
    fun `creates, updates, upserts and finds reviews with their reviewers and replies`() = runBlocking {
        val id = review("r1")
        // The update takes the row as read and changes only rating and comment, so every other
        // field is written back unchanged.
        client.updateReview(client.getReviewsByIds(listOf(id)).single().copy(rating = 2, comment = "Meh"))
        val read = client.getReviewsByIds(listOf(id)).single()
        // The helper sets no default status, so it reads back as null, and the reviewer's name is
        // joined in.
        assertEquals(listOf(2, "Meh", "Ann", null), listOf(read.rating, read.comment, read.reviewer?.name, read.defaultStatus))
        // updateInfoReviewer returns the reviewer's id; the new name "Bob" shows up in the page
        // lookup below.
        assertEquals(read.reviewer!!.id, client.updateInfoReviewer(read.reviewer!!.copy(name = "Bob")))
        // Upserted without a status, then with one, with its reviewer and reply.
        val upserted = ReviewReview("r2-$key", "Fine", "pg-$key", reviewerInfoId = "", storeId = store,
            reviewExternalDate = day, type = SOCIAL_MEDIA, answeredBy = ReviewAnsweredBy.USER)
        client.createOrUpdateReview(upserted)
        // The second upsert sets the status and also writes a new reviewer and a reply, all of
        // which the read-back shows, while answeredBy from the first upsert is kept.
        client.createOrUpdateReview(upserted.copy(defaultStatus = REPLIED), ReviewReviewer("", "Cy", null, "photo"),
            ReviewReply(null, "Thanks", "pg-$key", day))
        val second = client.getReviewsByIds(listOf("r2-$key")).single()
        assertEquals(listOf(REPLIED, "Cy", "Thanks", day, ReviewAnsweredBy.USER),
            listOf(second.defaultStatus, second.reviewer?.name, second.replyInfo?.response, second.replyInfo?.externalReplyDate, second.answeredBy))
        // Both reviews sit on the same page, so the page lookup returns both; the names are sorted
        // because the order is not checked.
        assertEquals(listOf("Bob", "Cy"), client.getReviewsByPagesIds(listOf("pg-$key")).map { it.reviewer!!.name }.sorted())
        // These two calls are only checked to return a value or finish without throwing.
        assertNotNull(client.createResponseReview(ReviewResponse("Hello", id)))
        client.createActivityFeed(ReviewActivityFeed(id, null, "Hello", "u1", ReviewAnsweredBy.USER, ReviewActivityFeedActionTypes.REPLY, store))
    }

    @Test
    fun `links, lists and unlinks a store's selected reviews`() = runBlocking {
        val id = review("s1")
        client.createReviewStore(store, id)
        assertEquals(listOf(id), client.getSelectedReviewsIdsStore(store))
        assertEquals(listOf("Ann"), client.getSelectedReviewsStore(store).map { it.reviewer?.name })
        // Unlinking the only selected review leaves the store with an empty id list.
        client.deleteReviewStore(store, id)
        assertEquals(emptyList<String>(), client.getSelectedReviewsIdsStore(store))
    }

    @Test
    fun `schedules store reviews, replies and searches reviews with their store review`() = runBlocking {
        val first = review("a", rating = 5)
        val second = review("b", rating = 1, type = INTERNAL)
        // The store review for the first review is created as WAITING_FOR_APPROVAL and then
        // updated to SCHEDULED.
        client.createStoreReview(StoreReview(store, 0, first, WAITING_FOR_APPROVAL, scheduledDate = day))
        client.updateStoreReview(StoreReview(store, 1, first, SCHEDULED, scheduledDate = day, message = "Thank you"))
        // The upsert for the second review is scheduled one day later than the first, which the
        // last-reviews ordering below depends on.
        client.createOrUpdateStoreReview(StoreReview(store, 0, second, REQUIRE_ATTENTION, scheduledDate = day + 1.days, message = "Sorry"))
        // The store is listed twice, yet only its two store reviews come back.
        val replies = client.getStoreReviewsByStoresIds(listOf(store, store))
        assertEquals(listOf(SCHEDULED to null, REQUIRE_ATTENTION to "Sorry"),
            replies.sortedBy { it.reviewId }.map { it.status to it.storeReply?.comment })
        val reply = replies.single { it.reviewId == second }.storeReply!!
        client.updateStoreResponse(reply.copy(comment = "Very sorry", tokensUsed = 9))
        // A reply linked to no review must not affect the second review's reply, as the read below
        // shows.
        client.createStoreResponse(StoreReviewReply(null, store, "Unlinked", 1))
        assertEquals("Very sorry", client.getReviewWithStoreReviewByReviewId(second, store)!!.storeReview!!.storeReply!!.comment)
        // With one entry per store, the default order yields the first review, scheduled a day
        // earlier, and orderAsc = false yields the second.
        assertEquals(listOf(first), client.getLastReviewsStores(listOf(store), numberTimesPerStore = 1).map { it.reviewId })
        assertEquals(listOf(second), client.getLastReviewsStores(listOf(store), orderAsc = false, numberTimesPerStore = 1).map { it.reviewId })
        val filters = ReviewFilters(listOf(store), statuses = listOf(SCHEDULED))
        assertEquals(listOf(first), client.getReviewsWithStoreReview(filters).map { it.review.id })
        // The "All" variant filtered to INTERNAL returns only the second review, because the first
        // is SOCIAL_MEDIA.
        assertEquals(listOf(second), client.getAllReviewsWithStoreReview(ReviewFilters(listOf(store), types = listOf(INTERNAL), limit = 1)).map { it.review.id })
        // Even with limit 1, the "All" variant returns both of the store's reviews.
        assertEquals(2, client.getAllReviewsWithStoreReview(ReviewFilters(listOf(store), limit = 1)).size)
        // The list overload returns the store status of each review in input order.
        assertEquals(listOf(SCHEDULED, REQUIRE_ATTENTION),
            client.getReviewWithStoreReviewByReviewId(listOf(first, second), store).map { it.storeReview?.status })
    }

    @Test
    fun `keeps general and per-store training texts`() = runBlocking {
        val comment = "How was it $key"
        client.createTrainingReviews(TrainingReview("", comment, 4))
        // The created text's id is not returned, so it is found by its key-bearing comment.
        val created = client.getAllTrainingReviews().single { it.comment == comment }
        client.updateTrainingReviews(created.copy(comment = "$comment?", rating = 3))
        assertEquals(listOf("$comment?", 3), client.getTrainingReviewsByIds(listOf(created.id)).single().let { listOf(it.comment, it.rating) })
        // The insert-or-update call on the existing id only flips it to inactive.
        client.insertOrUpdateTrainingReview(created.copy(active = false))
        assertEquals(false, client.getTrainingReviewsByIds(listOf(created.id)).single().active)
        val text = TrainingStoreReview(created.id, store, "We answer")
        client.createTrainingReviewsStore(text)
        client.updateTrainingReviewsStore(text.copy(response = "We answer fast"))
        assertEquals(listOf("We answer fast"), client.getTrainingReviewsStore(store).map { it.response })
        // getSetupConfig writes the store text, as the read-back of "Set up" and active false
        // shows.
        client.getSetupConfig(text.copy(response = "Set up", active = false))
        assertEquals(listOf("Set up" to false), client.getTrainingReviewsStore(store).map { it.response to it.active })
        // The upsert replaces the store's one text rather than adding one, and sets it active
        // again.
        client.createOrUpdateTrainingStore(text.copy(response = "Upserted"))
        assertEquals(listOf("Upserted" to true), client.getTrainingReviewsStore(store).map { it.response to it.active })
    }

    @Test
    fun `keeps sentiment analyses, the AI config and context migrations`() = runBlocking {
        val id = review("ai")
        client.createOrUpdateReviewAnalytics(ReviewAnalytics(id, ReviewSentimentTypes.NEUTRAL, "ok", 0.1))
        // The second analysis for the same review replaces the first, so a single row with the
        // positive sentiment and its highlights comes back.
        client.createOrUpdateReviewAnalytics(ReviewAnalytics(id, ReviewSentimentTypes.POSITIVE, "good", 0.9, highlights = listOf("fast")))
        val analysed = client.getAllStoresReviewsWithReviewAnalytics(listOf(store), null, null).single()
        assertEquals(listOf(id, ReviewSentimentTypes.POSITIVE, listOf("fast")),
            listOf(analysed.review.id, analysed.reviewAnalytics?.sentimentType, analysed.reviewAnalytics?.highlights))
        // createConfigAi is only checked to return a non-blank string.
        assertTrue(client.createConfigAi(ConfigAi(100, "asst", "text", ReviewAiProviderTypes.OPEN_AI)).isNotBlank())
        // A thread with no migration has a null status.
        assertNull(client.getOpenAiContextMigrationStatus("th-$key"))
        val migration = ReviewOpenAiContextMigration("th-$key", null, "store", store, null, 3, "d", "PENDING")
        assertTrue(client.upsertOpenAiContextMigration(migration))
        // The upsert returns true both when it inserts and when it updates, and the status moves
        // to "DONE".
        assertTrue(client.upsertOpenAiContextMigration(migration.copy(conversationId = "c", status = "DONE")))
        assertEquals("DONE", client.getOpenAiContextMigrationStatus("th-$key"))
    }

    @Test
    fun `keeps the organization and store review setup`() = runBlocking {
        val organization = Random.nextInt(1, Int.MAX_VALUE)
        val config = ReviewOrganizationConfig(organization, true, null, false, ReviewAuthTypes.MANUAL, listOf("Hi"), null,
            ReviewBusinessTypes.REPAIR_SHOP, "t1")
        assertEquals(ReviewAuthTypes.MANUAL, client.createOrSelectOrganizationReviewConfig(config)!!.authType)
        // The second call selects the existing row, so authType stays MANUAL even though AUTOMATIC
        // was passed.
        assertEquals(ReviewAuthTypes.MANUAL, client.createOrSelectOrganizationReviewConfig(config.copy(authType = ReviewAuthTypes.AUTOMATIC))!!.authType)
        // updateConfigOrganization returns the organization id it changed.
        assertEquals(organization, client.updateConfigOrganization(config.copy(allowSocialMedia = true)))
        assertEquals(true, client.getConfigOrganization(organization)!!.allowSocialMedia)
        // The upsert on the existing organization overwrites these three fields.
        client.createOrUpdateReviewConfigOrganization(config.copy(allowInternals = false, customBehaviourType = ReviewBusinessTypes.RETAIL, defaultResponsePatterns = listOf("Yo")))
        val read = client.getConfigOrganization(organization)!!
        assertEquals(listOf(false, ReviewBusinessTypes.RETAIL, listOf("Yo")), listOf(read.allowInternals, read.customBehaviourType, read.defaultResponsePatterns))
        assertEquals(listOf(read), client.getAllConfigOrganizations(listOf(organization)))
        // The no-argument call lists every organization config, so only membership is checked.
        assertTrue(read in client.getAllConfigOrganizations())
        val storeConfig = ReviewStoreConfig(store, threadSentimentAnalyzerId = "an", configOrganizationId = organization, responsePatterns = listOf("p"))
        client.createOrUpdateReviewConfigStore(storeConfig)
        // The update sets setupFinished and threadId, and passes the analyzer id again from the
        // copy.
        client.updateConfigStore(storeConfig.copy(setupFinished = true, threadId = "th"))
        val stored = client.getConfigStoresById(store)!!
        // The store config read back joins in its organization config through
        // configOrganizationId.
        assertEquals(listOf(true, "th", "an", organization), listOf(stored.setupFinished, stored.threadId, stored.threadSentimentAnalyzerId, stored.organizationConfig?.organizationId))
        assertEquals(listOf(store), client.getConfigStoresBy(listOf(store)).map { it.storeId })
        assertEquals(listOf(store), client.getConfigStoresByOrganizationId(organization).map { it.storeId })
        assertTrue(client.getAllConfigStores().any { it.storeId == store })
        // No training text is saved for this store in this test, so it is among the stores without
        // one.
        assertTrue(client.getConfigStoresWithoutTrainingSaved().any { it.storeId == store })
        // The test expects a GOOGLE auth row to exist and no FACEBOOK row.
        assertEquals(CprSocialMediaAuthTypes.GOOGLE, client.getCprSocialMediaAutByType(CprSocialMediaAuthTypes.GOOGLE)?.type)
        assertNull(client.getCprSocialMediaAutByType(CprSocialMediaAuthTypes.FACEBOOK))
    }

    @Test
    fun `creates or selects the notification setup of a new and an existing organization or store`() = runBlocking {
        val organization = Random.nextInt(1, Int.MAX_VALUE)
        val created = client.createOrSelectOrganizationReviewConfigNotification(organization, true, false, 10, email, sms, website)!!
        assertEquals(listOf(true, false, 10, "Subject", "Rate us", "Rate"),
            listOf(created.allowEmail, created.allowSms, created.recipientClientsLimit, created.configEmail?.subject, created.configSms?.content, created.configWebsite?.title))
        // A second call for the same organization selects the first row: the flags, limit and
        // e-mail template stay as created and "Other" is ignored.
        val again = client.createOrSelectOrganizationReviewConfigNotification(organization, false, true, 20, email.copy(subject = "Other"), sms, website)!!
        assertEquals(listOf(true, 10, created.configEmailId, "Subject"), listOf(again.allowEmail, again.recipientClientsLimit, again.configEmailId, again.configEmail?.subject))
        val forStore = client.createOrSelectStoreReviewConfigNotification(store, true, true, 5, email, sms, website, 60)!!
        assertEquals(listOf(5, 60, "Signed", "Rate us", "Thanks"),
            listOf(forStore.recipientClientsLimit, forStore.delayReviewRequestTime, forStore.configEmail?.signatureText, forStore.configSms?.content, forStore.configWebsite?.confirmationTitle))
        // For a store, the second call does apply the new email flag and limit of 7, but keeps the
        // same e-mail template with its "Subject".
        val existing = client.createOrSelectStoreReviewConfigNotification(store, false, true, 7, email.copy(subject = "Other"), sms, website, 30)!!
        assertEquals(listOf(false, 7, forStore.configEmailId, "Subject"), listOf(existing.allowEmail, existing.recipientClientsLimit, existing.configEmailId, existing.configEmail?.subject))
    }

    @Test
    fun `tracks review requests and their SMS and e-mail sends`() = runBlocking {
        // start and end bracket every recipient created in this test, so the time filter covers
        // them.
        val start = Clock.System.now()
        val recipient = ReviewRecipientClient(storeId = store, email = "$key@mail.test", firstName = "Dee", originLocation = CHECKIN,
            isCheckinOrigin = true, sendStatus = SEND_SCHEDULED, ticketUuid = "t-$key")
        val id = client.createReviewRecipientClient(recipient)
        // The second recipient has a MANUAL origin and no ticket, which the origin and ticket
        // checks below rely on.
        val manual = client.createReviewRecipientClient(recipient.copy(email = "other-$key@mail.test", originLocation = MANUAL, ticketUuid = null))
        client.createReviewRecipientSms(ReviewRecipientSms(null, id, store, "sms1", ReviewSmsStatus.SENT, "Rate us"))
        val mailId = client.createReviewRecipientEmail(ReviewRecipientEmail(null, store, id, ReviewEmailStatus.SENT, messageId = "m-$key"))
        val mail = client.getReviewClientEmailByMessageId("m-$key")!!
        assertEquals(mailId, mail.id)
        // The e-mail update returns the updated row, now OPENED.
        assertEquals(ReviewEmailStatus.OPENED, client.updateReviewClientEmail(mail.copy(status = ReviewEmailStatus.OPENED, openedTime = day)).status)
        // updateReviewClient returns the recipient id.
        assertEquals(id, client.updateReviewClient(client.getReviewRecipientClientById(id)!!.copy(sendStatus = PUBLISHED, wasAnswered = true)))
        val read = client.getReviewRecipientClientById(id)!!
        // The recipient read back joins its SMS and its e-mail.
        assertEquals(listOf(PUBLISHED, true, true, "sms1", day), listOf(read.sendStatus, read.wasAnswered, read.isCheckinOrigin, read.sms?.smsId, read.emails?.openedTime))
        assertEquals(id, client.getReviewRecipientClientByTicket("t-$key")?.id)
        val end = Clock.System.now()
        // The first eight characters of the key appear in both recipients' e-mail addresses, so
        // this text matches both.
        val text = key.take(8)
        assertEquals(setOf(id, manual), client.getReviewRecipientClientByFilter(start, end, textFilter = text).map { it.id }.toSet())
        // Passing CHECKIN in the list argument leaves only the manual recipient.
        assertEquals(listOf(manual), client.getReviewRecipientClientByFilter(start, end, listOf(CHECKIN), text).map { it.id })
        // Only the first recipient was moved to PUBLISHED, so the status filter returns just that
        // one.
        assertEquals(listOf(id), client.getReviewRecipientClientByFilter(start, end, textFilter = text, sendStatus = PUBLISHED).map { it.id })
        assertEquals(1, client.getReviewRecipientClientByFilter(start, end, textFilter = text, limit = 1).size)
        // The manual recipient is the only one still SEND_SCHEDULED.
        assertEquals(listOf(manual), client.getAllReviewRecipientClientByFilter(start, end, textFilter = text, sendStatus = SEND_SCHEDULED).map { it.id })
    }

    @Test
    fun `keeps a store's notification templates and settings`() = runBlocking {
        val mail = client.insertOrSelectReviewEmailConfig(store, null, "S", "P", "T", "N", "Po", "C", "Sig")!!
        // A second insert-or-select for the same store returns the existing template, same id, and
        // ignores "S2".
        assertEquals(mail.id, client.insertOrSelectReviewEmailConfig(store, null, "S2", "P", "T", "N", "Po", "C", "Sig")!!.id)
        val text = client.insertOrSelectReviewSmsConfig(store, content = "Hi")!!
        val page = client.insertOrSelectReviewWebsiteConfig(store, null, "T", "1", "2", "3", "4", "5", true, "B", "C", "CT", "CS")!!
        assertEquals(mail.id, client.updateStoreReviewEmailConfig(mail.copy(subject = "New")))
        assertEquals(text.id, client.updateStoreReviewSmsConfig(text.copy(content = "Hey")))
        assertEquals(page.id, client.updateStoreReviewWebsiteConfig(page.copy(title = "Rate now")))
        assertEquals(listOf("New", "Hey", "Rate now"), listOf(client.getReviewEmailConfigByStoreId(store)?.subject,
            client.getReviewSmsConfigByStoreId(store)?.content, client.getReviewConfigWebsiteByStoreId(store)?.title))
        // Links the three template ids and the flags, limit and delay to the store, and returns
        // the store number.
        assertEquals(store, client.createOrUpdateStoreConfigNotifications(store, true, false, mail.id!!, text.id!!, page.id, 3, 15))
        val settings = client.getReviewRecipientStoreConfigNotifications(store)
        assertEquals(listOf(true, false, 3, 15, mail.id), listOf(settings.allowEmail, settings.allowSms, settings.recipientClientsLimit, settings.delayReviewRequestTime, settings.configEmailId))
        // Setting configSmsId to null unlinks the SMS template, so the full config below has
        // configSms null.
        val updated = client.updateReviewRecipientStoreNotificationConfig(settings.copy(allowSms = true, configSmsId = null))
        assertEquals(listOf(true, null), listOf(updated.allowSms, updated.configSmsId))
        val full = client.getReviewRecipientStoreCompleteNotificationsConfigByStoreId(store)
        assertEquals(listOf("New", null, "Rate now"), listOf(full.configEmail?.subject, full.configSms, full.configWebsite?.title))
        assertEquals(listOf(store), client.getReviewRecipientStoresConfigNotifications(listOf(store)).map { it.storeId })
    }

    @Test
    fun `gets or creates and updates the monthly send counters`() = runBlocking {
        val record = client.insertOrSelectReviewRecipientNotificationMonthlyRecordStore(store, 1, 2030)
        // A newly created monthly record starts with both counters at 0.
        assertEquals(listOf(0, 0), listOf(record.smsSent, record.emailsReceived))
        client.updateReviewRecipientNotificationMonthlyStoreRecord(record.copy(smsSent = 2, emailsReceived = 4))
        // A null emailsReceived leaves the stored 4 untouched, while smsSent changes to 3.
        val kept = client.updateReviewRecipientNotificationMonthlyStoreRecord(record.copy(smsSent = 3, emailsReceived = null))
        assertEquals(listOf(3, 4), listOf(kept.smsSent, kept.emailsReceived))
        // Asking again for the same store, month and year returns the updated row instead of
        // making a new one.
        assertEquals(kept, client.insertOrSelectReviewRecipientNotificationMonthlyRecordStore(store, 1, 2030))
    }

    @Test
    fun `reports star and status breakdowns with the inactive total across pages`() = runBlocking {
        // Fifty-one inactive one-star reviews; the report's inactive total must count all of them.
        repeat(51) { review("in$it", rating = 1, active = false) }
        review("five", rating = 5)
        val internal = review("int", rating = 4, type = INTERNAL)
        // Giving the internal review a CONTACTED store review is what fills the status breakdown.
        client.createStoreReview(StoreReview(store, 0, internal, CONTACTED))
        val report = client.getReviewAnalytics(store, "pg-$key", day - 1.days, day + 1.days)
        assertEquals(51, report.totalInactive)
        // Each star list has five entries for one to five stars: 51 at one star and 1 at five
        // stars, so inactive reviews also count toward the star totals.
        assertEquals(listOf(51, 0, 0, 0, 1), report.socialMediaStars.map { it.total })
        assertEquals(listOf(0, 0, 0, 1, 0), report.internalStars.map { it.total })
        assertEquals(listOf(0, 1, 0), report.internalStatus.map { it.total })
        // CONTACTED is the only internal status here, so its share is 1 of 1, which is 100.0.
        assertEquals(100.0, report.internalStatus[1].percentage)
        // The overall stars add up social media and internal: 51 one-star, one four-star and one
        // five-star.
        assertEquals(listOf(51, 0, 0, 1, 1), report.overallStars.map { it.total })
        // 51 inactive + 1 five-star + 1 internal = 53 rows.
        assertEquals(53, client.getReviewsStarsInfo(listOf(store)).size)
        // A window from day to day still holds the reviews dated day, and the only four-star one
        // is INTERNAL.
        assertEquals(listOf(INTERNAL), client.getReviewsStarsInfo(listOf(store), day, day).filter { it.rating == 4 }.map { it.reviewType })
    }

    @Test
    fun `reports review request and reply info`() = runBlocking {
        val id = client.createReviewRecipientClient(ReviewRecipientClient(storeId = store, originLocation = MANUAL, sendStatus = PUBLISHED))
        client.createReviewRecipientSms(ReviewRecipientSms(null, id, store, null, ReviewSmsStatus.DELIVERED, "Hi"))
        val request = client.getReviewsRequestsInfo(listOf(store)).single()
        // Only an SMS was sent, so sentSms is true, sentEmail is false, and the SMS status is
        // joined in.
        assertEquals(listOf(true, false, MANUAL, ReviewSmsStatus.DELIVERED), listOf(request.sentSms, request.sentEmail, request.originLocation, request.smsStatus))
        val reviewer = client.createInfoReviewer(ReviewReviewer("", "Ann", null, null))!!
        // The reply is dated one day after the review, which the reply report returns as
        // externalReplyDate.
        client.createOrUpdateReview(ReviewReview("rp-$key", rating = 3, reviewerInfoId = reviewer, storeId = store, reviewExternalDate = day,
            type = SOCIAL_MEDIA, defaultStatus = REPLIED), reply = ReviewReply(null, "Thanks", null, day + 1.days))
        client.createOrUpdateReviewAnalytics(ReviewAnalytics("rp-$key", ReviewSentimentTypes.NEGATIVE, null, null))
        val reply = client.getStoresReviewsRepliesInfo(listOf(store)).single()
        // The reply report combines the review's rating and status, its sentiment and its reply
        // date.
        assertEquals(listOf(3, REPLIED, ReviewSentimentTypes.NEGATIVE, day + 1.days), listOf(reply.rating, reply.status, reply.sentimentType, reply.externalReplyDate))
    }

    @Test
    fun `lists the stores with their review setup or their social media page`() = runBlocking {
        val organization = Core.organization().id
        val shop = Core.store(organization, "Shop $key")
        // A second store whose name also contains "Shop $key" but which has no review config.
        Core.store(organization, "Shop $key too")
        client.createOrUpdateReviewConfigStore(ReviewStoreConfig(shop.id, setupFinished = true))
        val found = client.getStoresWithStoreReview(StoreStoreReviewFilters("Shop $key", true, organization, 10))
        // Only the store with a finished setup counts, so totalCount is 1 and its single item
        // carries the store and its review config.
        assertEquals(listOf(1, shop.id, "America/New_York", true), listOf(found.totalCount, found.items.single().store.id,
            found.items.single().store.country, found.items.single().storeReviewConfig.setupFinished))
        // With false, no store is listed, not even the one with no review config.
        assertEquals(0, client.getStoresWithStoreReview(StoreStoreReviewFilters("Shop $key", false, organization, 10)).totalCount)
        val filters = StoreSocialMediaPageReviewFilters("Shop $key", null, organization, 10)
        // Before any page is assigned to the store, the social media listing is empty.
        assertEquals(emptyList<Any>(), client.getStoresWithSocialMediaPage(filters))
        val media = SocialMediaClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
        val account = media.createAccount(SocialMediaAccount("sa-$key", "t", null, null, SocialMediaType.GOOGLE, isActive = true))
        val page = media.createPage(SocialMediaPage("sp-$key", "Shop", "Main St", SocialMediaType.GOOGLE))
        // The config store links the new page to the shop, which makes the shop appear in the
        // listing.
        media.createSocialMediaConfigStore(SocialMediaConfigStore(account, shop.id, page, SocialMediaPageStatus.ACTIVE))
        val reviewer = client.createInfoReviewer(ReviewReviewer("", "Ann", null, null))!!
        client.createReview(ReviewReview("sh-$key", rating = 4, reviewerInfoId = reviewer, storeId = shop.id, reviewExternalDate = day, type = SOCIAL_MEDIA))
        val report = client.getStoresWithSocialMediaPage(filters).single()
        // One four-star social media review gives a 4.0 rating, 0 internal reviews and 1 social
        // media review.
        assertEquals(listOf(shop.id, "Shop $key", 4.0, 0, 1),
            listOf(report.storeId, report.storeName, report.rating, report.internalReviews, report.socialMediaReviews))
    }
}
