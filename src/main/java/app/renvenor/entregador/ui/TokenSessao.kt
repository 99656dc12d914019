package app.renvenor.entregador.ui

import app.renvenor.entregador.data.Session

/** Devolve a função que lê o token da sessão salva; null quando não há sessão. */
fun tokenSessao(activity: MainActivity): () -> String? = { Session.ler(activity)?.token }
