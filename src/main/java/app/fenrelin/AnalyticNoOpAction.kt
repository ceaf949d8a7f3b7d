/*
 * A no-argument callback that does nothing when invoked.
 */
package app.fenrelin

internal object AnalyticNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
