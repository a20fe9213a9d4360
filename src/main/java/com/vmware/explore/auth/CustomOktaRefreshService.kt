/*
 * Refreshes Okta tokens with the refresh token stored in Sync. It saves the new tokens through the
 * attendee API and then reauthorizes the proxy. Any failure logs the user out. It uses its own
 * CustomOktaOAuth20Service, built from the inherited settings and the attendee API's additional
 * parameters.
 */
package com.vmware.explore.auth

import android.content.Context
import com.pritelor.okta.OktaOAuth20Service
import com.pritelor.okta.OktaOAuthApi20
import com.pritelor.okta.OktaRefreshService
import com.xomodigital.azimov.interfaces.OnFinishListener
import com.xomodigital.azimov.services.Sync
import java.util.UUID

class CustomOktaRefreshService(
    context: Context,
    attendeeApi: CustomOktaAttendeeApi,
) : OktaRefreshService(context, attendeeApi) {

    override fun refresh(onFinishListener: OnFinishListener?) {
        // An exception from the refresh call, from storing the tokens or from starting proxy
        // authorization logs out and reports false.
        try {
            val response =
                oauthService.refreshAccessToken(Sync["oauth_refresh_token", ""] as String)

            val token = response.accessToken

            attendeeApi.setTokens(null, response)
            // The callback treats both false and null as failure, logging out before passing the
            // result on.
            attendeeApi.authorizeInProxyAPI("", token) { success ->
                if (success != true) {
                    attendeeApi.logout()
                }
                onFinishListener?.onFinish(success)
            }
        } catch (e: Exception) {
            attendeeApi.logout()
            onFinishListener?.onFinish(false)
        }
    }

    override fun getOauthService(): OktaOAuth20Service {
        return oauthService
    }

    /**
     * Built at construction with a new random state and returned by getOauthService.
     */
    private val oauthService: OktaOAuth20Service =
        CustomOktaOAuth20Service(
            OktaOAuthApi20(settings),
            settings.clientId(),
            settings.clientSecret(),
            settings.callbackUrl(),
            settings.scope(),
            UUID.randomUUID().toString(),
            settings.responseType(),
            null,
            null,
            null,
            attendeeApi.additionalParams,
        )

}
