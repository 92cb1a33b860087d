package unnamed

/**
 * A reward as the backend reports it.
 */
sealed interface Reward

data class ProductReward(val id: String, val amount: Int) : Reward

data class CurrencyReward(val id: String, val amount: Int) : Reward

enum class RewardTag : Reward { ZERO, UNKNOWN }
