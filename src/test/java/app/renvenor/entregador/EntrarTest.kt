/*
 * Exercises the login screen against the Supabase stub: password sign-in, form checks, server
 * error messages, restoring a saved session, the fingerprint screen, the opening horn and token
 * renewal.
 */
package app.renvenor.entregador

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.media.AudioManager
import android.app.NotificationManager
import android.view.View
import app.renvenor.entregador.data.OpeningHorn
import app.renvenor.entregador.data.Session
import app.renvenor.entregador.data.SupaApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class EntrarTest : AppTest() {

    @Test fun entrarComSenhaAbreOPainel() {
        val painel = entrar()
        assertTrue(textos(painel).containsAll(listOf("Ana Souza", "Pizzaria Central")))
        assertTrue(Session.temSessao(app))
    }

    @Test fun campoVazioOuSenhaCurtaSaoRecusadosSemChamada() {
        val login = abrirApp()
        // An empty e-mail and a five-character password are both refused by the form itself. The
        // stub must record no request at all.
        for ((email, senha) in listOf("" to "ana12345", "ana@pizzaria.test" to "ana12")) {
            digitar(login, email, senha)
            assertEquals("Informe o e-mail e a senha cadastrados pela loja", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(stub.requests.isEmpty())
    }

    @Test fun senhaErradaMostraAMensagemDoServidor() {
        digitar(abrirApp(), "ana@pizzaria.test", "errada123")
        // The toast carries the text the server put in its error JSON.
        ate { ShadowToast.getTextOfLatestToast() == "Invalid login credentials" }
        assertFalse(Session.temSessao(app))
    }

    @Test fun quemNaoEEntregadorNaoEntra() {
        // A valid account with no entregadores row gets the 403 message from entregadorAtual, and
        // no session is stored.
        digitar(abrirApp(), "carla@cliente.test", "carla123")
        ate { ShadowToast.getTextOfLatestToast() == "Este usuário não é um entregador cadastrado" }
        assertFalse(Session.temSessao(app))
    }

    private fun salvarSessao(expires: Long? = null) {
        // Signs in through SupaApi without a context, so the bearer is the public key, then stores
        // the session. expires can be overridden to simulate a lapsed token.
        val s = SupaApi({ null }).login("ana@pizzaria.test", "ana12345")
        Session.salvar(app, s.token, s.email, s.refresh, expires ?: s.expires)
    }

    @Test fun sessaoSalvaAbreOPainelNaHora() {
        salvarSessao()
        val login = abrirApp()
        // With a saved session, the login activity finishes at once and the panel opens without
        // typing.
        assertTrue(login.isFinishing)
        assertTrue(textos(painel()).contains("Ana Souza"))
    }

    @Test fun comDigitalAtivaPedeODedo() {
        salvarSessao()
        Session.ativarBiometria(app, true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val login = abrirApp()
        assertTrue(textos(login).contains("Toque no sensor para entrar"))
        assertEquals(View.VISIBLE, login.btnDigital.visibility)
        assertEquals(View.GONE, login.boxForm.visibility)
    }

    @Test fun buzinaSoAoAbrirPeloIcone() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        app.getSystemService(NotificationManager::class.java).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        val player = OpeningHorn::class.java.getDeclaredField("player").apply { isAccessible = true }
        // An Intent with no action, unlike the launcher's ACTION_MAIN, must not create the horn's
        // player.
        abrirApp(Intent())
        assertNull(player.get(OpeningHorn))
        abrirApp()
        assertNotNull(player.get(OpeningHorn))
        // The fake media lasts 50 ms, so after one second of looper time the player field is null
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(player.get(OpeningHorn))
    }

    @Test fun tokenVencidoERenovadoPeloRefresh() {
        // The session expired ten seconds ago, so tokenValido has to use the refresh token. The
        // new token must be saved, expire in the future, and belong to the same user in the stub.
        salvarSessao(expires = System.currentTimeMillis() / 1000 - 10)
        val antigo = Session.ler(app)!!
        val novo = Session.tokenValido(app)
        assertNotEquals(antigo.token, novo)
        assertEquals(novo, Session.ler(app)!!.token)
        assertTrue(Session.ler(app)!!.expires > System.currentTimeMillis() / 1000)
        assertEquals("u-ana", stub.tokens[novo]!!.first)
    }
}
