/*
 * Generates the source for one form component on behalf of a form generator. The class name comes
 * from the component name, and the package from the form generator. Its files are registered in
 * the form generator's list, and its own compile step is cancelled, so its output is compiled with
 * the form's files. A template property decides whether actions and component properties are
 * written as separate files or inlined into the generated code.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator {

    private FormCodeGenerator formCodeGenerator;
    private WFRComponent com;
    private WFRForm form;
    private WFRSystem sys;
    private String name;

    public ComponentCodeGenerator(FormCodeGenerator formCodeGenerator, DBConnection db, WFRComponent com) throws WFRException {
        this.formCodeGenerator = formCodeGenerator;
        // Keeps start from compiling this component alone; its files go through addFile into the
        // form generator's list and are compiled there.
        this.cancelCompileOperation = true;
        this.fileTemplate = "";
        form = com.getForm();
        sys = form.getSystem();
        this.com = com;
        this.name = RulesFunctions.translateAcentos(com.getName());
        // The accent-translated component name with its first letter uppercased becomes the class
        // name; an empty name throws StringIndexOutOfBoundsException.
        this.name = name.substring(0, 1).toUpperCase() + name.substring(1);;
        this.create(db, formCodeGenerator.getPackageName(), this.name);
    }

    public WFRComponent getComponent() {
        return this.com;
    }

    @Override
    public void addFile(String javaFile, String classFile) {
        formCodeGenerator.addFile(javaFile, classFile);
    }

    @Override
    public void addFiles(List<CodeGenerator.ClassCode> generatedFiles) {
        formCodeGenerator.addFiles(generatedFiles);
    }

    @Override
    public void generate() throws Exception {
        this.setField(a.a(""), com.getCode());
        this.setLiteralField("", String.valueOf(com.getType()));
        this.setLiteralField(a.a(""), sys.getDescription());
        this.setLiteralField(a.a(""), form.getDescription());
        this.setLiteralField(a.a(""), com.getCodeStr());
        this.setLiteralField(a.a(""), com.getDescription().length() > 0 ? com.getDescription() : com.getName());
        this.generateActions();
        this.generateComponentProperties();
    }

    @Override
    protected void finalize() throws Exception {
    }

    /**
     * Depending on a template property, the actions are either saved to a separate file with a
     * placeholder pointing at this class, or inlined as generated code.
     */
    private void generateActions() throws Exception {
        if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
            this.generateActions(com.getAllActions());
            this.setLiteralField(a.a(""), a.a("") + className + a.a(""));
        } else {
            this.setLiteralField(a.a(""), this.generateActions(com.getAllActions(), a.a(""), IDENT2, true));
        }
    }

    /**
     * Uses the same template property as generateActions. In one branch the properties are saved
     * as a file under src_path, and also under class_path when compiling; in the other they are
     * inlined.
     */
    private void generateComponentProperties() throws Exception {
        //gera xml do componente
        this.com.getComponentProperties().getMetadata().load(template_path + a.a(""));
        if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
            this.setLiteralField(a.a(""), this.generateWebrunXMLProperties(com.getComponentProperties(), a.a(""), IDENT2, true));
            this.com.getComponentProperties().save(src_path + this.getClassName() + a.a(""));
            if (compileFile) {
                this.com.getComponentProperties().save(class_path + this.getClassName() + a.a(""));
            }
        } else {
            this.setLiteralField(a.a(""), this.generateWebrunProperties(com.getComponentProperties(), a.a(""), IDENT2, true));
        }
    }
}
