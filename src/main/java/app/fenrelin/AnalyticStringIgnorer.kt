/*
 * A callback that takes one string, discards it, and does nothing.
 */
package app.fenrelin

internal object AnalyticStringIgnorer : (String) -> Unit {
    override fun invoke(param: String) {
    }
}
