/*
 * Base for form elements that print a component's client-side JavaScript setup to a PrintWriter
 * and read or write its value. The constructor binds the interface, WFRData, system, component,
 * row and writer, and derives the tab index, permission, action and content type.
 * designJsComponent then runs designJs, which calls designJsObject, fills and prints the event
 * handlers, and prints flags, mask, init and dependency lines in a fixed order. Values come from
 * the ResultSet row when one is set and has data, and from WFRData's cached values per form and
 * field otherwise; Functions packs multi-field values into a composite string. In PERMISSION
 * access mode the permission and component checks are bypassed, and subclasses override the
 * creation script, innerHTML and the record hooks, which here are empty or only toggle the include
 * and cancel flags.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Ordered by tabIndex through compareTo, so sorted elements follow the tab order built in the
 * constructor. Subclasses supply the concrete rendering by overriding designJsObject, innerHTML
 * and the record-navigation hooks, which do nothing here.
 */
abstract public class HTMLElement implements Comparable<HTMLElement>, Cloneable, Serializable, WFRGridShowInterface {

	private static final long serialVersionUID = 7434101934140084726L;

	/**
	 * Start time in milliseconds, set at construction and reset by designJsComponent; designJs
	 * prints the elapsed time since it when the interface runs in DEVELOPMENT access mode.
	 */
	protected long tini;
	/**
	 * Permite exibir o componente como uma imagem.
	 */
	public static final char IMAGE = 'I';

	/**
	 * Type codes such as these are compared with WFRComponent.getType(), as getField does for
	 * LOOKUP.
	 */
	public static final char EDIT = 'E';

	public static final char MEMO = 'M';

	public static final char COMBOBOX = 'C';

	public static final char GRID = 'G';

	public static final char BUTTON = 'B';

	public static final char LABEL = 'L';
	/**
	 * Diferente de HiddenField(Campos Ocultos) Neste components o usuário não vê
	 * mas pode manipular.
	 */
	public static final char HIDDEN = 'Z';

	public static final char DETAILPANEL = 'D';
   /**
    * Este component forma uma lista de itens todos 
    * relacionados ao no pai e este no filho.
    */
	public static final char TREEVIEWLEVEL = 'N';

	public static final char CHART = 'A';
	/**
	 * Lista para seleção múltipla de valores.
	 */
	public static final char DUALLIST = 'U';
	/**
	 * Grupo de radiobuttons, para selecionar um dos valores, tudo para um campo
	 * do SQL
	 */
	public static final char RADIOGROUP = 'R';

	/**
	 * Checkbox Sim/Não
	 */
	public static final char CHECKBOX = 'H';

	/**
	 * Texto Chave, pega o valor do campo para realizar um lookup automático em
	 * uma tabela secundária.
	 */
	public static final char LOOKUP = 'K';
	/**
	 * Content-type codes parsed from the CONTEUDO property into contentType. designJsMask switches
	 * on them, and 0 (free) or any unknown code takes its default branch.
	 */
	public static final int CONTENT_TYPE_NUMBER = 1;

	public static final char BEVEL = 'V';
	public static final int CONTENT_TYPE_DATE = 2;
	public boolean isReport(){return report;}
	public static final int CONTENT_TYPE_UPPERCASE = 3;
	/**
	 * Prints the z-order line for the component. An explicit fzIndex set through setZIndex wins;
	 * otherwise the ORDEM property is used, and nothing is printed when ORDEM is null or empty.
	 * This is the same precedence as getZIndex, which returns 0 in that last case.
	 */
	protected void setZIndexJS(){
		String order;
		if(fzIndex == -1){
		   if((order = component.getProperty(ComponentProperty.ORDEM)) !=null)
			   if(!order.equals(""))
				   out.println(a.a("")+component.getCode()+a.a("")+order+a.a(""));
		}else{
			out.println(a.a("")+component.getCode()+a.a("")+fzIndex+a.a(""));
		}		
	}

	/**
	 * Builds the single script line that creates the client object from these parts, joined by
	 * fixed script text: the component code, this runtime class's simple name, the system code,
	 * the form code, the code again, the position from getX/getY (offsets included), the size, the
	 * escaped description and the escaped show value.
	 */
	protected String getDefaultScript(){
		StringBuilder out;
		out = new StringBuilder();
		out.append(a.a("")).append(this.component.getCode()).append(a.a(""));
		out.append(getClass().getSimpleName()).append(a.a(""));
		out.append(this.component.getForm().getSystem().getCode()).append(a.a(""));
        out.append(this.component.getForm().getCode()).append(a.a(""));
        out.append(this.component.getCode()).append(a.a(""));
        out.append(getX()).append(a.a(""));
        out.append(getY()).append(a.a(""));
        out.append(getWidth()).append(a.a(""));
        out.append(getHeight()).append(a.a(""));
        out.append(Functions.stringToJs(this.component.getDescription())).append(a.a(""));
        out.append(this.getJsShowValue()).append(a.a(""));
        out.append(a.a(""));
		return out.toString();
    }

	public static final int CONTENT_TYPE_LOWERCASE = 4;

	public static final int CONTENT_TYPE_FREE = 0;

	/**
	 * Leaves htmli, component, data, action and onGetDataList unset, so after this constructor
	 * only the event lists, the onChangeIsolated alias and the empty name are ready.
	 */
	public HTMLElement() {
		this.tini = System.currentTimeMillis();
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		this.onChangeIsolated = this.onChange;
		this.name = "";
	}

	/**
	 * Wires the element to its interface, data, system, component, row and writer, then derives
	 * tab settings, permission, name, action, grid width and content type from the component. With
	 * a null component, only the event lists and the action are created.
	 */
	public HTMLElement(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super();
		this.tini = System.currentTimeMillis();
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.out = out;
		this.rs = rs;
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		onGetDataList = new ArrayList<String>();
		// onChangeIsolated is the same list object as onChange, not a copy, so handlers added
		// through addOnChange are also returned by getOnChange.
		this.onChangeIsolated = this.onChange;
		/*
		 * Trabalhando com a tabulção
		 */
		if (component != null) {
			this.tabable = component.getPropertyAsBool(ComponentProperty.TABULAR);
			String tab;
			// The tab index is the TABULACAO value plus a block of 1000 per tab page. For example,
			// TABULACAO 5 on tab 0 gives 5 + 1 * 1000 = 1005, and on tab 2 gives 5 + 3 * 1000 =
			// 3005, so elements on earlier pages sort first.
			if ((tab = component.getProperty(ComponentProperty.TABULACAO)).length() > 0)
				this.tabIndex = new Integer((Integer.parseInt(tab)) + (((component.getTab() + 1) * 1000)));
			// The permission is looked up only when an interface is present; with perm left null,
			// the access checks fall back to their defaults.
			if (htmli != null)
				this.perm = sys.getAccess().getComponentPermission(htmli.getAcessUser(),
						component.getForm().getCodeStr(), component.getCodeStr());
			this.name = a.a("") + component.getCode();
		}
		// Created even when component is null; hasRuleAction and processEvents read from it.
		action = new HTMLAction(data, sys, component, rs, this);
		this.grid_width = ((component != null) ? getWidth() : 0);
		String cont;
		// A blank or missing CONTEUDO leaves contentType at 0; a non-numeric value makes
		// Integer.parseInt throw out of the constructor.
		if (component != null && ((cont = component.getProperty(ComponentProperty.CONTEUDO)) != null
				&& (cont = cont.trim()).length() > 0)) {
			contentType = Integer.parseInt(cont);
		}
	}

