/*
 * Holds one finished delivery: its code, neighborhood, fee and optional pickup and delivery
 * timestamps.
 */
package app.renvenor.entregador.data

data class EntregaFeita(
    val codigo: String,
    val bairro: String,
    val valorTaxa: Double,
    val coletadoEm: String?,
    val entregueEm: String?,
) {
        /**
         * A valorTaxa of -2.0 or 0.0 gives 0.0, while 8.5 stays 8.5.
         */
        val ganho: Double get() = if (valorTaxa > 0) valorTaxa else 0.0
}
