/*
 * Shows an error screen over the map, picks the error state that fits the failure, and reports
 * which state's button was tapped. bindConfig must run first: it stores the config and registers
 * one screen for each of the codes 9, 10, 11 and 12, with text taken from that config. setError
 * then maps the thrown error to one of those codes. Taps on the buttons of codes 10, 11 and 12 all
 * go through emitButtonClick, which publishes the current state code on buttonSubject.
 */
package com.pritelor.deepmaps.view.widget

import android.accounts.NetworkErrorException
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.xomodigital.azimov.view.emptyview.EmptyView
import java.io.IOException
import network.ConnectivityUtils
import observables.Observable
import shared.SharedResources
import subjects.Subject
import mapconfig.ColorResources
import mapconfig.ImageResources
import mapconfig.LayoutResources
import mapconfig.NavigationConfig

class DeepMapEmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : EmptyView(context, attrs, defStyle) {
    /**
     * Carries the state code that was showing when a button was tapped; callers subscribe through
     * getButtonObservable.
     */
    private val buttonSubject = Subject.create<Int>()
    private lateinit var config: NavigationConfig

    fun getButtonObservable() : Observable<Int> {
        return buttonSubject
    }

    /**
     * Reads config, so it has to run after config is assigned. Every screen uses the same icon,
     * chosen by selectIconRes.
     */
    private fun buildButtons(useAlternateIcon: Boolean) {
        val emptyIcon = selectIconRes(useAlternateIcon)
        Builder.of(this).setIconRes(emptyIcon)
                .setCode(10)
                .setTitleColor(ImageResources.offline)
                .setTitle(config.firstTitle)
                .setMessage(config.firstMessage)
                .setButton({ onFirstButtonClick(this@DeepMapEmptyView, it) }, config.firstButton)
                .build()

        Builder.of(this).setIconRes(emptyIcon)
                .setCode(11)
                .setTitleColor(ImageResources.ioError)
                .setTitle(config.secondTitle)
                .setMessage(config.secondMessage)
                .setButton({ onSecondButtonClick(this@DeepMapEmptyView, it) }, config.secondButton)
                .build()

        // Code 9 registers no button handler, so that state never reaches emitButtonClick.
        Builder.of(this).setIconRes(emptyIcon)
                .setIconColor(ContextCompat.e(context, ImageResources.invalid))
                .setCode(9)
                .setTitle(config.thirdTitle)
                .setMessage(config.thirdMessage)
                .build()

        Builder.of(this).setIconRes(emptyIcon)
                .setCode(12)
                .setIconColor(ContextCompat.e(context, ImageResources.genericError))
                .setTitle(config.fourthTitle)
                .setMessage(config.fourthMessage)
                .setButton({ onThirdButtonClick(this@DeepMapEmptyView, it) }, config.fourthButton)
                .build()
    }

    private fun selectIconRes(useAlternateIcon: Boolean) : Int {
        return if (useAlternateIcon) {
            LayoutResources.emptyIcon
        } else {
            SharedResources.emptyStateIcon
        }
    }

    fun bindConfig(config: NavigationConfig, useAlternateIcon: Boolean) {
        this.config = config
        buildButtons(useAlternateIcon)
        // Runs after buildButtons, once the state screens are registered.
        getViewAt(1).setBackgroundResource(ColorResources.emptyViewBackground)
    }

    fun show() {
        setVisibility(View.VISIBLE)
        // Sets state 1, which is not one of the four codes built in buildButtons.
        setState(1)
    }

    fun setError(error: Throwable) {
        setVisibility(View.VISIBLE)
        // The first matching branch wins. For example, a NetworkErrorException while
        // ConnectivityUtils.isOnline() returns false gives 10, the same exception while online
        // gives 11, and any other IOException also gives 11. Every unmatched Throwable falls
        // through to 12.
        when {
            error is IllegalArgumentException -> {
                setState(9)
            }
            error is NetworkErrorException -> {
                if (ConnectivityUtils.isOnline()) {
                    setState(11)
                } else {
                    setState(10)
                }
            }
            error is IOException -> {
                setState(11)
            }
            else -> {
                setState(12)
            }
        }
    }

    private fun emitButtonClick() {
        // Emits getState() rather than a fixed button id, so subscribers tell taps apart by state.
        // After setError with an IOException, a tap emits 11.
        buttonSubject.onNext(getState())
    }

    companion object {
        /**
         * The three handlers behave the same way: each ignores the tapped view and forwards to
         * emitButtonClick on the given instance.
         */
        private fun onFirstButtonClick(view: DeepMapEmptyView, v: View?) {
            view.emitButtonClick()
        }

        private fun onSecondButtonClick(view: DeepMapEmptyView, v: View?) {
            view.emitButtonClick()
        }

        private fun onThirdButtonClick(view: DeepMapEmptyView, v: View?) {
            view.emitButtonClick()
        }
    }
}
