/*
 * Static helpers for a servlet-based runtime: file and folder I/O, XML parsing and serialization
 * with JDOM, string escaping for JavaScript, HTML, XML and Java source, composite name/value
 * strings, number and date parsing, JDBC parameter binding, URL fetching, in-process javac
 * compilation, and rendering exceptions into page output. Platform paths and flags (classFolder,
 * systemFolder, temporaryFolder, sharedFolder, userFolder, drive, so, platform) are computed on
 * first call and kept in unsynchronized static fields, and later calls return the cached value.
 * Error output runs from formatFinalException or showException through handleUserErrorMessage and
 * translate, then getInteractionErrorMessage, which combines stringToJs and getStackTrace. Loading
 * the class fills the content-type table and calls acceptSSL.
 */
package wfr.util;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;
import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.xerces.parsers.DOMParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

/**
 * Only static members; the mutable static caches below are shared by every thread of the
 * application.
 */
public class Functions {
	
	/**
	 * Filled by systemFolder(); on an OS that is neither Windows nor Linux it stays null, so each
	 * call repeats the check.
	 */
	private static String SYSTEM_FOLDER = null;
	
	/**
	 * Filled once by drive(); holds either a two-character prefix of classFolder() or an empty
	 * string.
	 */
	private static String DRIVE = null;
	
	private static String SHARED_FOLDER = null;
	
	/**
	 * Compiled with DOTALL so the match can span line breaks; handleUserErrorMessage reads group 1
	 * and falls back to group 2, so the pattern must define at least two groups.
	 */
	public final static Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile(a.a(""),Pattern.DOTALL);
	
	/**
	 * Value returned by platform() for the Java runtime; DOTNET (2) is declared further down.
	 */
	public final static int JAVA = 1;
	
	public final static String middleCompositeValue = "";
	
	/**
	 * createCompositeValue writes start, name, middle, value and final marker in that order;
	 * replaceCompositeValue and extractCompositeValue search for the same markers, so all three
	 * must agree.
	 */
	public final static String startCompositeValue = "";
	
	public final static String regexFinalCompositeValue = "";
	
	public final static String finalCompositeValue = "";
	
	/**
	 * Delegates to the five-argument getURL with no user, no If-Modified-Since value, no ETag and
	 * no user agent, so the result is the body text with its line breaks removed.
	 */
	public static String getURLContent(String url) throws Exception {
        return getURL(url,null,0,null,null);
    }
	
	private static String USER_FOLDER = null;
	
	public final static String regexStartCompositeValue = "";
	
	/**
	 * -1 means not yet determined; platform() replaces it with JAVA or DOTNET on first call.
	 */
	private static int PLATFORM = -1;

	private static String SOURCE_FOLDER = null;

	private static String TEMP_FOLDER = null;

	private static String CLASS_FOLDER = null;

	/**
	 * Cookie name shared by getWebrunSelectedSystemCookie and setWebrunSelectedSystemCookie.
	 */
	private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "";

	private static Logger logger = Logger.getLogger(Functions.class);
	
	/**
	 * Returns null for a null path; otherwise builds a JDOM document from the file, optionally
	 * validating it, and sets an extra parser property pointing at contextDir only when that
	 * directory exists.
	 */
	public static Document parseXML(String xmlFile , String contextDir, boolean validate)
	throws Exception {
		SAXBuilder documentParser = null;
		InputSource isrc = null;
		Reader reader = null;
		
		try {
			if (xmlFile == null)
				return null;
			
			// The reader is opened before the builder is set up so the finally block can close it
			// even when parsing throws.
			reader = new FileReader(xmlFile);
			
			isrc = new InputSource();
			isrc.setCharacterStream(reader);
			
			isrc.setEncoding(Settings.CHARSET);
			
			documentParser = new SAXBuilder(validate);
			documentParser.setProperty(a.a(""),a.a(""));
			if (contextDir != null){
				File dir = new File(contextDir);
				if (dir.exists())
					documentParser.setProperty(a.a(""),dir);
			}

			return documentParser.build(isrc);
		}
		finally {
			if (reader != null)
				reader.close();
		}
	}
		
	/**
	 * Uses java.text.MessageFormat, so single quotes in the pattern start quoted text and numbers
	 * are formatted by locale; formatMessage("{0} of {1}", 3, 5) gives "3 of 5", and with a US
	 * locale an argument of 1234 prints as "1,234".
	 */
	public static String formatMessage(String message, Object... arguments) {
		return new MessageFormat(message).format(arguments);
	}
	
	//Copia o conteudo do diretorio de origem para o diretorio de destino,
	//ignorando os arquivos que ja existem no destino com o mesmo conteudo (MD5)
	public static void copyIfNotExistsFolderTo (File source , File dest , boolean copySource) {
		copyFolderTo (source,dest,copySource,true);
	}
	
	/**
	 * With no form there is no base language, so the key is translated for the resources' defaults
	 * only.
	 */
	public static String translate(String str, WFRForm form, ApplicationResources resources, Object ... arguments) {
		if (form == null)
			return translate(str,(String)null,resources, arguments);
		return translate(str,form.getProperty(ComponentProperty.IDIOMA_BASE),resources, arguments);
	}	
	
	/**
	 * Creates the directory tree if missing; the result of mkdirs is not checked, so the returned
	 * File may still not exist.
	 */
	public static File getDir(String dirName) {
		File retorno = new File(dirName);
		if (! retorno.exists())
			retorno.mkdirs();
		return retorno;
	}

	/**
	 * Each regex match contributes one entry: group 1 is split at the separator, the part before
	 * becomes the key and the rest the value. LinkedHashMap keeps the order of first appearance; a
	 * repeated key replaces the earlier value in place.
	 */
	public static Map<String , String> extractCompositeValue(String fullValue) {
		Map<String , String> retorno = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile(a.a("")).matcher(fullValue);
		while (m.find()) {
			String compositeValue = m.group(1);
			int pos = compositeValue.indexOf("");
			String compositeKey = compositeValue.substring(0,pos);
			compositeValue = compositeValue.substring(pos + 1);
			retorno.put(compositeKey,compositeValue);
		}
		return retorno;
	}
	
	/**
	 * Reads the whole file into memory before encoding it.
	 */
	public static String getBase64File (String fullFileName) throws Exception {
		return Base64Encoder.encode(Functions.getBytesFromFile(fullFileName));
	}

