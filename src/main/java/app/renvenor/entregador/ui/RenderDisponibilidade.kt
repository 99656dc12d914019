/*
 * Sends the new availability flag for the loaded courier's id to the API.
 */
package app.renvenor.entregador.ui

class RenderDisponibilidade(private val activity: MainActivity, private val q: MainActivity.Quad, private val novo: Boolean) {
    suspend fun run() { activity.api.definirDisponibilidade(q.ent.id, novo) }
}
