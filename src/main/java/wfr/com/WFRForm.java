/*
 * Loads an application form from a property set and builds its in-memory model: components placed
 * in tabs, lookup maps from field, name and code to components, and column metadata for the grid,
 * search and key fields. The constructor that takes a system, a connection and a form number calls
 * the abstract createFormProperties and then create. create reads the form settings, builds
 * components from createComponentsList, analyses the form's SQL metadata (or only the components
 * when there is no SQL), marks dependent components and creates the JavaScript rule manager.
 * Embedded grids and subforms are resolved lazily by processRecursiveForms the first time those
 * lists are requested. Subclasses supply the properties, the component list and the log update.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Formulário da aplicação
 */
public abstract class WFRForm implements Serializable, ComponentInterface {
  /**
   * Metadata for every non-binary column of the form SQL, in result-set order, filled by
   * analizeFields; allFieldsMap holds the same objects keyed case-insensitively by column name.
   */
  protected List<WFRMetaData> allFields;
  protected Map<String,WFRMetaData> allFieldsMap;
  /**
   * Every component that passed through addComponent, including the hidden ones generated for
   * unbound SQL columns; unlike the components map, two components with the same code are both
   * kept here.
   */
  protected List<WFRComponent> allComponents = new ArrayList<WFRComponent>();
  private static Logger logger = Logger.getLogger(WFRForm.class);
  /**
   * The form query; create makes it non-null, and an empty value sends create to analizeComponents
   * instead of analizeFields.
   */
  protected String SQL;
  /**
   * Case-insensitive map from field name to default value, applied to the components' data fields
   * in analizeFields.
   */
  protected Map<String,String> defaults;
  /**
   * Tabs keyed case-insensitively by tab code; createComponents replaces this map, and sortedTabs
   * is only a snapshot that must be rebuilt after tabs change.
   */
  protected Map<String,WFRTab> tabs;
  protected List<WFRTab> sortedTabs;
  /**
   * Components of this form other than the form component ('F'), plus the hidden components added
   * by analizeFields; mask, metadata and analysis loops iterate this list.
   */
  protected List<WFRComponent> ownComponents;
  /**
   * Posição e dimensões do formulário
   */
  protected int posX, posY, width, height;
  /**
   * Key is a field name joined with the owning form's code; the list holds components bound to the
   * field and also components that take it as a parameter.
   */
  protected Map<String,List<WFRComponent>> componentsByField;
  /**
   * Same key as componentsByField, but only components bound to the field are listed; parameters
   * are never added here.
   */
  protected Map<String,List<WFRComponent>> componentsByField2;
  /**
   * Key is a component name joined with its form's code; the first component registered under a
   * key keeps it.
   */
  protected Map<String,WFRComponent> componentsByName;
  /**
   * Starting value of lastTabCreated, so components without a tab that arrive before any named tab
   * go to a tab with this empty code.
   */
  public static final String DEFAULT_TAB_NAME = "";
  /**
   * Numeric form code, set by the constructor and overwritten in create; isSystemMainForm compares
   * the system's main-form code against it.
   */
  protected int code;
  // A descrição do formulário
  protected String description;
  /**
   * Tabela de banco de dados associada ao formulário
   */
  protected String table;
  // A conexão de banco de dados do formulário
  protected DBConnection db;
  // A lista de parâmetros do SQL
  protected List<String> parameters;
  // Campos exibidos na grade
  protected List<String> gFields;
  /**
   * Case-insensitive map from field to either a data type name, whose format mask is then used, or
   * a literal mask.
   */
  protected Map<String,String> masks;
  protected List<String> keyFields;
  protected List<String> fieldsToUpdate;
  /**
   * Campos da caixa de pesquisa
   */
  protected List<String> sFields;
  /**
   * Lista de chaves primárias
   */
  protected List<String> pKeys;
  // This is the form component.
  protected WFRComponent formComponent;
  /**
   * Form properties, created by createFormProperties.
   */
  protected WebrunProperties formProperties;
  /**
   * Actions of the form grouped by event name.
   */
  protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(
      String.CASE_INSENSITIVE_ORDER);
  /**
   * Lista de campos que podem ser atualizados no SQL
   */
  protected List<String> updatable;
  /**
   * The owning system, used for forms, the field dictionary and data types; create needs it, so it
   * must be set before create runs.
   */
  protected WFRSystem sys;
  /**
   * Todas as grades embutidas no formulário, recursivas ou não
   */
  protected List<WFRForm> recursiveGrids;
  /**
   * Todos os subformulários embutidos no formulário, recursivos ou não
   */
  protected List<WFRForm> recursiveSubForms;
  /**
   * Grids placed directly on this form (components of type 'G'), filled once by
   * processRecursiveForms.
   */
  protected List<WFRForm> grids;
  /**
   * Lista com os subformulários
   */
  protected List<WFRForm> subForms;
  /**
   * Components with at least one field that is a column of the form's main table, collected in
   * analizeFields.
   */
  protected List<WFRComponent> mainCom;
  /**
   * Tipo do formulário
   */
  protected char type;
  /**
   * Código do relatório que este formulário invoca
   */
  protected int reportCode;
  /**
   * Última aba criada
   */
  public String lastTabCreated;
  /**
   * Indica se o formulário carregou a lista dos demais necessários
   */
  private boolean formsProcessed;
  /**
   * Toolbar image flags; create sets each from its property, true when the integer value is
   * greater than zero.
   */
  protected boolean redoAccess, img_include, img_alter, img_delete, img_save,
      img_cancel, img_update, img_util, img_exit, img_print, img_help, img_next,
      img_last, img_first, img_previous;
  /**
   * Logable means that its opetations should be logged
   */
  protected boolean logable;
  /**
   * Representa a cor do formulário
   */
  protected String color;
  /**
   * Components of type 'I' that are also in mainCom.
   */
  protected List<WFRComponent> mainImages;
  /**
   * Components registered through addInvisibleComponent; adding one here does not remove it from
   * its tab or lookup maps.
   */
  protected List<WFRComponent> invisibles;
  /**
   * Lista com componentes para caixa de pesquisa
   */
  protected List<WFRMetaData> searchFields;
  /**
   * Main-table components other than types 'Z' and 'I'; analizeFields rebuilds the list and
   * fillComponents walks it across subforms.
   */
  protected List<WFRComponent> screenEditables;
  protected List<WFRMetaData> gridFields;
  protected List<WFRMetaData> primaryKeys;
  /**
   * Becomes true in analizeFields once any own component reports isCrypt.
   */
  protected boolean hasCrypt;
  /**
   * Regra de javascript. Plugin de javascript.
   */
  protected WFRRuleJSManager ruleJSManager;
  protected boolean onlyManager;
  protected boolean onlyRootManager;
  /**
   * Cached results of getComponentsMinAreaWidth and getComponentsMinAreaHeight; a value of zero or
   * less means the extent is recomputed on the next call.
   */
  protected int componentsMinAreaWidth;
  protected int componentsMinAreaHeight;
  /**
   * Indicates whether this is a main form of the system.
   */
  protected boolean isSystemMainForm;
  /**
   * Unique identifier of the form.
   */
  protected String guid;
  /**
   * Todos os componentes que podem ser editados neste formulário.
   */
  protected ArrayList<WFRComponent> editables;
  /**
   * Indicates how this form was created
   */
  protected char creationType;
  /**
   * Code of the form as a string
   */
  protected String codeStr;
  /**
   * Taken from the system in the constructor; used for tab labels in addComponent and create.
   */
  protected Resources resources;
  /**
   * Components of the form by code
   */
  protected Map<String, WFRComponent> components;
  /**
   * Detail components by subform
   */
  protected Map<WFRForm, WFRComponent> details;
  /**
   * Load problems collected as message strings or formatted HTML errors, so one failing field or
   * component does not stop the form from loading.
   */
  protected List<Object> errors;
  private static final long serialVersionUID = 3790900546304204151L;

  /**
   * @return the formProperties
   */
  public WebrunProperties getFormProperties() {
    return formProperties;
  }

