/*
 * Registers the push token on the IO dispatcher and stores in pushRegistrado whether it succeeded.
 */
package app.renvenor.entregador.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegistrarPushTask(
    private val activity: MainActivity,
    private val token: String?,
) {
    suspend fun run() {
        val ok = withContext(Dispatchers.IO) {
            // A null token throws here, so it records false.
            runCatching { activity.api.registrarPush(token!!) }.isSuccess
        }
        activity.pushRegistrado = ok
    }
}
