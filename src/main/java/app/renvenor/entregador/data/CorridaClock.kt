package app.renvenor.entregador.data

/**
 * Relógio local da tela de corridas.
 *
 * Regras:
 *  • cada corrida nova recebe um prazo de 30 s a partir do PRIMEIRO instante
 *    em que foi vista;
 *  • consultas seguintes não resetam (os deadlines ficam no mapa);
 *  • ao zerar, mantém 0 por 4 s e só então reabre a janela com 30 s.
 */
class CorridaClock {
    private val deadlines = mutableMapOf<Long, Long>()

    fun restante(id: Long, agoraMs: Long): Int {
        // getOrPut fixes the deadline on first sight, and later calls never move it.
        val prazo = deadlines.getOrPut(id) { agoraMs + 30_000 }
        return when {
            // Rounds up: 29_001 ms left shows 30, and 1 ms shows 1.
            agoraMs < prazo -> ((prazo - agoraMs + 999) / 1000).coerceIn(0, 30).toInt()
            // From the deadline to 3_999 ms past it, this reports 0. At 4_000 ms a new 30 s window
            // starts.
            agoraMs < prazo + 4_000 -> 0   // congela expirada
            else -> { deadlines[id] = agoraMs + 30_000; 30 }   // reabre a janela
        }
    }
}
