// A stand-in for the verification backend, an outside billing service that is not rebuilt here:
// it answers as an unpaid backend, pending to every poll. It serves the example only.
package unnamed

class UnpaidRewardService : RewardService {
    override suspend fun fetchPollResult(transactionId: String, request: String): PollResult = PollStates.PENDING
}
