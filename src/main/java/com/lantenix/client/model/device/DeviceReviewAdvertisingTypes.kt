/*
 * Converts the advertisement's media kind to and from the GraphQL type by matching constant names
 * in both directions.
 */
package com.lantenix.client.model.device

import com.lantenix.service.graphql.type.DeviceReviewAdvertisingTypes as GraphQlDeviceReviewAdvertisingTypes

/** What a device review advertisement shows. */
enum class DeviceReviewAdvertisingTypes { IMAGE, VIDEO }

fun DeviceReviewAdvertisingTypes.toGraphQl(): GraphQlDeviceReviewAdvertisingTypes = GraphQlDeviceReviewAdvertisingTypes.safeValueOf(name)

/**
 * Throws IllegalArgumentException when the raw value matches neither IMAGE nor VIDEO.
 */
fun GraphQlDeviceReviewAdvertisingTypes.toClientSide(): DeviceReviewAdvertisingTypes = DeviceReviewAdvertisingTypes.valueOf(rawValue)
