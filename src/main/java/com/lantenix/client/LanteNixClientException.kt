package com.lantenix.client

/**
 * What a failed call throws: the network could not be reached, or the server answered with an
 * HTTP error or with GraphQL errors.
 */
sealed class LanteNixClientException(message: String?, cause: Throwable?) : Exception(message, cause) {

    class Network(message: String? = null, cause: Throwable?) : LanteNixClientException(message, cause)

    sealed class Server(message: String?, cause: Throwable?) : LanteNixClientException(message, cause) {

        class GraphQl(message: String, cause: Throwable?) : Server(message, cause)

        /**
         * [body] is the raw response body; the message holds the status, the request and its
         * headers with the sensitive ones masked.
         */
        class Http(
            statusCode: Int,
            url: String,
            rawMessage: String?,
            message: String,
            cause: Throwable,
        ) : Server(message, cause) {
            val body: String? = rawMessage
        }
    }
}
