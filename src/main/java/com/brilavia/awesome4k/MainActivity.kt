/*
 * Keeps the home screen's settings summary hidden behind a progress view until a download
 * finishes, then lists each downloaded category as a card. onCreate hides the summary views and
 * calls FileDownloaderService.downloadFile(). The result arrives as a DownloadComplete event on
 * the default EventBus, and the activity is subscribed only between onResume and onPause. The
 * completion handler shows the views once, saves the category count to shared preferences,
 * rebuilds listItems and passes it to a CategoryAdapter. setupUI reads that saved count back to
 * decide whether the chosen categories cover every category.
 */
package com.brilavia.awesome4k

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.events.DownloadStarted
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.category_card.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)

        current_settings_title.visibility = View.GONE
        current_settings_title.text = getString(R.string.app_settings_desc, getString(R.string.app_name))
        current_settings?.text = getString(R.string.current_settings_heading)
        current_settings?.visibility = View.GONE
        screensaver_cat.visibility = View.GONE
        show_date_time.visibility = View.GONE
        FileDownloaderService.downloadFile()
    }

    /**
     * Set by the first DownloadComplete that shows the views and attaches the settings click
     * listener, so later events only refresh the list.
     */
    var isSetup = false

    override fun onPause() {
        super.onPause()
        // Registration is paired with onResume. Events posted while the activity is paused are not
        // delivered here, but for the last DownloadComplete, kept sticky until onResume.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        setupUI()
    }

    /**
     * After the first load the adapter holds this same ArrayList instance, so clearing and
     * refilling it here changes the adapter's data before the posted notifyDataSetChanged call.
     */
    var listItems: ArrayList<DisplayItem> = arrayListOf()

    @Subscribe
    fun onDownloadStart(event: DownloadStarted) {
        Log.e(TAG, "Download started")
    }

    @Subscribe(sticky = true)
    fun onDownloadCompleted(event: DownloadComplete) {
        Log.e(TAG, "Download complete")
        // Removing the sticky copy stops the next register in onResume from delivering the same
        // result again and rebuilding the list.
        EventBus.getDefault().removeStickyEvent(event)
        // A default @Subscribe method runs on whatever thread posted the event, so view changes
        // are moved onto the main thread here.
        runOnUiThread {
            if (!isSetup) {
                isSetup = true
                settings.visibility = View.VISIBLE
                current_settings_title.visibility = View.VISIBLE
                current_settings?.visibility = View.VISIBLE
                screensaver_cat.visibility = View.VISIBLE
                show_date_time.visibility = View.VISIBLE
                progress.visibility = View.GONE
                settings.setOnClickListener {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                }
            }
            event.list?.let { list ->
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("TOTAL_ITEMS", list.size).apply()
                listItems.clear()
                // Each entry becomes one card: the first item's URL is the thumbnail and the list
                // size is the count, so a category with 30 items gives DisplayItem(category,
                // items[0].url, 30).
                list.forEach { (category, items) -> listItems.add(DisplayItem(category, items[0].url, items.size)) }
                loadList()
            }
        }

    }

    private fun setupUI() {
        // Handler() binds to the looper of the thread calling it, which is the main thread from
        // onResume. The 500 ms delayed block checks isFinishing so an activity that is closing is
        // not updated.
        val handler = Handler()
        handler.postDelayed({
            if (!isFinishing) {
                settings?.requestFocus()
                var prefs = PreferenceManager.getDefaultSharedPreferences(this)
                var set = prefs.getStringSet(getString(R.string.key_scroll_category), HashSet<String>())
                val strPrefSetting = StringBuilder()
                // Before any download the count defaults to 0, so an empty saved set matches it
                // and shows the all-categories text.
                val count = prefs.getInt("TOTAL_ITEMS", 0)
                if (set != null && set.size == count) {
                    strPrefSetting.append(getString(R.string.all_categories))
                } else {
                    // With {"A","B"} chosen out of 5, the builder becomes "A, B, " and the two
                    // deleteCharAt calls strip the trailing ", " to give "A, B".
                    set?.forEach {
                        strPrefSetting.append(it).append(", ")
                    }
                    // An empty set with a nonzero count falls through to here and also shows the
                    // all-categories text.
                    if (strPrefSetting.isEmpty()) {
                        strPrefSetting.append(getString(R.string.all_categories))
                    } else {
                        strPrefSetting.deleteCharAt(strPrefSetting.length - 1)
                        strPrefSetting.deleteCharAt(strPrefSetting.length - 1)
                    }
                }


                val showClock = prefs.getBoolean(getString(R.string.key_show_time), true)

                screensaver_cat?.text = getString(R.string.screensaver_settings, strPrefSetting)
                show_date_time?.text = getString(R.string.screensaver_datetime, getString(if (showClock) R.string.yes else R.string.no))

            }
        }, 500)
    }

    class DisplayItem(var category: String, var url: String, var count: Int)

    private fun loadList() {
        val recyclerView: RecyclerView = category_list
        /**
         * Both branches post to the RecyclerView, so the adapter is set or updated after the
         * view's pending work. Only the first call creates the adapter.
         */
        if (recyclerView.adapter == null) recyclerView.post {
            // Initialize adapter
            val adapter = CategoryAdapter()
            adapter.setListItem(listItems)
            recyclerView.adapter = adapter
        } else {
            recyclerView.post {
                val adapter = recyclerView.adapter as CategoryAdapter
                adapter.setListItem(listItems)
            }
        }

    }
    /**
     * Keeps a reference to the list it is given. getItemCount is 0 until setListItem runs, so the
     * !! in onBindViewHolder is reached only after items is set.
     */
    class CategoryAdapter : RecyclerView.Adapter<CategoryViewHolder>() {
        var items: ArrayList<DisplayItem>? = null
        fun setListItem(newItems: ArrayList<DisplayItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.category_card, parent, false)
            return CategoryViewHolder(view)

        }

        override fun getItemCount(): Int = items?.size ?: 0

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val item = items!![position]
            holder.bindView(item)
        }

    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(item: DisplayItem) {
            // Passing the ImageView to Glide.with ties the load to that view. centerCrop fills the
            // card's image area.
            Glide.with(itemView.imageview).load(item.url).centerCrop().into(itemView.imageview)
            itemView.category_name.text = item.category
            itemView.category_count.text = itemView.context.getString(R.string.image_count_str, item.count)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The setup flag is written to the saved state on every save.
        outState.putBoolean("ISSETUP", isSetup)
    }
}
