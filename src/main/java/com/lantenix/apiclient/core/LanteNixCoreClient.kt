/*
 * Builds an organization client from the given Graphile API client and exposes it.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient

class LanteNixCoreClient(
    graphileApiClient: GraphileApiClient
) {
    /**
     * Created once, when this core client is constructed.
     */
    val organization = OrganizationClient(graphileApiClient)
}
