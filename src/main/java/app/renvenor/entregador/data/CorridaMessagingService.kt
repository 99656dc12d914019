package app.renvenor.entregador.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FCM: guarda o token ([onNewToken]) e o registra no Supabase quando houver
 * sessão. Mensagem com {@code pedido_id} vira aviso de nova corrida.
 */
class CorridaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Stored even without a session, so it can be registered once a session exists.
        getSharedPreferences("dispositivo", MODE_PRIVATE)
            .edit().putString("fcm", token).apply()
        // The network call runs off the main thread. Failures are swallowed, and the token stays
        // saved locally.
        CoroutineScope(Dispatchers.IO).launch {
            if (!Session.temSessao(this@CorridaMessagingService)) return@launch
            runCatching { SupaApi({ null }, this@CorridaMessagingService).registrarPush(token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!Session.temSessao(this)) return   // deslogado: ignora silenciosamente
        // Messages without pedido_id are dropped. Title and body fall back to defaults.
        val pedidoId = message.data["pedido_id"] ?: return
        CorridaAlerts.mostrar(
            this,
            pedidoId,
            message.notification?.title ?: "Nova corrida disponível",
            message.notification?.body ?: "Confira a entrega",
        )
    }
}
