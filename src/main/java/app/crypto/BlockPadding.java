/*
 * Holds one block size for all its padding work; subclasses fill the final block in place before
 * encryption and strip the filler after decryption. The constructor rejects zero or negative
 * sizes, so blockSize is always at least 1.
 */
package app.crypto;

/**
 * A padding scheme for block ciphers: fills the tail of the last block and strips it off again.
 */
public abstract class BlockPadding {

	protected int blockSize;

	public BlockPadding(int blockSize) {
		if (blockSize <= 0)
			throw new IllegalArgumentException("block size should be positive");
		this.blockSize = blockSize;
	}

	/**
	 * Fills word from offset to its end.
	 */
	public abstract void pad(byte[] word, int offset);

	/**
	 * Returns word without its padding.
	 */
	public abstract byte[] unpad(byte[] word);
}
