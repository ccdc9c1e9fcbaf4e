/*
 * A repair issue, identified by id, belonging to one device type.
 */
package com.lantenix.client.model.device

data class DeviceIssue(val id: Int, val name: String, val type: DeviceTypes)
