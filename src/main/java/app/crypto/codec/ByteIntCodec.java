package app.crypto.codec;

/**
 * ByteIntCodec class translate byte array into int array or back int array to byte array. 
 */
public class ByteIntCodec {

	/**
	 * @param src is source of byte array
	 * @param srcOff is sarting offset position
	 * @param dst is destination of int array
	 * @param dstOff is sarting offset position
	 * @param length is the number of src elements to convert
	 */
	public static final void bytesToInts(byte[] src, int srcOff, int[] dst,
			int dstOff, int length) {
		if (src == null || dst == null)
			throw new NullPointerException();
		// Here length counts bytes and must fill whole ints. Bounds are checked before any write,
		// so a rejected call leaves dst untouched.
		if ((length & 3) != 0)
			throw new IllegalArgumentException("length should be multiple of 4");
		if (src.length < srcOff + length
				|| dst.length < dstOff + (length / 4))
			throw new ArrayIndexOutOfBoundsException();

		int i = srcOff;
		int limit = srcOff + length;
		int destOffset = dstOff;
		while (i < limit) {
			// Little-endian: bytes 01 02 03 04 become 0x04030201. The & 0xFF stops a negative byte
			// from setting the high bits.
			dst[destOffset] = (src[i++] & 0xFF);
			dst[destOffset] |= (src[i++] & 0xFF) << 8;
			dst[destOffset] |= (src[i++] & 0xFF) << 16;
			dst[destOffset] |= (src[i++] & 0xFF) << 24;
			destOffset++;
		}

	}

	/**
	 * @param src is source of int array
	 * @param srcOff is sarting offset position
	 * @param dst is destination of byte array
	 * @param dstOff is sarting offset position
	 * @param length is the number of src elements to convert
	 */
	public static final void intsToBytes(int[] src, int srcOff, byte[] dst,
			int dstOff, int length) {
		if (src == null || dst == null)
			throw new NullPointerException();
		// Here length counts ints, and each int writes four bytes, low byte first.
		if (src.length < srcOff + length
				|| dst.length < dstOff + (length * 4))
			throw new ArrayIndexOutOfBoundsException();
		int i = srcOff;
		int limit = srcOff + length;
		int destOffset = dstOff;
		while (i < limit) {
			dst[destOffset++] = (byte) src[i];
			dst[destOffset++] = (byte) (src[i] >> 8);
			dst[destOffset++] = (byte) (src[i] >> 16);
			dst[destOffset++] = (byte) (src[i] >> 24);
			i++;
		}
	}
}
