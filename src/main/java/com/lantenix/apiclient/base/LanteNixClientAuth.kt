/*
 * Header names that both auth interceptors send for each auth kind.
 */
package com.lantenix.apiclient.base

const val CLIENT_AUTH_HEADER = "Authorization"
const val SYSTEM_AUTH_HEADER = "X-AC-SYSTEM"
const val SERVER_AUTH_HEADER = "X-AC-S2S"
