/*
 * Builds the app-specific product setup on top of ProxyProductCustom by adding feature modules, a
 * lazy component initializer, an auth app component and a web-survey screen component. Each
 * registration override calls super first, so base registrations come before these additions. It
 * also picks which AttendeeApi implementation to build from the auth source string held by
 * authSourceHelper, and supplies a custom URL auth replacer and fixed key strings.
 */
package com.vmware.explore

import android.content.Context

import com.pritelor.actions.ActionModule
import com.pritelor.auth.AuthAppComponent
import com.pritelor.auth.eventbase.EBAuthAppComponent
import com.pritelor.contactme.ContactMeModule
import com.pritelor.core.util.get
import com.pritelor.integration.linkedin.LinkedInComponent
import com.pritelor.integration.linkedin.LinkedInModule
import com.pritelor.integration.linkedin.auth.AttendeeApiWithUsernamePasswordAndLinkedInImport
import com.pritelor.interests.InterestsModule
import com.pritelor.library.feature.meetings.MeetingsModule
import com.pritelor.library.feature.recommendations.RecommendationsModule
import com.pritelor.library.feature.recommendations.app.RecommendationsAppComponent
import com.pritelor.library.feature.schedule.ScheduleModule
import com.pritelor.library.feature.surveys.view.SurveysModule
import com.pritelor.okta.DefaultOktaSettings
import com.pritelor.proxy.ProxyProductCustom
import com.pritelor.proxy.auth.ProxyAuthSourceHelper
import com.pritelor.proxy.recommendations.ProxyRecommendationsAppLazyInitializer
import com.pritelor.proxy.websurvey.ProxyWebSurveyComponent
import com.pritelor.registration.RegistrationModule
import com.pritelor.reminders.RemindersModule
import com.pritelor.websurveys.WebSurveysComponent
import com.pritelor.proxy.meeting.ProxyMeetingService
import com.pritelor.proxy.registration.ProxyRegistrationService
import com.pritelor.proxy.contactme.ProxyContactMeService
import com.vmware.explore.auth.CustomAttendeeApi
import com.vmware.explore.auth.CustomOktaAttendeeApi
import com.vmware.explore.auth.CustomUrlAuthReplacer
import com.xomodigital.azimov.services.AttendeeApi
import com.xomodigital.azimov.util.UrlAuthReplacer

/**
 * Custom changes for Product
 *
 */
open class ProductCustom(context: Context) : ProxyProductCustom(context) {

    /**
     * Declared as an overridable var so getAttendeeApi reads whichever helper is assigned when it
     * runs.
     */
    override var authSourceHelper: ProxyAuthSourceHelper = ProxyAuthSourceHelper()

    override fun registerModules() {
        super.registerModules()

        registerModule(ActionModule(mContext))
        registerModule(ScheduleModule(mContext, this))
        registerModule(SurveysModule(mContext, this))
        registerModule(InterestsModule(mContext, this))
        registerModule(LinkedInModule(mContext, this))
        registerModule(RemindersModule(mContext, this))
        registerModule(RecommendationsModule(mContext, this))
        // Registration, meetings and contact-me modules receive their proxy services through a
        // lambda rather than a ready-made instance.
        registerModule(RegistrationModule(mContext, this) { ProxyRegistrationService() })
        registerModule(MeetingsModule(mContext, this) { ProxyMeetingService() })
        registerModule(ContactMeModule(mContext, this) { ProxyContactMeService() })
    }

    override fun registerAppComponentInitializer() {
        super.registerAppComponentInitializer()
        // Recommendations are registered through an initializer keyed by class, so creation is
        // left to ProxyRecommendationsAppLazyInitializer rather than done here.
        setAppComponentInitializer(RecommendationsAppComponent::class.java, ProxyRecommendationsAppLazyInitializer())
    }

    override fun registerAppComponents() {
        super.registerAppComponents()
        registerAppComponent(AuthAppComponent::class.java, EBAuthAppComponent(this))
    }

    override fun getAttendeeApi(): AttendeeApi {
       // Matching is on exact strings: "oauth" builds the settings-based API, "proxy" builds
       // CustomAttendeeApi, and any other value falls to the default username-password API.
       return when (authSourceHelper.getAuthSource()) {
            "oauth" -> {
                // use okta auth
                CustomOktaAttendeeApi(DefaultOktaSettings(), mContext)
            }
            "proxy" -> {
                CustomAttendeeApi()
            }
            else -> {
                // use default
                AttendeeApiWithUsernamePasswordAndLinkedInImport(get(LinkedInComponent::class))
            }
        }
    }

    override fun registerScreenComponents() {
        super.registerScreenComponents()

        // Runs after the base screen components, so it adds ProxyWebSurveyComponent as the
        // WebSurveysComponent entry.
        registerScreenComponent(WebSurveysComponent::class.java, ProxyWebSurveyComponent())
    }

    override fun getUrlAuthReplacer(): UrlAuthReplacer {
        return CustomUrlAuthReplacer()
    }

    override fun getAttendeeDbKey(): String {
        return "YOUR_ATTENDEE_DB_KEY"
    }

    override fun getLocalHMACApiKey(): String {
        return "YOUR_LOCAL_HMAC_API_KEY"
    }
}
