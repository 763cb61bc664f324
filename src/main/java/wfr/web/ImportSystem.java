/*
 * Imports a system export uploaded as a gzip-compressed XML file: processRequest saves the upload,
 * extracts it, parses it with JDOM and hands the document to readDocXML, which stores each section
 * in the database through ImportSystemDAO while HTML progress is streamed to the browser.
 * processRequest fills per-request fields (sys, userCode, db, resources, htmlInterface, logLoad)
 * that the loaders read, which is why it is synchronized. Each Element* loader returns how many
 * items it stored and adds a two-string entry to logLoad for each item the DAO rejects.
 * interacaoClienteIni must write the page head before any interacaoCliente message, and
 * interacaoClienteFim writes the error log and closes the writer. clearFiles removes the temporary
 * files after both a completed and a failed import.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.FlowMethod;
import wfr.rules.FlowMethodCategory;
import wfr.rules.Rule;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class ImportSystem extends HttpServlet {

    /**
     * Progress message for the section just processed; readDocXML rebuilds it per section and
     * hands it to interacaoCliente, and processRequest resets it to an empty string before reading
     * the document.
     */
    private String msgLoad;	
    /**
     * Request parameter read at the start of processRequest; it scopes menus, forms and reports
     * through loadMenu, verifyTable, loadFormSys, loadFrReport and the cleanTab and verifyCode
     * calls.
     */
    private String sys;

    /**
     * Set per request from HTMLInterface.getInstance; its system's isReloadable() decides whether
     * readDocXML loads most sections and whether interacaoClienteFim prints the final message.
     */
    private HTMLInterface htmlInterface;
    /**
     * Uploaded file as saved by MultipartRequest; it is the gzip input for extraction and is
     * deleted by clearFiles.
     */
    private File sourceFile ; 
    /**
     * Code of the requesting user, passed to loadRule, loadForm and loadFrReport.
     */
    private int userCode;
    /**
     * Set as the content type by each of the three methods that write to the response.
     */
    private static final String CONTENT_TYPE = "";
    private static final long serialVersionUID = 2366513195185450922L;
    protected WFRRuleClient client;
    /**
     * Extracted XML file that SAXBuilder parses; deleted before extraction so stale content is
     * never parsed, and again by clearFiles.
     */
    private File targetFile = null;
    /**
     * Reset to false at the start of each request and set by interacaoClienteIni, so the catch in
     * processRequest writes the page head only when it has not been written yet.
     */
    private boolean initOut; // Verifica se já escreveu o html de interação com o cliente
    /**
     * Text of a root child read right after parsing; the page head shows it only when it is
     * non-null and non-empty.
     */
    private String sysDateFile;	// Data do arquivo 
    /**
     * Set to WFRConfig.dir() plus a suffix per request; the page head shows it after a replaceAll,
     * and clearFiles deletes whatever is at this path.
     */
    private String dirFile;	// Diretório origem do arquivo
    public ImportSystem() {
        sourceFile = null;
    }
    private Resources resources;
    /**
     * New connection per request, closed and set to null in processRequest's finally; most loaders
     * commit after each stored item, so items committed before a later failure stay committed.
     */
    private DBConnection db;
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
    /**
     * Each entry is a String[2]: index 0 is a category string that verifyLogLoad compares, index 1
     * a description; a new list is created per request and interacaoClienteFim renders every entry
     * as a table row.
     */
    private ArrayList<String[]> logLoad;	// Lista de erros encontrados na importação  

    /**
     * Loads action parameter types: each element gives one attribute and one child, whose text is
     * Base64-decoded when the child's attribute matches and then stored when a second attribute
     * check matches. Items are stored through loadAcpTipo only when the key is non-null and
     * non-empty; each success is committed and counted, each rejection logged, and an exception is
     * printed with the item neither counted nor logged. For example, three elements of which one
     * is rejected return 2 and add one log entry.
     */
    private int ElementActionParamType(List actionparamtypes) {

        int j = 0;        
        WebrunProperties prop = null;        
        int i = 0;
        Iterator it3 = actionparamtypes.iterator();
        while (it3.hasNext()) {
            Element actionparamtypeE = (Element) it3.next();           

            prop = new WebrunProperties();

            prop.put(a.a(""), actionparamtypeE.getAttributeValue(a.a("")));

            // An element without this child makes getChild return null, and the exception from
            // getValue leaves the loop and ends the whole import in processRequest's catch.
            Element childE = actionparamtypeE.getChild(a.a(""));
            String text1 = childE.getValue();

            if (text1 != null) {
                // Decoding runs before the storing check, so the stored value is the decoded text.
                if (childE.getAttributeValue(a.a("")).equals(a.a(""))) {
                    text1 = Base64Decoder.decode(text1);
                }
                if (childE.getAttributeValue(a.a("")).equals(a.a(""))) {
                    prop.put(a.a(""), text1);
                }
            }						

            // Unlike the other loaders, this one also skips items whose key value is an empty
            // string.
            if (prop.get(a.a("")) != null && !prop.get(a.a("")).toString().equals("")) {
                try {							
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();						
                    boolean result = importSystemDAO.loadAcpTipo(db, prop);							
                    if (!result) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {
                        // Committing per item keeps each stored type independent of the items
                        // after it.
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;                       
        }
        return j;

    }

    /**
     * Deletes the extracted file, the uploaded file and then whatever file sits at dirFile;
     * File.delete removes a directory only when it is empty. The sourceFile parameter is
     * reassigned locally, so the field of the same name keeps pointing at the upload.
     */
    private void clearFiles(File targetFile, File sourceFile) {	
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (sourceFile.exists()) {
            sourceFile.delete();
        } 
        sourceFile = new File(this.dirFile);
        if (sourceFile.exists()) {
            sourceFile.delete();
        }

    }

    /**
     * Parses d with the given SimpleDateFormat pattern and returns a new Date with the same time;
     * an unparseable string returns null, so callers store no date rather than failing the item.
     */
    public Date doConvData(String d, String format) {
        try {
            SimpleDateFormat formato = new SimpleDateFormat(format);
            return new Date(formato.parse(d).getTime());

        } catch (ParseException p) {
            return null;

        }
    }

    /**
     * Loads top-level actions: each element gives one attribute, one possibly Base64-decoded child
     * text and the attribute values of its parameter children in document order. loadAction runs
     * first and loadAcaoParamatro second; only when both succeed is the item committed and
     * counted. A rejection in either step adds a log entry with a category of its own, and
     * exceptions are printed and skip the item.
     */
    private int ElementAction(List actions) {

        int j = 0;
        ArrayList listpar = null;
        WebrunProperties prop = null;
        Element childE2 = null;
        String text = null;
        int i = 0;
        Iterator it2 = actions.iterator();
        while (it2.hasNext()) {
            Element action2E = (Element) it2.next();
            listpar = new ArrayList();
            prop = new WebrunProperties();
            prop.put(a.a(""), action2E.getAttributeValue(a.a("")));

            childE2 = action2E.getChild(a.a(""));
            text = childE2.getValue();
            if (text != null) {
                // Decodifica o texto base 64
                if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                    text = Base64Decoder.decode(text);
                }
                if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                    prop.put(a.a(""), text);
                }
            }
            // Parameter values are added in document order; a parameter child without the read
            // attribute throws on toString and ends the import.
            Iterator itParam = action2E.getChildren("").iterator();          
            while (itParam.hasNext()) {
                Element paramE = (Element) itParam.next();
                listpar.add(paramE.getAttributeValue(a.a("")).toString());
            }

            // Only a null check guards this loader, so an empty key value is passed to the DAO.
            if (prop.get(a.a("")) != null) {
                try { 
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                    boolean result = importSystemDAO.loadAction(db, prop);
                    if (result) {
                        // Inclui os Valores dos Parâmetros
                        boolean result2 = importSystemDAO.loadAcaoParamatro(db, prop, listpar);
                        if (!result2) {
                            String[] logLoadItem = new String[2];
                            logLoadItem[0] =a.a("");
                            logLoadItem[1] = a.a("") + prop.get(a.a("")).toString();
                            logLoad.add(logLoadItem);
                        } else {
                            db.commit();
                            j++;
                        }
                    } else {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        return j;

    }

    /**
     * Builds a Rule per element: the name attribute goes through RulesFunctions.reduceVariable,
     * then each child is matched by its attribute to one setter. Rules with a non-null name are
     * stored with loadRule and userCode, committed and counted on success, logged on rejection. A
     * non-numeric code or destination makes new Long or new Integer throw outside any try, which
     * ends the whole import rather than this rule.
     */
    private int ElementRule(List rules) {
        int j = 0;
        Element childRule = null;
        String text = null;
        Rule rule = null;

        int i2 = 0;
        Iterator itRule = rules.iterator();
        while (itRule.hasNext()) {
            Element ruleE = (Element) itRule.next();
            // Lista todos os dados da Regra

            rule = new Rule();
            rule.setNome(RulesFunctions.reduceVariable(ruleE.getAttributeValue(a.a(""))));

            Iterator itChild = ruleE.getChildren(a.a("")).iterator();
            while (itChild.hasNext()) {
                childRule = (Element) itChild.next();
                text = childRule.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (!childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                            text = Base64Decoder.decode(text);
                        }
                    }



                    // Nome Original
                    if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setNomeOriginal(text);
                        // Descrição
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setDescricao(text);
                        // Variáveis
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setVariaveis(text);
                        // Parâmetros de Saida
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setParamsOut(text);
                        // Hash
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setHash(text);
                        // Interface
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setRInterface(text);
                        // Script
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setScript(text);
                        // Parâmetro de Entrada
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        rule.setParams(text);
                        // Código
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        // Empty numeric values leave the field unset instead of failing the parse.
                        if (!text.equals("")) {
                            rule.setCodigo(new Long(text));
                        }
                        // Destino
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            rule.setDestino(new Integer(text));
                        }
                        // Compilada 
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            rule.setCompilada(text);
                        }
                        // Path 
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            // substring(1) drops the first character before the replaceAll; a
                            // four-character value keeps its last three characters.
                            rule.setPath(text.substring(1, text.length()).replaceAll(a.a(""), a.a("")));
                        }
                        // Data
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            Date data1 = doConvData(text, "");
                            rule.setData(data1);
                        }
                        // Hora
                    } else if (childRule.getAttributeValue(a.a("")).equals(a.a(""))) {
                        // The text length picks the parse pattern and how dataStr is built: a
                        // five-character value takes the else branch and gets an extra suffix, an
                        // eight-character value takes the first branch. A parse failure is printed
                        // and leaves the time unset while the rule is still stored.
                        if (!text.equals("")) {
                            SimpleDateFormat format = null;
                            if (text.length() > 5) {
                                format = new SimpleDateFormat("");
                            } else {
                                format = new SimpleDateFormat("");
                            }
                            // Converte para timestamp
                            String dataStr = a.a("");
                            if (text.length() > 5) {
                                dataStr = dataStr + a.a("") + text;
                            } else {							
                                dataStr = dataStr + a.a("") + text + a.a("");
                            }
                            try {
                                rule.setHora(new Timestamp(format.parse(dataStr).getTime()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

            }		
            // Carrega a regra na base de dados
            if (rule != null && rule.getNome() != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                    boolean resultr = importSystemDAO.loadRule(db, userCode, rule);
                    if (!resultr) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + rule.getNome();
                        logLoad.add(logLoadItem);

                    } else {
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i2++;		

        }

        return j;
    }

    /**
     * Writes the page head: marks initOut, prints one fragment 500 times, then the import label,
     * the file name taken from dirFile and, when present, the date read from the file. It flushes
     * so the head reaches the browser before the import work starts, then adds the loading widget
     * through Functions.createLoading with the skin directory and flushes again.
     */
    private void interacaoClienteIni(HttpServletRequest request, HttpServletResponse response, HTMLInterface htmlInterface) throws javax.servlet.ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        String file = this.dirFile.replaceAll(a.a(""), a.a(""));

        // Set before anything is written, so an exception during the head is not followed by a
        // second head from the catch in processRequest.
        initOut = true;
        out.print(a.a(""));
        for (int j = 0; j < 500; j++) {
            out.print(a.a(""));
        }
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a("")+resources.getString(ExceptionMessage.LABEL_FILE_IMPORT)+a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("")+resources.getString(ExceptionMessage.LABEL_FILE_IMPORT)+a.a(""));
        out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_FILE) + a.a("") + file + a.a(""));
        if (sysDateFile != null && !sysDateFile.equals("")) {
            out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_DATE) + a.a("")+ resources.getString(ExceptionMessage.LABEL_FILE) + a.a("") + this.sysDateFile + a.a(""));
        }
        out.println(a.a(""));
        out.println("");
        out.flush();
        Functions.createLoading(out,htmlInterface.getSkin().getDir(),true, wfr.util.Resources.getInstance(request));
        out.flush();
    }

    /**
     * Builds a FlowMethod per element from its call-name attribute and its children, each matched
     * by attribute to one setter, and stores it with loadFunction when the call name is non-null.
     * Each success is committed and counted, each rejection logged. The category child reads the
     * type already set, so it takes the type's value only when the type child comes earlier in the
     * document. A non-numeric type or code throws outside any try and ends the import.
     */
    private int ElementFunction(List functions) {

        int c = 0;        
        int j = 0;
        String text = null;
        Iterator itFunction = functions.iterator();
        while (itFunction.hasNext()) {
            FlowMethod flowMethod = null;
            flowMethod = new FlowMethod();
            Element actionFunction3E = (Element) itFunction.next();
            flowMethod.setCallName(actionFunction3E.getAttributeValue(a.a("")));

            Iterator itPars = actionFunction3E.getChildren(a.a("")).iterator();
            while (itPars.hasNext()) {
                Element paramE = (Element) itPars.next();
                text = paramE.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (!paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                            text = Base64Decoder.decode(text);
                        }
                    }


                    // Nome
                    if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setName(text);
                        // Descrição 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setDescription(text);
                        // Retorno variante
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setVariantReturn(text);
                        // Tipo 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            flowMethod.setType(new Integer(text));
                        }
                        // Compatibilidade 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setCompatibility(text);
                        // Resumo 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setSummary(text);
                        // Código Java 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setJavaSource(text);
                        // Código Javascript
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setJavascriptSource(text);
                        // Código Banco de Dados
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        flowMethod.setBdSource(text);
                        // Código
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            flowMethod.setCode(new Long(text));

                        }
                        // Parâmetros 
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        // Separa os parâmetros
                        String data = text;
                        // Blank or whitespace-only parameter text leaves the parameter list unset.
                        if (data != null && data.trim().length() > 0) {
                            List<String> listPar = null;
                            // Trimming first keeps surrounding whitespace out of the first and
                            // last items; Arrays.asList gives a fixed-size list backed by the
                            // split array.
                            listPar = Arrays.asList(data.trim().split(a.a("")));
                            flowMethod.setParams(listPar);
                        }
                        // Categoria da função
                    } else if (paramE.getAttributeValue(a.a("")).equals(a.a(""))) {
                        // Cria uma categoria
                        FlowMethodCategory category = new FlowMethodCategory();
                        // If the type child was "3" and came earlier, the category code is 3L; if
                        // the category child comes first, its code is null.
                        category.setCode(flowMethod.getType() == null ? null : new Long(flowMethod.getType()));
                        if (!text.equals("")) {
                            // As with a rule's path, the first character is dropped before the
                            // replaceAll; an empty text gives an empty description.
                            category.setDescription(text.substring(1, text.length()).replaceAll(a.a(""), a.a("")));
                        } else {
                            category.setDescription("");
                        }
                        flowMethod.setCategory(category);
                    }
                }
            }

            if (flowMethod != null && flowMethod.getCallName() != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                    boolean result = importSystemDAO.loadFunction(db, flowMethod);
                    if (!result) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + flowMethod.getCallName();
                        logLoad.add(logLoadItem);
                    } else {
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c++;
        }
        return j;

    }

    /**
     * For each event element reads its name and its action children and passes them, with the form
     * code and component name, to the four-argument ElementAction. The return value counts events
     * iterated, not actions stored: two events with no actions return 2.
     */
    private int ElementEvent(List events, Long form, String component) {

        int j = 0;
        int c = 0;
        Iterator it4 = events.iterator();
        while (it4.hasNext()) {
            Element eventE = (Element) it4.next();
            String nameEv = eventE.getAttributeValue(a.a(""));
            List actionList = eventE.getChildren(a.a(""));
            // Actions are loaded only with a form code and component name.
            if (form != null && component != null) {
                if (actionList != null && actionList.size() > 0) {
                    ElementAction(actionList, form, component, nameEv);
                }
            }
            j++;
            c++;
        }

        return j;
    }

    /**
     * Loads data types: one attribute plus up to three children, each possibly Base64-decoded and
     * then stored under its own key; stored with loadTipoDado when the key is non-null, committed
     * and counted on success, logged on rejection.
     */
    private int ElementDataType(List datatypes) {

        int j = 0;
        String text = null;

        WebrunProperties prop = null;
        int i = 0;
        Iterator it2 = datatypes.iterator();
        while (it2.hasNext()) {

            Element TipoDado = (Element) it2.next();
            prop = new WebrunProperties();
            prop.put(a.a(""), TipoDado.getAttributeValue(a.a("")));
            Iterator it5 = TipoDado.getChildren(a.a("")).iterator();
            while (it5.hasNext()) {
                Element childE2A = (Element) it5.next();
                text = childE2A.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        text = Base64Decoder.decode(text);
                    }
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    }

                }
            }
            if (prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
					boolean result  = importSystemDAO.loadTipoDado(db, prop);
                    if (!result) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        return j;
    }

    /**
     * Loads the fields of one data-dictionary table named by tab: each field gets the table name,
     * its own attribute and up to three decoded child values. Before loadFrCampo, cleanTab runs on
     * a table name built around tab with flag 1. This method commits nothing;
     * dataDictionaryManagement commits after it returns a count above zero.
     */
    private int ElementFieldTable(List fields, String tab) {
        String text = null;
        int j = 0;		
        WebrunProperties prop = null;
        int i = 0;
        Iterator it2 = fields.iterator();
        while (it2.hasNext()) {
            Element fieldE2 = (Element) it2.next();
            prop = new WebrunProperties();
            prop.put(a.a(""), tab);
            prop.put(a.a(""), fieldE2.getAttributeValue(a.a("")));
            Iterator it5 = fieldE2.getChildren(a.a("")).iterator();
            while (it5.hasNext()) {
                Element childE2A = (Element) it5.next();
                text = childE2A.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        text = Base64Decoder.decode(text);
                    }
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    }

                }
            }
            // A null table name skips every field of this table.
            if (prop.get(a.a("")) != null && tab != null) {
				try {
					ImportSystemDAO importSystemDAO = new ImportSystemDAO();		
					String table = a.a("")+tab+a.a("");
					boolean lerror = importSystemDAO.cleanTab(db, a.a(""), table, prop.get(a.a("")).toString(), 1);					
					boolean result = importSystemDAO.loadFrCampo(db, prop);					
					if(!result){
						String[] logLoadItem = new String[2];
						logLoadItem[0] =a.a("");			
						logLoadItem[1] = a.a("") + tab+a.a("")+prop.get(a.a("")).toString();
						logLoad.add(logLoadItem);											
					}else {				
						j++;
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}                    
			i++;        	
        }
        return j;

    }

    /**
     * Loads forms: each element gives two attributes and a long list of children, each mapped to
     * one key after optional Base64 decoding; a master-code child is resolved through verifyCode
     * scoped by sys. loadForm returns the new form code; each non-null code counts, the form is
     * linked to sys with loadFormSys when verifyTable reports no link, its data source is stored
     * with loadFonteDados, and its components go to ElementComponent. This method calls no commit
     * itself.
     */
    private int ElementForm(List forms) {
        Long[] retForm = new Long[2];
        String text = null;
        WebrunProperties prop = null;
        int j = 0;
        int i = 0;
        Iterator it2 = forms.iterator();
        while (it2.hasNext()) {
            // Reset for each form, so components of a form that failed to load are never attached
            // to the previous form's code.
            Long fr = null;

            Element formE2 = (Element) it2.next();
            prop = new WebrunProperties();
            prop.put(a.a(""), formE2.getAttributeValue(a.a("")));
            prop.put(a.a(""), formE2.getAttributeValue(a.a("")));
            Iterator it5 = formE2.getChildren(a.a("")).iterator();
            while (it5.hasNext()) {
                Element childE2A = (Element) it5.next();
                text = childE2A.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        text = Base64Decoder.decode(text);
                    }
                    if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);

                        // Código mestre                   
                    } else if (childE2A.getAttributeValue(a.a("")).equals(a.a(""))) {
                        // A non-empty master code is looked up; if the lookup throws, the key is
                        // left unset. An empty one is stored as the empty text.
                        if (!text.equals("")) {
                            try {
                                ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                                Integer codMaster = importSystemDAO.verifyCode(db,a.a(""),a.a(""), a.a("") + sys + a.a(""), text, 1);                                
                                prop.put(a.a(""), codMaster);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            prop.put(a.a(""), text);

                        }
                    }
                }
            }
            if (prop.get(a.a("")) != null) {
				if (prop.get(a.a("")) != null) {
					try {
						ImportSystemDAO importSystemDAO = new ImportSystemDAO();	
						fr = importSystemDAO.loadForm(db, userCode, prop);						
						// The form counts as soon as loadForm returns a code, even if linking or
						// the data source fails later.
						if(fr != null){
							j++;
							String table = a.a("")+fr+a.a("");
							boolean tverify = importSystemDAO.verifyTable(db, a.a(""),table, sys, 1);                    
							if (!tverify) {
								boolean rtable = importSystemDAO.loadFormSys(db, fr, sys);
								if (!rtable) {
									String[] logLoadItem = new String[2];
									logLoadItem[0] =a.a("");
									logLoadItem[1] = a.a("") + fr +a.a("")+ sys;
									logLoad.add(logLoadItem);
								}
							}
							boolean rdat = importSystemDAO.loadFonteDados(db, fr, prop);
							if (!rdat) {
								String[] logLoadItem = new String[2];
								logLoadItem[0] =a.a("");
								logLoadItem[1] = a.a("") + prop.get(a.a("")).toString()+ a.a("") + prop.get(a.a("")).toString();
								logLoad.add(logLoadItem);
							}
						} else {
								String[] logLoadItem = new String[2];
								logLoadItem[0] =a.a("");
								logLoadItem[1] = a.a("") + prop.get(a.a("")).toString();
								logLoad.add(logLoadItem);	
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            }
			
			// Components are read for every form but loaded only when this form produced a code.
			List components = formE2.getChildren(a.a(""));
			
			if (fr != null  && components != null && components.size() > 0) {
				
				ElementComponent(components, fr);
			}
            i++;
        }
        return j;

    }

    /**
     * Scans logLoad in order and returns true at the first entry whose category equals alert; a
     * null or empty log returns false. For entries with categories X and Y, asking for Y returns
     * true after two comparisons.
     */
    private boolean verifyLogLoad(String alert) {

        boolean ret = false;
        if (logLoad != null && logLoad.size() > 0) {
            String[] logItem = new String[2];
            for (int l = 0; l < logLoad.size(); l++) {
                logItem = logLoad.get(l);
                if (logItem[0].toString().equals(alert.toString())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Loads the actions of one component event: each action carries the form code, component name,
     * event name, one attribute and one possibly decoded child, plus its parameters as [attribute,
     * value] pairs. loadAcaoComponente stores the action, counted as soon as it succeeds, then
     * loadParamatro stores the pairs; each failure step logs its own entry. This method calls no
     * commit itself.
     */
    private int ElementAction(List actions, Long formCod, String component, String event) {


        int j = 0;        
        ArrayList listpar = null;
        WebrunProperties prop = null;
        Element actionE = null;
        Element childE2 = null;
        String text = null;
        int i = 0;
        Iterator it2 = actions.iterator();
        while (it2.hasNext()) {

            actionE = (Element) it2.next();
            listpar = new ArrayList();
            prop = new WebrunProperties();

            prop.put(a.a(""), formCod);
            prop.put(a.a(""), component);
            prop.put(a.a(""), event);
            prop.put(a.a(""), actionE.getAttributeValue(a.a("")));

            childE2 = actionE.getChild(a.a(""));
            text = childE2.getValue();

            if (text != null) {
                // Decodifica o texto base 64
                if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                    text = Base64Decoder.decode(text);
                }
                if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                    prop.put(a.a(""), text);
                }
            }
            Iterator itParam = actionE.getChildren(a.a("")).iterator();
            Element paramE = null;
            while (itParam.hasNext()) {
                paramE = (Element) itParam.next();
                text = paramE.getValue();
                // Parameters with null text are left out of the list.
                if (text != null) {

                    String[] param = new String[2];

                    param[0] = paramE.getAttributeValue(a.a(""));
                    param[1] = text;
                    listpar.add(param);

                }
            }

            // Three keys must be non-null before anything is stored.
            if (prop.get(a.a("")) != null && prop.get(a.a("")) != null && prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                    boolean result = importSystemDAO.loadAcaoComponente(db, prop);
                    if (result) {
                        j++;
                        // Inclui os Valores dos Parâmetros
                        boolean ret = importSystemDAO.loadParamatro(db, prop, listpar);
                        if (!ret) {
                            String[] logLoadItem = new String[2];
                            logLoadItem[0] =a.a("");
                            logLoadItem[1] = a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                            logLoad.add(logLoadItem);
                        }
                    } else {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        return j;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Processes the sections in a fixed order: images, data types, data dictionary, action
     * parameter types, actions, rules and functions from one child of the root, then menus, forms
     * and reports from another. load comes from isReloadable(): when false, each section gets an
     * error message instead of being loaded, except reports, which are loaded regardless. After
     * each section, verifyLogLoad picks one of two message forms and interacaoClienteCliente-style
     * output is sent through interacaoCliente. A missing top-level child throws and ends the
     * import in processRequest's catch.
     */
    private void readDocXML(Document doc, HttpServletResponse response) throws Exception {

        boolean load = htmlInterface.getSystem().isReloadable();
        Element rootNode = doc.getRootElement();
        Element elementFile = rootNode.getChild(a.a(""));

        List images = null;
        // Reused to hold each section's stored-item count for its message.
        int i = 0;
        // IMAGE
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
        	images = elementFile.getChild(a.a("")).getChildren(a.a(""));
        	if (images != null && images.size() > 0) {
				if(load){
					i = ElementImage(images);
					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_IMAGE)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_IMAGE)) + a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_IMAGES_FAILED)) + a.a("");
				}
				interacaoCliente(response, msgLoad);
			}	
        }
        
        List datatypes = null;
        // DataType
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
        	datatypes = elementFile.getChild(a.a("")).getChildren(a.a(""));
        	if (datatypes != null && datatypes.size() > 0) {
				if(load){
					i = ElementDataType(datatypes);
					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_DATA_TYPE)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_DATA_TYPE)) + a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_DATA_TYPES_FAILED)) + a.a("");
				}
				interacaoCliente(response, msgLoad);
			}	
        }
        
        List datadictionary = null;
        // DataDictionary
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
			datadictionary = elementFile.getChild(a.a("")).getChildren(a.a(""));
			if (datadictionary != null && datadictionary.size() > 0) {
				if(load){
					// In this section interacaoCliente is called only inside the load branch, so
					// with load false the message is built but not sent here.
					i = dataDictionaryManagement(datadictionary);
					// Two categories are checked because this section runs two loaders that log,
					// one for tables and one for their fields.
					if (!verifyLogLoad(a.a("")) && !verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_DATA_DICTIONARY)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_DATA_DICTIONARY)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) + a.a("") +  i + a.a("");
					}
					interacaoCliente(response, msgLoad);
				}else{				
					msgLoad = a.a("")+ Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_DATA_DICTIONARY_FAILED)) + a.a("");
				}
			}	
        }

        // ActionParamType
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
        	List actionParamType = elementFile.getChild(a.a("")).getChildren(a.a(""));
        	if (actionParamType != null && actionParamType.size() > 0) {
				if(load){	
					try {
						ImportSystemDAO importSystemDAO = new ImportSystemDAO();
						// Two cleanTab calls with flag 0 run before the types are loaded; the
						// commit happens only when both return true, and an exception is printed
						// while loading still proceeds.
						boolean result = importSystemDAO.cleanTab(db, a.a(""), "", "", 0);
						if (result) {
							result = importSystemDAO.cleanTab(db, a.a(""), "", "", 0);
							if (result) {
								db.commit();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	


					i = ElementActionParamType(actionParamType);

					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TYPE_ACTIONS)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TYPE_ACTIONS)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}

				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_ACTION_TYPES_FAILED)) + a.a("");
				}
			}
			// This call sits outside the size check, so it runs whenever the section's child
			// exists, sending whatever msgLoad holds.
			interacaoCliente(response, msgLoad);
        }
        
        List actions = null;
        
        // Action
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
        	actions = elementFile.getChild(a.a("")).getChildren(a.a(""));
            if (actions != null && actions.size() > 0) {
            	if(load){
					i = ElementAction(actions);	
					// Two categories are checked because ElementAction logs under a separate one
					// for each of its two steps.
					if (!verifyLogLoad(a.a("")) && !verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_ACTIONS)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_ACTIONS)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_ACTIONS_FAILED)) + a.a("");
				}     
            	interacaoCliente(response, msgLoad);           	
           }	
        }

        List rules = null;
        // Rule
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null){
            rules = elementFile.getChild(a.a("")).getChildren(a.a(""));
            if (rules != null && rules.size() > 0) {
            	if(load){
					i = ElementRule(rules);				
					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_RULE)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_RULE)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_RULES_FAILED)) + a.a("");
				}
				interacaoCliente(response, msgLoad);
			}	
        }

        List functions = null; 
        
        // Function
        if(elementFile.getChild(a.a("")) != null && elementFile.getChild(a.a("")).getChildren(a.a("")) != null ){
        	functions = elementFile.getChild(a.a("")).getChildren(a.a(""));
            if (functions != null && functions.size() > 0) {            	
            	if(load){
					i = ElementFunction(functions);					
					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FUNCTION)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FUNCTION)) + a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_FUNCTIONS_FAILED)) + a.a("");
				}
            	interacaoCliente(response, msgLoad);            
			}
		}

        // Menu
        Element elementMenu = rootNode.getChild(a.a(""));
        List menus = null;
        if(elementMenu.getChildren(a.a("")) != null ){
        	menus = elementMenu.getChildren(a.a(""));	
        	if (menus != null && menus.size() > 0) {
				if(load){
					try{
						ImportSystemDAO importSystemDAO = new ImportSystemDAO();	
						// Menu rows scoped by sys are cleared and committed before rebuilding; a
						// null parent marks the top level for ElementMenu.
						boolean rfmenu = importSystemDAO.cleanTab(db, a.a(""), a.a(""),sys, 1);
						if (rfmenu) {
							db.commit();
						}
					} catch (Exception e) {
							e.printStackTrace();
					}	
					i = ElementMenu(menus, null);
		
					if (!verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_MENU)) + a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_MENU)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
					}
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_MENU_ITEMS_FAILED)) + a.a("");
				}
				interacaoCliente(response, msgLoad);
			}
        }
		
       List formList = null;
	   if(elementMenu.getChildren(a.a("")) != null ){
	   		formList = elementMenu.getChildren(a.a(""));
			if (formList != null && formList.size() > 0) {
				if(load){
					i = ElementForm(formList);
					// Seven categories are checked because this section reaches ElementForm,
					// ElementComponent and the four-argument ElementAction, which all add log
					// entries.
					if (!verifyLogLoad(a.a("")) && !verifyLogLoad(a.a("")) && !verifyLogLoad(a.a(""))  && !verifyLogLoad(a.a(""))  && !verifyLogLoad(a.a(""))  && !verifyLogLoad(a.a(""))  && !verifyLogLoad(a.a(""))) {
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FORM)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
					}else{
						msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FORM)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +i + a.a("");
					} 				
				}else{
					msgLoad = a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_IMPORT_FORMS_FAILED)) + a.a("");
				}
				interacaoCliente(response, msgLoad);	
				
			}
		}
		   

    //report

	if(elementMenu.getChild(a.a("")) != null && elementMenu.getChild(a.a("")).getChildren(a.a("")) != null ){
		List reportList = elementMenu.getChild(a.a("")).getChildren(a.a(""));
		if (reportList != null && reportList.size() > 0) {
			// Reports are loaded without the load check that guards the other sections.
			i = ElementReport(reportList);
		  
			if (!verifyLogLoad(a.a(""))) {
				msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_REPORT)) + a.a("") +Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") + i + a.a("");
			} else {
				msgLoad = a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_REPORT)) + a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_TOTAL)) +a.a("") +  i + a.a("");
			}
			interacaoCliente(response, msgLoad);	
		}
	}
	
	
    }
	
    /**
     * Appends one progress message to the page and flushes, so each section's result reaches the
     * browser while later sections are still being imported.
     */
    private void interacaoCliente(HttpServletResponse response, String msg) throws javax.servlet.ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();        
            
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + msg + a.a(""));
        out.println(a.a(""));
        out.println("");
        out.flush();
    }

    // the import keeps its state in the fields of the servlet, so one import runs at a time
    protected synchronized void processRequest(HttpServletRequest req, HttpServletResponse response) throws javax.servlet.ServletException, IOException {

        // Also copied into a request attribute; the field is what the loaders read.
        this.sys = req.getParameter(a.a(""));
        req.setAttribute(a.a(""), sys);

        String fr = req.getParameter(a.a(""));
        req.setAttribute(a.a(""), fr);

        this.dirFile = WFRConfig.dir() + a.a("");
        new Boolean(req.getParameter(a.a(""))).booleanValue();
        // A fresh log per request keeps a previous import's errors out of this page.
        logLoad = new ArrayList();
        this.initOut = false;

        try {
            String filename = "";

            File file = null;
            // Cria o diretório caso não exista
            file = new File(WFRConfig.dir() + a.a(""));
            file.mkdirs();

            MultipartRequest m = null;
            // Import the file

            Enumeration<String> files = (m = new MultipartRequest(req, WFRConfig.dir() + a.a(""), Integer.MAX_VALUE)).getFileNames();
            // The MultipartRequest above has saved the uploads into that directory with a size cap
            // of Integer.MAX_VALUE bytes; only the first file name is used, any others are
            // ignored.
            if (files.hasMoreElements()) {

                String name = files.nextElement();
                filename = m.getFile(name).getAbsolutePath();

            }

            // Must run before the system, connection, resources and user code are read, since all
            // come from it.
            htmlInterface = HTMLInterface.getInstance(req);

            WFRSystem system = htmlInterface.getSystem();

            // Obtém uma nova conexão com Base de Dados
            this.db = system.getNewDBConnection();

            this.resources = system.getResources();

            // Obtém o usuário que fez a requisição
            this.userCode = htmlInterface.getAcessUser().getCode();

            // Capturar o arquivo, descompactar e inicia o Loader
            String strPath = WFRConfig.dir() + a.a("");
            // Deleting the old extracted file first means a failed extraction cannot leave an
            // earlier import's XML to be parsed.
            targetFile = new File(strPath + a.a(""));
            if (targetFile.exists()) {				
                    targetFile.delete();				
            }

            this.sourceFile = new File(filename);
            if (!this.sourceFile.exists()) {				
                    sourceFile.mkdirs();
            }

            // Decompresses the upload into targetFile, which the parser reads next.
            Compression.gzipExtract(this.sourceFile, this.targetFile);	

            SAXBuilder builder = new SAXBuilder();
            // Não resolve entidades nem DTDs externos do arquivo enviado
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // The parser was configured just above, before build is called, so the settings apply
            // to this document.
            Document doc = builder.build(targetFile);

            Element rootNode = doc.getRootElement();
            // Read before the page head is written, because interacaoClienteIni shows it.
            sysDateFile = rootNode.getChildText(a.a(""));			

            Element elementFile = rootNode.getChild(a.a(""));
            elementFile.getAttributeValue(a.a(""));


            // The head must precede readDocXML, which appends a message after each section.
            this.interacaoClienteIni(req, response, htmlInterface);

            msgLoad = "";


            readDocXML(doc, response);

            // A null message lets interacaoClienteFim choose between the success text and the
            // log-based text.
            this.interacaoClienteFim(response, null);
            this.clearFiles(targetFile, sourceFile);

        } catch (Exception e) {

            // A failure before the head was written still produces a full page: head, error
            // message, then cleanup.
            if (!this.initOut) {
                this.interacaoClienteIni(req, response, htmlInterface);
            }
            // When logLoad already has entries, interacaoClienteFim replaces this error text with
            // its log-based message.
            this.interacaoClienteFim(response, resources.getString(ExceptionMessage.LABEL_ERROR)+a.a("")+resources.getString(ExceptionMessage.LABEL_IMPORTATION));
            this.clearFiles(targetFile, sourceFile);

            e.printStackTrace();

        } finally {
            // Runs after success and failure alike; setting the field to null keeps a closed
            // connection from being reused by the next request.
            DBConnection.closeObject(this.db);
            this.db = null;
        }

    }

    /**
     * Writes the end of the page: when logLoad has entries, a table header and one row per entry,
     * and the message is replaced by INFO_FILE_IMPORTED; when the log is empty and msg is null,
     * the success text is used. The message is printed only when the system is reloadable, and the
     * writer is closed, so nothing can be written after this call.
     */
    private void interacaoClienteFim(HttpServletResponse response, String msg) throws javax.servlet.ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        out.println("");
        out.println(a.a(""));

        if (logLoad != null && logLoad.size() > 0) {
            // Cria Tabela para as mensagem de log
            out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_LOG_LABEL) + a.a("") +  resources.getString(ExceptionMessage.LABEL_ERROR) +a.a(""));
            out.println(a.a(""));
            out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_TABLE) +a.a(""));
            out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_DESCRIPTION)+a.a(""));

            msg = resources.getString(ExceptionMessage.INFO_FILE_IMPORTED);
        } else if (msg == null) {
            msg = resources.getString(ExceptionMessage.INFO_FILE_IMPORTED_SUCCESSFULL);
        }
        // Dados para preencher o log de importação
        String[] logLoadItem = null;
        String par = "";
        // Row styles alternate by index: with three entries, rows 0 and 2 get one value of par and
        // row 1 the other.
        for (int j = 0; j < logLoad.size(); j++) {

            logLoadItem = logLoad.get(j);

            par = a.a("");
            if (j % 2 == 0) {
                par = a.a("");
            }

            out.println(a.a("") + par + a.a("") + logLoadItem[0].toString() + a.a(""));
            out.println(a.a("") + logLoadItem[1].toString() + a.a(""));

        }
        // Fecha tabela de log de erro
        if (logLoad != null && logLoad.size() > 0) {
            out.println(a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println("");
        out.println(a.a(""));
        if (htmlInterface.getSystem().isReloadable()) {
            out.println(a.a("") +msg+a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        out.close();
    }

    /**
     * Loads menu items recursively: each element gives two attributes and several decoded
     * children, and a master-code child is resolved through verifyCode scoped by sys, or stored as
     * 0 when empty. loadMenu returns the new item code, which is committed and then passed as the
     * parent when loading this element's child menus. A rejected item skips its whole subtree. The
     * return counts only this level: two top items with three children each return 2 though eight
     * rows were stored.
     */
    private int ElementMenu(List menus, Long parentItem) {

        int j = 0;

        String text = null;

        WebrunProperties prop = null;
        int i = 0;
        Iterator it2 = menus.iterator();
        while (it2.hasNext()) {

            Element menuE2 = (Element) it2.next();
            Long item = null;
            prop = new WebrunProperties();
            prop.put(a.a(""), menuE2.getAttributeValue(a.a("")));
            prop.put(a.a(""), menuE2.getAttributeValue(a.a("")));

            Iterator it5 = menuE2.getChildren(a.a("")).iterator();
            while (it5.hasNext()) {
                Element childE2 = (Element) it5.next();
                text = childE2.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        text = Base64Decoder.decode(text);
                    }
                    if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);


                    } else if (childE2.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            try {
                                ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                                Integer codMaster = importSystemDAO.verifyCode(db,a.a(""),a.a(""), a.a("") + sys + a.a(""), text, 1);                                
                                prop.put(a.a(""), codMaster);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An empty master code is stored as the integer 0 here, while
                            // ElementForm stores the empty text.
                            prop.put(a.a(""), 0);
                        }
                    }
                }
            }
            if (prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();					
                    item = importSystemDAO.loadMenu(db, sys, prop, parentItem);
                    if (item == null) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString()+a.a("")+prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List menuC = menuE2.getChildren(a.a(""));

            if (item != null && menuC != null && menuC.size() > 0) {
                ElementMenu(menuC, item);
            }  
            i++;
        }

        return j;
    }

    /**
     * Loads data-dictionary tables: each table gives one attribute and one child's text, stored
     * without Base64 decoding. cleanTab with flag 1 clears the table's rows, committed on success,
     * then loadFrTab stores it and ElementFieldTable loads its fields. Each table's work is
     * committed only when it has no field list or at least one field was stored.
     */
    private int dataDictionaryManagement(List tables) {

        int j = 0;
        Element tableE = null;
        Element childE2 = null;
        String text = null;

        WebrunProperties prop = null;
        int k = 0;
        Iterator it2 = tables.iterator();
        while (it2.hasNext()) {

            tableE = (Element) it2.next();
            prop = new WebrunProperties();
            prop.put(a.a(""), tableE.getAttributeValue(a.a("")));

            // A table without this child makes getChild return null, and the exception from
            // getValue ends the import.
            childE2 = tableE.getChild(a.a(""));
            text = childE2.getValue();
            prop.put(a.a(""), text);

            if (prop.get(a.a("")) != null && prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();			
                    boolean result = importSystemDAO.cleanTab(db, a.a(""), a.a(""), prop.get(a.a("")).toString(),1);
                    if (result) {
                        db.commit();
                    }
                    boolean tableLoaded = importSystemDAO.loadFrTab(db, prop);
                    if (!tableLoaded) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {                        
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List listfield = tableE.getChildren(a.a(""));
            int f = 0;
            if (listfield != null && listfield.size() > 0) {
                f = ElementFieldTable(listfield, prop.get(a.a("")).toString());
            }

            try {
                // When fields exist but none were stored, this step does not commit, so the table
                // row waits for a later commit.
                if (listfield == null || (listfield != null && listfield.size() > 0 && f > 0)) {
                    db.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            k++;
        }

        return j;
    }

    // Inclui ou Atualiza as Imagens do arquivo XML 
    private int ElementImage(List images) {

        // Loads images from three attributes and the element text; items with both checked keys
        // non-null go to loadImagem, and each success is counted. This method calls no commit
        // itself.
        int j = 0;
        WebrunProperties prop = null;
        Element imageE = null;
        int l = 0;
        Iterator it4 = images.iterator();
        while (it4.hasNext()) {
            imageE = (Element) it4.next();
            prop = new WebrunProperties();
            prop.put(a.a(""), imageE.getAttributeValue(a.a("")));
            prop.put(a.a(""), imageE.getAttributeValue(a.a("")));
            prop.put(a.a(""), imageE.getAttributeValue(a.a("")));
            prop.put(a.a(""), imageE.getValue());
            if (prop.get(a.a("")) != null && prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();		
                    boolean result = importSystemDAO.loadImagem(db, prop);	
                    if (!result) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            l++;
        }
        return j;
    }

    /**
     * Loads the components of one form: each component gets the form code and three attributes,
     * and its property children become [attribute, value] pairs. On loadComponentForm success the
     * component is counted, its name is recorded, cleanTab clears its rows and loadPropriedade
     * stores the pairs. Components with events have two more tables cleared before ElementEvent
     * loads the actions. At the end clearComponentForm receives the names of the components stored
     * in this call, committed on success.
     */
    private int ElementComponent(List components, Long form) {

        String obj = null;
        int j = 0;
        String text = null;
        WebrunProperties prop = null;
        int i = 1;
        ArrayList listComponent = new ArrayList();
        Iterator it4 = components.iterator();
        while (it4.hasNext()) {
            obj = null; // Nome do objeto

            Element componentE = (Element) it4.next();
            obj = componentE.getAttributeValue(a.a(""));
            prop = new WebrunProperties();
            prop.put(a.a(""), form);
            prop.put(a.a(""), componentE.getAttributeValue(a.a("")));
            prop.put(a.a(""), componentE.getAttributeValue(a.a("")));
            prop.put(a.a(""), componentE.getAttributeValue(a.a("")));

            ArrayList listprop = new ArrayList();

            Iterator itpar = componentE.getChildren(a.a("")).iterator();
            while (itpar.hasNext()) {

                Element childE = (Element) itpar.next();

                text = childE.getValue();
                if (text != null) {
                    String[] param = new String[2];

                    param[0] = childE.getAttributeValue(a.a(""));
                    param[1] = text;
                    listprop.add(param);

                }
            }

            // A component is stored only when three keys are non-null; otherwise its name is not
            // recorded for clearComponentForm.
            if (prop.get(a.a("")) != null && prop.get(a.a("")) != null && prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                    boolean result = importSystemDAO.loadComponentForm(db, prop);
                    if (result) {
                        j++;
                        listComponent.add(obj);
                        String table = a.a("") + form+a.a("");
                        boolean lerror = importSystemDAO.cleanTab(db, a.a(""),table, prop.get(a.a("")).toString(), 0);
                        // Inclui os Valores dos Parâmetros			
						
                        boolean ret = importSystemDAO.loadPropriedade(db, prop, listprop);						
                        if (!ret) {
                            String[] logLoadItem = new String[2];
                            logLoadItem[0] =a.a("");
                            logLoadItem[1] = a.a("") + form.toString() + a.a("") + prop.get(a.a("")).toString();
                            logLoad.add(logLoadItem);
                        }
                    } else {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + form.toString() + a.a("") + prop.get(a.a("")).toString() + a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List eventList = componentE.getChildren(a.a(""));

            // Events are processed even when storing the component failed, as long as the form
            // code and name are present.
            if (form != null && obj != null && eventList != null && eventList.size() > 0) {

                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();					
                    String table = a.a("") + prop.get(a.a("")).toString() + a.a("") ;					
                    boolean lerror = importSystemDAO.cleanTab(db, a.a(""),table, prop.get(a.a("")).toString(), 0);

                    table = a.a("") + prop.get(a.a("")).toString() + a.a("");					
                    lerror = importSystemDAO.cleanTab(db, a.a(""),table, prop.get(a.a("")).toString(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ElementEvent(eventList, form, obj);
            } // Chama todas as ações do componente

            i++;
        }

        // The list holds only components stored in this call; an empty list is still passed to
        // clearComponentForm.
        if (listComponent != null) {
            try {
                ImportSystemDAO importSystemDAO = new ImportSystemDAO();
                boolean lcom = importSystemDAO.clearComponentForm(db, form, listComponent);
                if (lcom) {
                    db.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return j;
    }

    /**
     * Loads reports: each element gives two attributes and all its children; matched children fill
     * two keys, and a date child is parsed with doConvData, leaving the date null on a parse
     * failure. A report with both checked keys non-null is stored with loadFrReport using
     * userCode, sys and the date, then committed and counted on success or logged on rejection.
     */
    private int ElementReport(List reports) {

        int j = 0;
        String text = null;

        WebrunProperties prop = null;
        int i = 0;
        Iterator it2 = reports.iterator();
        while (it2.hasNext()) {

            // Reset for each report, so one report's date never carries over to the next.
            Date d = null;

            Element report = (Element) it2.next();
            prop = new WebrunProperties();

            prop.put(a.a(""), report.getAttributeValue(a.a("")));
            prop.put(a.a(""), report.getAttributeValue(a.a("")));

            Iterator itfields = report.getChildren().iterator();
            while (itfields.hasNext()) {
                Element reportField = (Element) itfields.next();
                text = reportField.getValue();
                if (text != null) {
                    // Decodifica o texto base 64
                    if (reportField.getAttributeValue(a.a("")).equals(a.a(""))) {
                        text = Base64Decoder.decode(text);
                    }
                    if (reportField.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);
                    } else if (reportField.getAttributeValue(a.a("")).equals(a.a(""))) {
                        prop.put(a.a(""), text);

                        // Data
                    } else if (reportField.getAttributeValue(a.a("")).equals(a.a(""))) {
                        if (!text.equals("")) {
                            d = doConvData(text, "");
                        }
                    }
                }
            }

            if (prop.get(a.a("")) != null && prop.get(a.a("")) != null) {
                try {
                    ImportSystemDAO importSystemDAO = new ImportSystemDAO();					
                    boolean result = importSystemDAO.loadFrReport(db, userCode, sys, prop, d);					
                    if (!result) {
                        String[] logLoadItem = new String[2];
                        logLoadItem[0] =a.a("");
                        logLoadItem[1] = a.a("") + prop.get(a.a("")).toString();
                        logLoad.add(logLoadItem);
                    } else {
                        db.commit();
                        j++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        return j;
    }
}
