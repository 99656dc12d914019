// Stand-in for the store's Supabase backend, which can't be had here: a small HTTP server on a free
// port of this machine that answers the calls SupaApi makes, with Supabase's paths, headers and
// JSON. Sign-in (/auth/v1) and tables (/rest/v1, PostgREST filters) are kept in memory, loaded from
// a JSON data file (one array per table); the database functions under /rest/v1/rpc apply the
// store's rules. Tokens expire, and refresh tokens are good once.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub private constructor(dados: File, val key: String) {
    val tables: Map<String, MutableList<JSONObject>> = JSONObject(dados.readText()).let { o ->
        o.keys().asSequence().associateWith { t -> o.getJSONArray(t).let { a -> MutableList(a.length()) { a.getJSONObject(it) } } }
    }
    /** Seconds an access token lives; a test may shorten it. */
    var ttl = 3600L
    /** Access token -> (user id, expires at in epoch seconds). */
    val tokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshes = mutableMapOf<String, String>()
    /** Every request as "METHOD path", for checks that no call was made. */
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    companion object {
        /** Starts the stand-in on a free port and points SupaApi's settings at it. */
        fun start(dados: File = File("stubs/supabase-data.json"), key: String = "stub-anon-key"): SupabaseStub {
            val s = SupabaseStub(dados, key)
            s.server.createContext("/") { ex -> s.responder(ex) }
            s.server.start()
            System.setProperty("supabase.url", s.url)
            System.setProperty("supabase.key", key)
            return s
        }
    }

    fun stop() = server.stop(0)

    fun row(table: String, id: Any): JSONObject? = tables[table]?.firstOrNull { it.opt("id")?.toString() == id.toString() }

    private class Falha(val status: Int, val corpo: JSONObject) : Exception()

    private fun falha(status: Int, msg: String): Nothing = throw Falha(status, JSONObject().put("message", msg))

    private fun responder(ex: HttpExchange) {
        val (status, corpo) = try {
            synchronized(this) { 200 to tratar(ex) }
        } catch (f: Falha) {
            f.status to f.corpo.toString()
        }
        val bytes = corpo.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun agora() = System.currentTimeMillis() / 1000

    private fun usuarioDoToken(ex: HttpExchange): String? {
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (uid, expira) = tokens[t] ?: return null
        return uid.takeIf { expira > agora() }
    }

    private fun tratar(ex: HttpExchange): String {
        val caminho = ex.requestURI.path
        requests.add("${ex.requestMethod} $caminho")
        if (ex.requestHeaders.getFirst("apikey") != key) falha(401, "Invalid API key")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
        val texto = ex.requestBody.bufferedReader().readText()
        val corpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)
        if (caminho == "/auth/v1/token") return token(query.toMap()["grant_type"], corpo)
        val uid = usuarioDoToken(ex) ?: falha(401, "JWT expired or invalid")
        return when {
            caminho == "/auth/v1/user" -> JSONObject().put("id", uid)
                .put("email", row("usuarios", uid)?.optString("email")).toString()
            caminho == "/auth/v1/logout" -> {
                // Supabase access tokens are JWTs that stay valid until they expire, even after
                // sign-out. Here the token is deleted at once, so any later call with it gets a
                // 401.
                tokens.remove(ex.requestHeaders.getFirst("Authorization").removePrefix("Bearer ")); ""
            }
            caminho.startsWith("/rest/v1/rpc/") -> { funcao(caminho.removePrefix("/rest/v1/rpc/"), corpo, uid); "" }
            caminho.startsWith("/rest/v1/") && ex.requestMethod == "GET" -> selecionar(caminho.removePrefix("/rest/v1/"), query)
            else -> falha(404, "Not found: $caminho")
        }
    }

    private fun token(grant: String?, corpo: JSONObject): String {
        val uid = when (grant) {
            "password" -> tables.getValue("usuarios").firstOrNull {
                it.optString("email").equals(corpo.optString("email"), true) && it.optString("password") == corpo.optString("password")
            }?.getString("id") ?: throw Falha(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
            "refresh_token" -> refreshes.remove(corpo.optString("refresh_token"))
                ?: throw Falha(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid Refresh Token: Already Used"))
            else -> falha(400, "unsupported grant_type")
        }
        // Tokens here are random UUIDs rather than the JWTs Supabase issues, so they carry no
        // readable claims.
        val acesso = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[acesso] = uid to agora() + ttl
        refreshes[refresh] = uid
        return JSONObject().put("access_token", acesso).put("token_type", "bearer").put("expires_in", ttl)
            .put("expires_at", agora() + ttl).put("refresh_token", refresh)
            .put("user", JSONObject().put("id", uid).put("email", row("usuarios", uid)?.optString("email"))).toString()
    }

    /** GET /rest/v1/<table> with select=*, col=eq.v, neq.v, is.null and order=col.desc|asc. */
    private fun selecionar(tabela: String, query: List<Pair<String, String>>): String {
        var linhas: List<JSONObject> = tables[tabela] ?: falha(404, "relation \"$tabela\" does not exist")
        var ordem: String? = null
        for ((col, v) in query) when {
            // The column list is ignored and every column of each row is returned, whereas
            // PostgREST returns only the selected columns.
            col == "select" -> {}
            col == "order" -> ordem = v
            v.startsWith("eq.") -> linhas = linhas.filter { !it.isNull(col) && it.opt(col).toString() == v.removePrefix("eq.") }
            v.startsWith("neq.") -> linhas = linhas.filter { !it.isNull(col) && it.opt(col).toString() != v.removePrefix("neq.") }
            v == "is.null" -> linhas = linhas.filter { it.isNull(col) }
            else -> falha(400, "unsupported filter $col=$v")
        }
        ordem?.let { o ->
            val col = o.substringBefore('.')
            // Rows are sorted by each column's string form, so numbers compare as text (10 comes
            // before 9). PostgREST instead orders by the column's type.
            linhas = linhas.sortedBy { it.optString(col) }
            if (o.endsWith(".desc")) linhas = linhas.reversed()
        }
        return JSONArray(linhas).toString()
    }

    private fun carimbo() = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString()

    /** The database functions: each checks that the rider and the order are the caller's. */
    private fun funcao(nome: String, a: JSONObject, uid: String) {
        val pedido = if (a.has("p_pedido_id")) row("pedidos", a.get("p_pedido_id")) ?: falha(404, "Pedido não encontrado") else null
        if (a.has("p_entregador_id") &&
            row("entregadores", a.get("p_entregador_id"))?.optString("user_id") != uid) falha(403, "Entregador não pertence a este usuário")
        fun doEntregador() {
            if (pedido!!.opt("entregador_id")?.toString() != a.get("p_entregador_id").toString()) falha(403, "Pedido de outro entregador")
        }
        when (nome) {
            "aceitar_corrida" -> {
                if (!pedido!!.isNull("entregador_id") || pedido.optString("status") != "Saiu para Entrega")
                    falha(409, "Esta corrida já foi aceita por outro entregador")
                pedido.put("entregador_id", a.getLong("p_entregador_id")).put("status", "Entregador a Caminho")
            }
            "coletar_pedido" -> { doEntregador(); pedido!!.put("status", "Em Rota de Entrega").put("coletado_em", carimbo()) }
            "avisar_chegada" -> {
                val dono = row("entregadores", pedido!!.opt("entregador_id") ?: -1)?.optString("user_id")
                if (dono != uid) falha(403, "Pedido de outro entregador")
                pedido.put("chegada_em", carimbo())
            }
            "confirmar_entrega" -> {
                doEntregador()
                if (a.optString("p_codigo") != pedido!!.optString("codigo_entrega")) falha(400, "Código de entrega incorreto")
                pedido.put("status", "Finalizado").put("entregue_em", carimbo())
            }
            "atualizar_posicao" -> {
                doEntregador()
                pedido!!.put("entregador_lat", a.getDouble("p_lat")).put("entregador_lng", a.getDouble("p_lng"))
            }
            "definir_disponibilidade" -> row("entregadores", a.get("p_entregador_id"))!!.put("disponivel", a.getBoolean("p_disponivel"))
            "registrar_push" -> {
                val t = a.getString("p_token")
                val lista = tables.getValue("dispositivos")
                lista.removeAll { it.optString("token") == t }
                lista.add(JSONObject().put("token", t).put("user_id", uid))
            }
            "remover_push" -> tables.getValue("dispositivos").removeAll { it.optString("token") == a.getString("p_token") && it.optString("user_id") == uid }
            else -> falha(404, "Could not find the function public.$nome")
        }
    }
}
