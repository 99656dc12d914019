/*
 * Signs out by revoking the token on the IO dispatcher and waiting for it, then clears the session
 * and stored preferences and opens the login screen.
 */
package app.renvenor.entregador.ui

import android.content.Intent
import app.renvenor.entregador.data.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signOut(activity: MainActivity, token: String) {
    withContext(Dispatchers.IO) { revokeToken(token, activity) }
    Session.sair(activity)
    activity.getSharedPreferences("renvenor_corridas", android.content.Context.MODE_PRIVATE).edit().clear().apply()
    activity.startActivity(Intent(activity, LoginActivity::class.java))
    // Finishing this activity keeps Back from returning to it.
    activity.finish()
}
