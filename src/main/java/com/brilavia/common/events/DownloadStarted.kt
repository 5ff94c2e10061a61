/*
 * Posted when a download or parse of the feed begins.
 */
package com.brilavia.common.events

class DownloadStarted
