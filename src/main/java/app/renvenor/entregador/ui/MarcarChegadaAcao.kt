package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Pedido

/** Marca localmente que o entregador chegou ao cliente do pedido e redesenha a tela
 *  com o último quad recebido. */
fun marcarChegadaAcao(activity: MainActivity, pedido: Pedido): () -> Unit = {
    activity.chegouCliente.add(pedido.id)
    activity.ultimoQuad?.let { activity.render(it) }
}
