/*
 * Runs full SDK startup. It obtains the shared mediation manager, prepares mediation on the IO
 * dispatcher, installs the core SDK and a routing-policy source, and enables ad-event logging with
 * a flush coroutine. It then initializes the mediations held by DaroCoreSDK and times that step.
 * After setting initSucceeded, it starts the loader's init coroutine in the background without
 * waiting for it.
 */
package droom.daro.mediation.sdk.init

import android.app.Application
import droom.daro.DaroCoreSDK
import droom.daro.SDKConfig
import droom.daro.core.data.database.AdEventLogDatabase
import droom.daro.core.routing.MediationReadiness
import droom.daro.core.routing.RoutingPolicy
import droom.daro.core.routing.RoutingPolicySource
import droom.daro.mediation.sdk.log.DaroLogger
import droom.daro.mediation.sdk.loader.CoreSdkBuilder
import droom.daro.mediation.sdk.loader.MediationInitCoroutine
import droom.daro.mediation.sdk.loader.MediationLoader
import droom.daro.mediation.sdk.mediation.MediationInitBlock
import droom.daro.mediation.sdk.mediation.MediationManager
import droom.daro.mediation.sdk.mediation.MediationSource
import droom.daro.mediation.sdk.analytics.AdEventFlushCoroutine
import droom.daro.mediation.sdk.analytics.AdEventLogger
import droom.daro.mediation.sdk.analytics.InitMetrics
import droom.daro.mediation.sdk.settings.SdkSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SdkInitCoroutine(
    private val application: Application,
    val settings: SdkSettings,
    val sdkConfig: SDKConfig,
    val initSucceeded: Ref.BooleanRef,
) {
    companion object {
        /**
         * Routes everything to the only ready mediation when exactly one is ready;
         * otherwise returns the manager's own routing policy.
         */
        internal fun resolveRoutingPolicy(source: MediationSource): RoutingPolicy {
            // The cast throws ClassCastException for any MediationSource that is not a
            // MediationManager.
            val neutralPolicy = (source as MediationManager).routingPolicy
            val readyNetworks = MediationReadiness.readyMediations()
            // Example: with exactly one ready network, that network gets weight 1.0. With zero or
            // two ready networks, the manager's policy is returned unchanged.
            return if (readyNetworks.size == 1) {
                val name = readyNetworks.first()
                RoutingPolicy(mapOf(name to 1.0))
            } else {
                neutralPolicy
            }
        }
    }

    suspend operator fun invoke() {
        // The synchronized block checks instance again, so concurrent callers share one manager
        // built from the application context.
        val manager = MediationManager.instance ?: synchronized(MediationManager) {
            MediationManager.instance ?: MediationManager(application.applicationContext)
                .also { MediationManager.instance = it }
        }

        val loader = MediationLoader(application, manager)

        // 检查并准备 Mediation 环境
        withContext(Dispatchers.IO) {
            MediationInitBlock(manager)()
        }

        DaroCoreSDK.coreSdk = CoreSdkBuilder.build(application, manager, loader)

        // The lambda recomputes the policy whenever the source is queried, so it reflects
        // readiness at that moment rather than at init.
        DaroCoreSDK.routingPolicySource = RoutingPolicySource { resolveRoutingPolicy(manager) }

        AdEventLogger.platformName = settings.logName
        AdEventLogger.application = application
        AdEventLogger.adEventLogDao = AdEventLogDatabase.getInstance(application).adEventLogDao()
        AdEventLogger.enabled = true
        // The flush coroutine runs in a new main scope that is not stored, so it continues
        // independently of this call.
        kotlinx.coroutines.MainScope().launch {
            AdEventFlushCoroutine()()
        }
        AdEventLogger.log("client_sdk_init_start")

        // Initializes all registered mediations and records how long it took.
        val initStart = System.currentTimeMillis()
        DaroCoreSDK.initializeMediations(DaroCoreSDK.mediations.values, application, sdkConfig)
        // Only initializeMediations is timed. For example, a start of 1000 ms and an end of 1250
        // ms records 250.
        InitMetrics.sdkInitDurationMs = System.currentTimeMillis() - initStart

        DaroLogger.log("DARO SDK", "[Daro-init] SDK init SUCCESS — gated on mediation init complete (init API not awaited)")
        // Success is set before the init API runs, so that call's outcome never changes this flag.
        initSucceeded.element = true

        DaroLogger.log("DARO SDK", "[Daro-init] Triggering init API asynchronously (cache refresh only, not awaited)")
        loader.context = application.applicationContext
        // A null or finished job leads to a new launch, while an active job is left running.
        if (loader.job?.isActive != true) {
            loader.job = loader.scope.launch {
                MediationInitCoroutine(loader, application)()
            }
        }
    }
}
