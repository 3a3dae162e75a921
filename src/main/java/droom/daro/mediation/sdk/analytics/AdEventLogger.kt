/*
 * Records ad events in the local log and uploads them periodically. log inserts a row only when
 * logging is enabled and a DAO is set. AdEventFlushCoroutine wakes every 30 seconds and reads all
 * pending rows on the IO dispatcher. It POSTs them to the events endpoint as one JSON array and
 * deletes them only after a 2xx reply, so a failed upload is retried on the next round.
 */
package droom.daro.mediation.sdk.analytics

import android.app.Application
import android.content.ContentValues
import droom.daro.DaroCoreSDK
import droom.daro.core.data.database.AdEventLogDao
import droom.daro.mediation.sdk.log.DaroLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.*
import org.json.JSONArray
import org.json.JSONObject

object AdEventLogger {
    var platformName: String? = null
    var application: Application? = null
    var adEventLogDao: AdEventLogDao? = null
    var enabled = false

    fun log(eventName: String) {
        if (enabled) adEventLogDao?.insert(ContentValues().apply {
            put("event", eventName)
            put("platform", platformName)
            put("package", application?.packageName)
            put("time", System.currentTimeMillis())
        })
    }
}

internal const val FLUSH_INTERVAL_MS = 30_000L

internal class AdEventFlushCoroutine {
    suspend operator fun invoke() {
        // The loop never ends by itself; it stops only when the coroutine is cancelled during
        // delay.
        while (true) {
            delay(FLUSH_INTERVAL_MS)
            withContext(Dispatchers.IO) { flush() }
        }
    }

    private fun flush() {
        try {
            val dao = AdEventLogger.adEventLogDao ?: return
            val events = dao.pending().ifEmpty { return }
            val connection = URL(DaroCoreSDK.settings.apiUrl + "/events").openConnection() as HttpURLConnection
            // Enabling output makes HttpURLConnection send a POST.
            connection.doOutput = true
            connection.outputStream.use { it.write(JSONArray(events.map(::JSONObject)).toString().toByteArray()) }
            // Integer division keeps only the status class: 204 gives 2 and passes, while 302
            // gives 3 and throws, which leaves the rows in place for the next round.
            if (connection.responseCode / 100 != 2) error("HTTP ${connection.responseCode}")
            dao.deleteUpTo(events.last()["id"])
        } catch (e: Exception) {
            DaroLogger.log("DARO SDK", "[Daro-events] upload failed: $e")
        }
    }
}

object InitMetrics {
    var sdkInitDurationMs: Long? = null
}
