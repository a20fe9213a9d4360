/*
 * Routes attendee profile and photo imports by source. LinkedIn requests go to the LinkedIn
 * component's import helper, which receives this object as the API to use, and every other source
 * falls back to the proxy attendee API.
 */
package com.vmware.explore.auth

import android.app.Activity
import com.pritelor.auth.authentication.Authenticator
import com.pritelor.core.model.Product
import com.pritelor.core.util.get
import com.pritelor.integration.linkedin.LinkedInComponent
import com.pritelor.proxy.auth.ProxyAttendeeApi
import com.xomodigital.azimov.interfaces.OnFinishListener
import com.xomodigital.azimov.services.SocialNetwork

class CustomAttendeeApi: ProxyAttendeeApi(), Authenticator {

    override fun importPhoto(activity: Activity, source: SocialNetwork, onFinishListener: OnFinishListener) {
        // The match is on the source's string form, so only a value whose toString() is exactly
        // linkedin takes the LinkedIn path.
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

    /**
     * Always uses LinkedIn, since no source is given here. The component is looked up from the
     * Product singleton on each call.
     */
    override fun importProfile(activity: Activity, onFinishListener: OnFinishListener) {
        val component = Product.getInstance()[LinkedInComponent::class]
        component.importHelper.importProfile(this, activity, onFinishListener)
    }

    override fun importProfileFromSocialNetwork(activity: Activity, source: SocialNetwork?, onFinishListener: OnFinishListener) {
        // In Kotlin a null source becomes the string null, so it falls through to the superclass.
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
