/*
 * Handles GET and POST the same way: it sets an HTML content type, gets the action for the request
 * from ActionFactory and runs it. Any exception is logged and written back to the user by
 * handleException. A failure while writing that error is rethrown as a ServletException.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * Servlet que executa as ações do programa: a classe da ação vem da requisição
 * (ActionFactory) e os erros são mostrados ao usuário por handleException.
 */
public class Controller extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Controller.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Declared outside the try so handleException still receives it; it stays null when
		// getAction itself throws.
		Action action = null;
		response.setContentType("text/html; charset=" + Settings.CHARSET);
		try
		{
			action = ActionFactory.getAction(request, response, getServletContext());
			action.doAction();
		}
		catch (Exception e)
		{
			try
			{
				handleException(request, response, action, e);
			}
			catch (Exception ex)
			{
				throw new ServletException(ex);
			}
		}
	}

	/**
	 * Mostra ao usuário o erro de uma ação. A ação pode ser nula quando o erro
	 * ocorreu na sua criação.
	 */
	public static void handleException(HttpServletRequest request, HttpServletResponse response, Action action, Exception e) throws Exception
	{
		// The system code is the log prefix, and it is empty when there is no action or the action
		// has no system.
		logger.error("", action != null && action.getSystem() != null ? action.getSystem().getCode() : "", e);

		Resources resources = null;
		PrintWriter out = null;
		if (action != null)
		{
			if (action.getHtmlInterface() != null)
				resources = action.getHtmlInterface().getResources();
			// The action's own writer comes first, then a UTF-8 writer over its output stream, so
			// the error goes where the action was writing; the response writer is the last choice.
			out = action.getOut();
			if (out == null && action.getOutputStream() != null)
				out = new PrintWriter(new OutputStreamWriter(action.getOutputStream(), Settings.CHARSET));
		}
		if (resources == null)
			resources = Resources.getInstance(request);
		if (out == null)
			out = response.getWriter();
		// This covers responses that reach this method with no content type set.
		if (response.getContentType() == null)
			response.setContentType("text/html; charset=" + Settings.CHARSET);

		Functions.formatFinalException(e, out, response, resources);
		// The writer may wrap the action's stream and is not closed here, so it must be flushed.
		out.flush();
	}
}
