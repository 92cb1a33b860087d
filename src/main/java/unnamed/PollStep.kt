package unnamed

/**
 * What one poll means for the loop: Completed ends it, a PollSignal lets it try again.
 */
sealed interface PollStep

data class Completed(val result: RewardPollOutcome) : PollStep

enum class PollSignal : PollStep { PENDING, TRANSIENT_ERROR, UNKNOWN }
