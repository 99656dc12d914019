package app.renvenor.entregador.ui

/** Executa a ação sem deixar a exceção escapar: qualquer exceção vira um [Result] fracassado. */
suspend fun executarAcao(acao: suspend () -> Unit): Result<Unit> = runCatching { acao() }
