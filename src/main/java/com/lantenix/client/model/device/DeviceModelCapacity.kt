/*
 * One capacity of a model, carrying the model's id and name.
 */
package com.lantenix.client.model.device

data class DeviceModelCapacity(val id: Int, val modelId: Int, val modelName: String, val capacity: Int)
