package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Pedido

/** Avisa o servidor que o entregador chegou ao cliente do pedido. */
fun avisarChegadaAcao(activity: MainActivity, pedido: Pedido): suspend () -> Unit = {
    activity.api.avisarChegada(pedido.id)
}
