/*
 * Shows the app's settings screen once the wallpaper feed is available. onCreate asks the download
 * thread for the feed. While the activity is resumed it listens on the default EventBus, and the
 * sticky DownloadComplete result stores the feed's category names in the companion before the root
 * SettingsFragment is added once. That fragment fills its category choices from those names and
 * its interval choices from the application's ModuleSettings. Nested preference screens open on a
 * back stack through onPreferenceStartFragment, and the title follows the open screen and is kept
 * across recreation.
 */
package com.brilavia.awesome4k

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.brilavia.common.ApplicationInterface
import com.brilavia.common.FileDownloaderService
import com.brilavia.common.events.DownloadComplete
import com.brilavia.common.model.ModuleSettings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    companion object {
        /**
         * Set by onDownloadCompleted before the fragment is added. A fragment restored after the
         * process was killed reads it empty, until the feed arrives and replaces that fragment.
         */
        var categories: Array<String> = arrayOf()
    }

    private var isSetupComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // Needs FileDownloaderService.setHandler to have been called and the download thread's
        // looper to be ready; otherwise this call throws.
        FileDownloaderService.downloadFile()

        if (savedInstanceState != null) {
            // Restores the title of the nested screen that was open, since
            // onPreferenceStartFragment sets the title from the clicked preference.
            title = savedInstanceState.getCharSequence("settingsActivityTitle")
        }
        // add support for back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Because registration happens here, a sticky DownloadComplete posted while the activity
        // was paused is delivered on registration.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("settingsActivityTitle", title)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupView() {
        // Keeps the root fragment from being added twice when several DownloadComplete events
        // arrive, such as the cached and the fresh feed that one DOWNLOAD_AND_PARSE produces.
        if (isSetupComplete) {
            return
        }

        isSetupComplete = true

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()

        supportFragmentManager.addOnBackStackChangedListener {
            // Back at the root screen, the title returns to the settings title.
            if (supportFragmentManager.backStackEntryCount == 0) {
                setTitle(R.string.pref_title_settings)
            }
        }
    }

    @Subscribe(sticky = true)
    fun onDownloadCompleted(event: DownloadComplete) {
        Log.e("MainActivity", "Download complete")
        // Removing the sticky event stops it from being delivered again at the next registration.
        EventBus.getDefault().removeStickyEvent(event)
        val list = event.list
        // A null list, from a failed download with no parsable file, leaves the screen empty until
        // a later event brings a feed.
        if (list != null) {
            categories = list.keys.toTypedArray()
            // The event can arrive on the download thread that posted it, so the fragment
            // transaction is moved to the main thread.
            runOnUiThread {
                setupView()
            }
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        // Builds the fragment named by the clicked preference, passes the preference's extras as
        // arguments and links it back to the calling fragment.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
                classLoader,
                pref.fragment).apply {
            arguments = args
            setTargetFragment(caller, 0)
        }
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit()
        title = pref.title
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.app_settings, rootKey)

            val settings: ModuleSettings = (activity!!.application as ApplicationInterface).moduleSettings

            val multiCategoryPref = findPreference<MultiSelectListPreference>(
                    getString(R.string.key_scroll_category))

            multiCategoryPref?.apply {
                entryValues = categories
                // Labels are the category names with the first letter in upper case, so "nature"
                // shows as "Nature" while the stored value stays "nature".
                entries = categories.map { it.capitalize() }.toTypedArray()

                // When no category is selected, every category becomes selected.
                if (values.isEmpty()) {
                    entryValues.forEach { values.add(it.toString()) }
                }

            }

            val intervalPref = findPreference<ListPreference>(getString(R.string.key_scroll_time))
            intervalPref?.apply {
                entries = settings.timeOutOptions
                entryValues = settings.timeOutValues
                setDefaultValue(settings.defaultTimeOut.toString())
                // The module default is set only while no interval has been chosen.
                if (value == null) value = settings.defaultTimeOut.toString()
                // The interval choice is hidden in quiz mode.
                isVisible = !settings.isQuizMode
            }
        }
    }
}
