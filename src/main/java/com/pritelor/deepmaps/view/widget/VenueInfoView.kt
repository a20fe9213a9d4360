/*
 * Fills a panel with one venue's details and offers navigation and info buttons for it. bindConfig
 * must run first: it inflates the panel into this layout, styles both buttons the same way, and
 * stores the config. bindConfig is needed before bindVenue looks up child views by id and checks
 * config.isNavEnabled and config.isInfoEnabled. bindVenue sets the title, description, subtitle
 * and favorite state, and hides any part that has no data. Button taps emit a Venue built from
 * mapVenue.id() on navSubject or infoSubject, which callers reach through the two Observable
 * getters.
 */
package com.pritelor.deepmaps.view.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.xomodigital.azimov.view.FavoriteView
import mapdata.MapVenue
import observables.Observable
import common.ViewUtils
import common.Venue
import subjects.Subject
import mapconfig.ColorResources
import mapconfig.DimenResources
import mapconfig.IdResources
import mapconfig.LayoutResources
import mapconfig.NavigationConfig

class VenueInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var config: NavigationConfig
    /**
     * Emits a Venue when the info button of the bound venue is tapped.
     */
    private val infoSubject = Subject.create<Venue>()
    /**
     * Emits a Venue when the nav button of the bound venue is tapped.
     */
    private val navSubject = Subject.create<Venue>()

    fun bindConfig(config: NavigationConfig) {
        this.config = config

        LayoutInflater.from(context).inflate(LayoutResources.info, this, true)
        findViewById<ImageView>(IdResources.button_icon).setColorFilter(ViewUtils.getColor(context, ColorResources.venueInfoIcon))
        val buttonView = findViewById<TextView>(IdResources.button_text)
        buttonView.setTextColor(ViewUtils.getColor(context, ColorResources.venueInfoButtonText))
        // Both buttons use the same named dimension lookup, so their text sizes stay equal.
        buttonView.textSize = ViewUtils.getDimensionByName("deepmaps_info_view_button_text_size", DimenResources.venueInfoButtonTextSize)

        findViewById<ImageView>(IdResources.second_button_icon).setColorFilter(ViewUtils.getColor(context, ColorResources.venueInfoIcon))
        val secondButtonView = findViewById<TextView>(IdResources.second_button_text)
        secondButtonView.setTextColor(ViewUtils.getColor(context, ColorResources.venueInfoButtonText))
        secondButtonView.textSize = ViewUtils.getDimensionByName("deepmaps_info_view_button_text_size", DimenResources.venueInfoButtonTextSize)
    }

    fun getInfoObservable() : Observable<Venue> {
        return infoSubject
    }

    fun getNavObservable() : Observable<Venue> {
        return navSubject
    }

    fun bindVenue(mapVenue: MapVenue, activity: Activity) {
        val titleView = findViewById<TextView>(IdResources.venue_title)
        titleView.text = mapVenue.name()
        titleView.setTextColor(ViewUtils.getColor(context, ColorResources.venueTitle))
        val descriptionView = findViewById<TextView>(IdResources.venue_description)
        descriptionView.setTextColor(ViewUtils.getColor(context, ColorResources.venueDetailText))

        val description = mapVenue.description()
        // Null and empty descriptions both collapse the view with GONE. The else branch sets
        // VISIBLE again, so a view hidden for one venue shows up when a later venue has a
        // description.
        if (description.isNullOrEmpty()) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.text = description
            descriptionView.visibility = View.VISIBLE
        }

        val subtitleView = findViewById<TextView>(IdResources.venue_subtitle)
        subtitleView.setTextColor(ViewUtils.getColor(context, ColorResources.venueDetailText))

        val subtitle = mapVenue.subtitle()
        // Follows the same rule as the description: a null or empty subtitle is hidden, and any
        // other value is shown.
        if (subtitle.isNullOrEmpty()) {
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
        }

        val favoriteView = findViewById<FavoriteView>(IdResources.favorite_view)
        val favoriteItem = mapVenue.favorite()
        // The favorite control appears only when the venue supplies an item to bind. Otherwise it
        // is removed from the layout.
        if (favoriteItem != null) {
            favoriteView.bind(favoriteItem, "btn_favorite", activity, false)
            favoriteView.visibility = View.VISIBLE
        } else {
            favoriteView.visibility = View.GONE
        }

        val navButtonView: RelativeLayout = findViewById(IdResources.nav_button)
        val navDividerView = findViewById<View>(IdResources.nav_divider)
        navDividerView.setBackgroundColor(ViewUtils.getColor(context, ColorResources.venueDivider))

        // When the button is enabled, each bindVenue replaces the click listener, so a tap always
        // refers to the most recently bound venue. When disabled, the button and its divider are
        // hidden together.
        if (config.isNavEnabled) {
            // Each tap creates a new Venue that carries only the id.
            navButtonView.setOnClickListener { navSubject.onNext(Venue(mapVenue.id())) }
        } else {
            navButtonView.visibility = View.GONE
            navDividerView.visibility = View.GONE
        }

        val infoButtonView: RelativeLayout = findViewById(IdResources.info_button)
        val infoDividerView = findViewById<View>(IdResources.info_divider)
        infoDividerView.setBackgroundColor(ViewUtils.getColor(context, ColorResources.venueDivider))

        // Follows the same pattern as the nav button, but controlled by config.isInfoEnabled and
        // emitting on infoSubject.
        if (config.isInfoEnabled) {
            infoButtonView.setOnClickListener { infoSubject.onNext(Venue(mapVenue.id())) }
        } else {
            infoButtonView.visibility = View.GONE
            infoDividerView.visibility = View.GONE
        }
    }
}
