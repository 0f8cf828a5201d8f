/*
 * Holds an optional MyID code and an optional comparison value, both null by default.
 */
package model

data class MyIdResultModel(val myidCode: String? = null, val comparison: Double? = null)
