/*
 * Wraps an org.json JSONArray with index-based typed getters that mirror JsonData: every getter
 * goes through obtainObject, which wraps nested objects and arrays around the same nodes, and then
 * filters by type, with NonEmpty variants substituting defaults. Iteration and toStringList read
 * the array's internal list via reflection.
 */
package de.wellavel.relight.json

import de.wellavel.relight.utils.Logging
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonDataArray(root: JSONArray) : Iterable<Any> {

    /**
     * Only clear() replaces this reference; any other holder of the old array, such as a parent it
     * was added to, keeps the old contents.
     */
    var root: JSONArray = root
        private set

    fun length(): Int {
        return root.length()
    }

    constructor() : this(JSONArray())

    @Throws(JSONException::class)
    constructor(json: String?) : this(JSONArray(json))

    fun clear() {
        root = JSONArray()
    }

    /**
     * Wrappers are unwrapped so the array stores plain org.json nodes; adding the same wrapper
     * twice stores the same node twice.
     */
    fun add(value: Any?) {
        if (value is JsonData) {
            root.put(value.root)
        } else if (value is JsonDataArray) {
            root.put(value.root)
        } else {
            root.put(value)
        }
    }

    fun obtainNonEmptyArray(i: Int): JsonDataArray {
        val jsonDataArray = obtainArray(i)
        return jsonDataArray ?: JsonDataArray()
    }

    fun obtainNonEmptyDictionary(i: Int): JsonData {
        val jsonData = obtainDictionary(i)
        return jsonData ?: JsonData()
    }

    /**
     * -1 is the fallback for a missing or non-numeric element, so a stored -1 looks like a miss.
     */
    fun obtainNonEmptyNumber(i: Int): Number {
        val number = obtainNumber(i)
        return number ?: -1
    }

    fun obtainNonEmptyNumber(i: Int, defaultValue: Int): Number {
        val number = obtainNumber(i)
        return number ?: defaultValue
    }

    fun obtainNonEmptyString(i: Int): String {
        val string = obtainString(i)
        return string ?: ""
    }

    fun obtainNonEmptyString(i: Int, defaultValue: String): String {
        val string = obtainString(i)
        return string ?: defaultValue
    }

    fun obtainNonEmptyBoolean(i: Int): Boolean {
        val bool = obtainBoolean(i)
        return bool ?: false
    }

    fun obtainNonEmptyBoolean(i: Int, defaultValue: Boolean): Boolean {
        val bool = obtainBoolean(i)
        return bool ?: defaultValue
    }

    fun obtainArray(i: Int): JsonDataArray? {
        val value = obtainObject(i)
        return if (value is JsonDataArray) {
            value
        } else null
    }

    fun obtainDictionary(i: Int): JsonData? {
        val value = obtainObject(i)
        return if (value is JsonData) {
            value
        } else null
    }

    fun obtainNumber(i: Int): Number? {
        val value = obtainObject(i)
        return if (value is Number) {
            value
        } else null
    }

    fun obtainString(i: Int): String? {
        val value = obtainObject(i)
        return if (value is String) {
            value
        } else null
    }

    fun obtainBoolean(i: Int): Boolean? {
        val value = obtainObject(i)
        return if (value is Boolean) {
            value
        } else null
    }

    /**
     * Indexes at or past the length yield null without calling get; any JSONException from get,
     * for example on a negative index, is also turned into null.
     */
    fun obtainObject(i: Int): Any? {
        if (root.length() > i) {
            return try {
                val obj = root.get(i)
                if (obj is JSONObject) {
                    JsonData(obj)
                } else {
                    if (obj is JSONArray) {
                        JsonDataArray(obj)
                    } else obj
                }
            } catch (e: JSONException) {
                null
            }

        }
        return null
    }

    /**
     * Keeps only String and Int elements, with Int written in decimal; Long, Double, Boolean,
     * nested containers and nulls are dropped. Example: ["a",3,2.5,true] gives ["a","3"].
     */
    fun toStringList(): List<String> {
        val result = ArrayList<String>()
        val list = obtainRootList()
        if (list == null) {
            // Fatal..
            System.exit(5)
            return ArrayList()
        }
        val it = list.iterator()
        while (it.hasNext()) {
            val next = it.next()
            if (next is String) {
                result.add(next)
            } else if (next is Int) {
                result.add(Integer.toString(next))
            }
        }

        return result
    }

    override fun toString(): String {
        return root.toString()
    }

    /**
     * Iterates the live backing list, so elements are raw org.json values, not wrapped as JsonData
     * or JsonDataArray.
     */
    override fun iterator(): Iterator<Any> {
        val list = obtainRootList()
        if (list == null) {
            // Fatal..
            System.exit(3)
            return ArrayList<Any>().iterator()
        } else {
            return list.iterator()
        }
    }

    /**
     * Reads JSONArray's private "values" field by reflection and returns that list itself; changes
     * to it change root. Returns null if the field holds anything other than an ArrayList.
     */
    fun obtainRootList(): ArrayList<Any>? {
        try {
            val values = JSONArray::class.java.getDeclaredField("values")
            values.isAccessible = true
            val list = values.get(root)
            return if (list is ArrayList<*>) {
                list as ArrayList<Any>
            } else null
        } catch (ignore: NoSuchFieldException) {
            // dev error
            Logging.error("Could not get field.")
            System.exit(4)
        } catch (ignore: IllegalAccessException) {
            // dev error
            Logging.error("Could not get field.")
            System.exit(4)
        }

        return null
    }
}
