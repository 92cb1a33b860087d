package unnamed

/**
 * The final outcome of polling one transaction.
 */
sealed interface RewardPollOutcome

/**
 * An outcome whose rewards are handed to the caller's callback.
 */
sealed interface ReportedReward : RewardPollOutcome {
    val reward: ConvertedReward
    val rewards: List<ConvertedReward>
}

data class VerifiedReward(
    override val reward: ConvertedReward,
    override val rewards: List<ConvertedReward>,
    val message: String?
) : ReportedReward

data class FailedReport(val reason: String?, val message: String?) : RewardPollOutcome

data class ErrorResult(val message: String?) : RewardPollOutcome

enum class RewardPollResult : RewardPollOutcome { PENDING, TRANSIENT_ERROR, UNKNOWN }
