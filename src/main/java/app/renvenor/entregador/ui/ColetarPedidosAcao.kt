package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Entregador
import app.renvenor.entregador.data.Pedido

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Coleta cada pedido no servidor e, depois de cada um, atualiza o quad local na thread principal. */
fun coletarPedidosAcao(pedidos: List<Pedido>, activity: MainActivity, entregador: Entregador): suspend () -> Unit = {
    for (p in pedidos) {
        // Server call comes first. A throw here stops the loop, and pedidos already collected keep
        // their local update.
        activity.api.coletarPedido(p.id, entregador.id)
        withContext(Dispatchers.Main) { coletarPedidoAcao(activity, p)() }
    }
}
