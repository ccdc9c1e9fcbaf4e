package com.lantenix.client.model.device

import com.lantenix.service.graphql.type.DeviceTestStatus as GraphQlDeviceTestStatus

/** How far a device test got. */
enum class DeviceTestStatus { IN_PROGRESS, COMPLETED }

fun GraphQlDeviceTestStatus.toClientSide(): DeviceTestStatus = DeviceTestStatus.valueOf(rawValue)
