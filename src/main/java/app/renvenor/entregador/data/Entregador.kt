/*
 * Holds a courier's ids, name, vehicle, plate and availability flag.
 */
package app.renvenor.entregador.data

data class Entregador(
    val id: Long,
    val lojaId: Long,
    val nome: String,
    val veiculo: String,
    val placa: String,
    val disponivel: Boolean,
)
