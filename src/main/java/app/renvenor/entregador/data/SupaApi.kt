/*
 * Talks to the store's Supabase project over blocking HttpURLConnection calls, all of which go
 * through chamar; it returns the body text or throws ApiException. Reads use linhas, which asks
 * PostgREST for whole rows under a filter string and maps them into the app's data types. Writes
 * use rpc, which posts named arguments to a database function and ignores its reply. Login and
 * refresh share sessao, which turns the auth reply into a Sessao. The bearer is picked again on
 * every call, so a renewed session token is used without rebuilding the client.
 */
package app.renvenor.entregador.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente do Supabase da loja: autenticação em /auth/v1 e tabelas em /rest/v1 (PostgREST).
 * Mudanças com regra passam por funções do banco (POST /rest/v1/rpc/<nome>).
 * Endereço e chave vêm das configurações `supabase.url` e `supabase.key`.
 * As chamadas bloqueiam: rode-as fora da thread principal.
 */
class SupaApi(private val token: () -> String?, private val ctx: Context?) {

    constructor(token: () -> String?) : this(token, null)

    /** Resposta de erro do servidor: o status HTTP e a mensagem do próprio servidor. */
    class ApiException(val status: Int, message: String) : Exception(message)

    companion object {
        val url: String get() = System.getProperty("supabase.url", "http://localhost:54321").trimEnd('/')
        val key: String get() = System.getProperty("supabase.key", "")
    }

    /**
     * The bearer is taken in this order: the token from Session.tokenValido when a context exists
     * and that call returns non-null, then the lambda's token, then the public key. Because of the
     * last fallback, a call made before sign-in, such as login, still sends a bearer.
     */
    private fun bearer(): String = ctx?.let { Session.tokenValido(it) } ?: token() ?: key

