/*
 * Field positions are name at 0, enabled at 1 and ratio at 2, the same in toList and fromList.
 * fromList throws on a shorter list or an element of another type.
 */
package unnamed

/** A message sent through ExtendedMessageCodec under tag 130, as the list of its fields. */
data class Message130(
    val name: String? = null,
    val enabled: Boolean? = null,
    val ratio: Double? = null,
) {
    fun toList(): List<Any?> = listOf(name, enabled, ratio)

    companion object {
        fun fromList(list: List<Any?>) = Message130(list[0] as String?, list[1] as Boolean?, list[2] as Double?)
    }
}
