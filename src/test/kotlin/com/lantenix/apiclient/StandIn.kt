package com.lantenix.apiclient

import com.lantenix.server.url.LanteNixEnvironmentUrls

/** Where the tests find the stand-in back end that stubs/server/start.sh started. */
object StandIn {
    val url = "http://127.0.0.1:${System.getenv("STANDIN_PORT") ?: "5050"}"
    val urls = LanteNixEnvironmentUrls(url)
}
