/*
 * Supplies a concrete LanteNixClient whose properties build API client wrappers on demand.
 * Construction only stores serverConfig, auth and authManager through the superclass, and nothing
 * else is built until a property is read. On first use the shared ApolloClient, HttpClient and
 * Json are made by the inherited factories and cached in _scoped, so later reads reuse them. Every
 * other getter wraps one of these in a new client object on each read. Callers obtain an instance
 * through the create extensions on KClass<LanteNixClient>.
 */
package com.lantenix.apiclient

import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.base.AuthManager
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
import com.apollographql.apollo.ApolloClient
import com.devit.checkin.server.ServerConfig

import kotlin.reflect.KClass

import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

import unnamed.CprColorsClient

/**
 * Implements each abstract client property of LanteNixClient and exposes _scoped through
 * ScopedComponent. The class is internal, so code outside the module reaches it only through the
 * create functions at the end of the file.
 */
internal class InjectLanteNixClient : LanteNixClient, ScopedComponent {
    /**
     * Passes all three values straight to LanteNixClient, so an explicit auth replaces the default
     * LanteNixAuth.Client and a null authManager is accepted.
     */
    public constructor(
        serverConfig: ServerConfig,
        auth: LanteNixAuth,
        authManager: AuthManager?,
    ) : super(serverConfig, auth, authManager)

    /**
     * Uses the defaults from LanteNixClient: a fresh LanteNixAuth.Client and a null AuthManager.
     */
    public constructor(serverConfig: ServerConfig) : super(serverConfig)

    /**
     * Holds the component's shared instances under type-name string keys. A value is built by its
     * factory the first time its key is requested, and the same instance is returned afterwards,
     * so it lives as long as this component.
     */
    override val _scoped = LazyMap()

    /**
     * Private and not overridden: every Apollo-based client below goes through this getter, so all
     * of them share one ApolloClient per component.
     */
    private val apolloClient: ApolloClient
        get() {
            // The key string is what makes the sharing work. A getter that used a different string
            // for the same type would get a second, separate ApolloClient built by
            // graphileClientFactory.
            return _scoped.get("com.apollographql.apollo.ApolloClient") { graphileClientFactory }
        }

    /**
     * The only client here not built on Apollo; it takes the cached HttpClient and Json plus
     * serverConfig.
     */
    override val authClient: AuthClient
        get() {
            // A new AuthClient is made on every read, but the HttpClient and Json inside it are
            // the cached ones. Two reads therefore return different AuthClient objects holding the
            // same HttpClient and Json.
            return AuthClient(
                _scoped.get("io.ktor.client.HttpClient") { httpClientFactory },
                serverConfig,
                _scoped.get("kotlinx.serialization.json.Json") { jsonFactory },
            )
        }

    /**
     * Like every getter from here to the end of the class, this returns a new wrapper on each
     * access, while the ApolloClient inside is always the shared one. Callers that keep the result
     * avoid repeated allocation.
     */
    override val externalApiClient: ExternalApiClient
        get() {
            return ExternalApiClient(
                apolloClient,
            )
        }

    override val subscriptionClient: SubscriptionClient
        get() {
            return SubscriptionClient(
                apolloClient,
            )
        }

    override val wePayClient: WePayClient
        get() {
            return WePayClient(
                apolloClient,
            )
        }

    override val cprReviewsClient: CprReviewsClient
        get() {
            return CprReviewsClient(
                apolloClient,
            )
        }

    override val cprStoreClient: CprStoreClient
        get() {
            return CprStoreClient(
                apolloClient,
            )
        }

    override val cprDevicesRepairsClient: CprDeviceRepairClient
        get() {
            return CprDeviceRepairClient(
                apolloClient,
            )
        }

    override val cprDevicesIssuesClient: CprDeviceIssuesClient
        get() {
            return CprDeviceIssuesClient(
                apolloClient,
            )
        }

    override val cprUserClient: CprUserClient
        get() {
            return CprUserClient(
                apolloClient,
            )
        }

