/*
 * Passed unchanged through init to each Mediation.initialize and carries no fields.
 */
package droom.daro

class SDKConfig
