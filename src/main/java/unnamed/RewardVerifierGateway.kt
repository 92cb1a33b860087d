/*
 * Adapts PurchaseRewardGateway to RewardVerifier.pollRewardAndReport. The service, attempt limit
 * and between-attempt function are fixed at construction, while each call passes its own
 * transaction, request, callback and block through.
 */
package unnamed

/**
 * Verifies a transaction's reward by polling the service through RewardVerifier.
 */
class RewardVerifierGateway(
    private val service: RewardService,
    private val maxAttempts: Int,
    private val function: suspend (Any?) -> Unit
) : PurchaseRewardGateway {
    override suspend fun verifyReward(
        transactionId: String,
        request: RewardRequest,
        callback: RewardCallback,
        block: RequestBlock
    ): Any? = RewardVerifier.pollRewardAndReport(transactionId, request, service, function, block, maxAttempts, callback)
}
