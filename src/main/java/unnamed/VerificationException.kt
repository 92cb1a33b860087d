/*
 * Describes failed backend calls as an error category with optional detail, wrapped in an
 * exception whose transient subtype also says whether the call may be retried.
 */
package unnamed

enum class ErrorCategory { NetworkError, UnknownError }

class VerificationError(val code: ErrorCategory, val underlyingMessage: String? = null)

/**
 * A failed call to the verification backend.
 */
open class VerificationException(message: String?, val error: VerificationError) : Exception(message)

class TransientException(
    message: String?,
    error: VerificationError,
    val isRetryable: Boolean
) : VerificationException(message, error)
