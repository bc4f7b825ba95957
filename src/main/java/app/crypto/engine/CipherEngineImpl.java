/*
 * init checks the key and expands it into rounds × 6 round-key words. processBlock turns the
 * 16-byte block into four words in the shared block array, runs the rounds forward or backward,
 * and writes the words back. The block array and the key schedule are instance state, so one
 * instance serves one direction and one key at a time, and calls on it must not overlap.
 */
package app.crypto.engine;

import app.crypto.CipherEngine;
import app.crypto.codec.ByteIntCodec;

/**
 * LEA block cipher (128-bit block; 128, 192 or 256-bit key with 24, 28 or 32 rounds), as the
 * published LEA standard gives it. Words are read and written little-endian.
 */
public class CipherEngineImpl extends CipherEngine {

	private static final int BLOCK_SIZE = 16;

	/**
	 * There is one constant per word of the longest key, and round i uses DELTA[i % nk], so a
	 * 128-bit key only ever reads the first four.
	 */
	private static final int[] DELTA = { 0xc3efe9db, 0x44626b02, 0x79e27c8a, 0x78df30ec,
			0x715ea49e, 0xc785da0a, 0xe04ef22a, 0xe5c40957 };

	private Mode mode;
	private int rounds;
	private int[][] roundKeys;
	/**
	 * Scratch words reused by every processBlock call, which is why one instance must not process
	 * two blocks at once.
	 */
	private final int[] block = new int[4];

	@Override
	public void init(Mode mode, byte[] key) {
		if (mode == null || key == null)
			throw new NullPointerException();
		this.mode = mode;
		generateRoundKeys(key);
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		if (roundKeys == null)
			throw new IllegalStateException("not initialized");
		// Bounds are checked first, so a short array fails before any output byte is written.
		if (in.length < inOff + BLOCK_SIZE || out.length < outOff + BLOCK_SIZE)
			throw new ArrayIndexOutOfBoundsException();

		ByteIntCodec.bytesToInts(in, inOff, block, 0, BLOCK_SIZE);
		if (mode == Mode.ENCRYPT)
			encryptBlock(block);
		else
			decryptBlock(block);
		ByteIntCodec.intsToBytes(block, 0, out, outOff, 4);
		return BLOCK_SIZE;
	}

	/**
	 * Each round adds neighbouring words masked with six round-key words, rotates the sums, and
	 * shifts the words one place, so the old x[0] becomes x[3].
	 */
	private void encryptBlock(int[] x) {
		for (int i = 0; i < rounds; i++) {
			int[] rk = roundKeys[i];
			int x0 = x[0];
			x[0] = Integer.rotateLeft((x[0] ^ rk[0]) + (x[1] ^ rk[1]), 9);
			x[1] = Integer.rotateRight((x[1] ^ rk[2]) + (x[2] ^ rk[3]), 5);
			x[2] = Integer.rotateRight((x[2] ^ rk[4]) + (x[3] ^ rk[5]), 3);
			x[3] = x0;
		}
	}

	/**
	 * Runs the rounds from last to first and undoes each step. x[0] comes back from x[3], and each
	 * later word is recovered by subtracting the word just recovered from its un-rotated sum, so
	 * x1, x2, x3 must be computed in that order.
	 */
	private void decryptBlock(int[] x) {
		for (int i = rounds - 1; i >= 0; i--) {
			int[] rk = roundKeys[i];
			int x0 = x[3];
			int x1 = (Integer.rotateRight(x[0], 9) - (x0 ^ rk[0])) ^ rk[1];
			int x2 = (Integer.rotateLeft(x[1], 5) - (x1 ^ rk[2])) ^ rk[3];
			int x3 = (Integer.rotateLeft(x[2], 3) - (x2 ^ rk[4])) ^ rk[5];
			x[0] = x0;
			x[1] = x1;
			x[2] = x2;
			x[3] = x3;
		}
	}

	private void generateRoundKeys(byte[] key) {
		// nk is 4, 6 or 8 words for a 16, 24 or 32-byte key; it is computed before the length
		// check but only used after it.
		int nk = key.length / 4;
		if (key.length != 16 && key.length != 24 && key.length != 32)
			throw new IllegalArgumentException("key should be 16, 24 or 32 bytes");

		int[] t = new int[nk];
		ByteIntCodec.bytesToInts(key, 0, t, 0, key.length);
		// With nk 4, 6 or 8 this gives 24, 28 or 32 rounds.
		rounds = 16 + 2 * nk;
		roundKeys = new int[rounds][6];

		for (int i = 0; i < rounds; i++) {
			int delta = DELTA[i % nk];
			int[] rk = roundKeys[i];
			switch (nk) {
				case 4:
					t[0] = Integer.rotateLeft(t[0] + Integer.rotateLeft(delta, i), 1);
					t[1] = Integer.rotateLeft(t[1] + Integer.rotateLeft(delta, i + 1), 3);
					t[2] = Integer.rotateLeft(t[2] + Integer.rotateLeft(delta, i + 2), 6);
					t[3] = Integer.rotateLeft(t[3] + Integer.rotateLeft(delta, i + 3), 11);
					// A 128-bit key has only four words, so t[1] fills three of the six round-key
					// slots.
					rk[0] = t[0];
					rk[1] = t[1];
					rk[2] = t[2];
					rk[3] = t[1];
					rk[4] = t[3];
					rk[5] = t[1];
					break;
				case 6:
					t[0] = Integer.rotateLeft(t[0] + Integer.rotateLeft(delta, i), 1);
					t[1] = Integer.rotateLeft(t[1] + Integer.rotateLeft(delta, i + 1), 3);
					t[2] = Integer.rotateLeft(t[2] + Integer.rotateLeft(delta, i + 2), 6);
					t[3] = Integer.rotateLeft(t[3] + Integer.rotateLeft(delta, i + 3), 11);
					t[4] = Integer.rotateLeft(t[4] + Integer.rotateLeft(delta, i + 4), 13);
					t[5] = Integer.rotateLeft(t[5] + Integer.rotateLeft(delta, i + 5), 17);
					System.arraycopy(t, 0, rk, 0, 6);
					break;
				default:
					int[] shifts = { 1, 3, 6, 11, 13, 17 };
					for (int j = 0; j < 6; j++) {
						// Eight key words are updated six at a time in rotation: round 0 touches
						// t[0] to t[5], round 1 touches t[6], t[7], then t[0] to t[3].
						int idx = (6 * i + j) % 8;
						t[idx] = Integer.rotateLeft(t[idx] + Integer.rotateLeft(delta, i + j), shifts[j]);
						rk[j] = t[idx];
					}
					break;
			}
		}
	}
}
