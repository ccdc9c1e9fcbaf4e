package com.lantenix.client

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.json.JsonReader
import com.apollographql.apollo.api.json.JsonWriter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The GraphQL `JSON` scalar, which PostGraphile sends and takes as JSON text, as a [JsonElement]. */
object JsonElementAdapter : Adapter<JsonElement> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): JsonElement =
        Json.parseToJsonElement(reader.nextString()!!)

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: JsonElement) {
        writer.value(value.toString())
    }
}
