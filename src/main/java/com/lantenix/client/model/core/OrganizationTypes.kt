package com.lantenix.client.model.core

/** The kind of an organization. */
enum class OrganizationTypes { STANDARD, ENTERPRISE, PARTNER }

fun com.lantenix.service.graphql.type.OrganizationTypes.toClientSide(): OrganizationTypes = OrganizationTypes.valueOf(name)
