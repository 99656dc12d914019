/*
 * Robolectric tests of the rider's panel against the in-memory backend in `stub`, using helpers
 * inherited from AppTest. Each test follows the same pattern. It may first edit rows of the stub's
 * tables. It then opens the panel with `entrar()` and acts on buttons, sliders or the switch.
 * Finally it waits with `ate` until the screen texts, a toast or the stub's rows show the expected
 * outcome.
 */
package app.renvenor.entregador

import android.content.Intent
import android.widget.Switch
import app.renvenor.entregador.data.Pedido
import app.renvenor.entregador.data.Session
import app.renvenor.entregador.data.SupaApi
import app.renvenor.entregador.ui.LoginActivity
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

class PainelTest : AppTest() {
    /**
     * Returns the live row object held in the stub's table, so a `put` on it changes what the
     * server answers next. The `!!` fails the test if the id is missing.
     */
    private fun pedido(id: Int) = stub.row("pedidos", id)!!

    @Test fun mostraEntregadorLojaCorridasEntregasEGanhos() {
        val agora = OffsetDateTime.now(ZoneOffset.UTC)
        // Order 105 was delivered 40 days ago, so it is too old for today's, this week's or this
        // month's totals. Order 106 is delivered now.
        pedido(105).put("coletado_em", agora.minusDays(41).toString()).put("entregue_em", agora.minusDays(40).toString())
        pedido(106).put("coletado_em", agora.minusDays(39).toString()).put("entregue_em", agora.toString())
        // Collected with 106, in the same trip.
        stub.tables.getValue("pedidos").add(JSONObject(pedido(106).toString()).put("id", 107).put("codigo_pedido", "A098").put("valor_taxa", 4.0))
        // `t.toString()` is passed as the failure message, so a failing run prints every text
        // found on the panel.
        val t = textos(entrar())
        assertTrue(t.toString(), t.containsAll(listOf("Ana Souza", "Moto · ABC1D23", "Pizzaria Central",
            "Rua das Flores, 100, Centro, Campinas", "Cambuí — R$ 7,00", "Guanabara — R$ 6,50", "#A103 · Rita Alves · Cambuí",
            "Hoje: R$ 10,00 (2 entregas)", "Semana: R$ 10,00", "Mês: R$ 10,00 (2 entregas)", "Saída 2 — R$ 10,00", "Saída 1 — R$ 5,00")))
    }

    @Test fun indisponivelNaoVeCorridasEFicaSalvoNoServidor() {
        val p = entrar()
        // `single()` fails the test if the panel has no Switch or more than one.
        views(p.window.decorView).filterIsInstance<Switch>().single().performClick()
        // The condition holds only once the server row and the screen have both changed, so the
        // toggle must reach the backend and not just hide the list.
        ate { !stub.row("entregadores", 1)!!.getBoolean("disponivel") && "Corridas disponíveis" !in textos(p) }
    }

    @Test fun deslizarAteOFimAceitaACorridaEUmDeslizeCurtoNao() {
        val p = entrar()
        // A half slide must not accept the ride. The request count checked below proves it sent
        // nothing.
        deslizar(slider(p, "Aceitar corrida"), 0.5f)
        deslizar(slider(p, "Aceitar corrida"), 1f)
        ate { "#A101 · Marcos Dias · Cambuí" in textos(p) }
        assertEquals(Pedido.BUSCANDO, pedido(101).getString("status"))
        assertEquals(1, stub.requests.count { it.endsWith("aceitar_corrida") })
    }

    @Test fun corridaQueOutroTomouFalhaEFicaComEle() {
        val p = entrar()
        // Rider 2 logs in and takes order 101 directly through the API while the panel still lists
        // it. The panel's later slide therefore gets the stub's 409, whose message becomes the
        // toast.
        val bruno = SupaApi({ null }).login("bruno@pizzaria.test", "bruno123")
        SupaApi({ bruno.token }).aceitarCorrida(101, 2)
        deslizar(slider(p, "Aceitar corrida"), 1f)
        ate { ShadowToast.getTextOfLatestToast() == "Esta corrida já foi aceita por outro entregador" }
        assertEquals(2, pedido(101).getInt("entregador_id"))
    }

