package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Entregador
import app.renvenor.entregador.data.Pedido

/** Fábrica da ação de aceitar uma corrida: só chama o servidor. */
fun aceitarCorridaAcao(
    activity: MainActivity,
    pedido: Pedido,
    entregador: Entregador
): suspend () -> Unit = {
    activity.api.aceitarCorrida(pedido.id, entregador.id)
}
