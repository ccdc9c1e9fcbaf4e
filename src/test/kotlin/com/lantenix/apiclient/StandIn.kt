package com.lantenix.apiclient

import com.devit.checkin.server.ServerConfig
import com.lantenix.server.url.LanteNixEnvironmentUrls

/** Where the tests find the stand-in back end that stubs/server/start.sh started. */
object StandIn {
    val url = "http://127.0.0.1:${System.getenv("STANDIN_PORT") ?: "5050"}"
    val urls = LanteNixEnvironmentUrls(url)
    val authApiKey = System.getenv("STANDIN_AUTH_API_KEY") ?: "standin-auth-key"

    /** The GraphQL back end and both REST hosts are served on one port. */
    val serverConfig = ServerConfig(url, url, url, authApiKey)
}
