/*
 * Immutable snapshot of one stored session, rebuilt from the encrypted store on every read.
 */
package app.renvenor.entregador.data

/**
 * An expires of 0, the save default, always counts as expired, which triggers a refresh.
 */
data class Sessao(
    val token: String,
    val email: String,
    val refresh: String,
    val expires: Long, // epoch segundos
)
