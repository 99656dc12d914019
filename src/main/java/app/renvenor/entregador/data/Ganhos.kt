package app.renvenor.entregador.data

/** Resumo financeiro do entregador. */
data class Ganhos(
    val hoje: Double,
    val semana: Double,
    val mes: Double,
    val entregasHoje: Int,
    val entregasMes: Int,
)
