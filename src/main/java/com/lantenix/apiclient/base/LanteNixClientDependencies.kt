/*
 * Logger named ApolloHttp that receives the Apollo client's HTTP logging output.
 */
package com.lantenix.apiclient.base

import com.devit.logger.Logger

internal val apolloLogger = Logger("ApolloHttp")
