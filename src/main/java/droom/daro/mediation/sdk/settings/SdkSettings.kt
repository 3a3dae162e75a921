/*
 * Holds the log name and the API base URL that request paths are appended to.
 */
package droom.daro.mediation.sdk.settings

class SdkSettings(val logName: String, val apiUrl: String)
