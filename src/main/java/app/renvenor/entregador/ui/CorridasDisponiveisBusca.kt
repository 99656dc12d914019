package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Entregador
import app.renvenor.entregador.data.Pedido

/** Corridas disponíveis na loja do entregador; lista vazia se ele não está disponível. */
suspend fun corridasDisponiveisBusca(activity: MainActivity, entregador: Entregador): List<Pedido> =
    if (entregador.disponivel) activity.api.corridasDisponiveis(entregador.lojaId) else emptyList()
