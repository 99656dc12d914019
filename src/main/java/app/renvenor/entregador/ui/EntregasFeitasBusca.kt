package app.renvenor.entregador.ui

import app.renvenor.entregador.data.EntregaFeita
import app.renvenor.entregador.data.Entregador

/** Entregas já feitas por este entregador na sua loja. */
suspend fun entregasFeitasBusca(activity: MainActivity, entregador: Entregador): List<EntregaFeita> =
    activity.api.entregasFeitas(entregador.lojaId, entregador.id)
