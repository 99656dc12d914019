package app.renvenor.entregador

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.renvenor.entregador.ui.LoginActivity
import app.renvenor.entregador.ui.MainActivity
import app.renvenor.entregador.ui.SlideConfirmView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub
import stubs.SupabaseStub

/** Runs the app from its start (LoginActivity) against the Supabase stand-in, as the host would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: SupabaseStub
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun ligar() {
        AndroidKeyStoreStub.install()
        stub = SupabaseStub.start(File(System.getProperty("dados", "stubs/supabase-data.json")))
    }

    @After fun desligar() = stub.stop()

    /** Lets the main looper run until [cond] holds; the app's network calls post back to it. */
    fun ate(cond: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    fun abrirApp(intent: Intent = Intent(Intent.ACTION_MAIN)): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun textos(a: android.app.Activity) = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown }.map { it.text.toString() }.filter { it.isNotBlank() }

    fun botao(a: android.app.Activity, texto: String) = views(a.window.decorView).filterIsInstance<Button>().first { it.text == texto }

    fun slider(a: android.app.Activity, rotulo: String) = views(a.window.decorView).filterIsInstance<SlideConfirmView>()
        .first { it.contentDescription.startsWith(rotulo) }

    /** Drags the knob over [fracao] of its travel and lets go. */
    fun deslizar(s: SlideConfirmView, fracao: Float) {
        val t = SystemClock.uptimeMillis()
        val fim = s.height / 2f + (s.width - s.height) * fracao
        for ((acao, x) in listOf(MotionEvent.ACTION_DOWN to s.height / 2f, MotionEvent.ACTION_MOVE to fim, MotionEvent.ACTION_UP to fim)) {
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, acao, x, s.height / 2f, 0))
        }
    }

    /** Lets the panel's 15 s timer fire and waits for the load it starts. */
    fun recarregar(painel: MainActivity) {
        val antes = painel.ultimoQuad
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15))
        ate { painel.ultimoQuad !== antes }
    }

    /** Types into the login form and presses Entrar. */
    fun digitar(login: LoginActivity, email: String, senha: String) {
        val campos = views(login.window.decorView).filterIsInstance<EditText>()
        campos[0].setText(email)
        campos[1].setText(senha)
        botao(login, "Entrar").performClick()
    }

    /** The panel that the app started, created as the host creates it, once its first load is shown. */
    fun painel(): MainActivity {
        var intent: Intent? = null
        ate {
            // The fingerprint offer after a sign-in: "Agora não".
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
            intent = shadowOf(app).nextStartedActivity; intent != null
        }
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        val painel = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ate { painel.ultimoQuad != null }
        return painel
    }

    fun entrar(email: String = "ana@pizzaria.test", senha: String = "ana12345"): MainActivity {
        digitar(abrirApp(), email, senha)
        return painel()
    }
}
