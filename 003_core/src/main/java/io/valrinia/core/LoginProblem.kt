package io.valrinia.core

/**
 * User-facing Spanish text for each login failure; the description becomes the LoginFailure
 * message.
 */
enum class LoginProblem(val description: String) {
    /**
     * Used for all transport errors and timeouts, including oversized replies.
     */
    NETWORK("No se pudo conectar con Microsoft o Minecraft. Revisa la conexión y vuelve a intentarlo."),
    APP_REVIEW("Minecraft ha rechazado el registro de Noki: Invalid app registration. No se ha podido verificar la cuenta."),
    FORBIDDEN("Minecraft ha denegado el acceso. Puede faltar la autorización de Noki; no se ha validado la cuenta."),
    XBOX_PROFILE("La cuenta necesita un perfil de Xbox. Completa su configuración en la web oficial de Xbox."),
    FAMILY("Xbox requiere configurar los permisos familiares de esta cuenta."),
    NO_JAVA("No se ha encontrado una licencia activa de Minecraft Java en esta cuenta."),
    NO_PROFILE("La cuenta no tiene un perfil de Minecraft Java disponible. Revisa su configuración en minecraft.net."),
    EXPIRED("La sesión ha caducado. Vuelve a iniciar sesión."),
    SERVICE("El servicio de autenticación no está disponible. Vuelve a intentarlo más tarde."),
    INVALID("El servicio devolvió una respuesta de autenticación no válida."),
    MICROSOFT("No se completó el acceso de Microsoft. Puede haberse cancelado, caducado o faltar autorización para Noki."),
}
