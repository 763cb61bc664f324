/*
 * Tests WFRRuleClient by handing it a PrintWriter over a StringWriter and reading back what it
 * wrote, with no browser or servlet container. emptySystem gives a WFRSystem whose loaders and
 * lookups answer null, the empty string or nothing, so forms can be built without loading a
 * system; WFRFormPartsTest builds on it too. The session test puts a request in
 * HTMLInterface.CURRENT_REQUEST, as RequestFilter does for each request, and removes it
 * afterwards.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import wfr.com.WFRAction;
import wfr.com.WFRCustomForm;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMenu;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Resources;

/** The commands a rule sends to the page, as written by WFRRuleClient. */
public class WFRRuleClientTest {

	/**
	 * A system with nothing loaded: no forms, properties, data types or menus, and no
	 * messages (their bundle's name is hidden, so wfr.util.Resources cannot load).
	 */
	public static WFRSystem emptySystem() {
		// Each override answers null, the empty string or nothing, so a form, report, menu or
		// action reached through this system is null.
		return new WFRSystem() {
			public Resources getResources() { return null; }
			public void reloadForm(String code, DBConnection connection) {}
			public void updateSubconection(Integer dbCod, String dbConection, WFREFile file, Boolean main) {}
			public void reloadReport(String file) {}
			public Map<String, List<WFRAction>> getAllActions() { return null; }
			protected List<WebrunProperties> createSystemDataTypes() { return null; }
			// Every system property reads as the empty string, not null.
			public String getProperty(ComponentProperty property) { return ""; }
			protected WFRForm loadForm(DBConnection db, String code) { return null; }
			public WFRReport getReport(String code, DBConnection db) { return null; }
			public List<WFRAction> getActions(String formGuid) { return null; }
			protected void createSystemProperties() {}
			public WFRForm getForm() { return null; }
			protected List<WFRForm> createFormList() { return null; }
			protected List<WebrunProperties> createSystemDataDictionary() { return null; }
			protected List<WFRMenu> createSystemMenus(DBConnection db) { return null; }
		};
	}

	@Test
	public void progressBarTextIsWrittenAsAScriptString() {
		StringWriter page = new StringWriter();
		// The text holds apostrophes: the page must contain only the form stringToJs gives, never
		// the raw text, so a quote cannot end the script string early.
		new WFRRuleClient(null, null, new PrintWriter(page)).setTextProgressBar("O'Brien's orders");
		assertTrue(page.toString().contains(Functions.stringToJs("O'Brien's orders")));
		assertFalse(page.toString().contains("O'Brien"));
	}

	@Test
	public void aFormIsOpenedAtTheAskedPage() throws Exception {
		WFRSystem system = emptySystem();
		WFRForm form = new WFRCustomForm(system, 7);
		StringWriter atPage = new StringWriter();
		StringWriter atTab = new StringWriter();
		// Opening at page 2 must write exactly the same commands as a filtered open with an empty
		// filter at that page.
		new WFRRuleClient(system, null, new PrintWriter(atPage)).openForm(form, 2);
		new WFRRuleClient(system, null, new PrintWriter(atTab)).openFilteredForm(form, "", 2);
		assertEquals(atTab.toString(), atPage.toString());
	}

	@Test
	public void aClientMadeWithoutARequestKeepsAttributesInTheCurrentRequestsSession() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// A session backed by the map: setAttribute puts, getAttribute gets, and any other method,
		// removeAttribute included, removes the key named by its first argument.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1])
						: method.getName().equals("getAttribute") ? attributes.get(args[0]) : attributes.remove(args[0]));
		// A request whose every method, getSession included, returns that session.
		HTMLInterface.CURRENT_REQUEST.set((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> session));
		try {
			// as a scheduled job builds it
			WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(new StringWriter()));
			// No request or session is passed to the client, so these calls can reach the map only
			// through the session of CURRENT_REQUEST.
			client.setAttribute("total", 3);
			assertEquals(3, client.getAttribute("total"));
			client.removeAttribute("total");
			// Checked on the map itself, so the removal must have reached the session rather than
			// a value held in the client.
			assertNull(attributes.get("total"));
		} finally {
			// Cleared so this thread's request does not reach later tests run on the same thread.
			HTMLInterface.CURRENT_REQUEST.remove();
		}
	}
}
