// Host part: the VirusTotal key that the app reads from R.string.virustotal_api_key, which ships
// empty. The host can't rebuild the app's resources per run, so a run or test sets [key] and this
// shadow answers it for that one string as if secrets.xml held it; every other string is the app's.
package com.quabelix.host

import android.content.res.Resources
import com.quabelix.app.R
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.annotation.RealObject

@Implements(Resources::class)
class VirusTotalKey : ShadowResources() {
    @RealObject
    private lateinit var realResources: Resources

    @Implementation
    fun getString(id: Int): String =
        key.takeIf { id == R.string.virustotal_api_key } ?: reflector(ResourcesReflector::class.java, realResources).getString(id)

    @ForType(Resources::class)
    interface ResourcesReflector {
        @Direct
        fun getString(id: Int): String
    }

    companion object {
        @JvmStatic
        var key: String? = null
    }
}
