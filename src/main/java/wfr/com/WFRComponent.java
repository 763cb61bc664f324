/*
 * Holds one form control's settings, its event actions and the metadata of its SQL columns, read
 * from metadata tables or built in memory. The constructors lead into create, which keeps the raw
 * property set, copies the recognised entries into a map keyed by ComponentProperty and then
 * gathers query parameters from the SQL and parameter-list properties. Actions are grouped by
 * event name, and adding one also records the fields it depends on. Most getters work out
 * geometry, flags and field lists from the property map on each call, while createSQLMetaData runs
 * the component's SQL once and caches metadata for each column. Component codes and fallback names
 * come from static synchronized counters that every instance shares.
 */
package wfr.com;

import java.io.IOException;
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

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * WFRComponent - Structure container for controls with metadata tables
 */
@SuppressWarnings("unchecked")
public class WFRComponent implements Cloneable, Serializable, ComponentInterface {
    /**
     * Filled in by getName on first use; null means the name has not been worked out yet.
     */
    protected String name;
    /**
     * Shared immutable map given to create by the field-only constructor; a component holding it
     * cannot take addEvent, because put on Collections.emptyMap throws
     * UnsupportedOperationException.
     */
    public static final Map<String, List<WFRAction>> EMPTY_ACTIONS = Collections.emptyMap();

    /**
     * create a empty component bound to the given field
     */
    public WFRComponent(String fieldName, WFRForm form) throws Exception {
        // The properties are built in memory, not read from the database; CAMPO and NOME both get
        // fieldName, so getField and getName return it.
        WebrunProperties props = new WebrunProperties();
        // Codes come from the shared counter, which starts at 90000000, so the first generated
        // code is 90000001.
        code = getGenCode();
        // Type 'Z' makes canChange return false whatever the fields are.
        type = 'Z';
        this.form = form;
        formCode = form.getCode();
        props.put(ComponentProperty.CAMPO.getDescription(), fieldName);
        props.put(ComponentProperty.NOME.getDescription(), fieldName);
        create(db, form, props, EMPTY_ACTIONS);
        // Set after create, because create resets hidden to false.
        this.hidden = true;
    }

    /**
     * True when the field is among the fields that actions depend on, or matches any CAMPO entry
     * ignoring case; a 'Z' component always gives false.
     */
    public boolean canChange(String field) {
        boolean result = dependentFields.contains(field);

        for (String fieldRequest : getFields()) {
            result = result || fieldRequest.equalsIgnoreCase(field);

        }
        result = type == 'Z' ? false : result;
        return result;
    }

    public WFRComponent() {
    }

    /**
     * Returns the same property object that create received; it is not a copy.
     */
    public WebrunProperties getComponentProperties() {
        return componentProperties;
    }

    /**
     * Object.clone is shallow, so the copy shares its property map, action map, parameter and
     * dependent-field lists and arrays with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Read property CAMPO, split it by the field delimiter and return a list of fields
     * 
     * @return a list of fields
     */
    public String[] getFields() {
        // String.split treats the delimiter as a regex; an empty CAMPO gives a one-element array
        // holding "", and a CAMPO made only of delimiters gives an empty array, because split
        // drops trailing empty strings.
        return getProperty(ComponentProperty.CAMPO).split(a.a(""));
    }

    /** get code string */
    public String getCodeStr() {
        return String.valueOf(code);
    }

    /**
     * field require validation
     * 
     * @param obr
     *            true to indicate required
     */
    public void setRequired(boolean obr) {
        required = obr;
    }

    /** get component Y property plus vertical offset */
    public int getY() {
        // POSICAO_Y counts as 0 when it is absent, and top is reset to 0 by create, so the result
        // is usually the raw property.
        return toInt(ComponentProperty.POSICAO_Y) + top;
    }

    /**
     * Fallback data source copied from the form's FONTEDEDADOS; getProperty returns it when the
     * component's own value is blank.
     */
    protected String formConnectionProperty = "";
    /**
     * Set by createProperties from the TIPO property; when true, isCrypt and isPassword both
     * return true.
     */
    protected boolean cript = false;
    /**
     * Grows through addEvent with the dependent fields of each action added; canChange reads it.
     */
    protected ArrayList<String> dependentFields = new ArrayListCI<String>();
    /**
     * Usually the owning form's code; the in-memory constructor that takes a property map sets it
     * to the component's own code instead.
     */
    protected int formCode;
    protected int left;

