package com.lantenix.client.model.device

import com.lantenix.service.graphql.type.DeviceCarrierModes as GraphQlDeviceCarrierModes

/** Whether a device is locked to a carrier, as prices and quotes tell devices apart. */
enum class DeviceCarrierModes { UNLOCKED, LOCKED }

fun DeviceCarrierModes.toGraphQl(): GraphQlDeviceCarrierModes = GraphQlDeviceCarrierModes.valueOf(name)

fun GraphQlDeviceCarrierModes.toClientSide(): DeviceCarrierModes = DeviceCarrierModes.valueOf(name)
