/*
 * Signs users up and creates custom tokens on the check-in server, then exchanges such a token for
 * a sign-in result at a separate auth endpoint. Each call posts a JSON body through the shared
 * HttpClient, with URLs built from ServerConfig. Sign-in turns HTTP error replies into
 * SignInResponse.Error values instead of throwing, so callers get success and failure as one
 * result type. The Json instance is used only to decode that error body.
 */
package com.lantenix.apiclient.core

import com.lantenix.client.LanteNixClientException
import com.lantenix.client.model.core.CreateTokenRequest
import com.lantenix.client.model.core.CreateTokenResponse
import com.lantenix.client.model.core.SignInResponse
import com.lantenix.client.model.core.SignInWithCustomTokenRequest
import com.lantenix.client.model.core.UserSignUpRequest
import com.lantenix.client.model.core.UserSignUpResponse
import com.devit.checkin.server.ServerConfig
import com.devit.logger.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

class AuthClient @Inject constructor(
    private val httpClient: HttpClient,
    private val serverConfig: ServerConfig,
    private val json: Json,
) {

    suspend fun signUp(req: UserSignUpRequest): UserSignUpResponse =
        httpClient.post(
            urlString = "${serverConfig.baseCheckInUrl}/users/signUp",
        ) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body<UserSignUpResponse>()

    /**
     * storeId defaults to null and is passed unchanged into the request body.
     */
    suspend fun requestCustomToken(storeId: Int? = null): CreateTokenResponse =
        httpClient.post(
            urlString = "${serverConfig.baseCheckInUrl}/auth/createToken",
        ) {
            contentType(ContentType.Application.Json)
            setBody(CreateTokenRequest(storeId = storeId))
        }.body()


    /**
     * Successful replies decode as SignInResponse.Success. Only
     * LanteNixClientException.Server.Http is caught, so any other failure propagates to the
     * caller.
     */
    suspend fun signInWithCustomToken(token: String): SignInResponse {
        try {
            return httpClient.post(
                urlString = "${serverConfig.baseAuthUrl}/v1/accounts:signInWithCustomToken",
            ) {
                contentType(ContentType.Application.Json)

                // The auth API key is sent as the key query parameter, not in the JSON body.
                parameter(
                    key = "key",
                    value = serverConfig.authApiKey
                )

                setBody(SignInWithCustomTokenRequest(token = token))
            }.body<SignInResponse.Success>()
        } catch (t: LanteNixClientException.Server.Http) {
            logger.w(t)

            // An HTTP error body is parsed as an error response; if that fails, the original error is rethrown.
            val errorResponse = try {
                // A null body becomes an empty string, which kotlinx.serialization cannot decode,
                // so that case ends in rethrowing t.
                json.decodeFromString(SignInResponse.Error.serializer(), t.body ?: "")
            } catch (decodeError: Throwable) {
                logger.w(decodeError)
                throw t
            }

            return errorResponse
        }
    }

    companion object {
        /**
         * The non-null assertion holds because AuthClient is a named class, so simpleName is never
         * null here.
         */
        private val logger = Logger(AuthClient::class.simpleName!!)
    }
}