  /**
   * Initialises every collection to an empty value, but leaves sys, db and resources null and does
   * not call create; code that uses this constructor must set those before calling create or any
   * method that reaches the system.
   */
  public WFRForm() {
    super();
    allFields = new ArrayList<WFRMetaData>();
    allFieldsMap = new TreeMap<String, WFRMetaData>(
        String.CASE_INSENSITIVE_ORDER);
    components = new TreeMap<String, WFRComponent>(
        String.CASE_INSENSITIVE_ORDER);
    componentsByField = new TreeMap<String, List<WFRComponent>>(
        String.CASE_INSENSITIVE_ORDER);
    this.componentsByField2 = new TreeMap<String, List<WFRComponent>>(
        String.CASE_INSENSITIVE_ORDER);
    this.componentsByName = new TreeMap<String, WFRComponent>(
        String.CASE_INSENSITIVE_ORDER);
    defaults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    details = new HashMap<WFRForm, WFRComponent>();
    editables = new ArrayList<WFRComponent>();
    this.errors = new ArrayList<Object>();
    fieldsToUpdate = new ArrayListCI<String>();
    this.formProperties = new WebrunProperties();
    formsProcessed = false;
    gFields = new ArrayListCI<String>();
    this.gridFields = new ArrayList<WFRMetaData>();
    grids = new ArrayList<WFRForm>();
    hasCrypt = false;
    keyFields = new ArrayListCI<String>();
    mainCom = new ArrayList<WFRComponent>();
    mainImages = new ArrayList<WFRComponent>();
    invisibles = new ArrayList<WFRComponent>();
    masks = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    onlyManager = false;
    onlyRootManager = false;
    ownComponents = new ArrayList<WFRComponent>();
    parameters = new ArrayListCI<String>();
    pKeys = new ArrayListCI<String>();
    primaryKeys = new ArrayList<WFRMetaData>();
    recursiveGrids = new ArrayList<WFRForm>();
    recursiveSubForms = new ArrayList<WFRForm>();
    redoAccess = false;
    reportCode = -1;
    screenEditables = new ArrayList<WFRComponent>();
    this.searchFields = new ArrayList<WFRMetaData>();
    sFields = new ArrayListCI<String>();
    sortedTabs = new ArrayList<WFRTab>();
    SQL = "";
    subForms = new ArrayList<WFRForm>();
    table = "";
    tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
    updatable = new ArrayListCI<String>();
    logable = false;
    isSystemMainForm = false;
    lastTabCreated = DEFAULT_TAB_NAME;
  }

  public String getCodeStr() {
    return this.codeStr;
  }

  /**
   * Get a list of distinct recursive grids.
   * 
   * @return a list containing only distinct grids.
   */
  public List<WFRForm> getRecursiveDistinctGrids() {
    // Deduplication already happens inside processRecursiveForms, which is why this can return
    // getRecursiveGrids unchanged.
    return getRecursiveGrids();
  }

  /**
   * @return retorna img_util
   */
  public boolean getIMGUtil() {
    return this.img_util;
  }

  public List<String> getKeyFields() {
    return this.keyFields;
  }

  /**
   * @return the ruleJSManager
   */
  public WFRRuleJSManager getRuleJSManager() {
    return ruleJSManager;
  }

  public boolean getIMGExit() {
    return this.img_exit;
  }

  public int getHeight() {
    // Returns the stored height minus 35, e.g. 400 gives 365; getWidth returns its value without
    // any offset.
    return this.height - 35;
  }

  public void setDescription(String desc) {
    this.description = desc;
  }

  public List<WFRComponent> getMainComponents() {
    return this.mainCom;
  }

  public void createJSManager() throws Exception {
    // The rule manager is created only when the system has a JavaScript manager; otherwise
    // ruleJSManager stays null and getRuleJSManager returns null.
    if (this.sys.getJSManager() != null) {
      this.ruleJSManager = new WFRRuleJSManager(this.sys, this);
      this.ruleJSManager.process(this.db);
    }
  }

  public boolean getIMGSave() {
    return this.img_save;
  }

