/*
 * Removes the push token; skips when null and ignores API failures.
 */
package app.renvenor.entregador.ui

class RemoverPushTask(private val token: String?, private val activity: MainActivity) {
    suspend fun run() { val t = token ?: return; runCatching { activity.api.removerPush(t) } }
}
