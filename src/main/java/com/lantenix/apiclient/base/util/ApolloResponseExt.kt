package com.lantenix.apiclient.base.util

import com.lantenix.apiclient.base.needsSanitization
import com.lantenix.client.LanteNixClientException
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.ApolloResponse
import com.apollographql.apollo.api.Error
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.exception.ApolloException
import com.apollographql.apollo.exception.ApolloHttpException

/**
 * Gets the data of the [ApolloResponse] or throws if there are errors
 */
public fun <D : Operation.Data> ApolloResponse<D>.lanteNixData(): D {
    // A null or empty error list counts as success, but data can still be null, which is treated
    // as a GraphQL error.
    if (errors.isNullOrEmpty()) {
        return data ?: throw LanteNixClientException.Server.GraphQl(
            "The response had no data",
            exception,
        )
    }
    if (errors!!.any { it.isNetworkError() }) {
        throw LanteNixClientException.Network(cause = exception)
    } else {
        // Each error is joined on its own line after the heading.
        throw LanteNixClientException.Server.GraphQl(
            "The response had errors:\n${errors!!.joinToString("\n")}",
            exception,
        )
    }
}

private fun Error.isNetworkError(): Boolean = false

/**
 * Executes the [ApolloCall], converting an [ApolloHttpException] to a [LanteNixClientException.Server.Http]
 * and any other ApolloException to a [LanteNixClientException.Network]
 */
public suspend fun <D : Operation.Data> ApolloCall<D>.lanteNixExecute(): ApolloResponse<D> {
    // ApolloHttpException is a subclass of ApolloException, so its catch must come first or HTTP
    // failures would be reported as network errors. Apollo 4 returns a failure in the response's
    // exception instead of throwing it, so it is thrown here to reach those catches.
    return try {
        execute().apply { exception?.let { throw it } }
    } catch (e: ApolloHttpException) {
        val code = e.statusCode
        // The body is read once as UTF-8 and is null when the response had none; it travels
        // separately from the header-masked message.
        val rawMessage = e.body?.readUtf8()
        // Sensitive header values are masked, one line per header
        val headers = e.headers.joinToString("") { header ->
            if (header.name.needsSanitization()) {
                "  ${header.name}: ${"●".repeat(header.value.length)}\n"
            } else {
                "  ${header.name}: ${header.value}\n"
            }
        }
        val message =
            "Status: ${e.statusCode}\n" +
                "Operation: ${operation.document()}\n" +
                "Headers:\n" +
                headers
        throw LanteNixClientException.Server.Http(
            statusCode = code,
            url = "",
            rawMessage = rawMessage,
            message = message,
            cause = e,
        )
    } catch (e: ApolloException) {
        throw LanteNixClientException.Network(
            message = "Exception for request\n\n${operation.document()}\n\n${e.message}",
            cause = e,
        )
    }
}

/**
 * Normaliza uma string removendo acentuação comum do português.
 *
 * - Remove acentos: Ã, Õ, Ç, Á, Ó, Ê, É, Ú, á, ó, é, ú
 * - Mantém letras maiúsculas e minúsculas
 * - Não altera números e símbolos
 *
 * @return String sem acentos
 */
fun String.stripAccents(): String {
    val chars = this.toCharArray()
    // The builder starts as a copy of the input, so characters not listed above pass through
    // unchanged at the same index.
    val sb = java.lang.StringBuilder(this)
    for (cont in chars.indices) {
        var ch = chars[cont].toString()
        ch = ch.replace("Ã", "A")
        ch = ch.replace("Õ", "O")
        ch = ch.replace("Ç", "C")
        ch = ch.replace("Á", "A")
        ch = ch.replace("Ó", "O")
        ch = ch.replace("Ê", "E")
        ch = ch.replace("É", "E")
        ch = ch.replace("Ú", "U")
        ch = ch.replace("Ã", "A")
        ch = ch.replace("Õ", "O")
        ch = ch.replace("Ç", "C")
        ch = ch.replace("á", "a")
        ch = ch.replace("ó", "o")
        ch = ch.replace("é", "e")
        ch = ch.replace("ú", "u")
        // Each replacement maps one character to exactly one character, so single() always
        // succeeds and positions stay aligned with the builder.
        sb.setCharAt(cont, ch.single())
    }
    return sb.toString()
}
