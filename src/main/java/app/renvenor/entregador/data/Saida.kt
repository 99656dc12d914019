/*
 * Groups numbered EntregaFeita items; total sums their ganho values.
 */
package app.renvenor.entregador.data

data class Saida(val numero: Int, val itens: List<EntregaFeita>) {
    val total get() = itens.sumOf { it.ganho }
}
