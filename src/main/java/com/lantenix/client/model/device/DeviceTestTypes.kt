/*
 * Converts which app ran a test to and from the GraphQL type by constant name.
 */
package com.lantenix.client.model.device

import com.lantenix.service.graphql.type.DeviceTestTypes as GraphQlDeviceTestTypes

/** Which app ran a device test. */
enum class DeviceTestTypes { ANDROID, IOS, MANUAL }

fun DeviceTestTypes.toGraphQl(): GraphQlDeviceTestTypes = GraphQlDeviceTestTypes.safeValueOf(name)

/**
 * Throws IllegalArgumentException for a raw value with no client constant.
 */
fun GraphQlDeviceTestTypes.toClientSide(): DeviceTestTypes = DeviceTestTypes.valueOf(rawValue)
