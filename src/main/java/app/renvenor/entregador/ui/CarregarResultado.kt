package app.renvenor.entregador.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class CarregarResultado(private val activity: MainActivity) {
    /**
     * Any exception from these calls ends up as a failed Result rather than being thrown.
     */
    suspend fun run(): Result<MainActivity.Quad> = runCatching {
        // Must finish before the others, since they all need its lojaId or id.
        val ent = activity.api.entregadorAtual()
        // As 4 leituras finais sao independentes entre si (todas dependem apenas
        // de `ent`), entao rodam em paralelo e a espera vira so a da mais lenta.
        coroutineScope {
            val loja = async { activity.api.loja(ent.lojaId) }
            val disponiveis = async { corridasDisponiveisBusca(activity, ent) }
            val minhas = async { activity.api.minhasEntregas(ent.lojaId, ent.id) }
            val feitas = async { entregasFeitasBusca(activity, ent) }
            MainActivity.Quad(ent, loja.await(), disponiveis.await(), minhas.await(), feitas.await())
        }
    }
}
