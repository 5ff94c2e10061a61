package com.brilavia.common.events

import com.brilavia.common.model.ImageItem

/**
 * Posted when a download or parse ends: list maps each category to its images, and is null
 * when there is nothing to show.
 */
class DownloadComplete(val error: Boolean, val list: HashMap<String, ArrayList<ImageItem>>?)
