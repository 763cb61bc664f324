/*
 * Resolves which locale a request or thread should use, and reads localized texts from a resource
 * bundle for that locale, formatting them with MessageFormat when arguments are given. getInstance
 * picks the language from a request parameter, then from the instance stored in the session, then
 * from a cookie, then from a configured default. Each constructor that takes a request stores the
 * new instance in the session under "locale" and binds it to the current thread, so later
 * getThreadResources calls on that thread see it. Known languages live in a static map seeded with
 * four locales and extended once from configuration.
 */
package wfr.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

/**
 * Classe responsável pela internacionalização da aplicação
 * 
 */
public class Resources implements Serializable
{
	private static final long serialVersionUID = 2054095487678069664L;

	// a bundle does not serialize: it is loaded again from its locale when the session is restored
	private transient ResourceBundle bundle;

	/**
	 * Requested locale, kept so readObject can rebuild the transient bundle; it can differ from
	 * getLocale(), which reports the bundle that ResourceBundle actually resolved.
	 */
	private Locale bundleLocale;

	/**
	 * Per-thread current instance; getThreadResources falls back to DEFAULT_RESOURCES when nothing
	 * was set on this thread.
	 */
	private final static ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<Resources>();

	/**
	 * Makes fillLanguagesMap read configuration only once, until reset clears it.
	 */
	private static boolean hasFillLanguages = false;

	public final static boolean I18N_FIXED = false;

	public final static Locale BRAZIL = new Locale(a.a(""), a.a(""));

	public final static Locale SPANISH = new Locale(
			a.a(""), a.a(""));

