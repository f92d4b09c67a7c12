/*
 * Compresses files into a ZIP archive and extracts a ZIP archive into a directory, using
 * java.util.zip streams. The one-argument zipar creates a temporary .zip file and hands it to the
 * two-argument overload, which writes each input file as a flat entry named only by its file name.
 * The one-argument unzip extracts into the current working directory through the two-argument
 * overload, which checks its inputs, refuses entries that resolve outside the target and returns
 * the files written. Failures are logged at debug level and rethrown as ZipUtilException.
 */
package br.com.solvefen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil {
	private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

	/**
	 * Used both as the read chunk size and the BufferedInputStream size, so each loop pass copies
	 * up to 1,048,576 bytes.
	 */
	private static int TAMANHO_BUFFER = 1048576;
	
	
	/**
	 * A ZipUtilException from the overload passes through unchanged, while other exceptions, such
	 * as an IOException from createTempFile, are wrapped. The caller owns the returned temporary
	 * file and must delete it.
	 */
	public static File zipar(File... arquivosParaZipar) throws ZipUtilException {
		File arquivoDestino = null;
		
		try {
			arquivoDestino = File.createTempFile("temp", ".zip");
			zipar(arquivoDestino, arquivosParaZipar);
		} catch (ZipUtilException e) {
			throw e;
		} catch (Exception e) {
			logger.debug("N\u00e3o foi poss\u00edvel criar arquivo tempor\u00e1rio.", e);
			throw new ZipUtilException("N\u00e3o foi poss\u00edvel criar arquivo tempor\u00e1rio.", e);
		}
		
		return arquivoDestino;
	}
	
	/**
	 * Every check throws before any stream is opened, so an existing destination is left untouched
	 * on bad input. Once the FileOutputStream opens, the destination is truncated.
	 */
	public static void zipar(File arquivoDestino, File... arquivosParaZipar) throws ZipUtilException {
		if(null == arquivoDestino)
			throw new ZipUtilException("Arquivo Destino inv\u00e1lido.");
		
		if(!ArquivoUtil.isZip(arquivoDestino.getAbsolutePath()))
			throw new ZipUtilException("Arquivo inv\u00e1lido. Aceita apenas arquivo com extens\u00e3o .ZIP");
					
		if(null == arquivosParaZipar)
			throw new ZipUtilException("Arquivo para compactar inv\u00e1lido.");

		if(arquivosParaZipar.length < 1)
			throw new ZipUtilException("\u00c9 necess\u00e1rio pelo menos um arquivo para compactar.");
		
		byte[] dados = new byte[TAMANHO_BUFFER];
		BufferedInputStream origem = null;
		FileInputStream streamDeEntrada = null;
		FileOutputStream destino = null;
		ZipOutputStream saida = null;
		ZipEntry entry = null;

		try {
			destino = new FileOutputStream(arquivoDestino);
			saida = new ZipOutputStream(new BufferedOutputStream(destino));
			
			for(File file : arquivosParaZipar) {
				streamDeEntrada = new FileInputStream(file);
				origem = new BufferedInputStream(streamDeEntrada, TAMANHO_BUFFER);
				
				// Only the name is kept, so two inputs with the same name in different folders
				// give duplicate entry names, which ZipOutputStream rejects, failing the whole
				// call.
				entry = new ZipEntry(file.getName());
				saida.putNextEntry(entry);

				int cont;
				// The last read may return fewer bytes than the buffer holds, so only cont bytes
				// are written.
				while ((cont = origem.read(dados, 0, TAMANHO_BUFFER)) != -1) {
					saida.write(dados, 0, cont);
				}

				origem.close();
			}
		} catch (Exception e) {
			logger.debug("N\u00e3o foi poss\u00edvel criar arquivo compactado.", e);
			throw new ZipUtilException("", e);
		} finally {
			dados = null;
			entry = null;
			streamDeEntrada = null;
			destino = null;

			// Closing saida writes the ZIP's trailing directory and closes the file stream beneath
			// it. Without this the archive is incomplete.
			try {
				if (null != origem) {
					origem.close();
					origem = null;
				}

				if (null != saida) {
					saida.close();
					saida = null;
				}
			} catch (IOException e) {
				logger.debug("N\u00e3o foi poss\u00edvel fechar recurso.", e);
			}
		}
	}

	public static List<File> unzip(File arquivoZIP) throws ZipUtilException {
		// An empty path made absolute resolves to the process's working directory.
		File diretorioDestino = new File("").getAbsoluteFile();
		return unzip(arquivoZIP, diretorioDestino);
	}

	public static List<File> unzip(File arquivoZIP, File diretorioDestino) throws ZipUtilException {		
		if(null == arquivoZIP)
			throw new ZipUtilException("Arquivo inv\u00e1lido.");

		if(!arquivoZIP.exists())
			throw new ZipUtilException("Arquivo inexistente.");
		
		if(!ArquivoUtil.isZip(arquivoZIP.getAbsolutePath()))
			throw new ZipUtilException("Arquivo inv\u00e1lido. Aceita apenas arquivo com extens\u00e3o .ZIP");
		
		if(null == diretorioDestino)
			throw new ZipUtilException("Diret\u00f3rio Destino inv\u00e1lido.");

		if(!diretorioDestino.exists())
			throw new ZipUtilException("Diret\u00f3rio Destino inexistente.");
		
		if(!diretorioDestino.isDirectory())
			throw new ZipUtilException("Destino n\u00e3o \u00e9 um diret\u00f3rio v\u00e1lido.");
			
		List<File>  arquivosDescompactados = new ArrayList<File>();
	    byte[] buffer = new byte[1024];
	    ZipInputStream zis = null;
	    ZipEntry ze = null;
	    FileOutputStream fos = null;
	    File newFile = null;
	    
	    try{
	    	zis = new ZipInputStream(new FileInputStream(arquivoZIP));
	    	ze = zis.getNextEntry();

	      	while(ze != null){
	      		String fileName = ze.getName();
	      		logger.debug("File unzip: " + fileName);
	      		
	      		// The separator appended in the prefix check below stops a sibling such as
	      		// /tmp/outX from passing as inside /tmp/out.
	      		newFile = new File(diretorioDestino.getAbsolutePath() + File.separator + fileName);

	      		// impede que entradas como "../x" gravem fora do diretório de destino
	      		if(!newFile.getCanonicalPath().startsWith(diretorioDestino.getCanonicalPath() + File.separator))
	      			throw new ZipUtilException("Entrada inv\u00e1lida no arquivo compactado: " + fileName);
	      		
	      		// uma entrada de diret\u00f3rio s\u00f3 cria a pasta; as demais criam as pastas acima do arquivo
	      		if(ze.isDirectory()) {
	      			newFile.mkdirs();
	      			ze = zis.getNextEntry();
	      			continue;
	      		}
	      		// Entries may arrive without earlier directory entries, so the parent folders are
	      		// created here.
	      		newFile.getParentFile().mkdirs();
	      		
	      		fos = new FileOutputStream(newFile);      

		        // The file is recorded before writing so that a partly written file is also
		        // deleted on failure.
		        arquivosDescompactados.add(newFile);
		            
		        int len;
		        while ((len = zis.read(buffer)) > 0) {
		        	fos.write(buffer, 0, len);
		        }

		        fos.close();   
		        ze = zis.getNextEntry();
		        logger.debug(arquivosDescompactados.size() + " arquivos descompactados.");		        
		    }
	    }catch(Exception e){
	    	logger.debug("N\u00e3o foi poss\u00edvel descompactar arquivos.", e);
	    	
	    	// The open stream is closed before deleting. Folders created by mkdirs are not in the
	    	// list and stay behind.
	    	if(null != arquivosDescompactados && !arquivosDescompactados.isEmpty()){
	    		if(null != fos){
	    			try {
						fos.close();
					} catch (IOException e1) {
						logger.debug(e.getMessage(), e1);
					}
	    		}

	    		for(File f : arquivosDescompactados)
	    			f.delete();
	    	}
	    	
	    	throw new ZipUtilException("N\u00e3o foi poss\u00edvel descompactar arquivos.", e);
	    }finally{
	    	// closeEntry and close are guarded separately so a failure in the first still lets the
	    	// stream close.
	    	if(null != zis){
	    		try{
	    	    	zis.closeEntry();
	    		} catch (IOException e) {
	    			logger.debug(e.getMessage(), e);
				}

	    		try{
	    	    	zis.close();
	    		} catch (IOException e) {
	    			logger.debug(e.getMessage(), e);
				}
	    	}
	    	
	    	zis = null;
	    	ze = null;
	    	fos = null;
	    	newFile = null;
	    }
	     
        // Holds regular files in entry order. Directory entries are never added.
        return arquivosDescompactados;
	}

	public static void main(String[] args) {
		String path = "C:\\Users\\usuario\\Desktop\\";
		new File(path, "teste.zip");
	}
}
