/*
 * Bundles the objects built during init and calls the init API. MediationLoader holds an optional
 * context, the background job and a scope on the IO dispatcher. Because the scope uses a
 * SupervisorJob, one failing child does not cancel the others. MediationInitCoroutine sends a GET
 * to /init with the URL-encoded app key and SDK version. On a 2xx reply it caches the response
 * body and the fetch time in shared preferences.
 */
package droom.daro.mediation.sdk.loader

import android.app.Application
import android.content.Context
import android.net.Uri
import droom.daro.DaroCoreSDK
import droom.daro.mediation.sdk.log.DaroLogger
import droom.daro.mediation.sdk.mediation.MediationManager
import droom.daro.sdk.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.*

class MediationLoader(val application: Application, val manager: MediationManager) {
    var context: Context? = null
    var job: Job? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}

class CoreSdk(val application: Application, val manager: MediationManager, val loader: MediationLoader)

object CoreSdkBuilder {
    fun build(application: Application, manager: MediationManager, loader: MediationLoader) = CoreSdk(application, manager, loader)
}

internal class MediationInitCoroutine(private val loader: MediationLoader, private val application: Application) {
    suspend operator fun invoke() {
        try {
            // Uri.encode percent-encodes each value, so the key "app key" is sent as app%20key.
            val connection = URL(DaroCoreSDK.settings.apiUrl + "/init?appKey=" + Uri.encode(DaroCoreSDK.appKey) + "&sdkVersion=" + Uri.encode(BuildConfig.SDK_VERSION))
                .openConnection() as HttpURLConnection
            if (connection.responseCode / 100 != 2) error("HTTP ${connection.responseCode}")
            (loader.context ?: application).getSharedPreferences("daro_init_cache", Context.MODE_PRIVATE).edit().putString("response", connection.inputStream.reader().readText())
                .putLong("fetchedAt", System.currentTimeMillis()).apply()
        } catch (e: Exception) {
            // Every failure, whether from HTTP or the network, is only logged, so the previously
            // cached response stays in place.
            DaroLogger.log("DARO SDK", "[Daro-init] init API failed: $e")
        }
    }
}
