package com.devit.checkin.server

/**
 * Where the client finds its hosts: the GraphQL back end (`<basePostgresUrl>/graphql`), the
 * check-in REST server and the sign-in service, with the key the sign-in service asks for.
 */
data class ServerConfig(
    val basePostgresUrl: String,
    val baseCheckInUrl: String,
    val baseAuthUrl: String,
    val authApiKey: String,
)
