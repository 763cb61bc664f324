/*
 * Drives the administrator pages of a web application by writing response fragments to a
 * PrintWriter for each admin action. The actions are logon, compiling a system or packaging it as
 * a jar or war, editing a system's parameters and its numbered subconnections, uploading and
 * removing system files, and reloading. The admin state is held per object, and the object is
 * meant to be bound to an HTTP session. logon must succeed first, because checkLogon and
 * checkAccess test only the user and password it stores. The subconnection editors share a map
 * that loadAllConnections keeps in the session; configNewParameter and configRemoveParameter with
 * connection indexes change that map in memory, and saveConnectionsChanges writes it to disk and
 * then drops it.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.code.SystemCodeGenerator;
import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLAdminInterface implements Serializable, HttpSessionBindingListener{

	private static Logger logger = Logger.getLogger(HTMLAdminInterface.class);
	private static final long serialVersionUID = -5574812233270431692L;
	/**
	 * Lockout threshold for logon; the check is a strict greater-than, so lockout begins once
	 * tries reaches 6.
	 */
	private final int maxTries = 5;

	/**
	 * Both stay empty until a logon succeeds, and checkLogon and checkAccess treat an empty user
	 * or password as not logged in.
	 */
	private String user = "";
	private String password = "";
	/**
	 * Session timeout in seconds, applied in valueBound; 3600 is one hour.
	 */
	private int sessionTime = 3600;
	/**
	 * Failed logon count for this object; only a successful logon resets it to zero.
	 */
	private int tries = 0;
	private Resources resources;

	public HTMLAdminInterface(Resources returnedResources){
		resources = returnedResources;
	}
	
	public Resources getResources(){
		return  resources;
	}
	
	public void setResources(Resources resources){
		this.resources = resources;
	}
	
	/**
	 * Reports code generator progress by writing command lines to the response and flushing after
	 * each update. Output differs by writer type: for an InnerPrintWriter the extra lines and the
	 * parent() prefix are left out.
	 */
	private class CGProgressBar implements CodeGeneratorProgressInterface{
		private PrintWriter out;
		private Resources resources;
		
		public CGProgressBar(PrintWriter out, Resources resources){
			this.out = out;
			this.resources = resources;
		}
		
		/**
		 * For writers other than InnerPrintWriter, writes the same fixed text 501 times with print
		 * and once more with println before every update; nothing is written for an
		 * InnerPrintWriter.
		 */
		private void increaseBuffer(){
			if(!(out instanceof InnerPrintWriter)){
				out.print(a.a(""));
				for(int i = 0; i < 500 ; i++){
					out.print(a.a(""));
				}
				out.println(a.a(""));
			}
		}
		
		public void setMessage(ExceptionMessage exceptionMessage, Object ... attrs){
			increaseBuffer();
			command(parent() + a.a("") + Functions.stringToJs(resources.getString(exceptionMessage, attrs)) + a.a(""));
			out.flush();
		}
		
		/**
		 * Every command this class builds starts with this prefix: fixed text for ordinary
		 * writers, empty for an InnerPrintWriter.
		 */
		public String parent(){
			if(!(out instanceof InnerPrintWriter)){
				return a.a("");
			}else{
				return "";
			}
		}
		
		public void setPercent(int percent){
			increaseBuffer();
			command(parent() + a.a("") + percent + a.a(""));
			out.flush();
		}
		
		public void closeProgressBar(){
			increaseBuffer();
			command(parent() + a.a(""));
			command(parent() + a.a(""));
			out.flush();
		}
		
		/**
		 * Wraps the command between fixed fragments and appends parent(); blank lines surround it
		 * only when the writer is not an InnerPrintWriter.
		 */
		public void command(String command){
			if(!(out instanceof InnerPrintWriter)){
				out.println("");
			}
			out.println(a.a("") + command + a.a("") + parent() + a.a(""));
			if(!(out instanceof InnerPrintWriter)){
				out.println("");
			}
		}
		
		public void showProgressBar(ExceptionMessage exceptionMessage, Object ... attrs){
			increaseBuffer();
			// The random number from 0 to 99999 is inserted into the first command, so repeated
			// calls produce different text.
			Random r = new Random();
			command(parent() + a.a("") + parent() + a.a("") + (r.nextInt(100000)) + 
				a.a("") + Functions.stringToJs(resources.getString(exceptionMessage, attrs)) + a.a(""));
			command(parent() + a.a("") + parent() + a.a(""));
			out.flush();
		}		
	}

	/**
	 * Six failed attempts are allowed: tries rises from 0 to 6, and the seventh call fails on the
	 * limit check without being counted. The success branch is never reached once the limit is
	 * hit, so tries is never reset and the lockout lasts for the life of this object. Both user
	 * and password are compared to the admin config values ignoring case.
	 */
	public void logon(PrintWriter out, String user, String password, HttpServletRequest req, HttpServletResponse resp) throws Exception{
		if(tries > maxTries){
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, user, password);
		}else if(user.length() == 0 || password.length() == 0){
			tries ++;
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, password);
		}else{
			Config config = WFRConfig.admin();
			if(config.get(a.a(""), a.a("")).equalsIgnoreCase(user) && 
					config.get(a.a(""), a.a("")).equalsIgnoreCase(password)){
				tries = 0;
				this.user = user;
				this.password = password;
				out.println("");
				out.println(a.a(""));
				out.println(a.a(""));
				out.println(a.a(""));
				out.println("");
			}else{
				tries ++;
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
			}
		}
	}

	/**
	 * Regenerates the system's code behind a progress bar, then either writes a completion command
	 * or builds a jar and writes a download command for it. The code is reset to the real code and
	 * the instance is cleared before the system instance is built, so generation uses the base
	 * system.
	 */
	public void compile(String system, boolean isDebug, boolean makePackage, boolean isVerbose, boolean createJar, PrintWriter out) throws Exception{
		CGProgressBar progressBar = new CGProgressBar(out,resources);
		WFREFile wfre = WFRLoader.getWFREFile(system);
		wfre.setCode(wfre.getRealCode());
		wfre.setInstance(""); // change instance
		progressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfre.getName());
		WFRSystem wfrSystem = WFRSystem.getInstance(wfre, false);
		// A system that is not reloadable gets its progress bar closed before the exception is
		// thrown, because the closeProgressBar call at the end would be skipped.
		if(wfrSystem.isReloadable()){
			//set progress bar
			SystemCodeGenerator generator = new SystemCodeGenerator(wfrSystem);	
			generator.setProgressBar(progressBar);
			generator.start(isDebug, makePackage, isVerbose);

			if(!createJar){
				progressBar.command(a.a("") + system + a.a(""));
				out.println(a.a(""));
			}else{//package as jar and offer it for download
				// The jar path is the config dir, then a fixed part, then the system name with a
				// fixed text removed; the download request and the hash are made from this same
				// path string.
				String jarPath = WFRConfig.dir() + a.a("") + File.separatorChar + wfre.getName().replace(a.a(""), "") + a.a("");
				String dir = a.a("") + HTMLDownload.createRequest(jarPath) + a.a("") + 
				Functions.hashCode(jarPath) + a.a("") + wfre.getRealCode() + a.a("");
				generator.createJarFile(wfre.getName().replace(a.a(""), ""));
				progressBar.command(a.a("") + system + a.a("") + URLEncoder.encode(dir, Settings.CHARSET) + a.a(""));
				progressBar.command(a.a(""));
			}
		}else{
			progressBar.closeProgressBar();
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);		
		}
		progressBar.closeProgressBar();
	}

	/**
	 * Checks the same condition as checkAccess but throws WFRUserNotLogged instead of
	 * WFRAccessDenied, so the caller can tell the two cases apart.
	 */
	public void checkLogon() throws WFRUserNotLogged{
		if(user.length() == 0 || password.length() == 0)
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
	}

	public void checkAccess() throws WFRAccessDenied{
		if(this.user.length() == 0 || password.length() == 0)
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
	}
	
	/**
	 * Builds an ordered map of connections for editing: key 0 holds the main file, and keys 1 to
	 * 10 hold each subconnection whose name property is present and not empty. The map is stored
	 * in the session only if every step succeeds. On an exception the map is not stored, and the
	 * error message is URL-encoded and added to the output line.
	 */
	public void loadAllConnections(String system, Integer connNum, HttpServletRequest req, PrintWriter out) throws Exception{
		Map connections = new LinkedHashMap();
		String message = "";
		WFREFile mainWFRE = WFRLoader.getWFREFile(system); 
		connections.put(0, mainWFRE);
		try{
			WFRSystem wfrs = WFRLoader.getSystem(system);
			// If the system is not loaded yet, a fresh instance is built from the main file so its
			// properties can be read.
			if(wfrs == null)
				wfrs = WFRSystem.getInstance(mainWFRE);
			for(int i = 1; i < 11; i++){
				ComponentProperty prop_nname = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				ComponentProperty prop_name = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
				if(prop_nname != null && wfrs.getProperty(prop_nname).length() > 0){
					String name = wfrs.getProperty(prop_nname);
					StringBuilder path = new StringBuilder(wfrs.getProperty(prop_name));
					WFREFile subconn = new WFREFile(path);
					subconn.setName(name);					
					connections.put(i, subconn);
				}
			}
			req.getSession().setAttribute(system + a.a(""), connections);
		}catch(Exception e){
			// WebrunException supplies a localized message through resources; any other exception
			// uses its raw message.
			if(e instanceof WebrunException) message = ((WebrunException)e).getShowMessage(resources);
			else message = e.getMessage();
			message = a.a("") + URLEncoder.encode(message, Settings.CHARSET); 
		}
		out.println("");
		out.println(a.a("") + system + message + a.a(""));
		out.println("");
	}

	/**
	 * Requires the session map from loadAllConnections and edits only the in-memory file at
	 * updateConn; nothing is written to disk until saveConnectionsChanges runs. A parameter that
	 * already exists, or a blank name, produces a message instead of a change, and a blank name is
	 * also cleared to empty text.
	 */
	public void configNewParameter(String system, Integer updateConn, Integer menuConn, HttpServletRequest req, PrintWriter out) throws Exception{//creating new parameter
		Map connections = (Map) req.getSession().getAttribute(system + a.a(""));
		WFREFile wfre = (WFREFile) connections.get(updateConn);
		String nmessage = "";
		String param = Functions.fromISOtoBASE(req.getParameter(""));
		if(param != null && param.trim().length() > 0){
			if(wfre.hasParameter(param)) nmessage = a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST), Settings.CHARSET);
			else wfre.setParameter(param, "");
		}else{
			param = "";
			nmessage = a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER), Settings.CHARSET);
		}
		out.println("");
		out.println(a.a("") + system + a.a("") + menuConn + a.a("") + param + nmessage + a.a(""));
		out.println("");
	}

	/**
	 * Removes the named parameter from the session copy at updateConn; a blank or missing name
	 * changes nothing, but the redirect line for menuConn is still written.
	 */
	public void configRemoveParameter(String system, Integer updateConn, Integer menuConn, HttpServletRequest req, PrintWriter out) throws Exception{
		Map connections = (Map) req.getSession().getAttribute(system + a.a(""));
		WFREFile wfre = (WFREFile) connections.get(updateConn);
		String param = Functions.fromISOtoBASE(req.getParameter(""));
		if(param != null && param.trim().length() > 0) wfre.removeParameter(param);
		out.println("");
		out.println(a.a("") + system + a.a("") + menuConn + a.a(""));
		out.println("");
	}

	/**
	 * Same rules as the session variant, but it works on the loaded system file directly, and the
	 * change is not saved here.
	 */
	public void configNewParameter(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		String nmessage = "";
		String param = Functions.fromISOtoBASE(req.getParameter(""));
		if(param != null && param.trim().length() > 0){
			if(wfre.hasParameter(param)) nmessage = a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST), Settings.CHARSET);
			else wfre.setParameter(param, "");
		}else{
			param = "";
			nmessage = a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER), Settings.CHARSET);
		}		
		out.println("");
		out.println(a.a("") + system + a.a("") + param + nmessage + a.a(""));
		out.println("");
	}

	/**
	 * Each request parameter whose name matches the pattern sets the file parameter given by
	 * capture group 1. A pair is skipped only when the name equals the database config key for the
	 * file's DB type and the value equals the fixed text at the same time. The file is saved and
	 * its code is set back to system.
	 */
	public void configChangeAll(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		Pattern pattern = Pattern.compile(a.a(""));
		for(Enumeration<String> enume = req.getParameterNames(); enume.hasMoreElements(); ){
			String par = enume.nextElement();
			Matcher matcher = pattern.matcher(par);
			if(matcher.find()){
				String pr = matcher.group(1);
				String value = req.getParameter(par);
				value = Functions.fromISOtoBASE(value);
				if(!pr.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(), a.a(""))) || !value.equalsIgnoreCase(a.a("")))
					wfre.setParameter(pr, value);
			}
		}
		wfre.save();
		wfre.setCode(system);
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + system + a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	public void changeActiveConnection(String system, Integer connNum, HttpServletRequest req, PrintWriter out) throws Exception{
		out.println("");
		out.println(a.a("") + system + a.a("") + connNum + a.a(""));
		out.println("");
	}

	/**
	 * Saves the main file at key 0, then updates each of slots 1 to 10 that is present as a
	 * subconnection of the loaded or newly built system. The session map is removed afterward, so
	 * the next edit has to call loadAllConnections again.
	 */
	public void saveConnectionsChanges(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		Map connections = (Map) req.getSession().getAttribute(system + a.a(""));
		WFREFile mainWFRE = (WFREFile) connections.get(0);
		mainWFRE.save();//save main conn info
		WFRSystem wfrSystem = WFRLoader.getSystem(system);
		if(wfrSystem == null)
			wfrSystem = WFRSystem.getInstance(mainWFRE);
		for(int i = 1; i <= 10; i++){
			if(connections.get(i) != null)
				((WFREFile) connections.get(i)).updateAsSubconnection(i, wfrSystem, false);
		}
		req.getSession().removeAttribute(system + a.a(""));//updating session
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + system + a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * When access is denied, writes an error page with the interaction error message and then
	 * rethrows, so the caller stops rendering the page.
	 */
	public void checkJSPAccess(Writer writer) throws Exception{
		PrintWriter out = new PrintWriter(writer);
		try{
			checkAccess();
		}catch(Exception e){
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(Functions.getInteractionErrorMessage(e, resources));
			out.println(a.a(""));
			out.println("");
			throw e;
		}
	}

	/**
	 * Sets two database parameters and the instance from the request. A fourth parameter is set
	 * only if the file already has that key, and the third only when it differs from a fixed text,
	 * ignoring case. The file is then saved and its code is set back to system.
	 */
	public void changeInfo(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		String firstParam = req.getParameter(a.a(""));
		String secondParam = req.getParameter(a.a(""));
		String thirdParam = req.getParameter(a.a(""));
		wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), a.a("")), firstParam);
		wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), a.a("")), secondParam);
		wfre.setInstance(req.getParameter(a.a("")));
		if(wfre.hasParameter(WFRConfig.database().get(wfre.getDBType(), a.a(""))))
			wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), a.a("")), req.getParameter(a.a("")));
		if(!thirdParam.equalsIgnoreCase(a.a("")))
			wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), a.a("")), thirdParam);
		wfre.save();
		wfre.setCode(system);
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + system + a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) + a.a(""));
		out.println(a.a(""));
		out.println("");
	}
	
	/**
	 * Same update rules as configChangeAll, applied to a copy of the system file under the config
	 * dir, inside the folder named by guid. insideConfigDir rejects a guid that resolves outside
	 * the config dir. If createWFREFile returns null, nothing is changed or written.
	 */
	public void configChangeAllTemp(String system, HttpServletRequest req, PrintWriter out, String guid) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		wfre = WFRLoader.createWFREFile(insideConfigDir(new File(WFRConfig.dir() + a.a("") + guid + a.a("") + wfre.getFile())));
		if(wfre != null){
			Pattern pattern = Pattern.compile(a.a(""));
			for(Enumeration<String> enume = req.getParameterNames(); enume.hasMoreElements(); ){
				String par = enume.nextElement();
				Matcher matcher = pattern.matcher(par);
				if(matcher.find()){
					String pr = matcher.group(1);
					String value = req.getParameter(par);
					value = Functions.fromISOtoBASE(value);
					if(!pr.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(), a.a(""))) || !value.equalsIgnoreCase(a.a("")))
						wfre.setParameter(pr, value);
				}
			}
			wfre.save();
			wfre.setCode(system);
			out.println("");
			out.println(a.a(""));
			out.println("");
		}
	}	
	
	/**
	 * Removes the named parameter from the loaded system file; the change is not saved here.
	 */
	public void configRemoveParameter(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		String param = Functions.fromISOtoBASE(req.getParameter(""));
		if(param != null && param.trim().length() > 0) wfre.removeParameter(param);
		out.println("");
		out.println(a.a("") + system + a.a(""));
		out.println("");
	}

	/**
	 * Any exception while encoding or writing is dropped, so this method never throws.
	 * String.valueOf turns a null user into the text "null" before it is encoded.
	 */
	public void designLogon(PrintWriter out, String contextPath, WFRUserNotLogged ex){
		try{
			String line = a.a("") + contextPath + a.a("") + URLEncoder.encode(ex.getShowMessage(resources), Settings.CHARSET) + a.a("") + URLEncoder.encode(String.valueOf(ex.getUser()), Settings.CHARSET);
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + line + a.a(""));
			out.println(a.a(""));
			out.println("");
		}catch(Exception e){}
	}
	
	/**
	 * Clears the generated class folder under the class root, named by the system code in lower
	 * case.
	 */
	public void removeCompiledSystem(String system, PrintWriter out) throws Exception{
		WFREFile wfre = WFRLoader.getWFREFile(system);
		File systemFolder = new File(Functions.classFolder() + File.separatorChar + a.a("") + wfre.getCode().toLowerCase());
		Functions.cleanPath(systemFolder);
		out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_REMOVED_CODE_GENERATOR)) + a.a(""));
	}
	
	/**
	 * Saves an upload into a folder under the config dir with no size limit and handles only the
	 * first file. A file with the wrong extension, or one whose name already exists in the systems
	 * dir, is deleted and reported. Otherwise it is moved into the systems dir and registered.
	 * With no uploaded file, success stays true, nothing is registered, and the success message is
	 * written.
	 */
	public void wfreAddFile(HttpServletRequest req, PrintWriter out) throws Exception{
		ExceptionMessage ex = null;
		String uploadDir = WFRConfig.dir() + a.a("");
		MultipartRequest mrequest = new MultipartRequest(req, uploadDir, Integer.MAX_VALUE);
		Enumeration<String> enume = mrequest.getFileNames();
		File file = null; boolean success = true;
		if(enume.hasMoreElements()){
			String name = enume.nextElement();
			file = mrequest.getFile(name);			
			if(!Functions.extensionIS(file, a.a(""))){
				ex = ExceptionMessage.INFO_SELECTED_FILE_TYPE_WFRE;
				success = false;
				file.delete();
			}else{
				File nfile = new File(WFRConfig.systemsDir(), file.getName());				
				if(nfile.exists()){
					ex = ExceptionMessage.INFO_SELECTED_FILE_ALREADY_EXISTS;
					success = false;
					file.delete();
				}else{
					file.renameTo(nfile);
					file = nfile;
				}
			}
		}
		if(success && file != null) WFRLoader.addWFRE(file);
		out.println("");
		if(success)
			out.println(a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SYSTEM_ADDED_SUCCESSFULLY), Settings.CHARSET) + a.a(""));
		else
			out.println(a.a("") + URLEncoder.encode(resources.getString(ex), Settings.CHARSET) + a.a(""));
		out.println("");
	}
	
	/**
	 * Reloads the system and removes its session attribute, the key being a fixed prefix plus the
	 * system code. The message returned by the reload is URL-encoded into the output.
	 */
	public void resetSystem(String system, PrintWriter out, HttpServletRequest req) throws Exception{
		String message = WFRLoader.reloadSystem(system);
		req.getSession().removeAttribute(a.a("") + system);
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + system + a.a("") + URLEncoder.encode(message, Settings.CHARSET) + a.a(""));
		out.println(a.a(""));
		out.println("");
	}
	
	/**
	 * Ends the reload that resetSystem started on the loaded system, then writes a line with the
	 * system's code.
	 */
	public void endReset(String system, PrintWriter out) throws Exception{
		WFRSystem wfrs = WFRLoader.getSystem(system);
		wfrs.endReload();
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + wfrs.getCode() + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * A missing system file writes a not-found message; otherwise the file is removed, the system
	 * is unregistered from the loader, and the message includes the system's name.
	 */
	public void wfreRemoveFile(String system, HttpServletRequest req, PrintWriter out) throws Exception{
		WFREFile webrune = WFRLoader.getWFREFile(system);
		if(webrune == null){
			out.println("");
			out.println(a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SYSTEM_DOES_NOT_EXIST), Settings.CHARSET) + a.a(""));
			out.println("");
		}else{
			webrune.remove();
			WFRLoader.removeWFRE(system);
			out.println("");
			out.println(a.a("") + URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_REMOVED_SYSTEM, webrune.getName()), Settings.CHARSET) + a.a(""));
			out.println("");
		}
	}
	
	/**
	 * The guid folder is checked against the config dir before any output, so a bad guid throws
	 * without starting a progress bar. Generation always runs with the first flag true. The war
	 * goes into a new random folder under the config dir, and the guid folder is deleted only
	 * after the war is created.
	 */
	public void generateWarFile(String system, PrintWriter out, List<String> distributionFiles, boolean packaged, boolean minified, boolean verbose, String guid) throws Exception{
		File guidFolder = insideConfigDir(new File(WFRConfig.dir() + a.a("") + guid));
		CGProgressBar progressBar = new CGProgressBar(out, resources);
		WFREFile wfre = WFRLoader.getWFREFile(system);
		wfre.setCode(wfre.getRealCode());
		wfre.setInstance("");
		progressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfre.getName());
		WFRSystem wfrSystem = WFRSystem.getInstance(wfre, false);
		if(wfrSystem.isReloadable()){
			SystemCodeGenerator generator = new SystemCodeGenerator(wfrSystem);	
			generator.setProgressBar(progressBar);
			generator.start(true, minified, verbose);
			
			// Every call gets a fresh RandomGUID folder, so war files from earlier calls are not
			// overwritten.
			String intern = a.a("") + File.separatorChar + new RandomGUID().toString() + File.separatorChar + wfrSystem.getRealCode().toLowerCase() + a.a("");
			String dir = a.a("") + HTMLDownload.createRequest(WFRConfig.dir() + a.a("") + intern) + a.a("") +
					 Functions.hashCode(intern) + a.a("") + wfre.getRealCode() + a.a("");
			generator.createWarFile(WFRConfig.dir() + File.separatorChar + intern, distributionFiles, packaged, guid, system);
			//delete guid
			Functions.deleteFolder(guidFolder);
			progressBar.command(a.a("") + system + a.a("") + URLEncoder.encode(dir, Settings.CHARSET) + a.a(""));
			progressBar.command(a.a(""));
		}else{
			progressBar.closeProgressBar();
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
		}
		progressBar.closeProgressBar();
	}

	/**
	 * Returns file unchanged when some ancestor of its canonical path equals the canonical config
	 * dir, and throws WFRAccessDenied otherwise. For example, with config dir /cfg, the path
	 * /cfg/x/../../etc/y resolves to /etc/y; its ancestors are /etc and /, neither matches, so the
	 * call throws. The config dir itself has no matching ancestor and is rejected too.
	 */
	private static File insideConfigDir(File file) throws Exception{
		File base = new File(WFRConfig.dir()).getCanonicalFile();
		for(File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()){
			if(f.equals(base)) return file;
		}
		throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	/**
	 * Runs when this object is stored in a session: it sets the session timeout to sessionTime and
	 * logs the session id and the resulting interval.
	 */
	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		event.getSession().setMaxInactiveInterval(sessionTime);
		logger.info("", "", a.a("") + event.getSession().getId() + a.a("") +  
				event.getSession().getMaxInactiveInterval() + a.a(""));
	}
	
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.info("", "", a.a("") + event.getSession().getId());
	}
}
