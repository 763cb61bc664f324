/*
 * Builds the server-side model of one data-entry form and writes its HTML page and JavaScript to a
 * PrintWriter. A constructor or create() loads the form definition, checks access through
 * verifySecurity(), and gets a result set that is either reused from WFRData or freshly queried.
 * createElements() turns the form's tab components into HTMLElement objects once; most other
 * methods call it first and then forward the same operation to every element. Record operations
 * (include, edit, postUpdates, cancelUpdates, delete, endDelete and row navigation) move the
 * result set and set the mode and refresh mode in its ResultSetProperties, which later calls read
 * back. design() renders the whole page in a fixed order, while innerHTML() re-renders only
 * component contents and state for a partial refresh.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Implements ResultSetModes so that BROWSE_MODE, EDIT_MODE and INCLUDE_MODE can be used
 * unqualified when reading and setting ResultSetProperties modes.
 */
public class HTMLForm implements ResultSetModes {

    private static Logger logger = Logger.getLogger(HTMLForm.class);

    public static final String DESKTOP_PRESENTATION = "";
    public static final String WEB_PRESENTATION = "";
    /**
     * Kind of the last post: ' ' before postUpdates runs, 'I' after an insert and 'A' after an
     * update; error() reads it to cancel pending row updates only after a failed update.
     */
    protected char type = ' ';
    /**
     * Set by postUpdates to its enable flag for inserts; end() reads it to re-enter include mode
     * after the data has been reloaded.
     */
    protected boolean include;
    /**
     * Set true by postUpdates after doUpdate; end() then calls rs.updateRow().
     */
    protected boolean update = false;
    /**
     * True once doInclude succeeds in postUpdates; cancelUpdates uses it to choose between a
     * single-row refresh and a full reload for non-cached result sets.
     */
    protected boolean inserted = false;
    protected boolean includeMode = false;
    protected boolean editMode = false;
    /**
     * The was* flags are a snapshot taken when the form is built; innerHTML reads them, not the
     * live flags, to emit extra script.
     */
    protected boolean wasIncludeMode = false;
    protected boolean wasEditMode = false;
    protected boolean filterMode = false;
    protected AccessType access = AccessType.NORMAL;
    /**
     * Starts true and is cleared by include(), edit(), or at construction when the form is
     * inserting or shows neither the alter nor the include button.
     */
    protected boolean browseMode = true;
    /**
     * Copied from postUpdates' willReloadAllRegisters; end() then calls cancelUpdates(true) before
     * finishing.
     */
    protected boolean refreshData = false;
    protected boolean developmentMode = false;
    protected int mode;
    protected int left;
    protected int tabLeft = 0;
    protected int top;
    /**
     * Starts at 42; designJsTabs overwrites it with 3 or adds 20, and the static
     * getFormOpenCommand subtracts the same 42 and 20 from the window height.
     */
    protected int tabTop = 42;
    /**
     * Never null after create(), which replaces a null criteria argument with BLANK_CRITERIA.
     */
    protected Criteria filter = Criteria.BLANK_CRITERIA;
    protected HTMLAction action;
    protected HTMLInterface htmli;
    protected WFRSystem sys;
    protected WFRForm form;
    protected String id;
    protected String url = "";
    protected WFRData data;
    protected ResultSet rs;
    protected PrintWriter out;
    protected Resources resources;
    /**
     * Time at instance creation; constructors subtract it from the time at their end to get
     * loadTime.
     */
    private long tini = System.currentTimeMillis();
    /**
     * Stays empty until design() finds a background image property; designJsTabs and the later
     * part of design() choose their output by whether it is empty.
     */
    private String image = "";
    /**
     * Script names handed to mergeImports by designImportLight for normal forms (merge flag
     * false).
     */
    private static final String DEF_FORM_JS_IMPORT[] = new String[]{
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),};
    /**
     * Script names handed to mergeImports by designImportLight when the merge flag is true, as
     * designReportImports passes.
     */
    private static final String DEF_REPORT_JS_IMPORT[] = new String[]{
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),
        a.a(""),};

    static {
        // Compiles the three patterns once per class; designExecuteRule uses them to classify each
        // rule argument as a literal, a non-database-bound component or a field-bound component.
        literalPattern = Pattern.compile(a.a(""));
        fieldPattern = Pattern.compile(a.a(""));
        fieldNoDBAwarePattern = Pattern.compile(a.a(""));
    }
    
    /**
     * Gathers the form definition's errors and then each element's; when createElements has not
     * run yet, only the form errors are returned.
     */
    public List getErrors() {
        List erros = new ArrayList();
        erros.addAll(form.getErrors());
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                erros.addAll(elements.get(i).getErrors());
        }
        return erros;
    }

    /**
     * Reads a request parameter holding component names joined by a separator and marks each
     * matching component of the form invisible; names with no matching component are skipped, and
     * a missing parameter changes nothing.
     */
    private void defineInvisibleFields(HttpServletRequest request) {
        if (request.getParameter(a.a("")) != null) {
            String[] components = request.getParameter(a.a("")).split(a.a(""));
            if (components != null) {
                for (int i = 0; i < components.length; i++) {
                    WFRComponent component = form.getComponent(components[i]);
                    if (component != null) {
                        form.addInvisibleComponent(component);
                    }
                }
            }
        }
    }

    public AccessType getAccess() {
        return this.access;
    }

    /**
     * Writes one script block: the six client hooks for before and after update, insert and
     * delete, the form's JS actions, then state values the page needs (primary key text, row
     * number, skin directory, whether there is data, filter mode, edit and insert flags).
     */
    public void prepareComponents() throws Exception {
        createElements();

        out.println("");
        out.println(a.a(""));

        beforeUpdateClientMethod();
        beforeInsertClientMethod();
        beforeDeleteClientMethod();
        afterUpdateClientMethod();
        afterInsertClientMethod();
        afterDeleteClientMethod();

        out.println(a.a(""));

        // Each JavaScript action string is written as its own statement.
        for (Iterator it = action.getAction(a.a(""), WFRAvailableRuleType.JS).iterator(); it.hasNext();) {
            String actionItem = (String) it.next();
            out.println("  " + actionItem + a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a("") + Functions.stringToJs(primaryKeys()) + a.a(""));
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        out.println(a.a("") + filterMode + a.a(""));
        out.println(a.a("") + data.isInEdit(rs) + a.a(""));
        out.println(a.a("") + data.isInInsert(rs) + a.a(""));

        // The rule wrapper is written only when the form has at least one JS action for this
        // event.
        List actions = action.getAction(a.a(""), WFRAvailableRuleType.JS);
        if (actions.size() > 0)
            designExecuteRule(a.a(""),
                    a.a(""),
                    a.a(""));

        out.println(a.a(""));
        out.println("");
    }

    /**
     * Leaves edit or insert state according to the refresh mode stored on the result set: mode 1
     * refreshes the current row by primary key, mode 2 reloads everything when the set is not
     * cached, mode 0 rolls back images and cancels the row updates, and mode 3 just returns to the
     * current row. Example: postUpdates sets mode 1 and inserts on a non-cached set; if insertRow
     * then returns false the mode becomes 2, forcedReload is set, and with refresh2 true
     * refreshAll replaces the result set. It always ends in browse mode with every element
     * cancelled.
     */
    public void cancelUpdates(boolean refresh, boolean refresh2) throws Exception {
        boolean forcedReload = false;
        ResultSetProperties property = data.getResultSetProperties(rs);
        // Only non-cached sets that had an insert posted decide here between a row refresh
        // (insertRow succeeded) and a full reload.
        if (!((CachedResultSet) rs).isCached()) {
            if (inserted) {
                if (((CachedResultSet) rs).insertRow(form.getPrimaryKeys(), data, form.getSQL()))
                    property.setRefreshMode(1);
                else
                    property.setRefreshMode(2);
            }
        }
        if (property.getRefreshMode() == 2) {
            if (!((CachedResultSet) rs).isCached())
                forcedReload = true;
            else
                rs.moveToCurrentRow();
        } else if (property.getRefreshMode() == 1) {
            rs.moveToCurrentRow();
            // When the row can no longer be found by its primary keys, the whole set must be
            // reloaded instead.
            if (!((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request)) {
                forcedReload = true;
            }
        } else if (property.getRefreshMode() == 0) {
            // Mode 0 is set by startModify, so images and column changes made since then are
            // discarded.
            data.rollBackImages(form, rs);
            rs.moveToCurrentRow();
            rs.cancelRowUpdates();
            if (refresh)
                ((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request);
        } else if (property.getRefreshMode() == 3) {
            rs.moveToCurrentRow();
        }
        property.setMode(BROWSE_MODE);
        editMode = false;
        includeMode = false;
        // On an already built form this only rebinds the current result set to each element before
        // they are cancelled.
        createElements();
        for (int i = 0; i < elements.size(); i++)
            elements.get(i).cancel();
        // refresh2 picks a full data reload; otherwise refreshPK either rebuilds a component-based
        // form or refreshes the single row.
        if (forcedReload) {
            if (refresh2)
                refreshAll();
            else
                refreshPK();
        }
        browseMode = true;
    }

    /**
     * True when the form shows the alter or include button; without either the form never starts
     * in browse mode.
     */
    private boolean editable() {
        return form.getIMGAlter() || form.getIMGInclude();
    }

    /**
     * Wraps the JS rule calls that designExecuteRule writes for the before-delete hook between an
     * opening and a closing line; the other hook methods follow the same shape.
     */
    public void beforeDeleteClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    public void afterDeleteClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Optional field whitelist; null means every field is allowed.
     */
    private List allowedFields;

    /**
     * With a whitelist, a component passes only if it is database-bound and every one of its
     * fields is listed. Example: fields {A, B} with whitelist [A] gives false; a database-bound
     * component with no fields gives true.
     */
    private boolean isAllowedField(WFRComponent component) {
        if (allowedFields == null)
            return true;
        String[] viewFields = component.getFields();
        boolean allowed = component.isDBAware();
        for (String viewField : viewFields) {
            allowed = allowed && allowedFields.contains(viewField);
        }
        return allowed;
    }

    public void afterUpdateClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    public void setTabTop(int newTabTop) {
        tabTop = newTabTop;
    }

    public ResultSetProperties getResultSetProperties() {
        return data.getResultSetProperties(rs);
    }

    /**
     * Lists the scripts a page needs and, only when elements is true, writes them out: the flow
     * script, the i18n file when its path is non-empty, rule scripts for normal forms, the merged
     * default bundle, and then one script per component class found in the element tree.
     */
    public void designImportLight(boolean flow, boolean i18n, boolean elements, boolean merge) {
        List imports = new ArrayList();
        if (flow) {
            imports.add(JS.getPath(a.a("")));
        }
        String i18nPath = resources.getI18NFilePath();
        if (i18nPath.length() > 0) {
            imports.add(i18nPath);
        }
        if (!merge) {
            imports.add(JS.getPath(a.a("")));
            imports.add(sys.getFlowMethodsManager().getRulesFunctionsName());
            imports.add(form.getRuleJSManager().getJsName());
        }
        if (elements) {
            // A failure to build elements is logged and rendering continues with whatever elements
            // exist.
            try {
                createElements();
            } catch (Exception ex) {
                logger.error(htmli.getUser(), sys.getCode(), ex);
            }
            if (!merge) {
                mergeImports(DEF_FORM_JS_IMPORT, imports, false);
            } else {
                mergeImports(DEF_REPORT_JS_IMPORT, imports, false);
            }
            // The collected import paths are printed only inside this branch, after mergeImports
            // has appended the bundle path.
            for (Iterator it = imports.iterator(); it.hasNext();) {
                String element = (String) it.next();
                out.println(a.a("") + element + a.a(""));
            }
            List complist = new ArrayList();
            if (merge) {
                // In merge mode one extra dependency name is seeded before the element classes are
                // collected.
                complist.add(a.a(""));
            }
            try {
                setComponentDependences(this.elements, complist);
            } catch (Exception ex) {
                logger.error(htmli.getUser(), sys.getCode(), ex);
            }
            // WFRLoader expands the class names into the list of component scripts to load, each
            // written with a path built around its name.
            List jsComponents = WFRLoader.getComponentDependences(complist);
            for (Iterator it = jsComponents.iterator(); it.hasNext();) {
                String complist_element = (String) it.next();
                out.println(a.a("") + JS.getPath(a.a("") + complist_element + a.a("")) + a.a(""));
            }
        }
    }

    public HTMLAction getAction() {
        return action;
    }

    /**
     * Builds the element tree once: for each sorted tab, every component that passes the component
     * and field whitelists, belongs to this form, and for which the factory returns an element is
     * wrapped, indexed by name and by component, given offsets, parent, request and response, and
     * added both to its tab list and to the full list. Later calls only rebind the current result
     * set, so setResultSet changes reach elements; delete() sets elements to null to force a
     * rebuild.
     */
    public void createElements() throws Exception {
        if (elements == null) {
            edtelements = new ArrayList();
            tabs = new HashMap();
            elements = new ArrayList();
            List sortedtabs = form.getSortedtabs();
            elemsByCom = new HashMap();
            elemsByName = new HashMap();
            for (int i = 0; i < sortedtabs.size(); i++) {
                WFRTab tab = (WFRTab) sortedtabs.get(i);
                List wfrcomponents = tab.getComponents();
                List htmlcomponents = new ArrayList();
                // The tab key is a fixed prefix plus the tab's hashCode; designJsTabs looks lists
                // up with the same expression, so both must change together.
                tabs.put(a.a("") + tab.hashCode(), htmlcomponents);
                for (int j = 0; j < wfrcomponents.size(); j++) {
                    WFRComponent component = (WFRComponent) wfrcomponents.get(j);
                    if (isAllowedComponent(component) && isAllowedField(component)) {
                        HTMLElement element;
                        // Components of other forms and components the factory cannot render are
                        // skipped, so elements holds only this form's components.
                        if (component.getForm() == form && (element = HTMLElementFactory.getInstance(htmli, data, component, sys, rs, out)) != null) {
                            elemsByName.put(component.getName(), element);
                            elemsByCom.put(component, element);
                            element.setOffSetTop(top);
                            element.setOffSetLeft(left);
                            element.setParentForm(this);
                            element.setHttpServletRequest(request);
                            element.setHttpServletResponse(response);

                            elements.add(element);
                            htmlcomponents.add(element);
                            // Only editable kinds that are not read-only go into the editable
                            // list.
                            if (permit(element) && !element.isReadOnly()) {
                                edtelements.add(element);
                            }
                        }
                    }
                }
                // Each tab list, the editable list and the full list are sorted by the elements'
                // own ordering, so rendering follows it rather than definition order.
                Collections.sort(htmlcomponents);
            }
            Collections.sort(edtelements);
            Collections.sort(elements);
        } else {
            for (Iterator it = elements.iterator(); it.hasNext();) {
                HTMLElement element = (HTMLElement) it.next();
                element.setResultSet(rs);
            }
        }
    }

    public int getTabLeft() {
        return this.tabLeft;
    }

    /**
     * Always true, so the search tab in designJsTabs depends only on its other conditions.
     */
    private boolean canNavigate() {
        return true;
    }

    public HTMLElement getElementByName(String name) {
        return (HTMLElement) elemsByName.get(name);
    }

    /**
     * When the system's callOnClickOnFormEnter property is set, queues a script for combo boxes,
     * lookups and checkboxes that are not removed by security and have handlers for the processed
     * event; detail panels recurse into their inner form's elements. designOnload prints the
     * queued lines.
     */
    protected void addOnLoad(HTMLElement element) throws Exception {
        if (sys.getAdvancedProperties().callOnClickOnFormEnter) {
            if (element instanceof HTMLComboBox || element instanceof HTMLLookup || element instanceof HTMLCheckbox) {
                if (!element.securityPermissionRemoveInvisibleFields()) {
                    List events = new ArrayList();
                    element.processEvents(a.a(""), events);

                    if (events != null && !events.isEmpty()) {
                        String code = element.getComponent().getCodeStr();
                        onLoad.add(a.a("") + code + a.a("") + code + a.a(""));
                    }
                }
            } else if (element instanceof HTMLDetailPanel) {
                if (((HTMLDetailPanel) element).getCreationForm() != null) {
                    List elements = ((HTMLDetailPanel) element).getCreationForm().getElements();
                    for (int i = 0; i < elements.size(); i++)
                        addOnLoad((HTMLElement) elements.get(i));
                }
            }
        }
    }

    /**
     * Checks that the element's component belongs to this form; error, end, endDelete and
     * postUpdates only forward to elements passing this check.
     */
    private boolean own(Object obj) {
        return ((HTMLElement) obj).getComponent().getForm() == form;
    }

    /**
     * Writes the tab container script. tabTop becomes 3 when the navigation property matches, or
     * grows by 20 with tabs; the field is changed in place, so a second call on the same instance
     * adds another 20. Example: width 800, tabLeft 0, minimum area width 600 gives 795; height
     * 500, tabTop 62 and minimum area height 300 give 435.
     */
    protected void designJsTabs() throws Exception {
        createElements();
        // This local flag shadows the tabs map field, which is reached as this.tabs further down.
        boolean tabs = form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""));
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a("")))
            tabTop = 3;
        else if (tabs)
            tabTop += 20;

        out.println(a.a("") + (form.getWidth() - 174) + a.a(""));
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
        }
        out.println(a.a(""));
        out.print(a.a("") + form.getSystem().getCode() + a.a("") + form.getCode() + a.a(""));
        int wd = form.getComponentsMinAreaWidth();
        // The area is the larger of the components' minimum area and the form size minus tab
        // offsets and a fixed margin.
        if (form.getWidth() - tabLeft - 5 > wd)
            wd = form.getWidth() - tabLeft - 5;

        int ht = form.getComponentsMinAreaHeight();
        if (form.getHeight() - tabTop - 3 > ht)
            ht = form.getHeight() - tabTop - 3;

        out.println(tabLeft + a.a("") + tabTop + a.a("") + wd + a.a("") + ht + a.a("") + tabs + a.a(""));
        if (tabs) {
            out.print(a.a(""));
        }
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        }


        // A background image from design() takes precedence over the form color.
        if (image.length() > 0) {
            out.println(a.a(""));
        } else {
            if (form.getColor() != null) {
                out.println(a.a("") + form.getColor() + a.a(""));
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        boolean canNavigate = canNavigate();
        for (Iterator it = form.getSortedtabs().iterator(); it.hasNext();) {
            WFRTab tab = (WFRTab) it.next();
            // The search tab is written only when navigation is allowed, the form is not tabbed,
            // the find-tab property does not match, and the form has SQL to search.
            if (tab.isSearchTab()) {
                if (canNavigate && !tabs && !form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase(a.a(""))) {
                    if (form.getSQL().trim().length() > 0) {

                        out.print(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + form.getWidth() + a.a(""));
                        out.println(form.getHeight() + a.a(""));
                        String img = a.a("");
                        out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + a.a("") + img + a.a(""));
                        out.println(a.a(""));
                        if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase(""))
                            if (filter.size() == 0)
                                out.println(a.a(""));
                    }
                }
            } else {
                String name = Functions.translate(tab.getName(), form, sys.getApplicationResources());
                out.println(a.a("") + Functions.stringToJs(name) + a.a(""));

                // Relies on createElements having filled the map under the same key for every
                // sorted tab.
                List tabCompo = this.tabs.get(a.a("") + tab.hashCode());
                for (Iterator componentIt = tabCompo.iterator(); componentIt.hasNext();) {
                    HTMLElement element = (HTMLElement) componentIt.next();
                    element.designJsComponent();
                    addOnLoad(element);
                }
            }
        }
        out.println(a.a(""));
    }

    /**
     * Mode 0 is passed; innerHTML does not read it.
     */
    public void innerHTML(String mode) throws Exception {
        innerHTML(mode, 0);
    }

    /**
     * Merges the script list into a bundle unless that was already done (DEBUG merges every time)
     * and, outside DEBUG, appends the bundle path to items; remove only selects which bundle path
     * is added. In DEBUG, doMergeImports adds each individual script path to items instead.
     */
    public void mergeImports(String[] imports, List<String> items, boolean remove) {
        if (!merged || DEBUG) {
            doMergeImports(imports, items, remove);
        }
        if (!DEBUG) {
            if (remove) {
                items.add(JS.getPath(a.a("")));
            } else {
                items.add(JS.getPath(a.a("")));
            }
        }
    }

    /**
     * The system setting chooses between importing every script and importing only what this
     * form's elements need.
     */
    public void designImports(boolean flow, boolean i18n, boolean elements, boolean merge) {
        if (sys.importAllJSScripts()) {
            designImportFull(flow, i18n, elements, merge);
        } else {
            designImportLight(flow, i18n, elements, merge);
        }
    }

    public int getOffSetTop() {
        return top;
    }

    /**
     * Deletes without forced logging, with -1 as log id, the form itself as log target and inside
     * a transaction.
     */
    public void delete() throws Exception {
        delete(false, new Int(-1), null);
    }

    public static String getFormOpenCommand(WFRForm form, String params, int tries) {
        return getFormOpenCommand(form, params, tries, false);
    }

    public void designReportImports() {
        designImports(true, true, true, true);
    }

    /**
     * Writes each element's component script, and for each element not removed by security writes
     * a line starting with extraVars and the component code, then queues its onload script.
     */
    public void designJsComponents(String extraVars, boolean tabable) throws Exception {
        HTMLElement element;
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            element = elements.get(i);
            element.designJsComponent(tabable);
            if (!element.securityPermissionRemoveInvisibleFields()) {
                out.println(extraVars + a.a("") + element.getComponent().getCode() + a.a(""));
                addOnLoad(element);
            }
        }
    }

    /**
     * Same as the two-argument overload, but components are written without a tabable flag.
     */
    public void designJsComponents(String extraVars) throws Exception {
        HTMLElement element;
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            element = elements.get(i);
            element.designJsComponent();
            if (!element.securityPermissionRemoveInvisibleFields()) {
                out.println(extraVars + a.a("") + element.getComponent().getCode() + a.a(""));
                addOnLoad(element);
            }
        }
    }

    /**
     * Elements created later get the response from createElements, so only existing elements need
     * updating here.
     */
    public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).setHttpServletResponse(response);
        }
    }

    /**
     * Undoes a failed post: clears autoincrement values of an unsaved insert, rolls back a
     * transaction started by delete or postUpdates, cancels row updates after an update, and lets
     * this form's elements undo their own state. A failing rollback is ignored so that element
     * cleanup still runs.
     */
    public void error() throws Exception {
        if (isInIncludeMode()) {
            ((CachedResultSet) rs).setNullAutoincValues();
        }
        if (transactionStarted) {
            try {
                getConnection().rollbackTransaction();
            } catch (Exception e) {
            }
            if (type == 'A') {
                rs.cancelRowUpdates();
            }
        }
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                if (own(elements.get(i))) {
                    elements.get(i).error();
                }
            }
        }
    }

    public void addChild(HTMLForm child) {
        childs.add(child);
    }

    /**
     * Null until createElements runs; code that indexes it directly, such as designOnload and
     * designCss, needs an earlier createElements call.
     */
    protected List<HTMLElement> elements = null;
    protected List edtelements = null;
    protected List childs = new ArrayList();
    /**
     * Element lists per tab, keyed by a prefix plus the tab's hashCode.
     */
    protected Map<String, List<HTMLElement>> tabs = null;
    private List allowedComponents;
    protected Map elemsByCom = null;
    protected Map elemsByName = null;
    /**
     * Set only by the component-based create(); refreshPK uses it to tell a component-bound form
     * from a standalone one.
     */
    protected String comID;
    /**
     * Script lines queued by addOnLoad and written by designOnload.
     */
    protected List<String> onLoad = new ArrayList();

    public WFRForm getWFRForm() {
        return form;
    }

    protected HTMLFormSearch search = null;

    /**
     * Writes the form code and guid; in development access it also writes the description and the
     * measured load time.
     */
    public void addFormLoadInformations() {
        out.println(a.a("") + form.getCode() + a.a("") + form.getGuid() + a.a(""));
        if (htmli.getAccess() == AccessType.DEVELOPMENT) {
            out.println(
                    a.a("")
                    + Functions.stringToJs(form.getDescription())
                    + a.a("") + form.getCode() + a.a("") + form.getGuid() + a.a("")
                    + loadTime
                    + a.a(""));
        }
    }

    /**
     * Writes the page's onload handler. The mode request parameter defaults to 0; values 1, 2 and
     * 99 add a line each, any other number adds nothing, and a non-numeric value throws
     * NumberFormatException. Then come system actions (main system form only), the form's JS
     * actions, server rules, load time in development mode, collected errors, queued onload
     * scripts, and finally actions of rule type 1 with the type reset to default afterwards.
     */
    public void designOnload() throws Exception {

        out.println(a.a(""));

        String mode = request.getParameter(a.a(""));
        if (mode == null) mode = "0";
        switch(Integer.parseInt(mode)){
            case 1:
                out.println(a.a(""));
                break;
            case 2:
                out.println(a.a(""));
                break;
            case 99:
                // The loop body runs once because it ends with break.
                while (1 == 1) {
                    out.println(a.a(""));
                    break;
                }
        }

        // System-level actions are added only for the system's main form and only when the request
        // flag parses as true.
        if (getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter(a.a("")))) {
            HTMLAction sysAction = new HTMLAction(data, sys, sys, null, null);
            List systemActions = sysAction.getAction(a.a(""), WFRAvailableRuleType.JS);
            if (!systemActions.isEmpty()) {
                out.println(a.a(""));
                for (Iterator it = systemActions.iterator(); it.hasNext();) {
                    String actionItem = (String) it.next();
                    out.println("  " + actionItem + a.a(""));
                }
            }
        }
        List jsFormActions = action.getAction(a.a(""), WFRAvailableRuleType.JS);
        if (!jsFormActions.isEmpty()) {
            out.println(a.a(""));
            for (Iterator it = jsFormActions.iterator(); it.hasNext();) {
                String actionItem = (String) it.next();
                out.println("  " + actionItem + a.a(""));
            }
        }

        if (getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter(a.a("")))) {
            // Parses the system's main form code and throws if it is not numeric; the server rule
            // runs only when this form has that code.
            int sysMainForm = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
            if (getWFRForm().getCode() == sysMainForm) {
                htmli.executeRule(sys, a.a(""), new WFRFormData(), new InnerPrintWriter(out), request, response);
            }
        }

        executeRule(a.a(""));
        executeRule(a.a(""));

        if (htmli.isDevelopmentMode()) {
            out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) + a.a(""));
            out.println(a.a(""));
        }
        out.println(a.a(""));

        // Errors come from the form, each sub form and each element; elements must already be
        // built.
        List errors = new ArrayList();
        errors.addAll(form.getErrors());
        for (int i = 0; i < form.getSubForms().size(); i++)
            errors.addAll(form.getSubForms().get(i).getErrors());
        for (int i = 0; i < elements.size(); i++)
            errors.addAll(elements.get(i).getErrors());

        out.println(a.a(""));
        for (Iterator it = errors.iterator(); it.hasNext();) {
            Object error = it.next();
            if (error instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
            }
        }
        out.println(a.a(""));
        out.println(a.a(""));
        if (errors.size() > 0) {
            out.println(a.a(""));
        }
        for (Iterator it = onLoad.iterator(); it.hasNext();) {
            String item = (String) it.next();
            out.println("  " + item + a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        // The rule type is switched only for this lookup and reset right after, so later getAction
        // calls use the default type.
        action.setExecuteRuleType(1);
        List rules = action.getAction(a.a(""));
        if (!rules.isEmpty()) {
            out.println(a.a(""));
            for (Iterator it = rules.iterator(); it.hasNext();) {
                String ruleItem = (String) it.next();
                out.println("  " + ruleItem + a.a(""));
            }
        }
        action.setExecuteRuleTypeAsDefault();
        if (getWFRForm().isSystemMainForm() && Boolean.valueOf(request.getParameter(a.a("")))) {
            HTMLAction sysAction = new HTMLAction(data, sys, sys, null, null);
            sysAction.setExecuteRuleType(1);
            List systemRules = sysAction.getAction(a.a(""));
            if (!systemRules.isEmpty()) {
                out.println(a.a(""));
                for (Iterator it = systemRules.iterator(); it.hasNext();) {
                    String ruleItem = (String) it.next();
                    out.println("  " + ruleItem + a.a(""));
                }
            }
            sysAction.setExecuteRuleTypeAsDefault();
        }

        out.println(a.a(""));
    }

    /**
     * The component code is not used; every component gets the form-level permission.
     */
    private WFRAccessPermission getPerm(String componentCode) throws Exception {
        return getFormPermission();
    }

    /**
     * Root-manager-only and manager-only components are hidden from other users; with a type
     * whitelist set, only listed component types pass.
     */
    private boolean isAllowedComponent(WFRComponent component) {
        if (component.onlyRootManager() && !htmli.isRootManager())
            return false;
        if (component.onlyManager() && !htmli.isManager())
            return false;
        if (allowedComponents != null)
            return allowedComponents.contains(component.getType());
        return true;
    }

    /**
     * Uses the current filter's text as the open parameters.
     */
    public String getFormOpenCommand() {
        return getFormOpenCommand(form, filter.toString());
    }

    /**
     * Moves the result set first and then each element, returning what rs.next() returned.
     */
    public boolean next() throws Exception {
        boolean ret = rs.next();
        createElements();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((HTMLElement) it.next()).next();
        }
        return ret;
    }

    /**
     * Adds each script to a list; in DEBUG each path is printed directly when output is null or
     * added to output. Outside DEBUG the files are merged into one bundle under the configured
     * directory (direct picks the bundle name), the script hash is reloaded and the static merged
     * flag is set so later forms skip merging. A failure is printed and leaves merged false, so
     * the next call tries again.
     */
    public synchronized void doMergeImports(String[] scripts, List<String> output, boolean direct) {
        if (!merged || DEBUG) {
            List importList = new ArrayList();
            for (int i = 0; i < scripts.length; i++) {
                importList.add(scripts[i]);
                if (DEBUG) {
                    if (output == null) {
                        out.println(a.a("") + JS.getPath(a.a("") + scripts[i]) + a.a(""));
                    } else {
                        output.add(JS.getPath(a.a("") + scripts[i]));
                    }
                }
            }
            try {
                if (!DEBUG) {
                    String file = a.a("");
                    if (!direct) {
                        file = a.a("");
                    }
                    MergeFiles.merge(WFRConfig.dir() + a.a(""), importList, file);
                    JS.reloadHash(a.a("") + file);
                    merged = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static, so a merge done by one form instance is seen by all instances in the same JVM.
     */
    protected static boolean merged = false;

    /**
     * Always refreshes by full reload when a forced reload is needed.
     */
    public void cancelUpdates(boolean reload) throws Exception {
        cancelUpdates(reload, true);
    }

    /**
     * Also pushes the offset to existing elements; new ones get it in createElements.
     */
    public void setOffSetTop(int offsettop) {
        this.top = offsettop;
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).setOffSetTop(offsettop);
        }
    }

    /**
     * Delegates to create(), which reuses or reloads data according to the filter and reload
     * flags.
     */
    public HTMLForm(HTMLInterface inthtml, WFRSystem wfrSys, String formCode,
            WFRData wfrData, PrintWriter prWriter, Criteria criteria,
            boolean showMenu, boolean loadData, boolean reload, HttpServletRequest req) throws Exception {
        super();
        create(inthtml, wfrSys, formCode, wfrData, prWriter, criteria, showMenu, loadData, reload, req);
    }

    public int getOffSetLeft() {
        return left;
    }

    public int getTabTop() {
        return tabTop;
    }

    /**
     * Finishes a request cycle: after a post that asked for a reload it cancels with row refresh
     * and re-enters include mode if the post was an insert with include enabled, then lets this
     * form's elements finish, and writes the pending update last.
     */
    public void end() throws Exception {
        createElements();
        if (refreshData) {
            cancelUpdates(true);
            if (include) {
                include();
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i))) {
                elements.get(i).end();
            }
        }
        if (update) {
            rs.updateRow();
        }
    }
    /**
     * Read from configuration in each constructor path; when true, scripts are imported one by one
     * and merging is repeated on every call.
     */
    private boolean DEBUG = false;

    /**
     * Copies each filter value into the current row when there is data, so a new record starts
     * with the values it was filtered by. A key containing the separator is cut to the part after
     * its last occurrence, giving the bare column name.
     */
    public void applyFilters() throws Exception {
        String aux = "";
        if (data.hasData(rs)) {
            for (Iterator it = filter.getKeys(); it.hasNext();) {
                aux = (String) it.next();
                String key = aux;
                if (aux.indexOf(a.a("")) != -1) {
                    key = aux.substring(aux.lastIndexOf(a.a("")) + 1, aux.length());
                }
                rs.updateObject(key, filter.getItem(aux).value);
            }
        }
    }

    public String getURL() {
        return url;
    }

    public void setHTMLInterface(HTMLInterface inthtml) {
        this.htmli = inthtml;
    }

    /**
     * Builds form data from the current row and runs the named server rule; any exception is
     * formatted into the output and the response instead of being thrown.
     */
    public void executeRule(String action) throws Exception {
        try {
            WFRFormData formData = new WFRFormData((WFRResultSet) rs, request, form, data, out);
            formData.fill(getResultSet(), false, true);
            htmli.executeRule(form, action, formData, new InnerPrintWriter(out), request, response);
        } catch (Exception ex) {
            Functions.formatFinalException(ex, new InnerPrintWriter(out), response, resources, form, sys.getApplicationResources());
        }
    }

    public HTMLFormSearch getSearch() {
        return this.search;
    }

    /**
     * Also passes the request to the search helper and to existing elements.
     */
    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
        this.search.setRequest(request);
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).setHttpServletRequest(request);
        }
    }

    /**
     * Moves only for a positive row different from the current one, cancelling a pending insert
     * first. Positions past the end clamp to the last row and before the start to the first.
     * Example: with 10 rows, absolute(15) lands after the last row and is moved back to row 10.
     * Elements receive the requested row in every case.
     */
    public void absolute(int row) throws Exception {
        if ((row > 0) && (getRow() != row)) {
            if (data.isInInsert(rs))
                cancelUpdates();
            rs.beforeFirst();
            rs.absolute(row);
            if (rs.isAfterLast())
                rs.last();
            if (rs.isBeforeFirst())
                rs.first();
        }
        createElements();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((HTMLElement) it.next()).absolute(row);
        }
    }

    /**
     * This constructor does not take a filter: it reads the stored form filter and link from
     * WFRData, and turns on filter mode when either is non-empty. search and action are created
     * even when no data is loaded.
     */
    public HTMLForm(HTMLInterface inthtml, WFRSystem wfrSys, String formCode, WFRData wfrData, PrintWriter prWriter, boolean showMenu, boolean loadData, HttpServletRequest req) throws Exception {
        super();
        DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        htmli = inthtml;
        id = formCode;
        sys = wfrSys;
        data = wfrData;
        out = prWriter;
        this.showMenu = showMenu;
        developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        resources = Resources.getInstance(req);
        top = 0;
        left = 0;
        form = wfrSys.getForm(formCode, wfrData.connection());
        verifySecurity();
        defineInvisibleFields(req);
        rs = null;
        if (loadData) {
            rs = wfrData.getFormResultSet(formCode, req);
        }
        // Flags are derived from the state of the stored result set, so a form reopened mid-insert
        // or mid-edit resumes that state.
        includeMode = wfrData.isInInsert(rs);
        editMode = wfrData.isInEdit(rs);
        wasIncludeMode = includeMode;
        wasEditMode = editMode;
        filter = wfrData.getFormFilter(String.valueOf(form.getCode()));
        Criteria link = wfrData.getFormLink(String.valueOf(form.getCode()));
        if (filter.size() > 0 || link.size() > 0) {
            filterMode = true;
        }
        search = new HTMLFormSearch(this, rs, wfrSys, formCode, wfrData, prWriter, req);
        action = new HTMLAction(wfrData, wfrSys, form, rs, null);
        if (includeMode || !editable())
            browseMode = false;
        loadTime = System.currentTimeMillis() - tini;
    }

    /**
     * Writes the navigation bar setup: system and form codes, access flags, then each button as 1
     * (shown) or -1 (hidden). Include, alter and delete also need the user's form permission
     * unless access is PERMISSION, which shows them regardless.
     */
    protected void designJsNavigation() throws Exception {
        out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
        out.println(a.a("") + (access == AccessType.DEVELOPMENT) + a.a(""));
        out.println(a.a("") + sys.isEditable() + a.a(""));

        out.println(a.a("") + (form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("")) + a.a(""));
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))){
            out.println(a.a(""));
            out.println(a.a(""));
        }
        out.println(a.a(""));
        out.print(a.a(""));
        out.print(((getFormPermission().getInclude() && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(a.a(""));
        out.print(((!getFormPermission().getReadOnly() && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGFirst() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGPrevious() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGNext() ? 1 : -1);
        out.print(a.a(""));
        out.print((form.getIMGLast() && !form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) ? 1 : -1);
        out.print(a.a(""));
        out.print(((getFormPermission().getDelete() && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGUpdate() ? 1 : -1);
        out.print(a.a(""));
        out.print(htmli.isManager() ? 1 : -1);
        out.print(a.a(""));
        // This button slot is always shown.
        out.print(1);
        out.print(a.a(""));
        out.print((form.getIMGPrint() && form.getReportCode() > 0) ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGHelp() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGExit() ? 1 : -1);
        out.println(a.a(""));
        // Report id and name are written only when the report code is positive and the report is
        // found.
        if (form.getReportCode() > 0) {
            WFRReport report = sys.getReport(String.valueOf(form.getReportCode()), data.connection());
            if (report != null) {
                out.println(a.a("") + report.getID() + a.a(""));
                out.println(a.a("") + report.getName() + a.a(""));
            }
        }
        out.print(a.a(""));
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGCancel() ? 1 : -1);
        out.println(a.a(""));
        out.print(a.a(""));
        out.print(form.getIMGSave() ? 1 : -1);
        out.print(a.a(""));
        out.print(form.getIMGCancel() ? 1 : -1);
        out.println(a.a(""));
    }

    public void writeDigitalToStream(String paramName, String codeField, byte[] buffer, String digital, boolean fileParam) throws Exception {
        data.writeDigitalToStream(paramName, codeField, buffer, digital, fileParam, this.form, this.rs);
    }

    public boolean isInBrowseMode() {
        return browseMode;
    }

    /**
     * Set by delete and postUpdates when they open a transaction; error() reads it to decide on
     * rollback.
     */
    private boolean transactionStarted;

    public void afterInsertClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    public void previous() throws Exception {
        rs.previous();
        createElements();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((HTMLElement) it.next()).previous();
        }
    }

    /**
     * Returns -1 when the form has no result set.
     */
    public int getRow() throws Exception {
        int row = -1;
        if (rs != null)
            row = rs.getRow();
        return row;
    }

    public void designImports() {
        designImports(true, true, true, false);
    }

    /**
     * Editable means not read-only and one of the input element kinds, including detail panels.
     */
    private boolean permit(HTMLElement element) throws Exception {
        if (!element.isReadOnly() && (element instanceof HTMLEdit || element instanceof HTMLComboBox || element instanceof HTMLLookup || element instanceof HTMLCheckbox || element instanceof HTMLMemo || element instanceof HTMLRadioGroup || element instanceof HTMLDetailPanel)) {
            return true;
        }
        return false;
    }

    /**
     * Writes script tags for the flow script, the rule scripts (only when i18n is true and the
     * form has a rule JS file), the i18n file when its path is non-empty, and, with elements, the
     * bundle from mergeImports().
     */
    public void designImportFull(boolean flow, boolean i18n, boolean elements, boolean merge) {
        String i18nPath;
        if (flow) {
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
        }
        if (i18n && form.getRuleJSManager() != null && form.getRuleJSManager().hasJsFile()) {
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
            out.println(a.a("") + form.getRuleJSManager().getJsName() + a.a(""));
        }
        i18nPath = resources.getI18NFilePath();
        if (i18nPath.length() > 0) {
            out.println(a.a("") + i18nPath + a.a(""));
        }
        if (elements) {
            mergeImports();
        }
    }

    public void beforeUpdateClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Builds the client call that opens a form window: presentation, scroll bar, centering,
     * maximize and modal flags come from form properties with defaults, and params are added only
     * when non-empty. The height drops by 42 when the navigation property matches and by 20 with
     * tabs. Example: height 500 with both gives 438. With bridge true the surrounding wrapper text
     * is left out, and the call ends with system and form codes joined as one identifier.
     */
    public static String getFormOpenCommand(WFRForm form, String params, int tries, boolean bridge) {
        String EXT = "";
        boolean formato_web = !form.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase(EXT);
        // Scroll bar and maximize default to the opposite of the web-format flag and are
        // overridden only when their properties are set.
        boolean barra_rolagem = !formato_web;

        boolean modal = false;
        if (form.getProperty(ComponentProperty.MODAL).length() > 0) {
            modal = (form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase(""));
        }
        if (form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
            barra_rolagem = (form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase(""));
        }
        boolean centro = true;
        if (form.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) {
            centro = form.getProperty(ComponentProperty.CENTRALIZADO).equalsIgnoreCase("");
        }
        boolean max = !formato_web;
        if (form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) {
            max = form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).equalsIgnoreCase("");
        }
        int altura_form = form.getHeight();
        if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))){
            altura_form -= 42;
        }if (form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""))) {
            altura_form -= 20;
        }

        WFRSystem sys = form.getSystem();
        StringBuffer buff = new StringBuffer();
        if (!bridge)
            buff.append(a.a(""));
        buff.append(a.a("") + sys.getCode() + a.a(""));
        buff.append(a.a("") + form.getCodeStr() + a.a(""));
        buff.append(a.a("") + form.getWidth() + a.a(""));
        buff.append(a.a("") + altura_form + a.a(""));
        buff.append(a.a("") + centro + a.a(""));
        buff.append(a.a("") + form.getX() + a.a(""));
        buff.append(a.a("") + form.getY() + a.a(""));
        buff.append(a.a(""));
        buff.append(a.a("") + !formato_web + a.a(""));
        buff.append(a.a(""));
        buff.append(a.a("") + !formato_web + a.a(""));
        buff.append(a.a("") + barra_rolagem + a.a(""));
        buff.append(a.a("") + max + a.a(""));
        buff.append(a.a("") + !formato_web + a.a(""));
        buff.append(a.a("") + tries + a.a(""));
        buff.append(a.a("") + modal + a.a(""));
        if ((params != null) && (params.length() > 0))
            buff.append(a.a("") + Functions.stringToJs(params) + a.a(""));
        buff.append(a.a("") + sys.getCode() + form.getCode() + a.a(""));
        if (!bridge)
            buff.append(a.a(""));
        return buff.toString();
    }

    /**
     * Only makes sure the elements exist; it writes nothing.
     */
    public void designTabComponents() throws Exception {
        createElements();

    }

    public void include() throws Exception {
        include(true);
    }

    /**
     * Looks up the access user's permission for this form in the system's access manager.
     */
    private WFRAccessPermission getFormPermission() throws Exception {
        return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
    }

    public void setOffSetLeft(int offsetleft) {
        this.left = offsetleft;
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).setOffSetLeft(offsetleft);
        }
    }

    /**
     * Resolves the form's own database connection from the data's default connection.
     */
    public DBConnection getConnection() throws Exception {
        return form.getConnection(data.connection());
    }

    public void setBrowseMode(boolean mode) {
        this.browseMode = mode;
    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
    }

    public boolean isFilterMode() {
        return filterMode;
    }

    public List<HTMLElement> getElements() {
        return elements;
    }

    /**
     * Controls whether design() writes the navigation bar, tabs and navigation flags.
     */
    protected boolean showMenu;

    /**
     * Stores the set in WFRData under the form code so later requests find it, and rebinds
     * existing elements.
     */
    public void setResultSet(ResultSet resultSet) throws Exception {
        rs = resultSet;
        data.setFormResultSet(String.valueOf(form.getCode()), resultSet);
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).setResultSet(resultSet);
        }
    }

    public void beforeInsertClientMethod() throws Exception {
        out.println(a.a(""));
        designExecuteRule("");
        out.println(a.a(""));
    }

    /**
     * Writes first, previous, next and last availability computed by WFRNavigation, plus data and
     * filter flags.
     */
    public void printNavigation() throws Exception {
        WFRNavigation navigation = new WFRNavigation(rs, data);
        out.println(a.a("") + navigation.hasFirst() + a.a(""));
        out.println(a.a("") + navigation.hasPrev() + a.a(""));
        out.println(a.a("") + navigation.hasNext() + a.a(""));
        out.println(a.a("") + navigation.hasLast() + a.a(""));
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        out.println(a.a("") + data.hasData(rs)
                + a.a(""));
        out.println(a.a("") + filterMode + a.a(""));
    }

    /**
     * Must be set before createElements, since the whitelist is only applied while elements are
     * built.
     */
    public void setAllowedComponets(List list) {
        this.allowedComponents = list;
    }

    /**
     * Like setAllowedComponets, affects only elements built after the call.
     */
    public void setAllowedField(List list) {
        this.allowedFields = list;
    }

    /**
     * Builds a form bound to a component's own result set. When search is false, the stored set is
     * reused only if the filter stored under form code plus separator plus component code equals
     * the new filter; otherwise the form SQL, with system parameters parsed, is searched again and
     * both filter and set are stored. When search is true the stored set is used as it is.
     */
    public void create(HTMLInterface inthtml, WFRSystem wfrSys, String formCode, String wfrComCode, WFRData wfrData, final PrintWriter prWriter, Criteria filter, boolean search, HttpServletRequest req) throws Exception {
        DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        comID = wfrComCode;
        htmli = inthtml;
        id = formCode;
        sys = wfrSys;
        data = wfrData;
        out = prWriter;
        developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        resources = Resources.getInstance(req);
        top = 0;
        left = 0;
        filterMode = true;
        if (filter == null) {
            filter = Criteria.BLANK_CRITERIA;
        }
        this.filter = filter;
        form = wfrSys.getForm(formCode, wfrData.connection());
        verifySecurity();
        rs = wfrData.getObjectResultSet(wfrComCode);
        if (!search) {
            Criteria lastfilter = null;
            boolean reload = true;
            if (rs != null) {
                if (rs != null) {
                    lastfilter = wfrData.getFormFilter(formCode + a.a("") + wfrComCode);
                    if (lastfilter.equals(filter))
                        reload = false;
                }
            }
            if (reload) {
                String sqlSystemParse = wfrData.parseSystemParams(form.getSQL());
                rs = wfrData.search(null, sqlSystemParse, filter, filter.getJoinType(), false, form.getConnection(wfrData.connection()), req);
                wfrData.setFormFilter(formCode + a.a("") + wfrComCode, filter);
                wfrData.setObjectResultSet(wfrComCode, rs);
            } else {
                rs = wfrData.getObjectResultSet(wfrComCode);
            }
        }

        // Steps back from after the last row so the form shows a record; any exception, including
        // one from a missing result set, is ignored.
        try {
            if (rs.isAfterLast())
                rs.previous();
        } catch (Exception e) {
        }
        this.search = new HTMLFormSearch(this, rs, wfrSys, formCode, wfrData, prWriter, req);
        action = new HTMLAction(wfrData, wfrSys, form, rs, null);
        includeMode = wfrData.isInInsert(rs);
        if (includeMode || !editable())
            browseMode = false;
        loadTime = System.currentTimeMillis() - tini;
    }

    /**
     * Deletes the current record: elements are deleted in reverse order, then, when there is data
     * in browse or edit mode, a caption-and-value text of every field-bound element is built and
     * the row is deleted through WFRData. A logable form forces logging with action 'E', and the
     * new log id is written back into id. Any failure rolls back and rethrows; success commits and
     * rebuilds the elements from scratch.
     */
    public void delete(boolean enable, Int id, WFRForm logform, boolean enableTransaction) throws Exception {
        verifySecurity();
        WFRFormData formdata = null;
        transactionStarted = false;
        if (enableTransaction) {
            getConnection().startTransaction();
            transactionStarted = true;
        }
        try {
            if (logform == null) {
                logform = form;
            }
            if (form.getLogable()) {
                enable = true;
            }
            createElements();
            // Elements are deleted from last to first.
            for (int i = elements.size() - 1; i >= 0; i--) {
                HTMLElement element = elements.get(i);
                element.delete(enable, id, logform);
            }
            StringBuffer old = null;
            ResultSetProperties property = data.getResultSetProperties(rs);
            if (data.hasData(rs) && (property.getMode() == BROWSE_MODE || property.getMode() == EDIT_MODE)) {
                HTMLElement element;
                old = new StringBuffer();
                for (int i = 0; i < elements.size(); i++) {
                    element = elements.get(i);
                    if (element.getField().length() > 0) {
                        if (old.length() > 0) {
                            old.append("\n");
                        }
                        // Each log line holds the caption and the value shortened by limitLog, one
                        // line per field.
                        old.append(element.getCaption() + a.a("") + limitLog(element.getShowValue()) + a.a(""));
                    }
                }
                formdata = data.doDelete(form, (WFRResultSet) rs, request, out, false, developmentMode);
            }

            if ((old != null) && (form.getLogable() || enable)) {

                id.setValue(sys.getAccess().doLog(data.connection(), logform, new Date(), 'E', htmli.getUser(), rs, old, id.getValue()));
            }
            if (formdata != null) {
                // The post-delete rule runs only when doDelete actually ran.
                formdata.executeRule("");
            }
        } catch (Exception ex) {
            try {
                if (transactionStarted) {
                    getConnection().rollbackTransaction();
                }
            } catch (Exception exc) {
                logger.error(exc);
            }
            logger.error(htmli.getUser(), sys.getCode(), ex);
            throw ex;
        }
        if (transactionStarted) {
            getConnection().commitTransaction();
        }
        // Clearing elements forces createElements to build new elements for the record now
        // current.
        this.elements = null;
        createElements();
    }

    /**
     * Moves the result set to its first row and then each element.
     */
    public void first() throws Exception {
        rs.first();
        createElements();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((HTMLElement) it.next()).first();
        }
    }

    private void designFlashInteraction() {
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    /**
     * Moves the result set to its last row and then each element.
     */
    public void last() throws Exception {
        rs.last();
        createElements();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ((HTMLElement) it.next()).last();
        }
    }

    public void writeFileToStream(String paramName, File file) throws Exception {
        data.writeFileToStream(paramName, file, this.form, this.rs);
    }

    /**
     * Writes the controller setup with the system and form codes.
     */
    protected void designJsMakerController() throws Exception {
        out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
    }

    /**
     * Physically removes the row only when there is data, the mode is browse and no insert is
     * pending; this form's elements then complete their own delete.
     */
    public void endDelete() throws Exception {
        ResultSetProperties property = data.getResultSetProperties(rs);
        if (data.hasData(rs) && property.getMode() == BROWSE_MODE && !data.isInInsert(rs))
            rs.deleteRow();
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            if (own(elements.get(i))) {
                elements.get(i).endDelete();
            }
        }
    }

    /**
     * Searches the elements, descending into detail panels' inner forms, for a memo whose rich
     * text property is 1 or 2. A non-numeric property throws NumberFormatException; an empty one
     * counts as plain text.
     */
    public boolean findRichText(List<HTMLElement> elements) throws Exception {
        for (Iterator it = elements.iterator(); it.hasNext();) {
            HTMLElement element = (HTMLElement) it.next();
            if (element instanceof HTMLDetailPanel) {
                HTMLDetailPanel detailPanel = HTMLDetailPanel.class.cast(element);
                detailPanel.getCreationForm().createElements();
                List detailElements = detailPanel.getCreationForm().getElements();
                if (findRichText(detailElements)) {
                    return true;
                }
            } else if (element instanceof HTMLMemo) {
                HTMLMemo richText = HTMLMemo.class.cast(element);
                String property = richText.getComponent().getProperty(ComponentProperty.TEXTO_RICO);
                String type = property.trim();
                if ((type.length() > 0)) {
                    int typeInt = Integer.parseInt(type);
                    if (typeInt == 1 || typeInt == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reloads the form's whole data set and rebinds it through setResultSet.
     */
    public void refreshAll() throws Exception {
        setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
    }

    public boolean isInEditMode() {
        return editMode;
    }

    public HTMLForm(HTMLInterface interfaceHTML, WFRSystem wfrSystem, String code, String wfrcom_code, WFRData wfrData, PrintWriter printWriter, Criteria filter, boolean reusepreviousform, HttpServletRequest req) throws Exception {
        super();
        create(interfaceHTML, wfrSystem, code, wfrcom_code, wfrData, printWriter, filter, reusepreviousform, req);
    }

    /**
     * Casts, so callers get a CachedResultSet view of the same set.
     */
    public CachedResultSet getResultSet() {
        return (CachedResultSet) rs;
    }

    /**
     * Throws the same access-denied error when a manager-only form is opened by a non-manager, a
     * root-only form by a non-root manager, or the user's permission is not visible or not
     * enabled. Constructors, include, edit, postUpdates and delete all call it first.
     */
    private void verifySecurity() throws Exception {
        if (form.onlyManager() && !htmli.isManager())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        if (form.onlyRootManager() && !htmli.isRootManager())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
        if (!getFormPermission().getVisible() || !getFormPermission().getEnabled())
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
    }

    /**
     * Same as the other overloads, but writes no extra variable line per element.
     */
    public void designJsComponents() throws Exception {
        HTMLElement element;
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            element = elements.get(i);
            element.designJsComponent();
            if (!element.securityPermissionRemoveInvisibleFields()) {
                addOnLoad(element);
            }
        }

    }

    /**
     * When the current row can no longer be found, a notice is written if there was data and the
     * whole set is reloaded.
     */
    public void refreshRow() throws Exception {
        if (!((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request)) {
            if (data.hasData(rs))
                out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM)) + a.a(""));
            setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
        }
    }


    /**
     * Posts the pending insert or update and returns 2 for insert or 1 for update. The refresh
     * mode is set to 1 so a later cancelUpdates refreshes the row. A log text is built (changed
     * fields as old and new value for updates, every field-bound value for inserts) and written
     * when the form is logable or enableLog is set, with the id passed to each element's post.
     * After-post rules run, cached sets write the row, failures go through error() and are
     * rethrown, and a started transaction commits.
     */
    public int postUpdates(boolean enable, boolean enableLog, int idl, WFRForm logelement, boolean tran, boolean willReloadAllRegisters) throws Exception {
        verifySecurity();
        int ret = 0;
        include = false;
        inserted = false;
        refreshData = willReloadAllRegisters;
        if (logelement == null) {
            logelement = form;
        }
        type = ' ';
        transactionStarted = false;
        if (tran) {
            getConnection().startTransaction();
            transactionStarted = true;
        }
        ResultSetProperties property = data.getResultSetProperties(rs);
        property.setRefreshMode(1);
        WFRFormData formData = null;
        try {
            if (data.isInInsert(rs)) {
                type = 'I';
                include = enable;
                formData = data.doInclude(form, (WFRResultSet) rs, request, out, developmentMode);
                inserted = true;
                ret = 2;
            } else {
                type = 'A';
                ret = 1;
                formData = data.doUpdate(form, (WFRResultSet) rs, request, out, developmentMode);
                update = true;
            }
            includeMode = false;
            createElements();
            StringBuffer old = new StringBuffer();
            int item = 0;
            while (item < this.elements.size()) {
                HTMLElement element = this.elements.get(item);
                // Example update log line: caption Name, old value Ann, new value Anna; unchanged
                // elements add nothing.
                if (type == 'A') {
                    if (element.changed()) {
                        if (old.length() > 0)
                            old.append("\n");
                        old.append(element.getCaption() + a.a("") + limitLog(element.getOldShowValue()) + a.a("") + limitLog(element.getShowValue()));
                    }
                } else if (type == 'I') {
                    if (element.getField().length() > 0) {
                        if (old.length() > 0) {
                            old.append("\n");
                        }
                        old.append(element.getCaption() + a.a("") + limitLog(element.getShowValue()));
                    }
                }
                item++;
            }
            boolean logged = false;
            int log_ret = idl;
            if (form.getLogable() || enableLog) {
                // An update with no changed column writes no log entry, yet logged is still true
                // for the elements.
                if (type == 'I' || ((WFRResultSet) rs).changed()) {
                    log_ret = sys.getAccess().doLog(data.connection(), logelement, new Date(), type, htmli.getUser(), rs, old, log_ret);
                }
                logged = true;
            }
            int i = 0;
            while (i < this.elements.size()) {
                if (own(this.elements.get(i)))
                    this.elements.get(i).post(enable, logged, log_ret, logelement);
                i++;
            }

            if (type == 'I')
                formData.executeRule("");
            else if (type == 'A')
                formData.executeRule("");

            // Cached sets keep the change locally, so the row is written into the cache here.
            if (((CachedResultSet) rs).isCached())
                rs.updateRow();
        } catch (Exception ex) {
            error();
            logger.error(htmli.getUser(), sys.getCode(), ex);
            throw ex;
        }
        if (transactionStarted) {
            getConnection().commitTransaction();
        }
        return ret;
    }

    /**
     * Builds elements if needed and returns the element wrapping the given component, or null when
     * it was filtered out.
     */
    public HTMLElement getElementByCom(WFRComponent element) throws Exception {
        createElements();
        return (HTMLElement) elemsByCom.get(element);
    }

    /**
     * Collects each element class's simple name once, descending first into editable grids and
     * into detail panels, whose inner forms are initialised and built on the way. Example: an edit
     * followed by a detail panel holding a memo yields HTMLEdit, HTMLMemo, HTMLDetailPanel,
     * because a container's own name is added after its children.
     */
    private void setComponentDependences(List<HTMLElement> elements, List<String> complist) throws Exception {
        if (elements != null) {
            HTMLElement element;
            for (Iterator it = elements.iterator(); it.hasNext();) {
                element = (HTMLElement) it.next();

                if (element instanceof HTMLGrid) {
                    HTMLGrid grid = HTMLGrid.class.cast(element);

                    if (grid.isEditable()) {
                        grid.getCreationForm().createElements();
                        setComponentDependences(grid.getCreationForm().getElements(), complist);
                    }
                } else if (element instanceof HTMLDetailPanel) {
                    HTMLDetailPanel detail = HTMLDetailPanel.class.cast(element);
                    detail.init();
                    detail.getCreationForm().createElements();
                    setComponentDependences(detail.getCreationForm().getElements(), complist);
                }
                String name = element.getClass().getSimpleName();
                if (!complist.contains(name))
                    complist.add(name);
            }
        }
    }

    /**
     * Joins the current row's primary key values with a separator, returning an empty string when
     * there is no data or an insert is pending. Null or unreadable values become empty. Example:
     * keys A and B with values 5 and null give 5, the separator, then nothing.
     */
    private String primaryKeys() throws Exception {
        List primarykeys = form.getPrimaryKeys();
        String ret = "";
        if (data.hasData(rs) && !data.isInInsert(rs)) {
            for (int i = 0; i < primarykeys.size(); i++) {
                if (ret.length() > 0) {
                    ret += a.a("");
                }
                String aux = "";
                try {
                    if (rs.getString(primarykeys.get(i).toString()) != null) {
                        aux = rs.getString(primarykeys.get(i).toString());
                    }
                } catch (Exception e) {
                }
                ret += aux;
            }
        }
        return ret;
    }

    public boolean isInIncludeMode() {
        return includeMode;
    }

    /**
     * Null until createElements has run.
     */
    public List getEditableElements() {
        return this.edtelements;
    }

    public void setAccess(AccessType access) throws Exception {
        this.access = access;
    }

    /**
     * Checks permission, switches form and result set to edit mode, then puts every element into
     * edit mode.
     */
    public void edit() throws Exception {
        verifySecurity();
        editMode = true;
        browseMode = false;
        ResultSetProperties property = data.getResultSetProperties(rs);
        if (property != null)
            property.setMode(EDIT_MODE);
        createElements();
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).edit();
        }
    }

    /**
     * Passes -1 as the tries count.
     */
    public static String getFormOpenCommand(WFRForm form, String params) {
        return getFormOpenCommand(form, params, -1);
    }

    /**
     * Merges the full script list with direct set and no output list, so in DEBUG each script tag
     * is printed straight to the page.
     */
    public synchronized void doMergeImports() {
        String[] scripts = new String[]{
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a(""),
            a.a("")
        };
        doMergeImports(scripts, null, true);
    }

    /**
     * No row refresh in mode 0, and a full reload when one is forced.
     */
    public void cancelUpdates() throws Exception {
        cancelUpdates(false);
    }

    /**
     * Always inside a transaction.
     */
    public void delete(boolean enable, Int id, WFRForm logForm) throws Exception {
        delete(enable, id, logForm, true);
    }

    /**
     * Writes the skin stylesheet, plus an extra stylesheet when the system imports all scripts or
     * any top-level element is a grid; elements must already be built.
     */
    public void designCss() {
        out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
        boolean grid = sys.importAllJSScripts();
        if (!grid) {
            for (Iterator it = elements.iterator(); it.hasNext();) {
                HTMLElement element = (HTMLElement) it.next();
                if (element instanceof HTMLGrid) {
                    grid = true;
                    break;
                }
            }
        }
        if (grid)
            out.println(a.a(""));
    }

    /**
     * Main initialiser. A null filter becomes BLANK_CRITERIA. With loadData, the stored result set
     * is reused only when reload is false and the stored filter equals the new one; otherwise the
     * form is queried with the filter. search and action are created only when data is loaded.
     * Mode flags then come from the result set's insert and edit state.
     */
    public void create(HTMLInterface inthtml, WFRSystem wfrSys, String formCode, WFRData wfrData, PrintWriter prWriter, Criteria filter, boolean showMenu, boolean loadData, boolean reload, HttpServletRequest req) throws Exception {
        DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
        htmli = inthtml;
        id = formCode;
        sys = wfrSys;
        this.data = wfrData;
        out = prWriter;
        this.showMenu = showMenu;
        developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
        resources = Resources.getInstance(req);
        top = 0;
        left = 0;

        filterMode = true;
        if (filter == null) {
            filter = Criteria.BLANK_CRITERIA;
        }
        this.filter = filter;
        form = wfrSys.getForm(formCode, wfrData.connection());
        verifySecurity();
        defineInvisibleFields(req);
        rs = null;
        if (loadData) {
            if (!reload) {
                if (wfrData.getFormFilter(form.getCodeStr()).equals(filter)) {
                    rs = wfrData.getFormResultSet(form.getCodeStr(), req);
                } else {
                    rs = wfrData.getFormResultSet(form, filter, req);
                }
            } else {
                rs = wfrData.getFormResultSet(form, filter, req);
            }
            // Steps back from after the last row; failures are ignored.
            try {
                if (rs.isAfterLast())
                    rs.previous();
            } catch (Exception e) {
            }
            search = new HTMLFormSearch(this, rs, wfrSys, formCode, wfrData, prWriter, req);
            action = new HTMLAction(wfrData, wfrSys, form, rs, null);
        }
        includeMode = wfrData.isInInsert(rs);
        editMode = wfrData.isInEdit(rs);
        wasIncludeMode = includeMode;
        wasEditMode = editMode;
        if (includeMode || !editable())
            browseMode = false;
        loadTime = System.currentTimeMillis() - tini;
    }

    private long loadTime = 0L;

    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Re-renders every element's contents for a partial update: each element is rebound to the
     * current request, response and result set and written through its own writer, with
     * per-component timing in development mode. Then it writes mode-dependent script chosen by
     * str, edit and insert flags, runs a server rule, writes navigation flags, row, primary keys
     * and errors, and finally the elapsed time.
     */
    public void innerHTML(String str, int mode) throws Exception {
        long ti = System.currentTimeMillis();
        createElements();
        List elements = getElements();
        WFRPrintWriter writer;
        List errors = new ArrayList();
        out.println(a.a("") + data.hasData(rs) + a.a(""));
        for (int i = 0; i < elements.size(); i++) {
            long ti_comp = System.currentTimeMillis();
            HTMLElement element = (HTMLElement) elements.get(i);

            // Rebinding is needed because a form instance can outlive the request that created it.
            element.setHttpServletRequest(request);
            element.setHttpServletResponse(response);
            element.setResultSet(rs);
            writer = new WFRPrintWriter(out);
            element.innerHTML(writer, str);

            if (developmentMode) {
                out.println(a.a("") + element.getComponent().getCode() + a.a("") + (System.currentTimeMillis() - ti_comp));
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            errors.addAll(((HTMLElement) elements.get(i)).getErrors());
        }
        out.println(a.a(""));
        // The was* snapshots tell the client which mode the form had when it was built.
        if (str.equalsIgnoreCase(a.a("")) || str.equalsIgnoreCase(a.a(""))) {
            if (wasEditMode)
                out.println(a.a(""));
            if (wasIncludeMode)
                out.println(a.a(""));
        }
        if (str.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        }
        if (str.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
        } else if (str.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        } else if (str.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
        } else if (str.equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
        } else if (str.equalsIgnoreCase(a.a("")) && includeMode) {
            out.println(a.a(""));
        }
        out.println(a.a("") + data.isInEdit(rs) + a.a(""));
        out.println(a.a("") + data.isInInsert(rs) + a.a(""));
        out.println(a.a(""));
        executeRule(a.a(""));
        printNavigation();
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a("") + Functions.stringToJs(primaryKeys()) + a.a(""));
        for (Iterator it = errors.iterator(); it.hasNext();) {
            Object error = it.next();
            if (error instanceof HTMLError) {
                out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources));
            } else {
                out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
            }
        }
        out.println(a.a(""));
        out.println(a.a("") + (System.currentTimeMillis() - ti));
    }

    /**
     * Sets refresh mode 0 so a later cancelUpdates discards image and column changes instead of
     * refreshing from the database, then notifies every element.
     */
    public void startModify() throws Exception {
        ResultSetProperties property = data.getResultSetProperties(rs);
        property.setRefreshMode(0);
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).startModify();
        }
    }

    /**
     * Wraps the filter text in a Criteria before delegating.
     */
    public HTMLForm(HTMLInterface interfaceHTML, WFRSystem wfrSystem, String code, WFRData wfrData, PrintWriter printWriter, String filter, boolean showMenu, boolean loadData,
            boolean reload, HttpServletRequest req) throws Exception {
        super();
        create(interfaceHTML, wfrSystem, code, wfrData, printWriter, new Criteria(filter), showMenu, loadData, reload, req);
    }

    public void setTabLeft(int tabLeft) {
        this.tabLeft = tabLeft;
    }

    public HTMLInterface getHTMLInterface() {
        return htmli;
    }

    /**
     * PERMISSION access always shows the item; otherwise the form permission must be visible,
     * enabled and not read-only.
     */
    public boolean getShowPerm(String name) throws Exception {
        if (htmli.getAccess() != AccessType.PERMISSION) {
            WFRAccessPermission perm = getPerm(name);
            return perm.getVisible() && !perm.getReadOnly() && perm.getEnabled();
        }
        return true;
    }

    /**
     * Writes one client call per action of the given event whose code is EXECUTE_RULE and whose
     * rule is a JS rule, decided by an explicit parameter when present or else by the rule
     * manager. Arguments listed one per line are checked in order against the literal,
     * non-database-bound and field patterns; the first match wins, so an argument matching both of
     * the last two is resolved by component name. A component not found adds a placeholder, and an
     * argument matching no pattern adds nothing but its separator.
     */
    public void designExecuteRule(String action, final String varAction, String block) throws Exception {
        List actions = form.getActions(action);
        if (actions != null) {
            for (Iterator it = actions.iterator(); it.hasNext();) {
                WFRAction actionaux = (WFRAction) it.next();
                // action code 12 executes a rule
                if (actionaux.getCode() == ActionType.EXECUTE_RULE.getCode()) {
                    String regra = actionaux.getParam(a.a(""));
                    boolean jsRule = true;
                    String js = actionaux.getParam(a.a(""));
                    if (js != null && js.length() > 0) {
                        jsRule = js.equals("");
                    } else {
                        jsRule = form.getRuleJSManager().isJSRule(regra);
                    }

                    if (!jsRule) {
                        continue;
                    }
                    // The argument list is split on newlines.
                    List arguments = Functions.stringToList(actionaux.getParam(a.a("")), "\n", a.a(""));
                    StringBuilder realArgs = new StringBuilder();
                    Iterator argum = arguments.iterator();
                    realArgs.append("");
                    while (argum.hasNext()) {
                        Matcher ltr, fld, nonDBaware;
                        String key = (String) argum.next();

                        if ((ltr = literalPattern.matcher(key)).find()) {
                            realArgs.append(a.a("")).append(Functions.stringToJs(ltr.group(1))).append(a.a(""));
                        } else if ((nonDBaware = fieldNoDBAwarePattern.matcher(key)).find()) {
                            key = nonDBaware.group(1);
                            WFRComponent aux = form.getComponentByName(key);
                            if (aux != null)
                                realArgs.append(aux.getCode());
                            else
                                realArgs.append(a.a(""));
                        } else if ((fld = fieldPattern.matcher(key)).find()) {
                            key = fld.group(1);
                            if (key.length() > 0) {
                                // For field arguments only the first component bound to that field
                                // is used.
                                List<WFRComponent> aux = form.getComponentsByField2(key);
                                if (aux != null && !aux.isEmpty() && aux.get(0) != null)
                                    realArgs.append(aux.get(0).getCode());
                                else
                                    realArgs.append(a.a(""));
                            } else
                                realArgs.append(a.a(""));
                        }
                        if (argum.hasNext())
                            realArgs.append(a.a(""));
                    }
                    realArgs.append(a.a(""));
                    // The line is varAction, system code, form code, reduced rule name and the
                    // built arguments, followed by block.
                    out.println(
                            varAction + a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("")
                            +
                            RulesFunctions.reduceVariable(regra, false)
                            + a.a("") + realArgs + a.a("")
                            + block);
                }
            }
        }
    }
    /**
     * Assigned once in the static initialiser near the top of the class.
     */
    private static final Pattern literalPattern;
    private static final Pattern fieldPattern;
    private static final Pattern fieldNoDBAwarePattern;

    /**
     * Merges the full script list unless already merged (always in DEBUG) and, outside DEBUG,
     * writes one script tag for the merged bundle.
     */
    public void mergeImports() {
        if (!merged || DEBUG) {
            this.doMergeImports();
        }
        if (!DEBUG) {
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
        }
    }

    /**
     * Prepares a value for the change log: null becomes empty, values over 200 characters are cut
     * to 200 plus a suffix, and newlines and one more pattern are removed. Example: a
     * 250-character value keeps its first 200 characters followed by the suffix.
     */
    private String limitLog(String change) {
        if (change != null) {
            if (change.length() > 200) {
                return ((change.substring(0, 200) + a.a("")).replaceAll("\n", "").replaceAll(a.a(""), ""));
            }
            return (change.replaceAll("\n", "").replaceAll(a.a(""), ""));
        }
        return "";
    }

    /**
     * Writes the complete page in order: elements, optional loading indicator, head with title,
     * charset, scripts and CSS, page variables with the rich text flag, a declaration per element
     * and per detail-panel child, component preparation, body color and background image, load
     * information, then controller, navigation, tabs, onload and interaction scripts. designJsTabs
     * reads image, so image must be set before it runs.
     */
    public void design() throws Exception {
        createElements();
        out.println("");
        out.println(a.a(""));
        // An advanced system property can turn off the loading indicator.
        boolean hideLoading = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));

        if (!hideLoading)
            Functions.createLoading(out, htmli.getSkin().getDir(), false, resources);

        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + Functions.stringToHTMLString(form.getDescription()) + a.a(""));
        out.println(a.a("") + Settings.CHARSET + a.a(""));
        designImports();
        designCss();
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));

        boolean hasRichText = findRichText(elements);

        out.println(a.a("") + hasRichText + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + id + a.a(""));
        out.println(a.a("") + form.getGuid() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        for (Iterator it = getElements().iterator(); it.hasNext();) {
            HTMLElement element = (HTMLElement) it.next();
            String name_el = a.a("") + element.getComponent().getCode();
            out.print(a.a(""));
            out.print(name_el);
            out.print(a.a(""));
            out.print(name_el);
            out.println(a.a(""));

            // Matches only elements whose class is exactly HTMLDetailPanel or a superclass of it,
            // so their inner form's elements are declared too.
            if (element.getClass().isAssignableFrom(HTMLDetailPanel.class)) {
                if (((HTMLDetailPanel) element).getCreationForm() != null) {
                    List detail_elements = (((HTMLDetailPanel) element).getCreationForm()).getElements();
                    for (Iterator it2 = detail_elements.iterator(); it2.hasNext();) {
                        HTMLElement detail_element = (HTMLElement) it2.next();
                        name_el = a.a("") + detail_element.getComponent().getCode();
                        out.print(a.a(""));
                        out.print(name_el);
                        out.print(a.a(""));
                        out.print(name_el);
                        out.println(a.a(""));
                    }
                }
            }
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        prepareComponents();
        String color = "";
        if (form.getColor() != null && form.getColor().length() > 0)
            color = a.a("") + form.getColor() + a.a("");
        // Stores the background image path built from the system code and the image property.
        if (form.getProperty(ComponentProperty.IMAGEM).length() > 0 && !form.getProperty(ComponentProperty.IMAGEM).equals("")) {
            image = a.a("") + sys.getCode() + a.a("") + form.getProperty(ComponentProperty.IMAGEM);
        }
        out.print(a.a("") + color);
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + sys.getCode() + a.a(""));
        out.println(a.a("") + form.getCode() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + getRow() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.print(a.a("") + color + a.a("") + color + a.a(""));
        out.println(a.a(""));

        if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
        }
        if (image.length() > 0) {

            ImageType style = null;

            if (form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
                style = ImageType.getByDescription(form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
            }

            // A known style other than STRETCH becomes a CSS background; STRETCH or an unknown
            // style uses the stretched image branch.
            if (style != null && style != ImageType.STRETCH) {
                String s = "";
                String s1 = a.a("");

                if (style.getCssKey().equals(a.a(""))) {
                    s1 = a.a("");
                }
                s += a.a("") + image + a.a("");
                s += a.a("") + s1 + a.a("");
                s += a.a("") + style.getCssKey() + a.a("");

                out.println(a.a("") + s + a.a(""));
            } else {
                if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a("")))
                    out.println(a.a("") + (form.getHeight() - 62) + a.a(""));
                else if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a("")))
                    out.println(a.a(""));
                out.println(a.a("") + image + a.a(""));
                out.println(a.a(""));
            }

        }


        out.println("");


        addFormLoadInformations();

        // PERMISSION access writes an extra block with size and description so permissions can be
        // edited on the page.
        if (access == AccessType.PERMISSION) {
            out.print(a.a(""));
            out.print(sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getWidth() + a.a("") + this.tabTop + a.a(""));
            out.println(form.getDescription() + a.a("") + form.getHeight() + a.a(""));
            if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a("")))
                out.println(a.a(""));
            out.println(a.a(""));
        }
        out.println(a.a(""));
        designJsMakerController();
        // Without the menu no navigation bar, tabs or navigation flags are written.
        if (this.showMenu) {
            designJsNavigation();
            designJsTabs();
            printNavigation();
        }
        if (access == AccessType.PERMISSION)
            out.println(a.a(""));
        designOnload();
        designFlashInteraction();
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Holds no resources and does nothing.
     */
    public void close() throws Exception {
    }

    /**
     * Component-bound forms run create() again with search false, which reuses or re-queries
     * depending on the stored filter, then rebind through setResultSet; standalone forms refresh
     * only the current row.
     */
    public void refreshPK() throws Exception {
        if (comID != null) {
            create(htmli, sys, id, comID, data, out, filter, false, request);
            setResultSet(rs);
        } else {
            refreshRow();
        }
    }

    /**
     * No variable prefix and a newline as the closing block.
     */
    public void designExecuteRule(String action) throws Exception {
        designExecuteRule(action, "", "\n");
    }
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    /**
     * Starts a new record: from browse mode the set moves to its insert row in include mode, and a
     * pending insert moves to the insert row again. With refresh, defaults are filled in two
     * passes keyed by table plus field, so each column gets one value: first user-defined field
     * defaults, then component defaults for columns still unset. Filter values are applied
     * afterwards, and every element is put into include mode.
     */
    public void include(boolean refresh) throws Exception {
        verifySecurity();
        boolean refreshData = false;
        ResultSetProperties property;
        property = data.getResultSetProperties(rs);
        if (property.getMode() == BROWSE_MODE) {
            refreshData = true;
            property.setMode(INCLUDE_MODE);
            rs.moveToInsertRow();
        } else if (data.isInInsert(rs)) {
            refreshData = true;
            rs.moveToInsertRow();
        }
        includeMode = true;
        if (refreshData && refresh) {
            List filterlist = new ArrayList();
            List components = form.getAllComponents();

            for (int i = 0; i < components.size(); i++) {
                WFRComponent component = (WFRComponent) components.get(i);
                if (component.isDBAware()) {
                    String[] fields = component.getFields();
                    for (int j = 0; j < fields.length; j++) {
                        // Example: a user default 10 for field F of table T records the key for T
                        // and F, so the component default pass skips that column.
                        if (filterlist.indexOf(component.getTables()[j] + fields[j]) == -1) {
                            WFRFieldDefaultValue fdf = htmli.getFieldDefaultValue(id, sys, fields[j]);
                            if (fdf != null) {
                                filterlist.add(component.getTables()[j] + fields[j]);
                                // A null user default becomes an empty string so its text can be
                                // passed to updateResultSet.
                                if (fdf.getFieldValue() == null)
                                    fdf.setFieldValue("");
                                component.getDataFields()[j].getDataType().updateResultSet(fields[j], fdf.getFieldValue().toString(), rs);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < components.size(); i++) {
                WFRComponent component = (WFRComponent) components.get(i);
                if (component.isDBAware()) {
                    String fields[] = component.getFields();
                    for (int j = 0; j < fields.length; j++) {
                        if (filterlist.indexOf(component.getTables()[j] + fields[j]) == -1 && component.getDataFields()[j].hasDefaultValue()) {
                            Object defaultvalue;
                            defaultvalue = component.getDataFields()[j].getDefaultValue(htmli, form.getProperty(ComponentProperty.FONTEDEDADOS), request);
                            // Encrypted components store the encrypted form of their default.
                            if (component.isCrypt() && defaultvalue != null) {
                                defaultvalue = Functions.encrypt(defaultvalue.toString());
                            }
                            filterlist.add(component.getTables()[j] + fields[j]);
                            // Blank defaults are written as SQL NULL; byte-array defaults are also
                            // written to the column's stream.
                            if (defaultvalue == null || defaultvalue.toString().trim().length() == 0) {
                                rs.updateNull(fields[j]);
                            } else {
                                rs.updateObject(fields[j], defaultvalue);
                                if (defaultvalue instanceof byte[]) {
                                    data.writeBytesToStream(fields[j], (byte[]) defaultvalue, this.form, rs);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Filters are applied after defaults, so a filtered column takes the filter's value, and
        // only when the set has data.
        applyFilters();
        createElements();
        for (int i = 0; i < elements.size(); i++) {
            HTMLElement element = elements.get(i);
            element.include(refresh);
        }
        browseMode = false;
    }

    /**
     * Posts with enable on, no forced logging, log id -1, the form as log target, inside a
     * transaction and with a full reload afterwards.
     */
    public int postUpdates() throws Exception {
        return postUpdates(true, false, -1, null, true, true);
    }

    /**
     * Replaces the filter used by getFormOpenCommand, applyFilters and refreshPK.
     */
    public void setFormFilter(Criteria filter) {
        this.filter = filter;
    }
}
