/*
 * Runs the Okta OAuth login and stores its tokens for the proxy API. authenticate records the
 * activity and listener, builds a CustomOktaOAuth20Service with a fresh random state and starts
 * the web login. requestAccessToken later checks the redirect, exchanges the code on the IO
 * dispatcher, stores tokens in Sync through setTokens and authorizes the proxy with the access
 * token taken from the raw JSON. setTokens is shared with the lazily created
 * CustomOktaRefreshService, which calls it after each refresh. The LinkedIn import routing repeats
 * that of CustomAttendeeApi.
 */
package com.vmware.explore.auth

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.pritelor.core.model.Product
import com.pritelor.core.util.get
import com.pritelor.integration.linkedin.LinkedInComponent
import com.pritelor.okta.OAuthSettings
import com.pritelor.okta.OktaAttendeeApi
import com.pritelor.okta.OktaOAuthApi20
import com.pritelor.okta.OktaRequest
import com.github.scribejava.core.model.OAuth2AccessToken
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse
import com.github.scribejava.core.oauth.OAuth20Service
import com.okta.jwt.JoseException
import com.xomodigital.azimov.interfaces.OnFinishListener
import com.xomodigital.azimov.services.SocialNetwork
import com.xomodigital.azimov.services.Sync
import com.xomodigital.azimov.util.Log
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CustomOktaAttendeeApi constructor(settings: OAuthSettings, context: Context) : OktaAttendeeApi(settings, context) {

    override fun requestAccessToken(request: OktaRequest, service: OAuth20Service, responseUrl: String) {
        val authorization = getAuthorization(service, responseUrl)
        // A missing authorization and one the service rejects both end the dialog as failed before
        // any network call is made.
        if (authorization == null || !isValidAuthorization(service, authorization)) {
            // no valid authorization, report failure
            webLoginRedirectError(service, responseUrl)
            onFinishWebLoginDialog(false)
            return
        }

        val code = authorization.code

        // An authorization without a code shows the generic failure message instead of the
        // redirect error used above.
        if (code == null) {
            failureMessage()
            onFinishWebLoginDialog(false)
            return
        }

        // The loading dialog appears only once a code exists, just before the exchange starts.
        showLoadingDialog()

        coroutineScope.launch {
            val token = try {
                // The blocking token exchange runs on the IO dispatcher, and the PKCE verifier is
                // sent only when the request carries one.
                withContext(Dispatchers.IO) {
                    service.getAccessToken(code, request.pkce?.codeVerifier)
                }
            } catch (e: OAuth2AccessTokenErrorResponse) {
                webLoginRedirectError(service, responseUrl)
                onFinishWithError(e)
                null
            } catch (e: IOException) {
                Log.e(TAG, e.message)
                webLoginRedirectError(service, responseUrl)
                onFinishWebLoginDialog(false)
                null
            }

            // Runs only when the exchange returned a token.
            token?.let {
                // The proxy token is read directly from the access_token field of the raw JSON
                // body, not from the parsed token object.
                val proxyToken = JSONObject(it.rawResponse).getString("access_token")

                try {
                    // Tokens are stored before the proxy is authorized. A JoseException from
                    // either step is logged and ends the login as failed.
                    setTokens(request, it)
                    authorizeInProxyAPI("", proxyToken)
                } catch (e: JoseException) {
                    Log.e(TAG, e.message)
                    webLoginRedirectError(service, responseUrl)
                    onFinishWebLoginDialog(false)
                }
            }
        }
    }

    override fun authenticate(activity: FragmentActivity, onFinishListener: OnFinishListener) {
        // Only a weak reference is kept, so the activity can be collected while login is in
        // progress.
        this.activity = WeakReference(activity)

        // Listeners accumulate, and each call adds one more.
        this.onFinishListeners.add(onFinishListener)

        // Each login gets a new random UUID as its state. The user agent, HTTP client config and
        // HTTP client are left null.
        val service = CustomOktaOAuth20Service(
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
            additionalParams
        )

        doOAuthWebLogin(activity, service)
    }

    override fun setTokens(request: OktaRequest?, response: OAuth2AccessToken) {
        // Example: an expiresIn of 3600 at time T ms gives T + 3,600,000. A missing expiresIn
        // stores 0.
        val expiresAt = response.expiresIn?.let {
            System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(it.toLong())
        } ?: 0L

        Sync.put(
            "oauth_access_token",
            response.accessToken
        )

        // A response without a refresh token leaves any earlier stored refresh token in place.
        response.refreshToken?.let {
            Sync.put(
                "oauth_refresh_token",
                it
            )
        }

        Sync.put(
            "oauth_access_token_expires",
            expiresAt
        )
    }

    override fun getRefreshService(): CustomOktaRefreshService {
        return refreshServiceLazy
    }

    /**
     * Created on the first getRefreshService call and reused for the rest of this object's
     * lifetime.
     */
    private val refreshServiceLazy by lazy {
        CustomOktaRefreshService(context, this)
    }

    companion object {
        private const val TAG = "CustomOktaAttendeeApi"
    }

    /**
     * Uses the same LinkedIn routing as CustomAttendeeApi, passing this Okta API to the import
     * helper.
     */
    override fun importPhoto(activity: Activity, source: SocialNetwork, onFinishListener: OnFinishListener) {
        when (source.toString()) {
            "linkedin" -> {
                val component = Product.getInstance()[LinkedInComponent::class]
                component.importHelper.importPhoto(this, activity, onFinishListener)
            }
            else -> {
                super.importPhoto(activity, source, onFinishListener)
            }
        }
    }

    override fun importProfile(activity: Activity, onFinishListener: OnFinishListener) {
        val component = Product.getInstance()[LinkedInComponent::class]
        component.importHelper.importProfile(this, activity, onFinishListener)
    }

    override fun importProfileFromSocialNetwork(activity: Activity, source: SocialNetwork?, onFinishListener: OnFinishListener) {
        // A null source becomes the string null and goes to the superclass.
        when (source.toString()) {
            "linkedin" -> {
                importProfile(activity, onFinishListener)
            }
            else -> {
                super.importProfileFromSocialNetwork(activity, source, onFinishListener)
            }
        }
    }
}
