package unnamed

/**
 * A reward as the library hands it to its caller.
 */
sealed interface ConvertedReward

data class ProductRewardResult(val id: String, val amount: Int) : ConvertedReward

data class CurrencyRewardResult(val id: String, val amount: Int) : ConvertedReward

data object ZeroReward : ConvertedReward

data object UnknownReward : ConvertedReward
