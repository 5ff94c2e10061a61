// Stand-in for Fabric, which no registry serves: it takes the kits and reports nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
    }
}
