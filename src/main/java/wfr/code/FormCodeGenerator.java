package wfr.code;

import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

/**
 * 
 * <p>Generador del código correspondiente a un formulario del sistema.
 *
 */

public class FormCodeGenerator extends CodeGenerator {
	
	private String name;
	private WFRForm form;
	private WFRSystem sys;
	private SystemCodeGenerator systemCodeGenerator;
	private ComponentCodeGenerator systemComponentGenerator;
	
	
	@Override
	public void addFiles(List<ClassCode> files) {
		systemCodeGenerator.addFiles(files);
	}

	@Override
	public void addFile(String javaFile, String classFile) {
		systemCodeGenerator.addFile(javaFile,classFile);
	}
	
	/**
	 * Crea un objeto con datos de generación de código para el formulario pasado
	 * como parámetro.
	 * @param systemGenerator	Generador de código del sistema
	 * @param conn		Conexión a la base de datos
	 * @param form		Formulario
	 * @throws WFRException
	 */
	public FormCodeGenerator(SystemCodeGenerator systemGenerator,DBConnection conn, WFRForm form) throws WFRException {

		cancelCompileOperation = true;
		fileTemplate = "";
		this.systemCodeGenerator=systemGenerator;
		this.form = form;
		sys = form.getSystem();
		this.name = createName(form.getDescription()) + a.a("");
		this.create(conn, systemGenerator.getPackageName()+a.a("") + createName(form.getDescription()).toLowerCase(),this.name);
		
	}

	
	
	/**
	 *   Generamos propiedades y ficheros de propiedades					 
	 *    	
	 */
	
	private void generateProperties()
		throws Exception {
		
		form.getFormProperties().getMetadata().load(template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(form.getFormProperties(), a.a(""), "    ", true));
			form.getFormProperties().save(src_path + className + a.a(""));
			if (compileFile)
				form.getFormProperties().save(class_path + className + a.a(""));
			
		}
		else {
			
			setLiteralField(a.a(""), generateWebrunProperties(form.getFormProperties(), a.a(""), "    ", true));
		}
		
	}
	
	/**
	 *   Generamos componentes.						
	 */
	
	private void generateComponents() throws Exception {

		StringBuffer sb = new StringBuffer();
		Iterator it;
		WFRComponent c;

		ComponentCodeGenerator cc;

		it = form.getComponents().values().iterator();
		while (it.hasNext()) {
			c = (WFRComponent) it.next();
			if (c.getType()!='Z'){
				cc = new ComponentCodeGenerator(this ,db, c);
				cc.start(compileFile, generateReports,generateAllRules);
			
				sb.append( a.a("") + (c.getDescription().length() > 0? c.getDescription() : c.getName()) + a.a(""));
				sb.append( a.a("") + cc.getClassName() + a.a(""));
				if (c.getType()=='S'){
					systemComponentGenerator=cc;
				}
			

			}
		}

		setLiteralField(a.a(""), sb.toString());
	}
	
	/**
	 * 
	 * Dejamos vacío porque no se requiere en este objeto.
	 */

	@Override
	protected void finalize() throws Exception{
	}
	/**
	 *   Generamos acciones propias del formulario y referencia a acciones globales 
	 *   		
	 */
	
	private void generateActions()
		throws Exception {

		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			
			generateActions(form.getAllActions()); 
			setLiteralField(a.a(""), a.a("") + className + a.a(""));
		}
		else {
			// En otro caso sólo se referencian las acciones globales del sistema.
			setLiteralField(a.a(""), generateActions(sys.getAllActions(), a.a(""),"    ", false));
		}
		
	}
	public ComponentCodeGenerator getSystemComponentGenerator(){
		return systemComponentGenerator;
	}

	
	/**
	 *   Generamos propiedades, componentes y acciones	
	 */
	@Override
	public void generate()
		throws Exception {

		setField(a.a(""), form.getCode());
		setLiteralField(a.a(""), systemCodeGenerator.getFullClassName());
		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), form.getDescription());
		generateProperties();
		generateComponents();
		generateActions();
		
	}
	
}
