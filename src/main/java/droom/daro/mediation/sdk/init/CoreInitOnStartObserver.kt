/*
 * Defers core SDK initialization until a lifecycle start event. onStart launches a
 * CoreInitDeferredCoroutine on the IO dispatcher and then unregisters the observer from the
 * process lifecycle.
 */
package droom.daro.mediation.sdk.init

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import droom.daro.SDKConfig
import droom.daro.mediation.sdk.settings.SdkSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CoreInitOnStartObserver(
    val settings: SdkSettings,
    val application: Application,
    val appKey: String,
    val sdkConfig: SDKConfig,
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // The scope is created here and not kept, so nothing in this class can cancel the launched
        // initialization.
        CoroutineScope(Dispatchers.IO).launch {
            CoreInitDeferredCoroutine(
                settings = settings,
                application = application,
                appKey = appKey,
                sdkConfig = sdkConfig,
            )()
        }
        // Removal happens right after the launch, not after initialization completes, and it only
        // detaches the observer if it was registered on ProcessLifecycleOwner's lifecycle.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }
}
