/*
 * A caller calls init once with a direction and a key, reads getBlockSize, then passes
 * processBlock one aligned block at a time, as CipherWrapper does.
 */
package app.crypto;

/**
 * A block cipher working on one block at a time.
 */
public abstract class CipherEngine {

	public enum Mode {
		ENCRYPT, DECRYPT
	}

	/**
	 * Sets the direction and the key; must be called before processBlock.
	 */
	public abstract void init(Mode mode, byte[] key);

	public abstract int getBlockSize();

	/**
	 * Encrypts or decrypts one block of in at inOff into out at outOff, and returns the block size.
	 */
	public abstract int processBlock(byte[] in, int inOff, byte[] out, int outOff);
}
