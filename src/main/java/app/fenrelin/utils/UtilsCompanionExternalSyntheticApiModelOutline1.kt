/*
 * Declares an empty internal class with no members, state or behavior.
 */
package app.fenrelin.utils

internal class UtilsCompanionExternalSyntheticApiModelOutline1
