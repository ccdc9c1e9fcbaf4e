package com.lantenix.client.model.device

import com.lantenix.service.graphql.type.DeviceTypes as GraphQlDeviceTypes

/** The kind of a device (model, issue, test). */
enum class DeviceTypes {
    SMARTPHONE, OTHER;

    companion object {
        /** A name that matches no constant gives OTHER. */
        fun toEnumType(value: String): DeviceTypes = entries.firstOrNull { it.name == value.uppercase() } ?: OTHER
    }
}

fun String.toDeviceTypes(): DeviceTypes = DeviceTypes.toEnumType(this)

fun DeviceTypes.toGraphQl(): GraphQlDeviceTypes = GraphQlDeviceTypes.safeValueOf(name)

fun GraphQlDeviceTypes.toClientSide(): DeviceTypes = DeviceTypes.toEnumType(rawValue)
