/*
 * Tests ZipUtil.zipar and ZipUtil.unzip against files in a JUnit temporary folder. The helpers
 * write UTF-8 text files and build a raw archive with java.util.zip. They also read an archive
 * back as "name=text" strings in stored order, so results are checked without going through
 * ZipUtil. The tests cover named and temporary targets, extraction into a folder or the working
 * directory, and an upper-case extension. They also cover refusals: a wrong extension, an empty
 * list, a missing file or folder, and an entry escaping the target.
 */
package br.com.solvefen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	/**
	 * The rule makes a fresh folder before each test and deletes it afterwards; files created
	 * elsewhere must be deleted by the test itself.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private File arquivo(String nome, String conteudo) throws IOException {
		// newFile throws if the name already exists in this test's folder.
		File f = pasta.newFile(nome);
		Files.write(f.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String conteudo(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Escreve um .zip a partir de pares (nome, texto). */
	private File zip(String... nomesEConteudos) throws IOException {
		// The name is fixed, so a second call in one test would overwrite the first archive.
		File zip = new File(pasta.getRoot(), "entrada.zip");
		try (ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments alternate name and text, so i steps by two; an odd count fails at i + 1. A
			// name ending in "/" with empty text, as "sub/", becomes a directory entry.
			for (int i = 0; i < nomesEConteudos.length; i += 2) {
				saida.putNextEntry(new ZipEntry(nomesEConteudos[i]));
				saida.write(nomesEConteudos[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	/** Entradas do .zip como "nome=texto", na ordem gravada. */
	private static List<String> entradas(File zip) throws IOException {
		List<String> entradas = new ArrayList<String>();
		try (ZipInputStream entrada = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = entrada.getNextEntry()) != null;) {
				ByteArrayOutputStream dados = new ByteArrayOutputStream();
				// read returns -1 at the end of the current entry, not of the archive, so this
				// loop copies exactly one entry.
				for (int b; (b = entrada.read()) != -1;)
					dados.write(b);
				entradas.add(e.getName() + "=" + new String(dados.toByteArray(), StandardCharsets.UTF_8));
			}
		}
		return entradas;
	}

	@Test
	public void ziparEmDestinoNomeado() throws Exception {
		File a = arquivo("a.txt", "primeiro");
		File b = arquivo("b.txt", "segundo");
		File destino = new File(pasta.getRoot(), "saida.zip");

		ZipUtil.zipar(destino, new File[] { a, b });

		assertEquals(Arrays.asList("a.txt=primeiro", "b.txt=segundo"), entradas(destino));
	}

	@Test
	public void ziparEmTemporario() throws Exception {
		// The one-argument form returns a file outside pasta, hence the delete in finally.
		File destino = ZipUtil.zipar(new File[] { arquivo("a.txt", "temporario") });
		try {
			assertTrue(destino.getName().endsWith(".zip"));
			assertEquals(Arrays.asList("a.txt=temporario"), entradas(destino));
		} finally {
			destino.delete();
		}
	}

	@Test
	public void unzipEmDiretorio() throws Exception {
		// Four entries but three files are expected, since "sub/" yields none; "sub/dentro/" has
		// no entry, so its folders must still be created.
		File zip = zip("a.txt", "primeiro", "b.txt", "segundo", "sub/", "", "sub/dentro/c.txt", "terceiro");
		File diretorio = pasta.newFolder("destino");

		List<File> arquivos = ZipUtil.unzip(zip, diretorio);

		assertEquals(3, arquivos.size());
		// Both sides are made absolute, so a relative or absolute result compares equal.
		assertEquals(new File(diretorio, "a.txt").getAbsoluteFile(), arquivos.get(0).getAbsoluteFile());
		assertEquals("primeiro", conteudo(arquivos.get(0)));
		assertEquals("segundo", conteudo(new File(diretorio, "b.txt")));
		assertEquals("terceiro", conteudo(new File(diretorio, "sub/dentro/c.txt")));
	}

	@Test
	public void unzipNoDiretorioAtual() throws Exception {
		File zip = zip("zip-util-teste.txt", "atual");
		// An empty path resolved absolutely is the JVM working directory, where the one-argument
		// unzip writes.
		File esperado = new File(new File("").getAbsoluteFile(), "zip-util-teste.txt");
		try {
			List<File> arquivos = ZipUtil.unzip(zip);

			assertEquals(1, arquivos.size());
			assertEquals("atual", conteudo(esperado));
		} finally {
			esperado.delete();
		}
	}

	@Test
	public void destinoPrecisaSerZip() throws Exception {
		File[] arquivos = { arquivo("a.txt", "x") };
		try {
			ZipUtil.zipar(new File(pasta.getRoot(), "saida.rar"), arquivos);
			fail("destino .rar aceito");
		} catch (ZipUtilException e) {
		}
		try {
			ZipUtil.unzip(arquivos[0], pasta.getRoot());
			fail("arquivo .txt descompactado");
		} catch (ZipUtilException e) {
		}

		File maiusculo = new File(pasta.getRoot(), "SAIDA.ZIP");
		// The extension check ignores case, so "SAIDA.ZIP" is accepted.
		ZipUtil.zipar(maiusculo, arquivos);
		assertEquals(Arrays.asList("a.txt=x"), entradas(maiusculo));
	}

	@Test(expected = ZipUtilException.class)
	public void listaVaziaRecusada() throws Exception {
		ZipUtil.zipar(new File(pasta.getRoot(), "saida.zip"), new File[0]);
	}

	@Test
	public void arquivoOuDiretorioInexistenteRecusado() throws Exception {
		try {
			ZipUtil.unzip(new File(pasta.getRoot(), "nada.zip"), pasta.getRoot());
			fail("arquivo inexistente aceito");
		} catch (ZipUtilException e) {
		}
		try {
			ZipUtil.unzip(zip("a.txt", "x"), new File(pasta.getRoot(), "nada"));
			fail("diret\u00f3rio inexistente aceito");
		} catch (ZipUtilException e) {
		}
	}

	@Test
	public void entradaForaDoDiretorioRecusadaEApagaExtraidos() throws Exception {
		// "../fora.txt" resolves to pasta's root, outside destino, and comes after "dentro.txt",
		// which may already be extracted when it is reached.
		File zip = zip("dentro.txt", "ok", "../fora.txt", "ruim");
		File diretorio = pasta.newFolder("destino");
		try {
			ZipUtil.unzip(zip, diretorio);
			fail("entrada ../fora.txt aceita");
		} catch (ZipUtilException e) {
			// The message is on the cause, so an inner exception is wrapped; a null cause would
			// throw here and fail the test.
			assertTrue(e.getCause().getMessage().startsWith("Entrada inv\u00e1lida"));
		}
		assertFalse(new File(diretorio, "dentro.txt").exists());
		assertFalse(new File(pasta.getRoot(), "fora.txt").exists());
		// Besides the named files, destino must be left completely empty.
		assertArrayEquals(new String[0], diretorio.list());
	}
}
