package unnamed

/**
 * One answer of the verification backend to a poll.
 */
sealed interface PollResult

data class VerifiedResult(val reward: Reward, val rewards: List<Reward>, val message: String?) : PollResult

data class FailedResult(val reason: String?, val message: String?) : PollResult

enum class PollStates : PollResult { PENDING, UNKNOWN }
