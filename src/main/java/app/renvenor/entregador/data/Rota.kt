/*
 * Builds a navigation target: alvo joins the non-blank address parts and appends ", Brasil",
 * falling back to a "lat,lng" string with six decimals; coord reads a coordinate from a JSON
 * field.
 */
package app.renvenor.entregador.data

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

object Rota {
    fun coord(o: JSONObject, campo: String): Double? {
        if (o.isNull(campo) || !o.has(campo)) return null
        // Zero, infinite or unparsable values such as "abc" give null.
        return o.optString(campo).toDoubleOrNull()
            ?.takeIf { it.isFinite() && it != 0.0 }
    }

    /** Preferência: endereço postal; coordenadas apenas se faltar endereço. */
    fun alvo(lat: Double?, lng: Double?, partes: List<String>): String {
        val endereco = partes.map { it.trim().trim(',') }
            .filter { it.isNotBlank() }
            .joinToString(", ")
        if (endereco.isNotBlank()) return "$endereco, Brasil"
        if (lat != null && lng != null && abs(lat) <= 90 && abs(lng) <= 180 &&
            (lat != 0.0 || lng != 0.0)) return "%.6f,%.6f".format(Locale.US, lat, lng)
        return ""
    }
}
