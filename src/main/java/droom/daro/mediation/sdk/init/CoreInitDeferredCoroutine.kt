/*
 * Wraps a single call to DaroCoreSDK.initialize with the settings, application, app key and config
 * captured at construction; it runs when the instance is invoked from a coroutine.
 */
package droom.daro.mediation.sdk.init

import android.app.Application
import droom.daro.DaroCoreSDK
import droom.daro.SDKConfig
import droom.daro.mediation.sdk.settings.SdkSettings

internal class CoreInitDeferredCoroutine(
    val settings: SdkSettings,
    val application: Application,
    val appKey: String,
    val sdkConfig: SDKConfig,
) {
    suspend operator fun invoke() {
        DaroCoreSDK.initialize(
            settings,
            application,
            appKey,
            sdkConfig,
        )
    }
}
