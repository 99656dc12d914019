/*
 * Checks alerts and location sharing end to end against the Supabase stub. The cases are: ride
 * notifications raised by panel loads, FCM token storage and registration, pushes turned into
 * notifications, and position updates while a delivery is under way. Each test signs in or drives
 * services through Robolectric, then inspects notifications, preferences or stub rows.
 */
package app.renvenor.entregador

import android.app.NotificationManager
import android.location.Location
import app.renvenor.entregador.data.CorridaMessagingService
import app.renvenor.entregador.data.LocationService
import app.renvenor.entregador.data.Pedido
import app.renvenor.entregador.data.Session
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AvisosTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun avisos() = nm.activeNotifications.map { it.id }.toSet()
    /**
     * Notification ids are expected to be the hashCode of the order id as text.
     */
    private fun id(pedido: Long) = pedido.toString().hashCode()

    @Test fun corridaNovaAvisaUmaVezEVoltaAAvisarDepoisDeSumir() {
        val p = entrar()
        assertEquals(setOf(id(101), id(102)), avisos())
        // After clearing, a reload must not repost rides that are still listed, because they are
        // already in the panel's seen set.
        nm.cancelAll()
        recarregar(p)
        assertTrue(avisos().isEmpty())
        stub.row("pedidos", 101)!!.put("entregador_id", 2)
        recarregar(p)
        // Once 101 is taken by another entregador it drops off the list, and its mark in the
        // alertas preferences is gone, so it can alert again.
        assertFalse(app.getSharedPreferences("alertas", 0).contains("101"))
        stub.row("pedidos", 101)!!.put("entregador_id", JSONObject.NULL)
        recarregar(p)
        assertEquals(setOf(id(101)), avisos())
    }

    @Test fun tokenDoFcmEGuardadoERegistradoPeloPainel() {
        Robolectric.buildService(CorridaMessagingService::class.java).create().get().onNewToken("fcm-1")
        assertEquals("fcm-1", app.getSharedPreferences("dispositivo", 0).getString("fcm", null))
        val p = entrar()
        ate { p.pushRegistrado }
        assertEquals("u-ana", stub.tables.getValue("dispositivos").single { it.getString("token") == "fcm-1" }.getString("user_id"))
    }

    @Test fun pushComPedidoAvisaESemPedidoOuSemSessaoNao() {
        val servico = Robolectric.buildService(CorridaMessagingService::class.java).create().get()
        fun msg(chave: String) = RemoteMessage.Builder("loja@fcm.googleapis.com").addData(chave, "555").build()
        // Without a saved session a push carrying pedido_id raises nothing. With a session, only a
        // message carrying pedido_id does.
        servico.onMessageReceived(msg("pedido_id"))
        assertTrue(avisos().isEmpty())
        Session.salvar(app, "token", "ana@pizzaria.test")
        servico.onMessageReceived(msg("outro"))
        assertTrue(avisos().isEmpty())
        servico.onMessageReceived(msg("pedido_id"))
        assertEquals(setOf(id(555)), avisos())
    }

    @Test fun entregaEmAndamentoCompartilhaAPosicaoAteAUltimaSerEntregue() {
        // Putting order 103 en route gives the driver an assigned, unfinished order, which makes
        // the first load start LocationService.
        stub.row("pedidos", 103)!!.put("status", Pedido.EM_ROTA)
        val p = entrar()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val servico = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 0).get()
        // The private callback is fetched by reflection and fed one fix. That fix must reach the
        // order row as entregador_lat and entregador_lng.
        val callback = LocationService::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(servico)
        (callback as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = -22.9; longitude = -47.06
        })))
        val pedido = stub.row("pedidos", 103)!!
        ate { pedido.optDouble("entregador_lat") == -22.9 && pedido.optDouble("entregador_lng") == -47.06 }
        botao(p, "Cheguei").performClick()
        ate { 103L in p.camposCodigo }
        p.camposCodigo[103L]!!.setText("5566")
        deslizar(slider(p, "Confirmar entrega"), 1f)
        // Confirming the last assigned order empties minhas, so the next load stops the service.
        ate { shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name }
        assertEquals(Pedido.FINALIZADO, pedido.getString("status"))
    }
}
