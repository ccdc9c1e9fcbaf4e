package com.lantenix.apiclient.base

/**
 * Handles authentication for LanteNix.
 * 
 * This interface can be implemented to handle token refresh when server calls fail
 * with authentication errors.
 */
public interface AuthManager {
    /**
     * Signs in again using the refresh token.
     *
     * It returns the new authentication token or null if signing in has failed.
     */
    public suspend fun signInWithRefreshToken(): String?
}
