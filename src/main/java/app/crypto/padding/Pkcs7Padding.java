/*
 * Adds and checks PKCS#7-style block padding: pad fills the tail of a buffer with copies of the
 * tail length, and unpad relies on getPaddingLength to validate that tail before copying off the
 * data bytes in front of it.
 */
package app.crypto.padding;

import app.crypto.BlockPadding;

import java.util.Arrays;

public class Pkcs7Padding extends BlockPadding {

	public Pkcs7Padding(int blocksize) {
		super(blocksize);
	}

	@Override
	public void pad(byte[] word, int offset) {
		if (word == null)
			throw new NullPointerException();
		if (word.length < offset)
			throw new IllegalArgumentException();
		// The fill value is the count of bytes being filled, so offset 13 in a 16-byte word writes
		// 3 bytes of value 3.
		byte paddingByte = (byte) (word.length - offset);
		Arrays.fill(word, offset, word.length, paddingByte);
	}

	@Override
	public byte[] unpad(byte[] word) {
		if (word == null || word.length < 1)
			throw new NullPointerException();

		if (word.length % blockSize != 0)
			throw new IllegalArgumentException("Bad padding");

		int unpaddedLength = word.length - getPaddingLength(word);
		// A word made only of padding, such as one block of 8 bytes all equal to 8, gives length 0
		// and so a null result rather than an empty array.
		byte[] result = (unpaddedLength == 0) ? null : new byte[unpaddedLength];

		if (result != null)
			System.arraycopy(word, 0, result, 0, result.length);

		return result;
	}

	public int getPaddingLength(byte[] word) {
		if (word == null || word.length < 1)
			throw new NullPointerException();

		if (word.length % blockSize != 0)
			throw new IllegalArgumentException("Bad padding");

		int n = word[word.length - 1] & 0xff;
		// A pad count runs from 1 to the block size.
		if (n < 1 || n > blockSize)
			throw new IllegalStateException("Bad Padding");
		// For a 16-byte word whose last byte is 3, i is 13 and bytes 13 to 15 must all equal 3.
		int i = word.length - n;
		boolean bad = false;
		for (int j = word.length - 1; j >= i; j--) {
			if (word[j] != n)
				bad = true;
		}

		if (bad)
			throw new IllegalStateException("Bad Padding");

		return n;
	}
}
