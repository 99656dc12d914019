/*
 * Keeps a foreground service running that takes high-accuracy fused location fixes and writes the
 * latest one to each of the courier's deliveries. onStartCommand creates the channel, goes
 * foreground, then registers the callback; onDestroy unregisters it and cancels the coroutine
 * scope. Fixes arrive on the main looper and are throttled through ultimoEnvio. Each accepted fix
 * starts one IO coroutine that fetches the courier and their deliveries and then writes the
 * position.
 */
package app.renvenor.entregador.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.renvenor.entregador.R
import app.renvenor.entregador.ui.MainActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Serviço em primeiro plano que transmite a posição do aparelho para as
 * entregas do motoqueiro — é o que faz o cliente acompanhar a entrega no mapa.
 */
class LocationService : Service() {

    companion object {
        const val CANAL = "localizacao"
        const val ID = 42
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var ultimoEnvio = 0L

    private val callback = object : LocationCallback() {
        override fun onLocationResult(resultado: LocationResult) {
            val local = resultado.lastLocation ?: return
            // Uma escrita a cada ~6 s.
            val agora = System.currentTimeMillis()
            // With fixes every 5 s after a send at t=0, the fix at 5000 ms is dropped (5000 <
            // 6000) and the one at 10000 ms is sent, so writes land about every 10 s.
            if (agora - ultimoEnvio < 6_000) return
            // Stamped before the session check and the network call, so a missing session or a
            // failed write still uses up the 6 s window.
            ultimoEnvio = agora

            val sessao = Session.ler(this@LocationService) ?: return
            val api = SupaApi({ sessao.token }, this@LocationService)

            scope.launch {
                runCatching {
                    // The courier and deliveries are fetched again for each accepted fix, and the
                    // same coordinates go to every delivery returned; an empty list sends nothing.
                    val eu = api.entregadorAtual()
                    api.minhasEntregas(eu.lojaId, eu.id).forEach { pedido ->
                        api.atualizarPosicao(pedido.id, eu.id, local.latitude, local.longitude)
                    }
                }
                // Falhas são ignoradas: a posição é descartada, não enfileirada.
            }
        }
    }

    override fun onStartCommand(intencao: Intent?, flags: Int, inicio: Int): Int {
        criarCanal()

        val notificacao = notificacao()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                ID, notificacao,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(ID, notificacao)
        }

        val pedido = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(4_000L)
            .build()

        try {
            // Callbacks run on the main thread, so ultimoEnvio is only touched there; without
            // location permission this throws SecurityException and the service stops itself.
            fused.requestLocationUpdates(pedido, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            stopSelf()
        }
        // The system may recreate the service after killing it and call this again with a null
        // intent, which is not used.
        return START_STICKY
    }

    override fun onDestroy() {
        // Updates are removed before the scope is cancelled, so no new fix launches into a dead
        // scope; writes still pending are cancelled.
        fused.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    // MARK: - Notificação exigida pelo sistema

    private fun criarCanal() {
        // The channel must exist before startForeground; creating it again with the same id does
        // not duplicate it, and low importance keeps it silent.
        val sistema = getSystemService(NotificationManager::class.java)
        sistema.createNotificationChannel(NotificationChannel(
            CANAL,
            getString(R.string.canal_localizacao),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.canal_localizacao_desc) })
    }

    private fun notificacao(): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required from API 31.
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Compartilhando localização")
            .setContentText("O cliente acompanha sua entrega no mapa")
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intencao: Intent?): IBinder? = null
}
