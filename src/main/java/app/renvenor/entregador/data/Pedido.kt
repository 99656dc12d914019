package app.renvenor.entregador.data

import org.json.JSONObject

/** A text field of an API row: "" when it is missing or JSON null. */
internal fun JSONObject.texto(campo: String) = if (isNull(campo)) "" else optString(campo)

data class Pedido(
    val id: Long,
    val codigo: String,
    val nome: String,
    val telefone: String,
    val rua: String,
    val unidade: String,
    val bairro: String,
    val cidade: String,
    val complemento: String,
    val observacao: String,
    val total: Double,
    val formaPagamento: String,
    val valorTaxa: Double,
    val status: String,
    val pagamentoStatus: String?,
    val uf: String = "",                  // UF do destino
    val clienteLat: Double? = null,       // coordenada do cliente, quando a API a entregou
    val clienteLng: Double? = null
) {
    /**
     * O ponto para onde mandar a rota: rua e número, bairro, CEP da loja e
     * cidade/UF, usando cidade e UF da loja quando o pedido não as traz.
     * Se nada disso vier, usa a coordenada do cliente.
     * O número da unidade só entra se não for "0" nem vazio.
     */
    val destinoRota: String get() = destinoRota(null)

    fun destinoRota(loja: Loja?): String {
        // A blank unit or a unit of "0" is left out of the route address.
        val numero      = unidade.takeIf { it.isNotBlank() && it != "0" }.orEmpty()
        val cidadeFinal = cidade.ifBlank { loja?.cidade.orEmpty() }
        val ufFinal     = uf.ifBlank { loja?.uf.orEmpty() }
        val linha       = listOf(rua, numero).filter { it.isNotBlank() }.joinToString(", ")
        val loc         = listOf(cidadeFinal, ufFinal).filter { it.isNotBlank() }.joinToString(" - ")
        // Coordinates are used only when every address part is blank. The store CEP is added
        // whenever a store is given.
        return Rota.alvo(clienteLat, clienteLng,
            listOf(linha, bairro, loja?.cep.orEmpty(), loc))
    }

    /** Endereço curto da entrega. */
    val endereco: String
        get() {
            // The unit is shown as given, even when it is "0" or blank.
            val trechoComplemento = if (complemento.isNotBlank()) " · $complemento" else ""
            val trechoCidade = if (cidade.isNotBlank()) ", $cidade" else ""
            return "$rua, $unidade$trechoComplemento — $bairro$trechoCidade"
        }

    /**
     * A negative or NaN fee counts as 0.0, because NaN > 0 is false.
     */
    val ganho: Double get() = if (valorTaxa > 0) valorTaxa else 0.0

    /**
     * Total minus the fee, rounded to cents and floored at zero: total 52.30 and fee 7.00 give
     * 45.30, and a fee above the total gives 0.0. A missing total reads as NaN and gives 0.0.
     */
    val repasseRestaurante: Double
        get() = (if (total.isFinite())
                    (Math.rint((total - ganho) * 100) / 100).coerceAtLeast(0.0) else 0.0)

    /**
     * Matching ignores case. A null status counts as unpaid.
     */
    val jaPago: Boolean
        get() = listOf("pago", "aprovado", "approved", "paid", "confirmado")
            .contains((pagamentoStatus ?: "").lowercase())

    companion object {
        // Missing or JSON null text fields become "", and missing numbers become NaN, or 0 for id.
        // The payment status is null when it is absent or JSON null.
        fun fromJson(o: JSONObject) = Pedido(
            id = o.optLong("id"),
            codigo = o.texto("codigo_pedido"),
            nome = o.texto("nome"),
            telefone = o.texto("telefone"),
            rua = o.texto("rua"),
            unidade = o.texto("unidade"),
            bairro = o.texto("bairro"),
            cidade = o.texto("cidade"),
            complemento = o.texto("complemento"),
            observacao = o.texto("observacao"),
            total = o.optDouble("total"),
            formaPagamento = o.texto("forma_pagamento"),
            valorTaxa = o.optDouble("valor_taxa"),
            status = o.texto("status"),
            pagamentoStatus = if (o.isNull("pagamento_status")) null else o.optString("pagamento_status"),
            uf = o.texto("uf"),
            clienteLat = Rota.coord(o, "cliente_lat"),
            clienteLng = Rota.coord(o, "cliente_lng")
        )
        const val BUSCANDO = "Entregador a Caminho"
        const val SAIU = "Saiu para Entrega"
        const val EM_ROTA = "Em Rota de Entrega"
        const val FINALIZADO = "Finalizado"
    }
}
