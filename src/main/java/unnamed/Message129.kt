/*
 * toList and fromList use the same field positions: id at 0 and value at 1. fromList throws if the
 * list is shorter or an element has another type.
 */
package unnamed

/** A message sent through ExtendedMessageCodec under tag 129, as the list of its fields. */
data class Message129(
    val id: String? = null,
    val value: Long? = null,
) {
    fun toList(): List<Any?> = listOf(id, value)

    companion object {
        fun fromList(list: List<Any?>) = Message129(list[0] as String?, list[1] as Long?)
    }
}
