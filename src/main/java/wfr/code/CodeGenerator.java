/*
 * Base for template-driven source generators. create derives the source, class and template
 * directories from WFRConfig.dir() and the package name, then loads the template properties. start
 * reads the template file into content, fills its placeholders through setField and the subclass's
 * generate, and writes the Java file. It then registers the file in generatedFiles and compiles
 * the list unless compilation is off or cancelled. Progress messages and percentages go to an
 * optional progress listener.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.a;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public abstract class CodeGenerator {

    /**
     * Pairs the path of a generated source file with the path of its expected compiled class.
     */
    protected class ClassCode {
        public final String javaFile;
        public final String classFile;

        public ClassCode(String javaFile, String classFile) {
            this.javaFile = javaFile;
            this.classFile = classFile;
        }
    }

    /**
     * Optional; setPercent and setPercentMessage do nothing while it is null.
     */
    protected CodeGeneratorProgressInterface progress;
    protected String packageName;
    protected String className;
    protected String src_path;
    protected String class_path;
    protected String template_path;
    protected String fileTemplate = "";
    /**
     * Holds the template text being filled; it is null until start loads it, so setField may only
     * be called from generate or later.
     */
    protected StringBuilder content;
    protected DBConnection db;
    /**
     * Copied from start's argument; it also decides whether action and property files are written
     * a second time under class_path.
     */
    protected boolean compileFile = false;
    protected boolean generateReports = false;
    protected boolean generateAllRules = false;
    protected boolean cleanPath = false;
    /**
     * When true, start skips compileFiles even if compilation was requested.
     */
    protected boolean cancelCompileOperation = false;
    protected String destination;
    protected static Logger logger = Logger.getLogger(CodeGenerator.class);
    protected static final String IDENT = "  ";
    protected static final String IDENT2 = "    ";
    protected static final String IDENT3 = "      ";
    protected WebrunProperties properties = new WebrunProperties();
    /**
     * Every entry is passed to a single compile call, so one generator can compile files
     * contributed by other generators through addFile or addFiles.
     */
    protected List<ClassCode> generatedFiles = new ArrayList<ClassCode>();

    public CodeGenerator() {}

    public CodeGenerator(DBConnection db, String packageName, String className) throws WFRException {
        this.create(db, packageName, className);
    }

    /**
     * The counter starts at -1 and is incremented before use, so the array is filled from index 0
     * in list order. Only source paths are passed; the class paths in ClassCode are not used here.
     */
    protected void compileFiles() throws Exception {
        String[] files = new String[generatedFiles.size()];
        int i = -1;
        String javacommand = null;
        for (ClassCode code : generatedFiles) {
            i++;
            files[i] = code.javaFile;
        }
        Functions.compileFile(files, className, javacommand, this.destination);
    }

    /**
     * Renders a value as a literal. Null gives a fixed token, a Number gives its plain toString,
     * and any other object is escaped by textToString and wrapped in delimiters.
     */
    private String getValue(Object object) {
        if (object == null) {
            return a.a("");
        } else {
            if (object instanceof String) {
                return a.a("") + this.textToString(object.toString()) + a.a("");
            } else {
                if (object instanceof Number) {
                    return object.toString();
                } else {
                    return a.a("") + this.textToString(object.toString()) + a.a("");
                }
            }
        }
    }

    /**
     * A value counts as signed when its first three characters equal a fixed marker; values
     * shorter than three characters never match.
     */
    private boolean isSignatured(String value) {
        return value.length() >= 3 && value.substring(0, 3).equals(a.a(""));
    }

    public String getDestination() {
        return destination;
    }

    protected void afterStart() {

    }

    protected void beforeStart() {

    }

    /**
     * Returns the base name unchanged if no file with it exists. Otherwise it tries numbered
     * variants 1 to 100 and returns the first free one. If all 100 are taken, it returns variant
     * 100 even though that file exists.
     */
    protected String getAvailableFile(String path, String name, String ext) {
        File file;
        String fileName = name;
        file = new File(path + fileName + ((ext.length() > 0 ? a.a("") + ext : "")));
        for (int i = 1; i <= 100 && file.exists(); i++) {
            fileName = name + a.a("") + i;
            file = new File(path + fileName + ((ext.length() > 0 ? a.a("") + ext : "")));
        }
        return fileName;
    }

    /**
     * Searches again from the start after each replacement. Because of this, newValue must not
     * contain value, or the loop never ends.
     */
    private void replaceAll(StringBuilder text, String value, String newValue) {
        int index, p;
        index = text.indexOf(value);
        while (index != -1) {
            p = index + value.length();
            text.replace(index, p, newValue);
            index = text.indexOf(value);
        }
    }

    public abstract void generate() throws Exception;

    /**
     * Escapes backslash, double quote, newline and carriage return, one character at a time, so
     * the text can sit inside a generated literal; every other character is copied as is.
     */
    private String textToString(String value) {
        int x;
        char c;
        StringBuilder newvalue = new StringBuilder();
        for (x = 0; x < value.length(); x++) {
            c = value.charAt(x);
            if (c == '\\') {
                newvalue.append(a.a(""));
            } else {
                if (c == '"') {
                    newvalue.append(a.a(""));
                } else {
                    if (c == '\n') {
                        newvalue.append(a.a(""));
                    } else {
                        if (c == '\r') {
                            newvalue.append(a.a(""));
                        } else {
                            newvalue.append(c);
                        }
                    }
                }
            }
        }
        return newvalue.toString();
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs. A failure
     * on one entry is ignored and the walk continues. Deleting the top directory fails quietly if
     * anything remains inside it.
     */
    protected void cleanPath(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        this.cleanPath(file);
                    } else {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
        dir.delete();
    }

    /**
     * Writes one XML-style file for all actions, grouped by the map keys, using Settings.CHARSET.
     * An empty map produces no file at all.
     */
    public void generateActions(Map<String, java.util.List<WFRAction>> map) throws Exception {
        Set<String> keys = map.keySet();
        Iterator<String> it;
        StringBuffer text = new StringBuffer();
        if (keys.size() > 0) {
            text.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
            text.append(a.a(""));
            for (it = keys.iterator(); it.hasNext(); ) {
                String type = it.next();
                java.util.List<WFRAction> list = map.get(type);
                text.append(a.a("") + type + a.a(""));
                for (WFRAction action : list) {
                    text.append(a.a("") + action.getType().getDescription() + a.a(""));
                    // Each action's parameter metadata is loaded from the template directory
                    // before generateXML runs, which is needed for that output.
                    action.getParameters().getMetadata().load(template_path + a.a(""));
                    text.append(action.getParameters().generateXML(false));
                    text.append(a.a(""));
                }
                text.append(a.a(""));
            }
            text.append(a.a(""));
            Functions.saveBytesToFile(text, src_path + className + a.a(""));
            if (compileFile) {
                Functions.saveBytesToFile(text, class_path + className + a.a(""));
            }
        }
    }

    /**
     * Emits one assignment per property key, with an optional header line. A metadata load failure
     * is only printed, and generation continues without metadata lines.
     */
    protected StringBuffer generateWebrunProperties(WebrunProperties properties, String name, String ident, boolean generateName) throws Exception {
        StringBuffer text = new StringBuffer();
        String value;
        Set keys = properties.keySey();
        if (generateName) {
            text.append(ident + a.a("") + name + a.a(""));
        }
        WebrunProperties props = properties.getMetadata();
        try {
            props.load(template_path + a.a(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Object keyobj : keys) {
            String key = (String) keyobj;
            // A key that also appears in the metadata gets an extra line carrying its metadata
            // value ahead of its assignment.
            if (props.containsKey(key)) {
                text.append(ident + a.a("") + key + a.a("") + props.getString(key) + a.a(""));
            }
            value = getValue(properties.get(key));
            // Signed values have their three-character marker stripped, are Base64-decoded, and
            // are then decrypted with Functions.xorDecrypt before being written.
            if (isSignatured(value)) {
                value = Functions.xorDecrypt(Base64Decoder
                        .decode(value.substring(3)));
            }
            text.append(ident + name + a.a("") + key + a.a("") + value + a.a(""));
        }
        return text;
    }

    /**
     * Replaces every occurrence of the placeholder built from name in content. Strings are escaped
     * and quoted, and null becomes the fixed null token. Numbers and all other objects are
     * inserted raw through toString.
     */
    public void setField(String name, Object value) {
        String newvalue = null;
        if (value == null) {
            newvalue = a.a("");
        } else if (value instanceof String) {
            newvalue = a.a("") + textToString((String) value) + a.a("");
        } else if (value instanceof Number) {
            newvalue = value.toString();
        } else {
            newvalue = value.toString();
        }
        this.replaceAll(content, a.a("") + name + a.a(""), newvalue);
    }

    /**
     * Wrapping the text in a StringBuilder sends it to setField's raw branch, so it is inserted
     * without escaping or quotes.
     */
    public void setLiteralField(String name, Object value) {
        if (value != null) {
            this.setField(name, new StringBuilder(value.toString()));
        } else {
            this.setField(name, null);
        }
    }

    /**
     * The placeholder name doubles as the result-set column label.
     */
    public void setRsField(String name, ResultSet rs) throws Exception {
        this.setField(name, rs.getObject(name));
    }

    public String getClassName() {
        return this.className;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getFullClassName() {
        return packageName + a.a("") + className;
    }

    /**
     * Lowercases only the first character; an empty className throws
     * StringIndexOutOfBoundsException.
     */
    public String getObjectName() {
        return className.substring(0, 1).toLowerCase() + className.substring(1);
    }

    /**
     * Fills the fields that start and the path getters depend on, so subclasses that use the
     * no-argument constructor must call it. The package dots become directory separators in both
     * src_path and class_path. A failure to load the template properties is only printed.
     */
    protected void create(DBConnection db, String packageName, String className) throws WFRException {
        this.db = db;
        this.packageName = packageName;
        this.className = className;
        this.src_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar + packageName.replace('.', File.separatorChar) + File.separatorChar;
        this.destination = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
        this.class_path = destination + packageName.replace('.', File.separatorChar) + File.separatorChar;
        this.template_path = (WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar);
        try {
            properties.load(template_path + a.a(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSourcePath() {
        return src_path;
    }

    public String getClassPath() {
        return class_path;
    }

    public String getTemplatePath() {
        return template_path;
    }

    /**
     * The order matters. beforeStart runs before the flags are stored, so it sees their previous
     * values. className may be changed to a free name before any path that uses it is built. The
     * package and class placeholders are filled before generate. The file is registered before
     * compiling, so it is part of the compiled list.
     */
    public void start(boolean compile, boolean generateReports, boolean generateAllRules) throws Exception {
        this.setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);
        this.beforeStart();
        this.compileFile = compile;
        this.generateReports = generateReports;
        this.generateAllRules = generateAllRules;
        if (cleanPath) {
            this.cleanPath(new File(src_path));
            if (compileFile) {
                this.cleanPath(new File(class_path));
            }
        }
        // Only the source directory is checked for a name clash, and the new name is kept for the
        // rest of the generator's life.
        className = getAvailableFile(src_path, className, a.a(""));
        String fileName = this.template_path + this.fileTemplate;
        String javaFile = this.src_path + this.className + a.a("");
        String classFile = this.class_path + this.className + a.a("");
        logger.debug("", "", a.a("") + javaFile + a.a("") + this.fileTemplate);
        content = new StringBuilder(Functions.getFileContent(fileName));
        this.setLiteralField(a.a(""), packageName);
        this.setLiteralField(a.a(""), className);
        this.generate();
        Functions.saveBytesToFile(content.toString().getBytes(Settings.CHARSET), javaFile);
        this.addFile(javaFile, classFile);
        this.setPercentMessage(ExceptionMessage.INFO_COMPILING_SYSTEM);
        if (compileFile && !this.cancelCompileOperation) {
            compileFiles();
        }
        this.afterStart();
        this.setPercent(90);
    }

    @Override
    protected abstract void finalize() throws Exception;

    public void setProgressBar(CodeGeneratorProgressInterface progress) {
        this.progress = progress;
    }

    public void addFile(String javaFile, String classFile) {
        generatedFiles.add(new ClassCode(javaFile, classFile));
    }

    /**
     * Adds the entries of the given list to this generator's list rather than replacing it.
     */
    public void addFiles(List<ClassCode> generatedFiles) {
        this.generatedFiles.addAll(generatedFiles);
    }

    protected void setPercent(int percent) {
        if (progress != null) {
            progress.setPercent(percent);
        }
    }

    protected void setPercentMessage(ExceptionMessage exception, Object... params) {
        if (progress != null) {
            progress.setMessage(exception, params);
        }
    }

    /**
     * Emits an optional header line and then a single line linking name to the current className.
     */
    protected StringBuffer generateWebrunXMLProperties(WebrunProperties properties, String name, String ident, boolean generateName) {
        StringBuffer text = new StringBuffer();
        if (generateName) {
            text.append(ident + a.a("") + name + a.a(""));
        }
        text.append(ident + name + a.a("") + className + a.a(""));
        return text;
    }

    /**
     * Returns inline code for every action. Action numbers run on across all moments, so two
     * moments with 2 and 3 actions give ids 1 to 5. Each moment's variable name comes from
     * createName with a fixed prefix.
     */
    protected StringBuffer generateActions(Map<String, java.util.List<WFRAction>> map, String name, String ident, boolean generate) throws Exception {
        Iterator<String> it;
        StringBuffer text = new StringBuffer();
        if (generate) {
            text.append(ident + a.a(""));
            text.append(ident + a.a("") + name + a.a(""));
        }
        Set<String> keys = map.keySet();
        int actionId = 0;
        String webrunName = null;
        for (it = keys.iterator(); it.hasNext(); ) {
            String moment = it.next();
            webrunName = a.a("") + createName(moment);
            text.append(ident + a.a("") + moment + a.a(""));
            text.append(ident + a.a("") + webrunName + a.a(""));
            java.util.List<WFRAction> list = map.get(moment);
            for (WFRAction action : list) {
                actionId++;
                text.append(ident + a.a(""));
                String webrunActionName = a.a("") + actionId;
                // Each action's parameters are rendered as a property block under its numbered
                // name before the lines that register the action.
                text.append(this.generateWebrunProperties(action.getParameters(), webrunActionName, ident, true));
                text.append(ident + a.a("") + action.getType().getDescription() + a.a("") + moment + a.a(""));
                text.append(ident + webrunName + a.a(""));
                text.append(a.a(""));
                text.append(a.a("") + action.getType().getDescription() + a.a(""));
                text.append(a.a("") + action.getMoment() + a.a(""));
                text.append(webrunActionName + a.a(""));
                text.append(a.a(""));
            }
            text.append(ident + name + a.a("") + moment + a.a("") + webrunName + a.a(""));
        }
        return text;
    }

    /**
     * Delegates to RulesFunctions.reduceVariable to turn a moment name into the variable name used
     * in the generated code.
     */
    protected String createName(String field) {
        return RulesFunctions.reduceVariable(field, false);
    }

}
