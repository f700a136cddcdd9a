/*
 * Holds the build's licence values read by License: a token, which is null in this build, and the
 * encoded RSA public key that a token's signature must verify against.
 */
package io.telriren.compose

/**
 * The build's secrets. The licence token is injected by a release build; none exists here, so
 * [LICENSE] holds none and every form runs unlicensed.
 */
object Secrets {
    /**
     * A License built from this null token has no claims, and its isValid returns false.
     */
    val LICENSE: String? = null

    /**
     * The RSA public key (X.509, base64) that licence tokens are verified against. Its private
     * half is not held anywhere, so no token made here can pass.
     */
    const val LICENSE_PUBLIC_KEY: String =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjjU7P+XtK5urCEWFia9kw2izEZAfku9q" +
        "/1TwD4G0iRZOSoGCSpgS2ij3icLXUPhMLgbPGnIqgJQVNcOcoWjJESZBRWTa3bOZgY96TGOM8jJu" +
        "KS7VSBkHiBNDLLL+JzFAxeLyVtFqkiBxoExBBUiak2Ew0kTCkrqssymlgLYTErWSrDoQFZs7Q+zS" +
        "0K705ehrWAsaciRY828majsH1VPDt8J+bFMv2OWsG9l3JHgn3dAjMAdZHgZ57OWn7TLBF5EQlAk5" +
        "EG6JnLaLbpMb8/XRgDA3dakNYaHs1hM8SfJSq6qmfwrl8jgEMKn8nODm8jCqBZg/GrhwrS89hKzA" +
        "xnTVdQIDAQAB"
}
