package app.renvenor.entregador.ui

/**
 * Invoking it does nothing; it fits wherever a () -> Unit is expected.
 */
private object MontarLayoutNoop : () -> Unit {
    override fun invoke() { }
}
