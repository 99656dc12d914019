package app.renvenor.entregador.ui

private class RemoverPushTask(private val token: String?, private val activity: MainActivity) {
    /**
     * Skipped when token is null; a failed removal is silently ignored.
     */
    suspend fun run() { if (token != null) runCatching { activity.api.removerPush(token) } }
}
