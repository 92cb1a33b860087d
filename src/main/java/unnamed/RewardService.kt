package unnamed

/**
 * The client of the verification backend; the caller hands it in.
 */
interface RewardService {
    suspend fun fetchPollResult(transactionId: String, request: String): PollResult
}