    /**
     * Makes one request and returns the raw text. Any status of 400 or above becomes ApiException.
     * Connection and timeout failures surface as IOException.
     */
    private fun chamar(metodo: String, caminho: String, corpo: JSONObject? = null): String {
        val con = URL(url + caminho).openConnection() as HttpURLConnection
        try {
            con.requestMethod = metodo
            con.connectTimeout = 15_000
            con.readTimeout = 20_000
            con.setRequestProperty("apikey", key)
            con.setRequestProperty("Authorization", "Bearer " + bearer())
            con.setRequestProperty("Accept", "application/json")
            if (corpo != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
            val status = con.responseCode
            // Error bodies come from errorStream and successful ones from inputStream. A missing
            // stream gives an empty string, which mensagem cannot parse, so the generic "Erro
            // <status>" text is used.
            val texto = (if (status >= 400) con.errorStream else con.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status >= 400) throw ApiException(status, mensagem(texto) ?: "Erro $status do servidor")
            return texto
        } finally {
            con.disconnect()
        }
    }

    /**
     * Returns the first non-blank value among msg, message, error_description and error, in that
     * order, or null when the body is not a JSON object. The isNull check is needed because
     * optString turns a JSON null into the text "null".
     */
    private fun mensagem(texto: String): String? = runCatching {
        val o = JSONObject(texto)
        listOf("msg", "message", "error_description", "error")
            .firstNotNullOfOrNull { c -> o.optString(c).takeIf { it.isNotBlank() && !o.isNull(c) } }
    }.getOrNull()

    private fun enc(v: Any) = URLEncoder.encode(v.toString(), "UTF-8")

    private fun linhas(tabela: String, filtros: String): List<JSONObject> {
        // select=* asks for every column, and the filters are PostgREST operators such as eq.,
        // neq. and is.null joined by '&'. An empty array gives an empty list.
        val a = JSONArray(chamar("GET", "/rest/v1/$tabela?select=*&$filtros"))
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun rpc(funcao: String, vararg args: Pair<String, Any>) {
        // The vararg pairs become the JSON object of named parameters. The reply is discarded, so
        // callers learn only success or an exception.
        chamar("POST", "/rest/v1/rpc/$funcao", JSONObject(args.toMap()))
    }

    private fun sessao(grant: String, corpo: JSONObject, email: String): Sessao {
        // grant_type picks the flow: password for login, refresh_token for renewal. access_token
        // is required, and the e-mail falls back to the caller's when the reply's user has none.
        val o = JSONObject(chamar("POST", "/auth/v1/token?grant_type=$grant", corpo))
        return Sessao(
            token = o.getString("access_token"),
            email = o.optJSONObject("user")?.optString("email")?.ifBlank { null } ?: email,
            refresh = o.optString("refresh_token"),
            expires = o.optLong("expires_at", System.currentTimeMillis() / 1000 + o.optLong("expires_in")),
        )
    }

    @Throws(ApiException::class, IOException::class)
    fun login(email: String, senha: String): Sessao =
        sessao("password", JSONObject().put("email", email).put("password", senha), email)

    @Throws(ApiException::class, IOException::class)
    fun renovar(refresh: String, email: String): Sessao =
        sessao("refresh_token", JSONObject().put("refresh_token", refresh), email)

    /** Encerra no servidor a sessão do token em uso. */
    fun logout() {
        chamar("POST", "/auth/v1/logout")
    }

    fun entregadorAtual(): Entregador {
        // Makes two round trips: the token's user id from the auth endpoint, then the entregadores
        // row linked to it. A user without that row is refused with 403 and a message meant for
        // the screen.
        val usuario = JSONObject(chamar("GET", "/auth/v1/user")).getString("id")
        val o = linhas("entregadores", "user_id=eq.${enc(usuario)}").firstOrNull()
            ?: throw ApiException(403, "Este usuário não é um entregador cadastrado")
        return Entregador(
            id = o.getLong("id"),
            lojaId = o.getLong("loja_id"),
            nome = o.optString("nome"),
            veiculo = o.optString("veiculo"),
            placa = o.optString("placa"),
            disponivel = o.optBoolean("disponivel"),
        )
    }

    fun loja(lojaId: Long): Loja {
        val o = linhas("lojas", "id=eq.$lojaId").firstOrNull()
            ?: throw ApiException(404, "Loja não encontrada")
        return Loja(
            nome = o.optString("nome"),
            endereco = o.optString("endereco"),
            bairro = o.optString("bairro"),
            cidade = o.optString("cidade"),
            telefone = o.optString("telefone"),
            uf = o.optString("uf"),
            lat = Rota.coord(o, "lat"),
            lng = Rota.coord(o, "lng"),
            cep = o.optString("cep"),
        )
    }

    fun corridasDisponiveis(lojaId: Long): List<Pedido> =
        linhas("pedidos", "loja_id=eq.$lojaId&status=eq.${enc(Pedido.SAIU)}&entregador_id=is.null")
            .map(Pedido::fromJson)

    fun minhasEntregas(lojaId: Long, entregadorId: Long): List<Pedido> =
        linhas("pedidos", "loja_id=eq.$lojaId&entregador_id=eq.$entregadorId&status=neq.${enc(Pedido.FINALIZADO)}")
            .map(Pedido::fromJson)

    /**
     * Returns finished deliveries, newest first. Null timestamps stay null rather than the text
     * "null", so the panel's grouping and totals can skip them.
     */
    fun entregasFeitas(lojaId: Long, entregadorId: Long): List<EntregaFeita> =
        linhas("pedidos", "loja_id=eq.$lojaId&entregador_id=eq.$entregadorId" +
            "&status=eq.${enc(Pedido.FINALIZADO)}&order=entregue_em.desc").map { o ->
            EntregaFeita(
                codigo = o.texto("codigo_pedido"),
                bairro = o.texto("bairro"),
                valorTaxa = o.optDouble("valor_taxa"),
                coletadoEm = if (o.isNull("coletado_em")) null else o.optString("coletado_em"),
                entregueEm = if (o.isNull("entregue_em")) null else o.optString("entregue_em"),
            )
        }

    /**
     * Each mutation below is a database function. The rules on who may accept, collect or confirm
     * are enforced there, and a refusal arrives as ApiException.
     */
    fun aceitarCorrida(pedidoId: Long, entregadorId: Long) =
        rpc("aceitar_corrida", "p_pedido_id" to pedidoId, "p_entregador_id" to entregadorId)

    fun coletarPedido(pedidoId: Long, entregadorId: Long) =
        rpc("coletar_pedido", "p_pedido_id" to pedidoId, "p_entregador_id" to entregadorId)

    fun avisarChegada(pedidoId: Long) = rpc("avisar_chegada", "p_pedido_id" to pedidoId)

    fun confirmarEntrega(pedidoId: Long, entregadorId: Long, codigo: String) =
        rpc("confirmar_entrega", "p_pedido_id" to pedidoId, "p_entregador_id" to entregadorId, "p_codigo" to codigo)

    fun atualizarPosicao(pedidoId: Long, entregadorId: Long, lat: Double, lng: Double) =
        rpc("atualizar_posicao", "p_pedido_id" to pedidoId, "p_entregador_id" to entregadorId,
            "p_lat" to lat, "p_lng" to lng)

    fun registrarPush(token: String) = rpc("registrar_push", "p_token" to token)

    fun removerPush(token: String) = rpc("remover_push", "p_token" to token)

    fun definirDisponibilidade(entregadorId: Long, disponivel: Boolean) =
        rpc("definir_disponibilidade", "p_entregador_id" to entregadorId, "p_disponivel" to disponivel)
}
