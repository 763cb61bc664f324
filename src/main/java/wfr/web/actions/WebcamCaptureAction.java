/*
 * Takes a multipart upload and hands the uploaded file on. It reads two request parameters, makes
 * sure an upload directory under the servlet context's real path exists, and parses the request
 * body into that directory with MultipartRequest. It then passes the last file part, with the two
 * parameters, to htmlInterface.updateFile. beforeExecute sets the action's access and output
 * flags.
 */
package wfr.web.actions;

import com.oreilly.servlet.MultipartRequest;

import java.awt.Image;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class WebcamCaptureAction extends Action
{
	private static final long serialVersionUID = 8186281506776859572L;
	
	public PrintWriter out = null;
	
	public Image img = null;

	public WebcamCaptureAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception
	{
		String sessionId = getParameter(a.a(""));
		String userId = getParameter(a.a(""));

		// The directory must exist before MultipartRequest runs, because its constructor writes
		// the uploaded files there while parsing. If the directory already exists, mkdirs returns
		// false, which is ignored.
		new File(getServletContext().getRealPath("") + a.a("")).mkdirs();

		MultipartRequest mr = new MultipartRequest(request, getServletContext().getRealPath("") + a.a(""), Integer.MAX_VALUE);

		Enumeration fileNames = mr.getFileNames();

		// Stays null when the request has no file parts, and updateFile then receives null.
		File f = null;

		// the last uploaded file wins
		while (fileNames.hasMoreElements())
		{
			String name = (String)fileNames.nextElement();

			f = mr.getFile(name);
		}

		htmlInterface.updateFile(sessionId, userId, f, out, request, response);
	}
	
	@Override
	protected void beforeExecute() throws Exception
	{
		// The hook sets these four flags before execute runs.
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		this.outputType = OUTPUT_STREAM;
	}
	
}
