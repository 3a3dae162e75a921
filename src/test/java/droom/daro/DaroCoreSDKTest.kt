/*
 * Robolectric tests that run the full init against a local API server stub. They check mediation
 * init, routing weights, the init flag, the event log and its upload, and the init API cache.
 * DaroCoreSDK and AdEventLogger hold shared state, so the init helper registers the mediations,
 * awaits init, clears the registry even when init fails, and joins the loader's job before a test
 * asserts anything.
 */
package droom.daro

import android.app.Application
import androidx.lifecycle.*
import droom.daro.core.routing.MediationReadiness
import droom.daro.mediation.sdk.analytics.*
import droom.daro.mediation.sdk.mediation.Mediation
import droom.daro.mediation.sdk.settings.SdkSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import stubs.ApiServerStub

val server = ApiServerStub()
/**
 * The URL of a server that is already stopped, so every request to it fails to connect.
 */
val stopped = ApiServerStub().apply { stop() }.url
val config = SDKConfig()

class TestMediation(override val name: String, val failure: Exception? = null) : Mediation {
    val inits = mutableListOf<Any>()
    override suspend fun initialize(application: Application, sdkConfig: SDKConfig) {
        failure?.let { throw it }
        inits += application to sdkConfig
    }
}

@RunWith(RobolectricTestRunner::class)
class DaroCoreSDKTest {
    val app = RuntimeEnvironment.getApplication()
    val dao get() = AdEventLogger.adEventLogDao!!
    val policy get() = DaroCoreSDK.routingPolicySource!!.currentPolicy().weights

    fun init(vararg mediations: Mediation, url: String = server.url) = runBlocking {
        mediations.associateByTo(DaroCoreSDK.mediations) { it.name }
        try {
            DaroCoreSDK.init(app, "app key", SdkSettings("test", url), config)
        } finally {
            DaroCoreSDK.mediations.clear()
        }
        // Waits for the background work that init started, so its effects are visible to the
        // assertions.
        DaroCoreSDK.coreSdk!!.loader.job!!.join()
    }

    fun idleAndAwait(condition: () -> Boolean) {
        // Runs the main-looper tasks that fall due within one flush interval.
        ShadowLooper.idleMainLooper(FLUSH_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Polls up to 500 times at 20 ms intervals, about ten seconds in all, for work running on
        // other threads.
        for (i in 1..500) if (!condition()) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test fun awaitedInit() {
        val a = TestMediation("a")
        init(a, TestMediation("b"))
        assertEquals(listOf(app to config), a.inits)
        assertTrue(DaroCoreSDK.isInitialized && InitMetrics.sdkInitDurationMs != null)
        assertEquals(mapOf("a" to 1.0, "b" to 1.0), policy)
    }

    @Test fun initOnStart() {
        // The example: what an app writes in Application.onCreate.
        val example = TestMediation("example")
        DaroCoreSDK.mediations["example"] = example
        DaroCoreSDK.initOnStart(app, "example-key", SdkSettings("example", server.url), config)
        // Under Robolectric the process lifecycle is a LifecycleRegistry, so the test can move it
        // to STARTED by hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        assertTrue(example.inits.isEmpty())
        lifecycle.currentState = Lifecycle.State.STARTED
        idleAndAwait { DaroCoreSDK.isInitialized && example.inits.size == 1 }
        // After init, no observer remains registered on the process lifecycle.
        assertEquals(0, lifecycle.observerCount)
    }

    @Test fun routingByReadiness() {
        init(TestMediation("a"), TestMediation("b"))
        // Removing b from the ready set removes it from the policy, so the weights come only from
        // ready mediations.
        MediationReadiness.ready.retainAll(listOf("a"))
        assertEquals(mapOf("a" to 1.0), policy)
    }

    @Test fun failingMediationStopsInit() {
        init()
        // The mediation's exception propagates out of init, and the flag goes back to false even
        // though the previous init succeeded.
        assertThrows(IllegalStateException::class.java) { init(TestMediation("bad", IllegalStateException())) }
        assertFalse(DaroCoreSDK.isInitialized)
    }

    @Test fun eventLog() {
        init()
        val rows = dao.pending()
        // subList(1, 4) skips the id and keeps event, platform (the settings' log name) and
        // package, in column order.
        assertEquals(listOf("client_sdk_init_start", "test", app.packageName), rows.last().values.toList().subList(1, 4))
        AdEventLogger.enabled = false
        AdEventLogger.log("disabled")
        assertEquals(rows, dao.pending())
    }

    @Test fun eventUpload() {
        init(url = stopped)
        // The upload to the stopped server fails and is logged, and the rows stay for a retry.
        idleAndAwait { ShadowLog.getLogsForTag("DARO SDK").any { "upload failed" in it.msg } }
        assertTrue(dao.pending().isNotEmpty())
        init()
        idleAndAwait { dao.pending().isEmpty() }
        assertTrue(server.events.any { "client_sdk_init_start" in it })
    }

    @Test fun initApiCache() {
        val cache = app.getSharedPreferences("daro_init_cache", Application.MODE_PRIVATE)
        init()
        val response = cache.getString("response", "")!!
        // The stub echoes the raw query, which shows that the app key was percent-encoded.
        assertTrue("appKey=app%20key&sdkVersion=2.0.0-beta01" in response)
        init(url = stopped)
        // A failed init call leaves the cached response unchanged.
        assertEquals(response, cache.getString("response", ""))
    }
}
