/*
 * Builds the token endpoint requests for the Okta OAuth service. Both the authorization-code
 * request and the refresh request send the client id and redirect URI, add the secret and scope
 * when present, set a fixed identity-domain header and append every entry of additionalParameters.
 * The same map is also passed to the superclass, and the private property keeps it for these
 * builders. Both requests use the API's access token verb and endpoint.
 */
package com.vmware.explore.auth

import com.pritelor.okta.OktaOAuth20Service
import com.pritelor.okta.OktaOAuthApi20
import com.github.scribejava.core.httpclient.HttpClient
import com.github.scribejava.core.httpclient.HttpClientConfig
import com.github.scribejava.core.model.OAuthConstants
import com.github.scribejava.core.model.OAuthRequest

class CustomOktaOAuth20Service(
    api: OktaOAuthApi20,
    apiKey: String,
    apiSecret: String?,
    callback: String?,
    scope: String?,
    state: String?,
    responseType: String?,
    userAgent: String?,
    httpClientConfig: HttpClientConfig?,
    httpClient: HttpClient?,
    private val additionalParameters: Map<String?, String?>?,
) : OktaOAuth20Service(
    api,
    apiKey,
    apiSecret,
    callback,
    scope,
    state,
    responseType,
    userAgent,
    httpClientConfig,
    httpClient,
    additionalParameters
) {

    /**
     * The redirect URI is sent even on refresh. The refresh token is added only when it is
     * non-null.
     */
    override fun createRefreshTokenRequest(refreshToken: String?): OAuthRequest {
        val request = OAuthRequest(api.accessTokenVerb, api.accessTokenEndpoint)
        request.addParameter(OAuthConstants.CLIENT_ID, apiKey)
        request.addParameter(OAuthConstants.REDIRECT_URI, callback)
        if (apiSecret != null) {
            request.addParameter(OAuthConstants.CLIENT_SECRET, apiSecret)
        }
        if (scope != null) {
            request.addParameter(OAuthConstants.SCOPE, scope)
        }
        if (refreshToken != null) {
            request.addParameter(OAuthConstants.REFRESH_TOKEN, refreshToken)
        }
        // The same constant that names the refresh token parameter serves as the grant type value.
        request.addParameter(OAuthConstants.GRANT_TYPE, OAuthConstants.REFRESH_TOKEN)

        // The header name and value are fixed and identical in both builders.
        request.addHeader("X-OAUTH-IDENTITY-DOMAIN-NAME", "EventBaseDomain")

        // The extra parameters are added last, one parameter per map entry, after the standard
        // fields.
        if (additionalParameters != null) {
            for (key in additionalParameters.keys) {
                request.addParameter(key, additionalParameters[key])
            }
        }

        return request
    }

    /**
     * Unlike a refresh, this request carries the authorization code and uses
     * OAuthConstants.AUTHORIZATION_CODE as the grant type, and it sends no refresh token.
     */
    override fun createAccessTokenRequest(code: String): OAuthRequest {
        val request = OAuthRequest(api.accessTokenVerb, api.accessTokenEndpoint)
        request.addParameter(OAuthConstants.CLIENT_ID, apiKey)
        request.addParameter(OAuthConstants.CODE, code)
        request.addParameter(OAuthConstants.REDIRECT_URI, callback)
        if (apiSecret != null) {
            request.addParameter(OAuthConstants.CLIENT_SECRET, apiSecret)
        }
        if (scope != null) {
            request.addParameter(OAuthConstants.SCOPE, scope)
        }
        request.addParameter(OAuthConstants.GRANT_TYPE, OAuthConstants.AUTHORIZATION_CODE)

        request.addHeader("X-OAUTH-IDENTITY-DOMAIN-NAME", "EventBaseDomain")

        if (additionalParameters != null) {
            for (key in additionalParameters.keys) {
                request.addParameter(key, additionalParameters[key])
            }
        }

        return request
    }
}
