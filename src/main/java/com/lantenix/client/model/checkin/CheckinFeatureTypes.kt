package com.lantenix.client.model.checkin

/** The features of the check-in app that a store or a user may use. */
enum class CheckinFeatureTypes {
    CHECK_INS, BUYBACK, DIAGNOSTICS, REVIEWS;

    companion object {
        /** The constant of that name; throws IllegalArgumentException for any other text. */
        fun toEnumType(value: String): CheckinFeatureTypes = valueOf(value)
    }
}

fun com.lantenix.service.graphql.type.CheckinFeatureTypes.toClientSide(): CheckinFeatureTypes = CheckinFeatureTypes.valueOf(name)

fun CheckinFeatureTypes.toGraphQl(): com.lantenix.service.graphql.type.CheckinFeatureTypes = com.lantenix.service.graphql.type.CheckinFeatureTypes.valueOf(name)
