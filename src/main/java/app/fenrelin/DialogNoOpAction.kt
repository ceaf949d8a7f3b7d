/*
 * A no-argument callback that does nothing when invoked.
 */
package app.fenrelin

internal object DialogNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
