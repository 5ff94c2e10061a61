// Stand-in for the Crashlytics kit, which no registry serves: it reports no crash.
package com.crashlytics.android

class Crashlytics
