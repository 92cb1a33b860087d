package unnamed

/**
 * Runs the reward verification of one transaction through the gateway.
 */
class VerifyRewardLambda(
    private val verifier: PurchaseRewardGateway,
    private val transactionId: String,
    private val request: RewardRequest,
    private val callback: RewardCallback
) {
    suspend operator fun invoke(): Any? {
        // A new RequestBlock wraps the request on each call; the gateway's result is returned
        // unchanged.
        val block = RequestBlock(request)
        return verifier.verifyReward(transactionId, request, callback, block)
    }
}
