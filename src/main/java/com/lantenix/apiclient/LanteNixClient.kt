/*
 * Declares the dependency graph for talking to the LanteNix services. The constructor values are
 * published as providers, and the abstract properties list every client the graph hands out. The
 * implementing class overrides each property, and callers get an instance through the KClass
 * create extensions. adminOrError and setIdToken both branch on the sealed auth type: Client auth
 * may carry an id token but is refused admin rights, while Server and System auth pass the admin
 * check and reject id tokens.
 */
package com.lantenix.apiclient

import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.base.LanteNixClientCoreComponent
import com.lantenix.apiclient.base.AuthManager
import com.lantenix.apiclient.base.ClientScope
import com.lantenix.apiclient.core.AuthClient
import com.lantenix.apiclient.external.ExternalApiClient
import com.lantenix.apiclient.subscription.SubscriptionClient
import com.lantenix.apiclient.wepay.WePayClient
import com.lantenix.client.cpr.CprAdwordsClient
import com.lantenix.client.cpr.CprApiReportClient
import com.lantenix.client.cpr.CprAuthorsClient
import com.lantenix.client.cpr.CprBlogsClient
import com.lantenix.client.cpr.CprCitiesClient
import com.lantenix.client.cpr.CprDealOfTheMonthClient
import com.lantenix.client.cpr.CprDeviceIssuesClient
import com.lantenix.client.cpr.CprDeviceRepairClient
import com.lantenix.client.cpr.CprEmailCouponClient
import com.lantenix.client.cpr.CprFaqsClient
import com.lantenix.client.cpr.CprFormsClient
import com.lantenix.client.cpr.CprJobsClient
import com.lantenix.client.cpr.CprMapImageClient
import com.lantenix.client.cpr.CprNotificationClient
import com.lantenix.client.cpr.CprPressReleasesServicesClient
import com.lantenix.client.cpr.CprReviewsClient
import com.lantenix.client.cpr.CprSlugClient
import com.lantenix.client.cpr.CprSocialMediaAuthClient
import com.lantenix.client.cpr.CprStatesClient
import com.lantenix.client.cpr.CprStoreClient
import com.lantenix.client.cpr.CprUserClient
import com.lantenix.client.cpr.CprVendorRequestClient
import com.lantenix.client.cpr.CprWarrantiesClient
import com.lantenix.client.cpr.CprWebsiteClient
import com.lantenix.client.cpr.CprZipCodeSearchResultsClient
import com.devit.checkin.server.ServerConfig

import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

import unnamed.CprColorsClient

/**
 * Root LanteNix client dependency provider
 */
@Component
@ClientScope
public abstract class LanteNixClient(
    @get:Provides override val serverConfig: ServerConfig,
    @get:Provides final override val auth: LanteNixAuth = LanteNixAuth.Client(),
    @get:Provides override val authManager: AuthManager? = null,
) : LanteNixClientCoreComponent {
    /**
     * In the implementing class, each of these is a getter that returns a new client object on
     * every read, though the HttpClient, Json or ApolloClient inside is cached. Callers should
     * keep a reference rather than rely on identity between reads.
     */
    abstract val authClient: AuthClient
    abstract val externalApiClient: ExternalApiClient
    abstract val subscriptionClient: SubscriptionClient
    abstract val wePayClient: WePayClient
    abstract val cprReviewsClient: CprReviewsClient
    abstract val cprStoreClient: CprStoreClient
    abstract val cprDevicesRepairsClient: CprDeviceRepairClient
    abstract val cprDevicesIssuesClient: CprDeviceIssuesClient
    abstract val cprUserClient: CprUserClient
    abstract val cprSocialMediaAuthClient: CprSocialMediaAuthClient
    abstract val cprStatesClient: CprStatesClient
    abstract val cprCitiesClient: CprCitiesClient
    abstract val cprMapImageClient: CprMapImageClient
    abstract val cprPressReleasesClient: CprPressReleasesServicesClient
    abstract val cprWebsiteClient: CprWebsiteClient
    abstract val cprDealOfTheMonth: CprDealOfTheMonthClient
    abstract val cprFaqsClient: CprFaqsClient
    abstract val cprBlogsClient: CprBlogsClient
    abstract val cprColorsClient: CprColorsClient
    abstract val cprJobsClient: CprJobsClient
    abstract val cprAuthorsClient: CprAuthorsClient
    abstract val cprWarrantiesClient: CprWarrantiesClient
    abstract val cprSlugClient: CprSlugClient
    abstract val notificationClient: CprNotificationClient
    abstract val cprFormsClient: CprFormsClient
    abstract val adwordsClient: CprAdwordsClient
    abstract val cprVendorRequestClient: CprVendorRequestClient
    abstract val cprEmailCouponClient: CprEmailCouponClient
    abstract val cprZipCodeSearchResultsClient: CprZipCodeSearchResultsClient
    /**
     * Any property added to this list must also be overridden in the implementing class, or that
     * class fails to compile.
     */
    abstract val cprApiReportClient: CprApiReportClient

    /**
     * Throws an error if this clients auth is not an admin
     */
    public override fun adminOrError(): Boolean {
        // Only Client auth is refused; adding a new LanteNixAuth subtype makes this exhaustive
        // when fail to compile until it is handled here. The function never returns false, so
        // callers can use it as a guard and ignore the result.
        return when (auth) {
            is LanteNixAuth.Client -> error("Permission denied")
            is LanteNixAuth.Server -> true
            is LanteNixAuth.System -> true
        }
    }

    /**
     * Sets the id token for the client
     */
    public override fun setIdToken(idToken: String) {
        // auth is a final property, which lets the compiler smart-cast it to LanteNixAuth.Client
        // so idToken can be assigned; making it open would break this branch. Example: a client
        // created with only a ServerConfig has Client auth, so setIdToken stores the token, while
        // a client given Server or System auth throws IllegalStateException here.
        when (auth) {
            is LanteNixAuth.Client -> auth.idToken = idToken
            is LanteNixAuth.Server -> error("Cannot set the id token when server auth is being used")
            is LanteNixAuth.System -> error("Cannot set the id token when system auth is being used")
        }
    }
}
