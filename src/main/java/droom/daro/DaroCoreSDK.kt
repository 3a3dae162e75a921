/*
 * Holds the SDK's process-wide state and entry points: the registered mediations by name, the init
 * flag, the built core SDK, the routing policy source, the settings and the app key. Callers
 * either await init directly or call initOnStart, which adds an observer to the process lifecycle.
 * initialize stores the settings and app key, then runs SdkInitCoroutine and copies its success
 * result into isInitialized. initializeMediations initializes the given mediations in order and
 * marks each one ready in MediationReadiness.
 */
package droom.daro

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import droom.daro.core.routing.*
import droom.daro.mediation.sdk.init.*
import droom.daro.mediation.sdk.loader.CoreSdk
import droom.daro.mediation.sdk.mediation.Mediation
import droom.daro.mediation.sdk.settings.SdkSettings
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

object DaroCoreSDK {
    val mediations = ConcurrentHashMap<String, Mediation>()
    @Volatile var isInitialized = false
        private set
    var coreSdk: CoreSdk? = null
    var routingPolicySource: RoutingPolicySource? = null
    internal lateinit var settings: SdkSettings
    internal lateinit var appKey: String

    suspend fun init(application: Application, appKey: String, settings: SdkSettings, sdkConfig: SDKConfig) =
        CoreInitCoroutine(settings, application, appKey, sdkConfig)()

    fun initOnStart(application: Application, appKey: String, settings: SdkSettings, sdkConfig: SDKConfig) =
        ProcessLifecycleOwner.get().lifecycle.addObserver(CoreInitOnStartObserver(settings, application, appKey, sdkConfig))

    internal suspend fun initialize(settings: SdkSettings, application: Application, appKey: String, sdkConfig: SDKConfig) {
        // Set first because MediationInitCoroutine and AdEventFlushCoroutine read settings and
        // appKey, and reading a lateinit before it is assigned throws.
        this.settings = settings
        this.appKey = appKey
        // The coroutine reports success through this holder, which starts false, so isInitialized
        // stays false unless the coroutine sets it.
        val initSucceeded = Ref.BooleanRef()
        // Reset before the run so that a failed re-init leaves false: if SdkInitCoroutine throws,
        // the assignment below is skipped.
        isInitialized = false
        SdkInitCoroutine(application, settings, sdkConfig, initSucceeded)()
        isInitialized = initSucceeded.element
    }

    suspend fun initializeMediations(mediations: Collection<Mediation>, application: Application, sdkConfig: SDKConfig) {
        for (mediation in mediations) {
            mediation.initialize(application, sdkConfig)
            // A mediation is marked only after its initialize returns, so one that throws stops
            // the loop and leaves itself and every later mediation unmarked.
            MediationReadiness.markReady(mediation.name)
        }
    }
}
