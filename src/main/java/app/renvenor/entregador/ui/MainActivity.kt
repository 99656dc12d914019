/*
 * Runs the delivery panel. Each load fetches a Quad off the main thread, keeps it, rebuilds the
 * whole screen from it, alerts for newly seen free rides, and starts or stops the location
 * service. A one-second tick, posted in onResume and removed in onPause, updates the countdowns
 * and reloads every fifteenth tick. Button and slider handlers go through executar, which runs the
 * server call on the IO dispatcher and then may reload. Both paths ask RefreshGate whether a load
 * may start, whether its result is shown, and whether another should follow.
 */
package app.renvenor.entregador.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.renvenor.entregador.R
import app.renvenor.entregador.data.CorridaAlerts
import app.renvenor.entregador.data.CorridaClock
import app.renvenor.entregador.data.EntregaFeita
import app.renvenor.entregador.data.Entregador
import app.renvenor.entregador.data.Ganhos
import app.renvenor.entregador.data.LocationService
import app.renvenor.entregador.data.Loja
import app.renvenor.entregador.data.Pedido
import app.renvenor.entregador.data.RefreshGate
import app.renvenor.entregador.data.Saida
import app.renvenor.entregador.data.Session
import app.renvenor.entregador.data.SupaApi
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Painel do entregador: corridas livres, coleta na loja, entregas em rota, entregas feitas e
 * ganhos. Recarrega a cada 15 s enquanto aparece; o relógio das corridas anda a cada segundo.
 */
class MainActivity : AppCompatActivity() {

    /** Tudo o que o painel mostra, na ordem em que [CarregarResultado] busca. */
    data class Quad(
        val ent: Entregador,
        val loja: Loja,
        val disponiveis: List<Pedido>,
        val minhas: List<Pedido>,
        val feitas: List<EntregaFeita>,
    )

    /**
     * Lazy so that the activity exists when the client is built. Passing the context lets each
     * call prefer the saved session's token.
     */
    val api by lazy { SupaApi(tokenSessao(this), this) }
    var ultimoQuad: Quad? = null
    /**
     * Holds the orders for which render shows the code field and confirm slider instead of the
     * Cheguei button.
     */
    val chegouCliente = mutableSetOf<Long>()
    /** Campo do código de cada pedido; sobrevive aos redesenhos, com o que já foi digitado. */
    val camposCodigo = mutableMapOf<Long, EditText>()
    var pushRegistrado = false

    private val gate = RefreshGate()
    private val relogio = CorridaClock()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts ticks since creation and is not reset on pause, so the 15-tick cadence carries on
     * across resumes.
     */
    private var segundos = 0
    /** Corridas livres da carga anterior, para avisar só as novas. */
    private var vistas = emptySet<Long>()
    /** Contador e botão de aceite de cada corrida livre na tela. */
    private val relogios = mutableMapOf<Long, Pair<TextView, SlideConfirmView>>()
    private lateinit var conteudo: LinearLayout
    private lateinit var txtStatus: TextView

