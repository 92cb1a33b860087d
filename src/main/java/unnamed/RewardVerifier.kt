/*
 * Queries a reward service for one transaction's verification state, up to a fixed number of
 * attempts, and settles on one outcome. pollRewardAndReport calls pollRewardVerification, which
 * loops over fetchRewardVerification. From the second attempt on, runWithCallback runs first.
 * fetchRewardVerification turns each service reply or exception into either a Completed step,
 * which ends polling, or a PollSignal, which lets the loop go on. When no attempt completes, the
 * loop's flags pick the outcome, and a reported reward is passed to the caller's callback.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * Polls the reward verification state of a transaction and reports the final outcome.
 */
object RewardVerifier {

    /**
     * Produces the short label used in the verbose per-attempt log line.
     */
    fun describePollResult(pollResult: PollResult): String =
        when (pollResult) {
            is VerifiedResult -> "verified(reward=${pollResult.reward})"
            PollStates.PENDING -> "pending"
            is FailedResult -> "failed"
            PollStates.UNKNOWN -> "unknown"
        }

    /**
     * The two RewardTag constants have no data of their own, so they map to the ZeroReward and
     * UnknownReward objects.
     */
    fun convertReward(reward: Reward): ConvertedReward =
        when (reward) {
            is ProductReward -> ProductRewardResult(reward.id, reward.amount)
            is CurrencyReward -> CurrencyRewardResult(reward.id, reward.amount)
            RewardTag.ZERO -> ZeroReward
            RewardTag.UNKNOWN -> UnknownReward
        }

    // Returns false when the callback between two attempts fails.
    suspend fun runWithCallback(function: suspend (Any?) -> Unit, block: () -> Any?): Boolean {
        // The block's return value is passed to function, and the result is true only if both
        // finish without throwing.
        return try {
            function(block())
            true
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the poll instead of being reported as
            // a failed callback.
            throw e
        } catch (e: Exception) {
            false
        }
    }

    suspend fun fetchRewardVerification(
        transactionId: String,
        request: String,
        service: RewardService
    ): PollStep {
        return try {
            val pollResult = service.fetchPollResult(transactionId, request)
            val level = LogLevel.VERBOSE
            if (LogConfig.logLevel <= level) {
                Logging.handler.verbose(
                    "[Purchases] - ${level.name}",
                    "Reward verification poll result=${describePollResult(pollResult)} transactionId=$transactionId"
                )
            }
            // Verified and failed replies end polling through Completed, while pending and unknown
            // replies only signal the loop.
            when (pollResult) {
                is VerifiedResult -> Completed(
                    VerifiedReward(
                        reward = convertReward(pollResult.reward),
                        rewards = pollResult.rewards.map(::convertReward),
                        message = pollResult.message
                    )
                )

                is FailedResult -> Completed(FailedReport(reason = pollResult.reason, message = pollResult.message))
                PollStates.PENDING -> PollSignal.PENDING
                PollStates.UNKNOWN -> PollSignal.UNKNOWN
            }
        } catch (e: CancellationException) {
            // Rethrown so that the generic catch below does not turn cancellation into an
            // ErrorResult.
            throw e
        } catch (exception: VerificationException) {
            handleVerificationError(exception, transactionId)
        } catch (e: Exception) {
            // Uses the exception message unless it is null or blank, so an IOException with a
            // blank message yields "IOException".
            Completed(
                ErrorResult(
                    e.message?.takeIf(String::isNotBlank) ?: e.javaClass.simpleName
                )
            )
        }
    }

    // Network errors and retryable failures are retried; anything else ends the poll with an error.
    private fun handleVerificationError(exception: VerificationException, transactionId: String): PollStep {
        val error = exception.error
        // Because && binds tighter than ||, this is true for a network error code or for a
        // TransientException that is retryable.
        return if (error.code == ErrorCategory.NetworkError || exception is TransientException && exception.isRetryable) {
            val level = LogLevel.VERBOSE
            if (LogConfig.logLevel <= level) {
                Logging.handler.verbose(
                    "[Purchases] - ${level.name}",
                    "Reward verification poll transient error, retrying: ${error.code} transactionId=$transactionId"
                )
            }
            PollSignal.TRANSIENT_ERROR
        } else {
            val detail = error.underlyingMessage
                ?.takeIf(String::isNotBlank)
            // For example, a message "Bad request" with underlying "timeout" gives "Bad request
            // (timeout)", and a blank underlying message gives just "Bad request".
            Completed(ErrorResult(if (detail != null) "${exception.message} ($detail)" else exception.message))
        }
    }

    suspend fun pollRewardVerification(
        transactionId: String,
        request: String,
        service: RewardService,
        function: suspend (Any?) -> Unit,
        block: () -> Any?,
        maxAttempts: Int
    ): RewardPollOutcome {
        val debugLevel = LogLevel.DEBUG
        if (LogConfig.logLevel <= debugLevel) {
            Logging.handler.debug(
                "[Purchases] - ${debugLevel.name}",
                "Reward verification poll start transactionId=$transactionId maxAttempts=$maxAttempts"
            )
        }

        var result: RewardPollOutcome? = null
        var lastWasTransientError = false
        var sawUnknown = false
        var current = 0

        // Ends on the first completed result or failed callback, or after maxAttempts fetches, and
        // a maxAttempts of zero or less makes no fetch and returns PENDING.
        while (current < maxAttempts && result == null) {
            val attempt = current + 1
            val level = LogLevel.VERBOSE
            if (LogConfig.logLevel <= level) {
                Logging.handler.verbose(
                    "[Purchases] - ${level.name}",
                    "Reward verification poll attempt $attempt/$maxAttempts transactionId=$transactionId"
                )
            }
            // The callback is skipped before the first attempt, and if it fails the loop ends
            // without fetching or counting that attempt.
            if (current > 0 && !runWithCallback(function, block)) {
                result = ErrorResult("Failed to schedule the next reward verification poll attempt.")
            } else {
                when (val step = fetchRewardVerification(transactionId, request, service)) {
                    is Completed -> result = step.result
                    // lastWasTransientError reflects only the latest signal, so a pending reply
                    // after a transient error clears it.
                    PollSignal.PENDING -> lastWasTransientError = false
                    PollSignal.TRANSIENT_ERROR -> lastWasTransientError = true
                    // sawUnknown is never reset, so one UNKNOWN attempt makes the final outcome
                    // UNKNOWN even if later attempts are pending.
                    PollSignal.UNKNOWN -> {
                        lastWasTransientError = false
                        sawUnknown = true
                    }
                }
                current = attempt
            }
        }

        // For example, TRANSIENT then PENDING gives PENDING, PENDING then TRANSIENT gives
        // TRANSIENT_ERROR, and any UNKNOWN gives UNKNOWN.
        return result ?: when {
            sawUnknown -> RewardPollResult.UNKNOWN
            lastWasTransientError -> RewardPollResult.TRANSIENT_ERROR
            else -> RewardPollResult.PENDING
        }
    }

    suspend fun pollRewardAndReport(
        transactionId: String,
        request: String,
        service: RewardService,
        function: suspend (Any?) -> Unit,
        block: () -> Any?,
        maxAttempts: Int,
        callback: (Any?, Any?) -> Unit
    ): RewardPollOutcome {
        val outcome = pollRewardVerification(transactionId, request, service, function, block, maxAttempts)
        // Only ReportedReward outcomes reach the callback, and every outcome is returned
        // unchanged.
        if (outcome is ReportedReward) {
            callback(outcome.reward, outcome.rewards)
        }
        return outcome
    }
}
