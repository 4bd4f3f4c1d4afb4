/*
 * Lists sign-in failure kinds, each carrying a fixed Spanish message for the user.
 */
package io.valrinia.core

/**
 * Each constant's description is fixed at declaration, so callers can show it as is.
 */
enum class LoginProblem(val description: String) {
    NETWORK("No se pudo conectar con Microsoft o Minecraft. Revisa la conexión y vuelve a intentarlo."),
    /**
     * APP_REVIEW names pending app authorization, while FORBIDDEN leaves the cause of the refusal
     * open.
     */
    APP_REVIEW("Minecraft ha rechazado el registro de Noki. Su App ID sigue pendiente de autorización por Mojang."),
    FORBIDDEN("Minecraft ha denegado el acceso. Puede faltar la autorización de Noki; no se ha validado la cuenta."),
    XBOX_PROFILE("La cuenta necesita un perfil de Xbox. Completa su configuración en la web oficial de Xbox."),
    FAMILY("Xbox requiere configurar los permisos familiares de esta cuenta."),
    NO_JAVA("No se ha encontrado una licencia activa de Minecraft Java en esta cuenta."),
    NO_PROFILE("La cuenta no tiene un perfil de Minecraft Java disponible. Revisa su configuración en minecraft.net."),
    EXPIRED("La sesión ha caducado. Vuelve a iniciar sesión."),
    SERVICE("El servicio de autenticación no está disponible. Vuelve a intentarlo más tarde."),
    INVALID("El servicio devolvió una respuesta de autenticación no válida."),
    /**
     * Covers a Microsoft sign-in that was cancelled, timed out or lacked authorization.
     */
    MICROSOFT("No se completó el acceso de Microsoft. Puede haberse cancelado, caducado o faltar autorización para Noki.");
}
