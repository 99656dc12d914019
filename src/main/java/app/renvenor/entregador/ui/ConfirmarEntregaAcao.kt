package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Entregador
import app.renvenor.entregador.data.Pedido

/** Confirma a entrega no servidor enviando o código digitado. */
fun confirmarEntregaAcao(
    activity: MainActivity,
    pedido: Pedido,
    entregador: Entregador,
    codigo: String
): suspend () -> Unit = {
    activity.api.confirmarEntrega(pedido.id, entregador.id, codigo)
}
