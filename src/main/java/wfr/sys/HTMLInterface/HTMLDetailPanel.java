/*
 * Embeds a child HTMLForm in a parent screen as a detail panel whose rows are filtered by
 * master-detail criteria parsed from the parent result set and the component's PARAMETROS
 * property. Most lifecycle methods first call init(), which keeps an existing form, or initAll(),
 * which builds a new one. They then forward to the child form or to each of its elements, usually
 * only when hasParams is true. The fields hasParams, deleted and includeMode are shared across
 * calls: post() may set deleted, which end() later reads, and include(), cancel() and post()
 * switch includeMode.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;

public class HTMLDetailPanel extends HTMLElement {
	private static final long serialVersionUID = -6551700920328434132L;
	/**
	 * Starts true, but init() and initAll() recompute it on every call from whether PARAMETROS is
	 * non-empty.
	 */
	private boolean hasParams = true;
	/**
	 * Set by post() when it takes the delete branch, so that end() calls form.endDelete() instead
	 * of form.end().
	 */
	private boolean deleted = false;
	/**
	 * Stays null until createForm runs for a component with a form reference; most methods
	 * dereference it right after init()/initAll().
	 */
	private HTMLForm form;

	public void end() throws Exception {
		// init() keeps the current form and refreshes hasParams before the deleted flag picks how
		// the child form is finished.
		init();
		if (hasParams) {
			if (deleted)
				form.endDelete();
			else
				form.end();
		}
	}

	public HTMLDetailPanel(HTMLInterface htmli, WFRData data, WFRSystem sys,
			WFRComponent component, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	public void first() throws Exception {
		initAll();
		form.createElements();
		for (HTMLElement element : form.getElements())
			element.first();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#getHeight()
	 */
	public int getHeight() {
		// Reports one pixel less than the component's own height; getWidth does the same for
		// width.
		return (this.component.getHeight() - 1);
	}
	
	public HTMLForm getCreationForm(){
		return form;
	}

	public ResultSetProperties getParentResultSetPropertis() {
		return this.data.getResultSetProperties(this.rs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#designJsObject()
	 */
	public void designJsObject() throws Exception {
		initAll();
		// Without a form reference createForm never builds the form, so the call below would fail;
		// a WFRException is thrown first instead.
		if (!component.hasFormReference()) {
			throw new WFRException(
					ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		final StringBuilder js = new StringBuilder();
		form.addFormLoadInformations();
		// Writes one JavaScript statement carrying the component code, class name, system and form
		// codes, position, size, the description escaped by Functions.stringToJs, and the show
		// value.
		js.append(a.a("")).append(component.getCode())
				.append(a.a("")).append(this.getClass().getSimpleName()).append(
						a.a(""));
		js.append(this.component.getForm().getSystem().getCode()).append(
				a.a(""));
		js.append(this.component.getForm().getCode()).append(a.a(""));
		js.append(this.component.getCode()).append(a.a(""));
		js.append(this.getX()).append(a.a(""));
		js.append(this.getY()).append(a.a(""));
		js.append(this.getWidth()).append(a.a(""));
		js.append(this.getHeight()).append(a.a(""));
		js.append(
				Functions.stringToJs(this.component.getDescription())).append(
				a.a(""));
		js.append(this.getJsShowValue()).append(a.a(""));
		js.append(a.a(""));
		out.println(js);
	}

	public void cancel() throws Exception {
		init();
		if (hasParams) {
			this.initAll();
			form.cancelUpdates(true, false);
			// Clearing includeMode after the cancel lets a later include() start a new insert.
			includeMode = false;
		}
	}

	public boolean setValue(String variable, String value) throws Exception {
		// Only acts when parameters exist, rs is non-null and has data, and the variable is one of
		// the parameter criteria; in every other case it returns false and changes nothing.
		if (hasParams && this.rs != null && this.data.hasData(this.rs) && (new Criteria(this.component.getProperty(ComponentProperty.PARAMETROS)).hasValue(variable))) {
			String old = this.rs.getString(variable);
			// A null old value is treated as "", so the method returns true only if the stored
			// text really changed. For example, null becoming "" returns false, and "1" becoming
			// "2" returns true.
			if (old == null)
				old = "";
			super.setValue(variable, value);
			return !old.equals(this.rs.getString(variable));
		}
		return false;
	}

	public void innerHTML(WFRPrintWriter out, String eventsAndOptions)
			throws Exception {
		// An empty option string forces a full rebuild; otherwise the form is built only if none
		// exists yet.
		if (eventsAndOptions.length() == 0)
			initAll();
		else if (this.form == null)
			init();

		// May switch the child form into edit or include mode so it matches the parent before
		// rendering.
		checkMode();

		form.createElements();
		for (int x = 0; x < form.getElements().size(); x++) {
			HTMLElement h = form.getElements().get(x);
			// Each element gets a new writer wrapped around this.out, so the out argument passed
			// in is replaced and never used.
			out = new WFRPrintWriter(this.out);
			// While the child result set is inserting and the option string equals one particular
			// value, the elements receive a different fixed option string instead.
			if (this.data.isInInsert(this.form.getResultSet())
					&& (a.a("")).equals(eventsAndOptions))
				h.innerHTML(out, a.a(""));
			else
				h.innerHTML(out, eventsAndOptions);
		}
	}
	
	@Override
	public boolean setValue(String value) throws Exception {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wfr.sys.HTMLInterface.HTMLElement#setHttpServletRequest(javax.servlet.
	 * http.HttpServletRequest)
	 */
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
		if (form != null)
			form.setHttpServletRequest(request);
	}

	private void createForm(boolean reload) throws Exception {
		if (this.component.hasFormReference()) {
			Criteria c = null;
			if (hasParams)
				c = this.data.parseMasterDetail(this.rs, this.component
						.getProperty(ComponentProperty.PARAMETROS), this.request);
			// An existing form is reused unless reload is true; the criteria c stay null when
			// there are no parameters.
			if (this.form == null || reload)
				this.form = new HTMLForm(this.htmli, this.sys,
						this.component.getProperty(ComponentProperty.CODIGO_FORM), this.component
								.getCodeStr(), this.data, this.out, c, !reload,
						this.request);

			// Registers the child result set in data under the child form's code, where other
			// components can look it up.
			this.data.setFormResultSet(this.form.getWFRForm().getCodeStr(),
					this.form.getResultSet());
			// Child offsets are the panel offset plus the component position; for example, top 100
			// and Y 20 give 120.
			this.form.setOffSetTop(this.top + this.component.getY());
			this.form.setOffSetLeft(this.left + this.component.getX());
			this.form.setHttpServletRequest(this.request);
			// includeMode mirrors whether the child result set is currently in insert.
			this.includeMode = this.data.isInInsert(this.form.getResultSet());
		}
	}

	public void init() throws Exception {
		this.hasParams = this.component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(false);
	}

	public void edit() throws Exception {
		initAll();
		if (hasParams) {
			// Edits the child directly when the parent is inserting, the parent has no row, or the
			// child already has a row. Otherwise the parent row exists with no child row, so a
			// blank child insert starts instead.
			if (data.isInInsert(rs) || !data.hasData(rs)
					|| data.hasData(form.getResultSet()))
				form.edit();
			else {
				this.include(true);
			}
		}
	}

	public void error() throws Exception {
		this.init();
		form.error();
	}

	public void absolute(int row) throws Exception {
		// Row positioning is forwarded only while the parent result set is browsing.
		if (this.data.isBrowse(rs)) {
			initAll();
			form.createElements();
			for (HTMLElement element : this.form.getElements())
				element.absolute(row);
		}
	}

	public void post(boolean validate, boolean validateRequired, int row,
			WFRForm form) throws Exception {
		init();
		if (hasParams) {
			// Deletes the child row when the request parameter named after the component code
			// equals a set marker value and deletion is enabled by either the EXCLUIR_SE_INVISIVEL
			// property or a system advanced property. Otherwise the child updates are posted.
			if (request != null
					&& (a.a("")).equals(request
							.getParameter(a.a("")
									+ this.component.getCode()))
					&& (this.component.getPropertyAsBool(ComponentProperty.EXCLUIR_SE_INVISIVEL) || Functions
							.stringToBoolean(this.sys
									.getAdvancedProperty(a.a(""), (sys.isLegacy() ? "" : ""))))) {
				this.form.delete(validate, new Int(row), form, false);
				this.deleted = true;
			} else
				this.form.postUpdates(validate, validateRequired, row, form,
						false, false);
			this.includeMode = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wfr.sys.HTMLInterface.HTMLElement#setHttpServletResponse(javax.servlet
	 * .http.HttpServletResponse)
	 */
	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
		if (form != null)
			form.setHttpServletResponse(response);
	}

	public void include(boolean blank) throws Exception {
		initAll();
		if (!this.hasParams)
			return;
		// Includes only once per insert cycle, and only when the child has no row; the filter is
		// rebuilt from the parent's current row first.
		if (!includeMode && !this.data.hasData(this.form.getResultSet())) {
			this.form.setFormFilter(this.data.parseMasterDetail(this.rs,
					this.component.getProperty(ComponentProperty.PARAMETROS), this.request));
			includeMode = true;
			this.form.include(blank);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#setParentForm(wfr.sys.HTMLInterface.HTMLForm)
	 */
	public void setParentForm(HTMLForm form) {
		this.parentForm = form;
		if (this.form != null) {
			// The child form is registered under the parent and inherits its access; this only
			// happens once the child form exists.
			parentForm.addChild(this.form);
			try {
				this.form.setAccess(this.parentForm.getAccess());
			} catch (Exception ex) {
				//desconsiderado intencionalmente
			}
		}
	}

	public void delete(boolean validate, Int errorCount, WFRForm invoker)
			throws Exception {
		init();
		if (hasParams) {
			this.form.delete(validate, errorCount, invoker, false);
		}
	}

	public void next() throws Exception {
		initAll();
		form.createElements();
		for (HTMLElement element : this.form.getElements())
			element.next();

	}

	public void startModify() throws Exception {
		init();
		if (hasParams) {
			this.form.startModify();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#getWidth()
	 */
	public int getWidth() {
		return (this.component.getWidth() - 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#last()
	 */
	public void last() throws Exception {
		initAll();
		form.createElements();
		for (HTMLElement element : this.form.getElements())
			element.last();
	}

	public void previous() throws Exception {
		initAll();
		form.createElements();
		for (HTMLElement element : this.form.getElements())
			element.previous();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#designJsInit(String)
	 */
	public void designJsInit(String insideDiv) throws Exception {
		// Requires both form and parentForm to be non-null, so a form-building call and
		// setParentForm must run first.
		this.form.setAccess(this.parentForm.getAccess());
		this.form.createElements();
		this.form.setOffSetTop(this.top + this.component.getY());
		this.form.setOffSetLeft(this.left + this.component.getX());
		Iterator it;
		for (it = this.form.getElements().iterator(); it.hasNext();) {
			HTMLElement h = (HTMLElement) it.next();
			h.setReport(report);
			// Raises each element above the panel; for example, panel z-index 5 and element
			// z-index 2 give 8.
			h.setZIndex(this.getZIndex() + h.getZIndex() + 1);
		}
		this.form.designJsComponents(a.a("")
				+ this.component.getCode(), tabable);
		out.println(a.a("") + this.component.getCode()
				+ a.a("") + insideDiv
				+ a.a("") + tabable
				+ a.a(""));
	}

	protected void setDiv(String div) throws Exception {
		// Passes the div on to every child element, building the elements first.
		this.div = div;
		List l = null;

		if (form != null) {
			form.createElements();
			if ((l = form.getElements()) != null)
				for (Iterator it = l.iterator(); it.hasNext();) {
					HTMLElement h = (HTMLElement) it.next();
					h.setDiv(div);
				}

		}
	}

	public void endDelete() throws Exception {
		init();
		if (hasParams) {
			form.endDelete();
			// The form is rebuilt after the delete finishes.
			initAll();
		}
	}

	private void checkMode() throws Exception {

		// Both checks run in turn: a parent in edit mode puts a browsing child into edit, and a
		// parent in include mode starts a blank child insert.
		ResultSetProperties rsp = getParentResultSetPropertis();

		if (rsp.isInEditMode() && this.form.isInBrowseMode())
			this.edit();
		if (rsp.isInIncludeMode() && this.form.isInBrowseMode())
			this.include(true);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wfr.sys.HTMLInterface.HTMLElement#refresh()
	 */
	public void refresh() throws Exception {

		if (this.component.hasFormReference()) {

			// Closes the cached form and object result sets so that initAll reloads the data. An
			// empty option string is then passed to innerHTML, which rebuilds the form once more
			// before rendering.
			this
					.data
					.closeFormResultSet(this.component
							.getProperty(ComponentProperty.CODIGO_FORM), null);
			this.data.closeObjectResultSet(this.component);

			initAll();

			if (this.data.isInEdit(this.rs))
				this.edit();

			innerHTML(new WFRPrintWriter(this.out), "");
		}
	}

	public void setOffSetLeft(int left) {
		this.left = left;
		if (form != null)
			form.setOffSetLeft(this.left + this.component.getX());
	}

	public List getErrors() {

		// Builds a new list on each call: the panel's own errors, then the form's errors, then
		// every child element's errors.
		List errs = new ArrayList();

		errs.addAll( errors );
		
		if (form != null) {

			List elementList = form.getElements();
			
			errs.addAll( form.getErrors() );
			
			if (elementList != null)
				for (int i = 0; i < elementList.size(); i++)
					errs.addAll(((HTMLElement) elementList.get(i))
							.getErrors());

		}

		return errs;
	}

	public void setOffSetTop(int t) {
		this.top = t;
		if (form != null)
			form.setOffSetTop(this.top + this.component.getY());
	}

	/**
	 * Same as init() except that a new HTMLForm is always created.
	 */
	private void initAll() throws Exception {
		this.hasParams = this.component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(true);
	}

}
