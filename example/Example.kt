/*
 * Runs one verification at verbose logging against a service that answers pending to every poll,
 * allowing three attempts with half-second pauses, then prints the outcome.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    LogConfig.logLevel = LogLevel.VERBOSE
    val gateway = RewardVerifierGateway(UnpaidRewardService(), 3) { delay(500) }
    val verify = VerifyRewardLambda(gateway, "transaction-1", "request-1") { reward, rewards ->
        println("Rewarded: $reward $rewards")
    }
    println("Outcome: ${verify()}")
}
