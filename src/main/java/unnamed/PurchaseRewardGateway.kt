package unnamed

/**
 * The request text that RewardService.fetchPollResult receives.
 */
typealias RewardRequest = String

/**
 * Called with the reward and the rewards of a verified outcome.
 */
typealias RewardCallback = (Any?, Any?) -> Unit

/**
 * Returns the request it wraps; its value goes to the function run between attempts.
 */
class RequestBlock(private val request: RewardRequest) : () -> Any? {
    override fun invoke(): Any? = request
}

interface PurchaseRewardGateway {
    suspend fun verifyReward(
        transactionId: String,
        request: RewardRequest,
        callback: RewardCallback,
        block: RequestBlock
    ): Any?
}
