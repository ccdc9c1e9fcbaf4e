package com.lantenix.apiclient.social.media

import com.lantenix.client.model.socialMedia.SocialMediaAccount
import com.lantenix.client.model.socialMedia.SocialMediaAuthChallengeCode
import com.lantenix.client.model.socialMedia.SocialMediaConfigStore
import com.lantenix.client.model.socialMedia.SocialMediaPage
import com.lantenix.client.model.socialMedia.toClientSide
import com.lantenix.service.graphql.fragment.RawSocialMediaAccountFragment
import com.lantenix.service.graphql.fragment.RawSocialMediaAuthCodeFragment
import com.lantenix.service.graphql.fragment.RawSocialMediaPageFragment
import com.lantenix.service.graphql.fragment.SocialMediaConfigStoreFragment
import com.lantenix.service.graphql.fragment.SocialMediaPageStoresFragment

//----------------------------------
// Extension functions to convert raw socialMedia to client side
//----------------------------------
/**
 * Convert raw social media account to client side
 */
internal fun RawSocialMediaAccountFragment.toClient() = SocialMediaAccount(
    id = this.id,
    token = this.token,
    email = this.email,
    refreshToken = this.refreshToken,
    type = this.providerType.toClientSide(),
    pagesAccount = emptyList(),
    lastTokenDate = this.lastTokenDate,
    isActive = true)

/**
 * Convert raw social media auth code to client code
 */
internal fun RawSocialMediaAuthCodeFragment.toClient() = SocialMediaAuthChallengeCode(
    storeId = this.storeId,
    socialMediaAuthType = this.socialMediaType.toClientSide(),
    challengeCode = this.challengeCode,
    authTime = this.authTime,
    createChallengeCodeTime = this.createChallengeCodeTime)

/**
 * Convert raw social media config store to client side
 */
internal fun SocialMediaConfigStoreFragment.toClient() = SocialMediaConfigStore(
    accountId = this.accountId,
    storeId = this.storeId,
    pageId = this.pageId,
    status = this.status.toClientSide(),
    updateTime = this.updateTime)

/**
 * Convert raw social media page to client side
 */
internal fun RawSocialMediaPageFragment.toClient() = SocialMediaPage(id = this.id,
    name = this.name ?: "",
    address = this.address, type = this.type.toClientSide(), placeId = this.placeId)

/**
 * Convert raw social media page to client side, with the ids of its stores as children
 */
internal fun SocialMediaPageStoresFragment.toClient() = SocialMediaPage(id = this.id,
    name = if (this.name == null) "" else this.name!!,
    address = this.address,
    type = this.type.toClientSide(),
    childPageIds = this.socialMediaConfigStoresByPageId.nodes.map{ store -> store.storeId })