	//Testa se o usuario tem acesso ao JSP
	public static boolean checkJSPAccess(HttpServletRequest request , Writer writer) throws Exception {
		try {
			HTMLAdminInterface adminInterface = null;
			adminInterface = (HTMLAdminInterface) request.getSession().getAttribute(a.a(""));
			if (adminInterface == null) {
				Resources resources = Resources.getInstance(request);
				adminInterface = new HTMLAdminInterface(resources);
				request.getSession().setAttribute(a.a(""), adminInterface);
				request.getSession().setMaxInactiveInterval(3600);
			}
			adminInterface.checkJSPAccess(writer);
			return true;
		}
		catch (Exception e) {
			logger.error("","",e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * True only when the first returned row has type 1; no row leaves type at -1 and gives false.
	 */
	public static boolean isJSRule(String ruleName, DBConnection connection) throws Exception {
		int type = -1;
		ResultSet rs = connection.getResultSetParameterized(a.a(""),ruleName);
		if (rs.next())
			type = rs.getInt(a.a(""));
		return (type == 1);
	}
	
	/**
	 * Extension-to-MIME lookup table, filled by the static block below and read by getContentType.
	 */
	private static HashMap<String, String> contentType = new HashMap<String, String>();
	static {		
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), "");
		contentType.put(a.a(""), "");
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		contentType.put(a.a(""), a.a(""));
		// Runs at class load, so the first use of Functions replaces the JVM-wide default HTTPS
		// socket factory.
		acceptSSL();
	}
	
	/**
	 * The key test uses the extension as passed and the lookup its lower-case form, so callers
	 * should pass lower-case extensions, as forwardResource does; unknown extensions get a fixed
	 * default type.
	 */
	public static String getContentType(String extension) {
		if (contentType.containsKey(extension)) {
			return contentType.get(extension.toLowerCase());
		}
		else {
			return a.a("");
		}
	}
		
	/**
	 * Rewrites a grid filter expression so that field names, component names and descriptions all
	 * become component codes, then applies fixed token rewrites. Field names are handled first,
	 * using the first component bound to each field. If LogicalExpression cannot parse the text,
	 * that step is skipped and the name passes still run. replaceAll treats each name as a regular
	 * expression, so names with regex metacharacters match as patterns.
	 */
	public static String translateExpressionForGrid(String expression, WFRForm form) {
		expression = expression.replaceAll(a.a(""), a.a(""));
		if (expression.length() > 0) {
			//Substitui todos os campos pelos codigos dos componentes
			try {
				LogicalExpression le = new LogicalExpression(expression);
				for (int i=0; i<le.variableNames().length; i++) {
					List<WFRComponent> components = form.getComponentsByField(le.variableNames()[i]);
					if (components != null && components.size() > 0) {
						WFRComponent component = components.get(0);
						expression = expression.replaceAll(le.variableNames()[i], a.a("") +
								component.getCode() + a.a(""));
					}
				}
			}
			catch(Exception e) {}
			for (WFRComponent component: form.getAllComponents()) {
				expression = expression.replaceAll(a.a("") +
						component.getName() + a.a(""), a.a("") +
						component.getCode() + a.a(""));
			}
			
			//Substitui Descricoes por codigos dos componentes
			for (WFRComponent component: form.getAllComponents()) {
				if (component.getDescription().length() > 0)
					expression = expression.replaceAll(a.a("") +
							component.getDescription() + a.a(""), a.a("") +
							component.getCode() + a.a(""));
				else {
					String fields = "";
					for (String field: component.getFields()) {
						if (fields.length() > 0)
							fields += a.a("") + field;
						else
							fields = field;
					}
					expression = expression.replaceAll(a.a("") +
							fields + a.a(""), a.a("") +
							component.getCode() + a.a(""));
				}
			}
			
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll("", a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
			expression = expression.replaceAll(a.a(""), a.a(""));
		}
		return expression;
	}
	
	/**
	 * Converts a String to a Number
	 */
	public static Number toNumber(String strNumber , Locale locale) {
		// Removes the locale's grouping separator, turns its decimal separator into '.', then
		// tries Long and falls back to Double. With Locale.US, "1,234.5" becomes "1234.5" and
		// yields Double 1234.5, and "42" yields Long 42; with Locale.GERMANY, "1.234,5" gives the
		// same 1234.5. Text that fits neither type returns null.
		if (strNumber == null)
			return null;
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

		strNumber = strNumber.trim();
		
		strNumber = strNumber.replace(String.valueOf(symbols.getGroupingSeparator()), "");
		strNumber = strNumber.replace(symbols.getDecimalSeparator(), '.');

		boolean toLong = true;
		Number retorno = null;
		
		try {
			retorno = Long.valueOf(strNumber);
		}
		catch (NumberFormatException e) {
			toLong = false;
		}
		
		if (! toLong) {
			try {
				retorno = Double.valueOf(strNumber);
			}
			catch (NumberFormatException e) {}
		}
		
		return retorno;
	}
	
	/**
	 * Shared name counter for generateTempFile; -1 means unseeded.
	 */
	private static int tmpCounter = -1;
        
    /**
     * Builds a File name from prefix, counter and suffix; the file itself is not created. On first
     * use the counter is seeded with a random value from 0 to 65535 and then incremented on each
     * call, so a seed of 1000 makes the first name use 1001. A suffix that starts with '.' must
     * have at least four characters: ".txt" is accepted and ".md" throws WFRException.
     */
    public static File generateTempFile(String prefix, String sufix, File parent) throws Exception {
    	if (tmpCounter == -1)
    		tmpCounter = new Random().nextInt() & 0xFFFF;
    	tmpCounter++;
    	File retorno;
    	StringBuilder name = new StringBuilder();
    	if (prefix != null && ! prefix.equals(""))
    		name.append(prefix);
    	name.append(tmpCounter);
    	if (sufix == null || sufix.trim().equals(""))
    		name.append(a.a(""));
    	else {
    		sufix = sufix.trim();
    		if (sufix.charAt(0) == '.') {
				if (sufix.length() < 4)
					throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
				name.append(sufix);
			}
			else {
				name.append(sufix).append(a.a(""));
			}
    	}
    	// Without a parent the file goes under the directory named by a system property.
    	if (parent == null)
    		retorno = new File(System.getProperty(a.a("")) +
    				a.a("") + name.toString());
    	else
    		retorno = new File(parent,name.toString());
    	return retorno;
    }
	
	//Decripta a string informada
	public static String dencrypt (String key) {
		try {
			if (key == null)
				return "";
			String s = new String(key);
			byte[] s1 = s.getBytes(Settings.CHARSET);
			byte[] k = a.a("").getBytes(Settings.CHARSET);
			int k2 = 0;
			int s2 = s1.length;
			int l1 = k.length;
			for (int i = 0; i <= s2 - 2; i++) {
				if (i != 0)
					s1[i - 1] = (byte) (s1[i - 1] - (k2 != 0 ? k[k2-1] : 0));
				k2++;
				if (k2 == l1-1)
					k2 = 0;
			}
			return new String(s1,Settings.CHARSET);
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Writes every row of rs into a new DBF file: the folder becomes the database and the
	 * upper-cased file name, with one pattern removed, becomes the table. An existing file is
	 * deleted first. The do-while inserts the current row before calling next(), so rs must
	 * already be positioned on its first row.
	 */
	public static void exportResultSetToDBF (ResultSet rs , String fileName) throws Exception {
		fileName = fileName.replace('\\', File.separatorChar);
		fileName = fileName.replace('/', File.separatorChar);
		
		Class.forName(a.a(""));
		Connection dbfCon = null;
		
		File file = new File(fileName);
		File dir = new File(file.getParent());
		dir.mkdirs();
		
		String tableName = file.getName();
		
		if (file.exists())
			file.delete();
		
		tableName = tableName.toUpperCase().replaceFirst(a.a(""), "");

		Properties pr = new Properties();
		pr.setProperty(a.a(""),a.a(""));
		
		// The JDBC URL prefix differs by OS; in both cases the folder path is appended to it.
		if (Functions.isLinux())
			dbfCon = DriverManager.getConnection(a.a("") + file.getParent(),pr);
		else
			dbfCon = DriverManager.getConnection(a.a("") + file.getParent(),pr);
		
		//Cria a tabela
		String sql = a.a("") + tableName + a.a("");
		// Column definitions come from the source metadata, mapped through getDBFType.
		ResultSetMetaData rsmd = rs.getMetaData();
		
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			sql += rsmd.getColumnName(i) + a.a("") + getDBFType(rs,i);
			if (i != rsmd.getColumnCount())
				sql += a.a("");
		}
		sql += a.a("");
		Statement stm = null;
		try {
			stm = dbfCon.createStatement();
			stm.executeUpdate(sql);
		}
		finally {
			DBConnection.close(stm);
		}
		
		// Each row gets its own prepared INSERT and commit; a failing row is logged and skipped so
		// the export continues.
		do {
			//Insere os dados
			try {
				sql = a.a("") + tableName + a.a("");
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					sql += a.a("");
					if (i != rsmd.getColumnCount())
						sql += a.a("");
				}
				sql += a.a("");
				
				PreparedStatement pst = null;
				try {
					pst = dbfCon.prepareStatement(sql);
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						if (rs.getObject(i) != null) {
							// Integer values are bound with setInt, other non-null values with
							// setObject, and nulls with setNull type 0 (Types.NULL).
							if (rs.getObject(i) instanceof Integer)
								pst.setInt(i,(Integer) rs.getObject(i));
							else
								pst.setObject(i, rs.getObject(i));							
						}
						else
							pst.setNull(i, 0);
					}
					pst.execute();
					dbfCon.commit();
				}
				finally {
					DBConnection.close(pst);
				}
			}
			catch (Exception e) {
				logger.error("","",e);
			}
		} while (rs.next());
		
		dbfCon.close();
	}
	
	/**
	 * Masks the byte to 0..255 and looks up two characters in the digit table at x/16 and x%16;
	 * byte -1 gives x=255 and indices 15 and 15, and 31 gives indices 1 and 15.
	 */
	public static String byteToHexString(byte value) {
		String hexDigits = a.a("");
		StringBuffer strB = new StringBuffer();
		int x = value & 0xFF;
		strB.append(hexDigits.charAt(x/16));
		strB.append(hexDigits.charAt(x%16));
		
		return strB.toString();
	}
	
	//Retorna o conteudo do endereco passado como parametro
		public static String getURL(String URL) {			

			logger.info("","",a.a("") + URL);
			
			String data = "";
			
			try {			
				URL url = new URL(URL);
				
				InputStream in = url.openStream();
				
				byte[] bytes = new byte[10240];
				int bytesFound = -1;
				
				while ((bytesFound = in.read (bytes)) >= 0) {
					data += new String(bytes,0,bytesFound);
				}	
				in.close();
			}
			catch(Exception e) {
				data = a.a("") + e.getMessage();
				logger.error("","",e);
			}
			
			return data;
		}
		
		/**
		 * Parses the resource behind the URL into a W3C DOM tree with the Xerces DOMParser.
		 */
		public static org.w3c.dom.Document getDocument (final String fileName) throws Exception {
			DOMParser parser = new DOMParser();
			
			org.xml.sax.InputSource in = new InputSource(getURLInputStream(fileName,null,0,null,null));
			
			parser.parse(in);
			
			return parser.getDocument();
		}

		public static String handleUserErrorMessage (String message) {
			return handleUserErrorMessage(message, null, null);
		}

		/**
		 * If the node has a reference attribute, the node it points to is looked up with an XPath
		 * built from the node's own name and the reference value, relative to ruleNode. A missing
		 * target throws WFRException naming the reference; without the attribute the node itself
		 * is returned.
		 */
		public static Element checkRuleReference (Element ruleNode) throws Exception {
			Element retorno = ruleNode;
			String reference = ruleNode.getAttributeValue("");
			if (reference != null) {
				retorno = (Element) XPath.newInstance(a.a("") + ruleNode.getName() + a.a("") + 
						reference + a.a("")).selectSingleNode(ruleNode);
				if (retorno == null)
					throw new WFRException(ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND,reference);
			}
			return retorno;
		}
		
		/**
		 * Only fills the public fields; the message text is produced later when the HTMLError is
		 * rendered.
		 */
		public static HTMLError formatHTMLError (Exception ex , WFRComponent component , WFRForm form) {
			HTMLError retorno = new HTMLError();
			retorno.COMPONENT = component;
			retorno.FORM = form;
			retorno.EXCEPTION = ex;
			return retorno;
		}
		
		/**
		 * Cuts the request URL at the first occurrence of the servlet path and appends a fixed
		 * suffix, so a request to /ctx/run/page with servlet path /run keeps everything before
		 * /run. If the servlet path does not occur in the URL, indexOf returns -1 and substring
		 * throws.
		 */
		public static String getURL (HttpServletRequest request) {
			String retorno = request.getRequestURL().toString();
			retorno = retorno.substring(0, retorno.indexOf(request.getServletPath()));
			return retorno + a.a("");
		}
		
		//Indica se o conteudo de data esta comprimido no formato GZip
		public static boolean isGZipCompressed (byte[] data) {
			return (data != null && data.length > 10 &&
					byteToHexString(data[0]).equals(a.a("")) &&
					byteToHexString(data[1]).equals(a.a("")));
		}
		
		//Indica se um determinado arquivo ou diretorio existe
		public static boolean exists(String fileName) {
			File file = new File(fileName);
			return file.exists();
		}
		
		public static String fix2Zeros(String number) {
			String retorno;
			if (number.length() == 0)
				retorno = a.a("");
			else if (number.length() == 1)
				retorno = "" + number;
			else
				retorno = number;
			return retorno;
		}
		
		/**
		 * True only for Float and Double instances; a String such as "1.5" gives false.
		 */
		public static boolean isDouble(Object number) {
			if (number == null || number.toString().length() == 0)
				return false;
			if (number instanceof Float || number instanceof Double)
				return true;
			return false;
		}
		
		/**
		 * "hELLO" becomes "Hello"; a one-character string is upper-cased; an empty string stays
		 * empty; null throws NullPointerException.
		 */
		public static String firstToUpper (String name) {
			if (name.length() >= 2)
				return name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase();
			return name.toUpperCase();
		}
	
		/**
		 * Replaces the value cached by classFolder(), which compileFile and getJarsPath use;
		 * drive() caches its own copy, so this must be called before drive() runs.
		 */
		public static void setClassFolder(String folder) {
			CLASS_FOLDER = folder;
		}
		
		/**
		 * Translates the String from ISO encoding to the local 
		 * System encoding.
		 */	
		public static String fromISOtoBASE(String value) {
			
			//If Base Encoding is ISO, no need to translate
			if (Settings.CHARSET.equals(""))
				return value;
				
			String retorno = null;
			
			if((null != value) && (!value.equals(""))) {
			
				try {	
					retorno = changeStringCharset(value,"",Settings.CHARSET);
				} 
				catch (UnsupportedEncodingException e) {
					System.out.println(a.a("") + e.getMessage());
					retorno = value;
				}
			}
			else 
				retorno = value;
			
			return retorno;
					
		}	
	
		/**
		 * Parses the text as an int and prefixes it by magnitude: under 10, under 100, under 1000,
		 * and plain from 1000 up. Negative numbers take the first branch, and non-numeric text
		 * throws NumberFormatException; "007" becomes 7 before padding.
		 */
		public static String fix4Zeros(String number) {
			String retorno = number;
			int num = Integer.parseInt(number);
			if (num < 10)
				retorno = a.a("") + num;
			else if (num < 100)
				retorno = a.a("") + num;
			else if (num < 1000)
				retorno = "" + num;
			else
				retorno = String.valueOf(num);
			return retorno;
		}
		
		/**
		 * Reads while available() reports data, in 254-byte chunks decoded with the default
		 * charset. Closing the DataInputStream also closes the caller's stream. Errors are logged
		 * and whatever was read so far is returned.
		 */
		public static StringBuffer getFileContent(FileInputStream in){        
	        StringBuffer retorno = new StringBuffer();
	        
	        DataInputStream diStream = null;

	        try{	        		        		        	
	        	diStream = new DataInputStream(in);
	          
	        	//Grava o conteudo existente do arquivo
	        	byte[] bytArray = new byte[254];
	        	int tmpArrLen = 0;
	        	
	        	while (diStream.available() != 0) {
	        		tmpArrLen = diStream.read(bytArray);
	        		retorno.append(new String(bytArray,0,tmpArrLen));
	        	}	        	  	        	
	        }
	        catch (Exception exc){
	        	logger.error("","",exc.getMessage(),exc);	        	
	        }
	        
	        finally {
	        	if (diStream != null) {
					try {
						diStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	        }	        
	        return retorno;
		}
		
		public static void setParams(PreparedStatement pst, List<?> params)
				throws SQLException {
			setParams(pst, params, null);
		}
		
		/**
		 * Uses the user-defined compiler when one is registered; otherwise it runs javac in
		 * process. The classpath is the jars from getJarsPath, then the deploy root and
		 * classFolder(). If classFolder() is empty, nothing is compiled and no error is raised.
		 */
		public static void compileFile(final String[] fileNames , String outputFile , String errorMessage,
				String destinationFolder) throws Exception {
			logger.info("","",a.a("") + outputFile);
			
			if (WebrunCompiler.hasUserDefinedCompiler()) {				
				WebrunCompiler.compileFile(fileNames,outputFile,destinationFolder);
			}
			else {			
				// make sure destination folder exists
		        new File(destinationFolder).mkdirs();
		        			        
		        if (classFolder().length() > 0) {
			        // The deploy root is the class folder cut at the last occurrence of a fixed
			        // marker; getJarsPath derives the same root.
			        int idx = classFolder().lastIndexOf(a.a(""));
					String deployRootDir = classFolder().substring(0, idx);
					String[] cmdParams = { 
							a.a(""),Settings.CHARSET,a.a("")
							,a.a(""),a.a(""),
							a.a(""),a.a(""),
							getJarsPath() + deployRootDir + File.pathSeparatorChar + classFolder(),a.a(""),destinationFolder };
				
					// Fixed options come first and the source files follow, because javac reads
					// every argument after the options as a file name.
					String [] args = new String [cmdParams.length + fileNames.length];
					System.arraycopy(cmdParams, 0, args, 0, cmdParams.length);
					System.arraycopy(fileNames, 0, args, cmdParams.length, fileNames.length);
					
					// compila com o javac capturando as mensagens geradas
					StringWriter swriter = new StringWriter();
					PrintWriter writer = new PrintWriter(swriter,true);
	
					// Diagnostics go to the StringWriter. A nonzero exit code is logged, with
					// errorMessage when one is given, and rethrown as WFRCompileException wrapping
					// an Exception that carries the javac output.
					int err = Main.compile(args, writer);
					if (err != 0) {
						Exception wfrError = new Exception(swriter.getBuffer().toString());
						if (errorMessage == null || errorMessage.trim().length() == 0)
							logger.error("","",a.a("") + outputFile,wfrError);
						else
							logger.error("","",a.a("") + outputFile,errorMessage,wfrError);
						throw new WFRCompileException(wfrError,ExceptionMessage.ERROR_COMPILE_FAIL,outputFile);
					}
		        }
			}
		}	
		
		/**
		 * After a fixed series of regex rewrites, each occurrence of an infix operator token is
		 * rewritten into a wrapped form around its left and right operands until no token remains.
		 * The right operand starts five characters after the match.
		 */
		public static String normalizeExpression (String expression) {
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),"");
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),"");
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll("",a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));
			expression = expression.replaceAll(a.a(""),a.a(""));

			String formula = expression;
			while (formula.contains(a.a(""))) {
				int pos = expression.indexOf(a.a(""));
				String left = expression.substring(0,pos).trim();
				String right = expression.substring(pos+5).trim();
				String[] parts = {left,right};
				left = null;
				right = null;
				
				String[] splitStr = null;
				int i = 0;
				
				// A left operand not ending in ')' is the last token before the operator.
				// Otherwise tokens are taken from the end until countOpenParenthesis equals
				// countCloseParenthesis, so a whole bracketed group becomes the operand.
				if (parts[0].charAt(parts[0].length()-1) != ')')
					left = (splitStr = parts[0].split(a.a("")))[splitStr.length-1];
				else {
					splitStr = parts[0].split(a.a(""));
					i = splitStr.length-1;
					left = a.a("").concat(splitStr[i--]);
					while (countOpenParenthesis(left) != countCloseParenthesis(left))
						left = a.a("").concat(splitStr[i--]).concat(left);
				}
					
				// The right operand is built the same way from the front: a single token, or
				// tokens gathered until the parentheses balance.
				if (parts[1].charAt(0) != '(')
					right = (splitStr = parts[1].split(a.a("")))[0];
				else {
					splitStr = parts[1].split(a.a(""));
					i = 0;
					right = splitStr[i++].concat(a.a(""));
					while (countOpenParenthesis(right) != countCloseParenthesis(right))
						right = splitStr[i++].concat(a.a("")).concat(right);
				}

				// Only the text "left operator right" is replaced, and formula and expression are
				// kept equal so the next pass searches the updated text.
				formula = expression.replace(left + a.a("") + right, 
						a.a("") + left + a.a("") + right + a.a(""));
				expression = formula;
			}			
					
			return a.a("") + expression + a.a("");
		}
		
		/**
		 * StringTokenizer treats each character of delim as a separator and never returns empty
		 * tokens, so " a,,b " with "," gives "a" and "b". Tokens are trimmed, blanks are dropped,
		 * one trailing marker character is stripped, and upper-casing is optional. A null input
		 * gives an empty list.
		 */
		public static List<String> stringToList(String strValues , String delim, boolean toUpper) {
			List<String> retorno = new ArrayListCI<String>();
			if (strValues != null) {
				StringTokenizer values = new StringTokenizer(strValues.trim(),delim);
				
				while (values.hasMoreTokens()) {
					strValues = values.nextToken().trim();
					if (strValues.length() > 0) {
						if(strValues.endsWith(a.a("")))
							strValues = strValues.substring(0, strValues.length() - 1);
						if (toUpper)
							strValues = strValues.toUpperCase();
						retorno.add(strValues);
					}
				}
			}
			return retorno;
		}
		
		/**
		 * Escapes quote, ampersand, angle brackets and carriage return with fixed entities, and
		 * writes any character from code 160 up as a numeric reference: 'é' (233) becomes the
		 * prefix, "233" and ';'. Space, line feed and other characters below 160 pass unchanged.
		 */
		public static String stringToXMLString(String strValue) {
			StringBuffer str = new StringBuffer();
			if (strValue != null) {
				int len = strValue.length();
				for (int i = 0; i < len; i++) {
					char c = strValue.charAt(i);
					if (c == ' ')
						str.append(' ');
					else if (c == '"')
						str.append(a.a(""));
					else if (c == '&')
						str.append(a.a(""));
					else if (c == '<')
						str.append(a.a(""));
					else if (c == '>')
						str.append(a.a(""));
					else if (c == '\n')
						str.append("\n");
					else if (c == '\r')
						str.append(a.a(""));
					else {
						int val = 0xFFFF & ((int) c);
						if (val < 160)
							str.append(c);
						else {
							str.append(a.a(""));
							str.append(new Integer(val).toString());
							str.append(';');
						}
					}
				}
			}
			return str.toString();
		}
		
		/**
		 * Tries the caller's mask first, then a fixed list of masks, and returns the first
		 * successful parse; empty masks are skipped. toDateMask must not be null, because
		 * masks[i].length() runs outside the try block. SimpleDateFormat is lenient and may stop
		 * before the end of the text, so an earlier, shorter mask can win. If no mask parses, the
		 * result is null.
		 */
		public static Date toDate(String date , String toDateMask) {				
			if (date == null)
				return null;
			
			String[] masks = new String[] { "",
					a.a(""),
					a.a(""),
					a.a(""),
					a.a(""),
					a.a(""),
					a.a(""),
					"",
					a.a("")};
			masks[0] = toDateMask;
			
			Date retorno = null; 
			
			for (int i = 0; i < masks.length; i++) {
				if (masks[i].length() > 0) {
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(masks[i]);
						retorno = formatter.parse(date);
						return retorno;
					}
					catch (Exception e) {
					}
				}
			}
			
			return retorno;
		}
		
		public static Date getLastModifiedDate (String file) throws Exception {
			return getLastModifiedDate(new File(file));
		}
		
		/**
		 * Checks whether the file name has the given extension
		 */
		public static boolean extensionIS(String fileName , String extension) {
			if (fileName == null)
				return false;
			if (extension == null)
				extension = "";
			String pattern = a.a("") + extension +
				"";
			return fileName.matches(pattern);
		}
	
		public static void setSourceFolder(String sourceFolder) {
			SOURCE_FOLDER = sourceFolder;
		}
		
		public static String reduceVariable (String variableName) {
			return reduceVariable(variableName,false);
		}
	
		/**
		 * Returns true when a metadata query against the trimmed table name runs without throwing;
		 * any exception gives false. The name is appended to the SQL as is.
		 */
		public static boolean tableExists (String tableName, DBConnection connection) {
			boolean retorno = false;
			if (connection != null && tableName != null && tableName.trim().length() > 0) {
				StringBuilder sql = new StringBuilder();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(tableName.trim());
				ResultSet rs = null;
				try {
					rs = connection.getResultSet4Metadata(sql.toString());
					retorno = true;
				}
				catch (Exception e) {
				}
				finally {
					DBConnection.close(rs);
				}
			}
			return retorno;
		}
		
		/**
		 * Sends a file with caching headers. The MIME type comes from the extension of the
		 * URL-decoded request path, Last-Modified from the file that path maps to under
		 * WFRConfig.dir(), and the ETag from the absolute hash code of that File. The body
		 * streamed is etcFile, which is separate from the file used for the headers. IOException
		 * while copying is logged, not thrown.
		 */
		public static void forwardResource (HttpServletRequest request, HttpServletResponse response, File etcFile)
			throws Exception {
			SimpleDateFormat sdf = new SimpleDateFormat(a.a(""), Locale.US);
			URL url = new URL(URLDecoder.decode(request.getRequestURL().toString(),a.a("")));
			String mime = Functions.getContentType(url.getFile().toLowerCase().
					substring(url.getFile().toLowerCase().lastIndexOf(a.a("")) + 1));
			File file = new File(WFRConfig.dir() + url.getFile().replaceFirst(request.getContextPath(), ""));
			String hashToEtag = String.valueOf(Math.abs(file.hashCode()));
			//gera o cabecalho
            response.addHeader(a.a(""),mime);
            response.addHeader(a.a(""),sdf.format(new Date(file.lastModified())));
            response.addHeader(a.a(""),hashToEtag);
            response.addHeader(a.a(""),a.a(""));
			response.addHeader(a.a(""),a.a(""));
            
            InputStream is = null;
			try {
		    	int bytesFound = 0;
		    	is = new FileInputStream(etcFile);
		    	OutputStream out = response.getOutputStream();
		    	byte[] b = new byte[1024];
		    	while ((bytesFound = is.read(b)) >= 0) {
		    		out.write(b,0,bytesFound);
		    	}
		    	out.flush();
	    	}
	    	catch (IOException e) {
	    		logger.error("","",e);
	    	}
			finally {
				if (is != null)
			    	is.close();
			}
	    }
		
		/**
		 * Builds script text with the message escaped by stringToJs; the stack trace block is
		 * added only when getStackTrace returns non-null, which means e is not null.
		 */
		public static String getInteractionErrorMessage (String message, Throwable e, Resources resources) {
			StringBuilder response = new StringBuilder();
			response.append(a.a("") + Functions.stringToJs(message) + a.a(""));
			String stacktrace = getStackTrace(e,resources);
			if (stacktrace != null) {
				response.append(a.a(""));
				response.append(Functions.stringToJs(stacktrace));
				response.append(a.a(""));
			}
			response.append(a.a(""));
			return response.toString();
		}
		
		public static boolean isDotNetPlatform () {
			return (platform() == DOTNET);
		}
		
		public static void formatFinalException (Throwable e, PrintWriter out, HttpServletResponse response,
				Resources resources) {
			formatFinalException(e,out,response,resources,null,null);
		}
		
		/**
		 * Null gives false; otherwise the trimmed text is compared, ignoring case, with a fixed
		 * set of words, and anything else is false.
		 */
		public static boolean stringToBoolean (String strValue) {
			if (strValue == null) {
				return false;
			}
			strValue = strValue.trim();
			return (strValue.equals("") || strValue.equalsIgnoreCase("")
					|| strValue.equalsIgnoreCase(a.a("")) || strValue.equalsIgnoreCase(a.a(""))
					|| strValue.equalsIgnoreCase(a.a("")) || strValue.equalsIgnoreCase("")
					|| strValue.equalsIgnoreCase(a.a("")) || strValue.equalsIgnoreCase(a.a(""))
					|| strValue.equalsIgnoreCase(a.a("")) || strValue.equalsIgnoreCase(a.a(""))
					|| strValue.equalsIgnoreCase(a.a("")));
		}
		
		/**
		 * On the matching OS the cached value is the first two characters of classFolder(), so a
		 * folder starting with "D:\" gives "D:"; otherwise it is empty.
		 */
		public static String drive () {
			if (Functions.DRIVE == null) {
				if (Functions.so().equalsIgnoreCase(a.a("")))
					Functions.DRIVE = Functions.classFolder().substring(0,2);
				else
					Functions.DRIVE = "";
			}
			return Functions.DRIVE;
		}
		
		/**
		 * Upper mode removes accents, upper-cases, trims and strips characters by regex. Otherwise
		 * two regex passes and further replacements run, then firstToUpper, then the loop below.
		 * If the result is blank, the method calls itself on a fixed prefix plus the name; a null
		 * name becomes the text "null" in that concatenation.
		 */
		public static String reduceVariable (String variableName, boolean upper) {
			String retorno = null;
			
			if (variableName != null) {		
				if (upper) {				
					retorno = Functions.translateAcentos(variableName.toUpperCase()).trim().replaceAll("",a.a(""));
					
					Pattern p = Pattern.compile(a.a(""));
					Matcher m = p.matcher(retorno);
					retorno = m.replaceAll(a.a(""));
				}
				else {
					
					retorno = Functions.translateAcentos(variableName);
					Pattern p = Pattern.compile(a.a(""));
					Matcher m = p.matcher(retorno);
					retorno = m.replaceAll(a.a("")).trim();
				
					p = Pattern.compile(a.a(""));
					m = p.matcher(retorno);
					retorno = m.replaceAll(a.a("")).trim();			
									
					retorno = retorno.replaceAll(a.a(""),a.a("")).
					replaceAll(a.a(""),a.a("")).trim();
					retorno = Functions.firstToUpper (retorno);
					
					// Each pass drops one marker character and capitalizes what follows while
					// lower-casing the rest, so segments "abc", "DEF" and "gHi" joined by the
					// marker end up as "AbcDefGhi".
					int pos;
					while ((pos = retorno.indexOf(a.a(""))) != -1) {
						String endPart = retorno.substring(pos+1);
						String firstPart = retorno.substring(0,pos);
						retorno = firstPart + Functions.firstToUpper (endPart);
					}
				}
			}
			if (retorno == null || retorno.trim().length() == 0)
				return reduceVariable(a.a("") + variableName, upper);
			else
				return retorno;
		}
		
		/**
		 * Copies files, then recurses into subdirectories, each of which gets its own subfolder
		 * under the target. Nothing happens unless both source and dest are directories. With
		 * compareMD5, a target file with the same MD5 is left alone. The first exception is logged
		 * and ends the whole copy, because it leaves the loop.
		 */
		public static void copyFolderTo (File source , File dest , boolean createSubfolder, boolean compareMD5) {
			try {
				if (source.isDirectory() && dest.isDirectory()) {
					File subFolder = null;
					if (createSubfolder) {
						subFolder = new File (dest.getAbsolutePath() + File.separatorChar + source.getName());
					}
					else {
						subFolder = dest;
					}
					subFolder.mkdirs();
					// percorre o diretorio
					File[] fileList = source.listFiles();
					if (fileList != null) {						
						for (int i = 0; i < fileList.length; i++) {
							boolean copyFile = true;
							if (fileList[i].isFile()) {
								// copia o arquivo
								File newFile = new File(subFolder.getAbsolutePath() + File.separatorChar + fileList[i].getName());
								// se o arquivo de origem difere do de destino
								if(compareMD5 && newFile.exists()) {
									String sourceMD5 = Functions.fileMD5(fileList[i]);
									String destMD5   = Functions.fileMD5(newFile);
									copyFile = (!sourceMD5.equals(destMD5));
								}
								if(copyFile) {
									Functions.copyFileTo (fileList[i],newFile);
								}
							}
							else if (fileList[i].isDirectory()) {
								Functions.copyFolderTo(fileList[i],subFolder,true,compareMD5);
							}							
						}
					}
				}
			}			
			catch (Exception e) {
				logger.error("","",e.getMessage(),e);
			}
		}
		
		/**
		 * Serializes with documentToString and writes the bytes in Settings.CHARSET, creating
		 * parent folders.
		 */
		public static void documentToXMLFile (Document doc , String fileName) throws Exception {			
			saveBytesToFile(documentToString(doc).getBytes(Settings.CHARSET),fileName);							
		}
		
		/**
		 * Returns the value of one cookie.
		 * @param pRequest If null then the system uses the current request.
		 */
		public static String getCookie (HttpServletRequest pRequest, String pName) {
			if (pRequest == null) {
				pRequest = HTMLInterface.CURRENT_REQUEST.get();
			}
			String retorno = null;
			javax.servlet.http.Cookie[] cookies = pRequest.getCookies();
			if (cookies != null) {
				for (javax.servlet.http.Cookie cookie: cookies) {
					if (cookie.getName().equals(pName)) {
						retorno = cookie.getValue();
						break;
					}
				}
			}
			return retorno;
		}
		
		/**
		 * Like stringToList but without suffix stripping or upper-casing, and it returns a plain
		 * ArrayList.
		 */
		public static List<String> clearStringToList(String strValues,String delim) {
			List<String> retorno = new ArrayList<String>();
			if (strValues != null) {	
				StringTokenizer values = new StringTokenizer(strValues.trim(),delim);
				while (values.hasMoreTokens()) {
					strValues = values.nextToken().trim();
					if (strValues.length() > 0) {
						retorno.add(strValues);
					}
				}
			}
			return retorno;
		}
		
		/**
		 * Replaces the value of the first composite entry named name: the text between the end of
		 * the start+name+middle tag and the next final marker is swapped for value. endPos is
		 * found in the remainder, so it counts from startPos.
		 */
		public static String replaceCompositeValue(String text, String name, String value) {
			String tag = startCompositeValue.concat(name).concat(middleCompositeValue);
			int startPos = text.indexOf(tag) + tag.length();
			int endPos = text.substring(startPos).indexOf(finalCompositeValue);
			
			// endPos e relativo a startPos
			text = text.substring(0, startPos).concat(value).concat(text.substring(startPos + endPos));
			
			return text;
		}
		
		/**
		 * Translates the string from System encoding to UTF-8.
		 */
		public static String fromBASEtoUTF(String value) {
			
			//UTF-8 encoding, no need to translate
			if (Settings.CHARSET.equals(a.a("")))
				return value;
			
			
			String retorno = null;
			
			if((null != value) && (!value.equals(""))) {
			
				try {	
					retorno = changeStringCharset(value,Settings.CHARSET,a.a(""));
				} 
				catch (UnsupportedEncodingException e) {
					System.out.println(a.a("") + e.getMessage());
					retorno = value;
				}
			}
			else 
				retorno = value;
			
			return retorno;
		}
		
		/**
		 * Reads the whole file into memory and hashes it with MD5AsString; copyFolderTo uses it to
		 * skip unchanged files.
		 */
		public static String fileMD5 (File file) throws Exception {
			return MD5AsString(getBytesFromFile(file.getAbsolutePath()));
		}
	
		/**
		 * Gets the resource localized value for the selected language property. 
		 * @param key A key used to inform the message key inside the property file.
		 * @param language Informs which dictionary should be loaded. 
		 * @param resources Object which hold the current locale used locally
		 * to translate the message
		 * @param arguments Arguments for the formatter
		 */
		public static String translate(String key, String language, ApplicationResources resources, Object ... arguments) {
			String locale = resources.getBaseLanguage();
			Resources localeResources = Resources.getThreadResources();
			if (localeResources != null)
				locale = localeResources.getLocale().toString();
			String strValue = resources.translate(key, language, locale);
			if (arguments != null && arguments.length > 0)
				strValue = formatMessage(strValue,arguments);
			return strValue;
		}
		
		public static void showException (JspWriter out, Exception e, Resources resources, WFRForm form) {
			showException(out,e,resources,form,null);
		}
		
		/**
		 * On Windows it picks between two environment-variable based paths, depending on which one
		 * exists; on Linux it uses a fixed path.
		 */
		public static String systemFolder() {
			if (SYSTEM_FOLDER == null) { 
				if (isWindows()) {
					if (exists(System.getenv(a.a("")) +
							a.a("")))
						SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
					else
						SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
				}
				else if (isLinux())
					SYSTEM_FOLDER = "";
			}
			return SYSTEM_FOLDER;
		}

		/**
		 * Translates the String from UTF-8 encoding to the local 
		 * system encoding.
		 */
		public static String fromUTFtoBASE(String value) {
			
			//If Base Encoding is UTF-8, no need to translate
			if (Settings.CHARSET.equals(a.a("")))
				return value;					
			
			String retorno = null;
			
			if((null != value) && (!value.equals(""))) {
			
				try {	
					retorno = changeStringCharset(value,a.a(""),Settings.CHARSET);
				} 
				catch (UnsupportedEncodingException e) {
					System.out.println(a.a("") + e.getMessage());
					retorno = value;
				}
			}
			else 
				retorno = value;
			
			return retorno;
		}
	
		/**
		 * Cached on first call unless setSourceFolder has already set it.
		 */
		public static String rulesSourceFolder() {
			if (SOURCE_FOLDER == null)
				SOURCE_FOLDER = WFRConfig.dir() + a.a("");
			return SOURCE_FOLDER;
		}
	
		/**
		 * A new SimpleDateFormat is created on each call because instances are not thread-safe.
		 */
		public static String formatDateTime(Date date) {
			SimpleDateFormat formatter = new SimpleDateFormat("");
			return formatter.format(date);
		}
	
		/**
		 * Returns the text after the last marker in the absolute path; if there is no marker, pos
		 * is -1 and the whole path is returned.
		 */
		public static String getFileExtension (File f) {
			String fileName = f.getAbsolutePath();
			int pos = fileName.lastIndexOf(a.a(""));
			return fileName.substring(pos + 1).trim();
		}
		
		/**
		 * Null or empty input returns null rather than an empty string.
		 */
		public static String getStringFromBase64(String base64String) {
			String retorno = null;
			if (base64String != null && base64String.length() > 0) {
				retorno = Base64Decoder.decode(base64String);
			}
			return retorno;
		}
		
		/**
		 * Tokens come from stringToList, so they are trimmed and stripped, and each is split at
		 * its first separator. A token without the separator becomes a key with an empty value,
		 * and empty keys are dropped. The TreeMap ignores case and keeps keys sorted, so "a=1"
		 * followed by "A=2" leaves one entry with value 2.
		 */
		public static Map<String,String> stringToMap(String text, String delim, 
				String valueDelim, boolean toUpperCase) {
			List<String> tokens = stringToList(text,delim);
			Map<String,String> retorno = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < tokens.size(); i++) {
				String next = tokens.get(i);
				String key = "";
				String value = "";
				int pos = next.indexOf("");
				if (pos != -1) {
					key = next.substring(0,pos);
					value = next.substring(pos+1);
				}
				else {
					key = next;
				}
				if (key.length() > 0)
					retorno.put(toUpperCase ? key.toUpperCase() : key,value);
			}
			return retorno;
		}
		
	
		/**
		 * Raw format keeps text whitespace as it is; the declared encoding is Settings.CHARSET and
		 * the indent is two spaces.
		 */
		public static String documentToString (Document document) {
			// Output the document, use standard formatter, set encoding
			Format format = Format.getRawFormat();
			format.setEncoding(Settings.CHARSET);
			format.setIndent("  "); // Sets the type of indent to use.
			XMLOutputter fmt = new XMLOutputter(format);
			return fmt.outputString(document);
		}
		
		/**
		 * Lists the lib folder under the deploy root and adds the canonical path of each file with
		 * one of two suffixes, then the class paths of the servlet request and response classes.
		 * Every entry ends with File.pathSeparatorChar, so compileFile can append more entries
		 * directly.
		 */
		public static String getJarsPath() throws Exception {
			String deployRootDir = classFolder();
			int idx = deployRootDir.lastIndexOf(a.a(""));
	        deployRootDir = deployRootDir.substring(0,idx);
	        StringBuilder retorno = new StringBuilder();

	        File libDir = new File(deployRootDir + a.a(""));
	        if (libDir.exists() && libDir.isDirectory()) {	        	
	        	File[] jars = libDir.listFiles();
	        	for (File jar: jars) {
	        		String canonicalPath = jar.getCanonicalPath();
	        		if (canonicalPath.endsWith(a.a("")) ||
	        				canonicalPath.endsWith(a.a("")))
	        			retorno.append(canonicalPath).append(File.pathSeparatorChar);
	        	}
	        }

	    	// try to include servlet classes in the classpath
	    	retorno.append(getClassPathFromClass(HttpServletRequest.class));
			retorno.append(getClassPathFromClass(HttpServletResponse.class));	
			return retorno.toString();		
		}
		
		/**
		 * Plain files only, sorted by name; a missing folder or a listing failure gives an empty
		 * list.
		 */
		public static List<String> getDirList(String dirPath) {
			List<String> retorno = new ArrayList<String>();

			File f = new File(dirPath);
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						retorno.add(file.getName());
					}
				}
			}
			Collections.sort(retorno);
			return retorno;
		}	
		
		public static List<String> stringToList(String strValues , String delim) {
			return stringToList(strValues,delim,false);
		}
		
		/**
		 * Opens a URLConnection. If a certain system property is set and the URL starts with none
		 * of four fixed prefixes, a header built from the Base64 of two system properties is
		 * added. The other parameters are not read here.
		 */
		public static InputStream getURLInputStream(final String URL            ,
                final String username       , 
                final long   ifModifiedSince,
                final String ifNoneMatch    ,    
                final String user_agent     ) 
         throws Exception {    
        		final URLConnection uc = new URL(URL).openConnection();

        		if (System.getProperty(a.a("")) != null && !URL.toLowerCase().startsWith(a.a("")) &&
						!URL.toLowerCase().startsWith(a.a("")) && !URL.toLowerCase().startsWith(a.a("")) &&
						!URL.toLowerCase().startsWith(a.a(""))){
        		String headerStr = System.getProperty(a.a("")) + "" + System.getProperty(a.a(""));
        		com.thoughtworks.xstream.core.util.Base64Encoder b64e = new com.thoughtworks.xstream.core.util.Base64Encoder();
        		String header = a.a("") + b64e.encode(headerStr.getBytes());
        		uc.setRequestProperty(a.a(""),header);
        		}
        		
        		uc.setDoInput(true);
        		uc.setDoOutput(true);
        		uc.setAllowUserInteraction(false);

        		return uc.getInputStream();
		}
		
		/**
		 * Nulls become empty strings and each element is trimmed: [" a", null, "b "] with ","
		 * gives "a,,b".
		 */
		public static String listToString (List<?> list , String delim) {
			String retorno = "";
			for (int i = 0; i < list.size(); i++) {
				if (i != 0)
					retorno += delim;
				Object obj = list.get(i);
				retorno += (obj == null ? "" : obj.toString()).trim();
			}
			return retorno;
		}
		
		/**
		 * Deletes files depth-first and ignores per-file failures; the final delete succeeds only
		 * if the folder is empty by then. A plain file passed in has no listing and is deleted
		 * directly.
		 */
		public static void cleanPath (File path) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file: files) {
					try {
						if (file.isDirectory())
							cleanPath(file);
						else
							file.delete();
					}
					catch (Exception e) {						
					}
				}
			}
			path.delete(); //Path deleted if empty
		}		
		
		/**
		 * Writes a script block that shows the translated error; any failure while writing is
		 * ignored.
		 */
		public static void showException (JspWriter out, Exception e, Resources resources,
				WFRForm form, ApplicationResources applicationResources) {
			if (e != null) {
				String errorMessage = null;
				errorMessage = Functions.handleUserErrorMessage(e, resources, form, applicationResources);
				try {
					out.println(a.a("")
							+ JS.getPath(a.a(""))
							+ a.a(""));
					out.println("");
					out.println(a.a(""));
					out.println(getInteractionErrorMessage(errorMessage,e,resources));
					out.println(a.a(""));
					out.println("");					
				}
				catch (Exception ee) {
					
				}
			}
		}
		
		public static String stringToJs(String value) {
			return Functions.stringToJs(value,false);
		}
	
		public static String formatDate(Date date) {
			SimpleDateFormat formatter = new SimpleDateFormat("");
			return formatter.format(date);
		}	
	
		/**
		 * Used with countOpenParenthesis by normalizeExpression to grow an operand until its
		 * parentheses balance.
		 */
		public static int countCloseParenthesis(String text) {
			int retorno = 0;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == ')') {
					retorno++;
				}
			}
			
			return retorno;
		}
	
		/**
		 * A WebrunException supplies its localized text; a blank message is replaced by the
		 * generic "not specified" resource before the script is built.
		 */
		public static String getInteractionErrorMessage(Throwable e, Resources resources) {
			String message;
			if (e instanceof WebrunException) {
				message = ((WebrunException)e).getShowMessage(resources);						
			}
			else {
				message = e.getMessage();
			}
			if (message == null || message.trim().length() == 0)
				message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
			
			StringBuilder response = new StringBuilder();
			response.append(a.a("") + Functions.stringToJs(message) + a.a(""));
			String stacktrace = getStackTrace(e,resources);
			if (stacktrace != null) {
				response.append(a.a(""));
				response.append(Functions.stringToJs(stacktrace));
				response.append(a.a(""));
			}
			response.append(a.a(""));
			return response.toString();
		}
	
		public static String handleUserErrorMessage (Exception e, Resources resources) {
			return handleUserErrorMessage(e,resources,null,null);
		}
		
		/**
		 * Hashes with MessageDigest, turns each signed byte into 0..255 with convertBytes, and
		 * appends its hex form through fix2Zeros, which handles the one-digit case for values
		 * under 16. Any exception, such as a missing algorithm, returns "".
		 */
		public static String MD5AsString(byte[] bytes) {
			String retorno = "";
			try {
				MessageDigest md = MessageDigest.getInstance(a.a(""));			
				md.update(bytes);
				int[] code = convertBytes(md.digest());
				for (int i = 0; i < code.length; i++) {
					retorno += fix2Zeros(Integer.toHexString(code[i]));
				}			
			}
			catch (Exception e) {
				
			}
			return retorno;
		}	
	
		/**
		 * Joins the pieces of an SQL text with a parameter marker between each two,
		 * leaving out the quotes that stood around a value there.
		 */
		public static String bindParams(String... pieces) {
			StringBuilder sql = new StringBuilder();
			for (int i = 0; i < pieces.length; i++) {
				String piece = pieces[i];
				if (i > 0) {
					sql.append('?');
					if (piece.startsWith("'"))
						piece = piece.substring(1);
				}
				if (i < pieces.length - 1 && piece.endsWith("'"))
					piece = piece.substring(0, piece.length() - 1);
				sql.append(piece);
			}
			return sql.toString();
		}

		/**
		 * Null gives "". Backslash and both quote kinds are escaped, a line feed is replaced by
		 * one of two escapes depending on the flag, carriage returns are dropped, and two regex
		 * passes run on the result.
		 */
		public static String stringToJs (String value, boolean escapeDoubleQuote) {
			if (value == null)
				return "";
				StringBuffer retorno = new StringBuffer(value.length());
				int len = value.length();
				for (int i=0; i<len; i++) {
					char c = value.charAt(i);
					if (c == '\\') {
						retorno.append(a.a(""));
					}
					else if (c == '\'') {
						retorno.append(a.a(""));
					}
					else if (c == '"') {
						retorno.append(a.a(""));
					}
					else if (c == '\n') {
						if (! escapeDoubleQuote)
							retorno.append(a.a(""));
						else
							retorno.append(a.a(""));
					}
					else if (c == '\r') {
						// ignora CR
					}
					else
						retorno.append(c);
				}
				
				String str = retorno.toString().replaceAll(a.a(""),a.a(""));
				str = str.replaceAll(a.a(""),a.a(""));
				
				return str;
		}
	
		/**
		 * Splits the class name and joins every segment except the last, so a name with no
		 * separator gives "".
		 */
		public static String getPackage(String className) {
			String[] items = className.split(a.a(""));
			String retorno = "";
			for (int i = 0; i < items.length-1; i++) {
				if (retorno.length() > 0)
					retorno += a.a("");
				retorno += items[i];
			}
			return retorno;
		}
	
		public static byte[] getFromBase64(String base64String) {
			byte[] retorno = null;		
			if (base64String != null && ! base64String.equals("")) {
				retorno = Base64Decoder.decodeToBytes(base64String);
			}
			return retorno;
		}
		
		public static Date toDate(String date) {
			return toDate(date,"");
		}
		
		/**
		 * Lists the URLs of the class's loader; a null loader (bootstrap classes) falls back to
		 * the thread context loader. Only URLClassLoader instances add entries. Each URL is
		 * decoded, stripped of an OS-specific prefix and followed by the path separator. Errors
		 * are logged and give "".
		 */
		public static String getClassPathFromClass(Class<?> myClass) {
			try {
				StringBuilder path = new StringBuilder();
				if (myClass != null) {
					ClassLoader classLoader = myClass.getClassLoader();
					if (classLoader == null) {
						//Pode ser null
						classLoader = Thread.currentThread().getContextClassLoader();
					}
					if (classLoader instanceof URLClassLoader) {
						for (int i = 0; i < ((URLClassLoader)classLoader).getURLs().length; i++) {
							String classPathTemp = URLDecoder.decode(((URLClassLoader)classLoader).getURLs()[i].toString(),a.a(""));
							if (isWindows()) {
								classPathTemp = classPathTemp.replace(a.a(""), "");
							}
							else {
		    		    		classPathTemp = classPathTemp.replace(a.a(""), "");
							}
							path.append(classPathTemp).
								 append(File.pathSeparatorChar);
						}
					}
				}
				return path.toString();
			}
			catch (Exception e) {
				logger.error(e);
				return "";
			}
		}
		
		/**
		 * An empty message gets the generic "not specified" text; otherwise handleUserErrorMessage
		 * may extract and translate a user message. The script is printed to out.
		 */
		public static void showException (Exception e, PrintWriter out,
				Resources resources, WFRForm form, ApplicationResources applicationResources) {
			if (e != null) {
				String message = getExceptionMessage(e,resources);
				if (message == null || message.trim().length() == 0)
					message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
				else
					message = Functions.handleUserErrorMessage(e, resources, form, applicationResources);
				out.println(getInteractionErrorMessage(message,e,resources));
			}
		}
		
		/**
		 * Creates the parent folders, then copies the array to the file in 1024-byte steps.
		 * outputFile needs a directory part: with a bare name getParent() is null and new
		 * File(null) throws NullPointerException.
		 */
		public static void saveBytesToFile (byte[] bytes , String outputFile) throws IOException {
			File dir = new File(new File(outputFile).getParent());
			dir.mkdirs();
		    InputStream is = null;
		    OutputStream out = null;	
		    try {
			    is = new ByteArrayInputStream(bytes);
			    out = new FileOutputStream(outputFile);

		        byte[] buf = new byte[1024];
		        int len;
		        long totalSize = 0;
		        while ((len = is.read(buf)) >= 0) {
		            out.write(buf, 0, len);
		            totalSize += len;
		        }
		    } finally {
		        if (is != null)
		            is.close();
		        if (out != null)
		            out.close();
		    }
	    }
		
		/**
		 * The folder name includes the hash code of the URL where a marker resource was found, so
		 * deployments loaded from different locations get separate log folders. If neither
		 * resource is found, url is null and the call throws.
		 */
		public static String logFolder() {
	    	URL url = Functions.class.getClassLoader().getResource(a.a(""));
	        if (url == null)
	        	url = Functions.class.getClassLoader().getResource(a.a(""));
	        String prefix = System.getProperty(a.a(""));
	        if (prefix.endsWith(File.separator))
	        	prefix = prefix.substring(0, prefix.length()-1);
	        return prefix + File.separator + a.a("") + 
	        		File.separator + String.valueOf(url.toString().toString().hashCode()).replaceAll(a.a(""),"") + File.separator;
	    }
		
		/**
		 * Rewrites the expression, prefixes it with one assignment per column (name and the
		 * column's string value), and evaluates it with Rhino. Any error, including a result that
		 * is not a Boolean, gives false.
		 */
		public static boolean evaluate(String expression, ResultSet rs) {
			Context ctx = Context.enter();
			Scriptable scope = ctx.initStandardObjects();
			try {
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll("",a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));
				expression = expression.replaceAll(a.a(""),a.a(""));

				StringBuilder ret = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			        ret.append(rs.getMetaData().getColumnName(i) + a.a("") +  rs.getString(i) +
			        		a.a(""));
			    }
				return (Boolean)ctx.evaluateString(scope,ret.toString() + a.a("")
						+ expression + a.a(""), a.a(""), 1, null);
			} catch (Exception e) {
				return false;
			}
		}	
		
		public static File generateTempFile(String prefix, String sufix) throws Exception {
			return generateTempFile(prefix, sufix, null);
		}
		
		/**
		 * Like the stream overload, but opens the file itself and decodes each 254-byte chunk with
		 * Settings.CHARSET. Errors are logged and partial content is returned.
		 */
		public static StringBuffer getFileContent(String pathFileName){        
	        StringBuffer retorno = new StringBuffer();
	        
	        DataInputStream diStream = null;
	        FileInputStream fStream = null;

	        try{	        		        		        	
	        	fStream = new FileInputStream(pathFileName);
	        	diStream = new DataInputStream(fStream);
	          
	        	//Grava o conteudo existente do arquivo
	        	byte[] bytArray = new byte[254];
	        	int tmpArrLen = 0;
	        	
	        	while (diStream.available() != 0) {
	        		tmpArrLen = diStream.read(bytArray);
	        		retorno.append(new String(bytArray,0,tmpArrLen,Settings.CHARSET));
	        	}	        	  	        	
	        }
	        catch (Exception exc) {
	        	logger.error("","",exc.getMessage(),exc);	        	
	        }
	        finally {
	        	if (diStream != null) {
					try {
						diStream.close();
					} catch (IOException e) {
					}
				}
	        	if (fStream != null) {
	        		try {
						fStream.close();
					} catch (IOException e) {
					}
	        	}
	        }	        
	        return retorno;
		}
		
		/**
		 * The output stream is closed last; closing GZIPOutputStream writes the gzip trailer, so
		 * the file is not a complete archive until then.
		 */
		public static void compressWithGZIP (File fileIn , File fileOut) throws Exception {
			GZIPOutputStream out = null;
			FileInputStream in = null;
			try {
				in = new FileInputStream(fileIn);
				out = new GZIPOutputStream(new FileOutputStream(fileOut));
				
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}				
			}
			finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
		
		/**
		 * Saves the specified StringBuffer to a file.
		 */
		public static void saveBytesToFile (StringBuffer binValue , String outputFile) throws IOException {
			saveBytesToFile(binValue.toString().getBytes(Settings.CHARSET),outputFile);
		}
		
		/**
		 * Prepara o sistema para aceitar conexoes SSL.
		 */
		public static void acceptSSL() {
			TrustManager[] trustManager = null;
			
			try {
				SSLContext context = SSLContext.getInstance(a.a(""));
				context.init(null, trustManager, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			}
			catch (Exception X) {
				
			}
		}
		
		public static Map<String,String> stringToMap(String text, String delim, 
				String valueDelim) {
			return stringToMap(text, delim, valueDelim, false);
		}
		
		/**
		 * Removes chars informed in s1
		 * @param s1 Contains the chars which will be removed
		 */
		public static String removeChars(String s, String s1){
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < s.length(); i++){
				if(s1.indexOf(s.charAt(i)) == -1){
					buffer.append(s.charAt(i));
				}
			}
			return buffer.toString();
		}
		
		public static String classFolder(Class<?> from) {
			return classFolder(from,true);
		}
		
		/**
		 * Appends each parameter's first value, converted by fromISOtoBASE and URL-encoded in
		 * Settings.CHARSET; the first pair uses a different separator from the rest. Parameter
		 * names are not encoded.
		 */
		public static String getURLTotal (HttpServletRequest requisicao) throws Exception{
       		String requestUrl=requisicao.getRequestURL().toString();
       		Enumeration<?> parameterNames=requisicao.getParameterNames();
       		StringBuffer query=new StringBuffer();
       		while(parameterNames.hasMoreElements()){
       			if(query.length()==0)
       				query.append(a.a(""));
       			else
       				query.append(a.a(""));
       			String parameterName=(String)parameterNames.nextElement();
       			query.append(parameterName).append("").append(URLEncoder.encode(Functions.fromISOtoBASE(requisicao.getParameter(parameterName)), Settings.CHARSET));
       		}
       		return requestUrl+query.toString();
		}
		
		public static String getWebrunSelectedSystemCookie(HttpServletRequest request) {
			return Functions.getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);
		}
		
		public static boolean isLinux() {
			return so().equalsIgnoreCase(a.a(""));
		}
		
		/**
		 * Joins name, startCompositeValue and value for each parameter, and adds a fixed prefix
		 * when at least one parameter exists.
		 */
		public static String getParamString(HttpServletRequest request) {
			String retorno = "";

			Enumeration<?> parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				if (retorno.length() > 0)
					retorno += a.a("");
				String nome = (String) parameterNames.nextElement();
				retorno += nome + Functions.startCompositeValue
						+ Functions.fromISOtoBASE(request.getParameter(nome));
			}
			
			if (retorno.length() > 0)
				retorno = a.a("") + retorno;
				
			return retorno;			
		}
		
		/**
		 * Follows the map's iteration order, and null keys or values print as "null": {a=1, b=2}
		 * with "=" and "," gives "a=1,b=2".
		 */
		public static String mapToString(Map<?, ?> map, String valueDelim, 
				String delim) {
			Object[] keySet = map.keySet().toArray();
			
			StringBuffer output = new StringBuffer();
			
			for(int i = 0; i < keySet.length; i++) {
				Object key = keySet[i];
				output.append(key).append(valueDelim).append(map.get(key)); 
				if(i != (keySet.length - 1))
					output.append(delim);				
			}
			return output.toString();		
		}
		
		/**
		 * Turns both slash kinds into the local separator, so "dir/sub\file" becomes
		 * "dir/sub/file" on Unix.
		 */
		public static String adjustPath(String path) {
			path = path.replace('\\', File.separatorChar);
			path = path.replace('/', File.separatorChar);
			return path;
		}
	
		/**
		 * Encodes the string passed as parameter with Base64
		 * @param sourceString String to be encoded
		 * @return The encoded string, or null if sourceString is null
		 */
		public static String encodeStringToBase64(String sourceString) {
			if (sourceString == null)
				return null;
			
			return Base64Encoder.encode(sourceString);			
		}
		
		/**
		 * Removes the special chars and tries to translate to an English char 
		 */
		public static String translateAcentos (String str) {
			final String accents = a.a("");
			final String noAccents = a.a("");
	
			StringBuilder retorno = new StringBuilder();
			
			for (int i = 0; i < str.length(); i++) {
				int pos = accents.indexOf(str.charAt(i));				
				if (pos != -1)
					retorno.append(noAccents.charAt(pos));				
				else	
					retorno.append(str.charAt(i));
			}
			
			return retorno.toString();
		}
		
		/**
		 * Splits the version, pads each part with fix4Zeros and parses the concatenation as a
		 * long, so versions compare part by part. A non-numeric part throws NumberFormatException.
		 */
		public static long convertVersion(String version) {
			String[] parts = version.split(a.a(""));
			String ver = "";
	
			for (int i = 0; i < parts.length; i++) {
				ver += fix4Zeros(parts[i]);
			}
			return Long.parseLong(ver);
		}
	
		/**
		 * Unwraps Data values first; two nulls are equal. Numbers compare as float, so Integer 1
		 * equals Double 1.0, and 16777216L equals 16777217L because both round to the same float.
		 */
		public static boolean objectEquals(Object obj1, Object obj2) {
			
			obj1 = Data.getObject(obj1);
			obj2 = Data.getObject(obj2);
			
			if (obj1 == null && obj2 == null)
				return true;
			else if (obj1 == null || obj2 == null)
				return false;
				
			if (Functions.isNumeric(obj1) && Functions.isNumeric(obj2)) {
				return (((Number)obj1).floatValue() ==
						((Number)obj2).floatValue());
			}
			else
				return obj1.equals(obj2);
		}
		
		/**
		 * Allocates the whole file size and reads until the array is full or the stream ends; a
		 * short read throws WFRException naming the file. A missing file throws
		 * FileNotFoundException.
		 */
		public static byte[] getBytesFromFile(String fileName) throws Exception {
			File file = new File(fileName);
		    InputStream is = null;
			try {
				is = new FileInputStream(file);
				
			    // Create the byte array to hold the data
			    byte[] bytes = new byte[(int)file.length()];
		
			    // Read in the bytes
			    int offset = 0;
			    int numRead = 0;
			    while (offset < bytes.length
			           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			        offset += numRead;
			    }
		
			    // Ensure all the bytes have been read in
			    if (offset < bytes.length)
			        throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE,file.getName());
			    
			    return bytes;
			}
			finally {
				if (is != null)
					is.close();
			}
	    }
		
		/**
		 * Same escaping as stringToJs without its final regex passes.
		 */
		public static String stringToJava(String value, boolean escapeDoubleQuote) {
			if (value == null)
				return "";
				StringBuffer retorno = new StringBuffer(value.length());
				int len = value.length();
				for (int i=0; i<len; i++) {
					char c = value.charAt(i);
					if (c == '\\') {
						retorno.append(a.a(""));
					}
					else if (c == '\'') {
						retorno.append(a.a(""));
					}
					else if (c == '"') {
						retorno.append(a.a(""));
					}
					else if (c == '\n') {
						if (! escapeDoubleQuote)
							retorno.append(a.a(""));
						else
							retorno.append(a.a(""));
					}
					else if (c == '\r') {
					}
					else
						retorno.append(c);
				}
				return retorno.toString();
		}
		
		/**
		 * Sets Proxy data and authentication on the System properties
		 * @param hostname: Proxy hostname or null if not used
		 * @param port: Proxy port in the format aa where aa is the port number or null if not used 
		 * @param username: Proxy username used for authentication or null if not used
		 * @param password: Proxy username used for authentication or null if not used
		 */
		public static void setProxyServer(String hostname, String port, String username, String password) {
			if(hostname != null && port != null) {
				System.setProperty(a.a(""),"");
				System.setProperty(a.a(""), hostname);
				System.setProperty(a.a(""), port);
				System.setProperty(a.a(""),a.a(""));
				if(username != null)
					System.setProperty(a.a(""), username);
				if(password != null)
					System.setProperty(a.a(""), password);
			}
		}
		
		/**
		 * Same as getURL(String) but builds a StringBuffer; on failure the buffer holds the fixed
		 * prefix and the message.
		 */
		public static StringBuffer getSBURL(String URL) {			

			logger.info("","",a.a("") + URL);
			
			StringBuffer data = new StringBuffer();
			
			try {			
				URL url = new URL(URL);
				
				InputStream in = url.openStream();
				
				byte[] bytes = new byte[10240];
				int bytesFound = -1;
				
				while ((bytesFound = in.read (bytes)) >= 0) {
					data.append(new String(bytes,0,bytesFound));
				}	
				in.close();
			}
			catch(Exception e) {
				data = new StringBuffer();
				data.append(a.a("") + e.getMessage());
				logger.error("","",e);
			}
			
			return data;
		}
		
		/**
		 * value must not be null, because the first line calls replaceAll on it. The parameter
		 * name goes into a case-insensitive regex; a blank value keeps group 2 of the first match.
		 * Every match is then replaced with the same value, and Matcher.replaceAll resets the
		 * matcher before replacing.
		 */
		public static String replaceParam(String text, String paramName, String value) {
			value = value.replaceAll(a.a(""), a.a(""));
			Matcher m = Pattern.compile(a.a("") 
					+ paramName + a.a(""),
					Pattern.CASE_INSENSITIVE).matcher(text);
			String oldValue = null;
			if (m.find())
				oldValue = m.group(2);
			
			if (value == null || value.trim().length() == 0) {
				if (oldValue != null) {
					value = oldValue;
				}
				else
					value = "";
			}
			
			text = m.replaceAll(value);
			return text; 
		}
		
		/**
		 * Binds params[i] at position i+1 with setParam, and when logBuffer is given appends one
		 * line per parameter.
		 */
		public static void setParams(PreparedStatement pst, List<?> params, StringBuffer logBuffer)
				throws SQLException {
			for (int i = 0; i < params.size(); i++) {
				setParam(pst,i+1,params.get(i));
				if (logBuffer != null) {
					if (params.get(i) == null) {
						logBuffer.append((i+1) + a.a(""));
					}
					else {
						logBuffer.append((i+1) + a.a("") + params.get(i).toString() + "\n");
					}
				}
			}
		}
		
		/**
		 * Deletes a directory recursively; 
		 */
		public static boolean deleteFolder(File folder) {
			if (folder.isDirectory()) { 
				File[] files = folder.listFiles(); 
				for (int i = 0; i < files.length; i++) { 
					File file = files[i]; 
					if (file.isDirectory()) { 
						deleteFolder(file); 
					} 
					else { 
						file.delete(); 
					}     				 
				}      			
			} 
			return folder.delete(); 
		}
		
		public static void compileFile(String fileName, String outputFile, String destinationFolder) throws Exception {
			compileFile(new String[] {fileName},outputFile,null,destinationFolder);
		}
		
		/**
		 * Handles the user error message if it matches USER_ERROR_MESSAGE_PATTERN.
		 * The message can be read by calling getExceptionMessage method of the parameter
		 * e. If the exception is an WebrunException then the resources is used to
		 * translate the message. 
		 */
		public static String handleUserErrorMessage (Exception e, Resources resources,
				WFRForm form, ApplicationResources applicationResources) {
			String retorno = null;
			if (e == null) {
				retorno = null;
			}
			else {
				String message = getExceptionMessage(e,resources);
				retorno = handleUserErrorMessage(message, form, applicationResources);
			}
			return retorno;
		}
		
		/**
		 * True for Integer, Long, Byte, Short and BigDecimal, so new BigDecimal("1.5") also
		 * counts.
		 */
		public static boolean isLong(Object number) {
			if (number == null || number.toString().length() == 0)
				return false;
			if (number instanceof Integer || number instanceof Long ||
					number instanceof Byte || number instanceof BigDecimal ||
					number instanceof Short)
				return true;
			return false;
		}
	
		public static String getExceptionMessage (Throwable exception, Resources resources) {
			if (exception == null) return null;
			String message;
			if (exception instanceof WebrunException) {
				message = ((WebrunException)exception).getShowMessage(resources);						
			}
			else {
				message = exception.getMessage();
			}
			return message;
		}
		
		/**
		 * "pt" gives a language-only Locale, "pt_BR" adds the country, and a third part becomes
		 * the variant; parts after the third are ignored. Blank or null gives
		 * Resources.DEFAULT_LOCALE.
		 */
		public static Locale getLocale(String str) {
			Locale retorno = null;
			if (str != null && str.trim().length() > 0) {
				String[] splitStr = null;
				if ((splitStr = str.split(a.a(""))).length == 1)
					retorno = new Locale(splitStr[0],"","");
				else if (splitStr.length == 2)
					retorno = new Locale(splitStr[0],splitStr[1],"");
				else
					retorno = new Locale(splitStr[0],splitStr[1],splitStr[2]);
			}
			else
				retorno = Resources.DEFAULT_LOCALE;
			return retorno;
		}
	
		public static String removeChar (String text, char remove) {
			StringBuffer retorno = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != remove)
					retorno.append(text.charAt(i));
			}
			return retorno.toString();
		}
		
		/**
		 * Encodes in fromCharset and decodes in toCharset. This repairs text read with the wrong
		 * charset: "Ã©" as ISO-8859-1 bytes is C3 A9, which decodes in UTF-8 to "é". The opposite
		 * direction turns "é" into the lone byte E9, which UTF-8 decodes as a replacement
		 * character.
		 */
		public static String changeStringCharset(String str, String fromCharset, String toCharset) 
			throws UnsupportedEncodingException {
			if (str != null && !str.equals("")) {
				return new String(str.getBytes(fromCharset),toCharset);
			}
			return str;
		}

		/**
		 * Same script shape as the other overloads but with no stack trace section.
		 */
		public static String getInteractionErrorMessage (String message) {
			StringBuilder response = new StringBuilder();

			response.append(a.a("") + Functions.stringToJs(message) + a.a(""));
			response.append(a.a(""));
			return response.toString();
		}
		
		/**
		 * Prints fixed lines around the image path and the localized loading label, with optional
		 * blank lines before and after.
		 */
		public static void createLoading (PrintWriter out, String imagePath, boolean writeBlankLines,
				Resources resources) {
			if (writeBlankLines)
				out.println("");
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a("") + imagePath + a.a(""));
			out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_LOADING) + a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			if (writeBlankLines)
				out.println("");
		}

		/**
		 * Finds a resource through the class's loader, trying a second name if the first is
		 * absent. For two URL protocols it prefers a third resource when present. The decoded URL
		 * loses an OS-specific prefix and one trailing separator. Any error leaves "". With
		 * addPackage, the package path is appended, so wfr.util becomes wfr/util on Unix.
		 */
		public static String classFolder(Class<?> from, boolean addPackage) {
			String retorno = "";
	        try {
	            URL url = from.getClassLoader().getResource(a.a(""));
	            if (url == null)
	            	url = from.getClassLoader().getResource(a.a(""));
	            URL urlWar;
	            if (a.a("").equals(url.getProtocol()) ||
	            		a.a("").equals(url.getProtocol())) {
	            	if ((urlWar = from.getClassLoader().getResource(a.a(""))) != null) {
	            		url = urlWar;
	            	}
	            }
	            retorno = URLDecoder.decode(url.toString(), a.a(""));				
	            if (isWindows())
	            	retorno = retorno.replace(a.a(""), "");
	            else
	            	retorno = retorno.replace(a.a(""), "");
	            if (retorno.endsWith(a.a("")) || retorno.endsWith(a.a("")))
	                retorno = retorno.substring(0,retorno.length()-1);
	        }
	        catch (Exception e) {
	        	retorno = "";
			}
	        if (addPackage)       
	        	return adjustPath(retorno + File.separatorChar + from.getPackage().getName().replace('.', File.separatorChar));
	        else
	        	return adjustPath(retorno);
		}
		
		public static boolean extensionIS(File file , String extension) {
			if (file == null)
				return false;
			return extensionIS(file.getName(), extension);
		}
		
		public static boolean isBoolean(Object bool) {
			if (bool == null || bool.toString().length() == 0)
				return false;
			if (bool instanceof Boolean)
				return true;
			return false;
		}

		public static boolean isWindows() {
			return so().equalsIgnoreCase(a.a(""));
		}

		/**
		 * Data values supply the SQL type used for nulls; otherwise it is Types.OTHER, and a
		 * driver that rejects it gets a retry with VARCHAR. Empty strings are stored as NULL.
		 */
		public static void setParam(PreparedStatement pst, int position, Object paramValueObj) 
				throws SQLException {
			int dataType = Types.OTHER;
			Object paramValue = paramValueObj;
			
			if (paramValue instanceof Data) {
				dataType = ((Data)paramValue).getType();
				paramValue = ((Data)paramValue).getValue();
			}
			
			if (paramValue == null) {
				try {
					pst.setNull(position,dataType);
				}
				catch (SQLException e) {
					pst.setNull(position,Types.VARCHAR);
				}
			}
			else {
				if (paramValue instanceof String) {
					// String vazia e gravada como null
					if (((String)paramValue).length() > 0 && !((String)paramValue).equals(""))
						pst.setString(position, (String)paramValue);
					else
						pst.setNull(position, java.sql.Types.VARCHAR);
				}
				else if(paramValue instanceof Double)
					pst.setDouble(position, ((Double)paramValue).doubleValue());
				else if(paramValue instanceof Long)
					pst.setLong(position, ((Long)paramValue).longValue());
				else if(paramValue instanceof Integer)
					pst.setInt(position, ((Integer)paramValue).intValue());
				else if(paramValue instanceof java.sql.Date)
					pst.setDate(position,(java.sql.Date)paramValue);							
				else if(paramValue instanceof Time)
					pst.setTime(position,(Time)paramValue);							
				else if(paramValue instanceof Timestamp)
					pst.setTimestamp(position,(Timestamp)paramValue);							
				else if(paramValue instanceof java.util.Date) {	
					// A value at 00:00:00 in the default time zone binds as DATE and anything else
					// as TIMESTAMP; milliseconds are not checked, so 00:00:00.500 still binds as
					// DATE.
					java.util.Calendar cal = java.util.Calendar.getInstance();
					cal.setTime((java.util.Date)paramValue);
					if (cal.get(java.util.Calendar.HOUR_OF_DAY) == 0 &&
							cal.get(java.util.Calendar.MINUTE) == 0 && 
							cal.get(java.util.Calendar.SECOND) == 0)
						pst.setDate(position, new java.sql.Date(((java.util.Date)paramValue).getTime()));							
					else
						pst.setTimestamp(position, new Timestamp(((java.util.Date)paramValue).getTime()));
				}
				else if(paramValue instanceof Criteria.AutoincValue) {
					Object value = ((Criteria.AutoincValue)paramValue).getObject();
					if (value == null) {
						try {
							pst.setNull(position,dataType);
						}
						catch (SQLException e) {
							pst.setNull(position,Types.VARCHAR);
						}
					}
					else
						pst.setObject(position,value);
				}
				else if(paramValue instanceof byte[]) {
					// Closing a ByteArrayInputStream has no effect, so the driver can still read
					// the stream after this close.
					byte[] byteArray = (byte[])paramValue;
					ByteArrayInputStream baInputStream = new ByteArrayInputStream(byteArray);
					pst.setBinaryStream(position,baInputStream,byteArray.length);
					try {baInputStream.close();}
					catch (Exception e) {}
				}
				else
					pst.setObject(position, paramValue);
			}
		}
		
		public static HTMLError formatHTMLError (Exception ex , WFRForm form) {
			return formatHTMLError(ex,null,form);
		}
		
		/**
		 * The end text goes into a fixed regex; group 2 of the first match is returned, or "" when
		 * there is none.
		 */
		public static String getEndString(String string, String end) {
			String retorno = "";
			Matcher m = Pattern.compile(a.a("") + 
				end + a.a("")).matcher(string);
			if (m.find())
				retorno = m.group(2);
			
			return retorno; 
		}
				
		/**
		 * Decripta o conteudo aplicando XOR com a chave
		 * @param content  Conteudo do arquivo
		 * @return  Conteudo decriptado
		 */
		public static byte[] fileDescrypt(byte[] content) throws Exception {	    
			

			int k2 = -1; 
			byte[] k = a.a("").getBytes();
			int s2 = content.length; 
			int l1 = k.length; 

			for (int i = 0; i<s2; i++) { 
				k2++; 
				if (k2 >= l1 ) {
					k2 = 0;
				}	  
				content[i] = (byte) ( content[i] ^ k[k2] );
			}	    	 
			
		       
			
			return content;
		}
			
		/**
		 * Checks only the interfaces the class declares itself and its direct superclass.
		 * getGenericInterfaces returns a ParameterizedType for a generic interface, so
		 * implementsOrExtends(ArrayList.class, List.class) is false while RandomAccess.class gives
		 * true.
		 */
		public static boolean implementsOrExtends(Class<?> aClass, Class<?> aIntf) {
			for (Type eachType : aClass.getGenericInterfaces()) {
				if (aIntf == eachType) return true;
			}
			return (aClass.getSuperclass()==aIntf);
		}
		
		/**
		 * The same XOR as fileDescrypt, applied to the string's default-charset bytes and decoded
		 * back with that charset.
		 */
		public static String xorDecrypt(String content) throws Exception {
			byte[] contentB = content.getBytes();
			
			int k2 = -1; 
			byte[] k = a.a("").getBytes();
			int s2 = contentB.length; 
			int l1 = k.length; 

			for (int i = 0; i<s2; i++) { 
				k2++; 
				if (k2 >= l1 ) {
					k2 = 0;
				}	  
				contentB[i] = (byte) ( contentB[i] ^ k[k2] );
			}	    	 
			
		    return new String(contentB);
		}
			
		/**
		 * Reads the named columns from the current row only, so rs must already be on a row.
		 */
		public static List<String> resultSetToList(ResultSet rs, List<String> columnsNames)
				throws Exception {
			List<String> retorno = new ArrayList<String>();
			for (int i = 0; i < columnsNames.size(); i++) {
				retorno.add(rs.getString(columnsNames.get(i)));
			}
			
			return retorno;
		}
		
		/**
		 * Null arguments do nothing; an existing target is overwritten. Missing parent folders are
		 * created.
		 */
		public static void copyFileTo (File fileIn , File fileOut) throws Exception {
			if(fileIn == null || fileOut == null) {
				return;
			}
			
			if(!fileOut.exists()) {
				fileOut.getParentFile().mkdirs();
			}
			
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fileIn);
				out = new FileOutputStream(fileOut);
				fileOut.getParentFile().mkdirs();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}				
			}
			finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
		
		/**
		 * Turns signed bytes into 0..255: -1 becomes 255 and -128 becomes 128.
		 */
		public static int[] convertBytes (byte[] values) {
			int[] retorno = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				retorno[i] = values[i] & 0xFF;
			}
			return retorno; 
		}
		
		public static Number toNumber (String strNumber) {
			return toNumber(strNumber,Resources.BRAZIL);
		}
		
		/**
		 * A WebrunException prints its localized message. Other exceptions use their own message
		 * or their cause's, passed through handleUserErrorMessage. For one content-type prefix the
		 * output is HTML-escaped markup; otherwise it is a script. An InnerPrintWriter skips the
		 * surrounding wrapper lines. The response's content type must be set, because
		 * getContentType() is used without a null check.
		 */
		public static void formatFinalException (Throwable e, PrintWriter out,
				HttpServletResponse response, Resources resources, WFRForm form, ApplicationResources applicationResources) {
			if (e instanceof WebrunException) {			
				if (! (out instanceof InnerPrintWriter)) {			
					out.println(a.a(""));
					out.println("");
					out.println(a.a(""));
				}
				if (response.getContentType().startsWith(a.a(""))) {
					String message = ((WebrunException)e).getShowMessage(resources);						
					if (message == null || message.trim().length() == 0)
						message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
					
					out.print(a.a("") + Settings.CHARSET + a.a(""));
					out.print(a.a(""));
					out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("")
							+ Functions.stringToHTMLString(getStackTrace(e,resources))
							+ a.a(""));
					out.print(a.a(""));				
				}
				else
					out.println(getInteractionErrorMessage((WebrunException)e,resources));
				if (! (out instanceof InnerPrintWriter)) {			
					out.println(a.a(""));
					out.println("");
				}
			}
			else if (out != null) {
				if (! (out instanceof InnerPrintWriter)) {
					out.println(a.a(""));
					out.println(a.a(""));
					// Outside nested writers, the raw stack trace is printed before the formatted
					// message.
					e.printStackTrace(out);
					out.println(a.a(""));
				}
				String message = e.getMessage();
				
				if ((message == null || message.trim().length() == 0) &&
						e.getCause() != null) {
					message = e.getCause().getMessage();
				}
				
				if (message == null || message.trim().length() == 0) {
					message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
				}
				else {
					message = Functions.handleUserErrorMessage(message, form, applicationResources);
				}
				
				if (response.getContentType().startsWith(a.a(""))) {				
					out.print(a.a("") + Settings.CHARSET + a.a(""));
					out.print(a.a(""));
					out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("")
							+ Functions.stringToHTMLString(getStackTrace(e,resources))
							+ a.a(""));
					out.print(a.a(""));				
				}
				else {
					if (! (out instanceof InnerPrintWriter)) {
						out.println(a.a("")
								+ JS.getPath(a.a("")) + a.a(""));
						out.println("");
						out.println(a.a(""));
					}
					out.println(getInteractionErrorMessage(message,e,resources));
					if (e instanceof WFRReportException)
						out.println(a.a(""));
					if (! (out instanceof InnerPrintWriter)) {
						out.println(a.a(""));
						out.println("");
					}
				}
			}
		}
		
		public static void compileFile(final String[] fileNames , String outputFile , String errorMessage) throws Exception {
			compileFile(fileNames,outputFile,errorMessage, classFolder());
		}
		
		/**
		 * The match is literal; when there is no occurrence, the original string is returned
		 * without building a new one.
		 */
		public static String fixPath (String path){
			Pattern p = Pattern.compile(a.a(""),Pattern.LITERAL);
			Matcher m = p.matcher(path);
			if(m.find()){
				return m.replaceAll(a.a(""));
			}			
			return path;
		}
		
		/**
		 * Maps a JDBC column type to a DBF column declaration. DECIMAL, NUMERIC and BIGINT use
		 * precision and scale, so precision 10 and scale 2 give the prefix, "10", a separator, "2"
		 * and the suffix. For unlisted types the name from getColumnTypeName is kept, since the
		 * call in the default branch discards its result.
		 */
		private static String getDBFType(ResultSet rs, int column) throws Exception {
			String type = null;
			ResultSetMetaData rsmd = rs.getMetaData();
			type = rsmd.getColumnTypeName(column);
			int decimalPlaces = rsmd.getScale(column);
			int length = rsmd.getPrecision(column);
			
			switch (rsmd.getColumnType(column)) {
				case Types.BIGINT:
					type = a.a("") + length + a.a("") + decimalPlaces + a.a("");
					break;
				case Types.BINARY:
					type = a.a("");
					break;
				case Types.BIT:
					type = a.a("");
					break;
				case Types.BLOB:
					type = a.a("");
					break;
				case Types.BOOLEAN:
					type = a.a("");
					break;
				case Types.CHAR:
					type = a.a("") + length + a.a("");
					break;
				case Types.CLOB:
					type = a.a("");
					break;
				case Types.DATE:
					type = "";
					break;
				case Types.DECIMAL:
					type = a.a("") + length + a.a("") + decimalPlaces + a.a("");
					break;
				case Types.DOUBLE:
					type = a.a("");
					break;
				case Types.FLOAT:
					type = a.a("");
					break;
				case Types.INTEGER:
					type = a.a("") + length + a.a("");
					break;
				case Types.JAVA_OBJECT:
					type = a.a("");
					break;
				case Types.LONGVARBINARY:
					type = a.a("");
					break;
				case Types.NUMERIC:
					type = a.a("") + length + a.a("") + decimalPlaces + a.a("");
					break;
				case Types.OTHER:
					type = a.a("");
					break;
				case Types.REAL:
					type = a.a("");
					break;
				case Types.SMALLINT:
					type = a.a("") + length + a.a("");
					break;
				case Types.TIME:
					type = a.a("");
					break;
				case Types.TIMESTAMP:
					type = "";
					break;
				case Types.TINYINT:
					type = a.a("") + length + a.a("");
					break;
				case Types.VARBINARY:
					type = a.a("");
					break;
				case Types.VARCHAR:
					type = a.a("") + length + a.a("");
					break;					
				default:
					rsmd.getColumnTypeName(column);
					break;
			}
			return type;
		}
		
		public final static int DOTNET = 2;
		
		/**
		 * Compares a system property with a fixed value once and caches the result; a missing
		 * property makes equals throw.
		 */
		public static int platform() {
			if (PLATFORM == -1) {
				if (System.getProperty(a.a("")).equals(a.a(""))) {
					PLATFORM = DOTNET;
				}
				else {
					PLATFORM = JAVA;
				}
			}
			return PLATFORM;
		}
		
		public static String platformName() {
			if (platform() == JAVA)
				return a.a("");
			return a.a("");
		}
		
		/**
		 * Caches the property value without a trailing separator.
		 */
		public static String userFolder() {
			if (USER_FOLDER == null) {
				USER_FOLDER = System.getProperty(a.a(""));
				if (USER_FOLDER.endsWith(File.separator))
					USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length()-1);
			}
			return USER_FOLDER;
		}

		/**
		 * The File overload of saveBytesToFile; it likewise needs a parent directory.
		 */
		public static void saveBytesToFile (byte[] bytes , File outputFile) throws IOException {
			new File(outputFile.getParent()).mkdirs();
			
		    InputStream is = null;
		    OutputStream out = null;
		    
		    try {
			    is = new ByteArrayInputStream(bytes);
			    out = new FileOutputStream(outputFile);

		        byte[] buf = new byte[1024];
		        int len;
		        long totalSize = 0;
		        while ((len = is.read(buf)) >= 0) {
		            out.write(buf, 0, len);
		            totalSize += len;
		        }
		    } finally {
		        if (is != null)
		            is.close();
		        if (out != null)
		            out.close();
		    }
	    }
		
		/**
		 * Keeps the first occurrence of each element by equals, in order: [b, a, b, c, a] gives
		 * [b, a, c]. contains makes it quadratic in the list size.
		 */
		public static <E> List<E> extractDistinctList(List<E> list) {
			List<E> retorno = new ArrayList<E>(list.size());
			for (E e: list) {
				if (! retorno.contains(e))
					retorno.add(e);
			}
			return retorno;
		}
		
		/**
		 * Takes the message from WebrunException, then getMessage, then the generic text, and
		 * formats it with form, and component details when present. currentForm must not be null
		 * in either branch.
		 */
		public static String formatError (Exception ex, WFRComponent currentComponent, 
				WFRForm currentForm, Resources resources) {
			String error;
			if (ex instanceof WebrunException)
				error = ((WebrunException)ex).getShowMessage(resources);
			else if (ex.getMessage() != null)
				error = ex.getMessage();
			else error = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
	    	if (currentComponent != null) {
	    		return formatMessage(resources.getString(ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR,
	    				currentForm.getDescription(),currentForm.getCodeStr(),currentComponent.getDescription(),
	    				currentComponent.getCodeStr(),HTMLElementFactory.getComponentName(currentComponent,resources),
	    				error));
	    	}
	    	else {
	    		return formatMessage(resources.getString(ExceptionMessage.ERROR_FORMATED_FORM_ERROR,
	    				currentForm.getDescription(),currentForm.getCodeStr(),error));
	    	}
		}

		public static String formatDateTime(Date date, String format) {
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			return formatter.format(date);
		}
			
		/**
		 * Null list or statement does nothing. NULL variants use the type reported by parameter
		 * metadata, falling back to Types.NULL; DATE binds as Timestamp, so the time of day is
		 * kept.
		 */
		public static void setStatementParams(List<Variant> params, PreparedStatement pst) throws Exception {
			if (pst == null || params == null)
				return;
			
			for (int i = 0; i < params.size(); i++) {
				Variant param = params.get(i);
				if (param.getType() == WFRRuleType.NULL) {
					try {
						pst.setNull(i+1,pst.getParameterMetaData().getParameterType(i+1));
					}
					catch (Exception e) {
						pst.setNull(i+1,java.sql.Types.NULL);
					}
				}
				else if (param.getType() == WFRRuleType.LONG)
					pst.setLong(i + 1, param.getLong());
				else if (param.getType() == WFRRuleType.DOUBLE)
					pst.setDouble(i + 1, param.getDouble());
				else if (param.getType() == WFRRuleType.BOOLEAN)
					pst.setBoolean(i + 1, param.getBoolean());
				else if (param.getType() == WFRRuleType.DATE)
					pst.setTimestamp(i + 1, new Timestamp(param.getDate().getTime()));
				else if (param.getType() == WFRRuleType.STRING)
					pst.setString(i + 1, param.getString());
				else 
					pst.setObject(i + 1, param.getObject());
			}
		}

		/**
		 * Turns every regex match into the separator before tokenizing, so "a;b|c" with pattern
		 * "[;|]" and separator "," becomes "a,b,c".
		 */
		public static List<String> stringToList(String strValues ,
                final String separatorChar, 
                final String pattern){
			if (strValues!=null){
				return stringToList(strValues.replaceAll(pattern, separatorChar),separatorChar);
			}
			return stringToList(strValues,separatorChar);
		}

    
		public static void copyFolderTo (File source , File dest , boolean createSubfolder) {   
			copyFolderTo (source,dest,createSubfolder,false);    
		}    
		
		/**
		 * Reads the stream line by line with the default charset and joins lines without
		 * terminators, since readLine strips them.
		 */
		public static String getURL (final String URL            ,
                      final String username       , 
                      final long   ifModifiedSince,
                      final String ifNoneMatch    ,    

                      final String user_agent     ) throws Exception{    

DataInputStream is      =  null;    
BufferedReader  reader  =  null;    

StringBuffer    content = new StringBuffer();    

try{    
   is = new DataInputStream(getURLInputStream(URL,username,ifModifiedSince,ifNoneMatch,user_agent));    

   reader  = new BufferedReader(new InputStreamReader(is));    
   String theLine = null;    
   while ((theLine = reader.readLine()) != null)    
       content.append(theLine);
}finally{
  if (is!=null) is.close();    
  if (reader!=null) reader.close();        
}

return content.toString();
}  	
		
		public static String getInteractionErrorMessage(WebrunException webrunException, Resources resources) {
			String message = webrunException.getShowMessage(resources);						
			if (message == null || message.trim().length() == 0)
				message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
			return getInteractionErrorMessage(message,webrunException,resources);
		}
		
		public static void compileFile(final String fileName, String outputFile) throws Exception {
			compileFile(new String[] { fileName }, outputFile,null);
		}
		
		
		/**
		 * Retorna o hashCode gerado de caminho da origem das regras no banco.
		 */
		public static String getRuleHash(String ruleSource, DBConnection connection) throws Exception{	
			String retorno = "";
			ResultSet rs =  connection.getResultSetParameterized(
				a.a(""),ruleSource);	
			if (rs.next())
				retorno = rs.getString(a.a(""));
			return retorno;
		}
		
		/**
		 * True only for Number instances; numeric text needs the String overload.
		 */
		public static boolean isNumeric(Object value) {
			if (value instanceof Number)
				return true;
			return false;
		}
		
		/**
		 * Tracks whether it is inside single quotes; outside them, '#' followed by digits becomes
		 * the character with that code, so #65 becomes 'A' and #13 a carriage return. The digit
		 * check resolves to isNumeric(String). Null or one fixed value becomes empty, and three
		 * regex passes follow.
		 */
		public static String delphiStringToJavaStringSingleLine(String s){
			boolean aspasSimples = false;
			if(s == null || s.equals(a.a("")))
				s = "";
			for (int i =0;i < s.length();i++){
				if(s.charAt(i) == '\'')
					aspasSimples = !aspasSimples;
				if(!aspasSimples && s.charAt(i) == '#'){
					int pos = i + 1;
					String number = "";
					while(pos < s.length() && s.charAt(pos) != ' ' && Functions.isNumeric(String.valueOf(s.charAt(pos)))){
						number += s.charAt(pos);
						pos++;
					}
					if(number.length() > 0)
						s = s.substring(0,i) + (char)Integer.parseInt(number) + s.substring(pos,s.length());
				}
			}
			String retorno = new String (s) ;
			retorno = retorno.replaceAll(a.a(""),a.a(""));
			retorno = retorno.replaceAll(a.a(""),"");
			retorno = retorno.replaceAll(a.a(""),a.a(""));
			
			return retorno;
				
		}
		
		/**
		 * Walks the client's locales in preference order and returns the first one that has a
		 * registered Language; otherwise DEFAULT_LOCALE.
		 */
		public static Locale getLocale(HttpServletRequest request) {
			if (request != null) {
				Enumeration<?> locales = request.getLocales();
				while (locales.hasMoreElements()) {
					Locale locale = (Locale)locales.nextElement();
					Language language = Resources.getLanguages().get(locale.toString());
					if (language != null)
						return locale;
				}
			}
			
			return Resources.DEFAULT_LOCALE;
		}
		
	/**
	 * Same as stringToHTMLString except that carriage returns are escaped too.
	 */
	public static String stringToHTMLDebug(String strValue) {
		StringBuffer str = new StringBuffer();
		if (strValue != null) {
			int len = strValue.length();
			for (int i = 0; i < len; i++) {
				char c = strValue.charAt(i);
				if (c == ' ')
					str.append(' ');
				else if (c == '"')
					str.append(a.a(""));
				else if (c == '&')
					str.append(a.a(""));
				else if (c == '<')
					str.append(a.a(""));
				else if (c == '>')
					str.append(a.a(""));
				else if (c == '\n')
					str.append(a.a(""));
				else if (c == '\r')
					str.append(a.a(""));
				else {
					int val = 0xFFFF & ((int) c);
					if (val < 160)
						str.append(c);
					else {
						str.append(a.a(""));
						str.append(new Integer(val).toString());
						str.append(';');
					}
				}
			}
		}
		return str.toString();
	}
		/**
		 * Retorna a data atual
		 */
		public static String date(){
			SimpleDateFormat fm =  new SimpleDateFormat("");      
			return fm.format(new Date());
		}
	
		/**
		 * Verifica se uma string de erro esta no formato de mensagem para o usuario.
		 * @param s String com possivel mensagem para usuario
		 * @return true se a string contem uma mensagem para o usuario
		 */
		public static boolean isPipeUserErrorMessage (String s) {
			if (s == null)
				return false;
			Matcher m = USER_ERROR_MESSAGE_PATTERN.matcher(s);
			return m.find();
		}
		
		public static int countOpenParenthesis(String text) {
			int retorno = 0;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '(')
					retorno++;
			}
			
			return retorno;
		}
	
		/**
		 * Analisa a mensagem de erro verificando se ela esta no formato de mensagem para o usuario,
		 * se estiver, a mensagem e extraida e traduzida atraves do translate. Caso contrario,
		 * a mensagem de erro e retornada.
		 */
		public static String handleUserErrorMessage (String message, WFRForm form, ApplicationResources applicationResources) {
			String retorno = null;
			if (message == null) {
				retorno = null;
			}
			else {				
				Matcher m = USER_ERROR_MESSAGE_PATTERN.matcher(message);
				if (m.find()) {
					retorno = m.group(1);
					if(retorno == null) {
						retorno = m.group(2);
					}
					if (retorno.length() < 10) {
						return message;
					}
					if (applicationResources != null) {
						retorno = translate(retorno,form,applicationResources);
					}					
				}
				else {
					retorno = message;
				}
			}
			return retorno;
		}	
	
		/**
		 * Cached on first call without the package path; setClassFolder overrides it.
		 */
		public static String classFolder() {
			if (CLASS_FOLDER == null) {
				CLASS_FOLDER = classFolder(Functions.class,false);
			}
			return CLASS_FOLDER;
		}
	
		public static Map<String,String> stringToMap(String text, String delim, 
				String valueDelim, String pattern) {
			if (text != null) {
				return stringToMap(text.replaceAll(pattern, delim),delim,valueDelim);
			}
			return stringToMap(text,delim,valueDelim);
		}
		
		/**
		 * valueList must be at least as long as keyList; keys [a, b] with values [1, 2] and "="
		 * give "a=1", a fixed separator, then "b=2".
		 */
		public static String listToMapString(List<?> keyList, List<?> valueList, String valueDelim) {
			String retorno = "";
			for (int i = 0; i < keyList.size(); i++) {
				if (retorno.length() > 0)
					retorno += a.a("");
				retorno += keyList.get(i) + valueDelim + valueList.get(i);
			}
			return retorno;
		}
	
		public static Document parseXML(String xmlFile , String contextDir)
			throws Exception {
			return Functions.parseXML(xmlFile,contextDir,true);
		}
	
		/**
		 * The field name goes into a regex without quoting; group 1 of the first match is
		 * returned, or "" when there is none.
		 */
		public static String getIniString (String content, String field) {
			String retorno = "";
			String regex = a.a("") + field + 
				a.a("");
			Matcher m = Pattern.compile(regex).matcher(content);
			if (m.find()) {
				retorno = m.group(1);
			}
			return retorno;
		}
	
		/**
		 * Converte String de Delphi para String Java
		 */
		public static String delphiStringToJavaString(String s) {			
			StringBuilder retorno = new StringBuilder();
			if (s != null && s.length() > 0) {
				String linhas[] = s.split("\n");
				for (String l : linhas) {
					l = l.trim().replaceAll(a.a(""), "").replaceAll(a.a(""), "");
					l = Functions.delphiStringToJavaStringSingleLine(l);
					retorno.append(l);
				}
			}
			return retorno.toString();
		}
		
		public static String stringToJava(String value) {
			return Functions.stringToJava(value,false);
		}
	
		/**
		 * Resources are attached before toString renders the message text.
		 */
		public static String getInteractionErrorMessage (HTMLError htmlError, Resources resources) {
			htmlError.setResources(resources);
			return getInteractionErrorMessage(htmlError.toString(),htmlError.EXCEPTION,resources);
		}
	
		/**
		 * Translates the String from System encoding to ISO.
		 */
		public static String fromBASEtoISO(String value) {
			
			//If Base Encoding is ISO, no need to translate
			if (Settings.CHARSET.equals(""))
				return value;
				
			String retorno = null;
			
			if((null != value) && (!value.equals(""))) {
			
				try {	
					retorno = changeStringCharset(value,Settings.CHARSET,"");
				} 
				catch (UnsupportedEncodingException e) {
					System.out.println(a.a("") + e.getMessage());
					retorno = value;
				}
			}
			else 
				retorno = value;
			
			return retorno;
					
		}
		
		/**
		 * Gera um Hash exclusivo a partir do caminho de um arquivo
		 * @param path <br>Path do Arquivo
		 */
		public static String hashCode(String path){
			File arquivo = new File(path);
			String hash = arquivo.hashCode() + "" + arquivo.lastModified();
			return hash.replaceAll(a.a(""), "");
		}

		private static String SO = null;
		
		/**
		 * Cuts the property at the first space (char 32), so a value like "Alpha Beta" is cached
		 * as "Alpha".
		 */
		public static String so(){
			if (SO == null) {
				SO = System.getProperty(a.a(""));
				if (SO.indexOf(32) > -1)
					SO = SO.substring(0, SO.indexOf(32));
			}
			return SO;
		}
		
		public static void exec(String cmd){
			WebrunShell.exec(cmd);
		}
		
		/**
		 * Windows uses an environment variable. Linux uses userFolder() unless it is empty or
		 * equals a fixed value, in which case temporaryFolder() is used, as on other systems. Any
		 * trailing separator is removed.
		 */
		public static String sharedFolder() {
			if (SHARED_FOLDER == null) {
				if (isWindows()) {
					SHARED_FOLDER = System.getenv(a.a(""));
				}
				else if (isLinux()) {
					SHARED_FOLDER = userFolder();
					if (SHARED_FOLDER.equals(a.a("")) || 
							SHARED_FOLDER.length() == 0)
						SHARED_FOLDER = temporaryFolder();
				}
				else {
					SHARED_FOLDER = temporaryFolder();
				}
				if (SHARED_FOLDER.endsWith(File.separator))
					SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length()-1);
			}
			return SHARED_FOLDER;
		}
		
		/**
		 * Decompresses fully into memory and decodes with the default charset; input that is not
		 * gzip throws IOException. toByteArray works after close because closing a
		 * ByteArrayOutputStream has no effect.
		 */
		public static String uncompressing (byte[] b) throws IOException {
			GZIPInputStream zin = null;
			ByteArrayOutputStream out = null;
			try {
				zin = new GZIPInputStream(
						new ByteArrayInputStream(b));
				
				int len;
	    		byte[] buf = new byte[1024];
	    		out = new ByteArrayOutputStream();
	    		while ((len = zin.read(buf)) > 0) {
	    		    out.write(buf,0,len);
	    		}
			}
			finally {
				if (zin != null)
					zin.close();
				if (out != null)
					out.close();
			}
			if (out == null)
				return null;
			return new String(out.toByteArray());
		}
		
		/**
		 * bindParams leaves one placeholder, bound to imageId. If a row exists and its binary
		 * column is not null, the bytes are streamed to file after creating its parent folder;
		 * otherwise no file is written.
		 */
		public static void writeImageFromGalery (DBConnection connection, String imageId, File file) throws Exception {
			ResultSet rs = null;
			try {	
				rs = connection.getResultSetParameterized(bindParams(a.a(""), a.a("")), imageId);
				if (rs.next()) {
					InputStream is = null;
					OutputStream out = null;
					try {
						is = rs.getBinaryStream(a.a(""));
						if (is != null) {
							File parent = file.getParentFile();
							if (parent != null)
								parent.mkdirs();
							out = new FileOutputStream(file);
							long totalSize = 0;
							int len;
				    		byte[] buf = new byte[1024];
				    		while ((len = is.read(buf)) >= 0) {
				    		    out.write(buf,0,len);
				    		    totalSize += len;
				    		}
						}
					}
					finally {
						if (is != null)
							is.close();
						if (out != null)
							out.close();
					}
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
		
		/**
		 * Same setup as parseXML but reads from the given text; null text returns null.
		 */
		public static Document parseXMLString(String text , String contextDir, boolean validate)
			throws Exception {
			SAXBuilder documentParser = null;
			InputSource isrc = null;
			Reader reader = null;
			
			try {
				if (text == null)
					return null;
				
				reader = new StringReader(text);
				
				isrc = new InputSource();
				isrc.setCharacterStream(reader);
				
				isrc.setEncoding(Settings.CHARSET);
				
				documentParser = new SAXBuilder(validate);
				documentParser.setProperty(a.a(""),a.a(""));
				if (contextDir != null){
					File dir = new File(contextDir);
					if (dir.exists())
						documentParser.setProperty(a.a(""),dir);
				}

				return documentParser.build(isrc);
			}
			finally {
				if (reader != null)
					reader.close();
			}
		}
	
		/**
		 * Caches the property value without a trailing separator.
		 */
		public static String temporaryFolder() {
			if (TEMP_FOLDER == null) {
				TEMP_FOLDER = System.getProperty(a.a(""));
				if (TEMP_FOLDER.endsWith(File.separator))
					TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length()-1);
			}
			return TEMP_FOLDER;
		}
	
		/**
		 * Retorna o hash do codigo gerado para o arquivo
		 * @param generatedFile <br>Arquivo com o codigo gerado
		 * @return hash
		 */
		public static int getHashInFileComment(String generatedFile){
			int hash = -1;
			if(!exists(generatedFile))
				return hash;
			StringBuffer result = getFileContent(generatedFile);
			String source = result.toString();
			//Pega o espaco reservado para comentario
			int postRegion = source.indexOf(a.a(""));
			if(postRegion > -1){
				int  endPostRegion = source.indexOf("\n", postRegion);
				try{
					hash = Integer.valueOf(source.substring(postRegion+7,endPostRegion));
				}catch(NumberFormatException e){
				}
			}
			return hash;
		}
	
		/**
		 * Like stringToXMLString but a line feed is replaced by a fixed text and carriage returns
		 * pass through.
		 */
		public static String stringToHTMLString(String strValue) {
			StringBuffer str = new StringBuffer();
			if (strValue != null) {
				int len = strValue.length();
				for (int i = 0; i < len; i++) {
					char c = strValue.charAt(i);
					if (c == ' ')
						str.append(' ');
					else if (c == '"')
						str.append(a.a(""));
					else if (c == '&')
						str.append(a.a(""));
					else if (c == '<')
						str.append(a.a(""));
					else if (c == '>')
						str.append(a.a(""));
					else if (c == '\n')
						str.append(a.a(""));
					else {
						int val = 0xFFFF & ((int) c);
						if (val < 160)
							str.append(c);
						else {
							str.append(a.a(""));
							str.append(new Integer(val).toString());
							str.append(';');
						}
					}
				}
			}
			return str.toString();
		}

		/**
		 * Prints the stacktrace by scanning all causes. The number of causes is limited to 10.
		 * @param e Required to inform a throwable to be parsed.
		 * @param resources Required to translate components of the stacktrace.
		 */
		public static String getStackTrace(Throwable e, Resources resources) {
			final int MAX_CAUSES = 10;
			StringBuilder stackTraceBuf = null;
			if (e != null) {
				StringWriter sWriter = new StringWriter();
				PrintWriter pWriter = new PrintWriter(sWriter);
				e.printStackTrace(pWriter);
				stackTraceBuf = new StringBuilder();
				stackTraceBuf.append(a.a("")) 
					.append(resources.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION))
					.append(a.a(""));
				stackTraceBuf.append(sWriter.getBuffer().toString().trim());
				Throwable cause = e.getCause();
				int i = 0;
				while (cause != null && (++i) <= MAX_CAUSES) {
					StringWriter cSWriter = new StringWriter();
					PrintWriter cPWriter = new PrintWriter(cSWriter);
					cause.printStackTrace(cPWriter);
					stackTraceBuf.append(a.a("")).
						append(resources.getString(ExceptionMessage.LABEL_CAUSE)).
						append(a.a(""));
					stackTraceBuf.append(cSWriter.getBuffer().toString().trim());
					
					if (cause == cause.getCause()) {
						cause = null;
					}
					else
						cause = cause.getCause();
				}				
			}
			return stackTraceBuf == null ? null : stackTraceBuf.toString();
		}
	
		/**
		 * Swaps characters from both ends toward the middle: "abcd" gives "dcba"; null throws.
		 */
		public static String invert(String s) {
			StringBuffer str = new StringBuffer(s);
			int n = str.length();
	        for (int i =0; i < n/2; i++) {
	          char tmp = str.charAt(i);
	          str.setCharAt(i, str.charAt(n - i - 1));
	          str.setCharAt(n - i - 1, tmp);
	        }
	        return str.toString();
		}

		public static boolean isJavaPlatform() {
			return platform() == Functions.JAVA;
		}

		public static String exec2(String cmd) throws Exception {
			return WebrunShell.exec2(cmd);
		}

		/**
		 * Encripta a string informada
		 */
		public static String encrypt(String key) {
			try {					
				byte[] s1 = key.getBytes(Settings.CHARSET);
				byte[] k = a.a("").getBytes(Settings.CHARSET);
				char[] c = key.toCharArray();
				int s2 = s1.length;
				int l1 = k.length;
				int k2 = 0;
				for (int i = 0; i <= s2 - 2; i++) {
					if (i != 0) {
						int value = s1[i - 1] + (k2 != 0 ? k[k2-1] : 0);
						s1[i - 1] = (byte) value;
						c[i - 1] = (char) value;
					}
					k2++;
					if (k2 == l1 - 1)
						k2 = 0;
				}
				return new String(s1,Settings.CHARSET);
			} catch (Exception e) {
				return "";
			}
		}
		
		/**
		 * Generates the MD5 digest from the specified string.
		 */
		public static String MD5AsString(String stringToRead) {
			try {
				return MD5AsString(stringToRead.getBytes(Settings.CHARSET));
			}
			catch (UnsupportedEncodingException e) {
				return "";
			}
		}

		/**
		 * Defines a cookie and sends it to the browser.
		 * @param pResponse If null then the system uses the current response.
		 */
		public static void setCookie(HttpServletResponse pResponse, String pName,
				String pValue, String pComment) {
			if (pResponse == null) {
				pResponse = HTMLInterface.CURRENT_RESPONSE.get();
			}	
			Cookie cookie = new Cookie(pName,pValue);
			cookie.setComment(pComment);
			cookie.setMaxAge(Integer.MAX_VALUE);
			pResponse.addCookie(cookie);
		}
		
		/**
		 * Gets the last modified date of a file. If the file doesn't exists then
		 * the method returns 1970-01-01 00:00:00. 
		 * @param file The file used to find the output
		 */
		public static Date getLastModifiedDate (File file) throws Exception {
			Calendar cal = Calendar.getInstance();
			if (file != null && file.exists()) {
				cal.setTimeInMillis(file.lastModified());
			}
			else {
				cal.set(1970,Calendar.JANUARY,1,0,0,0);
			}
			return cal.getTime();
		}
		
		/**
		 * Gets if the informed string is numeric
		 * @param value1 The String to evaluate
		 */
		public static boolean isNumeric (String value1) {
			try {
				Integer.parseInt(value1);
				return true;
			}
			catch(Exception ex){
				return false;
			}
		}

		/**
		 * Sets a cookie with the name of the selected system
		 */
		public static void setWebrunSelectedSystemCookie(HttpServletResponse response, String selectedSystem) {
			if (selectedSystem != null && selectedSystem.trim().length() > 0) {
				Functions.setCookie(response, WEBRUN_SELECTED_SYSTEM_COOKIE,
						selectedSystem.trim(),a.a(""));
			}
		}

		/**
		 * Pairs names and values up to the shorter array and wraps each pair in the composite
		 * markers read by extractCompositeValue.
		 */
		public static String createCompositeValue (String[] compositeName, String[] compositeValue) {
			String retorno = "";
			int i = 0;
			while (i<compositeName.length && i < compositeValue.length) {
				retorno += 
					Functions.startCompositeValue + compositeName[i] + 
					Functions.middleCompositeValue + compositeValue[i] +
					Functions.finalCompositeValue;
				i++;
			}
			return retorno;
		}

}