    @Test fun recusarEscondeEGuardaEmRecusadas() {
        val p = entrar()
        botao(p, "Recusar").performClick()
        assertFalse("Cambuí — R$ 7,00" in textos(p))
        // Refusing is kept on the device as a string set of order ids in the "renvenor_corridas"
        // preferences.
        assertEquals(setOf("101"), app.getSharedPreferences("renvenor_corridas", 0).getStringSet("recusadas", null))
    }

    @Test fun coletarPassaOsPedidosParaEmRota() {
        val p = entrar()
        deslizar(slider(p, "Coletar pedidos"), 1f)
        ate { "Em rota de entrega" in textos(p) }
        assertEquals(Pedido.EM_ROTA, pedido(103).getString("status"))
        assertFalse(pedido(103).isNull("coletado_em"))
    }

    @Test fun chegueiPedeOCodigoQueSoConfirmaSeCerto() {
        // Order 101 is made this rider's and both orders are set en route, so the panel offers
        // "Cheguei".
        pedido(101).put("entregador_id", 1).put("status", Pedido.EM_ROTA)
        pedido(103).put("status", Pedido.EM_ROTA)
        val p = entrar()
        botao(p, "Cheguei").performClick()
        ate { 101L in p.camposCodigo }
        assertFalse(pedido(101).isNull("chegada_em"))
        // A wrong code is rejected by the stub's `confirmar_entrega` with a 400, and the order
        // stays en route.
        p.camposCodigo[101L]!!.setText("0000")
        deslizar(slider(p, "Confirmar entrega"), 1f)
        ate { ShadowToast.getTextOfLatestToast() == "Código de entrega incorreto" }
        assertEquals(Pedido.EM_ROTA, pedido(101).getString("status"))
        p.camposCodigo[101L]!!.setText("4821")
        deslizar(slider(p, "Confirmar entrega"), 1f)
        // After 101 is confirmed, the toast names the next stop, which is order 103's client.
        ate { ShadowToast.getTextOfLatestToast() == "Agora vá para Rita Alves — Cambuí" }
        assertEquals(Pedido.FINALIZADO, pedido(101).getString("status"))
    }

    @Test fun rotaAbreOMapaComODestinoDoCliente() {
        // With `cidade` and `complemento` null, the shown address leaves them out. The map query
        // still ends with the city, state and country.
        pedido(103).put("status", Pedido.EM_ROTA).put("cidade", JSONObject.NULL).put("complemento", JSONObject.NULL)
        val p = entrar()
        assertTrue(textos(p).contains("Rua Coronel Quirino, 1200 — Cambuí"))
        botao(p, "Rota").performClick()
        val i = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The scheme-specific part of a geo URI: the point 0,0 plus a `q` search for the address.
        assertEquals("0,0?q=Rua Coronel Quirino, 1200, Cambuí, 13010-000, Campinas - SP, Brasil", i.data!!.schemeSpecificPart)
    }

    @Test fun digitalAtivadaPeloPainel() {
        val p = entrar()
        botao(p, "Ativar entrada com digital").performClick()
        // The prompt appears asynchronously, hence the wait.
        ate { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ate { Session.biometriaAtiva(app) }
    }

    @Test fun sairLimpaASessaoEVoltaAoLogin() {
        val p = entrar()
        val token = Session.ler(app)!!.token
        botao(p, "Sair").performClick()
        ate { p.isFinishing }
        assertFalse(Session.temSessao(app))
        // A successful logout removes the access token from the stub's token map.
        assertNull(stub.tokens[token])
        assertEquals(LoginActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
    }

    @Test fun sairQueFalhaMantemASessao() {
        val p = entrar()
        // Dropping the token makes the stub answer the logout with 401 "JWT expired or invalid".
        // The panel shows that text and keeps both the session and the screen.
        stub.tokens.remove(Session.ler(app)!!.token)
        botao(p, "Sair").performClick()
        ate { ShadowToast.getTextOfLatestToast() == "JWT expired or invalid" }
        assertTrue(Session.temSessao(app))
        assertFalse(p.isFinishing)
    }
}
