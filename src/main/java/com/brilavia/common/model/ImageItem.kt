package com.brilavia.common.model

/**
 * One image of the feed.
 */
class ImageItem {
    var id: Int = 0
    var category: String = ""
    var url: String = ""
    var quizText: String = ""
}
