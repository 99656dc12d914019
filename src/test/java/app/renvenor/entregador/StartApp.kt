package app.renvenor.entregador

import android.hardware.biometrics.BiometricManager
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The app's start on this machine, with Robolectric as the host (not a test; run it by name, see
 * README): LoginActivity opened from the launcher, the given e-mail and password typed and Entrar
 * pressed, then the texts of the rider's panel printed.
 */
class StartApp : AppTest() {
    @Test fun start() {
        // The host device here has no fingerprint sensor.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val painel = entrar(System.getProperty("email", ""), System.getProperty("senha", ""))
        textos(painel).forEach(::println)
    }
}
