/*
 * Pins down JsonData and JsonDataArray on Android's org.json, which is why the tests run under
 * Robolectric. Paths are dot-separated, and a numeric segment indexes an array. Typed getters
 * return null on a type mismatch or a missing path, while the NonEmpty variants return a default
 * instead. The tests also cover writing, removing and merging along paths and iterating over
 * entries.
 */
package de.wellavel.relight.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's JSON helpers, on Android's org.json. */
@RunWith(RobolectricTestRunner::class)
class JsonDataTest {
    /**
     * Shared fixture: "a" holds an array mixing a number and an object, plus a boolean; "n" is a
     * number at the top level.
     */
    private val json = """{"a": {"b": [1, {"c": "x"}], "on": true}, "n": 2.5}"""

    @Test
    fun pathsReadThroughObjectsAndArraysByType() {
        val data = JsonData(json)

        // "a.b.1.c" goes through object a, array b, its element 1 and key c, giving "x".
        assertEquals("x", data.obtainStringWithPath("a.b.1.c"))
        assertEquals(1, data.obtainNumberWithPath("a.b.0"))
        assertEquals(true, data.obtainBooleanWithPath("a.on"))
        assertEquals(2, data.obtainArrayWithPath("a.b")!!.length())
        assertEquals("x", data.obtainDictionaryWithPath("a.b.1")!!.obtainStringWithPath("c"))
        // Asking for the wrong type, giving a non-numeric index into an array or naming a missing
        // key yields null rather than an exception.
        assertNull(data.obtainStringWithPath("a.b.0"))
        assertNull(data.obtainNumberWithPath("a.b.x"))
        assertNull(data.obtainNumberWithPath("a.missing"))
        // Without a given default the NonEmpty getters fall back to "" for strings and -1 for
        // numbers. "a" is an object, so asking it for a number returns the given 7, and an array
        // asked for as a dictionary gives an empty one.
        assertEquals("", data.obtainNonEmptyStringWithPath("a.missing"))
        assertEquals(-1, data.obtainNonEmptyNumberWithPath("n.x"))
        assertEquals(7, data.obtainNonEmptyNumberWithPath("a", 7))
        assertTrue(data.obtainNonEmptyBooleanWithPath("a.on", false))
        assertEquals(0, data.obtainNonEmptyDictionaryWithPath("a.b").length())
    }

    @Test
    fun arrayReadsByIndexAndTypeWithDefaults() {
        // Index 5 is one past the end of this five-element array.
        val array = JsonDataArray("""[1, "s", true, {"k": 1}, [2]]""")

        assertEquals(1, array.obtainNumber(0))
        assertEquals("s", array.obtainString(1))
        assertEquals(true, array.obtainBoolean(2))
        assertEquals(1, array.obtainDictionary(3)!!.obtainNumberWithPath("k"))
        assertEquals(2, array.obtainArray(4)!!.obtainNumber(0))
        assertNull(array.obtainString(0))
        assertNull(array.obtainObject(5))
        assertEquals(9, array.obtainNonEmptyNumber(5, 9))
        // Element 0 is a number, not a string, so the given default "d" comes back.
        assertEquals("d", array.obtainNonEmptyString(0, "d"))
        // The number 1 comes out as "1", and the list is expected to hold only those two entries.
        assertEquals(listOf("1", "s"), array.toStringList())
    }

    @Test
    fun writeValueCreatesThePathAndStoresWrappersAsJson() {
        val data = JsonData("""{"a": 5}""")

        // The path replaces the number under "a" with nested objects down to "c".
        data.writeValue("a.b.c", 1)
        data.writeValue("list", JsonDataArray().apply { add(JsonData("""{"k": "v"}""")) })
        // The empty path is expected to add no key, so the object ends with just "a" and "list", a
        // length of 2.
        data.writeValue("", 2)

        assertEquals(1, data.obtainNumberWithPath("a.b.c"))
        assertEquals("v", data.obtainStringWithPath("list.0.k"))
        assertEquals(2, data.length())
    }

    @Test
    fun removeValueAtPathRemovesFromObjectsAndArrays() {
        val data = JsonData(json)

        // Removing element 0 shifts the rest down, so the object that sat at index 1 is then read
        // at index 0.
        assertTrue(data.removeValueAtPath("a.b.0"))
        assertEquals("x", data.obtainStringWithPath("a.b.0.c"))
        assertTrue(data.removeValueAtPath("a.on"))
        assertNull(data.obtainBooleanWithPath("a.on"))
        // Removing an absent key, using a non-numeric array index or going through a missing
        // object returns false.
        assertFalse(data.removeValueAtPath("a.on"))
        assertFalse(data.removeValueAtPath("a.b.x"))
        assertFalse(data.removeValueAtPath("a.missing.c"))
    }

    @Test
    fun mergeJoinsObjectsUnlessTheirKeysAreToBeReplaced() {
        val base = """{"a": {"x": 1, "n": {"p": 1, "q": 2}}, "s": 1}"""
        val update = JsonData("""{"a": {"y": 2, "n": {"q": 3}}, "s": 2}""")

        // Without sets the merge is deep: p is kept, q becomes 3, y is added and the top-level s
        // is overwritten with 2.
        val merged = JsonData(base).apply { merge(update) }
        assertEquals("""{"x":1,"n":{"p":1,"q":3},"y":2}""", merged.obtainDictionaryWithPath("a").toString())
        assertEquals(2, merged.obtainNumberWithPath("s"))

        // A key in the second argument is replaced whole by the update's value. A key in the third
        // keeps its own entries, but each child object under it is replaced, so n loses p.
        val replaced = JsonData(base).apply { merge(update, setOf("a"), null) }
        assertEquals("""{"y":2,"n":{"q":3}}""", replaced.obtainDictionaryWithPath("a").toString())

        val replacedInside = JsonData(base).apply { merge(update, null, setOf("a")) }
        assertEquals("""{"x":1,"n":{"q":3},"y":2}""", replacedInside.obtainDictionaryWithPath("a").toString())
    }

    @Test
    fun iterationGoesOverEntriesAndElements() {
        // Iterating an object gives key and value pairs, an array gives its elements, and
        // obtainNames lists the keys in their order.
        assertEquals(mapOf("k" to 1, "l" to "m"), JsonData("""{"k": 1, "l": "m"}""").associate { it.key to it.value })
        assertEquals(listOf(1, "s"), JsonDataArray("""[1, "s"]""").toList())
        assertEquals(listOf("k", "l"), JsonData("""{"k": 1, "l": "m"}""").obtainNames().toStringList())
    }
}
