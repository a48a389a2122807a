/*
 * Supplies a list view with rows built from a list of ControlsListItem, each drawn as a plain
 * item, a section separator or an item with a checkbox. getItemViewType picks the kind of each
 * row, and getViewTypeCount reports three kinds, so the list only hands back a recycled view for a
 * row of the same kind. getView inflates a layout once per new view and keeps its child views in a
 * ViewHolder tag, then fills in name, description and checkbox on every call. The checkbox state
 * is read from preferences when each item is built, not when it is drawn.
 */
package com.garvenor.android.vlcremote_us.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.garvenor.android.vlcremote_us.Models.TargetCommand
import com.garvenor.android.vlcremote_us.Prefs
import com.garvenor.android.vlcremote_us.R
import com.garvenor.android.vlcremote_us.VLCRemoteApplication

import java.util.ArrayList

class ControlsAdapter : BaseAdapter {
    internal val context: Context
    /**
     * Kept by reference, not copied, so rows follow changes the owner makes to this list.
     */
    val items: ArrayList<ControlsListItem>
    private val mInflater: LayoutInflater


    constructor(context: Context, items: ArrayList<ControlsListItem>) {
        this.context = context
        this.items = items
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Row ids are just positions, so an id moves to another item when items are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * getItemViewType must return values from 0 to getViewTypeCount() - 1, so the three row kinds
     * are 0, 1 and 2 and TYPE_MAX_COUNT is 3.
     */
    companion object {
        private val TYPE_ITEM = 0
        private val TYPE_SEPARATOR = 1
        private val TYPE_CHECKBOX = 2
        private val TYPE_MAX_COUNT = 3
    }

    class ControlsListItem {

        val isSeparator: Boolean
        val name: String
        val command: TargetCommand?
        var description: String
        /**
         * An empty key means the row has no checkbox; any other value makes it a checkbox row.
         */
        var checkBoxPreference: String
        val defaultValue: Boolean
        /**
         * Stays false unless the full constructor finds a preference key.
         */
        var isChecked: Boolean = false

        /**
         * The shorter constructors pass an empty description and key, so their rows show no
         * description and no checkbox.
         */
        constructor(isSeparator: Boolean, name: String, command: TargetCommand?)
                : this(isSeparator, name, command, "", "", false)

        constructor(isSeparator: Boolean, name: String, command: TargetCommand?, description: String)
                : this(isSeparator, name, command, description, "", false)

        constructor(isSeparator: Boolean, name: String, command: TargetCommand?, description: String, checkBoxPreference: String, defaultValue: Boolean) {
            this.isSeparator = isSeparator
            this.name = name
            this.description = description
            this.command = command
            this.checkBoxPreference = checkBoxPreference
            this.defaultValue = defaultValue
            if(this.checkBoxPreference != "") {
                // Reads the stored flag through the application context, giving defaultValue to
                // the lookup.
                this.isChecked = Prefs.getBooleanPref(VLCRemoteApplication.getAppContext(), this.checkBoxPreference, this.defaultValue)
            }
        }
    }

    /**
     * The views of one row; separators have only mTextView.
     */
    class ViewHolder {
        var mTextView: TextView? = null
        var mDescriptionTextView: TextView? = null
        var mCheckBox: CheckBox? = null
    }

    /**
     * The key is checked first, so an item that is a separator and also has a key is drawn as a
     * checkbox row (TYPE_CHECKBOX, 2).
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        if (item.checkBoxPreference != "") {
            return TYPE_CHECKBOX
        }
        if (item.isSeparator) {
            return TYPE_SEPARATOR
        }
        return TYPE_ITEM
    }

    override fun getViewTypeCount(): Int {
        return TYPE_MAX_COUNT
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {

        val type = getItemViewType(position)

        var myView = view

        var holder: ViewHolder

        // Child views are looked up only when a view is first inflated; a recycled view gives them
        // back from its tag.
        if (myView == null) {
            holder = ViewHolder()

            // Plain and checkbox rows share one layout; the checkbox is hidden or shown further
            // down.
            if(type == TYPE_ITEM || type == TYPE_CHECKBOX) {
                myView = mInflater.inflate(R.layout.settings_list_item, null)
                holder.mTextView = myView.findViewById(R.id.text)
                holder.mDescriptionTextView = myView.findViewById(R.id.subText)
                holder.mCheckBox = myView.findViewById(R.id.checkBox)
                myView.tag = holder
            } else if(type == TYPE_SEPARATOR) {
                myView = mInflater.inflate(R.layout.main_list_seperator, null)
                // A separator holder has only mTextView, so the ?. calls below do nothing for the
                // description and checkbox.
                holder.mTextView = myView!!.findViewById(R.id.text)
                myView.tag = holder
            }

        } else {
            holder = myView.tag as ViewHolder
        }
        Log.d("ControlsAdapter", items[position].description)
        // Every field is set again on each call because a recycled view still shows the previous
        // row.
        holder.mTextView?.setText(items[position].name)
        holder.mTextView?.setSingleLine(false)
        holder.mDescriptionTextView?.setSingleLine(false)
        holder.mDescriptionTextView?.setText(items[position].description)
        // Visibility is set in both branches since a recycled view may arrive hidden or shown.
        if (items[position].description == "") {
            holder.mDescriptionTextView?.visibility = View.GONE
        } else {
            holder.mDescriptionTextView?.visibility = View.VISIBLE
        }
        // Separators have no checkbox view, so in effect only checkbox rows show a box, ticked
        // from isChecked.
        if(type == TYPE_ITEM) {
            holder.mCheckBox?.visibility = View.GONE
        } else {
            holder.mCheckBox?.visibility = View.VISIBLE
            holder.mCheckBox?.isChecked = items[position].isChecked
        }
        return myView!!
    }

}