	public boolean hasRuleAction() {
		if (action != null)
			return action.hasRuleAction();
		else
			return false;
	}
	/**
	 * Visible unless a permission record says otherwise; in PERMISSION access mode, or with no
	 * permission record, the result is true.
	 */
	public boolean accessVisible(){		
		boolean access = true;
		if (htmli.getAccess() != AccessType.PERMISSION) {
			if (perm != null) 
				access = perm.getVisible();
		}
		return access;
	}
	/**
	 * Same rule as accessVisible, applied to the enabled flag and defaulting to true.
	 */
	public boolean accessEnabled(){
		boolean access = true;
		if (htmli.getAccess() != AccessType.PERMISSION) {
			if (perm != null)
				access = perm.getEnabled();
		}
		return access;
	}
	/**
	 * Same rule, applied to read-only, but the default is false, so only an explicit permission
	 * makes the element read-only here.
	 */
	public boolean accessReadOnly(){
		boolean access = false;
		if (htmli.getAccess() != AccessType.PERMISSION) {
			if (perm != null)
				access = perm.getReadOnly();
		}
		return access;
	}
	/**
	 * In PERMISSION mode every element is shown regardless of the component; otherwise both the
	 * permission and the component must allow it.
	 */
	protected boolean isVisible() {
		if (htmli.getAccess() != AccessType.PERMISSION)
			return accessVisible() && component.isVisible();
		else
			return true;
	}

