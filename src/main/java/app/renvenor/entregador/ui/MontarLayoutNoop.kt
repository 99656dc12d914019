/*
 * Singleton no-op function: invoking it does nothing and returns Unit.
 */
package app.renvenor.entregador.ui

object MontarLayoutNoop : () -> Unit {
    override fun invoke() { }
}
