package app.renvenor.entregador.data

data class Loja(
    val nome: String,
    val endereco: String,
    val bairro: String,
    val cidade: String = "",
    val telefone: String = "",
    val uf: String = "",
    /** Coordenadas da loja, quando conhecidas. */
    val lat: Double? = null,
    val lng: Double? = null,
    val cep: String = "",
) {
    /**
     * Blank parts are skipped, so ("Rua A", "", "Centro") gives "Rua A, Centro".
     */
    val enderecoCompleto: String
        get() = listOf(endereco, bairro, cidade).filter { it.isNotBlank() }.joinToString(", ")

    /**
     * Destino da rota, montado por [Rota.alvo] a partir das coordenadas e do
     * endereço com CEP.
     */
    val destinoRota: String
        get() = Rota.alvo(lat, lng, listOf(
            endereco, bairro, cep,
            listOf(cidade, uf).filter { it.isNotBlank() }.joinToString(" - "),
        ))
}
