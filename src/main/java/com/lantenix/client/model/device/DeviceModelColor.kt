/*
 * A named color of a model, ordered by sortOrder among its colors.
 */
package com.lantenix.client.model.device

data class DeviceModelColor(val id: Int, val modelId: Int, val name: String, val sortOrder: Int)
