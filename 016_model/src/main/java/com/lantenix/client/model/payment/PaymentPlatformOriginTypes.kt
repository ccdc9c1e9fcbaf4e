package com.lantenix.client.model.payment

import com.lantenix.service.graphql.type.PaymentPlatformOriginTypes as GraphQLPaymentPlatformOriginTypes

/** Where a payment was taken. */
enum class PaymentPlatformOriginTypes { DESKTOP, MOBILE, WEB }

fun GraphQLPaymentPlatformOriginTypes.toClientSide(): PaymentPlatformOriginTypes =
    PaymentPlatformOriginTypes.valueOf(name)
