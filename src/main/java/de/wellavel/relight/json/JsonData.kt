/*
 * Wraps an org.json JSONObject so values can be read, written, removed and merged by dot-separated
 * paths, where each segment is an object key or, inside an array, a decimal index. Every typed
 * getter funnels through obtainObjectWithPath, then keeps the value only if it has the wanted
 * type; the NonEmpty variants swap a miss for a default. Nested objects and arrays come back
 * wrapped as JsonData or JsonDataArray around the very same nodes, so writes through a returned
 * wrapper change this tree. A separate name-to-object map lives beside the JSON and is never
 * serialized or reached by paths.
 */
package de.wellavel.relight.json

import de.wellavel.relight.utils.Logging
import java.util.StringTokenizer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonData(val root: JSONObject) : Iterable<Map.Entry<String, Any>> {

    /**
     * Created lazily on the first write; stays null until then, which reads treat as "no entry".
     */
    private var customObjects: HashMap<String, Any>? = null

    fun length(): Int {
        return root.length()
    }

    constructor() : this(JSONObject())

    @Throws(JSONException::class)
    constructor(json: String?) : this(JSONObject(json))

    /**
     * Returns the object previously stored under the same name, or null, as HashMap.put does.
     */
    fun writeCustomObject(name: String, customObject: Any): Any? {
        if (customObjects == null) {
            customObjects = HashMap()
        }
        return customObjects!!.put(name, customObject)
    }

    /**
     * The name is looked up literally; a dotted name only logs a warning and is not split into a
     * path.
     */
    fun obtainCustomObject(name: String): Any? {
        if (name.contains(".")) {
            Logging.warn("Custom objects do not support a path.")
        }
        return if (customObjects == null) {
            null
        } else customObjects!![name]
    }

    fun obtainEmpty(): Boolean {
        return root.length() == 0
    }

    fun obtainNames(): JsonDataArray {
        return JsonDataArray(root.names())
    }

    /**
     * "NonEmpty" means non-null here: a missing path or a non-string value yields "", while an
     * existing empty string is returned as is.
     */
    fun obtainNonEmptyStringWithPath(path: String?): String {
        val obj = obtainStringWithPath(path)
        return obj ?: ""
    }

    /**
     * The default is only dereferenced when the path misses, so a null default is tolerated as
     * long as the string exists.
     */
    fun obtainNonEmptyStringWithPath(path: String?, defaultValue: String?): String {
        val obj = obtainStringWithPath(path)
        return obj ?: defaultValue!!
    }

    fun obtainNonEmptyArrayWithPath(path: String?): JsonDataArray {
        val dataArray = obtainArrayWithPath(path)
        return dataArray ?: JsonDataArray()
    }

    fun obtainNonEmptyDictionaryWithPath(path: String?): JsonData {
        val jsonData = obtainDictionaryWithPath(path)
        return jsonData ?: JsonData(JSONObject())
    }

    /**
     * -1 is the fallback for a missing or non-numeric value, so a stored -1 cannot be told apart
     * from a miss.
     */
    fun obtainNonEmptyNumberWithPath(path: String?): Number {
        val number = obtainNumberWithPath(path)
        return number ?: -1
    }

    fun obtainNonEmptyNumberWithPath(path: String?, defaultValue: Number?): Number {
        val number = obtainNumberWithPath(path)
        return number ?: defaultValue!!
    }

    fun obtainNonEmptyBooleanWithPath(path: String?): Boolean {
        val boolean = obtainBooleanWithPath(path)
        return boolean ?: false
    }

    fun obtainNonEmptyBooleanWithPath(path: String?, defaultValue: Boolean): Boolean {
        val boolean = obtainBooleanWithPath(path)
        return boolean ?: defaultValue
    }

    /**
     * No conversion is done: a stored number 5 is not returned as "5", it yields null.
     */
    fun obtainStringWithPath(path: String?): String? {
        val value = obtainObjectWithPath(path)
        return if (value is String) {
            value
        } else null
    }

    fun obtainArrayWithPath(path: String?): JsonDataArray? {
        val value = obtainObjectWithPath(path)
        return if (value is JsonDataArray) {
            value
        } else null
    }

    /**
     * Looks up a single direct key only, without path splitting; a missing key or a non-object
     * value is reported by getJSONObject as JSONException and turned into null.
     */
    fun obtainDictionary(name: String?): JsonData? {
        // This is no convenience method..
        try {
            val jsonObject = root.getJSONObject(name)
            return JsonData(jsonObject)
        } catch (ignore: JSONException) {
        }
        return null
    }

    fun obtainDictionaryWithPath(path: String?): JsonData? {
        val value = obtainObjectWithPath(path)
        return if (value is JsonData) {
            value
        } else null
    }

    /**
     * The Number keeps whatever boxed type the parser stored, such as Int, Long or Double.
     */
    fun obtainNumberWithPath(path: String?): Number? {
        val value = obtainObjectWithPath(path)
        return if (value is Number) {
            value
        } else null
    }

    fun obtainBooleanWithPath(path: String?): Boolean? {
        val value = obtainObjectWithPath(path)
        return if (value is Boolean) {
            value
        } else null
    }

    /**
     * Writes "value" to path
     *
     * @param path      Path
     * @param value     Value. JsonData or JsonDataArray will be added properly
     */
    fun writeValue(path: String?, value: Any?) {
        // By specifying a key, we can insert values with path.
        if (path == null || path.isEmpty()) {
            if (Logging.hasErrorLogLevel()) {
                Logging.error("Key must not be null or empty")
            }
            return
        }

        // Every segment but the last names an intermediate object. An existing child object is
        // reused; a missing key, or a value that is not an object (including an array), is
        // replaced by a new empty object. Example: writeValue("a.b", 5) on {"a":3} gives
        // {"a":{"b":5}}.
        var cur: JSONObject? = root
        // StringTokenizer skips empty segments, so "a..b" acts like "a.b" and a path made only of
        // dots writes nothing.
        val tokenizer = StringTokenizer(path, ".")

        while (tokenizer.hasMoreTokens()) {
            val token = tokenizer.nextToken()
            if (tokenizer.hasMoreTokens()) {
                // Not last element..
                // Check if child exists
                cur = try {
                    cur!!.get(token) as JSONObject
                } catch (ignore: JSONException) {
                    putNewChild(cur, token)
                } catch (ignore: ClassCastException) {
                    putNewChild(cur, token)
                }
                if (cur == null) {
                    System.exit(1)
                    return
                }
            } else {
                try {
                    // Set value if valid
                    if (value is JsonData) {
                        cur!!.put(token, value.root)
                    } else if (value is JsonDataArray) {
                        cur!!.put(token, value.root)
                    } else {
                        // With org.json, putting a null value removes the key instead of storing
                        // null.
                        cur!!.put(token, value)
                    }
                    cur = null // stop!
                } catch (e: JSONException) {
                    Logging.error("Cannot write value at $path")
                }
                break
            }
        }
    }

    /**
     * Returns null only if put rejects the key, which the caller treats as fatal.
     */
    private fun putNewChild(parent: JSONObject?, key: String): JSONObject? {
        val child = JSONObject()
        return try {
            parent!!.put(key, child)
            child
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Walks like obtainObjectWithPath, then removes the last segment from the object or array it
     * ends on. Returns true only when something was actually removed; a missing key, a bad index,
     * a wrong type along the way, or an empty path yields false.
     */
    fun removeValueAtPath(path: String?): Boolean {
        var obj: Any? = root
        val tokenizer = StringTokenizer(path, ".")

        while (tokenizer.hasMoreTokens()) {
            val token = tokenizer.nextToken()
            if (!tokenizer.hasMoreTokens()) {
                // Again: Two cases. Array or Object
                if (obj is JSONObject) {
                    if (obj.remove(token) != null) {
                        return true
                    }
                } else if (obj is JSONArray) {
                    try {
                        // Removing from an array shifts later elements down, so indexes after this
                        // one change.
                        val removed = obj.remove(Integer.parseInt(token))
                        return removed != null
                    } catch (ignore: NumberFormatException) {
                        return false
                    }

                }
            } else {
                try {
                    // Again there are two different cases we have to detect
                    if (obj is JSONArray) {
                        try {
                            obj = obj.get(Integer.parseInt(token))
                        } catch (ignore: NumberFormatException) {
                            return false
                        }

                    } else {
                        // Assuming dictionary. so types have to match..
                        obj = (obj as JSONObject).get(token)
                    }
                } catch (ignore: JSONException) {
                    return false
                } catch (ignore: ClassCastException) {
                    return false
                }

            }
        }

        return false
    }

    /**
     * Reads the JSONObject's private "nameValuePairs" field by reflection and iterates that live
     * map directly, so entries are those of root itself, not a copy. If the field holds anything
     * other than a HashMap, iteration is empty.
     */
    override fun iterator(): Iterator<Map.Entry<String, Any>> {
        try {
            // Try to access to hashmap via reflection
            val nameValuePairs = JSONObject::class.java.getDeclaredField("nameValuePairs")
            nameValuePairs.isAccessible = true
            val map = nameValuePairs.get(root)
            return if (map is HashMap<*, *>) {
                (map as HashMap<String, Any>).iterator()
            } else HashMap<String, Any>().iterator()
        } catch (ignore: NoSuchFieldException) {
            Logging.error("Iterator creation failed.")
            System.exit(2)
        } catch (ignore: IllegalAccessException) {
            Logging.error("Iterator creation failed.")
            System.exit(2)
        }

        return HashMap<String, Any>().iterator()
    }

    override fun toString(): String {
        return root.toString()
    }

    /**
     * Descends one segment at a time: within an array the segment must parse as an index,
     * otherwise the current node is cast to an object and indexed by key. Any missing key,
     * out-of-range index, non-numeric segment on an array or scalar in the middle of the path
     * returns null. With no segments the root itself is returned, wrapped as JsonData.
     */
    fun obtainObjectWithPath(path: String?): Any? {
        var obj: Any = root
        val tokenizer = StringTokenizer(path, ".")

        while (tokenizer.hasMoreTokens()) {
            val token = tokenizer.nextToken()
            try {
                // Again there are two different cases we have to detect
                if (obj is JSONArray) {
                    try {
                        obj = obj.get(Integer.parseInt(token))
                    } catch (ignore: NumberFormatException) {
                        return null
                    }

                } else {
                    // Assuming dictionary. so types have to match..
                    obj = (obj as JSONObject).get(token)
                }
            } catch (ignore: JSONException) {
                return null
            } catch (ignore: ClassCastException) {
                return null
            }

        }

        // Containers are wrapped around the same node (not copied); scalars, strings and
        // JSONObject.NULL are returned unchanged.
        return if (obj is JSONObject) {
            JsonData(obj)
        } else {
            if (obj is JSONArray) {
                JsonDataArray(obj)
            } else obj
        }

    }

    /**
     * Merge another dictionary to this one.
     *
     * @param update Second dictionary to add/manipulate this database
     */
    @Throws(JSONException::class)
    fun merge(update: JsonData) {
        merge(root, update.root, null, null, false)
    }

    /**
     * Merge another dictionary to this one.
     *
     * @param update                       Second dictionary to add/manipulate this database
     * @param keysToReplace                Set of keys which are not merged. Only replaced / added.
     * @param keysToReplaceContainingKeys  Keys of entries whose contained keys are first replaced and then merged.
     */
    @Throws(JSONException::class)
    fun merge(update: JsonData, keysToReplace: Set<String>?, keysToReplaceContainingKeys: Set<String>?) {
        merge(root, update.root, keysToReplace, keysToReplaceContainingKeys, false)
    }

    /**
     * Copies each key of merging into target. A key in keysToReplace, or any key when replaceAll
     * is set, overwrites the target value wholesale. An object value merges recursively only if
     * the target also holds an object there; if the target holds a scalar, the update is skipped
     * and the target keeps its value. Any other value, arrays included, overwrites. Example:
     * target {"a":{"x":1},"b":2} merged with {"a":{"y":3},"b":{"z":4}} gives
     * {"a":{"x":1,"y":3},"b":2}.
     */
    @Throws(JSONException::class)
    private fun merge(target: JSONObject, merging: JSONObject, keysToReplace: Set<String>?, keysToReplaceContainingKeys: Set<String>?, replaceAll: Boolean): JSONObject {
        val iterator = merging.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val obj = merging.get(key)
            // keysToReplace is passed down unchanged, so it matches the key at any nesting depth,
            // not only at the top.
            if (replaceAll || keysToReplace != null && keysToReplace.contains(key)) {
                // Key specifies to replace, not to merge!
                target.put(key, obj)
            } else if (obj is JSONObject) {
                // If the key accumulates a JSONObject we need to do it recursively
                if (target.has(key)) {
                    // Check if target value is still a JSONObject. Only then merging is possible
                    val innerObject = target.get(key)
                    if (innerObject is JSONObject) {
                        // For these keys a first pass overwrites every direct child of the target
                        // object with the update's child, then the normal recursive merge runs
                        // over the same pair.
                        if (keysToReplaceContainingKeys != null && keysToReplaceContainingKeys.contains(key)) {
                            // We are in a object where all keys are to be replaced!
                            merge(innerObject, obj, null, null, true)
                        }
                        // Merge at the next round
                        merge(innerObject, obj, keysToReplace, keysToReplaceContainingKeys, false)
                    } else {
                        // Cannot merge objects
                        continue
                    }
                } else {
                    // No merge possible. Just take child of merging object
                    target.put(key, obj)
                }
            } else {
                // No JSONObject, so the value is just set.
                target.put(key, obj)
            }
        }
        return target
    }

}