	/**
	 * Keyed by Locale.toString(), e.g. Locale.US gives "en_US"; the LinkedHashMap keeps insertion
	 * order for callers listing languages.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();

	public final static Locale DEFAULT_LOCALE = BRAZIL;

	/**
	 * Initialized before the static block below runs, so languages is still empty; the
	 * constructor's membership check fails and falls back to DEFAULT_LOCALE, which is the same
	 * locale here.
	 */
	private static Resources DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);

	static
	{
		languages.put(BRAZIL.toString(), new Language(BRAZIL, "Portugu\u00eas (Brasil)"));
		languages.put(Locale.US.toString(), new Language(Locale.US, "English (USA)"));
		languages.put(SPANISH.toString(), new Language(SPANISH, "Espa\u00f1ol"));
		languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, "Fran\u00e7ais"));
	}
	
	private Resources( HttpServletRequest httpServletRequest )
	{	
		Locale locale = Functions.getLocale(httpServletRequest);
		
		this.setBundle(locale);
		
		if ( httpServletRequest != null ) {
			// Storing this in the session lets a later getInstance(request) without a locale
			// parameter reuse it.
			httpServletRequest.getSession().setAttribute("locale", this);
		}	
		
		setThreadResources(this);
	}
	
	public String getString( wfr.exceptions.ExceptionMessage key ) {
		// A null key yields a fixed text instead of failing.
		return key == null ? a.a("") : getString( key.getValue() );
	}
	
	/**
	 * Returna o caminho da definição de textos no arquivo Javascript de acordo com o idioma
	 * @param locale Idioma referência
	 */
	public static String i18nFilePath( Locale locale ) {
		// When no script path is configured for this locale, the default locale's path is used;
		// both branches are trimmed.
		String path = WFRRuleJSSystemManager.getI18NJs( locale.toString() );
		if ( path == null || path.trim().length() == 0 ) {
			path = WFRRuleJSSystemManager.getI18NJs( Resources.DEFAULT_LOCALE.toString() ).trim();
		}
		return path.trim();
	}

	private Resources( Locale locale )
	{
		// Locales not present in languages are replaced by DEFAULT_LOCALE.
		if ( ! Resources.languages.containsKey( locale.toString() ) ) {
			locale = Resources.DEFAULT_LOCALE;
		}
				
		setBundle(locale);
	}
	
	public String getString( String key, Object... parameters ) {
		String patternString;
		try {
			patternString = this.getBundle().getString(key);
			
			// Formats in this instance's locale, e.g. pattern "{0} of {1}" with (3, 10) gives "3
			// of 10"; a missing key skips formatting and returns the placeholder.
			MessageFormat messageFormat = new MessageFormat(patternString, getLocale());
			patternString = messageFormat.format(parameters);
		}
		catch ( MissingResourceException e ) {
			patternString = handleMissingResource( key );
		}	
		
		patternString = replaceUnicodeQuote( patternString );
		return patternString;
	}
	
	private Object[] toObjectArray( wfr.exceptions.ExceptionMessage... exceptionMessages ) {
		String[] stringArray = new String[ exceptionMessages.length ];
		for ( int i = 0 ; i < exceptionMessages.length ; i++ ) {
			// Each argument is translated first, so it appears in the message already localized.
			stringArray[i] = getString( exceptionMessages[i] );
		}
		return stringArray;
	}
	
	public static Resources getInstance( HttpServletRequest request )
	{	
		Resources.fillLanguagesMap();
		
		// An explicit locale parameter wins over the session, the cookie and configuration, in
		// that order.
		String locale = request.getParameter("locale");
		
		if ( locale != null && locale.trim().length() > 0 )
		{
			return new Resources( request, locale );
		}
		else
		{
			Resources resources;
			if ( (resources = (Resources) request.getSession().getAttribute("locale")) != null ) {
				// The session's instance is bound to this thread too, since the thread-local
				// otherwise keeps whatever was set earlier on this thread.
				Resources.setThreadResources(resources);
				return resources;
			}
			else {
				// Language by Cookie
				String language = Functions.getCookie( request, "WebrunLocale" );
				if ( language != null && language.trim().length() > 0 ) {
					return new Resources( request, language );
				}
				else {
					// Last resort: the configured default language, resolved through the same map
					// lookup as the other branches.
					String defaultLanguage = WFRConfig.config().get( a.a(""), a.a("") );
					return new Resources( request, defaultLanguage );
				}
			}
		}
	}
	
	public static java.util.Map<String, Language> getLanguages() {
		// Returns the live map, so changes made by a caller affect every later lookup.
		return Resources.languages;
	}
	
	public static Resources getInstance( HttpServletRequest request, String language )
	{	
		Resources.fillLanguagesMap();
		
		// A blank language falls back to the request's locale; the resulting locale is still
		// checked against languages by the constructor.
		return new Resources( request, Resources.getLocale( request, language ) );
	}

	
	public String getString( String key )
	{
		String str;
		try {
			// Unlike the overload with parameters, no MessageFormat runs here, so quotes and {n}
			// markers stay literal.
			str = this.getBundle().getString(key);
		}
		catch ( MissingResourceException e ) {			
			str = handleMissingResource( key );
		}
		
		str = replaceUnicodeQuote(str);
		return str;
	}	
	
	public static Locale getLocale( HttpServletRequest httpServletRequest )
	{
		// Goes through getInstance, so it also updates the session attribute and the thread
		// binding.
		return getInstance(httpServletRequest).getLocale();
	}
	
	private static Locale getLocale( HttpServletRequest httpServletRequest, String language )
	{
		if ( language != null && language.trim().length() > 0 ) {
			return Functions.getLocale(language);
		}

		return Functions.getLocale( httpServletRequest );
	}

	private void setBundle(Locale locale)
	{
		this.bundleLocale = locale;
		// ResourceBundle may fall back to a more general bundle when none matches the locale
		// exactly.
		this.bundle = ResourceBundle.getBundle( a.a(""), locale);
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Runs after the default fields are restored, so bundleLocale is available to reload the
		// bundle.
		setBundle(bundleLocale);
	}

	public Locale getLocale()
	{
		return this.getBundle().getLocale();
	}
	
	public static void setThreadResources( Resources resources )
	{
		CURRENT_RESOURCES.set(resources);
	}

	public String getI18NFilePath ()
	{
		// Same fallback as i18nFilePath, using this instance's resolved locale.
		String path = WFRRuleJSSystemManager.getI18NJs( getLocale().toString() );
		if ( path == null || path.trim().length() == 0 ) {
			path = WFRRuleJSSystemManager.getI18NJs( Resources.DEFAULT_LOCALE.toString() ).trim();
		}
		return path.trim();
	}
	
	private Resources( HttpServletRequest httpServletRequest, Locale locale )
	{
		if ( ! Resources.languages.containsKey( locale.toString() ) ) {
			// An unknown locale is replaced by the request's locale, which is not checked against
			// languages again.
			locale = Functions.getLocale( httpServletRequest );
		}
		
		// Setar Locale da aplicação!!!
		this.setBundle(locale);

		if ( httpServletRequest != null )
		{	
			httpServletRequest.getSession().setAttribute("locale", this);
		}	
				
		setThreadResources(this);
	}
	
	private Resources( HttpServletRequest httpServletRequest, String language )
	{
		// Setar Locale da aplicação!!!
		Locale locale;

		// language is a map key such as "en_US"; anything else uses the request's locale.
		if ( Resources.languages.containsKey( language ) ) {
			locale = Resources.languages.get( language ).getLocale();
		}
		else {
			locale = Functions.getLocale( httpServletRequest );
		}
		
		this.setBundle(locale);

		if ( httpServletRequest != null )
		{	
			httpServletRequest.getSession().setAttribute("locale", this);
		}	
				
		setThreadResources(this);
	}
	
	public String getString( wfr.exceptions.ExceptionMessage key, wfr.exceptions.ExceptionMessage... exceptionMessages )
	{
		// Translates the argument messages before formatting the message for key.
		return getString( key, toObjectArray( exceptionMessages ) );
	}
	
	private static void fillLanguagesMap() {
		if ( Resources.hasFillLanguages == false ) {
			Resources.hasFillLanguages = true;
			// Each configured key maps to a list whose first value is the display name; the list
			// must not be empty, and an entry with the same key as a seeded one replaces it.
			Map<String, List<String>> list = WFRConfig.config().getList( a.a("") );
			for ( String key : list.keySet() ) {
				final Locale locale = Functions.getLocale( key );				
				Language l = new Language( locale , list.get( key ).get(0) );
				languages.put( key, l );
			}
		}
	}
	
	public static Locale getLocaleByLanguage( String locale ) {
		Language l = languages.get( locale );
		// Unknown or null keys give DEFAULT_LOCALE.
		return l == null ? DEFAULT_LOCALE : l.getLocale();
	}
	
	private String handleMissingResource( String key ) {
		// The placeholder starts with "[", then the bundle's locale and the key, so missing texts
		// are visible on screen.
		return "[" + this.getBundle().getLocale().toString() + a.a("") + key + a.a("");
	}
	
	public String getString( String key, wfr.exceptions.ExceptionMessage... exceptionMessages ) {
		return getString( key, toObjectArray( exceptionMessages ) );
	}
	
	protected static void reset() {
		// The static block does not run again, so after reset only the languages added from
		// configuration remain, and DEFAULT_RESOURCES is rebuilt against the emptied map, which
		// gives DEFAULT_LOCALE.
		hasFillLanguages = false;
		languages = new LinkedHashMap<String, Language>();
		DEFAULT_RESOURCES = new Resources( DEFAULT_LOCALE );
	}
	
	public String getString( wfr.exceptions.ExceptionMessage key, Object... parameters )
	{
		String str;
		try {
			// Obtém mensagem
			String patternString = this.getBundle().getString(key.getValue());
			
			// Formata mensagem
			MessageFormat messageFormat = new MessageFormat(patternString, getLocale());
			str = messageFormat.format(parameters);
		}
		catch ( MissingResourceException e ) {
			str = handleMissingResource( key.getValue() );
		}
		
		str = replaceUnicodeQuote( str );
		return str;
	}
	
	private String replaceUnicodeQuote( String str ) {
		// Replaces every occurrence of one fixed text by another in each returned string,
		// including placeholders and default messages.
		return str.replace(a.a(""),a.a(""));
	}

	public ResourceBundle getBundle()
	{
		return bundle;
	}
	
	public static Resources getThreadResources()
	{
		Resources resources = CURRENT_RESOURCES.get();
		
		if ( resources == null )
		{
			// Used when the current thread never called setThreadResources.
			resources = DEFAULT_RESOURCES; 
		}
		
		return resources;			
	}

	/**
	 * 
	 * @param key Chave da mensagem
	 * @param defaultMessage Valor padrão
	 */
	public String getString( String key, String defaultMessage )
	{
		String str;
		try {
			str = this.getBundle().getString(key);
		}
		catch ( MissingResourceException e ) {
			// A single String second argument selects this overload rather than the formatting
			// one; defaultMessage must not be null, since it goes through replaceUnicodeQuote.
			str = defaultMessage;
		}
		str = replaceUnicodeQuote(str);
		return str;
	}	
}
