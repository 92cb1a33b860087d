/*
 * Tests RewardVerifier against scripted backend answers: reward conversion, callback reporting,
 * how one attempt maps each exception, the outcome of an exhausted poll, and which log lines each
 * level lets through. ScriptedService replays its answers in order and throws those that are
 * exceptions. Logging state is global, so each test restores it.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CancellationException

// Answers each poll with its next answer, throwing the answers that are exceptions.
class ScriptedService(private vararg val answers: Any) : RewardService {
    /**
     * Index of the next answer; a fetch past the last one throws ArrayIndexOutOfBoundsException.
     */
    private var polls = 0

    override suspend fun fetchPollResult(transactionId: String, request: String): PollResult =
        when (val answer = answers[polls++]) {
            is Exception -> throw answer
            else -> answer as PollResult
        }
}

class RewardVerifierTest {
    /**
     * Captured before any test swaps the handler, so restoreLogging can reinstate it.
     */
    private val defaultHandler = Logging.handler
    private val ran = mutableListOf<Any?>()
    /**
     * This is not a TransientException, yet the single-attempt test expects it to signal a retry.
     */
    private val network = VerificationException("down", VerificationError(ErrorCategory.NetworkError))

    @AfterEach
    fun restoreLogging() {
        // Without this reset, the VERBOSE level set in the logging test would leak into later
        // tests.
        LogConfig.logLevel = LogLevel.DEBUG
        Logging.handler = defaultHandler
    }

    /**
     * The block returns "block", so each run of the default between-attempt function adds "block"
     * to ran.
     */
    private suspend fun poll(service: RewardService, maxAttempts: Int, function: suspend (Any?) -> Unit = { ran += it }) =
        RewardVerifier.pollRewardVerification("tx", "req", service, function, { "block" }, maxAttempts)

    /**
     * Runs a single attempt and returns its PollStep, not a final outcome.
     */
    private fun fetch(answer: Any) = runBlocking { RewardVerifier.fetchRewardVerification("tx", "req", ScriptedService(answer)) }

    @Test
    fun `pending then verified converts each reward`() = runBlocking {
        val verified = VerifiedResult(
            ProductReward("p", 1), listOf(CurrencyReward("c", 2), RewardTag.ZERO, RewardTag.UNKNOWN), "ok"
        )
        val expected = VerifiedReward(
            ProductRewardResult("p", 1), listOf(CurrencyRewardResult("c", 2), ZeroReward, UnknownReward), "ok"
        )
        // Three attempts are allowed, but the verified second answer ends polling, so the function
        // runs once, between the two polls.
        assertEquals(expected, poll(ScriptedService(PollStates.PENDING, verified), 3))
        assertEquals(listOf<Any?>("block"), ran)
    }

    @Test
    fun `only a verified outcome reaches the callback`() = runBlocking {
        val got = mutableListOf<Pair<Any?, Any?>>()
        suspend fun report(answer: PollResult) =
            RewardVerifier.pollRewardAndReport("tx", "req", ScriptedService(answer), {}, { null }, 1) { r, rs -> got += r to rs }
        assertEquals(FailedReport("r", "m"), report(FailedResult("r", "m")))
        assertEquals(emptyList<Any>(), got)
        // Converted values reach the callback: ZERO becomes ZeroReward, and UNKNOWN inside the
        // list becomes UnknownReward.
        report(VerifiedResult(RewardTag.ZERO, listOf(RewardTag.UNKNOWN), null))
        assertEquals(listOf<Pair<Any?, Any?>>(ZeroReward to listOf(UnknownReward)), got)
    }

    @Test
    fun `errors of one attempt`() {
        assertEquals(PollSignal.TRANSIENT_ERROR, fetch(network))
        val other = VerificationError(ErrorCategory.UnknownError, "detail")
        assertEquals(PollSignal.TRANSIENT_ERROR, fetch(TransientException("busy", other, true)))
        // When the error is not retryable, the attempt completes with the message and the
        // underlying detail appended in parentheses.
        assertEquals(Completed(ErrorResult("busy (detail)")), fetch(TransientException("busy", other, false)))
        assertEquals(Completed(ErrorResult("bad")), fetch(VerificationException("bad", VerificationError(ErrorCategory.UnknownError, " "))))
        assertEquals(Completed(ErrorResult("boom")), fetch(IllegalStateException("boom")))
        // With a blank message, the exception's simple class name is used instead.
        assertEquals(Completed(ErrorResult("IllegalStateException")), fetch(IllegalStateException(" ")))
        // Cancellation is rethrown rather than turned into an ErrorResult.
        assertThrows<CancellationException> { fetch(CancellationException("stop")) }
    }

    @Test
    fun `final outcome rules`() = runBlocking {
        // An UNKNOWN answer outlasts a later pending one, while between pending and a transient
        // error the last attempt decides.
        assertEquals(RewardPollResult.UNKNOWN, poll(ScriptedService(PollStates.UNKNOWN, PollStates.PENDING), 2))
        assertEquals(RewardPollResult.TRANSIENT_ERROR, poll(ScriptedService(PollStates.PENDING, network), 2))
        assertEquals(RewardPollResult.PENDING, poll(ScriptedService(network, PollStates.PENDING), 2))
        // Zero attempts return PENDING without any fetch; the empty service would otherwise throw.
        assertEquals(RewardPollResult.PENDING, poll(ScriptedService(), 0))
        // A second fetch would fail on the missing answer instead.
        val failed = poll(ScriptedService(PollStates.PENDING), 2) { error("no") }
        assertEquals(ErrorResult("Failed to schedule the next reward verification poll attempt."), failed)
    }

    @Test
    fun `logging follows the level`() = runBlocking {
        val lines = mutableListOf<String>()
        Logging.handler = object : LogHandler {
            override fun verbose(tag: String, message: String) { lines += "$tag $message" }
            override fun debug(tag: String, message: String) { lines += "$tag $message" }
        }
        val start = "[Purchases] - DEBUG Reward verification poll start transactionId=tx maxAttempts=1"
        val answer = VerifiedResult(ProductReward("p", 1), emptyList(), null)
        poll(ScriptedService(answer), 1)
        // At the default DEBUG level only the start line passes, because the attempt and result
        // lines are VERBOSE.
        assertEquals(listOf(start), lines)
        lines.clear()
        LogConfig.logLevel = LogLevel.VERBOSE
        poll(ScriptedService(answer), 1)
        assertEquals(listOf(
            start,
            "[Purchases] - VERBOSE Reward verification poll attempt 1/1 transactionId=tx",
            "[Purchases] - VERBOSE Reward verification poll result=verified(reward=ProductReward(id=p, amount=1)) transactionId=tx"
        ), lines)
    }
}
