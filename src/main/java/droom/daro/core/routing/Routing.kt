/*
 * Models routing weights per mediation name and a source that supplies the current policy. It also
 * keeps a thread-safe set of the mediation names that have been marked ready after initialization.
 */
package droom.daro.core.routing

import java.util.concurrent.ConcurrentHashMap

data class RoutingPolicy(val weights: Map<String, Double>)

fun interface RoutingPolicySource {
    fun currentPolicy(): RoutingPolicy
}

object MediationReadiness {
    internal val ready: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Returns a copy, so callers do not see later changes to the set.
     */
    fun readyMediations(): Set<String> = ready.toSet()

    fun markReady(name: String) = ready.add(name)
}
