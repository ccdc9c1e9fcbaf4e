package com.lantenix.client.model.core

/** A user's role on the admin side. */
enum class AdminRoleTypes { ADMIN, SUPPORT }

fun com.lantenix.service.graphql.type.AdminRoleTypes.toClientSide(): AdminRoleTypes = AdminRoleTypes.valueOf(name)
