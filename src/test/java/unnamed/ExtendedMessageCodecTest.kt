/*
 * Checks that ExtendedMessageCodec gives back an equal list of messages and a map after encoding,
 * and pins down what the deepEquals extension counts as equal.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtendedMessageCodecTest {
    @Test
    fun messagesInsideAListSurviveEncodeAndDecode() {
        val codec = ExtendedMessageCodec()
        // 5,000,000,000 lies beyond Int range, so it must come back as the same Long.
        val value = listOf(Message129("a", 5_000_000_000L), Message130("b", true, 1.5), Message130(), mapOf("k" to 3))
        assertEquals(value, codec.decodeMessage(codec.encodeMessage(value)))
    }

    @Test
    fun deepEqualsComparesArraysListsAndMapsByContent() {
        assertTrue(byteArrayOf(1, 2).deepEquals(byteArrayOf(1, 2)))
        assertTrue(arrayOf(intArrayOf(1), "x").deepEquals(arrayOf(intArrayOf(1), "x")))
        // An array and a list with the same elements are not equal.
        assertFalse(arrayOf(1, 2).deepEquals(listOf(1, 2)))
        assertFalse(floatArrayOf(1f).deepEquals(floatArrayOf(1f)))
        assertTrue(listOf(longArrayOf(7)).deepEquals(listOf(longArrayOf(7))))
        assertFalse(listOf(1, 2).deepEquals(listOf(1)))
        assertTrue(mapOf("a" to doubleArrayOf(1.0)).deepEquals(mapOf("a" to doubleArrayOf(1.0))))
        assertFalse(mapOf("a" to null).deepEquals(mapOf("b" to null)))
    }
}
