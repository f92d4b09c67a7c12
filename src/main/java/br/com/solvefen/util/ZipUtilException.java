/*
 * Checked exception the tests expect from ZipUtil whenever a zip or unzip request is refused.
 */
package br.com.solvefen.util;

public class ZipUtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public ZipUtilException(String mensagem) {
		super(mensagem);
	}

	public ZipUtilException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
