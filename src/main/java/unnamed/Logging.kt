package unnamed

/**
 * Levels in rising order, so that `LogConfig.logLevel <= level` lets a line through.
 */
enum class LogLevel { VERBOSE, DEBUG }

object LogConfig {
    var logLevel = LogLevel.DEBUG
}

interface LogHandler {
    fun verbose(tag: String, message: String)
    fun debug(tag: String, message: String)
}

object Logging {
    // Writes each line with its tag to standard output unless the caller sets another handler.
    var handler: LogHandler = object : LogHandler {
        override fun verbose(tag: String, message: String) = println("$tag: $message")
        override fun debug(tag: String, message: String) = println("$tag: $message")
    }
}
