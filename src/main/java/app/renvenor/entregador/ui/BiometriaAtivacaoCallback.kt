/*
 * Callback for enabling fingerprint login: on successful authentication it sets the biometric flag
 * in Session and shows a long confirmation toast.
 */
package app.renvenor.entregador.ui

import android.widget.Toast

import androidx.biometric.BiometricPrompt

import app.renvenor.entregador.data.Session

class BiometriaAtivacaoCallback(private val activity: MainActivity) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        Session.ativarBiometria(activity, true)
        Toast.makeText(activity, "Entrada com digital ativada", Toast.LENGTH_LONG).show()
    }
}
