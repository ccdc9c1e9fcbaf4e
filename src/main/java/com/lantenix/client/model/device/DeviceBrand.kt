/*
 * A device brand, identified by id, with its name.
 */
package com.lantenix.client.model.device

data class DeviceBrand(val id: Int, val name: String)
