package com.lantenix.client.model.payment

/** The platform a payment or callback came from. */
enum class PaymentPlatformOriginTypes {
    WEB, IOS, ANDROID;

    companion object {
        /** The constant of the same name as the GraphQL enum value [platformTypeString]. */
        fun toEnumType(platformTypeString: String): PaymentPlatformOriginTypes = valueOf(platformTypeString)
    }
}

/** The GraphQL enum value of the same name. */
fun PaymentPlatformOriginTypes.toGraphQl(): com.lantenix.service.graphql.type.PaymentPlatformOriginTypes =
    com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.valueOf(name)

/** The constant of the same name as the GraphQL enum value. */
fun com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.toClientSide(): PaymentPlatformOriginTypes =
    PaymentPlatformOriginTypes.valueOf(name)
