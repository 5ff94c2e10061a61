/*
 * Provides a multi-select list preference whose row can act as a back button. When a row is bound
 * and its title text equals "Back", a click anywhere on that row calls the listener passed to
 * setBackListener. Rows with other titles are left as bound, and without a listener such a click
 * does nothing.
 */
package com.brilavia.common

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceViewHolder

class BackMultiSelectPreference @JvmOverloads constructor(context: Context,
                                                          attrs: AttributeSet,
                                                          defStyleAttr: Int = 0)
    : MultiSelectListPreference(context, attrs, defStyleAttr) {

    private var listener: onBackPressed? = null

    interface onBackPressed{
        fun onBackPressed()
    }

    fun setBackListener(backListener: onBackPressed) {
        listener = backListener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Binding without a holder does nothing.
        val itemView = holder?.itemView ?: return
        itemView.findViewById<TextView>(android.R.id.title)?.let {
            // The match is on the displayed title text, so it must read exactly "Back".
            if (it.text == "Back") {
                // the whole row acts as the back button
                itemView.setOnClickListener {
                    listener?.onBackPressed()
                }
            }
        }
    }
}
