package com.lantenix.client.model.sites

/** The social networks a store site links to. */
enum class SitesSocialMediaTypes { FACEBOOK, INSTAGRAM, TWITTER, GOOGLE, YELP }

fun com.lantenix.service.graphql.type.SitesSocialMediaTypes.toClientSide(): SitesSocialMediaTypes = SitesSocialMediaTypes.valueOf(name)
