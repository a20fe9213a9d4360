package com.vmware.explore.auth

import android.content.Context
import com.xomodigital.azimov.services.Sync
import com.xomodigital.azimov.util.UrlAuthReplacer

class CustomUrlAuthReplacer : UrlAuthReplacer() {
    /**
     * Override to add SSO User ID and email to the URL auth replacer
     */
    override fun doReplaceInUrl(context: Context, url: String): String {
        // Base class placeholders are replaced first, so the SSO tokens below act on the
        // already-updated URL.
        var updatedUrl = super.doReplaceInUrl(context, url)

        // The `as String` cast assumes Sync stores these keys as strings; an empty default is used
        // when they are absent.
        val ssoUserId = Sync["external_user_id", ""] as String
        val ssoUserEmail = Sync["external_user_profile_email", ""] as String

        // Replace SSO User ID and email in URL
        updatedUrl = replaceExternalAuthValue(updatedUrl, "{:user.user_profile_data.sso_attendee_id:}", ssoUserId)
        updatedUrl = replaceExternalAuthValue(updatedUrl, "{:user.user_profile_data.sso_email:}", ssoUserEmail)

        return updatedUrl
    }
}
