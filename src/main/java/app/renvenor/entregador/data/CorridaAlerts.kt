package app.renvenor.entregador.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.renvenor.entregador.R
import app.renvenor.entregador.ui.LoginActivity

/**
 * Avisos de NOVA CORRIDA.
 *
 * • Canal com som Android 8+ (não muda depois de criado — daí o _v6).
 * • Notificação nativa, com expiração de 30 s.
 * • MediaPlayer em loop como camada redundante — fora do silencioso.
 * • "Já avisado" persistido por id para não repetir o aviso; recusadas
 *   ficam fora automaticamente.
 */
object CorridaAlerts {

    // Canais Android têm som *imutável* depois de criado (Android 8+): trocar
    // o som exige um id de canal NOVO.
    const val CHANNEL = "corridas_v6"
    /**
     * Main-looper handler, so the 30 s auto-stop runs on the main thread. parar() clears every
     * callback queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    /**
     * Safe to call repeatedly. Recreating an existing channel id keeps its original sound and the
     * user's settings.
     */
    fun canais(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        val uri = "android.resource://${ctx.packageName}/" + R.raw.nova_corrida
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Novas entregas", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Avisos de novas corridas disponíveis"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 150, 300)
                setSound(Uri.parse(uri), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            }
        )
    }

    /**
     * Alerta desta versão pode acionar — notificação autorizada E canal
     * não desligado.
     */
    fun habilitado(ctx: Context): Boolean {
        // Ensures the channel exists, so getNotificationChannel below finds it even on a fresh
        // install.
        canais(ctx)
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        val canal = mgr.getNotificationChannel(CHANNEL)
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            canal.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * The id is the dedup key in "alertas" and, through hashCode, the notification id. Refused ids
     * never alert.
     */
    fun mostrar(ctx: Context, id: String, title: String = "Nova corrida disponível", body: String = "Abra para conferir a coleta e a entrega") {
        if (!habilitado(ctx)) return
        val prefs = ctx.getSharedPreferences("alertas", Context.MODE_PRIVATE)
        val recusadas = ctx.getSharedPreferences("renvenor_corridas", Context.MODE_PRIVATE)
            .getStringSet("recusadas", emptySet()) ?: emptySet()
        if (id in recusadas) return
        if (prefs.getBoolean(id, false)) return      // já avisado desta
        // Marked before posting, so the id counts as alerted even if posting fails, until rearmar
        // clears it.
        prefs.edit().putBoolean(id, true).apply()
        // Toque abre o app.
        val open = PendingIntent.getActivity(
            ctx, id.hashCode(),
            Intent(ctx, LoginActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)   // monocromático: o SO pinta de branco
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setTimeoutAfter(30_000)   // some junto com o prazo da corrida
            .build()
        // Reusing an id replaces the notification instead of stacking it. limpar must hash the
        // same string to cancel it.
        try { NotificationManagerCompat.from(ctx).notify(id.hashCode(), n) }
        catch (_: SecurityException) { /* sem permissão de notificação */ }
    }

    /**
     * Som em LOOP para ecoar o alerta da notificação por até 30 s. Toca o som
     * configurado no canal, só fora do silencioso; para sozinho após 30 s.
     */
    fun tocar(ctx: Context) {
        // A non-null player means a loop is already playing, so a second call never starts another
        // one.
        if (!habilitado(ctx) || player != null) return
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        val som = mgr.getNotificationChannel(CHANNEL).sound ?: return   // canal silenciado
        // Any Do Not Disturb mode other than "all" keeps the loop silent.
        if (mgr.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        MediaPlayer().apply {
            try {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                setDataSource(ctx, som)
                isLooping = true
                prepare()
                start()
                player = this
            } catch (_: Exception) { release(); player = null }   // som quebrado: segue mudo
        }
        // Caps the loop at 30 s, matching the notification timeout.
        handler.postDelayed({ parar() }, 30_000)
    }

    fun parar() {
        // Also drops the pending 30 s stop, so the next tocar schedules its own.
        handler.removeCallbacksAndMessages(null)
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }

    /**
     * Re-arma os avisos das corridas informadas: se voltarem a aparecer,
     * avisam de novo.
     */
    fun rearmar(ctx: Context, ids: Set<String>) {
        if (ids.isEmpty()) return
        // Removing the flag lets mostrar alert that id again.
        val e = ctx.getSharedPreferences("alertas", Context.MODE_PRIVATE).edit()
        ids.forEach { e.remove(it) }
        e.apply()
    }

    fun limpar(ctx: Context, id: Long) {
        // Hashes the decimal string, which matches id.hashCode() in mostrar when the alert id was
        // id.toString().
        NotificationManagerCompat.from(ctx).cancel(id.toString().hashCode())
        parar()
    }
}
