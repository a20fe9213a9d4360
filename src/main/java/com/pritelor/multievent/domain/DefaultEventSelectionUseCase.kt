/*
 * Turns a request to pick an event into an asynchronous EventSelectionResult and, for a newly
 * chosen event, resets the per-event services before reporting completion. Both public entry
 * points (by code or by default) resolve an EventDTO from component.eventUseCase and funnel into
 * the protected selectEvent(EventDTO). That method checks, in order, whether the event is
 * selectable, whether an app upgrade is needed and whether it differs from the stored selection.
 * The selected event code is kept in appInfoProvider, which is shared with clearSelectedEvent and
 * saveSelectedEvent. The protected open hooks let subclasses replace each step.
 */
package com.pritelor.multievent.domain

import com.pritelor.analytics2.AnalyticsComponent
import com.pritelor.config.SEMANTICS
import com.pritelor.core.model.AppInfoProvider
import com.pritelor.core.model.DebugSettings
import com.pritelor.core.user.UserManager
import com.pritelor.multievent.MEGComponent
import com.pritelor.multievent.data.EventDTO
import com.xomodigital.azimov.registration.RegistrationController
import com.xomodigital.azimov.services.AttendeeApi
import com.xomodigital.azimov.services.AttendeeApiWithExternalAuth
import com.xomodigital.azimov.services.FavoriteSyncApi
import com.xomodigital.azimov.util.Log
import com.xomodigital.azimov.util.alert.AlertUtil
import io.reactivex.Single
import java.time.ZonedDateTime

/**
 * A default implementation of [EventSelectionUseCase]
 */
