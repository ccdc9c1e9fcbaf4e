/*
 * Converts the GraphQL Datetime scalar between JSON strings and kotlinx Instant values for Apollo.
 */
package com.lantenix.client

import com.apollographql.apollo.api.Adapter
import com.apollographql.apollo.api.CustomScalarAdapters
import com.apollographql.apollo.api.json.JsonReader
import com.apollographql.apollo.api.json.JsonWriter
import kotlinx.datetime.Instant

/** The GraphQL `Datetime` scalar (ISO 8601 with an offset) as a [kotlinx.datetime.Instant]. */
object InstantAdapter : Adapter<Instant> {
    /**
     * Reads the value as a string; a null string fails the non-null assertion.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Instant =
        Instant.parse(reader.nextString()!!)

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Instant) {
        // Instant.toString writes ISO 8601 in UTC, so the offset sent is always Z.
        writer.value(value.toString())
    }
}
