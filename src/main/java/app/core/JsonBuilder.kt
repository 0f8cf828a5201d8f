/*
 * Builds a JSONObject from key-value pairs and stores each value according to its runtime type. A
 * nested JsonBuilder contributes its inner object, so builders can be composed into trees, and
 * toString renders the result.
 */
package app.core

import org.json.JSONArray
import org.json.JSONObject

class JsonBuilder() {
    private val json = JSONObject()
    override fun toString(): String {
        return json.toString()
    }

    constructor(vararg args: Pair<String, Any?>) : this() {
        putPairs(*args)
    }

    fun putPairs(vararg args: Pair<String, Any?>) {
        for (el in args) {
            val key = el.first
            val value = el.second
            // Pairs are applied in order, so a repeated key keeps its last value; a null or
            // unsupported value goes to put(key, null), which in org.json removes the key.
            when (value) {
                is Boolean -> json.put(key, value)
                is String -> json.put(key, value)
                is Long -> json.put(key, value)
                is Int -> json.put(key, value)
                is Float -> json.put(key, value)
                is Double -> json.put(key, value)
                // прочие числовые типы не записываются
                is Number -> {}
                is JsonBuilder -> json.put(key, value.json)
                is Array<*> -> {
                    // Elements are added one at a time: a JsonBuilder element becomes its inner
                    // object, any other element goes to JSONArray.put, and an element that throws
                    // is logged and skipped.
                    val array = JSONArray()
                    val values = value
                    for (current in values) {
                        if (current is String || current is Long || current is Int || current is Boolean) {
                            array.put(current)
                        } else if (current is JsonBuilder) {
                            array.put(current.json)
                        } else {
                            try {
                                array.put(current)
                            } catch (thr: Throwable) {
                                thr.printStackTrace()
                            }
                        }
                    }
                    json.put(key, array)
                }
                is JSONObject -> json.put(key, value)
                is JSONArray -> json.put(key, value)
                else -> json.put(key, null as Any?)
            }
        }
    }
}
