/*
 * doFinal takes the whole message and pads a copy when encrypting. It runs engine.processBlock on
 * each block at the same offset of a new output array, and when decrypting it hands the result to
 * the padding to strip. init must come before doFinal. The padding is read on every doFinal call,
 * so both directions must be given the same padding.
 */
package app.crypto.wrapper;

import app.crypto.BlockPadding;
import app.crypto.CipherEngine;

/**
 * Runs a block cipher engine over a whole message in ECB mode (no IV), padding the last block when
 * a padding is set.
 */
public class CipherWrapper {

	protected CipherEngine engine;
	protected BlockPadding padding;
	protected CipherEngine.Mode mode;

	public CipherWrapper(CipherEngine engine) {
		if (engine == null)
			throw new NullPointerException();
		this.engine = engine;
	}

	public void init(CipherEngine.Mode mode, byte[] key) {
		this.mode = mode;
		engine.init(mode, key);
	}

	public void setPadding(BlockPadding padding) {
		this.padding = padding;
	}

	public byte[] doFinal(byte[] msg) {
		if (mode == null)
			throw new IllegalStateException("not initialized");
		if (msg == null)
			throw new NullPointerException();

		int blockSize = engine.getBlockSize();
		byte[] in;
		if (mode == CipherEngine.Mode.ENCRYPT && padding != null) {
			// the padded tail always makes one more block, a whole block of padding when msg is
			// already aligned
			in = new byte[(msg.length / blockSize + 1) * blockSize];
			System.arraycopy(msg, 0, in, 0, msg.length);
			// For example, 20 bytes with 16-byte blocks give a 32-byte buffer and a tail of 4, so
			// the last block holds msg[16..19] followed by 12 padding bytes.
			int tail = msg.length % blockSize;
			byte[] last = new byte[blockSize];
			System.arraycopy(msg, msg.length - tail, last, 0, tail);
			padding.pad(last, tail);
			System.arraycopy(last, 0, in, in.length - blockSize, blockSize);
		} else {
			if (msg.length % blockSize != 0)
				throw new IllegalStateException("length should be multiple of " + blockSize);
			in = msg;
		}

		byte[] out = new byte[in.length];
		for (int off = 0; off < in.length; off += blockSize)
			engine.processBlock(in, off, out, off);

		if (mode == CipherEngine.Mode.DECRYPT && padding != null)
			out = padding.unpad(out);
		return out;
	}
}
