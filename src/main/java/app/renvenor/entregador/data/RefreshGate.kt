/*
 * Gates loads against edits: begin returns the generation, or null and marks a refresh pending
 * while busy; beginMutation bumps it, so finish rejects older loads.
 */
package app.renvenor.entregador.data

/** Evita que uma atualização concorra com uma mudança em andamento. */
class RefreshGate {
    private var generation = 0L
    private var loading = false
    private var mutating = false
    private var pending = false

    fun begin(): Long? = if (loading || mutating) { pending = true; null }
        else { loading = true; pending = false; generation }

    /**
     * False when a mutation started meanwhile, e.g. begin gave 3 and beginMutation made it 4.
     */
    fun finish(version: Long): Boolean {
        loading = false
        return version == generation && !mutating
    }

    fun beginMutation() { generation++; mutating = true; pending = true }
    fun endMutation() { mutating = false }
    fun needsRefresh(): Boolean = pending && !loading && !mutating
}
