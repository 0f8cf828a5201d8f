package model

/**
 * Empty strings and zero icon ids are defaults when advice is unset.
 */
data class MyIdLivenessAdviceModel(
  val title: String = "",
  val msgAdviceFirst: String = "",
  val msgAdviceSecond: String = "",
  val msgAdviceThird: String = "",
  val iconAdviceFirst: Int = 0,
  val iconAdviceSecond: Int = 0,
  val iconAdviceThird: Int = 0,
)
