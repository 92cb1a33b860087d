/*
 * Runs VerifyRewardLambda over a RewardVerifierGateway whose service answers pending and then
 * verified. The test expects the converted verified outcome back and one callback call with its
 * reward and rewards.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VerifyRewardLambdaTest {
    @Test
    fun `verifies through the gateway`() = runBlocking {
        val got = mutableListOf<Any?>()
        val answer = VerifiedResult(ProductReward("p", 1), listOf(CurrencyReward("c", 2)), "ok")
        val gateway = RewardVerifierGateway(ScriptedService(PollStates.PENDING, answer), 2) {}
        // The trailing () invokes the lambda at once.
        val outcome = VerifyRewardLambda(gateway, "tx", "req") { reward, rewards -> got.add(reward to rewards) }()
        val expected = VerifiedReward(ProductRewardResult("p", 1), listOf(CurrencyRewardResult("c", 2)), "ok")
        assertEquals(expected, outcome)
        assertEquals(listOf(expected.reward to expected.rewards), got)
    }
}
