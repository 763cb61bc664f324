/*
 * Base class for one web request handler: it binds the servlet request, response and session, then
 * finds the HTMLInterface for the caller, either in a session attribute keyed by an identifier
 * parameter or through HTMLInterface.getInstance, and copies its system, data and resources into
 * fields. doAction drives each request through a fixed order: the beforeExecute hook, then output
 * and cache setup, then authentication, authorization and manager checks, then the subclass's
 * execute, an optional elapsed-time line, and afterExecute. Subclasses turn on the checks and
 * choose the output kind by setting the protected flags before doAction runs.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

public abstract class Action implements Serializable
{
	private static final long serialVersionUID = -5230064406637868652L;

	/**
	 * GET_METHOD and POST_METHOD are the values for methodType; PRINT_WRITER and OUTPUT_STREAM are
	 * the values for outputType. POST_METHOD and OUTPUT_STREAM share the value 1, so never compare
	 * across the two fields.
	 */
	public static final int GET_METHOD = 2;
	public static final int PRINT_WRITER = 0;
	public static final int OUTPUT_STREAM = 1;
	public static final int POST_METHOD = 1;

	/**
	 * While this stays true, defineCache sends no headers.
	 */
	protected boolean isCacheable = true;
	protected HttpServletResponse response;
	protected HTMLInterface htmlInterface;
	protected String dataConnection;
	protected PrintWriter out;
	protected WFRSystem system;
	protected WFRData data;
	protected HttpServletRequest request;
	protected HttpSession session;
	protected String form;
	protected ServletContext servletContext;
	protected OutputStream outputStream;
	protected Resources resources;
	/**
	 * The constructor switches this to POST_METHOD when the HTTP method matches, and
	 * searchURLMethodType can later replace it with a number taken from a parameter.
	 */
	protected int methodType = GET_METHOD; //O GET é o método HTTP padrão
	protected int outputType = PRINT_WRITER;
	/**
	 * All of these checks default to off, so a subclass must enable each one it needs, through the
	 * setters, before doAction runs.
	 */
	protected boolean requiresAuthentication = false;
	protected boolean isInnerPrintWriter = false;
	protected boolean requiresManagerUser = false;
	protected boolean showLoadTime = true;
	protected boolean allowsExternalAccess = false;
	protected boolean checkFormAuthorization = false;
	protected boolean checkRuleAuthorization = false;
	protected boolean checkReportAuthorization = false;

	/**
	 * @return the showLoadTime
	 */
	public boolean isShowLoadTime()
	{
		return showLoadTime;
	}

	/**
	 * @param showLoadTime
	 *            the showLoadTime to set
	 */
	public void setShowLoadTime(boolean showLoadTime)
	{
		this.showLoadTime = showLoadTime;
	}

	/**
	 * The result is never null: when the converted parameter is null it becomes "", so callers can
	 * trim or take the length directly.
	 */
	protected String getParameter(String param)
	{
		String strValue;
		strValue = Functions.fromISOtoBASE(request.getParameter(param));
		if (strValue == null)
			return "";
		else
			return strValue;

	}

	public HttpServletRequest getRequest()
	{
		return this.request;
	}

	/**
	 * A blank parameter leaves methodType unchanged. Otherwise the trimmed text is parsed as an
	 * int, so " 1 " gives POST_METHOD, and non-numeric text throws NumberFormatException.
	 */
	protected void searchURLMethodType()
	{
		String strMethod = getParameter(a.a(""));

		if (strMethod.trim().length() > 0)
		{
			methodType = Integer.parseInt(strMethod.trim());
		}
	}

	/**
	 * The optional line is written only when booClose is true. The one-argument overload always
	 * passes true.
	 */
	protected void reloadParentOpener(PrintWriter out, boolean booClose)
	{
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));

		if (booClose)
		{
			out.println(a.a(""));
		}

		out.println(a.a(""));
		out.println("");
	}

	protected void reloadParent(PrintWriter out)
	{
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	protected void reloadParentOpener(PrintWriter out)
	{
		reloadParentOpener(out, true);
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * Blank input gives 0 and " 2.5 " gives 2.5. Non-numeric text throws NumberFormatException
	 * instead of falling back to 0. The int and float variants below follow the same rules.
	 */
	protected double getDoubleParameter(String param)
	{
		String strValue;

		strValue = getParameter(param);
		if (strValue == null || strValue.trim().length() == 0)
			return 0;
		return Double.parseDouble(strValue.trim());
	}

	protected int getIntegerParameter(String param)
	{
		String strValue;

		strValue = getParameter(param);
		if (strValue == null || strValue.trim().length() == 0)
			return 0;
		return Integer.parseInt(strValue.trim());
	}

	protected String getTrimParameter(String param)
	{
		return getParameter(param).trim();
	}

	protected float getFloatParameter(String param)
	{
		String strValue;

		strValue = getParameter(param);
		if (strValue == null || strValue.trim().length() == 0)
			return 0;
		return Float.parseFloat(strValue.trim());
	}

	protected boolean getBooleanParameter(String param)
	{
		return Functions.stringToBoolean(getParameter(param));
	}

	protected void forward(String path) throws ServletException, IOException
	{
		request.getRequestDispatcher(path).forward(request, response);
	}

	protected void sendRedirect(String redirect) throws IOException
	{
		response.sendRedirect(redirect);
	}

	protected boolean isPostMethod()
	{
		return methodType == POST_METHOD;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so an empty or missing parameter
	 * never forces GET. A POST request is still treated as GET when that parameter is "true".
	 */
	protected boolean isGetMethod()
	{
		// Um parâmetro da requisição pode indicar que ela deve ser tratada como GET
		boolean booGet = false;
		if (getParameter(a.a("")) != null) {
			booGet = Boolean.parseBoolean(getParameter(a.a("")));
		}

		return methodType == GET_METHOD || booGet;
	}

	/**
	 * The output is defined first because checkAuthorization may pass out to logonSys. Cache
	 * headers are set before execute writes anything, since headers cannot change once the
	 * response is committed. A failure in any check throws and stops doAction before execute.
	 */
	private void _beforeExecute() throws Exception
	{
		defineOutput();
		defineCache();
		checkAuthentication();
		checkAuthorization();
		checkManagerUser();
	}

	protected void beforeExecute() throws Exception
	{

	}

	/**
	 * beforeExecute runs before the output is defined, so out and outputStream are still unset
	 * there unless a subclass assigns them. iniTime stays 0 when showLoadTime is false, and the
	 * timing text is written only when out exists; an OUTPUT_STREAM action normally has no out and
	 * skips it. afterExecute is skipped if execute throws.
	 */
	public void doAction() throws Exception
	{
		beforeExecute();
		_beforeExecute();

		long iniTime = 0;

		if (showLoadTime)
			iniTime = System.currentTimeMillis();

		execute();

		if (showLoadTime && getOut() != null)
			getOut().write(a.a("") + (System.currentTimeMillis() - iniTime) + a.a(""));

		afterExecute();
	}

	protected abstract void execute() throws Exception;

	/**
	 * Método executado depois do execute.
	 * 
	 * @throws Exception
	 */
	protected void afterExecute() throws Exception
	{

	}

	public void setSystem(WFRSystem system)
	{
		this.system = system;
	}

	public WFRSystem getSystem()
	{
		return system;
	}

	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception
	{
		this(request, response, servletContext, true);
	}

	/**
	 * The request field must be set first, because getParameter reads it to get form,
	 * dataConnection and the identifier. When checkConnection is false and the session holds no
	 * interface, the constructor throws ERROR_SYSTEM_NOT_LOADED instead of creating one.
	 */
	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
					boolean checkConnection) throws Exception
	{
		this.request = request;
		this.response = response;
		this.session = this.request.getSession();
		this.servletContext = servletContext;
		this.form = getParameter(a.a(""));
		this.dataConnection = getParameter(a.a(""));
		String strIdentifier = getParameter(a.a(""));

		this.htmlInterface = (HTMLInterface) request.getSession().getAttribute(a.a("") + strIdentifier);

		if (this.htmlInterface == null)
		{
			if (checkConnection)
			{
				// Obtém o objeto HTMLInterface da sessão
				this.htmlInterface = HTMLInterface.getInstance(request);

				this.htmlInterface.setRemoteAddress(request.getRemoteAddr());
				this.htmlInterface.setRemoteHost(request.getRemoteHost());
			}
			else
			{
				throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
			}
		}

		// When the system is closed, the session attribute is removed so a later request does not
		// find the stale interface under that key. The caller is then asked to try again.
		if (this.htmlInterface.getSystem().isClosed())
		{
			request.getSession().removeAttribute(a.a("") + strIdentifier);
			throw new WFRException(ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}

		// The interface is also stored as a request attribute, where forwarded targets can read
		// it. The data field copied here is read again at the end of checkAuthorization.
		request.setAttribute(a.a(""), htmlInterface);
		this.system = this.htmlInterface.getSystem();
		this.data = this.htmlInterface.getData();
		this.resources = this.htmlInterface.getResources();

		if (request.getMethod().equals(a.a("")))
		{
			methodType = POST_METHOD;
		}
	}

	public int getMethodType()
	{
		return methodType;
	}

	public void setMethodType(int methodType)
	{
		this.methodType = methodType;
	}

	public void setCacheable(boolean isCachable)
	{
		this.isCacheable = isCachable;
	}

	public boolean isCacheable()
	{
		return isCacheable;
	}

	/**
	 * For a non-cacheable action, two headers are set and the date header is set to time 0, which
	 * is already in the past.
	 */
	protected void defineCache()
	{
		if (isCacheable == false)
		{
			// Impede que a resposta seja armazenada em cache
			response.setHeader(a.a(""), a.a(""));

			response.setHeader(a.a(""), a.a(""));

			response.setDateHeader(a.a(""), 0);
		}
	}

	public boolean isInnerPrintWriter()
	{
		return isInnerPrintWriter;
	}

	public void setInnerPrintWriter(boolean isInnerPrintWriter)
	{
		this.isInnerPrintWriter = isInnerPrintWriter;
	}

	public void setCheckRuleAuthorization(boolean checkRuleAuthorization)
	{
		this.checkRuleAuthorization = checkRuleAuthorization;
	}

	public void setCheckReportAuthorization(boolean checkReport)
	{
		this.checkReportAuthorization = checkReport;
	}

	/**
	 * Any outputType other than the two constants leaves both out and outputStream null. Under the
	 * servlet API a response that has handed out its writer cannot also hand out its output
	 * stream, so only one branch may run per response.
	 */
	protected void defineOutput() throws Exception
	{
		switch (outputType) {
			case PRINT_WRITER:
				if (isInnerPrintWriter)
				{
					out = new InnerPrintWriter(response.getWriter());
				}
				else
				{
					out = response.getWriter();
				}
				break;
			case OUTPUT_STREAM:
				outputStream = response.getOutputStream();
				break;
		}
	}

	public void setRequiresAuthentication(boolean requiresAuth)
	{
		this.requiresAuthentication = requiresAuth;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser)
	{
		this.requiresManagerUser = requiresManagerUser;
	}

	protected void checkAuthentication() throws Exception
	{
		if (requiresAuthentication)
		{
			htmlInterface.checkAccess(true);
		}
	}

	protected void checkManagerUser() throws WFRAccessDenied
	{
		if (requiresManagerUser)
		{
			checkManager();
		}
	}

	protected void checkManager() throws WFRAccessDenied
	{
		if (!htmlInterface.isManager())
		{
			throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
		}
	}

	/**
	 * When there is no data yet and the system property matches, logonSys is called with out,
	 * which is why defineOutput must run first. The data field is re-read at the end so it
	 * reflects the interface after these steps.
	 */
	protected void checkAuthorization() throws Exception
	{
		if (htmlInterface.getData() == null
						&& system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")))
			htmlInterface.logonSys(out, a.a(""), a.a(""), null, request, response, false, false);

		if (checkFormAuthorization)
		{
			// Only the part before the first underscore is checked, so form "ABC_2" is checked as
			// "ABC". A form without an underscore is checked whole.
			String strForm = form;
			int index = strForm.indexOf('_');
			if (index != -1)
			{
				strForm = strForm.substring(0, index);
			}
			htmlInterface.checkFormAuthorization(strForm);
		}

		if (checkRuleAuthorization)
		{
			// Three parameters are tried in order and the first non-empty one wins. If all are
			// empty, "" is passed to checkRuleAuthorization.
			String strRule = getParameter(a.a(""));

			if (strRule.length() == 0)
			{
				strRule = getParameter(a.a(""));
			}

			if (strRule.length() == 0)
			{
				strRule = getParameter(a.a(""));
			}

			htmlInterface.checkRuleAuthorization(strRule);
		}

		if (checkReportAuthorization)
		{
			htmlInterface.checkReportAuthorization(getParameter(a.a("")));
		}

		if (allowsExternalAccess && !this.htmlInterface.isAuthenticated())
		{
			allowsAnonymousAccess();
		}

		data = this.htmlInterface.getData();
	}

	public boolean isCheckFormAuthorization()
	{
		return checkFormAuthorization;
	}

	public void setCheckFormAuthorization(boolean checkAuthorization)
	{
		this.checkFormAuthorization = checkAuthorization;
	}

	public boolean isAllowsExternalAccess()
	{
		return allowsExternalAccess;
	}

	public void setAllowsExternalAccess(boolean allowsExternalAccess)
	{
		this.allowsExternalAccess = allowsExternalAccess;
	}

	/**
	 * The session timeout is set only when it differs from the interface's session time. The
	 * interface then connects, and a request attribute is set to true.
	 */
	protected void allowsAnonymousAccess() throws Exception
	{
		if (this.session.getMaxInactiveInterval() != this.htmlInterface.getSessionTime())
		{
			this.session.setMaxInactiveInterval(this.htmlInterface.getSessionTime());
		}

		this.htmlInterface.connect();

		this.request.setAttribute(a.a(""), true);
	}

	public WFRData getData()
	{
		return data;
	}

	public void setData(WFRData data)
	{
		this.data = data;
	}

	public HttpSession getSession()
	{
		return session;
	}

	public void setSession(HttpSession session)
	{
		this.session = session;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public void setResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	public boolean isCheckRuleAuthorization()
	{
		return checkRuleAuthorization;
	}

	public boolean isCheckReportAuthorization()
	{
		return checkReportAuthorization;
	}

	public HTMLInterface getHtmlInterface()
	{
		return htmlInterface;
	}

	public void setHtmlInterface(HTMLInterface htmlInterface)
	{
		this.htmlInterface = htmlInterface;
	}

	public boolean isRequiresAuthentication()
	{
		return requiresAuthentication;
	}

	public boolean isRequiresManagerUser()
	{
		return requiresManagerUser;
	}

	public String getForm()
	{
		return form;
	}

	public void setForm(String form)
	{
		this.form = form;
	}

	public PrintWriter getOut()
	{
		return out;
	}

	public void setOut(PrintWriter out)
	{
		this.out = out;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}

	public int getOutputType()
	{
		return outputType;
	}

	public void setOutputType(int outputType)
	{
		this.outputType = outputType;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}
}