    override val cprSocialMediaAuthClient: CprSocialMediaAuthClient
        get() {
            return CprSocialMediaAuthClient(
                apolloClient,
            )
        }

    override val cprStatesClient: CprStatesClient
        get() {
            return CprStatesClient(
                apolloClient,
            )
        }

    override val cprCitiesClient: CprCitiesClient
        get() {
            return CprCitiesClient(
                apolloClient,
            )
        }

    override val cprMapImageClient: CprMapImageClient
        get() {
            return CprMapImageClient(
                apolloClient,
            )
        }

    override val cprPressReleasesClient: CprPressReleasesServicesClient
        get() {
            return CprPressReleasesServicesClient(
                apolloClient,
            )
        }

    override val cprWebsiteClient: CprWebsiteClient
        get() {
            return CprWebsiteClient(
                apolloClient,
            )
        }

    /**
     * The property name lacks the Client suffix of its type. It must match the abstract member in
     * LanteNixClient exactly for the override to compile.
     */
    override val cprDealOfTheMonth: CprDealOfTheMonthClient
        get() {
            return CprDealOfTheMonthClient(
                apolloClient,
            )
        }

    override val cprFaqsClient: CprFaqsClient
        get() {
            return CprFaqsClient(
                apolloClient,
            )
        }

    override val cprBlogsClient: CprBlogsClient
        get() {
            return CprBlogsClient(
                apolloClient,
            )
        }

    /**
     * CprColorsClient is imported from the unnamed package rather than com.lantenix.client.cpr,
     * but it is built the same way from the shared ApolloClient.
     */
    override val cprColorsClient: CprColorsClient
        get() {
            return CprColorsClient(
                apolloClient,
            )
        }

    override val cprJobsClient: CprJobsClient
        get() {
            return CprJobsClient(
                apolloClient,
            )
        }

    override val cprAuthorsClient: CprAuthorsClient
        get() {
            return CprAuthorsClient(
                apolloClient,
            )
        }

    override val cprWarrantiesClient: CprWarrantiesClient
        get() {
            return CprWarrantiesClient(
                apolloClient,
            )
        }

    override val cprSlugClient: CprSlugClient
        get() {
            return CprSlugClient(
                apolloClient,
            )
        }

    override val notificationClient: CprNotificationClient
        get() {
            return CprNotificationClient(
                apolloClient,
            )
        }

    override val cprFormsClient: CprFormsClient
        get() {
            return CprFormsClient(
                apolloClient,
            )
        }

    override val adwordsClient: CprAdwordsClient
        get() {
            return CprAdwordsClient(
                apolloClient,
            )
        }

    override val cprVendorRequestClient: CprVendorRequestClient
        get() {
            return CprVendorRequestClient(
                apolloClient,
            )
        }

    override val cprEmailCouponClient: CprEmailCouponClient
        get() {
            return CprEmailCouponClient(
                apolloClient,
            )
        }

    override val cprZipCodeSearchResultsClient: CprZipCodeSearchResultsClient
        get() {
            return CprZipCodeSearchResultsClient(
                apolloClient,
            )
        }

    /**
     * This is the last of the Apollo-backed getters. Adding a client means declaring an abstract
     * property in LanteNixClient and a matching override here that passes apolloClient.
     */
    override val cprApiReportClient: CprApiReportClient
        get() {
            return CprApiReportClient(
                apolloClient,
            )
        }
}

/**
 * Entry point used as LanteNixClient::class.create(...); each call yields an independent
 * component with its own scoped clients.
 */
public fun KClass<LanteNixClient>.create(
    serverConfig: ServerConfig,
    auth: LanteNixAuth,
    authManager: AuthManager?,
): LanteNixClient = InjectLanteNixClient(serverConfig, auth, authManager)

/**
 * Same as the overload above, but it relies on LanteNixClient's defaults, so the result holds a
 * new LanteNixAuth.Client and a null authManager. On such a client, adminOrError always throws.
 */
public fun KClass<LanteNixClient>.create(serverConfig: ServerConfig): LanteNixClient =
    InjectLanteNixClient(serverConfig)