    private val tique = object : Runnable {
        override fun run() {
            atualizarRelogios()
            // Ticks 15, 30, 45 and so on always reload. Any other tick reloads only when the gate
            // reports a pending refresh.
            if (++segundos % 15 == 0 || gate.needsRefresh()) carregar()
            // Reposting from inside run keeps the loop alive until onPause removes the callback.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        montarLayout()
        // Asks only on a fresh start, so a recreated activity does not ask again.
        if (savedInstanceState == null) pedirPermissoes()
        if (!pushRegistrado) lifecycleScope.launch {
            RegistrarPushTask(this@MainActivity, prefs("dispositivo").getString("fcm", null)).run()
        }
    }

    override fun onResume() {
        super.onResume()
        carregar()
        handler.postDelayed(tique, 1_000)
    }

    override fun onPause() {
        handler.removeCallbacks(tique)
        super.onPause()
    }

    private fun prefs(nome: String) = getSharedPreferences(nome, Context.MODE_PRIVATE)

    private fun pedirPermissoes() {
        val faltam = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (faltam.isNotEmpty()) requestPermissions(faltam.toTypedArray(), 1)
    }

    /** Carrega o painel, a menos que uma carga ou mudança esteja em andamento (ver [RefreshGate]). */
    private fun carregar() {
        // A null version means the gate refused to start a load, so nothing is fetched.
        val versao = gate.begin() ?: return
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) { CarregarResultado(this@MainActivity).run() }
            // A success or a failure is applied only when the gate accepts this version; otherwise
            // the result is dropped.
            if (gate.finish(versao)) {
                resultado.onSuccess { q ->
                    aplicarQuad(q)
                    avisarNovas(q)
                    // The location service runs exactly while the driver has assigned, unfinished
                    // orders.
                    controlarServicoLocalizacao(q.minhas.isNotEmpty())
                }.onFailure { txtStatus.text = it.message ?: "Não foi possível carregar" }
            }
            // Also runs after a dropped result, so a refresh the gate still wants starts now
            // instead of waiting for the next fifteenth tick.
            if (gate.needsRefresh()) carregar()
        }
    }

    /** Roda a ação no servidor e, se der certo, o passo local; depois recarrega. */
    private fun executar(acao: suspend () -> Unit, local: () -> Unit = AgirAcaoVazia) {
        // Called before the server call is launched, and paired with endMutation after it whatever
        // the outcome.
        gate.beginMutation()
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) { executarAcao(acao) }
            gate.endMutation()
            // The local step runs only on success, back on the main thread. A failure only shows a
            // toast.
            resultado.onSuccess { local() }
                .onFailure { Toast.makeText(this@MainActivity, it.message ?: "Falhou", Toast.LENGTH_LONG).show() }
            if (gate.needsRefresh()) carregar()
        }
    }

    /** Corrida nova avisa; a que sumiu (aceita, tomada ou recusada) sai da bandeja e é re-armada. */
    private fun avisarNovas(q: Quad) {
        val recusadas = recusadas()
        // Refused ids never count as seen, so they raise no alert. A ride refused after it was
        // seen falls into sumiram below.
        val agora = q.disponiveis.map { it.id }.filterNot { it.toString() in recusadas }.toSet()
        // For example, vistas {101, 102} and agora {102, 103} give novas {103}, which gets a
        // notification and one sound. They also give sumiram {101}, which is cleared and re-armed,
        // and vistas becomes {102, 103}.
        val novas = agora - vistas
        novas.forEach { CorridaAlerts.mostrar(this, it.toString()) }
        if (novas.isNotEmpty()) CorridaAlerts.tocar(this)
        val sumiram = vistas - agora
        sumiram.forEach { CorridaAlerts.limpar(this, it) }
        CorridaAlerts.rearmar(this, sumiram.map { it.toString() }.toSet())
        vistas = agora
    }

    private fun recusadas(): Set<String> =
        prefs("renvenor_corridas").getStringSet("recusadas", emptySet()) ?: emptySet()

    fun controlarServicoLocalizacao(ativo: Boolean) {
        val intent = Intent(this, LocationService::class.java)
        // ContextCompat calls startForegroundService where the platform requires it. Stopping a
        // service that is not running has no effect.
        if (ativo) ContextCompat.startForegroundService(this, intent) else stopService(intent)
    }

    fun aplicarQuad(q: Quad) {
        ultimoQuad = q
        render(q)
    }

    private fun atualizarRelogios() {
        val agora = System.currentTimeMillis()
        relogios.forEach { (id, par) ->
            val restante = relogio.restante(id, agora)
            // Recomputed from the wall clock on each tick. The slider is disabled once the
            // countdown reaches zero or less.
            par.first.text = "$restante s"
            par.second.isEnabled = restante > 0
        }
    }

    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    private fun texto(t: String, tamanho: Float = 15f, negrito: Boolean = false) = TextView(this).apply {
        text = t; textSize = tamanho; setTextColor(getColor(R.color.ink))
        if (negrito) setTypeface(null, android.graphics.Typeface.BOLD)
        setPadding(0, 4.dp(), 0, 4.dp())
    }

    private fun botao(t: String, acao: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(getColor(R.color.card))
        backgroundTintList = ColorStateList.valueOf(getColor(R.color.primary))
        setOnClickListener { acao() }
    }

    private fun deslizar(t: String, acao: () -> Unit) = SlideConfirmView(this, t, acao).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dp()).apply { topMargin = 8.dp() }
    }

    private fun rota(destino: String) = botao("Rota") {
        if (destino.isNotBlank()) runCatching {
            // geo:0,0?q= asks a map app to search for the encoded address. runCatching swallows
            // the failure when no app handles it, and a blank address does nothing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destino))))
        }
    }

    /**
     * Uses the Brazilian format with a decimal comma; for example, 7.5 gives "R$ 7,50".
     */
    private fun dinheiro(v: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", v)

    private fun montarLayout() {
        conteudo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 20.dp(), 20.dp(), 20.dp())
            setBackgroundColor(getColor(R.color.card))
        }
        txtStatus = texto("Carregando...")
        conteudo.addView(txtStatus)
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(getColor(R.color.card))
            addView(conteudo)
        })
    }

    fun render(q: Quad) {
        // Every view is dropped and rebuilt. relogios is cleared so it holds only countdowns on
        // screen, and txtStatus must be attached again at the top.
        conteudo.removeAllViews()
        relogios.clear()
        txtStatus.text = ""
        conteudo.addView(txtStatus)
        conteudo.addView(texto(q.ent.nome, 22f, true))
        conteudo.addView(texto("${q.ent.veiculo} · ${q.ent.placa}"))
        conteudo.addView(texto(q.loja.nome, 17f, true))
        conteudo.addView(texto(q.loja.enderecoCompleto))
        conteudo.addView(Switch(this).apply {
            text = "Disponível para corridas"; setTextColor(getColor(R.color.ink))
            isChecked = q.ent.disponivel
            // isChecked is set before the listener is attached, so drawing the switch does not
            // trigger a server call.
            setOnCheckedChangeListener { _, novo -> executar({ RenderDisponibilidade(this@MainActivity, q, novo).run() }) }
        })

        // Read once per render; refused rides are hidden here and in avisarNovas alike.
        val recusadas = recusadas()
        val livres = q.disponiveis.filterNot { it.id.toString() in recusadas }
        if (livres.isNotEmpty()) conteudo.addView(texto("Corridas disponíveis", 18f, true))
        livres.forEach { p ->
            conteudo.addView(texto("${p.bairro} — ${dinheiro(p.ganho)}", negrito = true))
            conteudo.addView(texto(p.endereco))
            val contador = texto("")
            val aceitar = deslizar("Aceitar corrida") { executar(aceitarCorridaAcao(this, p, q.ent)) }
            relogios[p.id] = contador to aceitar
            conteudo.addView(contador)
            conteudo.addView(aceitar)
            conteudo.addView(botao("Recusar") {
                // The id is added to the set read at render time, producing a new set, because a
                // set returned by SharedPreferences must not be changed in place. The redraw
                // reuses the same Quad with no server call.
                prefs("renvenor_corridas").edit().putStringSet("recusadas", recusadas + p.id.toString()).apply()
                CorridaAlerts.limpar(this, p.id)
                render(q)
            })
        }
        // Fills each new countdown at once instead of waiting up to a second for the next tick.
        atualizarRelogios()

        val buscando = q.minhas.filter { it.status == Pedido.BUSCANDO }
        if (buscando.isNotEmpty()) {
            conteudo.addView(texto("Coletar na loja", 18f, true))
            buscando.forEach { conteudo.addView(texto("#${it.codigo} · ${it.nome} · ${it.bairro}")) }
            conteudo.addView(rota(q.loja.destinoRota))
            conteudo.addView(deslizar("Coletar pedidos") { executar(coletarPedidosAcao(buscando, this, q.ent)) })
        }

        val emRota = q.minhas.filter { it.status == Pedido.EM_ROTA }
        if (emRota.isNotEmpty()) conteudo.addView(texto("Em rota de entrega", 18f, true))
        emRota.forEach { p ->
            conteudo.addView(texto("#${p.codigo} · ${p.nome}", negrito = true))
            conteudo.addView(texto(p.endereco))
            if (p.observacao.isNotBlank()) conteudo.addView(texto("Obs.: ${p.observacao}"))
            conteudo.addView(texto(if (p.jaPago) "Pago" else "Cobrar ${dinheiro(p.total)} · ${p.formaPagamento}"))
            conteudo.addView(texto("Repasse ao restaurante: ${dinheiro(p.repasseRestaurante)}"))
            conteudo.addView(texto("Seu ganho: ${dinheiro(p.ganho)}"))
            conteudo.addView(rota(p.destinoRota(q.loja)))
            // Each order has two stages: Cheguei first, then, once its id is in chegouCliente, the
            // code field and confirm slider.
            if (p.id !in chegouCliente) {
                conteudo.addView(botao("Cheguei") { executar(avisarChegadaAcao(this, p), marcarChegadaAcao(this, p)) })
            } else {
                // getOrPut keeps the same EditText, and its typed text, across redraws. The field
                // must leave any previous parent first, because a view that has a parent cannot be
                // added again.
                val campo = camposCodigo.getOrPut(p.id) { EditText(this).apply { hint = "Código do cliente" } }
                (campo.parent as? ViewGroup)?.removeView(campo)
                conteudo.addView(campo)
                conteudo.addView(deslizar("Confirmar entrega") {
                    // The code is read and trimmed when the slider completes, not when the slider
                    // is drawn.
                    executar(confirmarEntregaAcao(this, p, q.ent, campo.text.toString().trim()), removerPedidoAcao(this, p))
                })
            }
        }

        val g = ganhos(q.feitas, LocalDate.now())
        conteudo.addView(texto("Ganhos", 18f, true))
        conteudo.addView(texto("Hoje: ${dinheiro(g.hoje)} (${g.entregasHoje} entregas)"))
        conteudo.addView(texto("Semana: ${dinheiro(g.semana)}"))
        conteudo.addView(texto("Mês: ${dinheiro(g.mes)} (${g.entregasMes} entregas)"))
        if (q.feitas.isNotEmpty()) conteudo.addView(texto("Entregas feitas", 18f, true))
        // Saídas are numbered oldest first but listed newest first.
        saidas(q.feitas).asReversed().forEach { s ->
            conteudo.addView(texto("Saída ${s.numero} — ${dinheiro(s.total)}", negrito = true))
            s.itens.forEach { conteudo.addView(texto("#${it.codigo} · ${it.bairro} · ${dinheiro(it.ganho)}")) }
        }

        if (temBiometria() && !Session.biometriaAtiva(this)) {
            conteudo.addView(botao("Ativar entrada com digital") {
                BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometriaAtivacaoCallback(this))
                    .authenticate(BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Entrar com a digital")
                        .setSubtitle("Confirme sua impressão digital")
                        .setNegativeButtonText("Cancelar")
                        .build())
            })
        }
        conteudo.addView(botao("Sair") { sair() })
    }

    private fun sair() {
        lifecycleScope.launch {
            // Push removal runs first. Without a saved session the coroutine ends there, and a
            // sign-out failure only shows a toast.
            withContext(Dispatchers.IO) { RemoverPushTask(prefs("dispositivo").getString("fcm", null), this@MainActivity).run() }
            val token = Session.ler(this@MainActivity)?.token ?: return@launch
            runCatching { signOut(this@MainActivity, token) }
                .onFailure { Toast.makeText(this@MainActivity, it.message ?: "Não foi possível sair", Toast.LENGTH_LONG).show() }
        }
    }

    companion object {
        /**
         * Parses an ISO-8601 timestamp with offset. Null or unparseable text gives null instead of
         * throwing.
         */
        private fun instante(t: String?) = t?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

        /** Entregas feitas em saídas numeradas: uma coleta depois da última entrega abre a próxima. */
        fun saidas(feitas: List<EntregaFeita>): List<Saida> {
            val grupos = mutableListOf<MutableList<EntregaFeita>>()
            // Sorted by delivery time, ascending; entries without a parseable time sort first.
            feitas.sortedBy { instante(it.entregueEm) }.forEach { e ->
                val anterior = grupos.lastOrNull()?.last()?.let { instante(it.entregueEm) }
                val coleta = instante(e.coletadoEm)
                // A new saída starts when this collection came after the previous delivery. For
                // example, A collected 10:00 and delivered 10:20; B, collected 10:05 and delivered
                // 10:30, joins A; C, collected 11:00, opens saída 2. Missing times never split a
                // group.
                if (grupos.isEmpty() || (anterior != null && coleta != null && coleta.isAfter(anterior))) {
                    grupos.add(mutableListOf(e))
                } else grupos.last().add(e)
            }
            return grupos.mapIndexed { i, itens -> Saida(i + 1, itens) }
        }

        /** Ganhos de hoje, da semana (desde segunda) e do mês, pela data de entrega. */
        fun ganhos(feitas: List<EntregaFeita>, hoje: LocalDate): Ganhos {
            // Instants are converted to the device zone before taking the date, so 01:00 UTC
            // counts on the previous day at UTC−3. Entries without a parseable delivery time are
            // left out of every total.
            val datas = feitas.mapNotNull { e ->
                instante(e.entregueEm)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()?.let { it to e.ganho }
            }
            // Finds Monday of this week. dayOfWeek runs from 1 (Monday) to 7 (Sunday), so a
            // Thursday (4) goes back 3 days.
            val segunda = hoje.minusDays(hoje.dayOfWeek.value - 1L)
            val doDia = datas.filter { it.first == hoje }
            // Comparing first-of-month dates matches both the year and the month.
            val doMes = datas.filter { it.first.withDayOfMonth(1) == hoje.withDayOfMonth(1) }
            return Ganhos(
                hoje = doDia.sumOf { it.second },
                semana = datas.filter { !it.first.isBefore(segunda) && !it.first.isAfter(hoje) }.sumOf { it.second },
                mes = doMes.sumOf { it.second },
                entregasHoje = doDia.size,
                entregasMes = doMes.size,
            )
        }
    }
}
