package droom.daro.mediation.sdk.init

import android.app.Application
import droom.daro.DaroCoreSDK
import droom.daro.SDKConfig
import droom.daro.mediation.sdk.settings.SdkSettings

/**
 * Runs the core SDK initialization with the given settings, application, app key and config.
 */
internal class CoreInitCoroutine(
    val settings: SdkSettings,
    val application: Application,
    val appKey: String,
    val sdkConfig: SDKConfig,
) {
    /**
     * Returns only after DaroCoreSDK.initialize returns; any exception it throws reaches the
     * caller.
     */
    suspend operator fun invoke() {
        DaroCoreSDK.initialize(
            settings,
            application,
            appKey,
            sdkConfig,
        )
    }
}
