// Host part: the device's package installer. Robolectric's own session reports success as soon as it
// is committed and carries no status; this one keeps the committed session's status receiver until
// the run or test says how the install ends, and then reports it as a device does.
package com.quabelix.host

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class HeldInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        synchronized(committed) { committed += statusReceiver }
    }

    companion object {
        private val committed = mutableListOf<IntentSender>()

        fun hasCommitted() = synchronized(committed) { committed.isNotEmpty() }

        /** Ends the oldest committed session with [status] (a PackageInstaller.STATUS_* value). */
        fun finish(status: Int, message: String? = null) {
            val receiver = synchronized(committed) { committed.removeAt(0) }
            val outcome = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            receiver.sendIntent(ApplicationProvider.getApplicationContext(), 0, outcome, null, null)
        }
    }
}
