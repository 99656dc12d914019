/*
 * Plays a horn sound once on the notification audio stream, but only when the ringer is normal,
 * do-not-disturb lets everything through, notification volume is above zero and nothing is already
 * playing. The shared player field marks playback in progress and is cleared on completion, on
 * error or on setup failure, so the next call can play again.
 */
package app.renvenor.entregador.data

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import app.renvenor.entregador.R

object OpeningHorn {
    private var player: MediaPlayer? = null

    fun play(context: Context) {
        val audio = context.getSystemService(AudioManager::class.java)
        val notifications = context.getSystemService(NotificationManager::class.java)
        // Any one of these skips the sound; the last check keeps a second call from overlapping
        // one still playing.
        if (
            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL ||
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
            player != null
        ) return

        val appContext = context.applicationContext
        val next = MediaPlayer()
        runCatching {
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // use closes the resource descriptor once its offset and length have been handed to
            // the player.
            appContext.resources.openRawResourceFd(R.raw.buzina_moto).use { descriptor ->
                next.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            next.setOnCompletionListener {
                it.release()
                player = null
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            next.setOnErrorListener { released, _, _ ->
                released.release()
                player = null
                true
            }
            next.prepare()
            // Stored before start, so calls made during playback return early at the check above.
            player = next
            next.start()
        }.onFailure {
            next.release()
            player = null
        }
    }
}
