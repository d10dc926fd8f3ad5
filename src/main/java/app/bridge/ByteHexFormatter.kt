package app.bridge

/** Formats a byte as two lowercase hex digits. */
internal object ByteHexFormatter : Function1<Byte, CharSequence> {
	/**
	 * Negative bytes print unsigned: (-1).toByte() gives "ff", and 10 gives "0a".
	 */
	internal fun formatByte(value: Byte): CharSequence = String.format("%02x", value)

	override operator fun invoke(p1: Byte): CharSequence = formatByte(p1)
}
