/*
 * Defines what a mediation must provide and how the manager's routing policy is first set.
 * MediationInitBlock gives every name registered in DaroCoreSDK.mediations an equal weight of 1.0,
 * so registering a and b gives {a=1.0, b=1.0}. With no mediation registered, it logs that and sets
 * an empty policy.
 */
package droom.daro.mediation.sdk.mediation

import android.app.Application
import android.content.Context
import droom.daro.DaroCoreSDK
import droom.daro.SDKConfig
import droom.daro.core.routing.RoutingPolicy
import droom.daro.mediation.sdk.log.DaroLogger

interface Mediation {
    val name: String

    suspend fun initialize(application: Application, sdkConfig: SDKConfig)
}

interface MediationSource

class MediationManager(val context: Context) : MediationSource {
    var routingPolicy = RoutingPolicy(emptyMap())

    companion object {
        @Volatile var instance: MediationManager? = null
    }
}

internal class MediationInitBlock(private val manager: MediationManager) {
    operator fun invoke() {
        val names = DaroCoreSDK.mediations.keys
        if (names.isEmpty()) DaroLogger.log("DARO SDK", "[Daro-init] no mediation registered")
        manager.routingPolicy = RoutingPolicy(names.associateWith { 1.0 })
    }
}
