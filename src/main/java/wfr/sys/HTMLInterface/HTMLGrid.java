/*
 * Renders a grid component that lists the records of another form and writes its state to the page
 * as script lines on a PrintWriter. searchResults builds a Criteria from the component's
 * parameters, and from the current row of a master grid when one is configured, then creates the
 * HTMLForm and hands paging to an HTMLNavigation. The navigation is given this grid. The header,
 * per-row and footer methods (showResultsTop, showResult, showResultsDown) fill gridValues row by
 * row, and the conditional-color painters later read it. Editing calls (gridEdit, postUpdates,
 * delete, cancelUpdates) get the form lazily through getCreationForm and position it on a row.
 * They then re-render this grid and every grid whose master is this component. selectColumns picks
 * the column elements once per instance, and the other rendering methods rely on the lists it
 * sets.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow
{
	/** the component this element was built for */
	private final WFRComponent com = component;
	/**
	 * Becomes true in showResult as soon as one visible cell is written, and is reported in
	 * showResultsDown.
	 */
	private boolean hasData;
	/**
	 * Reported only when the grid renders in inner mode.
	 */
	private boolean notFocusGrid = true;
	private boolean resizable;
	/**
	 * Component types a grid may hold. The list is shared by every instance and handed to each
	 * HTMLForm through setAllowedComponets. isAllowed, editableGridElem and nonEditableGridElem
	 * check element types against it.
	 */
	public static List<Character> ALLOWED_COMPONENTS = new ArrayList<Character>();
	static
	{
		ALLOWED_COMPONENTS.add(EDIT);
		ALLOWED_COMPONENTS.add(COMBOBOX);
		ALLOWED_COMPONENTS.add(CHECKBOX);
		ALLOWED_COMPONENTS.add(LOOKUP);
		ALLOWED_COMPONENTS.add(MEMO);
		ALLOWED_COMPONENTS.add(HIDDEN);
		ALLOWED_COMPONENTS.add(IMAGE);
		ALLOWED_COMPONENTS.add(BUTTON);
	}
	/**
	 * Elements shown as columns, as chosen by selectColumns. Outside development mode this list is
	 * filtered through the user's saved grid fields.
	 */
	private List<HTMLElement> gridElements;
	/**
	 * Set in the constructor from the EDITAVEL property. It decides which element filter
	 * showElement and selectColumns apply.
	 */
	private boolean editable;
	/**
	 * Column names from the COLUNAS property, one per line, in non-editable mode. An empty list
	 * lets every allowed element through nonEditableGridElem.
	 */
	private List<String> showColumns;
	/**
	 * Resolved in the constructor from the first name in GRID_PAI, and null when no master is
	 * configured.
	 */
	private WFRComponent masterGridComponent;
	/**
	 * When set, searchResults skips the filter taken from the master grid.
	 */
	private boolean forFilter;
	/**
	 * Number of rows already printed, so a separator is written before every row except the first.
	 */
	private int ci;
	/**
	 * Every element of the referenced form, possibly filtered per user. Values are buffered for
	 * all of them, not only for the visible columns.
	 */
	private List<HTMLElement> formElements;
	/**
	 * When true, searchResults filters by the master's current row instead of the first row of its
	 * page.
	 */
	private boolean masterOnCurrent;
	private int tw;
	private static final long serialVersionUID = 3798227923424193635L;
	private int th;
	private WFRForm form;
	private HTMLNavigation nav;
	private int columns;
	/**
	 * Guard that makes selectColumns do its work only once per instance.
	 */
	private boolean selected;
	/**
	 * In inner mode output goes through an InnerPrintWriter, and the outer setup block in
	 * navigateResults is skipped.
	 */
	private boolean forInner;
	/**
	 * Number of rows passed to showResult on this page. Each gridValues list grows to this length.
	 */
	private int rows = 0;
	/**
	 * The second field of every GRID_PAI entry, joined together. It is used as a Criteria
	 * definition to read filter values from the master row.
	 */
	private String masterGridFilter = "";
	private boolean hasParams;

	/**
	 * Runs a full, non-inner search from the first position with no extra criteria, then prints
	 * the advanced flag for this grid.
	 */
	@Override
	public void designJsObject() throws Exception
	{
		searchResults(null, null, null, false, false);
		boolean advanced = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		out.println(a.a("") + com.getCode() + a.a("") + advanced + a.a(""));
		// The component description is emitted only in permission-editing access mode.
		if (htmli.getAccess() == AccessType.PERMISSION)
		{
			out.println(a.a("") + com.getCode() + a.a("") + Functions.stringToJs(com.getDescription()) + a.a(""));
		}
	}

	public ResultSet getNavigationResultSet() throws Exception
	{
		// getCreationForm builds the form on first use, so this works even before a search has
		// run.
		return getCreationForm().getResultSet();
	}

	public void postUpdates() throws Exception
	{
		try
		{
			getCreationForm();
			// Read before posting, so the later branch reflects the mode the row was in when it
			// was posted.
			boolean includeMode = htmlForm.isInIncludeMode();
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			this.htmlForm.startModify();
			this.htmlForm.postUpdates(false, false, -1, null, true, true);
			this.htmlForm.end();
			// getRowArray needs gridElements, which selectColumns fills.
			this.selectColumns();
			out.println(a.a("") + com.getCode() + a.a("") + getRowArray() + a.a(""));
			if (includeMode)
			{
				out.println(a.a("") + com.getCode() + a.a(""));
			}
			// Conditional colors are computed while a page is rendered. When the result set isn't
			// cached, the page is re-rendered so the colors match the new data. The cursor then
			// returns to lastGridRowNo, the last row showResult recorded.
			if (!htmlForm.getResultSet().isCached() && com.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0)
			{
				refreshPage();
				htmlForm.getResultSet().absolute(lastGridRowNo);
			}
			// Forced refresh, so detail grids follow the row that was just posted.
			this.refreshDependentsGrid(true);
		}
		catch (Exception e)
		{
			// Marks the grid's failed state on the page, then rethrows so the caller still sees
			// the error.
			out.println(a.a("") + com.getCode() + a.a(""));
			throw e;
		}
	}

	/**
	 * Evaluates a colour expression once per buffered row. Each column name written in its wrapped
	 * parameter form inside the normalized expression is replaced by that row's value as JS, and
	 * the result is emitted with the row index, colour and column list. The row count comes from
	 * the first key of gridValues, so at least one column must be buffered.
	 */
	private void paintLineUsingExpression(String expression, String color, Collection<String> selectedColumns)
	{
		int r;
		String normalizeExpression;

		String keys[] = gridValues.keySet().toArray(new String[0]);
		Integer rowCount = gridValues.get(keys[0]).size();
		String cols = "";
		int c;
		// cols gathers the positions (within showFormColumns) of shown columns that the condition
		// names, each after a separator. For example, shown [A,B,C] with selected {C} adds only
		// position 2.
		for (c = 0; c < showFormColumns.size(); c++)
		{
			if (selectedColumns.contains(showFormColumns.get(c)))
			{
				cols += a.a("") + c;
			}
		}

		// An empty selection paints the whole row. A selection that names only hidden columns
		// paints nothing.
		if (selectedColumns.size() == 0 || cols.length() > 0)
		{
			for (r = 0; r < rowCount; r++)
			{
				// Normalized again for each row, so one row's substituted values never carry into
				// the next.
				normalizeExpression = Functions.normalizeExpression(expression);
				for (String key : keys)
				{
					String keyParam = a.a("").concat(key).concat(a.a(""));

					if (expression.contains(key) && (normalizeExpression.contains(keyParam)))
					{
						normalizeExpression = normalizeExpression.replace(keyParam, a.a("").concat(gridValues.get(key).get(r).toJS()).concat(a.a("")));
					}
				}
				out.println(a.a("").concat(normalizeExpression).concat(a.a("")));
				out.println(a.a("") + com.getCode() + a.a("") + r + a.a("").concat(color).concat(a.a("")).concat(cols).concat(a.a("")));
				out.println(a.a(""));
			}
		}
	}

	/**
	 * Builds the cell array for the form's current row, using -1 as the row index. The index i
	 * counts only shown elements, so cell positions match the header arrays from showResultsTop.
	 * Blank values are replaced with a fixed placeholder.
	 */
	public String getRowArray() throws Exception
	{
		StringBuffer s = new StringBuffer();
		boolean separator = false;
		s.append("");
		HTMLElement el;
		int i = -1;
		for (Iterator elements = gridElements.iterator(); elements.hasNext();)
		{
			el = (HTMLElement) elements.next();
			if (showElement(el))
			{
				i++;
				if (separator)
				{
					s.append(a.a(""));
				}
				separator = true;
				String value = el.getGridShowValue(this, -1, i);
				if (value == null || value.trim().length() == 0 || value.trim().equals(a.a("")))
				{
					value = a.a("");
				}
				s.append(value);
			}
		}
		s.append(a.a(""));
		return s.toString();
	}

	/**
	 * Moves to rowNo and emits editor script for every form element: shown grid elements as real
	 * editors, all others through their hidden element. It ends by printing the list of all
	 * element codes.
	 */
	public void gridEdit(int rowNo, boolean openForm) throws Exception
	{
		getCreationForm();
		// The row under the cursor before the first edit is remembered in the session.
		// navigateResults restores it once and then removes it. Later edits leave the first value
		// unchanged, and -1 (include) never records one.
		if (rowNo != -1 && request.getSession().getAttribute(a.a("") + com.getCode()) == null)
		{
			request.getSession().setAttribute(a.a("") + com.getCode(), htmlForm.getResultSet().getRow());
		}
		if (openForm)
		{
			htmlForm.edit();
		}
		absolute(htmlForm, rowNo);
		selectColumns();
		boolean separator = false;
		// This local buffer hides the field of the same name, so the final print uses this.out.
		StringBuffer out = new StringBuffer();
		HTMLElement el;
		out.append(a.a("") + com.getCode() + a.a(""));
		for (Iterator elements = htmlForm.getElements().iterator(); elements.hasNext();)
		{
			el = (HTMLElement) elements.next();
			if (gridElements.contains(el) && showElement(el))
			{
				el.designJs(false);
			}
			else
			{
				el.getHiddenElement().designJs(false);
			}
			if (separator)
			{
				out.append(a.a(""));
			}
			separator = true;
			out.append(a.a("")).append(el.getComponent().getCodeStr());
		}
		out.append(a.a(""));
		this.out.println(out.toString());
	}

	/**
	 * Re-renders the current page in inner mode. forNavigation is cleared so navigateResults
	 * doesn't refresh dependent grids itself, and callers decide that. A pending include or edit
	 * is cancelled first, so navigation doesn't leave a half-edited row.
	 */
	public void refreshPage() throws Exception
	{
		getCreationForm();
		this.forInner = true;
		this.forNavigation = false;
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode())
		{
			htmlForm.cancelUpdates();
		}
		navigateResults(a.a(""), false, true);
		checkNavigation();
		this.forInner = false;
	}

	@Override
	public void setPrintWriter(PrintWriter out)
	{
		// Keeps the navigation writing to the same writer as the grid.
		super.setPrintWriter(out);
		nav.setPrintWriter(out);
	}

	/**
	 * Editable grids accept every allowed type except HIDDEN.
	 */
	private boolean editableGridElem(HTMLElement element)
	{
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && element.getComponent().getType() != HIDDEN;
	}

	public void getIncludeRow() throws Exception
	{
		// Puts the form in include mode, then emits editors without recording a row to return to.
		getCreationForm();
		htmlForm.include();
		gridEdit(-1, false);
	}

	@Override
	public void error() throws Exception
	{
		getCreationForm();
		htmlForm.error();
	}

	/**
	 * For a cached result set, pending cached changes are discarded before the form ends. The
	 * form's result set is closed afterwards, so the next access reloads it.
	 */
	@Override
	public void end() throws Exception
	{
		getCreationForm();
		boolean cached = false;
		CachedResultSet crs = htmlForm.getResultSet();
		if (crs != null && crs.isCached())
		{
			crs.cleanCachedUpdates();
			cached = true;
		}
		htmlForm.end();
		if (cached)
		{
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);
		}
	}

	/**
	 * Inner filter search with extra criteria. forFilter makes the search ignore the master grid.
	 * The Criteria search returns true whenever it doesn't throw, so dependent grids are refreshed
	 * after every successful filter.
	 */
	public boolean filter(Criteria parameters) throws Exception
	{
		forInner = true;
		forFilter = true;
		boolean found = searchResults(parameters, false, true);
		if (found)
		{
			refreshDependentsGrid(false);
		}
		return found;
	}

	public boolean isForFilter()
	{
		return forFilter;
	}

	/**
	 * Has the form emit the script that runs the rule bound to the given grid event under the
	 * given condition.
	 */
	private void designGridEvent(String event, String condition) throws Exception
	{
		htmlForm.designExecuteRule(condition, a.a("") + com.getCode() + a.a("") + event + a.a(""), a.a(""));
	}

	/**
	 * Deletes the row at rowNo, then re-renders the page. The row number read after the delete is
	 * restored afterwards, because refreshPage moves the cursor. A number of 0, meaning no current
	 * row, is not restored.
	 */
	public void delete(int rowNo) throws Exception
	{
		getCreationForm();
		absolute(htmlForm, rowNo);
		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();
		int row = htmlForm.getResultSet().getRow();
		refreshPage();
		if (row > 0)
		{
			htmlForm.getResultSet().absolute(row);
		}
		refreshDependentsGrid(true);
		out.println(a.a("") + com.getCode() + a.a(""));
	}

	@Override
	public void post(boolean updates, boolean after, int rowNo, WFRForm frm) throws Exception
	{
		// Clears the inherited include flag. Only a cached result set has work left here: its
		// pending changes are written through the data connection.
		includeMode = false;
		getCreationForm();
		CachedResultSet crs;
		if ((crs = htmlForm.getResultSet()) != null && crs.isCached())
		{
			crs.applyCachedUpdates(data.connection(), out);
		}
	}

	/**
	 * Footer step after the page's rows. It emits the grid's state flags, paints conditional
	 * colours from the buffered values, marks numeric columns and, in inner mode, the navigation
	 * state.
	 */
	public void showResultsDown() throws Exception
	{
		out.println();
		out.println(a.a(""));
		if (htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
		{
			resizable = htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
		}
		// True when the outer record has data and the result set isn't caching, or when the grid
		// doesn't depend on DB-aware parameters.
		out.println(a.a("") + com.getCode() + a.a("") + ((data.hasData(rs) && !((CachedResultSet) rs).doCache()) || !com.hasDBAwareParamsDependence()) + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + hasData + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + lastGridRowNo + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + com.getCode() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + com.getCode() + a.a("") + com.getCode() + a.a("") + com.getCode() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + htmlForm.getResultSet().doCache() + a.a(""));
		out.println(a.a("") + com.getCode() + a.a("") + resizable + a.a(""));
		boolean alertUpdates = Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""));
		out.println(a.a("") + com.getCode() + a.a("") + alertUpdates + a.a(""));
		if (filteredByMaster && !masterOnCurrent)
		{
			out.println(a.a("") + com.getCode() + a.a(""));
		}
		out.println(a.a("") + com.getCode() + a.a(""));
		// Each key holds a condition and a colour joined together. Keys with one fixed prefix name
		// a rule, and all others are expressions. The map value lists the columns to paint.
		Iterator it = ccolor.map.keySet().iterator();
		for (; it.hasNext();)
		{
			String key = (String) it.next();
			if (key.startsWith(a.a("")))
			{
				String[] values = key.split(a.a(""));
				// rule-based condition: the rule name sits between a 13-character prefix and a closing character
				String method = values[0].substring(13, values[0].length() - 1);
				paintLineUsingRules(method, WFRAppearance.getColor(values[1]), ccolor.map.get(key));
			}
			else
			{
				String[] values = key.split(a.a(""));
				paintLineUsingExpression(values[0], WFRAppearance.getColor(values[1]), ccolor.map.get(key));
			}
		}
		// nc counts only shown grid elements, so numeric-column indexes match header positions.
		int nc = -1;
		for (Iterator c = formElements.iterator(); c.hasNext();)
		{
			HTMLElement el = (HTMLElement) c.next();
			if (gridElements.contains(el) && showElement(el))
			{
				nc++;
				if (el.isNumeric())
				{
					out.println(a.a("") + com.getCode() + a.a("") + nc + a.a(""));
				}
			}
		}
		// Both branches print cellColors. Inner mode also reports the focus flag and the
		// navigation button state.
		if (forInner)
		{
			out.println(cellColors.toString());
			out.println(a.a("") + com.getCode() + a.a("") + notFocusGrid + a.a(""));
			checkNavigation();
		}
		else
		{
			out.println(cellColors.toString());
		}
		// Size counters go back to their starting values. showResultsTop adds to th for each shown
		// element on the next page.
		th = 75;
		tw = 366;
	}

	/**
	 * Returns the visible column elements in grid order, selecting columns first if needed.
	 */
	public List<HTMLElement> getSelectedElements() throws Exception
	{
		selectColumns();
		List<HTMLElement> selected = new ArrayList<HTMLElement>(gridElements.size());
		for (Iterator elements = gridElements.iterator(); elements.hasNext();)
		{
			HTMLElement el = (HTMLElement) elements.next();
			if (showElement(el))
			{
				selected.add(el);
			}
		}
		return selected;
	}

	@Override
	protected void setZIndexJS()
	{
	}

	/**
	 * Runs only for full renders. Reports skip the navigation state.
	 */
	@Override
	public void designJsInit(String div) throws Exception
	{
		if (!forInner)
		{
			if (htmli.getAccess() == AccessType.PERMISSION)
			{
				out.println(a.a("") + com.getCode() + a.a("") + form.getDescription() + a.a(""));
			}
			out.println(a.a("") + com.getCode() + a.a("") + div + a.a("") + tabable + a.a(""));
			if (!isReport())
			{
				checkNavigation();
			}
		}
	}

	/**
	 * Per-row step. It records the row number and counts the row. Then, for every form element, it
	 * buffers the value under the element's name in gridValues and prints the cells of shown
	 * columns.
	 */
	public void showResult(ResultSet rs) throws Exception
	{
		lastGridRowNo = rs.getRow();
		rows++;
		if (ci > 0)
		{
			out.println(a.a(""));
		}
		out.print("");
		boolean separator = false;
		int i = -1;
		for (HTMLElement element : formElements)
		{
			String elementName = "";
			// The name joins the element's field names with a separator (fields [A,B] give A,
			// separator, B). It falls back to DESCRICAO when there are no fields. showResultsTop
			// uses the same rule, so the key already exists.
			for (String dbname : element.getComponent().getFields())
			{
				if (elementName.length() > 0)
				{
					elementName = elementName.concat(a.a("")).concat(dbname);
				}
				else
				{
					elementName = dbname;
				}
			}
			if (elementName == null || elementName.trim().length() == 0)
			{
				elementName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			if (elementName != null && elementName.trim().length() > 0)
			{
				Object value = element.getObjectValue();
				// Two elements with the same name add only one value per row, which keeps every
				// list at length rows.
				if (gridValues.get(elementName).size() < rows)
				{
					// String values are trimmed before wrapping, so expression and rule
					// comparisons ignore padding.
					gridValues.get(elementName).add((value != null && value.getClass() == String.class) ? VariantPool.get(value.toString().trim()) : VariantPool.get(value));
				}
			}
			if (gridElements.contains(element) && showElement(element))
			{
				i++;
				if (separator)
				{
					out.print(a.a(""));
				}
				separator = true;
				// rows - 1 is the zero-based index of this row on the page.
				String value = element.getGridShowValue(this, rows - 1, i);
				if (value == null || value.trim().length() == 0 || value.trim().equals(a.a("")))
				{
					value = a.a("");
				}
				out.print(value);
				hasData = true;
			}
		}
		ci++;
		out.print(a.a(""));
	}

	/**
	 * Scans every component of the form and builds a fresh HTMLGrid for each grid that has
	 * GRID_PAI, only to learn its master. The ones whose master is this component (compared by
	 * reference) are re-rendered and then refresh their own dependents. A master-detail chain is
	 * therefore refreshed depth first.
	 */
	public void refreshDependentsGrid(boolean forceRefresh) throws Exception
	{
		List components = com.getForm().getAllComponents();
		WFRComponent c;
		for (Iterator comps = components.iterator(); comps.hasNext();)
		{
			c = (WFRComponent) comps.next();
			if (c.getType() == GRID && c.getProperty(ComponentProperty.GRID_PAI).length() > 0)
			{
				HTMLGrid grid2 = new HTMLGrid(htmli, data, sys, c, rs, out);
				grid2.setHttpServletRequest(request);
				grid2.setHttpServletResponse(response);
				if (forceRefresh)
				{
					// A forced refresh makes the detail filter by the master's current row instead
					// of the first row of the page.
					grid2.setMasterOnCurrent(true);
				}
				if (grid2.getMasterGridComponent() == com)
				{
					grid2.innerHTML(null, null);
					grid2.refreshDependentsGrid(forceRefresh);
				}
			}
		}
	}

	public boolean isMasterOnCurrent()
	{
		return masterOnCurrent;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void cancelUpdates() throws Exception
	{
		getCreationForm();
		htmlForm.startModify();
		htmlForm.cancelUpdates();
	}

	/**
	 * Decides the columns once. Non-editable grids keep allowed elements named in COLUNAS, or all
	 * of them when COLUNAS is empty, and set each element's tab index to its position in that list
	 * (-1 when absent). Editable grids keep editable types. The choice is sorted and stored in the
	 * session under the form guid plus the component name.
	 */
	private void selectColumns() throws Exception
	{
		if (selected)
		{
			return;
		}
		htmlForm.createElements();
		List formelements = htmlForm.getElements();
		List elements = formelements;
		List eg = new ArrayList(elements.size());
		if (!editable)
		{
			showColumns = Functions.stringToList(com.getProperty(ComponentProperty.COLUNAS), "\n");
			for (int i = 0; i < elements.size(); i++)
			{
				HTMLElement el = (HTMLElement) elements.get(i);
				if (nonEditableGridElem(el))
				{
					String elementName = "";
					for (String dbname : el.getComponent().getFields())
					{
						if (elementName.length() > 0)
						{
							elementName = elementName.concat(a.a("")).concat(dbname);
						}
						else
						{
							elementName = dbname;
						}
					}
					eg.add(el);
					el.setTabIndex(showColumns.indexOf(elementName));
				}
			}
		}
		else
		{
			Collections.sort(elements);
			showColumns = Collections.emptyList();
			for (int i = 0; i < elements.size(); i++)
			{
				HTMLElement el = (HTMLElement) elements.get(i);
				if (editableGridElem(el))
				{
					eg.add(el);
				}
			}
		}
		Collections.sort(eg);
		request.getSession().setAttribute(form.getGuid() + a.a("") + com.getName(), eg);
		request.getSession().setAttribute(form.getGuid() + a.a(""), "");
		// Development mode uses the raw lists. Otherwise the user's saved field settings for this
		// grid filter both lists.
		if (htmli.isDevelopmentMode())
		{
			gridElements = eg;
			formElements = formelements;
		}
		else
		{
			gridElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + getGridField(), eg);
			formElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + getGridField(), formelements);
		}
		selected = true;
	}

	/**
	 * An element is shown only if it is flagged for grid display, is visible and passes the filter
	 * for the current mode.
	 */
	private boolean showElement(HTMLElement el)
	{
		boolean ret = el.getGridShow() && el.isVisible();
		if (editable)
		{
			return ret && editableGridElem(el);
		}
		return ret && nonEditableGridElem(el);
	}

	private WFRAccessPermission getFormPermission() throws Exception
	{
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

	/**
	 * Rebuilds the grid's form from scratch. The search throws when the component references no
	 * form, and it clears any row remembered by gridEdit. Parameters come from PARAMETROS,
	 * evaluated against the outer record, plus any caller criteria with their types.
	 */
	public boolean searchResults(Criteria parameters, boolean oldPosition, boolean innerMode) throws Exception
	{
		forNavigation = false;
		if (!com.hasFormReference())
		{
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		request.getSession().removeAttribute(a.a("") + com.getCode());
		form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
		ResultSet resultSet = null;
		Criteria parameters2 = new Criteria(com.getProperty(ComponentProperty.PARAMETROS), rs, data, request);
		if (parameters != null)
		{
			String key;
			for (Iterator keys = parameters.getKeys(); keys.hasNext();)
			{
				key = (String) keys.next();
				parameters2.addItem(key, parameters.getItem(key).value, parameters.getItem(key).type);
			}
		}
		ResultSet grs;
		// A master grid filters this one only outside filter mode, and only while the master's
		// form result set is open.
		if (this.masterGridComponent != null && !forFilter && (grs = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request)) != null)
		{
			boolean eof = false;
			HTMLGrid gridM = new HTMLGrid(htmli, data, sys, masterGridComponent, rs, out);
			// Unless masterOnCurrent is set, the master is moved to the first row of its current
			// page. A master with no such row, or no data at all, makes this grid start empty.
			if (!masterOnCurrent)
			{
				gridM.getNavigation().gotoFirstFromPage(grs);
				eof = !grs.next();
			}
			else
			{
				eof = !data.hasData(grs);
			}
			if (eof)
			{
				parameters2.setEmptyData(true);
			}
			else
			{
				int row = grs.getRow();
				Criteria grParams = new Criteria(masterGridFilter, grs);
				String key;
				for (Iterator keys = grParams.getKeys(); keys.hasNext();)
				{
					key = (String) keys.next();
					parameters2.addItem(key, grParams.getItem(key).value);
				}
				// Puts the master cursor back on the row the filter values were read from.
				grs.absolute(row);
			}
			filteredByMaster = true;
		}
		// A form configured to open as a search starts with no data, except in inner renders.
		if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") && !forInner)
		{
			parameters2.setEmptyData(true);
		}
		htmlForm = new HTMLForm(htmli, sys, com.getProperty(ComponentProperty.CODIGO_FORM), data, out, parameters2, false, true, !data.isInInsert(rs), request);
		htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);
		resultSet = data.getFormResultSet(form.getCodeStr(), request);
		// While the outer record is being inserted, a parameterized grid switches its result set
		// to caching. Edits then wait in the cache until post applies them.
		if (data.isInInsert(rs) && hasParams)
		{
			((CachedResultSet) resultSet).setDoCache(true);
		}
		// Navigation always starts from before the first row.
		resultSet.beforeFirst();
		navigateResults(a.a(""), oldPosition, innerMode);
		return true;
	}

	/**
	 * Page size comes from configuration unless PAGINACAO is set. A non-numeric PAGINACAO makes
	 * parseInt throw. GRID_PAI is split into entries, and each entry into fields. The first
	 * entry's first field names the master grid, and the second field of each entry is appended to
	 * masterGridFilter.
	 */
	public HTMLGrid(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception
	{
		super(htmli, data, sys, com, rs, out);
		row = "";
		lastGridRowNo = 0;
		this.hasParams = com.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		int pageSize = WFRConfig.config().getInt(a.a(""), a.a(""));
		if (com.getProperty(ComponentProperty.PAGINACAO).length() > 0 && !com.getProperty(ComponentProperty.PAGINACAO).equals(""))
		{
			pageSize = Integer.parseInt(com.getProperty(ComponentProperty.PAGINACAO));
		}
		this.nav = new HTMLNavigation(htmli, this, pageSize, data, sys, com, rs, a.a(""), out);
		this.nav.setNavigationType(HTMLNavigation.NAV_TYPE_CUST);
		this.ccolor = new ConditionalColor();
		editable = (com.getProperty(ComponentProperty.EDITAVEL)).compareToIgnoreCase("") == 0;
		if (com.getProperty(ComponentProperty.GRID_PAI).length() > 0)
		{
			if (!forFilter)
			{
				String masterName = "";
				masterGridFilter = "";
				String masterFilters[];
				// When splitting yields no entries, the whole property is treated as a single
				// entry.
				if ((masterFilters = com.getProperty(ComponentProperty.GRID_PAI).split(a.a(""))).length == 0)
				{
					masterFilters = new String[1];
					masterFilters[0] = com.getProperty(ComponentProperty.GRID_PAI);
				}
				for (int f = 0; f < masterFilters.length; f++)
				{
					String fields[];
					if ((fields = masterFilters[f].split("")).length > 0)
					{
						if (masterName.length() == 0)
						{
							masterName = fields[0].trim();
						}
						if (fields.length > 1)
						{
							if (masterGridFilter.length() > 0)
							{
								masterGridFilter += a.a("");
							}
							masterGridFilter += fields[1].trim();
						}
					}
				}
				masterGridComponent = com.getForm().getComponentByName(masterName);
			}
		}
	}

	public void setMasterOnCurrent(boolean masterOnCurrent)
	{
		this.masterOnCurrent = masterOnCurrent;
	}

	public WFRComponent getMasterGridComponent()
	{
		return masterGridComponent;
	}

	/**
	 * Creates the form lazily, without criteria. A form already created by searchResults is
	 * reused.
	 */
	public HTMLForm getCreationForm() throws Exception
	{
		if (htmlForm == null)
		{
			form = sys.getForm(com.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			htmlForm = new HTMLForm(htmli, sys, com.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true, request);
			htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}
		return htmlForm;
	}

	/**
	 * Positions on the row and prints its cell array without entering edit mode.
	 */
	public void getRow(int multydataRow) throws Exception
	{
		getCreationForm();
		absolute(htmlForm, multydataRow);
		selectColumns();
		out.println(a.a("") + com.getCode() + a.a("") + getRowArray() + a.a(""));
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String oInstance) throws Exception
	{
		// Re-renders when no instance is given, when it is empty or equals a fixed marker, when
		// the grid has parameters, or when the grid has a master. Only a non-empty, non-marker
		// instance on a grid with neither parameters nor master is ignored.
		if (hasParams && oInstance != null && !oInstance.equals(a.a("")) || oInstance == null || oInstance.length() == 0 || oInstance.equals(a.a("")) || com.getProperty(ComponentProperty.GRID_PAI).length() > 0)
		{
			forNavigation = false;
			forInner = true;
			notFocusGrid = true;
			setPrintWriter(new InnerPrintWriter(this.out));
			designJs();
			checkNavigation();
			forInner = false;
			this.out.println(a.a("") + com.getCode() + a.a(""));
		}
	}

	public static boolean isAllowed(HTMLElement element)
	{
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType());
	}

	/**
	 * Pages through the form's records. A full render first emits the grid's setup lines:
	 * identity, geometry, flags, master link, toolbar buttons and event scripts. It then restores
	 * any row remembered by gridEdit, lets the navigation page, and collects errors from the form
	 * and the shown elements.
	 */
	public void navigateResults(String navigationAction, boolean oldPosition, boolean forInner) throws Exception
	{
		if (forInner)
		{
			this.forInner = true;
			setPrintWriter(new InnerPrintWriter(out));
		}
		getCreationForm();
		if (!this.forInner)
		{
			StringBuilder html = new StringBuilder();
			htmlForm.addFormLoadInformations();
			html.append(a.a("")).append(com.getCode()).append(a.a("")).append(getClass().getSimpleName());
			html.append(a.a(""));
			html.append(sys.getCode()).append(a.a(""));
			html.append(com.getForm().getCode()).append(a.a(""));
			html.append(com.getCode()).append(a.a(""));
			html.append(getX()).append(a.a(""));
			html.append(getY()).append(a.a(""));
			html.append(getWidth()).append(a.a(""));
			html.append(getHeight()).append(a.a(""));
			html.append(form.getCode());
			html.append(a.a(""));
			out.println(html);
			out.println(a.a("") + com.getCode() + a.a("") + form.getGuid() + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("") + form.getWidth() + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("") + form.getHeight() + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("") + ((com.getProperty(ComponentProperty.EDITAVEL)).compareToIgnoreCase("") == 0) + a.a(""));
			out.println(a.a("") + com.getCode() + a.a("") + ((com.getProperty(ComponentProperty.CHAMA_SUB_FORM)).compareToIgnoreCase("") == 0) + a.a(""));
			if (isReadOnly())
			{
				out.println(a.a("") + com.getCode() + a.a(""));
			}
			if (!isEnabled())
			{
				out.println(a.a("") + com.getCode() + a.a(""));
			}
			if ((com.getProperty(ComponentProperty.PERMITE_ORDENACAO)).equalsIgnoreCase(""))
			{
				out.println(a.a("") + com.getCode() + a.a(""));
			}
			if (com.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0 && Functions.isNumeric(com.getProperty(ComponentProperty.ALTURA_LINHA)))
			{
				out.println(a.a("") + com.getCode() + a.a("") + com.getProperty(ComponentProperty.ALTURA_LINHA) + a.a(""));
			}
			if (com.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0 && Functions.isNumeric(com.getProperty(ComponentProperty.LARGURA_CABECALHO)))
			{
				out.println(a.a("") + com.getCode() + a.a("") + com.getProperty(ComponentProperty.LARGURA_CABECALHO) + a.a(""));
			}
			if (com.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase(a.a("")))
			{
				out.println(a.a("") + com.getCode() + a.a(""));
			}
			if (masterGridComponent != null)
			{
				out.println(a.a("") + com.getCode() + a.a("") + masterGridComponent.getName() + a.a(""));
				out.println(a.a("") + com.getCode() + a.a("") + masterGridFilter + a.a(""));
			}
			out.print(a.a("") + com.getCode() + a.a(""));
			// Each toolbar flag is 1 or -1. Include, alter and delete combine the user's form
			// permission with the form's own flag, and permission-editing mode forces all three to
			// 1.
			out.print((((getFormPermission().getInclude() && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1));
			out.print(a.a(""));
			out.print((((!(getFormPermission().getReadOnly()) && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1));
			out.print(a.a(""));
			out.print((((getFormPermission().getDelete() && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1));
			out.print(a.a(""));
			out.print(((form.getIMGUpdate()) ? 1 : -1));
			out.println(a.a(""));
			out.print(a.a("") + com.getCode() + a.a(""));
			out.print(((form.getIMGSave()) ? 1 : -1));
			out.print(a.a(""));
			out.print(((form.getIMGCancel()) ? 1 : -1));
			out.println(a.a(""));
			out.print(a.a("") + com.getCode() + a.a(""));
			out.print(((form.getIMGSave()) ? 1 : -1));
			out.print(a.a(""));
			out.print(((form.getIMGCancel()) ? 1 : -1));
			out.println(a.a(""));
			designGridEvents();
		}
		if (request.getSession().getAttribute(a.a("") + com.getCode()) != null)
		{
			htmlForm.absolute((Integer) request.getSession().getAttribute(a.a("") + com.getCode()));
			request.getSession().removeAttribute(a.a("") + com.getCode());
		}
		nav.navigateResults(com.getProperty(ComponentProperty.CODIGO_FORM), navigationAction, 1, request);
		errors.addAll(form.getErrors());
		for (HTMLElement element : gridElements)
		{
			errors.addAll(element.getErrors());
		}
		// Only plain navigation refreshes dependents. Searches, filters and refreshPage clear
		// forNavigation.
		if (forNavigation)
		{
			refreshDependentsGrid(false);
		}
	}

	private void checkNavigation()
	{
		// Each flag is the negation of the matching navigation call.
		out.println(a.a("") + com.getCode() + a.a("") + !nav.first() + a.a("") + !nav.previous() + a.a("") + !nav.next() + a.a("") + !nav.last() + a.a(""));
	}

	/**
	 * Header step. It resets the per-page buffers, creates an empty value list for every element
	 * name, and builds title, width and field arrays from the shown elements in column order.
	 * Titles are translated with the application resources and escaped for JS.
	 */
	public void showResultsTop() throws Exception
	{
		selectColumns();
		boolean separator = false;
		gridValues = new LinkedHashMap<String, List<Variant>>();
		showFormColumns = new ArrayList<String>();
		StringBuilder titles = new StringBuilder();
		titles.append(a.a("")).append(com.getCode()).append(a.a(""));
		StringBuilder widths = new StringBuilder();
		widths.append(a.a("")).append(com.getCode()).append(a.a(""));
		StringBuilder fields = new StringBuilder();
		fields.append(a.a("")).append(com.getCode()).append(a.a(""));
		row = "";
		for (Iterator it = formElements.iterator(); it.hasNext();)
		{
			HTMLElement oc = (HTMLElement) it.next();
			String elementName = "";
			for (String dbname : oc.getComponent().getFields())
			{
				if (elementName.length() > 0)
				{
					elementName = elementName.concat(a.a("")).concat(dbname);
				}
				else
				{
					elementName = dbname;
				}
			}
			if (elementName == null || elementName.trim().length() == 0)
			{
				elementName = oc.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			if (elementName != null && elementName.trim().length() > 0)
			{
				gridValues.put(elementName, new LinkedList<Variant>());
			}
			if (gridElements.contains(oc))
			{
				if (showElement(oc))
				{
					if (oc.getWidth() > tw)
					{
						tw = oc.getGridWidth() + 22 + 15 + 15;
					}
					th += oc.getHeight() + 15;
				}
				if (showElement(oc))
				{
					elementName = "";
					for (String dbname : oc.getComponent().getFields())
					{
						if (elementName.length() > 0)
						{
							elementName = elementName.concat(a.a("")).concat(dbname);
						}
						else
						{
							elementName = dbname;
						}
					}
					if (elementName == null || elementName.trim().length() == 0)
					{
						elementName = oc.getComponent().getProperty(ComponentProperty.DESCRICAO);
					}
					// A column's position in showFormColumns is the index the colour painters
					// emit.
					showFormColumns.add(elementName);
					columns++;
					if (separator)
					{
						titles.append(a.a(""));
						widths.append(a.a(""));
						fields.append(a.a(""));
						row += a.a("");
					}
					separator = true;
					String ds = Functions.stringToJs(Functions.translate(oc.getComponent().getProperty(ComponentProperty.DESCRICAO), com.getForm(), form.getSystem().getApplicationResources()), true);
					titles.append(a.a("")).append(ds).append(a.a(""));
					widths.append(oc.getGridWidth());
					fields.append(oc.getComponent().getCodeStr());
					row += oc.getComponent().getCode() + a.a("");
				}
			}
		}
		titles.append(a.a(""));
		widths.append(a.a(""));
		fields.append(a.a(""));
		row += a.a("");
		out.println(titles);
		out.println(widths);
		out.println(fields);
		int currentRow = htmlForm.getResultSet().getRow();
		out.println(a.a("") + com.getCode() + a.a("") + currentRow + a.a(""));
		out.println(a.a("") + com.getCode() + a.a(""));
	}

	/**
	 * Single-argument form: opens the form in edit mode before positioning.
	 */
	public void gridEdit(int multydataRow) throws Exception
	{
		gridEdit(multydataRow, true);
	}

	@Override
	public void refresh() throws Exception
	{
		// Closing the result set and dropping the form forces both to be rebuilt before the
		// re-render.
		data.closeFormResultSet(com.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;
		getCreationForm();
		innerHTML(null, null);
		refreshDependentsGrid(false);
	}

	public void setForFilter(boolean forFilter)
	{
		this.forFilter = forFilter;
	}

	@Override
	public boolean setValue(String oInstance) throws Exception
	{
		// A grid has no single value to set from an instance.
		return false;
	}

	/**
	 * Uses the same name rule as showResult. An empty showColumns accepts every allowed type.
	 */
	private boolean nonEditableGridElem(HTMLElement element)
	{
		String elementName = "";
		for (String dbname : element.getComponent().getFields())
		{
			if (elementName.length() > 0)
			{
				elementName = elementName.concat(a.a("")).concat(dbname);
			}
			else
			{
				elementName = dbname;
			}
		}
		return ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && (showColumns.size() == 0 || showColumns.contains(elementName));
	}

	public boolean searchResults(List<String> showColumns, List<String> filters, List<String> sortColumns, boolean keepPos, boolean forInner) throws Exception
	{
		// Delegates to the Criteria search with no criteria, using keepPos as oldPosition and
		// forInner as innerMode.
		return searchResults((Criteria) null, keepPos, forInner);
	}

	private void designGridEvents() throws Exception
	{
		// Emits the rule script for each grid event. Only the last one carries a condition.
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), a.a(""));
	}

	public HTMLNavigation getNavigation()
	{
		return nav;
	}

	/**
	 * Applies a rule-based colour per buffered row, using the same column gate as the expression
	 * painter. A client-side JS rule is emitted as script that loads each row's values and calls
	 * the rule. A server rule runs here with two parameters: a map of column names to that row's
	 * values, and the row index.
	 */
	private void paintLineUsingRules(String ruleName, String color, Collection<String> selectedColumns) throws Exception
	{

		String ruleReducedName = RulesFunctions.reduceVariable(ruleName);
		String keys[] = gridValues.keySet().toArray(new String[0]);
		Integer rowCount = gridValues.get(keys[0]).size();
		String cols = "";
		int c;
		for (c = 0; c < showFormColumns.size(); c++)
		{
			if (selectedColumns.contains(showFormColumns.get(c)))
			{
				cols += a.a("") + c;
			}
		}

		if (selectedColumns.size() == 0 || cols.length() > 0)
		{
			if (sys.getJSManager().isJSRule(ruleName))
			{
				for (int r = 0; r < rowCount; r++)
				{
					out.println(a.a("") + com.getCode() + a.a("") + r + a.a(""));
					for (String key : keys)
					{
						out.println(a.a("") + com.getCode() + a.a("") + r + a.a("") + key + a.a("") + gridValues.get(key).get(r).toJS() + a.a(""));
					}

					String prefixRule = a.a("") + sys.getCode() + a.a("") + r;

					out.println(a.a("") + prefixRule + a.a("") + ruleReducedName + a.a("") + sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + com.getCode() + a.a("") + r + a.a("") + r + a.a(""));
					out.println(a.a("") + prefixRule + a.a(""));
					out.println(a.a("") + com.getCode() + a.a("") + r + a.a("") + prefixRule + cols + a.a(""));
					out.println(a.a("") + prefixRule + a.a(""));
					out.println(a.a("") + com.getCode() + a.a("") + r + a.a("") + color + a.a("") + cols + a.a(""));
					out.println(a.a(""));
				}
			}
			else
			{
				WFRFormData formData = new WFRFormData((WFRResultSet) data.getFormResultSet(form.getCodeStr(), request), request, form, data, out);
				WFRRuleClient client = new WFRRuleClient(sys, data, new WFRPrintWriter(out), request);
				WFRRuleManager manager = sys.getRuleManager();
				WFRRule rule = manager.getRuleClass(ruleName, client, data.connection(), formData, this.htmli.isDevelopmentMode());
				for (int r = 0; r < rowCount; r++)
				{
					Map values = new HashMap<String, Variant>();
					for (String key : keys)
					{
						values.put(key, gridValues.get(key).get(r));
					}
					Variant[] params = new Variant[2];
					params[0] = VariantPool.get(values);
					params[1] = VariantPool.get(Integer.valueOf(r));
					// Each row's rule run gets its own transaction, committed right after it.
					data.connection().startTransactionIfNecessary();
					Variant result = rule.execute(params);
					data.connection().commitTransaction();

					// A true BOOLEAN paints with the configured colour, and a STRING result is
					// used as the colour itself. Any other result type paints nothing.
					if (result.getType() == WFRRuleType.BOOLEAN)
					{
						if (result.getBoolean())
						{
							out.println(a.a("") + com.getCode() + a.a("") + r + a.a("") + color + a.a("") + cols + a.a(""));

						}
					}
					else
					{
						if (result.getType() == WFRRuleType.STRING)
						{
							out.println(a.a("") + com.getCode() + a.a("") + r + a.a("") + result.toJS() + cols + a.a(""));

						}
					}
				}
			}
		}
	}

	/**
	 * Column name to per-row values for the current page. It is recreated in showResultsTop and
	 * read by both painters.
	 */
	private Map<String, List<Variant>> gridValues;
	private String row;
	private HTMLForm htmlForm;
	/**
	 * Starts true so plain navigation refreshes dependent grids.
	 */
	private boolean forNavigation = true;
	private ConditionalColor ccolor;
	private StringBuilder cellColors = new StringBuilder();
	/**
	 * Set once a search was filtered by a master grid. showResultsDown reads it together with
	 * masterOnCurrent.
	 */
	private boolean filteredByMaster;
	/**
	 * Cursor row of the last row shown, used to restore position after re-rendering.
	 */
	private int lastGridRowNo;
	private List<String> showFormColumns;

	private void absolute(HTMLForm htmlForm, int rowNo) throws Exception
	{
		htmlForm.absolute(rowNo);
	}

	@Override
	public boolean setValue(String fieldName, String value) throws Exception
	{
		// Handles only fields named in PARAMETROS, on a grid with parameters whose outer record
		// has data. It returns whether the stored value changed, treating an old null as empty:
		// old 5 and new 5 give false.
		if (hasParams && rs != null && data.hasData(rs) && new Criteria(com.getProperty(ComponentProperty.PARAMETROS)).hasValue(fieldName))
		{
			String oldField = rs.getString(fieldName);
			if (oldField == null)
			{
				oldField = "";
			}
			super.setValue(fieldName, value);
			return !oldField.equals(rs.getString(fieldName));
		}
		return false;
	}

	// Maps each color condition to the columns it applies to
	private class ConditionalColor
	{
		/**
		 * Condition key to the column names it paints. An empty collection means the whole row.
		 */
		private HashMap<String, Collection<String>> map = new HashMap<String, Collection<String>>();

		/**
		 * Reads COR_CONDICIONAL line by line. The first token keeps the condition and colour that
		 * showResultsDown splits later, and the second lists column names, trimmed with blanks
		 * dropped. Repeated keys merge their column lists.
		 */
		public ConditionalColor()
		{
			StringTokenizer lines = new StringTokenizer(com.getProperty(ComponentProperty.COR_CONDICIONAL), "\n");
			while (lines.hasMoreTokens())
			{
				StringTokenizer tokens = new StringTokenizer(lines.nextToken(), a.a(""));
				if (tokens.hasMoreTokens())
				{
					String key = new String(tokens.nextToken());

					Collection columns = new ArrayList<String>();
					if (tokens.hasMoreTokens())
					{
						StringTokenizer tokensColumns = new StringTokenizer(tokens.nextToken(), a.a(""));

						int i = 0;
						while (tokensColumns.hasMoreTokens())
						{
							String token;
							token = tokensColumns.nextToken();
							if ((token = token.trim()).length() > 0)
							{
								columns.add(token);
							}
							i++;
						}
					}

					if (map.containsKey(key))
					{
						Collection itens = map.get(key);
						itens.addAll(columns);
					}
					else
					{
						map.put(key, columns);
					}
				}
			}
		}
	}
}
