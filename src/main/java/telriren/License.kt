/*
 * Verifies a three-part RS256 licence token against the build's public key and exposes its payload
 * as claims. Verification runs once, in the constructor. rememberLicence keeps one License per
 * token across recompositions.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.telriren.compose.Secrets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A licence token: `header.payload.signature`, base64url, signed with RSA and SHA-256. It is valid
 * only when the signature verifies against [Secrets.LICENSE_PUBLIC_KEY] and its `exp` (seconds) has
 * not passed. [claims] are the payload's values, and empty unless the token verifies.
 */
class License(token: String?) {
    /**
     * The token is trimmed before it is checked, so surrounding whitespace or newlines do not
     * break it; a null token skips verification.
     */
    private val verified: JsonObject? = token?.let { verify(it.trim()) }

    /**
     * Each primitive becomes the first type it reads as: true stays a Boolean, 42 becomes a Long,
     * 1.5 a Double, and other text its string content. A quoted "42" also becomes a Long, and
     * arrays and objects stay JSON elements.
     */
    val claims: Map<String, Any?> = verified?.mapValues { (_, v) ->
        (v as? JsonPrimitive)?.let { it.booleanOrNull ?: it.longOrNull ?: it.doubleOrNull ?: it.content } ?: v
    } ?: emptyMap()

    fun isValid(): Boolean {
        val payload = verified ?: return false
        // A verified token without a numeric exp never expires.
        val exp = (payload["exp"] as? JsonPrimitive)?.longOrNull ?: return true
        // exp is in seconds and is scaled to milliseconds, so an exp of 1700000000 is compared as
        // 1700000000000 ms.
        return exp * 1000 > System.currentTimeMillis()
    }

    /**
     * Any exception, such as bad base64, JSON that is not an object, or a bad key, makes
     * runCatching yield null. runCatching is inline, so each return null leaves verify directly.
     */
    private fun verify(token: String): JsonObject? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val decoder = Base64.getUrlDecoder()
        val header = Json.parseToJsonElement(String(decoder.decode(parts[0]))) as JsonObject
        // A header that names any other algorithm is rejected before a key is built.
        if ((header["alg"] as? JsonPrimitive)?.content != "RS256") return null
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(Secrets.LICENSE_PUBLIC_KEY)))
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            // The signature covers the first two segments exactly as they appear in the token, dot
            // included, not their decoded bytes.
            update("${parts[0]}.${parts[1]}".toByteArray())
        }
        if (!signature.verify(decoder.decode(parts[2]))) return null
        // The payload is parsed only after the signature passes.
        Json.parseToJsonElement(String(decoder.decode(parts[1]))) as JsonObject
    }.getOrNull()
}

@Composable
fun rememberLicence(token: String?): License = remember(token) { License(token) }
