/*
 * Shows the current level and opens a drop-down list for picking another level. bindConfig
 * inflates the spinner layout and finds levelText. After that, setLevels builds a PopupWindow
 * holding a RecyclerView of the levels and makes this view's click open it. Opening the popup
 * emits the current level on openSubject. Picking a different level updates selectedLevel, which
 * relabels levelText, and emits the new level on levelSubject; any pick closes the popup.
 */
package com.pritelor.deepmaps.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import observables.Observable
import common.ViewUtils
import subjects.Subject
import mapconfig.ColorResources
import mapconfig.DimenResources
import mapconfig.IdResources
import mapconfig.LayoutResources
import mapconfig.NavigationConfig

class LevelSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private lateinit var config: NavigationConfig
    private lateinit var levelText: TextView

    private val levelSubject = Subject.create<Int>()
    private val openSubject = Subject.create<Int>()

    /**
     * Starts empty, so the first setLevels with a non-empty list always builds a popup.
     */
    private var levels: List<Int> = ArrayList<Int>()

    fun setLevels(levels: List<Int>) {
        // Compares the lists by content, so passing an equal list keeps the existing popup. A
        // changed list builds a new popup and replaces the click listener.
        if (levels != this.levels) {
            this.levels = levels

            buildPopup()
        }
    }

    fun getObservable() : Observable<Int> {
        return levelSubject
    }

    fun getOnOpenObservable() : Subject<Int> {
        return openSubject
    }

    var selectedLevel = 0
        set(value) {
            field = value
            updateLevelText(value)
        }

    inner class LevelAdapter(private val mContext: Context, private val data: List<Int>) : RecyclerView.Adapter<LevelAdapter.LevelViewHolder>() {
        var listener : OnLevelSelectedListener? = null

        override fun onBindViewHolder(holder: LevelViewHolder, position: Int) {
            // data is the same list that was in levels when buildPopup created this adapter, so
            // the label and the highlight check refer to the same level.
            holder.textView.text = config.levelLabel(data[position])

            if (levels[position] == selectedLevel) {
                holder.textView.setTextColor(ViewUtils.getColor(context, ColorResources.selectedLevelText))
                holder.textView.setBackgroundColor(ViewUtils.getColor(context, ColorResources.selectedLevelBackground))
            } else {
                holder.textView.setTextColor(ViewUtils.getColor(context, ColorResources.levelItemText))
                holder.textView.setBackgroundColor(ViewUtils.getColor(context, ColorResources.levelItemBackground))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelViewHolder {
            val view = LayoutInflater.from(mContext).inflate(LayoutResources.item, parent, false)

            return LevelViewHolder(view)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView: TextView

            init {
                textView = view as TextView
                textView.setOnClickListener {
                    // listener stays null until buildPopup assigns it, so a tap before then does
                    // nothing.
                    listener?.onLevelSelected(textView, k())
                }
            }
        }
    }

    private fun buildPopup() {
        val adapter = LevelAdapter(context, levels)

        val recyclerView = LayoutInflater.from(context).inflate(LayoutResources.list, this, false) as RecyclerView
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // Measures with an unspecified spec to get the list's full content height. That height is
        // then capped: content of 900px with a 600px maximum gives a 600px popup.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        recyclerView.measure(unspecified, unspecified)
        var measuredHeight = recyclerView.measuredHeight
        val maxPopupHeight = resources.getDimension(DimenResources.levelPopupMaxHeight).toInt()

        if (measuredHeight > maxPopupHeight) {
            measuredHeight = maxPopupHeight
        }

        // The popup width wraps its content. The final true makes the popup focusable.
        val popup = PopupWindow(recyclerView, ViewGroup.LayoutParams.WRAP_CONTENT, measuredHeight, true)
        popup.isOutsideTouchable = true

        adapter.listener = object : OnLevelSelectedListener {
            override fun onLevelSelected(view: View, position: Int) {
                // Maps the tapped row position back to the level value it shows.
                val level = levels[position]

                // Choosing the level that is already selected emits nothing but still closes the
                // popup.
                if (selectedLevel != level) {
                    selectedLevel = level

                    emitSelectedLevel(level)
                }

                popup.dismiss()
            }
        }

        val popupOffset = resources.getDimension(DimenResources.levelPopupOffset).toInt()

        setOnClickListener {
            // openSubject fires only when the popup is actually being opened, not when it is
            // already showing.
            if (!popup.isShowing) {
                openSubject.onNext(selectedLevel)
            }

            // Rebinds every row so the highlight follows the current selectedLevel.
            adapter.notifyDataSetChanged()
            // Shifts the popup left by the list's width plus popupOffset. With a width of 200 and
            // an offset of 16, x is -216.
            PopupWindowCompat.showAsDropDown(popup, this@LevelSelector, -recyclerView.measuredWidth - popupOffset, 0, Gravity.END)
        }
    }

    fun bindConfig(config: NavigationConfig) {
        this.config = config

        // Attaches the inflated layout to this view, so txt_level and up_arrow can be found on it
        // right afterwards.
        LayoutInflater.from(context).inflate(LayoutResources.levelSpinner, this, true)

        levelText = findViewById<TextView>(IdResources.txt_level)
        levelText.setTextColor(ViewUtils.getColor(context, ColorResources.levelText))
        val iconView = findViewById<ImageView>(IdResources.up_arrow)
        iconView.setColorFilter(ViewUtils.getColor(context, ColorResources.levelArrow))
    }

    private fun emitSelectedLevel(level: Int) {
        levelSubject.onNext(level)
    }

    private fun updateLevelText(level: Int) {
        levelText.text = config.levelTitle(level)
    }

    interface OnLevelSelectedListener {
        fun onLevelSelected(view: View, position: Int)
    }
}
