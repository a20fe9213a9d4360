/*
 * Shows a route panel with two modes: planning, with start and destination fields and a start
 * button, and navigation, which pages through the route's parts. initialize must run first, since
 * it inflates the layout and fills the lateinit fields the other methods read. A caller pushes a
 * NavigationViewModel into setMapInfo, which asks the NavigationMapView for a route and dispatches
 * on the model's state to showPlanning or showNavigation. User actions do not redraw the view
 * directly: back, close, start, page swipes and search results each build a new model and hand it
 * to navigationUpdateSubject, and the screen changes only when a model comes back through
 * setMapInfo.
 */
package com.pritelor.deepmaps.view.widget

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.prisaza.dm.android.routing.MapRouteInfo
import com.prisaza.dm.android.routing.datatypes.Point
import deepmaps.ColorResources
import deepmaps.DimenResources
import deepmaps.IdResources
import deepmaps.LayoutResources
import deepmaps.NavigationConfig
import deepmaps.StringResources
import directions.NavigationDirectionFactory
import logging.Logger
import model.NavigationState
import model.NavigationViewModel
import model.Place
import qy.r_2
import utils.ViewUtils
import uz.b_2

/** View to plan and run navigation on the map **/
class NavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Gives access to the map operations
     * required by this view
     */
    interface NavigationMapView {

        /**
         * Computes the route for the given
         * NavigationViewModel
         *
         * @param navigationViewModel the given NavigationViewModel
         *
         * @return the RouteInfo or null if no route could be computed
         */
        fun computeRouteInfo(navigationViewModel: NavigationViewModel): MapRouteInfo?

        /**
         * Draws the given list of Points to the map
         *
         * @param routePoints list of given Points
         */
        fun drawRoutePoints(routePoints: List<Point>)
    }

    companion object {
        /**
         * Log tag used by setMapInfo when a model arrives with a state it does not handle.
         */
        private const val TAG = "NavigationView"
    }

    /**
     * Exposed through getFocusObservable and fed only by the click listeners that initialize puts
     * on etFrom and etTo.
     */
    private val focusSubject: b_2<Boolean> = b_2.Y0()
    /**
     * Every model this view produces, whether from back, close, start, a page change or a search
     * result, is passed here with onNext.
     */
    private val navigationUpdateSubject: b_2<NavigationViewModel> = b_2.Y0()

    private lateinit var tvTitle: TextView
    private lateinit var etFrom: EditText
    private lateinit var etTo: EditText
    private lateinit var tvInfo: TextView
    private lateinit var tvStart: TextView
    private lateinit var ivBack: ImageView
    private lateinit var ivTime: ImageView

    private lateinit var ivPreviousStep: ImageView
    private lateinit var ivNextStep: ImageView
    private lateinit var tvStepIndicator: TextView
    private lateinit var vpDirections: WrapContentHeightViewPager

    /**
     * These three are set by initialize and read by setMapInfo, showRouteInfo and the step
     * adapter, so calling those first throws UninitializedPropertyAccessException.
     */
    private lateinit var config: NavigationConfig
    private lateinit var navigationDirectionFactory: NavigationDirectionFactory
    private lateinit var navigationMapView: NavigationMapView

    /** The current NavigationViewModel */
    var navigationViewModel: NavigationViewModel? = null

    /**
     * showPlanning and showNavigation swap these two, so that one area is visible and the other is
     * invisible.
     */
    private lateinit var rlPlanningArea: RelativeLayout
    private lateinit var rlNavigationArea: RelativeLayout

    /**
     * Callers read new models from here; the view never renders them itself until they are passed
     * back into setMapInfo.
     */
    fun getNavigationUpdateObservable(): r_2<NavigationViewModel> = navigationUpdateSubject

    /**
     * Triggered by click on the back-button.
     * Switches the view to the planning mode with
     * forwarding the old start and ending points to the
     * new NavigationViewModel
     */
    private fun resetToPlanning() {
        // The old endpoints are copied as they stand; if navigationViewModel is null, for example
        // after hide, both become null and planning shows the placeholder text.
        navigationUpdateSubject.onNext(
            NavigationViewModel(
                navigationViewModel?.to,
                navigationViewModel?.from,
                NavigationState.PLANNING,
                shouldDrawRoute = true
            )
        )
    }

    /**
     * Shows the time and length of the route the view
     * based on the specified MapRouteInfo
     *
     * @param result the RouteInfo holding route
     */
    private fun showRouteInfo(result: MapRouteInfo) {
        val routeLength = result.length
        // Example: if length / speed gives 150, the minutes branch shows 150 / 60 = 2.5, which
        // toInt truncates to 2; a value of 7300 falls to the hours branch and shows 2, with the
        // remaining minutes dropped.
        val estimatedTime = routeLength / config.speed

        val durationText = when {
            estimatedTime < 60 -> context.getString(StringResources.less_than_a_minute)
            estimatedTime < 3600 -> context.getString(StringResources.duration_minutes, (estimatedTime / 60).toInt().toString())
            else -> context.getString(StringResources.duration_hours, (estimatedTime / 3600).toInt().toString())
        }

        // The raw length is formatted by the direction factory, while the duration above is
        // formatted here.
        val distance = navigationDirectionFactory.formatDistance(routeLength)

        tvInfo.text = context.getString(StringResources.route_time_and_distance, durationText, distance)
        // The clock icon appears only together with route text; showPlanning hides it again when
        // no route exists.
        ivTime.visibility = View.VISIBLE
    }

    /**
     * Show the view for the navigate state
     *
     * @param model the NavigationViewModel holding the start
     *      and ending locations
     * @param mapRouteInfo the map route
     */
    private fun showNavigation(model: NavigationViewModel, mapRouteInfo: MapRouteInfo) {
        rlPlanningArea.visibility = View.INVISIBLE
        rlNavigationArea.visibility = View.VISIBLE
        tvTitle.text = context.resources.getString(StringResources.navigation_title)
        ivBack.visibility = View.VISIBLE

        ivPreviousStep.visibility = View.VISIBLE
        ivNextStep.visibility = View.VISIBLE
        tvStepIndicator.visibility = View.VISIBLE

        // The pager, the page listener and the step buttons are rebuilt only when isSameAs reports
        // a different model; otherwise only the colors, the indicator and the drawing below are
        // refreshed.
        if (!model.isSameAs(navigationViewModel)) {
            navigationViewModel = model

            vpDirections.adapter = RouteStepsAdapter(mapRouteInfo)
            // Clearing first keeps listeners from earlier routes from piling up and emitting stale
            // models.
            vpDirections.clearOnPageChangeListeners()
            // The jump is made without animation and before the new listener is attached, so
            // restoring model.step does not emit a fresh model.
            vpDirections.setCurrentItem(model.step, false)

            vpDirections.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    // Each swipe emits a new NAVIGATE model with the selected page as its step and
                    // shouldDrawRoute true, reusing the to and from captured from the model that
                    // built this adapter.
                    navigationUpdateSubject.onNext(
                        NavigationViewModel(
                            model.to,
                            model.from,
                            NavigationState.NAVIGATE,
                            position,
                            true
                        )
                    )
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

            // Previous stops at index 0; moving the page fires onPageSelected and so emits a
            // model.
            ivPreviousStep.setOnClickListener {
                if (vpDirections.currentItem > 0) {
                    vpDirections.setCurrentItem(vpDirections.currentItem - 1, true)
                }
            }

            ivNextStep.setOnClickListener {
                // With no adapter, adapter?.count ?: 0 makes the upper limit -1, so the button
                // does nothing; with 5 parts the last reachable index is 4.
                if (vpDirections.currentItem < (vpDirections.adapter?.count ?: 0) - 1) {
                    vpDirections.setCurrentItem(vpDirections.currentItem + 1, true)
                }
            }
        }

        // Colors follow model.step, not the pager position, so they only update once the emitted
        // model comes back through setMapInfo.
        ivPreviousStep.setColorFilter(
            ViewUtils.getColor(
                context,
                if (model.step == 0) ColorResources.step_button_disabled else ColorResources.step_button_enabled
            )
        )

        ivNextStep.setColorFilter(
            ViewUtils.getColor(
                context,
                if (model.step == mapRouteInfo.route.parts.size - 1) ColorResources.step_button_disabled else ColorResources.step_button_enabled
            )
        )

        // Example: step 2 of a route with 5 parts shows the values 3 and 5, because step is
        // zero-based.
        tvStepIndicator.text = context.resources.getString(
            StringResources.step_indicator,
            (model.step + 1).toString(),
            mapRouteInfo.route.parts.size.toString()
        )

        if (model.shouldDrawRoute) {
            // model.step must be a valid index into route.parts, or this throws
            // IndexOutOfBoundsException.
            val routePart = mapRouteInfo.route.parts[model.step]
            navigationMapView.drawRoutePoints(routePart.routePoints)
        }
    }

    /**
     * Show the view for the planning state
     *
     * @param model the NavigationViewModel holding the start
     *      and ending locations
     * @param mapRouteInfo the map route
     */
    private fun showPlanning(model: NavigationViewModel, mapRouteInfo: MapRouteInfo?) {
        // Unlike showNavigation, planning always replaces the stored model.
        navigationViewModel = model
        rlPlanningArea.visibility = View.VISIBLE
        rlNavigationArea.visibility = View.INVISIBLE
        tvTitle.text = context.resources.getString(StringResources.planning_title)
        ivBack.visibility = View.GONE

        var text: CharSequence?

        if (model.from?.serial != null) {
            text = if (model.from.isCurrentLocation && model.from.name == null) {
                // The existing typeface is passed as the base, so only the style changes.
                etFrom.setTypeface(etFrom.typeface, Typeface.BOLD_ITALIC)
                context.getText(StringResources.current_location)
            } else {
                etFrom.setTypeface(etFrom.typeface, Typeface.BOLD)
                model.from.name
            }
        } else {
            etFrom.setTypeface(etFrom.typeface, Typeface.BOLD_ITALIC)
            text = context.getString(StringResources.select_location)
        }
        etFrom.setText(text)

        // The destination field follows the same three cases as the start field.
        text = if (model.to?.serial != null) {
            if (model.to.isCurrentLocation && model.to.name == null) {
                etTo.setTypeface(etTo.typeface, Typeface.BOLD_ITALIC)
                context.getText(StringResources.current_location)
            } else {
                etTo.setTypeface(etTo.typeface, Typeface.BOLD)
                model.to.name
            }
        } else {
            etTo.setTypeface(etTo.typeface, Typeface.BOLD_ITALIC)
            context.resources.getString(StringResources.select_location)
        }
        etTo.setText(text)

        // Start is enabled only when both endpoints have a serial.
        if (model.to?.serial != null && model.from?.serial != null) {
            tvStart.setTextColor(ViewUtils.getColor(context, ColorResources.start_button_enabled))
            tvStart.isEnabled = true
        } else {
            tvStart.setTextColor(ViewUtils.getColor(context, ColorResources.start_button_disabled))
            tvStart.isEnabled = false
        }

        // With no route, the earlier route text and the clock icon are cleared.
        if (mapRouteInfo != null) {
            showRouteInfo(mapRouteInfo)
        } else {
            tvInfo.text = ""
            ivTime.visibility = View.GONE
        }
    }

    /**
     * Triggered by click on the start button.
     * Switches the NavigationViewModel to the navigate state
     *
     * @param navigationViewModel the model
     */
    private fun startNavigation(navigationViewModel: NavigationViewModel) {
        // Does nothing unless both endpoints exist; navigation always begins at step 0 with that
        // part drawn.
        if (navigationViewModel.to != null && navigationViewModel.from != null) {
            navigationUpdateSubject.onNext(
                NavigationViewModel(
                    navigationViewModel.to,
                    navigationViewModel.from,
                    NavigationState.NAVIGATE,
                    0,
                    true
                )
            )
        }
    }

    /**
     * Initializes and configures the
     * navigation view to be ready for use
     *
     * @param navigationMapView the the map view extension
     * @param navigationDirectionFactory to print out directions
     * @param config the navigation configs
     * @param disableToField indicates if the destination field should be disabled to act as a pure start of navigation
     */
    fun initialize(
        navigationMapView: NavigationMapView,
        navigationDirectionFactory: NavigationDirectionFactory,
        config: NavigationConfig,
        disableToField: Boolean = false
    ) {
        this.config = config
        this.navigationDirectionFactory = navigationDirectionFactory
        this.navigationMapView = navigationMapView

        val inflater = LayoutInflater.from(context)
        // attachToRoot true adds the inflated layout as children of this RelativeLayout, so the
        // findViewById calls below search it.
        inflater.inflate(LayoutResources.navigation_view, this, true)

        this.findViewById<RelativeLayout>(IdResources.rl_container).setBackgroundColor(
            ViewUtils.getColor(
                context,
                ColorResources.background
            )
        )
        rlPlanningArea = findViewById(IdResources.rl_planning_layout)
        rlPlanningArea.setBackgroundColor(ViewUtils.getColor(context, ColorResources.area_background))

        rlNavigationArea = findViewById(IdResources.rl_navigation_layout)
        rlNavigationArea.setBackgroundColor(ViewUtils.getColor(context, ColorResources.area_background))

        etFrom = findViewById(IdResources.et_start)
        // TYPE_NULL keeps the soft keyboard from opening, so the field acts as a button that
        // reports its click through focusSubject and does not take typed text.
        etFrom.inputType = InputType.TYPE_NULL
        etFrom.setOnClickListener { focusSubject.onNext(false) }
        etFrom.textSize = ViewUtils.getDimensionByName(
            "deepmaps_navigation_view_text_size",
            DimenResources.navigation_view_text_size
        )
        etFrom.setTextColor(ViewUtils.getColor(context, ColorResources.input_text))
        etFrom.backgroundTintList = ColorStateList.valueOf(
            ViewUtils.getColor(
                context,
                ColorResources.input_tint
            )
        )

        etTo = findViewById(IdResources.et_end)
        etTo.inputType = InputType.TYPE_NULL
        etTo.setOnClickListener { focusSubject.onNext(true) }
        // With disableToField set, the disabled destination field ignores clicks, so focusSubject
        // never receives true.
        etTo.isEnabled = !disableToField
        etTo.textSize = ViewUtils.getDimensionByName(
            "deepmaps_navigation_view_text_size",
            DimenResources.navigation_view_text_size
        )
        etTo.setTextColor(ViewUtils.getColor(context, ColorResources.input_text))
        etTo.backgroundTintList = ColorStateList.valueOf(
            ViewUtils.getColor(
                context,
                ColorResources.input_tint
            )
        )

        tvTitle = findViewById(IdResources.tv_title)
        tvTitle.setTextColor(ViewUtils.getColor(context, ColorResources.title_text))

        tvInfo = findViewById(IdResources.tv_time_details)
        tvInfo.setTextColor(ViewUtils.getColor(context, ColorResources.info_text))

        tvStart = findViewById(IdResources.tv_start_button)
        // The button starts in the enabled color; showPlanning recolors it and enables or disables
        // it for each model.
        tvStart.setTextColor(ViewUtils.getColor(context, ColorResources.start_button_enabled))

        vpDirections = findViewById(IdResources.vp_navigate_view)

        ivBack = findViewById(IdResources.iv_back_button)
        ivBack.setOnClickListener { resetToPlanning() }
        ivBack.setColorFilter(ViewUtils.getColor(context, ColorResources.action_icon))

        ivPreviousStep = findViewById(IdResources.iv_previous_step)
        ivNextStep = findViewById(IdResources.iv_next_step)

        tvStepIndicator = findViewById(IdResources.tv_step_indicator)
        tvStepIndicator.setTextColor(ViewUtils.getColor(context, ColorResources.step_indicator_text))
        tvStepIndicator.textSize = ViewUtils.getDimensionByName(
            "deepmaps_navigation_step_indicator_text_size",
            DimenResources.navigation_step_indicator_text_size
        )

        val closeButton = findViewById<ImageView>(IdResources.iv_close)
        // Close emits a bare CANCEL model; setMapInfo ignores CANCEL, so hiding the view is left
        // to whoever receives it.
        closeButton.setOnClickListener {
            navigationUpdateSubject.onNext(
                NavigationViewModel(
                    state = NavigationState.CANCEL
                )
            )
        }
        closeButton.setColorFilter(ViewUtils.getColor(context, ColorResources.action_icon))

        ivTime = findViewById(IdResources.iv_time)
        ivTime.setColorFilter(ViewUtils.getColor(context, ColorResources.time_icon))

        val fromIcon = findViewById<ImageView>(IdResources.iv_start_icon)
        fromIcon.setColorFilter(ViewUtils.getColor(context, ColorResources.start_icon))

        val toIcon = findViewById<ImageView>(IdResources.iv_end_icon)
        toIcon.setColorFilter(ViewUtils.getColor(context, ColorResources.end_icon))

        val dividerView = findViewById<View>(IdResources.navigation_line)
        dividerView.setBackgroundColor(ViewUtils.getColor(context, ColorResources.navigation_line))
    }

    /**
     * Sets the text to the view and
     * decides upon style and color
     * based on the input
     *
     * @param navigationViewModel the NavigationViewModel
     */
    fun setMapInfo(navigationViewModel: NavigationViewModel) {
        // The route is computed for every state, CANCEL included, before the state is dispatched.
        val mapRouteInfo = navigationMapView.computeRouteInfo(navigationViewModel)

        this.visibility = View.VISIBLE
        // The listener is rebound on every call, so the start button always acts on the latest
        // model passed in.
        tvStart.setOnClickListener { startNavigation(navigationViewModel) }

        when (navigationViewModel.state) {
            NavigationState.PLANNING -> showPlanning(navigationViewModel, mapRouteInfo)
            // A NAVIGATE model with no computable route leaves the view as it was.
            NavigationState.NAVIGATE -> if (mapRouteInfo != null) {
                showNavigation(
                    navigationViewModel,
                    mapRouteInfo
                )
            }
            NavigationState.CANCEL -> {
            }
            else -> Logger.i(TAG, "Unexpected NavigationViewModel.NavigationState : ${navigationViewModel.state}")
        }
    }

    /**
     * Handles the result from the Search Button
     * initialize a new view model with the values
     *
     * @param data the search Intent
     */
    fun handleSearchResult(data: Intent) {
        // The is_current_loc flag wins over the other extras; otherwise a missing original_serial
        // or name drops the result without emitting anything.
        val serial = data.getStringExtra("original_serial")
        val text = data.getStringExtra("name")
        val isTo = data.getBooleanExtra("is_to", false)

        val newLocation = if (data.getBooleanExtra("is_current_loc", false)) {
            Place(isCurrentLocation = true)
        } else {
            if (serial == null || text == null) return
            Place(serial = serial, name = text)
        }

        // Only the chosen side is replaced, the other endpoint is carried over from the current
        // model, and the result is always a PLANNING model.
        val navigationViewModel = if (isTo) {
            NavigationViewModel(newLocation, this.navigationViewModel?.from, NavigationState.PLANNING)
        } else {
            NavigationViewModel(this.navigationViewModel?.to, newLocation, NavigationState.PLANNING)
        }
        navigationUpdateSubject.onNext(navigationViewModel)
    }

    /**
     * Emits true when the destination field is clicked
     * and false when the start field is clicked
     *
     * @return the focus observable
     */
    fun getFocusObservable(): r_2<Boolean> = focusSubject

    /**
     * With the model cleared, a later back press or search result carries no previous endpoints.
     */
    fun hide() {
        navigationViewModel = null
        visibility = View.GONE
    }

    /**
     * One page per route part; it is an inner class so it can use the outer context and
     * navigationDirectionFactory.
     */
    inner class RouteStepsAdapter(private val mapRouteInfo: MapRouteInfo) : PagerAdapter() {

        override fun getCount(): Int {
            return mapRouteInfo.route.parts.size
        }

        /**
         * instantiateItem returns the page view itself as the key, so an identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            // inflate view from layout
            val layout = LayoutInflater.from(context).inflate(
                LayoutResources.navigation_direction_page,
                collection, false
            ) as ViewGroup

            // set data
            val directionText = layout.findViewById<TextView>(IdResources.tv_step_instructions)
            directionText.setTextColor(ViewUtils.getColor(context, ColorResources.step_instructions_text))
            directionText.textSize = ViewUtils.getDimensionByName(
                "navigation_directions_text_size",
                DimenResources.navigation_directions_text_size
            )

            val icon = layout.findViewById<ImageView>(IdResources.iv_direction_icon)

            // The pager asks only for positions from 0 up to getCount, so this index matches an
            // existing part.
            val part = mapRouteInfo.route.parts[position]

            directionText.text = navigationDirectionFactory.getDirectionText(part)
            icon.setImageResource(navigationDirectionFactory.getDirectionIcon(part))
            icon.setColorFilter(ViewUtils.getColor(context, ColorResources.direction_icon))

            // The page must be added to the container here, and destroyItem removes that same
            // view.
            collection.addView(layout)
            return layout
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }
    }
}