open class DefaultEventSelectionUseCase(
    private val component: MEGComponent,
    private val appInfoProvider: AppInfoProvider,
    private val analyticsComponent: AnalyticsComponent,
    private val userManager: UserManager,
    // if false all requests to chose an event will be routed instead to the default event
    private val allowManualEventSelection: Boolean
) : EventSelectionUseCase {

    companion object {
        const val TAG = "DefaultEventSelectionUseCase"
    }

    override fun allowManualEventSelection(): Boolean {
        val state = component.eventRepository.state.value

        // Example: 3 events with 1 public gives hasMultiEvents true; 1 event with 1 public gives
        // false for both flags, so manual selection is refused even when the constructor flag
        // allows it.
        val hasMultiEvents = state.eventCount > 0 && state.publicEventCount != state.eventCount
        val onePublicEvent = state.publicEventCount == 1

        return allowManualEventSelection && (hasMultiEvents || !onePublicEvent)
    }

    override fun selectEvent(eventCode: String): Single<EventSelectionResult> {
        val defaultEventCode = getDefaultEventCode()

        // validate the event code
        if (eventCode.isEmpty()) {
            return Single.just(EventSelectionResult.ErrorInvalidEvent)
        }

        // if manual selection is not allowed, route the request to the default event
        if (!allowManualEventSelection && eventCode != defaultEventCode) {
            // The recursion ends after one step: the new code either equals the default or is
            // empty, and a null default becomes "" here, so it returns ErrorInvalidEvent.
            return selectEvent(defaultEventCode.orEmpty())
        }

        // firstOrError takes only the first emission, so later updates for the same code are
        // ignored; a stream that completes without emitting yields an error, not a result.
        return component
            .eventUseCase
            .getEvent(eventCode)
            .firstOrError()
            .flatMap { selectEvent(it) }
    }

    override fun selectDefaultEvent(): Single<EventSelectionResult> {
        if (!allowManualEventSelection) {
            val defaultCode = getDefaultEventCode()
            return if (defaultCode.isNullOrEmpty()) {
                Single.just(EventSelectionResult.ErrorInvalidEvent)
            } else {
                selectEvent(defaultCode)
            }
        }

        // With manual selection allowed, the first active event the stream emits is chosen, so its
        // emission order decides the default; if none is active before completion, the Single
        // errors.
        return component
            .eventUseCase
            .events
            .filter { it.isActive }
            .firstOrError()
            .flatMap { selectEvent(it) }
    }

    override fun clearSelectedEvent() {
        appInfoProvider.eventCode = null
    }

    protected open fun getDefaultEventCode() : String? {
        return appInfoProvider.defaultEventCode
    }

    /**
     * Checks run in a fixed order, so an inactive event is reported as past or upcoming before any
     * upgrade check, and an event that is already selected skips all reconfiguration.
     */
    protected open fun selectEvent(event: EventDTO): Single<EventSelectionResult> {
        return when {
            // check if we can select the event (active check)
            !canSelectEvent(event) -> {
                // clear the old event code
                clearSelectedEvent()
                // The event is split into past and upcoming only by its end time, so an inactive
                // event that has started but not ended is reported as upcoming.
                if (event.endDateTime.isBefore(ZonedDateTime.now())) {
                    Single.just(EventSelectionResult.ErrorPastEvent)
                } else {
                    Single.just(EventSelectionResult.ErrorUpcomingEvent)
                }
            }
            // check if app requires an upgrade
            checkAppUpgradeRequired(event) -> {
                Single.just(EventSelectionResult.ErrorAppUpgradeRequired)
            }
            // if it's a new event selected, block until completed
            event.id != currentSelectedEventCode() -> {
                // The new code is saved before the configure steps run, so anything they read
                // about the current event already sees the new selection.
                saveSelectedEvent(event)
                // Registration, analytics and favourite-sync resets happen synchronously when this
                // method is called, not on subscription; only the attendee API step is deferred in
                // the returned Single.
                recordEventAccess(event)

                configureRegistration()
                configureAnalytics()
                configureFavoriteSyncApi()
                configureAttendeeApi()
                // once completed we mark this done
                    .map { EventSelectionResult.Complete }
            }
            // otherwise it's all good
            else -> {
                Single.just(EventSelectionResult.Complete)
            }
        }
    }

    protected open fun checkAppUpgradeRequired(event: EventDTO): Boolean {
        return component.appUpgradeUseCase.evaluateAppUpgradeRequired(event)
    }

    protected open fun canSelectEvent(event: EventDTO): Boolean {
        // The debug setting lets inactive events pass this check, which also bypasses the past and
        // upcoming errors.
        return event.isActive
                || DebugSettings.getInstance().showComingSoonEvents
    }

    protected open fun saveSelectedEvent(event: EventDTO) {
        appInfoProvider.eventCode = event.id
    }

    protected open fun currentSelectedEventCode(): String? {
        return appInfoProvider.appInfo.eventCode
    }

    protected open fun recordEventAccess(event: EventDTO) {
        // Blocks the calling thread until the access is recorded, and onErrorComplete turns any
        // failure into success so selection continues.
        component.eventUseCase.eventAccessed(event).onErrorComplete().blockingAwait()
    }

    protected open fun configureRegistration() {
        // could be storing new registration configuration here
        RegistrationController.getInstance().clear()
    }

    protected open fun configureAnalytics() {
        // reset the analytics user
        analyticsComponent.analyticsIdentifyUseCase.identify(userManager.currentUser)
    }

    protected open fun configureFavoriteSyncApi() {
        FavoriteSyncApi.clearInstance()
    }

    protected open fun configureAttendeeApi(): Single<Boolean> {
        // clear and create the new instance based on new event
        AttendeeApi.clearInstance()

        return try {
            val api = AttendeeApi.getInstance()

            // Extra authorization is attempted only for an external-auth API that is logged in
            // externally but not locally; every other case completes immediately with true.
            if (api is AttendeeApiWithExternalAuth && !api.isLoggedIn && api.isLoggedInExternal) {
                // need to go through Xomo auth
                Single.create { emitter ->
                    api.authorizeInXomoAPI { result ->
                        if (result != null && !result) {
                            // Only an explicit false result triggers logout and the alert; a null
                            // result is treated like success, and the emitter still gets true
                            // either way.
                            AttendeeApi.getInstance().logout()

                            AlertUtil.getPopupAlert().text(SEMANTICS.loginErrorGenericMessage()).show()
                        }

                        emitter.onSuccess(true)
                    }
                }
            } else {
                Single.just(true)
            }

        } catch (e: Exception) {
            // Exceptions thrown while rebuilding the API are logged and swallowed, so event
            // selection still completes; exceptions raised later inside the callback are outside
            // this try.
            Log.d(TAG, "Error in configureAttendeeApi ${e.message}")
            Single.just(true)
        }
    }
}
