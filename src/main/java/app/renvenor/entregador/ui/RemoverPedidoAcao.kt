package app.renvenor.entregador.ui

import android.widget.Toast

import app.renvenor.entregador.data.Pedido

/** Tira o pedido da lista local, avisa o próximo pedido da fila e liga ou desliga
 *  o serviço de localização conforme ainda haja pedidos. */
fun removerPedidoAcao(activity: MainActivity, pedido: Pedido): () -> Unit = {
    activity.chegouCliente.remove(pedido.id); activity.camposCodigo.remove(pedido.id)
    activity.ultimoQuad?.let { q ->
        val nova = q.minhas.filterNot { it.id == pedido.id }
        activity.aplicarQuad(q.copy(minhas = nova))
        // avisa o próximo pedido da fila, se houver
        nova.firstOrNull()?.let { proximo ->
            Toast.makeText(activity, "Agora vá para ${proximo.nome} — ${proximo.bairro}", Toast.LENGTH_LONG).show()
        }
        // This runs only when ultimoQuad exists, so with no quad the service is left unchanged. An
        // empty list turns it off.
        activity.controlarServicoLocalizacao(nova.isNotEmpty())
    }
}
