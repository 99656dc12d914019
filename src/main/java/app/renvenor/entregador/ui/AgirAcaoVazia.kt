package app.renvenor.entregador.ui

/** Ação vazia: não faz nada. */
object AgirAcaoVazia : () -> Unit {
    /**
     * One shared instance passed wherever a () -> Unit must do nothing.
     */
    override fun invoke() {}
}