	/**
	 * Read-only when the permission, the component, setReadOnly or an autoincrement value in any
	 * bound field of the current row says so. In PERMISSION mode the result is always false, and
	 * any exception during the check also yields false.
	 */
	protected boolean isReadOnly() {
		try {
			if (htmli.getAccess() == AccessType.PERMISSION)
				return false;
			Boolean autoinc = false;
			// Autoincrement is detected only for db-aware components on a row that has data; a row
			// whose bound column holds Criteria.AutoincValue is locked.
			if (rs != null && data.hasData(rs) && component.isDBAware()) {
				String[] flds = component.getFields();
				for (int i = 0; i < flds.length; i++) {
					String field = flds[i];
					autoinc = autoinc || (rs.getObject(field) instanceof Criteria.AutoincValue); 
				}
			}
			return accessReadOnly() || component.isReadOnly() || forceReadonly || autoinc;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * In PERMISSION mode every element is enabled; otherwise both the permission and the component
	 * must allow it.
	 */
	protected boolean isEnabled() {
		if (htmli.getAccess() != AccessType.PERMISSION)
			return accessEnabled() && component.isEnabled();
		else
			return true;
	}

	public Integer getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = new Integer(tabIndex);
	}

	/**
	 * Writes a value into the bound field or fields and reports whether getValue differs
	 * afterwards. With a result set, the converted object is stored only if the row has data.
	 * Without one, a non-empty value is converted by getUpdateValue and kept as a cached form
	 * value in WFRData.
	 */
	public boolean setValue(String value) throws Exception {
		String old = this.getValue();
		String realValue;
		// Single-field path; the else branch handles multi-field components, whose composite
		// string is split by Functions.extractCompositeValue into a per-field map. A field missing
		// from that map is passed to getUpdateObjectValue as null.
		if (!component.isMultipleField()) {
			try {
				realValue = value;
				Object obj = component.getDataFields()[0]
						.getDataType().getUpdateObjectValue(realValue);
				if (rs != null) {
					if (data.hasData(rs)) {
						component.getDataFields()[0]
								.getDataType().updateObjectResultSet(
										component.getFields()[0], obj, rs);
					}
				} else {
					if (value != null && !value.equals(""))
						realValue = component.getDataFields()[0]
								.getDataType().getUpdateValue(value, true, false);
					data.setCachedValue(component.getForm(),
							component.getFields()[0], realValue);
				}
			} catch (Exception e) {
				throw e;
			}
			// The comparison uses the string read back through getValue, so a new value that
			// stores as the same text reports false.
			return !old.equals(this.getValue());
		} else {
			try {
				old = this.getValue();
				Map<String, String> t = Functions.extractCompositeValue(value);
				Functions.extractCompositeValue(this.getValue());
				for (String field : component.getFields()) {
					Object obj = component.getDataField(field).getDataType()
							.getUpdateObjectValue(t.get(field));
					if (rs != null) {
						if (data.hasData(rs))
							component.getDataField(field).getDataType()
									.updateObjectResultSet(field, obj, rs);
					} else {
						if (t.get(field) != null && !t.get(field).equals(""))
							t.put(field, component.getDataField(field)
									.getDataType().getUpdateValue(
											t.get(field), true, false));
						data.setCachedValue(component.getForm(), field, t
								.get(field));
					}
				}
			} catch (Exception e) {
				throw e;
			}
			return !old.equals(this.getValue());
		}
	}

	/**
	 * Este method é usado internamente para colocar o nome que o component
	 * dever ter para a aplicação, devido ao JavaScript.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public WFRComponent getComponent() {
		return component;
	}

	public boolean isDBAware() {
		return component.isDBAware();
	}

	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public String getDescription() {
		return  component.getDescription();
	}

	/**
	 * The DESCRICAO property wins when non-empty. Otherwise a db-aware component shows its field
	 * names joined by a fixed separator (fields A and B give A, separator, B), and anything else
	 * returns an empty string.
	 */
	public String getCaption() {
		if (component.getProperty(ComponentProperty.DESCRICAO).length() > 0)
			return component.getProperty(ComponentProperty.DESCRICAO);
		if (component.isDBAware()) {
			String s = "";
			for (String f : this.component.getFields())
				if (s.length() > 0)
					s = s.concat(a.a("")).concat(f);
				else
					s = f;
			return s;
		}
		return "";
	}

	public String getName() {
		return name;
	}

	public int getHeight() {
		return component.getHeight();
	}

	public int getWidth() {
		return component.getWidth();

	}

	/**
	 * Builds an error message through Functions.formatMessage with a fixed template, filling in
	 * the form description and code, the component description and code, and the given text.
	 */
	protected String formatError(String erro) {
		return Functions.formatMessage(a.a(""),
				component.getForm().getDescription(),
				component.getForm().getCodeStr(),
				component.getDescription(), component
						.getCodeStr(), erro);
	}

	/**
	 * Never returns normally: it always throws a plain Exception carrying the formatted text.
	 */
	protected void showError(String erro) throws Exception {
		throw new Exception(formatError(erro));
	}

	/**
	 * Concatenates the non-empty handlers, each followed by fixed script text; an empty list
	 * yields a fixed default instead of an empty string.
	 */
	protected String getJsEvent(List<String> erros) {
		if (erros.size() > 0) {
			StringBuffer js = new StringBuffer();
			for (int i = 0; i < erros.size(); i++)
				if (erros.get(i).length() > 0)
					js.append(erros.get(i) + a.a(""));
			return js.toString();
		} else
			return a.a("");
	}

	/**
	 * Prints one handler assignment for the event, in this order: a prefix with the component code
	 * and event name, a fixed fragment only when there is exactly one handler, each non-empty
	 * handler followed by a separator, then the closing text. Nothing is printed for an empty list
	 * or an empty event name.
	 */
	protected void doJsEvent(String nome, List<String> events) {
		String comp;
		if (events.size() > 0 && nome.length() > 0) {
			comp = component.getCodeStr();
			out.print(a.a("") + comp + a.a("") + nome + a.a(""));
			if (events.size() == 1)
				out.print(a.a(""));
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).length() > 0)
					out.print(events.get(i) + a.a(""));
			}
			out.println(a.a(""));
		}
	}

	/**
	 * Appends the actions HTMLAction returns for the page event to the given list; a null result
	 * leaves the list as it is. Lists are appended to and never cleared, so they also keep
	 * handlers added earlier through addOnClick and the like.
	 */
	@SuppressWarnings("unchecked")
	protected void processEvents(String eventInHtmlPage,
			List<String> propertiesEventInComponent) throws Exception {
		List<String> actions;
		if ((actions = action.getAction(eventInHtmlPage)) != null)
			propertiesEventInComponent.addAll(actions);
	}

	/**
	 * Fills the seven handler lists from the component's actions, one page event each;
	 * onGetDataList is filled here but designJs does not print it.
	 */
	protected void processEvents() throws Exception {
		processEvents(a.a(""), onDblClick);
		processEvents(a.a(""), onClick);
		processEvents(a.a(""), onBlur);
		processEvents(a.a(""), onFocus);
		processEvents(a.a(""), onChange);
		processEvents(a.a(""), onKeyPress);
		processEvents(a.a(""), onGetDataList);
	}

	/* Para mostrar */
	public String getGridShowValue(HTMLElement grid, int row,
			int column) {
		String realShowValue = getShowValue();
		return '\'' + Functions.stringToJs(realShowValue, true) + '\'';
	}

	/**
	 * Prints decoration only when a font is set, or when no font is set but the color is
	 * non-empty. With a font, it prints the font name, size, bold, italic, underline, strikeout,
	 * the component color (fixed text when null) and the font color, in that order; an empty name,
	 * size or color prints as an empty string.
	 */
	protected void setDecoration() {
		if (component.getFont() != null) {
			out.print(a.a("") + component.getCode() + a.a(""));
			out
					.print(a.a("")
							+ ((component.getFont().FONT.length() > 0) ? component
									.getFont().FONT
									: "") + a.a(""));
			out
					.print(a.a("")
							+ ((component.getFont().SIZE.length() > 0) ? component
									.getFont().SIZE
									: "") + a.a(""));
			out.print(component.getFont().BOLD + a.a(""));
			out.print(component.getFont().ITALIC + a.a(""));
			out.print(component.getFont().UNDERLINE + a.a(""));
			out.print(component.getFont().STRIKEOUT + a.a(""));
			if (component.getColor() != null)
				out
						.print(a.a("")
								+ ((component.getColor().length() > 0) ? component
										.getColor()
										: "") + a.a(""));
			else
				out.print(a.a(""));
			out
					.print(a.a("")
							+ ((component.getFont().COLOR.length() > 0) ? component
									.getFont().COLOR
									: "") + a.a(""));
			out.println(a.a(""));
		} else if (component.getColor() != null
				&& component.getColor().length() > 0) {
			out.print(a.a("") + component.getCode() + a.a(""));
			out.print(a.a("") + component.getColor() + a.a(""));
			out.println(a.a(""));
		}
	}

	/**
	 * Entry point for rendering: resets tini, rejects an element that requires a db-aware
	 * component but is bound to one that is not, then calls designJs. Any exception is recorded as
	 * an HTMLError in errors and logged, not rethrown, so one failing element does not stop the
	 * caller.
	 */
	public final void designJsComponent() throws Exception {
		this.tini = System.currentTimeMillis();
		try {
			if (this.dBAware && !component.isDBAware()) {
				throw new WFRException(
						ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD);
			}
			this.designJs();
		} catch (Exception e) {
			HTMLError err;
			err = new HTMLError();
			err.COMPONENT = this.component;
			err.ELEMENT = this;
			err.FORM = component.getForm();
			err.EXCEPTION = e;
			this.errors.add(err);
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
	}

	/**
	 * The flag can only be narrowed: once tabable is false, passing true here does not restore it.
	 */
	public final void designJsComponent(boolean tabable) throws Exception {
		this.tabable = this.tabable && tabable;
		designJsComponent();
	}

	protected void setDiv(String div) throws Exception {
		this.div = div;
	}

	protected String getDiv() {
		return this.div;
	}

	/**
	 * Marks elements that need a data-bound component; designJsComponent checks it before
	 * rendering.
	 */
	protected boolean dBAware = false;

	protected String div = "";

	/**
	 * Renders with designJsInit included.
	 */
	public final void designJs() throws Exception {
		designJs(true);
	}

	/**
	 * Default client object creation; subclasses can override it to print a different creation
	 * script.
	 */
	public void designJsObject() throws Exception {
		out.println(getDefaultScript());
	}

	protected String toJs(String s) {
		return Functions.stringToJs(s);
	}
	/**
	 * True when the system removes invisible fields and this element's permission hides it;
	 * designJs then prints nothing for the element.
	 */
	public boolean securityPermissionRemoveInvisibleFields(){
		 return sys.getSecurityProperties().permissionRemoveInvisibleFields() 
			&& !accessVisible();
	}
	/**
	 * Prints the full client setup in a fixed order: creation script, events, state flags, field
	 * binding, name, decoration, mask, permission and restriction flags, z-order, timing, init,
	 * hint, then dependency lines. Manager-only, root-manager-only and permission-removed elements
	 * return before anything is printed.
	 */
	public final void designJs(boolean init) throws Exception {
		/*Se component não é visivel para o tipo de usuário	*/
		if(component.onlyManager() && !htmli.isManager()){
			return;
		}
		if(component.onlyRootManager() && !htmli.isRootManager()){
			return;
		}
		if(securityPermissionRemoveInvisibleFields())
			return;
		this.designJsObject();
		// processEvents must run before the doJsEvent calls, since it fills the lists they print.
		this.processEvents();

		this.doJsEvent(a.a(""), this.onClick);
		this.doJsEvent(a.a(""), this.onKeyPress);
		this.doJsEvent(a.a(""), this.onDblClick);
		this.doJsEvent(a.a(""), this.onChange);
		this.doJsEvent(a.a(""), this.onBlur);
		this.doJsEvent(a.a(""), this.onFocus);/*
												 * Todos os components tem este
												 * event
												 */
		if (component.getDependence() && !this.isReadOnly())
			out.println(a.a("") + component.getCode() + a.a(""));
		// Required marking is skipped for hidden fields and for a value holding
		// Criteria.AutoincValue.
		if (component.isDBAware() && !component.getHidden()
				&& component.isRequired()
				&& (getObjectValue() instanceof Criteria.AutoincValue == false))
			out.println(a.a("") + component.getCode() + a.a(""));
		if (this.isReadOnly())
			out.println(a.a("") + component.getCode() + a.a(""));
		if (!this.isVisible())
			out.println(a.a("") + component.getCode() + a.a(""));
		if (!this.isEnabled())
			out.println(a.a("") + component.getCode() + a.a(""));
		if (this.isReport())
			out.println(a.a("") + component.getCode() + a.a(""));
		// The bound field names are printed joined by a separator, or replaced by fixed text when
		// the security setting removes database names from forms.
		if (this.component.isDBAware()) {
		    String t = null;
            if (sys.getSecurityProperties().formRemoveDBName()){
            	t = a.a("");
            }
            else{
               t = ""; 
			   for (String s : this.component.getFields())
			   if (t.length() > 0)
						t = t.concat(a.a("")).concat(s);
					else
						t = s;
			}
			out.println(a.a("") + component.getCode() + a.a("")
					+ t + a.a(""));
			if (!component.isMultipleField()) {
				if ((this.component.getDataFields()[0].getDataType().getType().compareToIgnoreCase(
								a.a("")) == 0)
						|| (this.component.getProperty(ComponentProperty.CPF).equalsIgnoreCase(""))) {
					out.println(a.a("") + component.getCode() + a.a(""));
				}
				if ((this.component.getDataFields()[0].getDataType().getType().compareToIgnoreCase(
								a.a("")) == 0)
						|| (this.component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase(""))) {
					out.println(a.a("") + component.getCode() + a.a(""));
				}
			}
		} else {
			if ((this.component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("")))
				out.println(a.a("") + component.getCode() + a.a(""));
			if ((this.component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("")))
				out.println(a.a("") + component.getCode() + a.a(""));
		}
		// Pairs the client code with the component name.
		out.println(a.a("") + component.getCode() + a.a("")
				+ component.getName() + a.a(""));
		this.setDecoration();
		this.designJsMask();
		// Printed only in PERMISSION mode, where the printed value is always true.
		if (htmli.getAccess() == AccessType.PERMISSION)
		out.println(a.a("") + component.getCode() + a.a("")
				+ (htmli.getAccess() == AccessType.PERMISSION)+ a.a(""));
			
		
		
		// hasRestrictions is false outside PERMISSION mode, so nothing is printed there.
		if (this.hasRestrictions())
			out.println(a.a("") + component.getCode() + a.a("")
					+ this.hasRestrictions() + a.a(""));
		this.setZIndexJS();
		if (this.htmli.getAccess() == AccessType.DEVELOPMENT)
			out.println(a.a("") + component.getCode() + a.a("")
					+ (System.currentTimeMillis() - tini) + a.a(""));
		// init is true when reached through designJs(), which designJsComponent uses.
		if (init)
			designJsInit(this.getDiv());  
        	String d;
        	// The DICA hint is translated for the form with the application resources and escaped
        	// before printing; null or empty hints are skipped.
        	if ((d = component.getProperty(ComponentProperty.DICA)) !=null  && d.length() > 0)
    	           out.println(a.a("")+component.getCode()+a.a("")+ Functions.stringToJs(Functions.translate(d,this.component.getForm(),sys.getApplicationResources()),false) +a.a(""));
        	
		// Collects the SQL texts whose parameters may reference other components. Grids and detail
		// panels use the creation form's SQL (empty when any link is null), dual lists use both of
		// their SQL properties, and everything else uses the SQL property.
		List<String> sqls = new ArrayList<String>();
		// isAssignableFrom is true when the runtime class is HTMLGrid or a supertype of it; the
		// same test picks the later branches.
		if (this.getClass().isAssignableFrom(HTMLGrid.class)) {
			HTMLGrid grid = (HTMLGrid) this;
			HTMLForm f = grid.getCreationForm();
			String sql = "";
			if (f != null) {
				if (f.getWFRForm() != null) {
					if (f.getWFRForm().getSQL() != null) {
						sql = f.getWFRForm().getSQL().trim();
					}
				}
			} 
			sqls.add(sql);
		} else if (this.getClass()
				.isAssignableFrom(HTMLDetailPanel.class)) {
			HTMLDetailPanel grid = (HTMLDetailPanel) this;
			HTMLForm f = grid.getCreationForm();
			String sql = "";
			if(f != null) {
				if(f.getWFRForm() != null)
					if(f.getWFRForm().getSQL() != null)
                        sql = f.getWFRForm().getSQL().trim();
			}
			sqls.add(sql);
		} else if (this.getClass()
				.isAssignableFrom(HTMLDualList.class)) {
			sqls.add(((HTMLDualList) this)
					.getSQL(ComponentProperty.SQL_PRINCIPAL));
			sqls.add(((HTMLDualList) this)
					.getSQL(ComponentProperty.SQL_SELECIONADOS));
		} else {		
			
			String sql = component.getProperty(ComponentProperty.SQL).trim();
			sqls.add(sql);
		}
		// Each parameter matched by PreparedSQL.COMPONENT_PATTERN names a component on the same
		// form. A dependency line linking this element to it is printed once per SQL text, and
		// names not found on the form are skipped.
		for (String sql : sqls) {
			List<String> params;
			params = WFRData.getParams(sql);
			if (params.size() > 0) {
				Matcher matcher;
				Pattern pattern = PreparedSQL.COMPONENT_PATTERN;
				// The dedup list is per SQL text, so a component referenced in both dual-list
				// queries is printed twice.
				List<String> fieldJa = new ArrayList<String>();
				for (String param : params) {
					matcher = pattern.matcher(param);
					if (matcher.find()) {
						String found = getComponentName(matcher);
						WFRComponent ca;
						if (!fieldJa.contains(found)
								&& (ca = component.getForm()
										.getComponentByName(found)) != null) {
							fieldJa.add(found);
							out.println(a.a("") + component.getCode()
									+ a.a("") + ca.getCode() + a.a(""));
						}
					}
				}

			}
		}
		// Second source of dependencies: the parameter properties of grids, detail panels, tree
		// views and both dual-list lists; other element types add nothing here.
		List<String> params = new ArrayList<String>();
		if (this.getClass().isAssignableFrom(HTMLGrid.class)) {
			HTMLGrid grid = (HTMLGrid) this;
			String prop = grid.getComponent().getProperty(ComponentProperty.PARAMETROS);
			params.add(prop);
		} else if (this.getClass()
				.isAssignableFrom(HTMLDetailPanel.class)) {
			HTMLDetailPanel grid = (HTMLDetailPanel) this;
			String prop = grid.getComponent().getProperty(ComponentProperty.PARAMETROS);
			params.add(prop);
		} else if (this.getClass()
				.isAssignableFrom(HTMLDualList.class)) {
			HTMLDualList dual = (HTMLDualList) this;
			String prop = dual.getComponent().getProperty(
					ComponentProperty.PARAMETROS_PRINCIPAL);
			params.add(prop);
			prop = dual.getComponent().getProperty(
					ComponentProperty.PARAMETROS_SELECIONADOS);
			params.add(prop);
		} else if (this.getClass().isAssignableFrom(HTMLTreeview.class)) {
			HTMLTreeview tree = (HTMLTreeview) this;
			String prop = tree.getComponent().getProperty(ComponentProperty.PARAMETROS);
			params.add(prop);
		}
		// Shared across all properties, so each referenced component gets at most one line from
		// this loop; every match of Criteria.COMPONENT_PATTERN uses group 1 as the name.
		List<String> fieldJa;
		fieldJa = new ArrayList<String>();
		for (String prop : params) {
			Pattern pattern = Criteria.COMPONENT_PATTERN;
			Matcher matcher;
			matcher = pattern.matcher(prop);
			String found;
			WFRComponent temp = null;
			while (matcher.find()) {
				found = matcher.group(1);
				if (!fieldJa.contains(found)
						&& (temp = component.getForm()
								.getComponentByName(found)) != null) {
					fieldJa.add(found);
					out.println(a.a("") + component.getCode() + a.a("") + temp.getCode() + a.a(""));
				}

			}
		}
	}

	/**
	 * Returns the first non-null of groups 1 to 3, else group 4 even when that is null, so any of
	 * the pattern's alternatives can capture the name.
	 */
	private String getComponentName(Matcher matcher) {
		String result;
		if ((result = matcher.group(1)) == null) {
			if ((result = matcher.group(2)) == null) {
				if ((result = matcher.group(3)) == null) {
					result = matcher.group(4);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the grid cell's JSON-like properties: enabled, read-only and the escaped DICA hint,
	 * each placed after fixed key text.
	 */
	protected String getGridJSONProperties() {

		StringBuilder json = new StringBuilder();
		json.append(a.a(""));
		json.append(a.a("")).append(this.isEnabled());
		json.append(a.a(""));
		json.append(a.a("")).append(this.isReadOnly());
		json.append(a.a(""));
		json.append(a.a("")).append(
				Functions.stringToJs(
						this.component.getProperty(ComponentProperty.DICA)));
		json.append(a.a(""));
		json.append(a.a(""));
		return json.toString();

	}

	/**
	 * Like doJsEvent, but without the single-handler fragment; with no handlers or an empty name
	 * it still prints a line with the component code and the name.
	 */
	protected void doInnerJsEvent(String nome, List<String> events) {
		String comp;
		if (events.size() > 0 && nome.length() > 0) {
			comp = component.getCodeStr();
			out.print(a.a("") + comp + a.a("") + nome + a.a(""));
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).length() > 0)
					out.print(events.get(i) + a.a(""));
			}
			out.println(a.a(""));
		} else {
			out.print(a.a("") + component.getCodeStr() + a.a("")
					+ nome + a.a(""));
		}
	}

	public void end() throws Exception {
	}

	public void edit() throws Exception {

	}

	/**
	 * error, cancel and post all leave include mode and mark the edit as cancelled; include only
	 * enters include mode.
	 */
	public void error() throws Exception {
		includeMode = false;
		cancelEdit = true;
	}

	public void next() throws Exception {

	}

	public void previous() throws Exception {

	}

	public void first() throws Exception {
	}

	/**
	 * Re-prints the shown value. The base innerHTML ignores the writer and value, prints to out,
	 * and does so only for db-aware components.
	 */
	public void refresh() throws Exception {
		innerHTML(new WFRPrintWriter(out), "");
	}

	public void innerHTML(WFRPrintWriter writer, String value) throws Exception {
		if (component.isDBAware())
			out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
	}

	public void last() throws Exception {
	}

	public void startModify() throws Exception {
	}

	public void endDelete() throws Exception {
	}

	public void delete(boolean save, Int after, WFRForm form) throws Exception {
	}

	public void addOnKeyPress(String key) {
		onKeyPress.add(key);
	}

	public List<String> getOnKeyPress() {
		return onKeyPress;
	}

	public void addOnClick(String key) {
		onClick.add(key);
	}

	public List<String> getOnClick() {
		return onClick;
	}

	/**
	 * Escaped with Functions.stringToJs through toJs, so it can be inserted into a script string.
	 */
	public String getJsShowValue() {
		return this.toJs(getShowValue());
	}

	public String getJsValue() {
		return this.toJs(this.getValue());
	}

	public void addOnChange(String key) {
		onChange.add(key);
	}

	/**
	 * Returns the same list object as onChange.
	 */
	public List<String> getOnChange() {
		return onChangeIsolated;
	}

	/**
	 * LOOKUP components report the CAMPO_LISTA property as their field; all others join the bound
	 * field names with a separator, as getCaption does.
	 */
	public String getField() {
		if (this.component.getType() == HTMLElement.LOOKUP) {
			return this.component.getProperty(ComponentProperty.CAMPO_LISTA);
		} else {
			String s = "";
			for (String f : this.component.getFields())
				if (s.length() > 0)
					s = s.concat(a.a("")).concat(f);
				else
					s = f;
		return s;
		}
	}

	public String getGridField() {
		return component.getName();
	}

	/**
	 * Only single-field components get masks. A db-aware, visible, editable element whose data
	 * type has a web mask uses it; a read-only or hidden one gets none; otherwise the MASCARA_JS
	 * property and contentType decide.
	 */
	private void designJsMask() throws Exception {
		if (!component.isMultipleField()) {
			if (!isReadOnly() && component.isDBAware()
					&& !component.getHidden()
					&& (this.component.getDataFields()[0].getDataType().getWebMask() != null)
					&& (this.component.getDataFields()[0].getDataType().getWebMask().length() > 0)) {
				String mask = "";
				out.println(a.a("") + component.getCode() + a.a("")
						+ this.component.getDataFields()[0].getDataType().getTypeName()
						+ a.a(""));
				out.print(a.a("") + component.getCode() + a.a(""));
				// Date types, by data type or by SQL type DATE, print the web mask, or fixed text
				// when it is empty.
				if (isDate() || component.getSQLTypeProperty() == Types.DATE) {
					mask = this.component.getDataFields()[0].getDataType().getWebMask();
					if (mask.equals("")) {
						out.println(a.a(""));
					} else {
						out.println(a.a("") + mask + a.a(""));
					}
				} else if (this.component.getDataFields()[0].getDataType().getMaskType() == 1) {
					out.println(a.a("") + this.component.getDataFields()[0].getDataType().getWebMask() + a.a(""));
				} else {
					out.println(a.a("") + this.component.getDataFields()[0].getDataType().getWebMask() + a.a(""));
				}
			} else if (isReadOnly() || component.getHidden()) {

			} else {

				String s = component
						.getProperty(ComponentProperty.MASCARA_JS);
				// In the default branch a mask is printed only when MASCARA_JS is set; the number,
				// uppercase and lowercase types fall back to fixed text, and the date type to an
				// empty mask.
				switch (contentType) {
				default:
				    if(s !=null && s.length() > 0) {
					    out.println(a.a("") + component.getCode() + a.a(""));
					    out.println(a.a("") + component.getCode() +  a.a("") + s + a.a(""));
				    }
				    break;
				case HTMLElement.CONTENT_TYPE_NUMBER:
					if (s == null || s.length() == 0)
						s = a.a("");
					out.println(a.a("") + component.getCode() + a.a(""));
					out.println(a.a("") + component.getCode() +  a.a("") + s + a.a(""));
					break;
				case HTMLElement.CONTENT_TYPE_DATE:
					if (s == null || s.length() == 0)
						s = "";
					out.println(a.a("") + component.getCode() + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + s + a.a(""));
					break;
				case HTMLElement.CONTENT_TYPE_UPPERCASE:
					if (s == null || s.length() == 0)
						s = a.a("");
					out.println(a.a("") + component.getCode() + a.a(""));
					out.println(a.a("") +component.getCode() + a.a("") +s + a.a(""));
					break;
				case HTMLElement.CONTENT_TYPE_LOWERCASE:
					if (s == null || s.length() == 0)
						s = a.a("");
					out.println(a.a("") + component.getCode() + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + s + a.a(""));
					break;
				} 
				
				// The REGULAR_EXPRESSION property applies only on this branch, where the data type
				// offers no web mask.
				String regularExpression = component
						.getProperty(ComponentProperty.REGULAR_EXPRESSION);
				if (regularExpression != null && regularExpression.length() > 0) {
					out.println(a.a("") + component.getCode() + a.a("")
							+ Functions.stringToJs(regularExpression)
							+ a.a(""));
				}
			}
			// Checked after the branches, so the data type's own expression is also printed for
			// read-only, hidden and masked elements whenever it is non-empty.
			if (component.getDataFields() != null
					&& (component.getDataFields()[0] != null)
					&& (component.getDataFields()[0].getDataType() != null)
					&& (component.getDataFields()[0].getDataType()
							.getRegularExpression().length() > 0)) {
                    out.println(a.a("") + component.getCode() + a.a("")
                    		+ Functions.stringToJs(component.getDataFields()[0].getDataType().getRegularExpression())
                    		+ a.a(""));			
			}
		}
	}

	/**
	 * A value set through setX overrides the component's x, and -1 means not set. The left offset
	 * is added in both cases: x 40 with setOffSetLeft(10) gives 50.
	 */
	public int getX() {
		if (fX != -1) {
			return fX + left;
		} else {
			return this.component.getX() + left;
		}
	}

	/**
	 * Same as getX, using setY and setOffSetTop.
	 */
	public int getY() {
		if (fY != -1) {
			return fY + top;
		} else {
			return this.component.getY() + top;
		}
	}

	/**
	 * Explicit setZIndex first, then the ORDEM property, then 0; a non-numeric ORDEM throws
	 * NumberFormatException.
	 */
	public int getZIndex() {
		if (fzIndex != -1) {
			return fzIndex;
		} else {
			String order;
			if ((order = component.getProperty(ComponentProperty.ORDEM)) != null) {
				if (!order.equals(""))
					return Integer.parseInt(order);
			}

		}
		return 0;
	}

	public void setX(int value) {
		this.fX = value;
	}

	public void setY(int value) {
		this.fY = value;
	}

	public void setZIndex(int value) {
		this.fzIndex = value;
	}

	public void absolute(int offset) throws Exception {
	}

	/**
	 * True if any bound field changed in the row; db-aware components need rs to be a
	 * WFRResultSet. Non-db-aware components always return false.
	 */
	public boolean changed() {
		if (this.component.isDBAware()) {
			for (String field : this.component.getFields())
				if (((WFRResultSet) rs).changed(field))
					return true;
			return false;
		}
		return false;
	}

	/**
	 * Dependence is suppressed while the parent form is in browse mode.
	 */
	public boolean getDependence() {
		if (!isInBrowseMode())
			return this.component.getDependence();
		else
			return false;
	}

	/**
	 * The access restrictions for this form and component are consulted only in PERMISSION mode.
	 */
	public boolean hasRestrictions() {
		return htmli.getAccess() == AccessType.PERMISSION
		 && sys.getAccess().hasComRestrictions(
							this.component.getForm().getCodeStr(),
							this.component.getCodeStr());
	}

	/**
	 * False for multi-field components or when the first data field or its type is missing;
	 * isNumeric and isTime follow the same rule.
	 */
	public boolean isDate() {
		if (component.isMultipleField()) {
			return false;
		} else {
			if ((component.getDataFields() != null)
					&& (component.getDataFields()[0] != null)
					&& (component.getDataFields()[0].getDataType() != null)) {
				return component.getDataFields()[0].getDataType().isDate();
			} else {
				return false;
			}
		}
	}

	public boolean isNumeric() {
		if (component.isMultipleField()) {
			return false;
		} else {
			if ((component.getDataFields() != null)
					&& (component.getDataFields()[0] != null)
					&& (component.getDataFields()[0].getDataType() != null)) {
				return component.getDataFields()[0].getDataType()
						.isNumeric();
			} else {
				return false;
			}
		}
	}

	public boolean isTime() {
		if (component.isMultipleField()) {
			return false;
		} else {
			if ((component.getDataFields() != null)
					&& (component.getDataFields()[0] != null)
					&& (component.getDataFields()[0].getDataType() != null)) {
				return component.getDataFields()[0].getDataType().isTime();
			} else {
				return false;
			}
		}
	}

	public boolean getGridShow() {
		return gridshow;
	}

	public void setGridShow(boolean gridshow) {
		this.gridshow = gridshow;
	}

	protected WFRComponent component;

	protected HTMLInterface htmli;

	public void cancel() throws Exception {
		includeMode = false;
		cancelEdit = true;
	}

	public void post(boolean include, boolean refresh, int posInformation,
			WFRForm form) throws Exception {
		includeMode = false;
		cancelEdit = true;
	}

	public void include(boolean b) throws Exception {
		includeMode = true;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	protected PrintWriter out;

	/**
	 * Without a parent form, the element counts as not browsing.
	 */
	public boolean isInBrowseMode() {
		if (parentForm != null) {
			return this.parentForm.isInBrowseMode();
		} else {
			return false;
		}
	}
	/**
	 * Loads the list of non-tabbable fields once per form code into the interface's shared map,
	 * and answers false when an entry carrying this component's code is in it. An empty cached
	 * list is reloaded on each call, and an IOException during loading is logged with the result
	 * left true.
	 */
	@SuppressWarnings("unchecked")
	public Boolean isTabable(){

		List<WFRTabableField> l = null;
		boolean tabableField = true;
		l = this.htmli.getTabableFieldMap().get(this.component.getForm().getCodeStr());
		try{
			if (l == null || l.isEmpty()) {
				l = new ArrayList<WFRTabableField>();
				WFRTabable tc = new WFRTabable(this.htmli.getUser());
				tc.loadTabableFieldMap(l, this.component.getForm().getCodeStr(), sys.getCode());
				this.htmli.getTabableFieldMap().put(this.component.getForm().getCodeStr(), l);
			}
			WFRTabableField tf = new WFRTabableField();
			tf.setCodigo(this.component.getCodeStr());
			if (l.contains(tf))
				tabableField = false;
		}catch(IOException e){
			logger.error(htmli.getUser(), sys.getCode(), e.getMessage(), e);
		}
		return tabableField;
	}
	/**
	 * Only a still-tabbable element consults isTabable, and the result is stored, so later calls
	 * keep it; the div and the flag go into the init line.
	 */
	public void designJsInit(String div) throws Exception {
		if (this.tabable)
			this.tabable = this.isTabable();
		out.println(a.a("") + component.getCode() + a.a("") + div + a.a("") + this.tabable +a.a(""));
	}

	protected HttpServletRequest request = null;

	protected HttpServletResponse response = null;

	protected String name;

	private boolean gridshow = true;

	protected ResultSet rs;

	/**
	 * Holds the HTMLError entries added by designJsComponent.
	 */
	protected List<Object> errors = new ArrayList<Object>();

	/**
	 * In fzIndex, fX and fY, -1 means no override; left and top are offsets added by getX and
	 * getY.
	 */
	protected int fzIndex = -1, fX = -1, fY = -1, left = 0, top = 0;

	protected Integer tabIndex = new Integer("");

	protected boolean cancelEdit = false;

	protected boolean tabable = true;

	/**
	 * Initialised from the component width in the constructor and settable for grid columns.
	 */
	protected int grid_width = 0;

	protected HTMLForm parentForm;

	public int getGridWidth() {
		return this.grid_width;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public List<Object> getErrors() {
		return this.errors;
	}

	public void setGridWidth(int w) {
		this.grid_width = w;
	}

	/**
	 * cn 1 reads the current value; any other cn reads the old value through
	 * WFRResultSet.getOldString. Values are masked by the data type, null or failing reads become
	 * empty, binary columns become a String in the default charset, and multi-field values are
	 * packed into a composite.
	 */
	private String getShowValue(int cn) {
		String value = "";
		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null && data.hasData(rs)) {
						try {
							if (cn == 1) {
								if (!WFRData.isBinary(rs,
										component.getFields()[0]))
									value = rs.getString(component.getFields()[0]);
								else {
									value = new String(rs
											.getBytes(component.getFields()[0]));
								}
							} else
								value = ((WFRResultSet) rs)
										.getOldString(component.getFields()[0]);
							value = component.getDataFields()[0]
									.getDataType().getMaskedValue(value);
						} catch (Exception e) {
							value = "";
						}
					}
					if (value == null || value.length() == 0) {
						value = "";
					}
				} else {
					String as[] = new String[component.getFields().length];
					int i = 0;
					for (String field : component.getFields()) {
						try {
							if (cn == 1) {
								if (!WFRData.isBinary(rs, field))
									as[i] = rs.getString(field);
								else
									as[i] = new String(rs.getBytes(field));
							} else
								as[i] = ((WFRResultSet) rs)
										.getOldString(field);
							as[i] = component.getDataFields()[i]
									.getDataType().getMaskedValue(
											as[i]);
						} catch (Exception e) {
							as[i] = "";
						}
						i++;
					}
					value = Functions.createCompositeValue(component.getFields(),
							as);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if (data != null
						&& data.getCachedValue(component.getForm(), component
								.getFields()[0]) != null)
					value = data.getCachedValue(component.getForm(), component
							.getFields()[0]);
			} else {
				String as[] = new String[component.getFields().length];
				int i = 0;
				for (String field : component.getFields()) {
					if (data != null
							&& data.getCachedValue(component.getForm(), field) != null)
						as[i] = data.getCachedValue(component.getForm(), field);
					else
						as[i] = "";
					i++;
				}
				value = Functions.createCompositeValue(component.getFields(), as);
			}
		}
       // The crypt check comes after reading, so an encrypted component returns fixed text instead
       // of its value; only the non-crypt result is trimmed.
       if (component.isCrypt())
    	  return a.a("");
    	return value.trim();
	}

	/**
	 * Unmasked counterpart of getShowValue: row values when rs is set and the row has data, cached
	 * form values otherwise. A non-db-aware component with a row returns an empty string, and
	 * nulls and failed reads become empty strings.
	 */
	public String getValue() {
		String value = "";

		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null && data.hasData(rs)) {
						try {
							value = rs.getString(component
									.getFields()[0]);
						} catch (Exception e) {
							value = "";
						}
					}
					if (value == null || value.length() == 0) {
						value = "";
					}
				} else {
					String as[] = new String[component.getFields().length];

					int i = 0;
					for (String field : component.getFields()) {
						if (data != null && data.hasData(rs)) {
							try {
								as[i] = rs.getString(field);
							} catch (Exception e) {
								as[i] = "";
							}
						}
						if (as[i] == null || as[i].length() == 0)
							as[i] = "";
						i++;
					}
					value = Functions.createCompositeValue(component.getFields(),
							as);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if (data != null
						&& data.getCachedValue(component.getForm(), component
								.getFields()[0]) != null)
					value = data.getCachedValue(component.getForm(), component
							.getFields()[0]);
			} else {
				String as[] = new String[component.getFields().length];
				int i = 0;
				for (String field : component.getFields()) {
					if (data != null
							&& data.getCachedValue(component.getForm(), field) != null)
						as[i] = data.getCachedValue(component.getForm(), field);
					else
						as[i] = "";
					i++;

				}
				value = Functions.createCompositeValue(component.getFields(), as);
			}

		}
		return value;
	}

	public String getShowValue() {
		return getShowValue(1);
	}

	/**
	 * Sets the named field on the first component of this form bound to it, found through
	 * getComponentsGroupByField2 under the field name plus a separator and the form code. Returns
	 * whether this element's own getValue changed, which stays false when the field belongs to
	 * another component.
	 */
	public boolean setValue(String description, String v) throws Exception {
		String old = this.getValue();
		List lt;
		WFRField wfrf;
		WFRComponent component = null;
		lt = (List) this.component.getForm().getComponentsGroupByField2().get(
				description + a.a("")
						+ this.component.getForm().getCode());
		if ((lt != null) && (lt.size() > 0)) {
			if (v.startsWith(a.a(""))) {
				String q[] = v.split(a.a(""));
				String sql;
				ResultSet rs = null;
				sql = Base64Decoder.decode(q[1]);
				if (q.length > 2)
					sql = sql.replaceAll(a.a(""), q[2]);
				else
					sql = sql.replaceAll(a.a(""),"");
				try {
					rs = data.connection().getResultSet(sql, 1);
					v = "";
					if (rs.next())
						v = rs.getString(1);
				} finally {
					DBConnection.close(rs);
				}
			} else if (v.equals(a.a("")))
				v = Functions.MD5AsString(this.rs
						.getString(a.a(""))
						+ a.a(""));
			Iterator i = lt.iterator();
			while (i.hasNext()) {
				component = (WFRComponent) i.next();
				wfrf = component.getDataField(description);
				if (wfrf != null) {
					Object obj;
					obj = wfrf.getDataType().getUpdateObjectValue(v);
					String realValue = v;
					if (rs != null) {
						if (data.hasData(rs))
							wfrf.getDataType().updateObjectResultSet(
									description, obj, rs);
					} else {
						realValue = wfrf.getDataType().getUpdateValue(v, true,
								false);
						data.setCachedValue(component.getForm(), description,
								realValue);
					}
					// only the first component bound to the field is updated
					break;
				}
			}

		}
		return !old.equals(this.getValue());
	}

	/**
	 * Same structure as getValue, but reads the row's original values through
	 * WFRResultSet.getOldString; without a row it returns the cached values, which are the current
	 * ones.
	 */
	public String getOldValue() {

		String value = "";
		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null && data.hasData(rs)) {
						try {
							value = ((WFRResultSet) rs)
									.getOldString(component.getFields()[0]);
						} catch (Exception e) {
							value = "";
						}
					}
					if (value == null || value.length() == 0)
						value = "";
				} else {
					String as[] = new String[component.getFields().length];
					int i = 0;
					for (String field : component.getFields()) {
						if (data != null && data.hasData(rs)) {
							try {
								as[i] = ((WFRResultSet) rs)
										.getOldString(field);
							} catch (Exception e) {
								as[i] = "";
							}
						}
						if (as[i] == null || as[i].length() == 0)
							as[i] = "";
						i++;

					}
					value = Functions.createCompositeValue(component.getFields(),
							as);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if (data != null
						&& data.getCachedValue(component.getForm(), component
								.getFields()[0]) != null)

					value = data.getCachedValue(component.getForm(), component
							.getFields()[0]);
			} else {
				String as[] = new String[component.getFields().length];
				int i = 0;
				for (String field : component.getFields()) {
					if (data != null
							&& data.getCachedValue(component.getForm(), field) != null)
						as[i] = data.getCachedValue(component.getForm(), field);
					else
						as[i] = "";
					i++;

				}
				value = Functions.createCompositeValue(component.getFields(), as);
			}
		}
		return value;
	}

	public String getOldShowValue() {
		return getShowValue(2);
	}

	/**
	 * Returns the raw column object for a single field, or null when there is no row data, a read
	 * fails, or no cached value exists. Multi-field components get a composite string built from
	 * the toString values.
	 */
	public Object getObjectValue() {
		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null && data.hasData(rs)) {
						try {
							return rs.getObject(component.getFields()[0]);
						} catch (Exception e) {
							return null;
						}
					}
				} else {
					String as[] = new String[component.getFields().length];
					int i = 0;
					for (String field : component.getFields()) {
						if (data != null && data.hasData(rs)) {
							try {
								Object obj;
								obj = rs.getObject(field);
								as[i] = obj != null ? obj.toString() : null;
							} catch (Exception e) {
								as[i] = "";
							}
						}
						if (as[i] == null || as[i].length() == 0)
							as[i] = "";
						i++;

					}
					return Functions.createCompositeValue(component.getFields(),
							as);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if (data != null
						&& data.getCachedValue(component.getForm(), component
								.getFields()[0]) != null) {

					return data.getCachedValue(component.getForm(), component
							.getFields()[0]);
				} else
					return null;
			} else {
				String as[] = new String[component.getFields().length];
				int i = 0;
				for (String field : component.getFields()) {
					if (data != null
							&& data.getCachedValue(component.getForm(), field) != null)
						as[i] = data.getCachedValue(component.getForm(), field);
					else
						as[i] = "";
					i++;

				}
				return Functions.createCompositeValue(component.getFields(), as);
			}
		}
		return null;
	}

	/**
	 * Like getObjectValue but with original values, except that a failing single-field read yields
	 * an empty string rather than null.
	 */
	public Object getOldObjectValue() {
		Object value = null;
		if (rs != null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if (data != null && data.hasData(rs)) {
						try {
							value = ((WFRResultSet) rs)
									.getOldObject(component.getFields()[0]);
						} catch (Exception e) {
							value = "";
						}
					}
				} else {
					String as[] = new String[component.getFields().length];
					int i = 0;
					for (String field : component.getFields()) {
						if (data != null && data.hasData(rs)) {
							try {
								Object obj = ((WFRResultSet) rs)
										.getOldObject(field);
								as[i] = obj != null ? obj.toString() : null;
							} catch (Exception e) {
								as[i] = "";
							}
						}
						if (as[i] == null || as[i].length() == 0)
							as[i] = "";
						i++;
					}
					value = Functions.createCompositeValue(component.getFields(),
							as);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if (data != null
						&& data.getCachedValue(component.getForm(), component
								.getFields()[0]) != null)

					value = data.getCachedValue(component.getForm(), component
							.getFields()[0]);
			} else {
				String as[] = new String[component.getFields().length];
				int i = 0;
				for (String field : component.getFields()) {
					if (data != null
							&& data.getCachedValue(component.getForm(), field) != null)
						as[i] = data.getCachedValue(component.getForm(), field);
					else
						as[i] = "";
					i++;

				}
				value = Functions.createCompositeValue(component.getFields(), as);
			}
		}
		return value;
	}

	public String transHTML(String msg) {

		return Functions.stringToHTMLString(msg);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	public List<String> getOnDblClick() {
		return this.onDblClick;
	}

	public HTMLForm getParentForm() {
		return this.parentForm;
	}

	public void setParentForm(HTMLForm parentForm) {
		this.parentForm = parentForm;
	}

	public void setOffSetLeft(int left) {
		this.left = left;
	}

	public void setOffSetTop(int top) {
		this.top = top;
	}

	/**
	 * Orders by tabIndex; both elements need a tab index set.
	 */
	public int compareTo(HTMLElement arg0) {
		return this.tabIndex.compareTo(arg0.getTabIndex());
	}

	/**
	 * Builds a hidden element for the same component, row and writer through HTMLElementFactory.
	 */
	public HTMLHidden  getHiddenElement() throws Exception{
		return HTMLElementFactory.getHiddenInstance(htmli, data, component, sys, rs, out);
	}

	/**
	 * Null when there is no interface.
	 */
	public Resources getResources() {
		return htmli == null ? null : htmli.getResources();
	}

    /**
     * Client handler lists per event, filled by processEvents and the add methods and printed by
     * doJsEvent.
     */
    protected List<String> onGetDataList;

	protected List<String> onClick;

	protected List<String> onKeyPress;

	protected List<String> onBlur;

	protected List<String> onDblClick;

	protected List<String> onChange;
	
	/**
	 * Valor verdadeiro quando o componente está no modo de inclusão.
	 */
	protected boolean includeMode = false;

	protected List<String> onFocus;

	protected List<String> onChangeIsolated;

	protected HTMLAction action;

	/**
	 * One of the CONTENT_TYPE codes; 0 when CONTEUDO is blank.
	 */
	protected int contentType;

	protected boolean visible = true, enabled = true;

	/**
	 * Set by setReadOnly and ORed into isReadOnly.
	 */
	protected boolean forceReadonly = false;
	
	/**
	 * Faz com que o objeto fique como somente leitura
	 * @param b
	 */
	public void setReadOnly(boolean b){
		forceReadonly = b;
	}
	/**
	 * Preferencia de object em documentos visuais
	 */
	protected boolean report = false;
	/**
	 * @param report The report to set.
	 */
	public void setReport(boolean report) {
		this.report = report;
	}

	protected WFRSystem sys;
	protected WFRAccessPermission perm;
	protected WFRData data;
	protected static Logger logger = Logger.getLogger(HTMLElement.class);
	
}
