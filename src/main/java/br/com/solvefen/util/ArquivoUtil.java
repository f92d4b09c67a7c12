package br.com.solvefen.util;

import java.util.Locale;

public class ArquivoUtil {

	/**
	 * Verifica apenas o nome: o caminho termina em .zip, em qualquer caixa.
	 */
	public static boolean isZip(String caminho) {
		return caminho.toLowerCase(Locale.ROOT).endsWith(".zip");
	}
}