  /**
   * Derives the screen (JavaScript) mask of each own component from its data type and content
   * kind; analizeComponents calls it before metadata exists, and analizeFields calls it again at
   * the end once data fields are assigned.
   */
  private void defineComponentMask() throws Exception {
    Iterator it = this.ownComponents.iterator();
    while (it.hasNext()) {
      WFRComponent com = (WFRComponent) it.next();
      String type = "";
      type = com.getProperty(ComponentProperty.TIPO);
      // Only a non-empty TIPO that names a data type known to the system is handled; other
      // components keep their current JavaScript mask.
      if (type.length() > 0
          && this.sys.getAllDataTypesByName().containsKey(type)) {
        WFRDataType typeObj = this.sys.getAllDataTypesByName()
            .get(type);
        if (typeObj != null) {
          // delete expression regular of mask
          if (typeObj.getFormatMask().contains(a.a("")) &&
              typeObj.getFormatMask().contains(a.a(""))) {
            typeObj.setFormatMask(this.deleteExpRegOfMask(
                typeObj.getFormatMask(),
                com));
          }
          // define mask of JS
          if (com.getProperty(ComponentProperty.CONTEUDO).equals("")) {
            com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType
                .convertNumberMask(typeObj.getFormatMask()));
          } else if (com.getProperty(ComponentProperty.CONTEUDO)
              .equals(a.a(""))) {
            com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType
                .convertDateMask(typeObj.getFormatMask()));
          } else {
            com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType
                .convertStringMask(typeObj.getFormatMask()));
          }
          // An empty format mask always leaves MASCARA_JS empty, whatever the conversion produced.
          if (typeObj.getFormatMask().equals("")) {
            if (!com.getProperty(ComponentProperty.MASCARA_JS).equals("")) {
              com.setProperty(ComponentProperty.MASCARA_JS, "");
            }
          }
        }
        // For two specific type names, the CPF or CNPJ property is set to empty.
        if (type.equals(a.a(""))) {
          com.setProperty(ComponentProperty.CPF, "");
        }
        if (type.equals(a.a(""))) {
          com.setProperty(ComponentProperty.CNPJ, "");
        }
      }
      // These overrides depend on getDataFields, which analizeFields fills, so they only take
      // effect for components whose data fields have been assigned.
      if (com.getDataFields() != null) {
        for (WFRField field : com.getDataFields()) {
          if (com.getProperty(ComponentProperty.CONTEUDO)
              .equals(a.a(""))) {
            field.getDataType().setFormatMask(a.a(""));
          }
          if (com.getProperty(ComponentProperty.CONTEUDO)
              .equals(a.a(""))) {
            field.getDataType().setFormatMask(a.a(""));
          }
        }
        if (com.getProperty(ComponentProperty.CONTEUDO)
            .equals(a.a(""))) {
          // define mask of JS for create mask in screen
          com.setProperty(
              ComponentProperty.MASCARA_JS,
              WFRDataType.convertStringMask(a.a("")));
        }
        if (com.getProperty(ComponentProperty.CONTEUDO)
            .equals(a.a(""))) {
          // define mask of JS for create mask in screen
          com.setProperty(
              ComponentProperty.MASCARA_JS,
              WFRDataType.convertStringMask(a.a("")));
        }
      }
    }
  }

  /**
   * The details map is filled by processRecursiveForms, so this returns null until
   * getRecursiveGrids or getRecursiveSubForms has run, and also for a form that is not a subform
   * here.
   */
  public WFRComponent getDetailPanel(WFRForm form) {
    return this.details.get(form);
  }

  public void processForm() {
    // Rebuilds the tab list from the current tabs map without sorting it, unlike the sorted list
    // that create builds.
    this.sortedTabs = new ArrayList<WFRTab>(this.tabs.values());
  }

  public WFRMetaData getFieldMetaData(String field) {
    return this.allFieldsMap.get(field);
  }

  /**
   * The first call loads the embedded forms; an exception is printed and the list is returned as
   * it stands, and because formsProcessed is not set on failure the next call tries the load
   * again.
   */
  public List<WFRForm> getRecursiveGrids() {
    try {
      processRecursiveForms();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return this.recursiveGrids;
  }

  /**
   * Collects screen-editable components from this form and, recursively, from its subforms,
   * skipping any field plus form code pair that has already been seen.
   */
  public List<WFRComponent> getScreenEditableAllFormsComponents() {
    List<WFRComponent> result = new ArrayList<WFRComponent>();
    List<String> names = new ArrayListCI<String>();
    fillComponents(result, names, this);
    return result;
  }

  public Map<String, WFRComponent> getComponents() {
    return this.components;
  }

  public boolean getIMGHelp() {
    return this.img_help;
  }

  public void setOnlyRootManager(boolean onlyRootManager) {
    this.onlyRootManager = onlyRootManager;
  }

  public Map<String, List<WFRAction>> getAllActions() {
    return this.actions;
  }

  public String getColor() {
    // Computed on the first call from the form component's COR property and cached; without a form
    // component the lookup receives an empty string.
    if (this.color == null) {
      this.color = WFRAppearance.getColor(this.getProperty(ComponentProperty.COR));
    }
    return this.color;
  }

  public boolean hasCryptComponent() {
    return this.hasCrypt;
  }

  public boolean getLogable() {
    return this.logable;
  }

  public List<String> getFieldsToUpdate() {
    return this.fieldsToUpdate;
  }

  public boolean getIMGInclude() {
    return this.img_include;
  }

  public WFRSystem getSystem() {
    return this.sys;
  }

  public WFRForm getForm() {
    return this;
  }

  /**
   * Looks up components for a field on another form by code; a missing key gives an immutable
   * empty list, so callers must not add to the result.
   */
  public List<WFRComponent> getComponentsByField(String field, String formCode) {
    List<WFRComponent> comps = this.componentsByField.get(field + a.a("") + formCode);
    if (comps == null) {
      comps = Collections.emptyList();
    }
    return comps;
  }

  /**
   * delete expressions regular of mask datatype
   */
  public String deleteExpRegOfMask(String mask, WFRComponent com) {
    String newMask = mask;
    if (mask.contains(a.a("")) && newMask.endsWith(a.a(""))) {
      String parts[] = null;
      parts = newMask.split(a.a(""));
      newMask = "";
      for (int i = 0; i < parts.length; i++) {
        if (i == 0) {
          if (!(parts[i].equals("")) && (!(parts[i].startsWith(a.a(""))))) {
            newMask = parts[i];
          }
        }
        if (i == 1) {
          if (!(newMask == "")) {
            if ((parts[i].equals("")) || (parts[i].equals(""))) {
              newMask = newMask + a.a("") + parts[i];
            }
          }
        }
        // Every part that starts with the marker is stored as the component's REGULAR_EXPRESSION,
        // so when there are several, the last one is kept.
        if (parts[i].startsWith(a.a(""))) {
          com.setProperty(ComponentProperty.REGULAR_EXPRESSION, parts[i]);
        }
      }
    }
    return newMask;
  }

  /**
   * @return a tabela mestre da aplicação
   */
  public String getTable() {
    return this.table;
  }

  /**
   * @return retorna a posição x no formulário
   */
  public int getX() {
    return this.posX;
  }

  /**
   * Create or remove a log for this form
   * 
   * @param yesno defines if will be created or removed the log table
   * 
   */
  public final void setLogable(boolean yesno, DBConnection con)
      throws Exception {
    // Non-cascading variant: only this form's log is updated, and its grids are left untouched.
    this.setLogable(yesno, false, con);
  }

  /**
   * @return Returns the description.
   */
  public String getDescription() {
    // The description is translated on every call through the system's application resources; no
    // translated value is cached.
    return Functions.translate(
        this.description,
        this,
        this.getSystem().getApplicationResources());
  }

  /**
   * @return retorna img_last
   */
  public boolean getIMGLast() {
    return this.img_last;
  }

  /**
   * @return Returns the defaults.
   */
  public Map<String, String> getDefaultValues() {
    return this.defaults;
  }

  /**
   * Carrega os sub-formulários da tela guardando-os.
   * 
   * @throws Exception
   */
  private void processRecursiveForms() throws Exception {
    if (formsProcessed) {
      return;
    }
    Iterator<WFRComponent> coms = this.components.values().iterator();
    while (coms.hasNext()) {
      WFRComponent com = coms.next();
      // A grid contributes itself and all of its own recursive grids, e.g. grid 10 that embeds
      // grid 11 adds both 10 and 11.
      if (com.getType() == 'G') {
        WFRForm grid = this.sys.getForm(
            com.getProperty(ComponentProperty.CODIGO_FORM),
            this.db);
        this.recursiveGrids.add(grid);
        this.recursiveGrids.addAll(grid.getRecursiveGrids());
        this.grids.add(grid);
      }
      if (com.getType() == 'D') {
        // A subform contributes itself, its recursive subforms and also its recursive grids, and
        // is mapped to its detail component for getDetailPanel.
        WFRForm subform = this.sys.getForm(
            com.getProperty(ComponentProperty.CODIGO_FORM),
            this.db);
        this.recursiveSubForms.add(subform);
        this.recursiveSubForms.addAll(subform.getRecursiveSubForms());
        this.recursiveGrids.addAll(subform.getRecursiveGrids());
        this.details.put(subform, com);
        this.subForms.add(subform);
      }
    }
    // A form reached through several paths is listed only once in the transitive lists; the direct
    // grids and subForms lists are not deduplicated.
    this.recursiveSubForms = Functions.extractDistinctList(this.recursiveSubForms);
    this.recursiveGrids = Functions.extractDistinctList(this.recursiveGrids);
    this.formsProcessed = true;
  }

  /**
   * @return Returns the tabs.
   */
  public Map<String, WFRTab> getTabs() {
    return this.tabs;
  }

  /**
   * Método para conexão com o banco de dados
   * 
   * @param dbconn Conexão em uso
   * @return A nova conexão a ser usada
   * @throws Exception
   */
  public DBConnection getConnection(DBConnection dbconn) throws Exception {
    // Opens the auxiliary connection named by the form component's data source property, using the
    // given connection as its base.
    return dbconn.getDBConnection(this.getProperty(ComponentProperty.FONTEDEDADOS));
  }

  /**
   * @return Returns the largestComponentWidth.
   */
  public int getComponentsMinAreaWidth() {
    // Widest right edge over all components, e.g. x 10 and width 200 give 210; the value is cached
    // once it is positive, so a form without components recomputes zero on every call.
    if (componentsMinAreaWidth <= 0) {
      for (Iterator it = this.getComponents().keySet().iterator(); it
          .hasNext();) {
        String key = (String) it.next();
        int valor = (this.getComponent(key).getWidth() + this.getComponent(key)
            .getX());
        if (valor > componentsMinAreaWidth) {
          componentsMinAreaWidth = valor;
        }
      }
    }
    return componentsMinAreaWidth;
  }

  /**
   * @return Returns the primaryKeys.
   */
  public List<WFRMetaData> getPrimaryKeys() {
    return primaryKeys;
  }

  /**
   * Get a list of screen editable components.
   * 
   * @return the list with components.
   */
  public List<WFRComponent> getScreenEditableComponents() {
    return this.screenEditables;
  }

  /**
   * @return retorna img_delete
   */
  public boolean getIMGDelete() {
    return this.img_delete;
  }

  /**
   * Uses this form's own code; for components of an embedded form use the overload that takes a
   * form code.
   */
  public List<WFRComponent> getComponentsByField(String field) {
    List<WFRComponent> comps = this.componentsByField.get(field + a.a("") + this.getCode());
    if (comps == null) {
      comps = Collections.emptyList();
    }
    return comps;
  }

  public WFRComponent getComponentByName(String name) {
    // Returns null when no component with this name is registered for this form's code.
    return this.componentsByName.get(name + a.a("") + this.getCode());
  }

  /**
   * Get components grouped by field (field + form)
   * 
   * @return Map<String, List<WFRComponent>>
   */
  public Map<String, List<WFRComponent>> getComponentsGroupByField2() {
    return this.componentsByField2;
  }

  /**
   * @return retorna img_update
   */
  public boolean getIMGUpdate() {
    return this.img_update;
  }

  /**
   * @return Returns the reportCode.
   */
  public int getReportCode() {
    return reportCode;
  }

  /**
   * Create the form properties used in the creation of the form
   * 
   * @return form properties
   * @throws Exception
   */
  protected abstract WebrunProperties createFormProperties() throws Exception;

  public void setOnlyManager(boolean onlyManager) {
    this.onlyManager = onlyManager;
  }

  /**
   * @return retorna img_alter
   */
  public boolean getIMGAlter() {
    return this.img_alter;
  }

  protected void create(WebrunProperties properties) throws Exception {
    // Copies identity, description, toolbar flags, layout and SQL from the properties before
    // building components, since the later steps read SQL, table and the field lists.
    code = properties.getInt(a.a(""));
    codeStr = properties.getString(a.a(""));
    description = properties.getString(a.a(""));
    logger.info("", sys.getCode(), a.a("") + code + a.a("")
        + properties.getString(a.a("")));
    img_include = properties.getInt(a.a("")) > 0;
    img_alter = properties.getInt(a.a("")) > 0;
    img_delete = properties.getInt(a.a("")) > 0;
    img_save = properties.getInt(a.a("")) > 0;
    img_cancel = properties.getInt(a.a("")) > 0;
    img_update = properties.getInt(a.a("")) > 0;
    img_util = properties.getInt(a.a("")) > 0;
    img_exit = properties.getInt(a.a("")) > 0;
    img_print = properties.getInt(a.a("")) > 0;
    img_help = properties.getInt(a.a("")) > 0;
    img_next = properties.getInt(a.a("")) > 0;
    img_last = properties.getInt(a.a("")) > 0;
    img_first = properties.getInt(a.a("")) > 0;
    img_previous = properties.getInt(a.a("")) > 0;
    logable = properties.getBoolean(a.a(""));
    reportCode = properties.getInt(a.a(""));
    // The form type is the first character of its property and stays the default char when the
    // property is null or empty; creationType is set whenever its property is non-null.
    if (properties.getString(a.a("")) != null && properties.getString(a.a("")).length() > 0) {
        type = properties.getString(a.a("")).charAt(0);
    }
    posX = properties.getInt(a.a(""));
    posY = properties.getInt(a.a(""));
    width = properties.getInt(a.a(""));
    height = properties.getInt(a.a(""));
    guid = properties.getString(a.a(""));
    if (properties.getString(a.a("")) != null) {
      this.creationType = properties.getString(a.a(""))
          .charAt(0);
    }
    this.SQL = properties.getString(a.a(""));
    // A missing SQL becomes an empty string, so the later trim, pattern match and length checks
    // never see null.
    if (SQL == null) {
      SQL = "";
    }
    // The whole trimmed, upper-cased SQL is matched with DOTALL; on a full match the SQL is
    // cleared, the form is treated as having no query and analizeComponents runs instead of
    // analizeFields.
    Matcher mt = Pattern.compile(a.a(""),
        Pattern.DOTALL).matcher(SQL.trim().toUpperCase());
    if (mt.matches()) {
      SQL = "";
    }
    // The table is taken from the SQL first, then from a property, and is never null afterwards.
    this.table = WFRData.getMainTable(this.SQL);
    if (this.table == null || this.table.length() == 0) {
      this.table = properties.getString(a.a(""));
    }
    if (this.table == null) {
      this.table = "";
    }
    this.gFields = Functions.stringToList(
        properties.getString(a.a("")),
        a.a(""));
    this.sFields = Functions.stringToList(properties
        .getString(a.a("")), a.a(""));
    // Configured primary keys are read only when the property has non-blank text; an empty result
    // makes analizeFields derive the keys from the query.
    if (properties.getString(a.a("")) != null
        && properties.getString(a.a("")).trim().length() > 0) {
      this.pKeys = Functions.stringToList(
          properties.getString(a.a("")),
          a.a(""),
          "\n");
    } else {
      this.pKeys = Collections.emptyList();
    }
    this.fieldsToUpdate = Functions.stringToList(
        properties.getString(a.a("")),
        "\n",
        a.a(""));
    this.keyFields = Functions.stringToList(properties.getString(a.a("")), "\n", a.a(""));
    // Defaults are read with the second argument true and have one character sequence replaced
    // with newlines before being split into field and value pairs.
    this.defaults = Functions.stringToMap(
        properties.getString(a.a(""), true).replaceAll(a.a(""), "\n"),
        "\n",
        "");
    this.masks = Functions.stringToMap(properties.getString(a.a("")), "\n", "");
    // The updatable field list is normalised to newline-separated text and trimmed; a null
    // property is passed on as null.
    String nc = properties.getString(a.a(""));
    if (nc != null) {
      nc = nc.replaceAll(a.a(""), "\n");
      nc = nc.trim();
    }
    this.updatable = Functions.stringToList(nc, "\n");
    // SQL parameters end up in descending order, which puts a longer name before any name that is
    // its prefix, e.g. CODE2 before CODE.
    this.parameters = WFRData.getParams(this.SQL);
    Collections.sort(this.parameters);
    Collections.reverse(this.parameters);
    // Components must exist before the analysis, because both analysis paths read ownComponents
    // and the data source property of the form component that createComponents assigns.
    createComponents(this.createComponentsList());
    if (this.SQL.trim().length() > 0) {
      analizeFields();
    } else {
      analizeComponents();
    }
    // Runs after the analysis so that the hidden components added for unbound columns are checked
    // as well.
    this.checkDependences();
    // The search tab is put straight into the tabs map rather than through addComponent, so
    // lastTabCreated is left unchanged.
    this.tabs.put(
        a.a(""),
        new WFRTab(a.a("")
            + resources.getString(ExceptionMessage.LABEL_FIND), resources, true));
    // The list is ordered by WFRTab's natural ordering, not by the case-insensitive key order of
    // the map.
    this.sortedTabs = new ArrayList<WFRTab>(this.tabs.values());
    Collections.sort(this.sortedTabs);
    // Create the js Manager
    this.createJSManager();
    //Test if the form id the system main menu
    int formCode = -1;
    //Try to get the system main for code.
    try {
    // If the system property is missing or not a number, formCode stays -1 and the form is not
    // treated as the main form; a code of zero or less never matches.
    formCode = Integer.parseInt(this.sys.getProperty(ComponentProperty.CODIGO_FORM));
    } catch (Exception e) {
    }
    this.isSystemMainForm = formCode > 0 && formCode == this.code;
  }

  /**
   * Get the width of the form.
   * 
   * @return width
   */
  public int getWidth() {
    return this.width;
  }

  /**
   * Define a propriedade do componente do formulário, se houver.
   */
  public void setProperty(ComponentProperty key, String value) {
    // Without a form component the call has no effect, matching getProperty, which then returns an
    // empty string.
    if (formComponent != null) {
      formComponent.setProperty(key, value);
    }
  }

  public List<WFRMetaData> getGridFields() {
    return this.gridFields;
  }

  /**
   * @return retorna grids
   */
  public List<WFRForm> getGrids() {
    return this.grids;
  }

  /**
   * Depth-first walk that adds a component when one of its fields, joined with the component's
   * form code, is not yet in the fields list; the list is case-insensitive, so keys differing only
   * in case count once.
   */
  private void fillComponents(List<WFRComponent> components,
      List<String> fields, WFRForm form) {
    List<WFRComponent> comps;
    if ((comps = form
        .getScreenEditableComponents()) != null && !comps.isEmpty()) {
      Iterator iterator = comps.iterator();
      while (iterator.hasNext()) {
        WFRComponent component = (WFRComponent) iterator.next();
        for (String field : component.getFields()) {
          String key = field + a.a("") + component.getForm().getCode();
          if (!fields.contains(key)) {
            fields.add(key);
            components.add(component);
          }
        }
      }
    }
    if (form.hasSubForms()) {
      Iterator it = form.getSubForms().iterator();
      while (it.hasNext()) {
        this.fillComponents(components, fields, (WFRForm) it.next());
      }
    }
  }

  /**
   * Adds the component to the given tab, or to the last created tab when no
   * tab is given.
   * 
   * @param component component
   * @param tabCode tab
   */
  public void addComponent(WFRComponent component, String tabCode) {
    // An empty tab code reuses the last tab used, and the tab chosen here becomes the new last
    // tab, so later untabbed components follow it.
    if (tabCode.length() == 0) {
      tabCode = this.lastTabCreated;
    }
    this.lastTabCreated = tabCode;
    WFRTab tab = null;
    // Tabs are created on first use, keyed case-insensitively, so "Main" and "MAIN" share one tab.
    if (this.tabs.containsKey(tabCode)) {
      tab = this.tabs.get(tabCode);
    } else {
      tab = new WFRTab(tabCode, this.resources);
      this.tabs.put(tabCode, tab);
    }
    tab.addComponent(component);
    component.setTab(tab.getOrder());
    for (String fieldName : component.getFields()) {
      addComponentByField(component, fieldName);
      addComponentByField2(component, fieldName);
    }
    addComponentByName(component, component.getName());
    // Parameters are registered only in componentsByField, which is how that map differs from
    // componentsByField2.
    List params = component.getParameters();
    for (int i = 0; i < params.size(); i++) {
      addComponentByField(
          component,
          (String) params.get(i));
    }
    // The code map keeps only the latest component for a given code, while allComponents keeps
    // every one.
    this.components.put(String.valueOf(component.getCode()), component);
    this.allComponents.add(component);
  }

  /**
   * @return retorna img_cancel
   */
  public boolean getIMGCancel() {
    return this.img_cancel;
  }

  /**
   * This is the form code, not its 'guid'.
   * 
   * @return code
   */
  public int getCode() {
    return this.code;
  }

  public boolean isExternal() {
    // A form is external when the system's external list contains either its guid or its code
    // string.
    return sys.getExternalForms().contains(this.getGuid())
        || sys.getExternalForms().contains(this.getCodeStr());
  }

  /**
   * Get components grouped by field
   * 
   * @return Map<String, List<WFRComponent>>
   */
  public Map<String, List<WFRComponent>> getComponentsGroupByField() {
    return this.componentsByField;
  }

  public String getSQL() {
    return this.SQL;
  }

  public String getProperty(ComponentProperty key) {
    // Before createComponents assigns a form component, every property reads as an empty string.
    if (formComponent == null) {
      return "";
    }
    return this.formComponent.getProperty(key);
  }

  /**
   * Get a list with all form fields.
   * 
   * @return a list of WFRMetaData objects containing all fields of the form.
   */
  public List<WFRMetaData> getAllFields() {
    return this.allFields;
  }

  /**
   * Get the list with form own components.
   * 
   * @return List<WFRComponent>
   */
  public List<WFRComponent> getOwnComponents() {
    return this.ownComponents;
  }

  public List<WFRComponent> getComponentsByField2(String field) {
    List<WFRComponent> comps = this.componentsByField2.get(field + a.a("") + this.getCode());
    if (comps == null) {
      comps = Collections.emptyList();
    }
    return comps;
  }

  /**
   * Get a boolean indicating if this form is the main form of the system.
   * 
   * @return <code>true</code> if this is a main form; <code>false</code>
   *         otherwise.
   */
  public boolean isSystemMainForm() {
    return this.isSystemMainForm;
  }

  public List<WFRMetaData> getSearchFields() {
    return this.searchFields;
  }

  /**
   * Add field to the fields map (field + form code -> component)
   * 
   * @param component
   * @param field
   */
  protected void addComponentByField(WFRComponent component, String field) {
    // Empty field names are ignored; the key joins the field with the component's own form code,
    // so fields of embedded forms do not collide with this form's fields.
    if (field.length() > 0) {
      field = field + a.a("") + component.getForm().getCode();
      List<WFRComponent> comps = null;
      if (componentsByField.containsKey(field)) {
        comps = componentsByField.get(field);
      } else {
        comps = new ArrayList<WFRComponent>();
        componentsByField.put(field, comps);
      }
      // The same component is listed once per key, and the cast holds because every list stored in
      // this map is created here as an ArrayList.
      if (!comps.contains(component)) {
        comps.add(component);
      }
      ((ArrayList<WFRComponent>) comps).trimToSize();
    }
  }

  /**
   * @return retorna subforms
   */
  public List<WFRForm> getSubForms() {
    return this.subForms;
  }

  /**
   * Creates the list of components of the form.
   * 
   * @throws Exception
   */
  protected abstract List<WFRComponent> createComponentsList() throws Exception;

  public List<WFRAction> getActions(String eventName) {
    return this.actions.get(eventName);
  }

  /**
   * @return retorna img_next
   */
  public boolean getIMGNext() {
    return this.img_next;
  }

  /**
   * Create or remove a log for this form
   * 
   * @param yesno Define se a log será criada ou removida
   */
  public final void setLogable(boolean yesno, boolean cascade,
      DBConnection con) throws Exception {
    // The flag is set and the log is updated for this form first; with cascade, every distinct
    // recursive grid is updated in turn, each of them cascading into its own grids.
    this.logable = yesno;
    this.updateLog(this.logable, con);
    if (cascade) {
      List<WFRForm> recursiveForms = Functions
          .extractDistinctList(this.getRecursiveGrids());
      Iterator<WFRForm> forms = recursiveForms.iterator();
      while (forms.hasNext()) {
        WFRForm grid = forms.next();
        grid.setLogable(yesno, cascade, con);
      }
    }
  }

  /**
   * Updates the log state of the form
   */
  protected abstract void updateLog(boolean yesno, DBConnection con)
      throws Exception;

  /**
   * Analysis path for forms without SQL: masks are derived first, then each own component builds
   * its SQL metadata on the form's data source connection.
   */
  protected void analizeComponents() {
    try {
      this.defineComponentMask();
      DBConnection con = this.db.getDBConnection(this.getProperty(ComponentProperty.FONTEDEDADOS));
      for (int i = 0; i < this.ownComponents.size(); i++) {
        WFRComponent comp = this.ownComponents.get(i);
        // A failure in one component is only logged and the remaining components are still
        // processed; a failure getting the connection or in the masks is also added to errors.
        try {
          comp.createSQLMetaData(con);
        } catch (Exception e) {
          logger.error("", this.codeStr, e);
        }
      }
    } catch (Exception e) {
      this.errors.add(Functions.formatHTMLError(e, this));
      logger.error("", this.codeStr, e);
    }
  }

  public boolean redoAccess() {
    return this.redoAccess;
  }

  public List<Object> getErrors() {
    return this.errors;
  }

  /**
   * Get the image components related to the main table.
   * 
   * @see #getScreenEditableComponents()
   * 
   * @return A list of WFRComponent objects.
   */
  public List<WFRComponent> getMainImages() {
    return this.mainImages;
  }

  /**
   * Get the list of components that can be edited on this form.
   * 
   * @return A list of components.
   */
  public List<WFRComponent> getEditableComponents() {
    return this.editables;
  }

  /**
   * @return retorna img_first
   */
  public boolean getIMGFirst() {
    return this.img_first;
  }

  /**
   * Adiciona um componente ao formulário que não é visível ao usuário
   * 
   * @param com Componente invisível
   */
  public void addInvisibleComponent(WFRComponent com) {
    // A null component is ignored; otherwise the component is marked not visible and kept in its
    // tab and lookup maps.
    if (com != null) {
      this.invisibles.add(com);
      com.visible = false;
    }
  }

  /**
   * Get the unique identifier of this form.
   * 
   * @return guid
   */
  public String getGuid() {
    return guid;
  }

  protected void addComponentByName(WFRComponent component, String name) {
    // Empty names are not registered; a later component with the same name and form code never
    // replaces the first one.
    if (name.length() > 0) {
      name = name + a.a("") + component.getForm()
          .getCode();
      if (!componentsByName.containsKey(name)) {
        componentsByName.put(name, component);
      }
    }
  }

  /**
   * Determines wether the form is only accessible for a sysman user.
   * 
   * @return <code>true</code> se acessível apenas por um sysman;
   *         <code>false</code> se acessível tanto por um sysman como por um
   *         não-sysman.
   */
  public boolean onlyRootManager() {
    return this.onlyRootManager;
  }

  public WFRComponent getComponentByName(String name, String formCode) {
    return this.componentsByName.get(name + a.a("") + formCode);
  }

  /**
   * Analysis path for forms with SQL: reads the query's result-set metadata to build field, grid,
   * search and key metadata, decides primary keys, adds hidden components for unbound columns, and
   * sets each component's metadata, read-only, required and editable state.
   */
  protected void analizeFields() {
    String sql = this.SQL;
    // The editable lists are replaced, so components from any earlier analysis are dropped.
    this.editables = new ArrayList<WFRComponent>();
    List<String> componentFields = new ArrayListCI<String>();
    this.screenEditables = new ArrayList<WFRComponent>();
    DBConnection dataConnection = null;
    ResultSet metaRs = null;
    try {
      // Chave da fonte de dados do formulário
      String key = this.getProperty(ComponentProperty.FONTEDEDADOS);
      // Identifica a conexão auxiliar e executa o SQL do formulário. Se o
      // SQL for inválido, uma exceção será lançada.
      dataConnection = this.db.getDBConnection(key);
      // Invalid SQL throws here, and the outer catch records the error, so the form still loads
      // without metadata.
      metaRs = dataConnection.getResultSet4Metadata(sql);
      ArrayList<String> allFields = (ArrayList<String>) WFRData
          .getAllFields(metaRs, false);
      allFields.trimToSize();
      // Each DB-aware component's CAMPO is rewritten with the column names as the metadata spells
      // them; substring(1) drops the first character of the joined string, and fields not found
      // leave CAMPO unchanged.
      for (int i = 0; i < this.ownComponents.size(); i++) {
        if (this.ownComponents.get(i).isDBAware()) {
          String vals = "";
          for (String fil : this.ownComponents.get(i).getFields()) {
            int m;
            if ((m = metaRs.findColumn(fil)) > 0) {
              vals += a.a("") + metaRs.getMetaData().getColumnName(m);
            }
          }
          if (vals.length() > 0) {
            this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, vals.substring(1));
          }
        }
      }
      // Primeiro, inclui todos os campos não binários
      for (int i = 0; i < allFields.size(); i++) {
        try {
          if (!WFRData.isBinary(metaRs, allFields.get(i))) {
            int per;
            per = metaRs.findColumn(allFields.get(i));
            String desc = allFields.get(i);
            WFRMetaData data = null;
            data = new WFRMetaData(
                allFields.get(i),
                desc,
                metaRs.getMetaData().getColumnDisplaySize(per),
                this.SQL,
                metaRs,
                key);
            WFRField field = null;
            // The description comes from the system field dictionary, looked up by the data source
            // key followed by the table name, or by the metadata's own connection and table when
            // the driver reports no table.
            String tabName = metaRs.getMetaData().getTableName(per);
            if (tabName != null && tabName.length() != 0) {
              String tableKey = tabName;
              if (key.length() > 0) {
                tableKey = key + "" + tableKey;
              }
              field = this.sys.getField(tableKey,
                  allFields.get(i));
            } else {
              field = this.sys.getField(data.getConnectionKeyAndTable(),
                  data.getField());
            }
            if (field != null) {
              desc = field.getDescription();
            }
            data.setDescription(desc);
            data.setDataType(this.sys, metaRs);
            this.allFields.add(data);
            this.allFieldsMap.put(allFields.get(i), data);
          }
        } catch (Exception e) {
        }
      }
      // With no configured grid fields, every query column is used.
      if (this.gFields.size() == 0) {
        this.gFields = WFRData.getAllFields(metaRs, false);
      }
      for (int i = 0; i < this.gFields.size(); i++) {
        try {
          if (!WFRData.isBinary(metaRs, this.gFields
              .get(i))) {
            int m;
            // Configured grid names are replaced by the metadata spelling of the column, so later
            // lookups use the exact column name.
            if ((m = metaRs.findColumn((this.gFields.get(i)))) > 0) {
              this.gFields.set(i, metaRs.getMetaData().getColumnName(m));
            }
            String desc = this.gFields.get(i);
            WFRMetaData data = null;
            data = new WFRMetaData(
                this.gFields.get(i),
                desc,
                metaRs.getMetaData().getColumnDisplaySize(m),
                this.SQL,
                metaRs,
                key);
            WFRField field = null;
            String tabName = metaRs.getMetaData().getTableName(m);
            if (tabName != null && tabName.length() != 0) {
              String tableKey = tabName;
              if (key.length() > 0) {
                tableKey = key + "" + tableKey;
              }
              field = this.sys
                  .getField(tableKey, gFields
                      .get(i));
            } else {
              field = this.sys.getField(data.getConnectionKeyAndTable(),
                  data.getField());
            }
            if (field != null) {
              desc = field.getDescription();
            }
            data.setDescription(desc);
            data.setDataType(this.sys, metaRs);
            this.gridFields.add(data);
          }
        } catch (Exception e) {
          // A failing grid field is recorded in errors and skipped, and the other grid fields are
          // still added.
          this.errors.add(a.a("") + this.gFields
              .get(i) + a.a("") + e
              .getMessage());
        }
      }
      for (int i = 0; i < this.sFields.size(); i++) {
        try {
          if (!WFRData.isBinary(metaRs, this.sFields
              .get(i))) {
            int m;
            if ((m = metaRs.findColumn((this.sFields.get(i)))) > 0) {
              this.sFields.set(i, metaRs.getMetaData().getColumnName(m));
            }
            String desc = this.sFields.get(i);
            WFRMetaData data = null;
            data = new WFRMetaData(
                this.sFields.get(i),
                desc,
                metaRs.getMetaData().getColumnDisplaySize(m),
                this.SQL,
                metaRs,
                key);
            WFRField field = null;
            String tabName = metaRs.getMetaData().getTableName(m);
            if (tabName != null && tabName.length() != 0) {
              String tableKey = tabName;
              if (key.length() > 0) {
                tableKey = key + "" + tableKey;
              }
              field = this.sys
                  .getField(tableKey, sFields
                      .get(i));
            } else {
              field = this.sys.getField(data.getConnectionKeyAndTable(),
                  data.getField());
            }
            if (field != null) {
              desc = field.getDescription();
            }
            data.setDescription(desc);
            data.setDataType(this.sys, metaRs);
            this.searchFields.add(data);
          }
        } catch (Exception e) {
          this.errors.add(a.a("") + this.sFields
              .get(i) + a.a("") + e
              .getMessage());
          logger.error("", this.codeStr, e);
        }
      }
      // componentFields lists every field bound to an own component; query columns outside it
      // later get hidden components.
      for (int i = 0; i < this.ownComponents.size(); i++) {
        for (String val : this.ownComponents.get(i).getFields()) {
          componentFields.add(val);
        }
      }
      List<String> possPkeys = new ArrayListCI<String>();
      List<String> newColsSQL = new ArrayListCI<String>();
      // Busca todos os campos da tabela na base de dados
      List<String> newCols = WFRData.getAllFields(this.table,
          dataConnection,
          false);
      ArrayList<String> queryFields = (ArrayList<String>) WFRData.getAllFields(metaRs,
          false);
      queryFields.trimToSize();
      // Scans query, determining two lists. All query columns and Possible Primary Keys.
      for (int i = 0; i < queryFields.size(); i++) {
        String column = queryFields.get(i);
        if (newCols.indexOf(column) != -1) {
          possPkeys.add(column);
        }
        newColsSQL.add(column);
      }
      // Atualiza as chaves primárias se ainda não houver nenhuma. PKeys vem das propriedades.
      if (this.pKeys.size() == 0) {
        this.pKeys = possPkeys;
      }
      // Usa o nome de coluna do metadata para as chaves encontradas no SQL.
      boolean failed = false;
      // Key names are rewritten to the metadata spelling; a name that throws is logged and removed
      // from the list.
      for (int i = 0; i < this.pKeys.size(); i++) {
        try {
          int m;
          if ((m = metaRs.findColumn(((this.pKeys
              .get(i))))) > 0) {
            this.pKeys.set(i, metaRs.getMetaData().getColumnName(m));
          }
        } catch (Exception e) {
          logger.error(
              "",
              a.a("") + this.description
                  + a.a("") + this.code
                  + a.a("") + this.pKeys
                      .get(i) + a.a(""),
              e);
          this.pKeys.remove(this.pKeys.get(i));
        }
      }
      // Se não derem propriedades, a query vai ditar.
      if (failed || this.pKeys.size() == 0) {
        this.pKeys = possPkeys;
      }
      // Relação de chaves primárias.
      for (int i = 0; i < this.pKeys.size(); i++) {
        try {
          if (!WFRData.isBinary(metaRs,
              this.pKeys.get(i))) {
            int m = metaRs.findColumn(this.pKeys
                .get(i));
            String desc = this.pKeys.get(i);
            WFRMetaData data = null;
            data = new WFRMetaData(
                this.pKeys.get(i),
                desc,
                metaRs.getMetaData()
                    .getColumnDisplaySize(m),
                this.SQL,
                metaRs, key);
            WFRField field = null;
            String tabName = metaRs.getMetaData().getTableName(m);
            if (tabName != null && tabName.length() != 0) {
              String tableKey = tabName;
              if (key.length() > 0) {
                tableKey = key + "" + tableKey;
              }
              field = this.sys
                  .getField(tableKey, pKeys
                      .get(i));
            } else {
              field = this.sys.getField(data.getConnectionKeyAndTable(),
                  data.getField());
            }
            if (field != null) {
              desc = field.getDescription();
            }
            data.setDescription(desc);
            data.setDataType(this.sys, metaRs);
            this.primaryKeys.add(data);
          }
        } catch (Exception e) {
          this.errors.add(a.a("") + this.pKeys
              .get(i) + a.a("") + e
              .getMessage());
          logger.error("", this.sys.getCode(), e);
        }
      }
      // Confere se todas as PKeys existem nas colunas do SQL.
      boolean allKeysInQuery = true;
      for (int i = 0; i < this.pKeys.size(); i++) {
        try {
          allKeysInQuery = metaRs.findColumn(this.pKeys.get(i)) > 0;
        } catch (Exception e) {
          allKeysInQuery = false;
        }
        if (!allKeysInQuery) {
          break;
        }
      }
      // Caso as PKeys não estejam nas colunas, usa as chaves possíveis da tabela.
      if (!allKeysInQuery) {
        this.pKeys = possPkeys;
      }
      // Add the hidden fields, that weren't included at the properties. Não cria para binários.
      for (int i = 0; i < newColsSQL.size(); i++) {
        String atual = newColsSQL.get(i);
        boolean control = !componentFields.contains(newColsSQL.get(i));
        boolean notBinary = !WFRData.isBinary(metaRs, atual);
        if (control & notBinary) {
          WFRComponent comp = new WFRComponent(atual, this);
          String tabCode = this.lastTabCreated;
          // The generated component goes to the first tab in case-insensitive key order, or to the
          // last tab used when no tab exists.
          if (this.tabs.keySet().toArray().length > 0) {
            tabCode = (String) this.tabs.keySet().toArray()[0];
          }
          this.addComponent(comp, tabCode);
          // Adding the new component to ownComponents makes the loops below process it too.
          this.ownComponents.add(comp);
        }
      }
      // Repeats the CAMPO normalisation so that the generated components are covered as well.
      for (int i = 0; i < this.ownComponents.size(); i++) {
        if (this.ownComponents.get(i).isDBAware()) {
          String vals = "";
          for (String fil : this.ownComponents.get(i).getFields()) {
            int m;
            if ((m = metaRs.findColumn(fil)) > 0) {
              vals += a.a("") + metaRs.getMetaData().getColumnName(m);
            }
          }
          if (vals.length() > 0) {
            this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, vals.substring(1));
          }
        }
      }
      // Define os metadados dos componentes ligados ao banco
      for (int i = 0; i < this.ownComponents.size(); i++) {
        // Per component: the metadata, tables and data fields arrays are parallel to getFields,
        // index by index.
        WFRComponent cm = this.ownComponents.get(i);
        try {
          if (cm.isCrypt()) {
            this.hasCrypt = true;
          }
          if (cm.isDBAware()) {
            String[] fields = this.ownComponents.get(i).getFields();
            cm.setMetaDatas(new WFRMetaData[cm.getFields().length]);
            cm.setTables(new String[cm.getFields().length]);
            cm.setDataFields(new WFRField[cm.getFields().length]);
            for (int d = 0; d < fields.length; d++) {
              cm.getMetaDatas()[d] = new WFRMetaData(
                  fields[d],
                  fields[d],
                  metaRs.getMetaData().getColumnDisplaySize(
                      metaRs.findColumn(fields[d])),
                  this.SQL,
                  metaRs,
                  key);
              cm.getMetaDatas()[d].setDataType(this.sys, metaRs);
              cm.getTables()[d] = WFRData
                  .getTable(metaRs, fields[d]);
              // A field's table is taken from the result set, then from its metadata, then from
              // the form's main table.
              if ((cm.getTables()[d] == null) || cm.getTables()[d].length() == 0) {
                cm.getTables()[d] = cm
                    .getMetaDatas()[d]
                    .getTable();
                if ((cm.getTables()[d] == null)
                    || cm.getTables()[d].length() == 0) {
                  cm.getTables()[d] = this.table;
                }
              }
              // A field missing from the dictionary is built from the SQL type and the component
              // description; one that is found is replaced by its cloneObj result before being
              // changed below.
              cm.getDataFields()[d] = this.sys.getField(cm.getTables()[d],
                  fields[d]);
              if (cm.getDataFields()[d] == null) {
                WFRDataType dType = null;
                dType = new WFRDataType(
                    WFRData.getIntDataType(metaRs, fields[d]),
                    this.sys);
                cm.getDataFields()[d] = new WFRField(
                    this.sys,
                    cm.getProperty(ComponentProperty.DESCRICAO),
                    cm.getTables()[d],
                    fields[d],
                    "", dType);
              } else {
                cm.getDataFields()[d] = cm.getDataFields()[d].cloneObj();
              }
              if (cm.getDataFields()[d].getDataType() == null) {
                WFRDataType dType = new WFRDataType(
                    WFRData.getIntDataType(metaRs, fields[d]),
                    this.sys);
                cm.getDataFields()[d].setDataType(dType);
              }
              cm.getDataFields()[d].getDataType().setSQLType(
                  metaRs.findColumn(fields[d]),
                  metaRs,
                  this.sys);
              // A non-empty default for the field is applied to the data field.
              String defaultValue = this.defaults.get(fields[d]);
              if ((defaultValue != null) && defaultValue.length() > 0) {
                cm.getDataFields()[d].setDefaultValue(defaultValue);
              }
              String mask;
              // A mask value that names a known data type contributes that type's mask; any other
              // value is used as the mask itself.
              if (this.masks.containsKey(fields[d])) {
                mask = this.masks.get(fields[d]);
                if (mask != null) {
                  WFRDataType typeObj = this.sys.getAllDataTypesByName()
                      .get(mask);
                  if (typeObj != null) {
                    cm.getDataFields()[d].getDataType().setFormatMask(typeObj
                        .getFormatMask());
                  } else {
                    cm.getDataFields()[d].getDataType().setFormatMask(mask);
                  }
                }
              }
              // A known TIPO is applied after the masks map, so its type and mask replace any mask
              // set from that map.
              String type = "";
              type = cm.getProperty(ComponentProperty.TIPO);
              if (type.length() > 0
                  && this.sys.getAllDataTypesByName().containsKey(type)) {
                WFRDataType typeObj = this.sys.getAllDataTypesByName()
                    .get(type);
                if (typeObj != null) {
                  cm.getDataFields()[d].getDataType().setType(type);
                  cm.getDataFields()[d].getDataType()
                      .setFormatMask(typeObj.getFormatMask());
                }
              }
              if (cm.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) {
                cm.getDataFields()[d].getDataType().setFormatMask(a.a(""));
              }
              if (cm.getProperty(ComponentProperty.CONTEUDO)
                  .equals(a.a(""))) {
                cm.getDataFields()[d].getDataType().setFormatMask(a.a(""));
              }
            }
            if (cm.getProperty(ComponentProperty.CONTEUDO)
                .equals(a.a(""))) {
              // mask of JS for create mask in screen
              cm.setProperty(
                  ComponentProperty.MASCARA_JS,
                  WFRDataType.convertStringMask(a.a("")));
            }
            if (cm.getProperty(ComponentProperty.CONTEUDO)
                .equals(a.a(""))) {
              // mask of JS for create mask in screen
              cm.setProperty(
                  ComponentProperty.MASCARA_JS,
                  WFRDataType.convertStringMask(a.a("")));
            }
            // The first data field's description is used for all of the component's metadata,
            // falling back to the component field when blank.
            String desc = cm.getDataFields()[0].getDescription();
            if (desc.trim().length() == 0) {
              desc = cm.getField();
            }
            for (int d = 0; d < cm.getDataFields().length; d++) {
              cm.getMetaDatas()[d].setDescription(desc);
              cm.getMetaDatas()[d].setGridField(cm.getName());
            }
            // A 'Z' component without a description takes the field description.
            if (cm.getType() == 'Z'
                && cm.getProperty(ComponentProperty.DESCRICAO).trim().length() == 0) {
              cm.setProperty(ComponentProperty.DESCRICAO, desc);
            }
            // match becomes true when any bound field is not a main-table column, which makes the
            // component read-only, e.g. a component on CITY_NAME from a join.
            boolean match = false;
            for (String field : fields) {
              match = match || !possPkeys.contains(field);
            }
            // A component with at least one main-table field goes to mainCom once, and by type
            // also to mainImages or screenEditables.
            for (String field : fields) {
              if (!possPkeys.contains(field)) {
                continue;
              }
              mainCom.add(cm);
              if (cm.getType() == 'I') {
                this.mainImages.add(cm);
              }
              if (cm.getType() != 'Z' && cm.getType() != 'I') {
                this.screenEditables.add(cm);
              }
              break;
            }
            cm.setReadOnly(match);
            // A component bound to an auto-increment column is also read-only.
            for (String field : fields) {
              if (!cm.isReadOnly()
                  && metaRs.getMetaData().isAutoIncrement(
                      metaRs.findColumn(field))) {
                cm.setReadOnly(true);
              }
            }
            // A component that is not read-only, not an image and has an updatable field is
            // editable; whether it is required depends on the advanced property: with an empty
            // value the column's NOT NULL flag decides, otherwise it is always required.
            for (String field : fields) {
              if (!cm.isReadOnly() && cm.getType() != 'I'
                  && this.updatable.contains(field)) {
                if (this.sys.getAdvancedProperty(a.a(""),
                    this.sys.isLegacy() ? "" : a.a("")).equals("")) {
                  cm.setRequired(WFRData.isNoNull(metaRs, field));
                } else {
                  cm.setRequired(true);
                }
                this.editables.add(cm);
                break;
              }
            }
          }
          // Every error on creating metadata for components must not prevent the form from loading
          cm.createSQLMetaData(dataConnection);
        } catch (Exception e) {
          this.errors.add(Functions.formatHTMLError(e, cm, this));
          logger.error("", this.codeStr, e);
        }
      }
      // Define the masks of the components
      this.defineComponentMask();
    } catch (Exception e) {
      this.errors.add(Functions.formatHTMLError(e, this));
      logger.error("", this.codeStr, e);
    } finally {
      // Only the metadata result set is closed here; dataConnection is not closed in this method.
      DBConnection.close(metaRs);
    }
  }

  /**
   * @return retorna y
   */
  public int getY() {
    return this.posY;
  }

  /**
   * Flag that defines wether the form is only accessible for a sysman user.
   * 
   * @return <code>true</code> se acessível apenas por um sysman;
   *         <code>false</code> se acessível por qualquer usuário.
   */
  public boolean onlyManager() {
    return this.onlyManager;
  }

  /**
   * Add a field in the fields map (field + form)
   * 
   * @param component
   * @param field
   */
  protected void addComponentByField2(WFRComponent component, String field) {
    // Same registration as addComponentByField, but used only for bound fields, never for
    // parameters.
    if (field.length() > 0) {
      field = field + a.a("") + component.getForm().getCode();
      List<WFRComponent> comps = null;
      if (componentsByField2.containsKey(field)) {
        comps = componentsByField2.get(field);
      } else {
        comps = new ArrayList<WFRComponent>();
        componentsByField2.put(field, comps);
      }
      if (!comps.contains(component)) {
        comps.add(component);
      }
      ((ArrayList<WFRComponent>) comps).trimToSize();
    }
  }

  public List<WFRComponent> getAllComponents() {
    // Returns ownComponents, the same list as getOwnComponents, not the allComponents list.
    return this.ownComponents;
  }

  protected void createComponents(List<WFRComponent> components)
      throws Exception {
    // Tabs are rebuilt from scratch, so a second call drops the previous tabs but keeps adding to
    // ownComponents.
    this.tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
    List<WFRComponent> untabbedComponents = new ArrayList<WFRComponent>();
    Iterator<WFRComponent> comps = components.iterator();
    while (comps.hasNext()) {
      WFRComponent component = comps.next();
      String tab = component.getProperty(ComponentProperty.ABA);
      if (tab.length() == 0) {
        untabbedComponents.add(component);
      } else {
        // A 'F' component is the form itself: it becomes formComponent and merges its actions and
        // properties into the form instead of joining a tab; when there are several, the last one
        // processed wins.
        if (component.getType() == 'F') {
          this.formComponent = component;
          this.actions.putAll(component.getAllActions());
          this.formProperties.putAll(component.getComponentProperties());
        } else {
          this.ownComponents.add(component);
          this.addComponent(component, tab);
        }
      }
    }
    // Define the parent form of the components
    Iterator<WFRComponent> it = components.iterator();
    // Every component, including the form component, gets this form as parent before the untabbed
    // ones are placed.
    while (it.hasNext()) {
      WFRComponent component = it.next();
      component.defineParentForm(this);
    }
    // Untabbed components are placed after all tabbed ones, in the tab used last, e.g. after
    // components for tabs A then B they go to B.
    if (untabbedComponents.size() > 0) {
      Iterator<WFRComponent> iS = untabbedComponents.iterator();
      while (iS.hasNext()) {
        WFRComponent component = iS.next();
        if (component.getType() == 'F') {
          this.formComponent = component;
          this.actions.putAll(component.getAllActions());
          this.formProperties.putAll(component.getComponentProperties());
        } else {
          this.ownComponents.add(component);
          this.addComponent(component, this.lastTabCreated);
        }
      }
    }
  }

  /**
   * @return Returns the tabs.
   */
  public List<WFRTab> getSortedtabs() {
    return this.sortedTabs;
  }

  public WFRComponent getComponent(String compID) {
    return this.components.get(compID);
  }

  /**
   * @return Returns the largestComponentHeight.
   */
  public int getComponentsMinAreaHeight() {
    // Only need to process the largest height if not already done
    if (componentsMinAreaHeight <= 0) {
      // Lowest bottom edge plus 34, e.g. y 100 and height 20 give 154; cached once positive, like
      // the width.
      for (Iterator it = this.getComponents().keySet().iterator(); it
          .hasNext();) {
        String key = (String) it.next();
        int valor = this.getComponent(key).getHeight()
            + this.getComponent(key).getY() + 34;
        if (valor > componentsMinAreaHeight) {
          componentsMinAreaHeight = valor;
        }
      }
    }
    return componentsMinAreaHeight;
  }

  /**
   * @return retorna img_previous
   */
  public boolean getIMGPrevious() {
    return this.img_previous;
  }

  /**
   * @return retorna recursiveSubForms
   */
  public List<WFRForm> getRecursiveSubForms() {
    // Same one-time loading and error handling as getRecursiveGrids.
    try {
      processRecursiveForms();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return this.recursiveSubForms;
  }

  /**
   * Creates and loads the form.
   * 
   * @param sys
   *        O sistema
   * @param db
   *        A conexão de banco de dados
   * @param form
   *        O número da tela
   */
  public WFRForm(WFRSystem sys, DBConnection db, int form) throws Exception {
    // All collections are initialised before the system and the connection are set, since create
    // and the analysis fill these collections.
    super();
    allFields = new ArrayList<WFRMetaData>();
    allFieldsMap = new TreeMap<String, WFRMetaData>(
        String.CASE_INSENSITIVE_ORDER);
    components = new TreeMap<String, WFRComponent>(
        String.CASE_INSENSITIVE_ORDER);
    componentsByField = new TreeMap<String, List<WFRComponent>>(
        String.CASE_INSENSITIVE_ORDER);
    this.componentsByField2 = new TreeMap<String, List<WFRComponent>>(
        String.CASE_INSENSITIVE_ORDER);
    this.componentsByName = new TreeMap<String, WFRComponent>(
        String.CASE_INSENSITIVE_ORDER);
    defaults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    details = new HashMap<WFRForm, WFRComponent>();
    editables = new ArrayList<WFRComponent>();
    this.errors = new ArrayList<Object>();
    fieldsToUpdate = new ArrayListCI<String>();
    this.formProperties = new WebrunProperties();
    formsProcessed = false;
    gFields = new ArrayListCI<String>();
    this.gridFields = new ArrayList<WFRMetaData>();
    grids = new ArrayList<WFRForm>();
    hasCrypt = false;
    this.keyFields = new ArrayListCI<String>();
    mainCom = new ArrayList<WFRComponent>();
    mainImages = new ArrayList<WFRComponent>();
    invisibles = new ArrayList<WFRComponent>();
    masks = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    onlyManager = false;
    onlyRootManager = false;
    ownComponents = new ArrayList<WFRComponent>();
    parameters = new ArrayListCI<String>();
    pKeys = new ArrayListCI<String>();
    primaryKeys = new ArrayList<WFRMetaData>();
    recursiveGrids = new ArrayList<WFRForm>();
    recursiveSubForms = new ArrayList<WFRForm>();
    redoAccess = false;
    reportCode = -1;
    screenEditables = new ArrayList<WFRComponent>();
    this.searchFields = new ArrayList<WFRMetaData>();
    this.sFields = new ArrayListCI<String>();
    sortedTabs = new ArrayList<WFRTab>();
    this.SQL = "";
    subForms = new ArrayList<WFRForm>();
    this.table = "";
    tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
    updatable = new ArrayListCI<String>();
    logable = false;
    isSystemMainForm = false;
    lastTabCreated = DEFAULT_TAB_NAME;
    // Crie a instância
    this.db = db;
    // sys, code and resources must be set before createFormProperties and create; create reads sys
    // and resources and later overwrites code with the value from the properties.
    this.sys = sys;
    this.code = form;
    this.resources = this.sys.getResources();
    this.formProperties = this.createFormProperties();
    this.create(formProperties);
  }

  /**
   * @return retorna img_print
   */
  public boolean getIMGPrint() {
    return this.img_print;
  }

  /**
   * Gera a expressão SQL que permite obter as chaves primárias da tela a partir
   * do SQL do formulário. As chaves são obtidas do metadata da tela.
   * 
   * @return a expressão SQL que permite localizar as chaves primárias da tela.
   */
  protected String getPrimaryKeysSQL() {
    // Matches the form SQL with a case-insensitive DOTALL pattern and rebuilds it with the primary
    // keys' real column names between captured groups 1 and 3; group 2 is left out.
    Matcher m = Pattern.compile(
        a.a(""),
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(
        this.SQL.trim());
    StringBuffer result = new StringBuffer();
    // When the pattern does not match, the result is an empty string.
    if (m.find()) {
      result.append(m.group(1));
      for (int i = 0; i < primaryKeys.size(); i++) {
        WFRMetaData meta = primaryKeys.get(i);
        result.append(meta.getRealField());
        if (i != primaryKeys.size() - 1) {
          result.append(a.a(""));
        }
      }
      result.append(a.a(""));
      result.append(m.group(3));
    }
    return result.toString();
  }

  /**
   * Lista de componentes associados aos campos de um componente
   * 
   * @param compo
   * @return
   */
  public List<WFRComponent> getComponentsByField(WFRComponent compo) {
    // Collects components for each of the component's fields on its own form; a component bound to
    // two of those fields appears twice in the result.
    String[] fields = compo.getFields();
    List<WFRComponent> result = new ArrayList<WFRComponent>();
    for (String field : fields) {
      List<WFRComponent> comps;
      if ((comps = componentsByField.get(field + a.a("") + compo.getForm()
          .getCode())) != null) {
        result.addAll(comps);
      }
    }
    return result;
  }

  /**
   * Verifies whether a component shares its fields with other components of
   * the form or has fields or parameters that other components can change.
   */
  public void checkDependences() {
    // Marks each non-subform component as dependent when it shares a bound field with another
    // component, or when another non-subform component can change one of its fields or parameters.
    Object[] components = this.components.values().toArray();
    for (int i = 0; i < components.length; i++) {
      boolean result = false;
      WFRComponent comp = (WFRComponent) components[i];
      if (comp.getType() != 'D') {
        String[] fields = comp.getFields();
        if (comp.isDBAware()) {
          for (String field : fields) {
            List<WFRComponent> dependences = this
                .getComponentsByField(field);
            // The field's list also holds the component itself and any component using the field
            // as a parameter, e.g. an edit and a lookup both on CLIENT_ID give size 2.
            if (dependences.size() > 1) {
              result = true;
              break;
            }
          }
        }
        if (!result) {
          ArrayList<String> keys = new ArrayListCI<String>();
          if (comp.isDBAware()) {
            for (String field : fields) {
              keys.add(field);
            }
          }
          // Parameters are checked for every component, while bound fields count only for DB-aware
          // ones.
          keys.addAll(comp.getParameters());
          keys.trimToSize();
          for (int y = 0; y < keys.size(); y++) {
            for (int u = 0; u < components.length; u++) {
              // The component itself and subform components ('D') are never counted as ones that
              // can change a key.
              if (components[u] == comp
                  || ((WFRComponent) components[u]).getType() == 'D') {
                continue;
              }
              if (((WFRComponent) components[u]).canChange(keys.get(y))) {
                result = true;
                break;
              }
            }
            if (result) {
              break;
            }
          }
        }
        comp.setDependence(result);
      }
    }
  }

  /**
   * True only when the subform list exists and has at least one entry; the list is filled by
   * processRecursiveForms.
   */
  private boolean hasSubForms() {
    return this.getSubForms() != null && !this.getSubForms().isEmpty();
  }
}
