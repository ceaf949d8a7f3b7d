/*
 * A no-argument callback that does nothing when invoked.
 */
package app.fenrelin

internal object RefreshNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
