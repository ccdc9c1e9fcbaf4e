/*
 * Pairs an organization id with a device model id.
 */
package com.lantenix.client.model.device

data class OrganizationDeviceModel(val orgId: Int, val modelId: Int)
