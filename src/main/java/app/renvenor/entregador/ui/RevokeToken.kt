package app.renvenor.entregador.ui

import android.content.Context
import app.renvenor.entregador.data.SupaApi

/** Encerra no servidor a sessão deste token (o token é o próprio portador da chamada). */
@Suppress("UNUSED_PARAMETER")
fun revokeToken(token: String, context: Context) {
    SupaApi({ token }).logout()
}
