package wfr.com;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class AutoDeploy {


	/**
	 * filtro de los ficheros a desplegar
	 *
	 */
	private class FRZFilter implements FilenameFilter{
	
		private final Pattern frzExtension  = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
		public boolean accept(File dir, String name) {
			Matcher matcher = frzExtension.matcher(name);
			return matcher.find();
		}
	}
	
	private WFRSystem system;
	
	public AutoDeploy(WFRSystem system){
		this.system = system;
	}

	public void process() throws Exception{
		//creamos instancia de la clase que implementa la interfaz que indica el filtro
		FilenameFilter filter = new AutoDeploy.FRZFilter();
		
		processInternal(filter);
		processExternal(filter);
	}

	/**
	 * Procesa los ficheros del subdirectorio externo del directorio autodeploy
	 * @param filter con el filtro de extensión de los ficheros a importar
	 * @throws Exception
	 */
	private void processExternal(FilenameFilter filter) throws Exception {
		File filePath = new File(WFRConfig.autodeployDir(),a.a(""));// un subdirectorio
		filePath.mkdirs();
		File[] archivos = filePath.listFiles(filter);
		if (archivos != null){
			for(File file: archivos){
				File contents = null;
				try{
					contents = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')),a.a(""), filePath);
					Compression.gzipExtract(file,contents); // Descomprime file en contents
					system.createXMLForms(contents,true);
					system.createXMLRules(contents,true);
				}finally{
					if (contents != null){
						contents.delete();
					}						
				}
			}
		}
		
	}

	/**
	 * Método interno para procesar los archivos internos a WFR en el directorio autodeploy
	 * @param filter con el filtro de extensión de los ficheros a importar
	 * @throws Exception
	 */
	private void processInternal(FilenameFilter filter) throws Exception {
		File filePath = new File(WFRConfig.autodeployDir(),a.a(""));// un subdirectorio
		filePath.mkdirs();
		File[] archivos = filePath.listFiles(filter);
		if (archivos != null){
			for(File file: archivos){
				File contents = null;
				try{
					contents = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')),a.a(""), filePath);
					Compression.gzipExtract(file,contents); // Descomprime file en contents
					system.createXMLForms(contents,false);
					system.createXMLRules(contents,false);
				}finally{
					if (contents != null){
						contents.delete();
					}						
				}
			}
		}
	}



}
