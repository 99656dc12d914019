package app.renvenor.entregador.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.renvenor.entregador.R
import app.renvenor.entregador.data.OpeningHorn
import app.renvenor.entregador.data.Session
import app.renvenor.entregador.data.SupaApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Há digital forte cadastrada e utilizável neste aparelho (a tela de entrada e o painel perguntam). */
internal fun Context.temBiometria(): Boolean =
    BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

/**
 * Tela de entrada.
 *
 * Primeiro acesso: e-mail e senha (definidos pela loja no cadastro do entregador).
 * Depois de entrar, o app oferece a digital como forma rápida de abrir nas próximas vezes.
 * Se já houver digital cadastrada, o app já abre a tela pedindo o dedo sozinho.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var txtTitulo: TextView
    private lateinit var email: EditText
    private lateinit var senha: EditText
    private lateinit var btnEntrar: Button
    lateinit var boxForm: LinearLayout
    internal lateinit var btnDigital: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because it assigns every lateinit view that the branches below read or
        // change.
        montarLayout()

        // Toca o som de abertura só ao ABRIR o app pelo ícone (não quando a Activity
        // é recriada, na rotação, por exemplo).
        if (savedInstanceState == null && intent.action == Intent.ACTION_MAIN) {
            OpeningHorn.play(this)
        }

        // Se já tem sessão guardada e a digital está ativa: pede o dedo e já abre o painel.
        if (Session.temSessao(this) && Session.biometriaAtiva(this) && temBiometria()) {
            boxForm.visibility = View.GONE
            btnDigital.visibility = View.VISIBLE
            txtTitulo.text = "Toque no sensor para entrar"
            btnDigital.setOnClickListener { pedirDigital() }
            // The prompt opens on its own. The button lets the user open it again after it has
            // been dismissed.
            pedirDigital()
        } else if (Session.temSessao(this)) {
            abrirPainel()
        } else {
            boxForm.visibility = View.VISIBLE
            btnDigital.visibility = View.GONE
        }

        btnEntrar.setOnClickListener { entrarComSenha() }
    }

    /** Pede a digital e, se passar, executa [aoConfirmar] (ou abre o painel). */
    private fun pedirDigital(aoConfirmar: (() -> Unit)? = null) {
        val prompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // invoke() returns Unit, which is never null, so abrirPainel runs only when no
                    // aoConfirmar was passed.
                    aoConfirmar?.invoke() ?: abrirPainel()
                }
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // Cancelling or choosing "Usar e-mail e senha" brings back the form, or opens the
                    // panel when the prompt was the enrollment after a sign-in. Any other error only
                    // shows its message and leaves the screen as it is.
                    if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        if (aoConfirmar != null) { abrirPainel(); return }
                        boxForm.visibility = View.VISIBLE
                        btnDigital.visibility = View.GONE
                    } else {
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Entrar no Gooma Entregador")
            .setSubtitle("Confirme sua impressão digital")
            .setNegativeButtonText("Usar e-mail e senha")
            .build()
        prompt.authenticate(info)
    }

    /** Depois de entrar com senha: oferece cadastrar a digital pra próxima vez. */
    private fun oferecerCadastroDigital() {
        // Skip the offer when there is no strong biometric or it is already enabled. In both cases
        // go straight to the panel.
        if (!temBiometria() || Session.biometriaAtiva(this)) { abrirPainel(); return }
        AlertDialog.Builder(this)
            .setTitle("Entrar com a digital?")
            .setMessage("Cadastre sua impressão digital para entrar no aplicativo só com o dedo, sem digitar senha.")
            .setPositiveButton("Cadastrar digital") { _, _ ->
                pedirDigital {
                    // The flag is saved only after a successful fingerprint, so a cancelled prompt
                    // leaves it off.
                    Session.ativarBiometria(this, true)
                    Toast.makeText(this, "Digital cadastrada! Na próxima vez é só tocar no sensor.", Toast.LENGTH_LONG).show()
                    abrirPainel()
                }
            }
            .setNegativeButton("Agora não") { _, _ -> abrirPainel() }
            .setCancelable(false)
            .show()
    }

    /** E-mail + senha: entra no Supabase e guarda a sessão do entregador. */
    private fun entrarComSenha() {
        val e = email.text.toString().trim()
        val s = senha.text.toString()
        // The e-mail is trimmed but the password is not. Passwords shorter than 6 characters are
        // rejected before any network call.
        if (e.isBlank() || s.length < 6) {
            Toast.makeText(this, "Informe o e-mail e a senha cadastrados pela loja", Toast.LENGTH_SHORT).show()
            return
        }
        btnEntrar.isEnabled = false
        btnEntrar.text = "Entrando..."
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                // Wraps both calls, so a failure in either one lands in the exception branch
                // below.
                runCatching {
                    // 1) login com e-mail e senha
                    val sessao = SupaApi({ null }).login(e, s)
                    // 2) confirma que é um entregador cadastrado
                    SupaApi({ sessao.token }).entregadorAtual()
                    // If entregadorAtual throws, this value is never returned and no session is
                    // stored.
                    sessao
                }
            }
            // Runs on the main thread after withContext returns, so the button comes back on both
            // success and failure.
            btnEntrar.isEnabled = true
            btnEntrar.text = "Entrar"

            resultado.getOrNull()?.let { sessao ->
                Session.salvar(this@LoginActivity, sessao.token, e, sessao.refresh, sessao.expires)
                oferecerCadastroDigital()
                // On success, skips the error branch below.
                return@launch
            }
            resultado.exceptionOrNull()?.let { ex ->
                Toast.makeText(this@LoginActivity, ex.message ?: "Não foi possível entrar", Toast.LENGTH_LONG).show()
            }
        }
    }

    internal fun abrirPainel() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() removes this screen, so Back from MainActivity does not return to the login.
        finish()
    }

    private fun montarLayout() {
        // Converts dp to pixels, truncating. For example, 56 at density 2.75 gives 154 px.
        fun Int.dp() = (this * resources.displayMetrics.density).toInt()
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(getColor(R.color.card))
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(28.dp(), 32.dp(), 28.dp(), 32.dp())
            setBackgroundColor(getColor(R.color.card))
        }
        fun titulo(t: String) = TextView(this).apply {
            text = t; textSize = 22f; gravity = Gravity.CENTER; setTextColor(getColor(R.color.ink))
            setTypeface(null, android.graphics.Typeface.BOLD); setPadding(0, 24.dp(), 0, 20.dp())
        }
        fun campo(hint: String, senhaCampo: Boolean) = EditText(this).apply {
            this.hint = hint
            inputType = if (senhaCampo) InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        fun botao(t: String) = Button(this).apply {
            text = t; isAllCaps = false; setTextColor(getColor(R.color.card))
            backgroundTintList = ColorStateList.valueOf(getColor(R.color.primary))
            // The button fills the width and is 56 dp tall.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dp()).apply { topMargin = 16.dp() }
        }

        // Logo centralizada no topo da tela de login
        box.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.logo_header)
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80.dp())
        )

        txtTitulo = titulo("Aplicativo do entregador")
        box.addView(txtTitulo)

        email = campo("E-mail", false).apply { setSingleLine() }
        senha = campo("Senha", true).apply { setSingleLine() }
        btnEntrar = botao("Entrar")
        btnDigital = botao("Entrar com impressão digital")

        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.addView(TextView(this).apply { text = "E-mail"; setTextColor(getColor(R.color.ink)) })
        form.addView(email, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dp()))
        form.addView(TextView(this).apply {
            text = "Senha"; setTextColor(getColor(R.color.ink)); setPadding(0, 16.dp(), 0, 0)
        })
        form.addView(senha, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dp()))
        form.addView(btnEntrar)
        // The labels, fields and button sit in one container so onCreate can hide or show them
        // together.
        boxForm = form

        box.addView(boxForm)
        box.addView(btnDigital)
        scroll.addView(box)
        setContentView(scroll)
    }
}
