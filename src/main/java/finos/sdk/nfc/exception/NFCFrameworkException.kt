/*
 * Sealed set of NFC failure kinds: each subclass passes a fixed identifier up as the exception
 * message and can wrap the underlying cause. Because the class is sealed, a when over these types
 * can be exhaustive with no else branch.
 */
package finos.sdk.nfc.exception

/**
 * idError becomes Exception.message, so callers can read the failure kind there as well as from
 * the subclass type.
 */
sealed class NFCFrameworkException(idError: String, cause: Throwable? = null) : Exception(idError, cause) {
    class InvalidMRZKey(cause: Throwable? = null) : NFCFrameworkException("InvalidMRZKey", cause)
    class DeviceNotSupported(cause: Throwable? = null) :
        NFCFrameworkException("DeviceNotSupported", cause)

    class UserCanceled(cause: Throwable? = null) : NFCFrameworkException("UserCanceled", cause)
    class CheckC06Fail(cause: Throwable? = null) : NFCFrameworkException("CheckC06Fail", cause)
    class Unknown(cause: Throwable? = null) : NFCFrameworkException("Unknown", cause)

    class PACESecureMessagingNotEstablished(cause: Throwable? = null) :
        NFCFrameworkException("PACESecureMessagingNotEstablished", cause)

    class ConnectionError(cause: Throwable? = null) :
        NFCFrameworkException("ConnectionError", cause)

    class ChipAuthenticationFailed(cause: Throwable? = null) :
        NFCFrameworkException("ChipAuthenticationFailed", cause)
}
