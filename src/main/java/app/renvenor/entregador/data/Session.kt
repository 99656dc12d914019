package app.renvenor.entregador.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException

/** Sessão do entregador guardada em cofre criptografado (Keystore). */
object Session {
    private const val ARQUIVO = "renvenor_sessao"

    /**
     * Key and prefs are rebuilt on every call; callers that must not crash wrap this in
     * runCatching.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, ARQUIVO, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * With the defaults, tokenValido sees the token as expired but returns it unrenewed.
     */
    fun salvar(ctx: Context, token: String, email: String, refresh: String = "", expires: Long = 0L) {
        prefs(ctx).edit()
            .putString("token", token)
            .putString("email", email)
            .putString("refresh", refresh)
            .putLong("expires", expires)
            .apply()
    }

    /** Lê do cofre criptografado (MasterKey/AndroidKeyStore). Retorna null se
     *  não há token salvo OU se o cofre está inacessível — em vez de crashar. */
    fun ler(ctx: Context): Sessao? {
        val p = runCatching { prefs(ctx) }.getOrNull() ?: return null
        val token = p.getString("token", null) ?: return null
        return Sessao(
            token = token,
            email = p.getString("email", "") ?: "",
            refresh = p.getString("refresh", "") ?: "",
            expires = p.getLong("expires", 0L),
        )
    }

    /**
     * Token de acesso VÁLIDO (renova sozinho via refresh quando vence).
     * Devolve null se não houver sessão. Atualiza o cofre se renovou.
     * Lança IOException se o token estava vencido E a rede falhou.
     */
    @Synchronized
    @Throws(SupaApi.ApiException::class, IOException::class)
    fun tokenValido(ctx: Context): String? {
        val s = ler(ctx) ?: return null
        // Epoch seconds, like expires; e.g. expires 1000 stays valid until agora reaches 940.
        val agora = System.currentTimeMillis() / 1000
        // ainda válido com folga de 60s
        if (s.expires > agora + 60) return s.token
        // renova
        if (s.refresh.isBlank()) return s.token  // sem refresh salvo: devolve o que tem
        val nova = SupaApi { null }.renovar(s.refresh, s.email)
        // The new refresh is saved too; @Synchronized keeps two callers from renewing with the
        // same refresh at once.
        salvar(ctx, nova.token, nova.email, nova.refresh, nova.expires)
        return nova.token
    }

    fun temSessao(ctx: Context): Boolean = runCatching { prefs(ctx).contains("token") }.getOrDefault(false)

    /** Liga/desliga o login com biometria. */
    fun ativarBiometria(ctx: Context, ativa: Boolean) {
        prefs(ctx).edit().putBoolean("biometria", ativa).apply()
    }
    fun biometriaAtiva(ctx: Context): Boolean = runCatching { prefs(ctx).getBoolean("biometria", false) }.getOrDefault(false)

    fun sair(ctx: Context) {
        // clear() also drops the biometria flag, not only the token.
        prefs(ctx).edit().clear().apply()
    }
}