    /**
     * Keys are stored upper-cased, so the lookup upper-cases the field too; gives false before
     * createSQLMetaData has built the map.
     */
    public boolean containsSQLMetaData(String field) {
        return SQLMetaData != null && SQLMetaData.containsKey(field.toUpperCase());
    }

    protected int top;

    public boolean getHidden() {
        return hidden;
    }

    /**
     * Only the field-only constructor sets this to true; create sets it to false.
     */
    protected boolean hidden;
    protected boolean hasDependence = false;
    public boolean visible = true;

    public void setReadOnly(boolean ro) {
        this.ro = ro;
    }

    /**
     * Builds a component without a database connection or a database read: the given map becomes
     * the property map as it is, componentProperties stays null, and the parameter and action
     * collections keep their field defaults.
     */
    public WFRComponent(WFRForm form, Map<ComponentProperty, String> props, char type) throws Exception {
        code = getGenCode();
        formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
        formCode = code;
        this.form = form;
        image = null;
        this.type = type;
        this.properties = props;

    }

    public boolean getDependence() {
        return this.hasDependence;
    }

    /**
     * Gives "" instead of null for a missing key, so callers can call trim or length on it
     * straight away.
     */
    public String getProperty(ComponentProperty key) {
        String result;
        // The data source falls back to the form's value when the component's own is null or
        // blank.
        if (key == ComponentProperty.FONTEDEDADOS) {
            result = this.properties.get(key);
            if (result != null && result.trim().length() != 0 && !result.trim().equalsIgnoreCase("")) {
                return result;
            } else
                return this.formConnectionProperty;
        } else
            result = this.properties.get(key);
        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * Runs a parameterized query on this component's code and formCode; each row supplies a
     * trimmed property name and its value.
     */
    protected WebrunProperties createComponentProperties() throws Exception {
        WebrunProperties props = new WebrunProperties();

        ResultSet rs = null;
        try {
            rs = this.db.getResultSetParameterized(a.a(""),
                    this.code, this.formCode);
            while (rs.next())
                props.put(rs.getString(a.a("")).trim(), rs.getString(a.a("")));

        } finally {

            // Closed in finally, so the result set is released even if reading a row throws.
            DBConnection.close(rs);
        }

        return props;
    }

    protected boolean onlyRootManager = false;

    public boolean onlyRootManager() {

        return this.onlyRootManager;
    }

    /**
     * Static and synchronized, so concurrent getName calls get distinct numbers; the first one is
     * 1.
     */
    protected static synchronized int getGenNameCode() {
        maxNameCode++;
        return maxNameCode;
    }

    /**
     * When NOME is blank, a generated name with a unique counter suffix is used; the result is
     * cached, so a later change to NOME does not change it.
     */
    public String getName() {
        if (name == null) {
            this.name = getProperty(ComponentProperty.NOME);
            if (name.length() == 0) {
                this.name = a.a("") + getGenNameCode();
            }
        }

        return this.name;
    }

    protected WFRField[] fields;

    protected boolean onlyManager = false;

    /**
     * Reads the raw map, not getProperty, so there is no data-source fallback; a blank value gives
     * defaultValue, and a value that is not a number, including one with spaces such as " 5",
     * throws NumberFormatException.
     */
    protected int toInt(ComponentProperty key, int defaultValue) {
        String value = properties.get(key);
        if (value == null || value.length() == 0) {
            value = "" + defaultValue;
        }

        return Integer.parseInt(value);
    }

    protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();

    /**
     * Returns the live list, so changes made by callers affect this component.
     */
    public List<String> getParameters() {
        return parameters;
    }

    public WFRForm getForm() {
        return this.form;
    }

    /**
     * Becomes true as soon as a non-null parameter has no match for Criteria.COMPONENT_PATTERN;
     * null entries are skipped, and an empty list gives false.
     */
    public boolean hasDBAwareParamsDependence() {
        boolean result = false;
        Iterator<String> pIterator = getParameters().iterator();
        while (pIterator.hasNext()) {
            String parameter = pIterator.next();
            if (parameter == null) {
                continue;
            }

            Matcher matcher = Criteria.COMPONENT_PATTERN.matcher(parameter);

            if (!matcher.find()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * code, type, formCode and db are set first because the property and action queries use them;
     * the action map built here is the same map object create stores in actions.
     */
    public WFRComponent(DBConnection connection, WFRForm form, int code, char type) throws Exception {
        this.code = code;
        this.type = type;
        this.formCode = form.getCode();
        this.db = connection;
        this.form = form;
        WebrunProperties props = createComponentProperties();
        Map<String, List<WFRAction>> actions = createComponentActions();
        create(connection, form, props, actions);
    }

    /**
     * Compares names exactly, case included; with no match it falls back to the first data field,
     * or null when the array is empty. setDataFields must have been called first, since fields is
     * looped over directly.
     */
    public WFRField getDataField(String fieldName) {
        for (WFRField field : fields) {
            if (field.getField().equals(fieldName)) {
                return field;
            }
        }
        return getDataField();
    }

    public boolean isDBAware() {
        // True when the first CAMPO entry is not empty, that is, the control is bound to a column.
        return getFields()[0].length() > 0;
    }

    public String getField() {
        // The length check covers a CAMPO that splits to an empty array.
        return getFields().length > 0 ? getFields()[0] : "";
    }

    public boolean isMultipleField() {
        return getFields().length > 1;
    }

    public String getDescription() {
        // The stored description is passed through Functions.translate with the form and the
        // system's application resources.
        return Functions.translate(getProperty(ComponentProperty.DESCRICAO), this.form, this.form.getSystem().getApplicationResources());
    }

    /**
     * TAMANHO, or -1 when absent; -1, whether defaulted or stored, switches to the sum of the
     * metadata grid widths, for example 100 + 50 = 150, or 0 when there is no metadata.
     */
    public int getWidth() {
        int result = toInt(ComponentProperty.TAMANHO, -1);

        if (result == -1) {
            result = 0;

            if (this.metadatas != null) {
                for (WFRMetaData metaData : this.metadatas) {
                    result += metaData.getGridWidth();
                }
            }
        }
        return result;
    }

    protected WFRImage image;

    public WFRMetaData[] getMetaDatas() {
        return this.metadatas;
    }

    protected DBConnection db;

    /**
     * No code or type is assigned here, so both keep their defaults (0 and '\0'); actions start as
     * an empty case-insensitive map.
     */
    public WFRComponent(DBConnection connection, WFRForm form, WebrunProperties props) throws Exception {
        this.formCode = form.getCode();
        this.form = form;
        create(connection, form, props, new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER));
    }

    public String getDescriptionPrincipal() {
        return Functions.translate(getProperty(ComponentProperty.DESCRICAO_PRINCIPAL), this.form, this.form.getSystem().getApplicationResources());
    }

    public String getColor() {
        return color;
    }

    /**
     * Set by createProperties from COR and set to null when the appearance color is empty.
     */
    protected String color = "";

    /**
     * Creates the map again if it is null, so a component built with a null map can still take
     * properties.
     */
    public void setProperty(ComponentProperty key, String value) {
        if (this.properties == null) {
            this.properties = new HashMap<ComponentProperty, String>();
        }

        this.properties.put(key, value);
    }

    public List<String> getDependentFields() {
        return dependentFields;
    }

    public boolean isCrypt() {
        return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("");
    }

    /**
     * Goes through the raw property names, keeps only those that ComponentProperty recognises, and
     * applies side effects for some names. Because the SQL entry replaces the parameter list while
     * two other names append to it, the order in which the key set is walked decides which entries
     * survive.
     */
    private void createProperties(WebrunProperties map) throws Exception {

        Iterator<String> it = map.keySey().iterator();

        while (it.hasNext()) {

            String property = it.next();
            // Names that getByDescription does not know are not copied into the map.
            if (ComponentProperty.getByDescription(property) == null) {
                continue;
            }

            properties.put(ComponentProperty.getByDescription(property), map.getString(property));
            if (property.equalsIgnoreCase("SQL")) {
                this.parameters = (ArrayList<String>) WFRData.getParams(map.getString(property));
            }

            if (property.equalsIgnoreCase(a.a(""))) {
                parameters.addAll(WFRData.getParams(map.getString(property)));
            }

            if (property.equalsIgnoreCase(a.a(""))) {
                parameters.addAll(WFRData.getParams(map.getString(property)));
            }

            if (property.equalsIgnoreCase(a.a(""))) {
                // The parsed font is set back to null when all its attributes equal a fixed set of
                // values, so getFont then returns null.
                font = WFRAppearance.getFont(map.getString(property));
                if (font != null && font.FONT.length() > 0 && font.FONT.equals(a.a("")) && font.SIZE.length() > 0 && font.SIZE.equals(a.a("")) && font.COLOR != null
                        && font.COLOR.length() == 0 && font.BOLD == false && font.ITALIC == false && font.STRIKEOUT == false && font.UNDERLINE == false) {
                    font = null;
                }
            }

            if (property.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
                color = WFRAppearance.getColor(map.getString(property));
                if (color != null && color.length() == 0) {
                    color = null;
                }
            }

            // TIPO holds several flags at once; each one is set by checking whether the value
            // contains a marker.
            if (property.equalsIgnoreCase(ComponentProperty.TIPO.getDescription())) {
                if (map.getString(property) != null && map.getString(property).startsWith("")) {
                    cript = map.getString(property).contains(a.a(""));
                    onlyRootManager = map.getString(property).contains(a.a(""));
                    onlyManager = map.getString(property).contains(a.a(""));

                }
            }
        }

        // Runs after the loop, so the PARAMETROS lists are appended after the SQL parameters.
        this.findMoreParameters();
    }

    public void setDependence(boolean dependence) {
        this.hasDependence = dependence;
    }

    public boolean getPropertyAsBool(ComponentProperty property) {
        return getProperty(property).trim().equalsIgnoreCase("");
    }

    public int getCode() {
        return code;
    }

    protected int tab = 1;

    protected String tables[];
    protected int code;
    protected char type;
    /**
     * Event names are compared ignoring case, so "onClick" and "ONCLICK" share one list.
     */
    protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);

    public Map<String, List<WFRAction>> getAllActions() {
        return actions;
    }

    protected static synchronized int getGenCode() {
        maxCode++;
        return maxCode;
    }

    public char getType() {
        return type;
    }

    /**
     * The list for an event is created on its first action; the action's dependent fields are
     * merged into this component's list, which is then trimmed to its size.
     */
    public void addEvent(String event, WFRAction action) {
        List<WFRAction> eventActions = actions.get(event);
        if (eventActions == null) {
            eventActions = new ArrayList<WFRAction>();
            actions.put(event, eventActions);
        }
        eventActions.add(action);
        dependentFields.addAll(action.getDependentFields());
        dependentFields.trimToSize();
    }

    public String getDescriptionSelecionados() {
        return Functions.translate(getProperty(ComponentProperty.DESCRICAO_SELECIONADOS), this.form, this.form.getSystem().getApplicationResources());
    }

    /**
     * A blank HABILITADO means enabled.
     */
    public boolean isEnabled() {
        String result = getProperty(ComponentProperty.HABILITADO).trim().toLowerCase();
        if (result.length() == 0) {
            return true;
        }
        return result.equals("");

    }

    public boolean isPassword() {
        return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("") || getProperty(ComponentProperty.SENHA).trim().equalsIgnoreCase("");
    }

    /**
     * Only updates the data-source fallback; the form reference and formCode do not change.
     */
    public void defineParentForm(WFRForm form) {
        formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
    }

    /**
     * Null when no data fields have been set or the array is empty.
     */
    public WFRField getDataField() {
        return fields == null || fields.length <= 0 ? null : fields[0];
    }

    /**
     * Replaces the whole list with the parameters of the SQL property, dropping any that
     * findMoreParameters appended.
     */
    public void findParameters() {
        this.parameters = (ArrayList<String>) WFRData.getParams(getProperty(ComponentProperty.SQL));
    }

    static private int maxCode = 90000000;
    protected boolean required;

    /**
     * Read-only when either the APENAS_LEITURA property matches or setReadOnly(true) was called.
     */
    public boolean isReadOnly() {
        return getProperty(ComponentProperty.APENAS_LEITURA).trim().compareToIgnoreCase(a.a("")) == 0 || ro;
    }

    protected boolean ro = false;

    /**
     * TIPO_SQL, or 0 when it is absent.
     */
    public int getSQLTypeProperty() {
        return toInt(ComponentProperty.TIPO_SQL, 0);

    }

    public boolean onlyManager() {
        return onlyManager;
    }

    public int getHeight() {

        // ALTURA, or 0 when it is absent; there is no offset, unlike getX and getY.
        return toInt(ComponentProperty.ALTURA);
    }

    protected int toInt(ComponentProperty key) {
        return toInt(key, 0);
    }

    private static int maxNameCode = 0;
    protected WebrunProperties componentProperties;
    private static final long serialVersionUID = -2926302044046636030L;

    /**
     * Builds an in-memory component with an empty property map, so every getProperty call returns
     * its default.
     */
    public static WFRComponent getComponent(WFRForm form, char type) throws Exception {
        return new WFRComponent(form, new HashMap<ComponentProperty, String>(), type);
    }

    public boolean hasFormReference() {
        return getProperty(ComponentProperty.CODIGO_FORM).length() != 0 && !getProperty(ComponentProperty.CODIGO_FORM).equals("");
    }

    /**
     * Null when no action is registered for the event.
     */
    public List<WFRAction> getActions(String eventName) {

        return actions.get(eventName);
    }

    /**
     * For each action row of this component, loads that action's properties with a second query;
     * rule-execution actions also need a matching rule row, whose value is stored in their
     * properties. Each action kept is added through addEvent, and the method returns this.actions.
     */
    protected Map<String, List<WFRAction>> createComponentActions() throws Exception {

        ResultSet rAct = null;
        try {
            rAct = db.getResultSetParameterized(a
                    .a(""),
                    code, formCode);
            while (rAct.next()) {
                WebrunProperties actionProperties = new WebrunProperties();
                ResultSet rs2 = null;
                try {
                    rs2 = db.getResultSetParameterized(a
                            .a(""),
                            rAct.getInt(a.a("")), formCode, code, rAct.getString(a.a("")));
                    while (rs2.next())
                        actionProperties.put(rs2.getString(a.a("")), rs2.getString(a.a("")));

                } finally {
                    // Each per-action result set is closed inside the loop, so only the outer
                    // cursor stays open across rows.
                    DBConnection.close(rs2);
                }
                // Cleared only when a rule-execution action finds no rule row; such an action is
                // dropped without an error.
                boolean add = true;

                if (ActionType.getByCode(rAct.getInt(a.a(""))) == ActionType.EXECUTE_RULE) {
                    ResultSet rRule = null;
                    try {

                        rRule = db.getResultSetParameterized(a
                                .a(""),
                                actionProperties.getString(a.a("")));
                        if (rRule.next()) {
                            actionProperties.put(a.a(""),
                                    rRule.getString(a.a(""))
                                    );
                        } else
                            add = false;
                    } finally {
                        DBConnection.close(rRule);
                    }
                }
                if (add) {
                    WFRAction action = new WFRAction(ActionType.getByCode(rAct.getInt(a.a(""))), rAct.getString(a.a("")), actionProperties);
                    addEvent(rAct.getString(a.a("")), action);
                }

            }
        } finally {
            // The outer cursor is closed even if building an action throws.
            DBConnection.close(rAct);
        }
        return actions;
    }

    public void setOnlyRootManager(boolean onlyRootManager) {

        this.onlyRootManager = onlyRootManager;
    }

    /** tables where the component reading */
    public void setTables(String[] t) {
        // Stores the caller's array itself, not a copy.
        this.tables = (t);
    }

    /**
     * Trims the value, unlike toInt, and goes through getProperty; for example " 12 " gives 12,
     * blank gives 0, and text that is not a number throws NumberFormatException.
     */
    public int getPropertyAsInt(ComponentProperty property) {
        int result = 0;
        if (getProperty(property).trim().length() > 0) {
            result = Integer.parseInt(getProperty(property).trim());
        }
        return result;
    }

    public int getX() {
        return toInt(ComponentProperty.POSICAO_X) + left;
    }

    public int getTab() {
        return tab;
    }

    /**
     * Handles PARAMETROS, PARAMETROS_PRINCIPAL and PARAMETROS_SELECIONADOS the same way: the text
     * is split into entries by newline, and each entry's value is appended in the order the
     * returned map's values iterate.
     */
    protected void findMoreParameters() {
        if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
            Object[] values = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS), "\n", "").values().toArray();

            for (int part = 0; part < values.length; part++) {
                String param = (String) values[part];
                // When the marker occurs, the text before its first occurrence and one character
                // beyond it are dropped.
                if (param.indexOf(a.a("")) != -1) {
                    param = param.substring(param.indexOf(a.a("")) + 1);
                }

                parameters.add(param);
            }
        }
        if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
            Object[] values = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_PRINCIPAL), "\n", "").values().toArray();

            for (int part = 0; part < values.length; part++) {
                String param = (String) values[part];
                if (param.indexOf(a.a("")) != -1) {
                    param = param.substring(param.indexOf(a.a("")) + 1);
                }

                parameters.add(param);
            }
        }
        if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
            Object[] values = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_SELECIONADOS), "\n", "").values().toArray();

            for (int part = 0; part < values.length; part++) {
                String param = (String) values[part];
                if (param.indexOf(a.a("")) != -1) {
                    param = param.substring(param.indexOf(a.a("")) + 1);
                }

                parameters.add(param);
            }
        }
        // Trimmed once, after all three lists have been appended.
        this.parameters.trimToSize();
    }

    public void setMetaDatas(WFRMetaData[] metaDatas) {
        this.metadatas = metaDatas;
    }

    protected WFRMetaData[] metadatas;

    public void setDataFields(WFRField[] dataFields) {
        this.fields = dataFields;
    }

    /**
     * A blank VISIVEL means visible.
     */
    public boolean isVisible() {
        String result = getProperty(ComponentProperty.VISIVEL).trim().toLowerCase();
        if (result.length() == 0) {
            return true;
        }
        return result.equals("");
    }

    // Returns false when the component is listed in the form's tabable field map.
    public Boolean isTabable(HTMLInterface hi) {
        ArrayList<WFRTabableField> tabableFields;
        boolean tabable = true;

        // The tabable fields are cached per form code in the interface's map; the cache is loaded
        // from storage when it is missing or empty and then stored back.
        tabableFields = (ArrayList<WFRTabableField>) hi.getTabableFieldMap().get(getForm().getCodeStr());
        if (tabableFields != null)
            tabableFields.trimToSize();

        try {
            if (tabableFields == null || tabableFields.isEmpty()) {
                tabableFields = new ArrayList<WFRTabableField>();
                WFRTabable tabl = new WFRTabable(hi.getUser());
                tabl.loadTabableFieldMap(tabableFields, getForm().getCodeStr(), getForm().getSystem().getCode());
                hi.getTabableFieldMap().put(getForm().getCodeStr(), tabableFields);
            }

            // A probe carrying only this component's code; contains relies on
            // WFRTabableField.equals.
            WFRTabableField t = new WFRTabableField();
            t.setCodigo(this.getCodeStr());
            if (tabableFields.contains(t))
                tabable = false;
        } catch (IOException e) {
            logger.error(hi.getUser(), getForm().getSystem().getCode(), e.getMessage(), e);
            return true;
        }

        return tabable;
    }

    /** indicate whether the component may be occulted for the user */
    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    /**
     * Query parameters gathered from the SQL and parameter-list properties; create sets it to a
     * fresh list.
     */
    protected ArrayList<String> parameters = new ArrayListCI<String>();

    /** get agregated tables read this component */
    public String[] getTables() {
        return this.tables;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    /**
     * Null until createSQLMetaData runs; getSQLMetaData depends on it having been built.
     */
    protected Map<String, WFRMetaData> SQLMetaData;

    @SuppressWarnings("null")
    public Map<String, WFRMetaData> createSQLMetaData(DBConnection postedDb) {
        String SQL = "";
        DBConnection db = postedDb;
        if (this.SQLMetaData == null) {
            if (getProperty(ComponentProperty.SQL).length() == 0) {
                this.SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
            } else if (db != null) {
                this.SQLMetaData = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
                try {

                    String dataSourceKey = getProperty(ComponentProperty.FONTEDEDADOS);

                    // Switches to the connection registered for this component's data source,
                    // which may differ from the one passed in.
                    db = db.getDBConnection(dataSourceKey);
                    SQL = getProperty(ComponentProperty.SQL);

                    ResultSet rs = db.getResultSet4Metadata(SQL);

                    try {
                        // JDBC column indexes start at 1, so the loop runs from 1 to
                        // getColumnCount inclusive.
                        for (int i = 1; i <= rs.getMetaData()
                                .getColumnCount(); i++) {
                            // Binary columns get no metadata entry.
                            if (!WFRData.isBinary(rs, rs.getMetaData()
                                    .getColumnName(i))) {
                                WFRField columnField;

                                // When a data source is set, the table name is prefixed with it to
                                // find the system's field definition.
                                if (dataSourceKey.length() > 0)
                                    columnField = form
                                            .getSystem()
                                            .getField(
                                                    dataSourceKey
                                                            + ""
                                                            + rs.getMetaData()
                                                                    .getTableName(i),
                                                    rs.getMetaData()
                                                            .getColumnName(i));
                                else
                                    columnField = form
                                            .getSystem()
                                            .getField(
                                                    rs.getMetaData()
                                                            .getTableName(i),
                                                    rs.getMetaData()
                                                            .getColumnName(i));

                                String fieldDescription = rs.getMetaData()
                                        .getColumnName(i);

                                // The system field's description is used when it is found;
                                // otherwise the raw column name is kept.
                                if (columnField != null)
                                    fieldDescription = columnField
                                            .getDescription();

                                WFRMetaData md = new WFRMetaData(rs.getMetaData()
                                        .getColumnName(i), fieldDescription, rs
                                        .getMetaData().getColumnDisplaySize(i),
                                        getProperty(ComponentProperty.SQL), rs, dataSourceKey);

                                md.setDataType(form.getSystem(), rs);
                                // Keys are upper-cased so that containsSQLMetaData and
                                // getSQLMetaData match regardless of case.
                                this.SQLMetaData
                                        .put(rs.getMetaData().getColumnName(i)
                                                .toUpperCase(), md);
                            }
                        }
                    } finally {
                        DBConnection.close(rs);
                    }
                } catch (Exception e) {
                    logger.info("",
                            getForm().getSystem().getCode(), SQL);
                    logger.error("",
                            getForm().getSystem().getCode(), e);
                }
            }
        }
        return this.SQLMetaData;
    }

    protected WFRAppearance.WFRFont font;

    public WFRAppearance.WFRFont getFont() {
        return this.font;
    }

    /**
     * The name is upper-cased to match the stored keys; gives null for an unknown column.
     */
    public WFRMetaData getSQLMetaData(String name) {
        return this.SQLMetaData.get(name.toUpperCase());
    }

    /**
     * Resets offsets and flags, takes the form's data source and builds the image from an integer
     * property. parameters must be a fresh list before createProperties, because that method
     * appends to it; actions is assigned last and replaces any map filled in earlier.
     */
    protected void create(DBConnection conn, WFRForm form, WebrunProperties props, Map<String, List<WFRAction>> actions) throws Exception {
        this.db = conn;
        this.top = 0;
        this.left = 0;
        this.ro = false;
        this.hidden = false;
        formConnectionProperty = form.getProperty(ComponentProperty.FONTEDEDADOS);
        this.image = new WFRImage(form.getSystem(), conn, props.getInt(a.a("")));
        this.parameters = new ArrayList<String>();
        componentProperties = props;
        createProperties(props);
        this.actions = actions;
    }

    public WFRField[] getDataFields() {
        return this.fields;
    }

    public boolean isRequired() {
        return required;
    }

    protected WFRForm form;
    /**
     * Static logger shared by every instance; createSQLMetaData and isTabable write to it.
     */
    private static Logger logger = Logger
            .getLogger(WFRComponent.class);

}
