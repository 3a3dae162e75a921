/*
 * Writes SDK log lines to Logcat at info level.
 */
package droom.daro.mediation.sdk.log

import android.util.Log

object DaroLogger {
    fun log(tag: String, message: String) = Log.i(tag, message)
}
