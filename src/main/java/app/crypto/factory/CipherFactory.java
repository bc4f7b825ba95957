/*
 * Supplies cipher engines: createEngine returns a new CipherEngineImpl, and PaddedCipher wraps a
 * fresh engine from createEngine in CipherWrapper.
 */
package app.crypto.factory;

import app.crypto.CipherEngine;
import app.crypto.wrapper.CipherWrapper;
import app.crypto.engine.CipherEngineImpl;

public class CipherFactory {

	public static final CipherEngine createEngine() {
		return new CipherEngineImpl();
	}

	public static final class PaddedCipher extends CipherWrapper {

		public PaddedCipher() {
			super(createEngine());
		}
	}
}
