/*
 * Pairs a stored signature string with the version of the edition it signs.
 */
package jp.co.telvitro.android.quake;

/**
 * One known signing certificate and the version of the edition it signs; version 0 is the
 * release edition.
 */
final class CertificateEntry {
	private final String signature;
	private final int version;

	CertificateEntry(String signature, int version) {
		this.signature = signature;
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * @param chars the signature as Signature.toCharsString gives it
	 */
	public boolean matchesSignature(String chars) {
		// This is an exact, case-sensitive comparison of the whole string, so the stored value
		// must be in the same chars form that is passed in. A null argument gives false.
		return signature.equals(chars);
	}
}
