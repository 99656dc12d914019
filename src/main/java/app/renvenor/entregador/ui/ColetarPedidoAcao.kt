package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Pedido

/** Atualiza o quad local: o pedido coletado passa para o status "Em Rota de Entrega". */
fun coletarPedidoAcao(activity: MainActivity, pedido: Pedido): () -> Unit = {
    activity.ultimoQuad?.let { q ->
        activity.aplicarQuad(q.copy(minhas = q.minhas.map { m ->
            if (m.id == pedido.id) m.copy(status = Pedido.EM_ROTA) else m
        }))
    }
}
