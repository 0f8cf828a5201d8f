/*
 * Holds a title, three advice texts and their three icon values, each defaulting to empty or zero.
 */
package model

data class MyIdLivenessAdviceModel(
  val title: String = "",
  val first: String = "",
  val second: String = "",
  val third: String = "",
  val firstIcon: Int = 0,
  val secondIcon: Int = 0,
  val thirdIcon: Int = 0,
)
