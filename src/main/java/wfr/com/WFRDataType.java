/*
 * Describes one column's data type: its SQL and Variant type codes, its sizes, a presentation mask
 * for display and a derived web mask. It converts values between masked display text, update
 * strings and typed objects, and writes them into a JDBC ResultSet. A type is built either from an
 * SQL type or from a code, a type name and masks. setSQLType, given explicit sizes or ResultSet
 * metadata, then derives varType, maskType, webMask, size and the update and parse formats.
 * getMasked, getUpdateValue, getUpdateObjectValue and updateResultSet all read that derived state,
 * so setSQLType must run before them; setFormatMask runs it again after changing the mask.
 */
package wfr.com;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * WFRDataType, tiene informacion del tipo de dato
 * SQLType,Code,Name
 */
public class WFRDataType implements Cloneable, Serializable {

  /**
   * Instance constants (not static) used as default masks; DATE_FORMAT and
   * TIMESTAMP_FORMAT_NO_SECONDS seed the masks in the SQL-type constructor.
   */
  final String DATE_FORMAT = "";
  /**
   * mUpdate serves as the output mask when building update strings, and mParse as the parser that
   * reads raw values in getMaskedValue; both are set per type in the constructor and in
   * setSQLType.
   */
  private String mUpdate = "";
  private String mParse = "";
  private static final long serialVersionUID = 8082268599768005793L;
  /**
   * Kept so setFormatMask can rerun setSQLType without a system argument, and for config lookups
   * and log codes during updates.
   */
  private WFRSystem sys;
  

  /**
   * mascara de formato.puede ser para
   * estrings,numeros o fechas dependiendo del Tipo
   */
  private String presentationMask = "";
  /**
   * mascara de formato para javascript
   */
  private String webMask = "";
  /**
   * Expreción regular para validar campo editable.
   */
  private String regularExpression = "";
  
  /**
   * Tipo de SQL
   */
  private int sqlType = Types.OTHER;
  /**
   * Tipo de Variant.
   */
  private int varType = Variant.STRING;

  /**
   * Tipo de Mascara, puede ser: MASK_STRING,MASK_NUMBER,MASK_DATE
   */
  public static final int MASK_STRING = 0;
  public static final int MASK_NUMBER = 1;
  public static final int MASK_DATE = 2;  
  
  /**
   * Tipo de mascara, trata de identificar por el
   * tipo de mascara definida.
   */
  private int maskType=MASK_STRING;

  /**
   * Tipo Java.
   */
  private String type = "";
  /**
   * 99999 when built from an SQL type, 0 from getDataType, otherwise supplied by the caller.
   */
  private int code;
  private int size = 0;
  /**
   * dSize is the scale (decimal digits) and iSize the precision; together with sqlType they decide
   * whether a DECIMAL or NUMERIC column counts as integer or double.
   */
  private int dSize = 0;
  private int iSize = 0;
  /**
   * Placeholder characters of a text mask; a placeholder escaped with a backslash counts as a
   * literal in extractStringMask and maskFixedSize.
   */
  final String STRING_MASK_CHARS = "";
  final String NUMBER_MASK_CHARS = "";
  final String TIMESTAMP_FORMAT = "";
  final String TIMESTAMP_FORMAT_NO_SECONDS = "";
  final String FLOATFORMAT = "";
  final String INTFORMAT = "";

  /**
   * Only DATE, TIME and TIMESTAMP get a date mask type and a matching Variant type here; every
   * other SQL type keeps varType STRING and MASK_STRING until setSQLType runs.
   */
  public WFRDataType(int newSqlType,WFRSystem system) {
  	sys=system;
    sqlType = newSqlType;
    code = 99999;
    presentationMask = "";
    mUpdate = "";
    mParse = "";
    maskType = MASK_STRING;

    switch (newSqlType) {

      // DATE and TIMESTAMP read their update and parse formats from the system configuration, so
      // system must not be null for them; TIME uses fixed formats.
      case Types.DATE:
        presentationMask = TIMESTAMP_FORMAT_NO_SECONDS;
        webMask = DATE_FORMAT;
        mUpdate = system.getConfig(a.a(""));
        mParse = system.getConfig(a.a(""));
        varType=Variant.DATE;
        maskType=MASK_DATE;
        break;
        
      case Types.TIME:
        varType=Variant.TIME;
        presentationMask = TIMESTAMP_FORMAT_NO_SECONDS;
        mUpdate = "";
        mParse = "";
        maskType=MASK_DATE;
        break;
        
      case Types.TIMESTAMP:
        presentationMask = TIMESTAMP_FORMAT;
        webMask = "";
        mUpdate = system.getConfig(a.a(""));
        mParse = system.getConfig(a.a(""));
        varType=Variant.TIMESTAMP;
        maskType=MASK_DATE;
        break;

      default:
        break;
    }
  }

  /**
   * sqlType stays Types.OTHER and sizes stay 0 here, so isNumeric reports false until setSQLType
   * supplies the real SQL type.
   */
  public WFRDataType(int code, String type, String defaultMask, String mask, WFRSystem system) {
    sys = system;
    this.code = code;
    this.type = type;
    presentationMask = mask;
    // Null masks become empty so the trim calls below cannot throw.
    if (presentationMask == null)
      presentationMask = "";
    if (defaultMask == null)
      defaultMask = "";
    // si no hay mascara propia se usa la mascara por defecto
    if (presentationMask.trim().length() == 0 && defaultMask.trim().length() != 0 &&
            !defaultMask.matches(a.a("")))
      presentationMask = defaultMask;
  }

  /**
   * retorna si es fecha o no
   *
   * @return
   */
  public boolean isDate() {
    return isSQLDate(sqlType);
  }

  /**
   * Verifica si el tipo es fecha o no
   *
   * @param sqlType
   * @return
   */
  private boolean isSQLDate(int sqlType) {
  
    // DATE and TIMESTAMP count as dates only when the type name fails the prefix test; isTime uses
    // the same prefix, which lets a TIMESTAMP column be handled as a time of day elsewhere.
    if ((sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && !type.startsWith(""))
      return true;
    else
      return false;
  }

  /**
   * retorna si es hora o no
   *
   * @return
   */
  public boolean isTime() {
    // True for TIME columns and for any column whose type name passes the prefix test, even if the
    // SQL type is TIMESTAMP.
    return sqlType == Types.TIME || type.startsWith("");
  }

  /**
   * retorna si es de tipo numerico
   *
   * @return
   */
  public boolean isNumeric() {
    // Both checks depend on dSize and iSize, so the result can change after setSQLType sets the
    // sizes.
    return isSQLInteger(sqlType) || isSQLDouble(sqlType);
  }

  /**
   * Verifica si el tipo es Entero
   *
   * @param sqlType
   * @return
   */
  private boolean isSQLInteger(int sqlType) {
    // Integer SQL types always qualify; DECIMAL or NUMERIC qualify only with scale 0 and a nonzero
    // precision, so NUMERIC(10,0) is an integer while NUMERIC(10,2) is a double.
    if ((sqlType == Types.TINYINT
            || sqlType == Types.BIGINT
            || sqlType == Types.INTEGER
            || sqlType == Types.SMALLINT)
            ||
            ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && dSize == 0 && iSize != 0))
      return true;
    else
      return false;
  }

  /**
   * Verifica si el tipo es Double
   *
   * @param sqlType
   * @return
   */
  public boolean isSQLDouble(int sqlType) {
    // NUMERIC that reports neither scale nor precision falls back to double. DECIMAL with scale 0
    // and precision 0 passes neither this check nor isSQLInteger, so it is not numeric.
    if ((sqlType == Types.FLOAT
            || sqlType == Types.DOUBLE
            || sqlType == Types.REAL
            || sqlType == 101
            || sqlType == 100)
            ||
            (sqlType == Types.NUMERIC && dSize == 0 && iSize == 0)
            ||
            ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && dSize != 0)
            )
      return true;
    else
      return false;
  }

  public boolean isInteger() {
    return isSQLInteger(sqlType);
  }

  /**
   * Verifica si el tipo es Double
   *
   * @param typeCode
   * @return
   */
  private boolean isDouble(int typeCode) {
    // Works on Variant codes rather than SQL codes. An integer-like Variant counts as double once
    // dSize > 0, which is how BIGDECIMAL columns from setSQLType, whose dSize is forced positive,
    // are formatted with decimals.
    if (typeCode == Variant.DOUBLE
            || typeCode == Variant.FLOAT
            || (isInteger(typeCode) && dSize > 0))
      return true;
    else
      return false;
  }

  public boolean isDouble() {
    return isSQLDouble(sqlType);
  }

  /**
   * Verifica si el tipo es Entero
   *
   * @param typeCode
   * @return
   */
  private boolean isInteger(int typeCode) {
    // BIGDECIMAL is listed as integer-like; callers test isDouble first so that a scale greater
    // than 0 routes it to decimal handling.
    if ((typeCode == Variant.BIGDECIMAL
            || typeCode == Variant.BYTE
            || typeCode == Variant.INT
            || typeCode == Variant.LONG
            || typeCode == Variant.SHORT))
      return true;
    else
      return false;
  }

  public int getSQLType() {
    return sqlType;
  }

  public boolean isBoolean() {
    return isSQLBoolean(sqlType);
  }

  /**
   * Retorna el nombre basico del tipo de datoo
   */
  public String getTypeName() {
    // Order matters: date is tested before time, then integer before double, and anything else
    // falls through to the last name.
    if (isDate())
      return a.a("");
    if (isTime())
      return a.a("");
    else if (isInteger())
      return a.a("");
    else if (isDouble())
      return "";
    return a.a("");
  }

  /**
   * Verifica si el tipo es boleano o no
   *
   * @param type
   * @return
   */
  private boolean isSQLBoolean(int type) {
    return type == Types.BOOLEAN || type == Types.BIT;
  }

  /**
   * Recomputes all derived state from the SQL type and sizes. Each block below may overwrite what
   * an earlier block set, so the order of the blocks decides the final masks and formats.
   */
  public void setSQLType(int sqlType, int dSize, int iSize, int size, WFRSystem system) throws Exception {
    this.sqlType = sqlType;
    this.dSize = dSize;
    this.iSize = iSize;
    this.size = size;
    // Reset so each call reclassifies from scratch; setFormatMask depends on this when it reruns
    // the method.
    maskType = MASK_STRING;
    // A mask that carries an embedded regular expression is split first, so later steps see only
    // the display part and regularExpression holds the rest.
    if((presentationMask.contains(a.a("")) && presentationMask.endsWith(a.a(""))))
    		verifyExpRegMask();
    if (sqlType == Types.DATE) {
      presentationMask = "";
      varType = Variant.DATE;
      mUpdate = system.getConfig(a.a(""));
      mParse = system.getConfig(a.a(""));
      webMask = "";
      maskType=MASK_DATE;
    }

    // For a non-empty mask the web mask follows the mask length: each larger threshold overrides
    // the previous one, so a 16-character mask gets the choice for lengths above 15.
    if (sqlType == Types.TIMESTAMP) {
      if (presentationMask.equals("") || presentationMask == null) {
        presentationMask = "";
        webMask = "";
      } else {
        if (presentationMask.length() > 9) {
          webMask = "";
        }
        if (presentationMask.length() > 12) {
          webMask = "";
        }
        if (presentationMask.length() > 15) {
          webMask = "";
        }
        if (presentationMask.length() > 18) {
          webMask = "";
        }
      }

      if (webMask.equals("") || webMask == null)
        webMask = "";
      varType = Variant.TIMESTAMP;
      mUpdate = system.getConfig(a.a(""));
      mParse = system.getConfig(a.a(""));
      maskType=MASK_DATE;
    }

    // Time columns, including TIMESTAMP columns treated as time, strip parts of the mask and then
    // choose between a short form (5 characters or fewer) and a long form.
    if (isTime()) {
      varType = Variant.TIME;
      mUpdate = "";
      mParse = "";
      presentationMask = presentationMask.replaceAll(a.a(""), "");
      presentationMask = presentationMask.replaceAll(a.a(""), "");
      presentationMask = presentationMask.replaceAll(a.a(""), "");

      if (presentationMask.length() <= 5) {
        presentationMask = "";
        mUpdate = "";
        if (sqlType == Types.TIME)
          mUpdate = "";
      } else {
        presentationMask = "";
        mUpdate = "";
      }

      // Only a TIMESTAMP used as time needs the configured full date formats, because its update
      // value must carry a date as well.
      if (sqlType == Types.TIMESTAMP) {
        mParse = system.getConfig(a.a(""));
        mUpdate = system.getConfig(a.a(""));
      } else
        mParse = "";
      maskType=MASK_DATE;
    }

    if (isSQLBoolean(sqlType)) {
      varType = Variant.BOOLEAN;
    }

    if (isSQLInteger(sqlType)) {
      varType = Variant.LONG;
    }
    // When the scale is unknown (0 or negative), 9 decimals are assumed, so a bare NUMERIC column
    // ends up with dSize 9.
    if (isSQLDouble(sqlType)) {
      varType = Variant.BIGDECIMAL;
      if (this.dSize <= 0)
        this.dSize = 9;
    }

    // Number masks are those without backslash-escaped literals; masks with literals are handled
    // as text in the else branch.
    if (isNumeric() && isAnNumberMask(presentationMask)) {
    // es un numero
      char decimal_separator = '#';
      int tmp = 0;
      // Decimals counted in the mask override dSize, and the web mask then uses '0' (digits
      // required) instead of '#'. For example, two decimal places in the mask give dSize 2 and two
      // '0's at the end of the web mask.
      if (presentationMask.length() > 0 && (tmp = decimal(presentationMask)) > 0) {
        this.dSize = tmp;
        decimal_separator = '0';
      }

      if (isSQLDouble(sqlType))
        webMask = (presentationMask.indexOf(a.a("")) > 0 ? a.a("") : a.a("")) +
                repeat("" + decimal_separator, this.dSize);

      if (isSQLInteger(sqlType))
        webMask = "";

      if (presentationMask.equals("")) {
        webMask = "";
        presentationMask = "";
      }

      if (presentationMask.length() == 0) {
        if (isSQLDouble(sqlType))
          presentationMask = a.a("") + repeat("", this.dSize);

        if (isSQLInteger(sqlType))
          presentationMask = "";
      }
      
      maskType=MASK_NUMBER;
      // Number-masked columns report size -1; the size adjustments below skip them because they
      // test maskType.
      this.size=-1;
    } else {
      // A web mask is derived only when none exists; setFormatMask clears webMask so that a new
      // mask gets a fresh conversion.
      if (webMask.length() == 0) {
        if (presentationMask.toUpperCase().contains("")) {
          webMask = "";
          regularExpression = "";
        } else 
          webMask = convertToJsMask(presentationMask);
      }
    }

    // Text masks that insert literal characters widen the column by their fixed characters;
    // numeric columns with such a mask instead take the length of the mask once the removed
    // characters are gone.
    if (maskType!=MASK_NUMBER &&
            !isDate() && presentationMask.length() > 0 &&
            presentationMask.indexOf(a.a("")) != -1) {
      
      this.size += maskFixedSize(presentationMask);
      if (isNumeric()) {
        String numberMask = presentationMask.replaceAll(a.a(""), "");
        numberMask = numberMask.replaceAll(a.a(""), "");
        numberMask = numberMask.replaceAll(a.a(""), "");
        this.size = numberMask.trim().length();
      }
    }

    if (isTime()) {
      if (presentationMask.length() <= 5)
        webMask = "";
      else
        webMask = "";
    }

    // Date and time columns report the length of their web mask as their size.
    if (isTime() || isDate())
      this.size = webMask.length();
  }

  /**
   * Fills the SQL type and sizes from column metadata, then derives everything through the
   * explicit overload.
   */
  public void setSQLType(int column, ResultSet rs, WFRSystem system) throws Exception {
    sqlType = rs.getMetaData().getColumnType(column);
    dSize = rs.getMetaData().getScale(column);
    // Some drivers throw on getPrecision; the error is logged and iSize keeps its previous value,
    // so the type is still derived.
    try {
      iSize = rs.getMetaData().getPrecision(column);
    } catch (Exception e) {
      logger.error(e);
    }
    size = rs.getMetaData().getColumnDisplaySize(column);
    setSQLType(sqlType, dSize, iSize, size, system);
  }
  
  public boolean isTimestamp() {
    return isSQLTimestamp(sqlType);
  }
  
  /**
   * Verifica si el tipo es Timestamp o no
   *
   * @param sqlType
   * @return
   */
  private boolean isSQLTimestamp(int sqlType) {
    return sqlType == Types.TIMESTAMP;
  }
  
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Retorna si es un numero de mascara o No,
   * si la mascara contiene caracteres fijos no es
   * de tipo numero.
   */
  private boolean isAnNumberMask(String preMask) {
    // A backslash escapes a literal character, and any literal makes the mask text rather than a
    // number mask.
    if (preMask.indexOf('\\') == -1)
      return true;
    return false;
  }

  /**
   * Retorna la cantidad de decimales
   *
   * @param frmt
   * @return
   */
  private int decimal(String frmt) {
    // Counts decimal places only when the separator occurs exactly once: the text after it, minus
    // some characters, gives the count; otherwise the result is 0.
    int result = 0;
    int st = frmt.indexOf(a.a(""));
    if (st != -1) {
      frmt = frmt.substring(frmt.indexOf(a.a("")) + 1);
      st = frmt.indexOf(a.a(""));
      if (st == -1) {
        frmt = frmt.replaceAll(a.a(""), "");
        frmt = frmt.replaceAll(a.a(""), "");
        frmt = frmt.replaceAll(a.a(""), "");
        result = frmt.length();
      }
    }
    return result;
  }

  public String getFormatMask() {
    return presentationMask;
  }

  /**
   * Clearing webMask forces setSQLType to derive a new one; the stored system is needed when the
   * type is DATE or TIMESTAMP.
   */
  public void setFormatMask(String mask) throws Exception {
    presentationMask = mask;
    webMask = "";
    setSQLType(sqlType, dSize, iSize, size, sys);
  }

  /**
   * Retorna la cantidad de decimales
   *
   * @return
   */
  public int getDecimalSize() {
    return dSize;
  }

  /**
   * retorna la cantidad de enteros
   *
   * @return
   */
  public int getIntegerSize() {
    return iSize;
  }

  /**
   * Retorna el tipo de dato de java.
   *
   * @return
   */
  public String getType() {
    return type;
  }

  public String getMaskedValue(String unMaskedData) {
    // mParse tells getMasked how to read the raw stored value before applying the display mask.
    return getMasked(unMaskedData, presentationMask, mParse);
  }
  
  public String getMaskedValue(String unMaskedData, String mask) {
    return getMasked(unMaskedData, mask, mParse);
  }
  
  public int getCode() {
    return code;
  }

  public String getUpdateValue(String value, boolean emptyToNull, boolean withQuote) {
    // The arguments swap roles here: mUpdate becomes the output mask and presentationMask the
    // parser, so a displayed value is read with its display mask and rewritten in update format.
    return getUpdateValue(value, emptyToNull, mUpdate, presentationMask, withQuote);
  }
  
  public String getUpdateValue(String value, boolean emptyToNull, String mask, String parser) {
    return getUpdateValue(value, emptyToNull, mask, parser, true);
  }

  /**
   * Produces the update-ready string for value, which is expected to be non-null because the final
   * steps call trim on the result. Dates and times are reformatted, text masks have their literals
   * stripped, and number masks are reduced to digits.
   */
  public String getUpdateValue(String value, boolean emptyToNull, String mask, String parser, boolean withQuote) {
    String out = value;

    if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
      out = getMasked(value, mask, parser);
    } else if (isTime() && sqlType == Types.TIMESTAMP) {
      // A TIMESTAMP used as time gets a fixed base date, 1 January 1980, formatted with a
      // configured pattern and cut to its first 10 characters. Values of 5 characters or fewer get
      // an extra suffix after the time.
      if(value.length() > 0){
      	// se antepone una fecha base fija a la hora
      	SimpleDateFormat sdf = new SimpleDateFormat(sys.getConfig(a.a("")));
      	Calendar cal = Calendar.getInstance();
      	cal.set(1980, 0, 1);
      	out = sdf.format(cal.getTime()).substring(0,10);
      	if(value.length() > 5)
          out += a.a("") + value;
      	else
          out += a.a("") + value + a.a("");
      }
    } else if (maskType!=MASK_NUMBER) {
      // si tiene mascara y esta es de texto.
      if (presentationMask.length() > 0 && presentationMask.indexOf(a.a("")) != -1) {
        out = extractStringMask(presentationMask, value);
      }
    } else {
      out = extractNumberMask(value);
    }

    // A blank result is replaced when emptyToNull is set. Booleans map to one of two fixed
    // outputs. Other non-numeric values are wrapped and have embedded characters replaced when
    // withQuote is true.
    if (emptyToNull && out.trim().length() == 0) {
      out = "";
    } else if (isBoolean()) {
      if (out.equals("") ||
              out.equals(""))
        out = "";
      else
        out = "";
    } else if (!isNumeric() && withQuote)
      out = a.a("") + out.replaceAll(a.a(""), a.a("")) + a.a("");

    return out;
  }

  /**
   * Extrae de un dato enmascarado
   * el numero original.
   *
   * @param text
   * @return
   */
  private String extractNumberMask(String text) {
    // Keeps digits, ',', 'E' and '-' unless the previous raw character is a backslash, so an
    // escaped digit is dropped. When the input has the marker character, the number is scaled down
    // by 100: for a LONG type "1234" becomes 12.34 and is rounded to 12.
    String out = "";
    boolean containsDec = text.indexOf(a.a("")) != -1;
    char[] chars = toCharArray(text);
    for (int k = 0; k < chars.length; k++) {
      char c = chars[k];
      char p = (k > 0) ? chars[k - 1] : ' ';
      if ((Character.isDigit(c) || c == ',' || c=='E' || c == '-') && p != '\\')
        out += c;
    }
    out = out.replaceAll(a.a(""), a.a(""));
    if (containsDec) {
      if (isDouble(varType)) {
        double tmp = Double.parseDouble(out);
        out = String.valueOf(tmp / 100);
      }
      if (isInteger(varType)) {
        double tmp = Long.parseLong(out);
        tmp = tmp / 100;
        out = String.valueOf(Math.round(Math.round(tmp)));
      }

    }
    return out;
  }

  public static WFRDataType getDataType(String dataType, WFRSystem system) {
    // Code 0 and no masks; sqlType stays OTHER until setSQLType is called.
    return new WFRDataType(0, dataType, "", "",system);
  }

  /**
   * Dates and empty masks have no JavaScript mask. The number branch matches convertNumberMask and
   * the text branch matches convertStringMask.
   */
  private String convertToJsMask(String oldMask) {
    if (isDate() || oldMask == null || oldMask.length() == 0)
      return "";

    String retVal = oldMask;
    if(maskType==MASK_NUMBER){
    	retVal = retVal.replaceAll(a.a(""), "");
    	retVal = retVal.replaceAll(a.a(""), "");
    	retVal = retVal.replaceAll(a.a(""), "");
    	retVal = retVal.replaceAll(a.a(""), "");
    	retVal = retVal.trim();
    	int last_point=retVal.lastIndexOf(a.a(""));
    	String jsMask = a.a("");
    	if (oldMask.indexOf(a.a("")) == -1)
    		jsMask = "";
    	if(last_point!=-1){
    		jsMask += a.a("");
    		jsMask += repeat("",retVal.substring(
    				last_point+1,retVal.length()).length());
    	}
    	retVal = jsMask;
     }
    else{
	    retVal = retVal.replaceAll(a.a(""), a.a(""));
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll("", "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.replaceAll("", a.a(""));
	    retVal = retVal.replaceAll(a.a(""), a.a(""));
	    retVal = retVal.replaceAll(a.a(""), a.a(""));
    	retVal = retVal.trim();
    }
    return retVal;
  }

  /**
   * Applies a fixed sequence of regex replacements; each pattern sees the output of the previous
   * ones, so reordering them changes the result.
   */
  public static String convertStringMask(String oldMask) {
		String retVal = oldMask;
		retVal = retVal.replaceAll(a.a(""), a.a(""));
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll("", "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll("", a.a(""));
		retVal = retVal.replaceAll(a.a(""), a.a(""));
		retVal = retVal.replaceAll(a.a(""), a.a(""));
	    retVal = retVal.trim();
		return retVal;
  }

  /**
   * Builds the mask from scratch instead of editing it: a prefix chosen by whether the original
   * contains a given character, then one placeholder for each character after the last separator.
   * Two trailing characters give two placeholders.
   */
  public static String convertNumberMask(String oldMask) {
    String retVal = oldMask;
    retVal = retVal.replaceAll(a.a(""), "");
    retVal = retVal.replaceAll(a.a(""), "");
    retVal = retVal.replaceAll(a.a(""), "");
    retVal = retVal.replaceAll(a.a(""), "");
    retVal = retVal.trim();
    int last_point = retVal.lastIndexOf(a.a(""));
    String jsMask = a.a("");
    if (oldMask.indexOf(a.a("")) == -1)
      jsMask = "";
    if (last_point != -1) {
      jsMask += a.a("");
      jsMask += repeat("", retVal.substring(
          last_point + 1, retVal.length()).length());
    }
    return jsMask;
  }

  public static String convertDateMask(String oldMask) {
		// Upper-casing first means the replacements below match mask letters written in either
		// case.
		String retVal = oldMask.toUpperCase();
		retVal = retVal.trim();
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll("", "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll("", "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll(a.a(""), "");
		retVal = retVal.replaceAll("", "");
		retVal = retVal.replaceAll(a.a(""), "");
	    retVal = retVal.trim();
		return retVal;
	  }

  public String getRegularExpression() {
    return regularExpression;
  }

  public void setRegularExpression(String regularExpression) {
    this.regularExpression = regularExpression;
  }

  public String getWebMask() {
    return webMask;
  }

  /**
   * Writes a display or update string into the current row. Autoincrement placeholders are left
   * alone, empty values become SQL NULL, and the remaining branches pick the JDBC setter from
   * suffix markers, then from this type, then from the column's own metadata.
   */
  public void updateResultSet(String column, String value, ResultSet rs) throws Exception {
    Object obj=rs.getObject(column);
    if(obj instanceof Criteria.AutoincValue)
    	return;
    if (value == null || value.length() <= 0 || value.compareTo("") == 0){
      rs.updateNull(column);
      return;
    }
    // quitamos comilla a lo bestia
    if(value.charAt(0)=='\'' && value.charAt(value.length()-1)=='\'')
    	value=value.substring(1,value.length()-1);
    // Suffix-tagged values bypass the type checks: one marker means epoch milliseconds stored as a
    // date, the other a decimal literal.
    if (value.endsWith(a.a(""))) {
      long t = Long.parseLong(Functions.getIniString(value, a.a("")));
      rs.updateDate(column, new java.sql.Date(t));
    } else if (value.endsWith(a.a(""))) {
      BigDecimal bd = new BigDecimal(Functions.getIniString(value, a.a("")));
      rs.updateBigDecimal(column, bd);
    } else if (isDate()) {
      // Date strings must match the fixed pattern; a null parse result becomes WFRException with
      // the invalid-date message.
      java.util.Date d = Functions.toDate(value, a.a(""));
      if (d == null)
        throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);

      rs.updateDate(column, new java.sql.Date(d.getTime()));
    } else if (isTime() && sqlType == Types.TIMESTAMP) {
      // Values longer than 5 characters are parsed with the longer time pattern; a parse failure
      // is logged with the system code and rethrown as the invalid-hour error.
      DateFormat formatter = null;
      if(value.length() > 5)
      	formatter = new SimpleDateFormat("");
      else
      	formatter = new SimpleDateFormat("");
      java.util.Date currentTime = null;
      try{
      	currentTime = formatter.parse(value);
      }catch(ParseException pe){
      	logger.error("",sys.getCode(),pe);
      	throw new WFRException(ExceptionMessage.ERROR_INVALID_HOUR_FORMAT, value);
      }
      rs.updateTimestamp(column, new java.sql.Timestamp(currentTime.getTime()));
    } else if (isSQLInteger(sqlType)) {
      // Fractions are truncated by longValue, so "12.7" is stored as 12.
      BigDecimal bd = toNumber(value, '.');
      rs.updateLong(column, bd.longValue());
    } else if (isSQLDouble(sqlType)) {
      BigDecimal bd = toNumber(value, '.');
      rs.updateBigDecimal(column, bd);
    } else if(WFRData.isBinary(rs, column))
    	rs.updateBytes(column, value.getBytes());
    else if(WFRData.isBoolean(rs, column))
    	rs.updateBoolean(column,value.contentEquals("") ||
    			value.contentEquals("") ||
    			value.contentEquals(a.a("")));
    else
      rs.updateString(column, value);
  }

  /**
	 * Actualiza el result data segun el tipo de objeto que recibe.
	 * @param column
	 * @param value
	 * @param currentRs
	 * @throws Exception
	 */
	public void updateObjectResultSet(String column, Object value, ResultSet currentRs) throws Exception {
	    // Object counterpart of updateResultSet. The value is unwrapped through Data.getObject,
	    // and the setter is then chosen by its runtime class.
	    Object obj=currentRs.getObject(column);
	    if(obj instanceof Criteria.AutoincValue)
	    	return;
	    value=Data.getObject(value);
	    if (value == null) {
				currentRs.updateNull(column);
			}else if (value instanceof String) {
				if (((String) value).length() <= 0  || ((String) value).equals(""))
					currentRs.updateNull(column);
				else				
			   currentRs.updateString(column, (String) value);
			} else if (value instanceof BigDecimal) {
				currentRs.updateBigDecimal(column, (BigDecimal) value);
			} else if (value instanceof Double) {
				currentRs.updateDouble(column, ((Double) value).doubleValue());
			} else if (value instanceof Long) {
				currentRs.updateLong(column, ((Long) value).longValue());
			} else if (value instanceof Time) {
				currentRs.updateTime(column, (Time) value);
			} else if (value instanceof Timestamp) {
				currentRs.updateTimestamp(column, (Timestamp) value);
			} else if (value instanceof Date) {
				currentRs.updateDate(column, (Date) value);
			} else if (value instanceof java.util.Date) {
				currentRs.updateDate(column, new Date(
						((java.util.Date) value).getTime()));
			} else if (value instanceof Boolean) {
				currentRs.updateBoolean(column, ((Boolean) value).booleanValue());
			} else{
				currentRs.updateObject(column, value);
			}
	}
  
  public int getSize() {
    return size;
  }

  public int getMaskType() {
		return maskType;
	}
  
  /**
   * Formats a raw value for display; mask must not be null. A null or empty value, or an empty
   * mask, returns the value unchanged, except that null becomes "" and dates get their final
   * cleanup.
   */
  public String getMasked(String value, String mask, String parser) {
    String result = value;
    if (value != null && value.length() > 0 && mask.length() > 0) {
    	int iVar=varType;
      if (isNumeric()) {
      	// es un numero                		
      	mask = mask.replace('%', ' ').trim();				
				// A mask with escaped literals formats through the long path, because isDouble
				// rejects the STRING code.
				if(!isAnNumberMask(mask)) //no es un numero
					iVar = Variant.STRING;
				DecimalFormat currentNF = (DecimalFormat) DecimalFormat
						.getNumberInstance(new Locale(a.a(""), a.a("")));
				currentNF.applyPattern(mask);
				if (isDouble(iVar)) {
					BigDecimal nBD = getVariant(value, parser).getAsBigDecimal();
					result = currentNF.format(nBD);
				} else {
					long nL = getVariant(value, parser).getAsLong();
					result = currentNF.format(nL);
				}
      } else {
      	// es texto
      	for(int i=0;i<mask.length() && i<value.length();i++){
      		if(mask.charAt(i)=='U')
      			value=value.substring(0,i).concat(value.substring(i,i+1).toUpperCase()).
				concat(value.substring(i+1));
      		if(mask.charAt(i)=='l')
      			value=value.substring(0,i).concat(value.substring(i,i+1).toLowerCase()).
    				concat(value.substring(i+1));    				
      	}
				// For these two mask shapes, the part of the mask before the split marker formats
				// the matching prefix of the value. The rest of the value is appended upper- or
				// lower-cased.
				if (mask.matches(a.a("")) ||
									mask.matches(a.a("")) ) {
					String values[]=null;
					int ini_find=0;            
					String schar="";
					if (mask.matches(a.a(""))){
						if(!mask.equals(a.a(""))){
							values = mask.split(a.a(""));
							ini_find = values[0].length();
							schar=value.substring(ini_find).toUpperCase();
						}else
							result=value.toUpperCase();
					}            
					if (mask.matches(a.a(""))){
						if(!mask.equals(a.a(""))){
							values = mask.split(a.a(""));
							ini_find = values[0].length();
							schar=value.substring(ini_find).toLowerCase();
						}else
							result=value.toLowerCase();
					}            
					if(ini_find>0){
						String nval=value.substring(0,ini_find);
						values[0]=convertStringMask(values[0]);
						values[0]=values[0].replaceAll(a.a(""), "");
						values[0]=values[0].replaceAll(a.a(""), "");
						values[0]=values[0].replaceAll(a.a(""), "");
						values[0]=values[0].replaceAll("", "");
						values[0]=values[0].replaceAll("", "");
						values[0]=values[0].replaceAll(a.a(""), "");
						values[0]=values[0].replaceAll(a.a(""), "");
						VariantFormatStr moneyFormat = new VariantFormatStr(
						values[0],iVar,
						new Locale(a.a(""), a.a("")));
						result= moneyFormat.format(getVariant(nval,parser));
						result=result.concat(schar);
					}
				} else {
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					// TIMESTAMP masks are replaced according to their length after stripping.
					// Lengths 11, 14 and 17, and anything of 9 or fewer, keep the stripped mask.
					if (iVar == Variant.TIMESTAMP) {
						mask = mask.replaceAll(a.a(""), "");
						mask = mask.replaceAll(a.a(""), "");
						mask = mask.replaceAll(a.a(""), "");
						if (mask.length() > 18)
							mask = "";
						if (mask.length() > 15 && mask.length() < 17)
							mask = "";
						if (mask.length() > 12 && mask.length() < 14)
							mask = a.a("");
						if (mask.length() > 9 && mask.length() < 11)
							mask = "";
					} 
					
					boolean isText=false;
					// Masks starting with the checked two-letter prefix mark free text, and the
					// value is returned unformatted.
					if(mask.length()>=2)
						if(mask.substring(0,2).toUpperCase().equals("")) {
							result=value;
							isText=true;
						}
					if(!isText){
						VariantFormatStr moneyFormat = new VariantFormatStr(
							mask,iVar,
							new Locale(a.a(""), a.a("")));
						result =  moneyFormat.format(getVariant(value, parser));	
					}
				}
			}
		}
		if(result==null)
			result="";
		// Date output has some characters removed and is trimmed after formatting.
		if(isDate()){
			result=result.replace(a.a(""),"");
			result=result.replace(a.a(""),"");
			result=result.replace(a.a(""),"");
			result=result.trim();
		}
    return result;
  }

  /**
   * Converts an unmasked string to the typed object stored for this column. Numbers go through
   * toNumber, CHAR is padded and dates are parsed with the given parser.
   */
  private Object getObject(String value, String parser) throws Exception {
    Object obj = null;
    if (!isDate() && (!isTime() || sqlType == Types.VARCHAR)) {
      if (isDouble(varType)) {
        obj = toNumber(value, '.');
      } else if (isInteger(varType)) {
        obj = toNumber(value, '.').longValue();
      } else
      	if (sqlType==Types.CHAR) {
					String cValue=value.toString();
					int rest = iSize - value.length();
					while (rest-- > 0) {
						cValue = cValue.concat(a.a(""));
					}
					obj =  cValue;
				} else
					obj = value;
    } else {
      // A null result from Functions.toDate becomes WFRException. TIMESTAMP and TIME are then
      // narrowed to their SQL classes, while DATE stays a java.util.Date.
      obj = Functions.toDate(value, parser);
      if (obj == null)
        throw new WFRException(ExceptionMessage.ERROR_VALUE_MUST_BE_DATE, value);

      if (sqlType == Types.TIMESTAMP)
        obj = new Timestamp(((java.util.Date) obj).getTime());
      if (sqlType == Types.TIME)
        obj = new Time(((java.util.Date) obj).getTime());
    }
    return obj;
  }

  public Object getMaskedObject(String value, String parser) throws Exception {
    Object obj = null;
    // Null or empty input yields null without parsing.
    if (value != null && value.length() > 0)
      obj = getObject(value, parser);
    return obj;
  }

  /**
   * Reverses a mask by parsing text with VariantFormatStr, treating the value as text when a
   * numeric mask has literals. A Variant result is unwrapped to a plain object.
   */
  public Object extractMask(String mask, String text) throws Exception {
    Object obj = null;
    if (text != null && text.length() > 0 && mask.length() > 0) {
      int iVar = varType;
      if (isNumeric() && !isAnNumberMask(mask))
        iVar = Variant.STRING;
      obj = new VariantFormatStr(mask, iVar, new Locale(a.a(""), a.a(""))).parse(text);
    }
    if (obj instanceof Variant)
      return ((Variant) obj).getAsObject();
    return obj;
  }

  private Variant getVariant(String value, String parser) {
    Variant v = new Variant();

    if (isDate() || isTime()) {
      java.util.Date dt = Functions.toDate(value, parser);
      // More than 10 characters means the value has a time part beyond the date, so it is stored
      // as a timestamp rather than a date.
      if (value.length() > 10)
        v.setTimestamp(dt.getTime());
      else
        v.setDate(dt.getTime());
    } else if (isDouble(varType)) {
      BigDecimal nBD = toNumber(value, '.');
      v.setBigDecimal(nBD);
    } else if (isInteger(varType)) {
      BigDecimal nBD = toNumber(value, '.');
      v.setLong(nBD.longValue());
    } else
      v.setString(value);
    return v;
  }

  /**
   * Keeps only digits, the given separator, 'E' and '-', so "$1,234.50" with '.' becomes
   * "1234.50". The separator is then mapped to '.' so BigDecimal can parse it.
   */
  private BigDecimal toNumber(String num, char dec_separator) {
    String val = "";
    for (int i = 0; i < num.length(); i++) {
      char c = num.charAt(i);
      if (Character.isDigit(c) ||
              c == dec_separator ||
              c=='E' ||
              c == '-')
        val += c;
    }
    val = val.replace(dec_separator,'.');
    
    if(val.trim().length() == 0)
    	val = "";
    
    return new BigDecimal(val);
  }

  /**
   * Builds the set of literal characters to remove from text: unescaped non-placeholders, plus
   * placeholders escaped with a backslash. The backslashes themselves are never included.
   */
  public String extractStringMask(String mask, String text) {
    String patterns = "";
    for (int i = 0; i < mask.length(); i++) {
      char c = mask.charAt(i);
      if (STRING_MASK_CHARS.indexOf(c) != -1) {
        if (i > 0 && mask.charAt(i - 1) == '\\')
          patterns += c;
      } else if (c != '\\')
        patterns += c;
    }
    return Functions.removeChars(text, patterns);
  }

  /**
   * Counts characters by the same rule as extractStringMask, after two patterns are removed; two
   * literals plus one escaped placeholder give 3.
   */
  private int maskFixedSize(String fmt) {
    int result = 0;
    fmt = fmt.replaceAll(a.a(""), "");
    fmt = fmt.replaceAll(a.a(""), "");
    for (int i = 0; i < fmt.length(); i++) {
      char c = fmt.charAt(i);
      if (STRING_MASK_CHARS.indexOf(c) != -1) {
        if (i > 0 && fmt.charAt(i - 1) == '\\')
          result++;
      } else if (c != '\\')
        result++;

    }
    return result;
  }

  public WFRDataType cloneObj() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares sys with the original.
    return (WFRDataType) clone();
  }

  private static String repeat(String c, int size) {
    // Zero or negative size returns the initial empty value.
    String out = "";
    for (int i = 1; i <= size; i++)
      out += c;
    return out;
  }

  private char[] toCharArray(String s) {
    char[] out = new char[s.length()];
    int i = 0;
    while (i < s.length()) {
      out[i] = s.charAt(i);
      i++;
    }
    return out;
  }

  private static Logger logger =Logger.getLogger(WFRDataType.class);
  /**
   * Splits a mask that combines display and regex parts at the marker. The first piece becomes the
   * mask unless it is empty or starts with the regex marker. The second is appended only in the
   * two accepted cases, and the last piece starting with the regex marker becomes
   * regularExpression.
   */
  public void verifyExpRegMask(){

		if((presentationMask.contains(a.a("")) && presentationMask.endsWith(a.a("")))){
			String values[] = null;
			values = presentationMask.split(a.a(""));
			int i=0;
			presentationMask ="";
			for(i=0;i<values.length;i++){
				if(i==0 && !values[i].equals("") &&
						!values[i].startsWith(a.a("")))
					presentationMask=values[i];
				if(i==1 && presentationMask!="" &&
						(values[i].equals("") ||
						values[i].equals(""))){
					presentationMask+=a.a("")+values[i];
				}

				if(values[i].startsWith(a.a("")))
					regularExpression=values[i];
				}
		}
	}

	/**
	 * Typed counterpart of getUpdateValue: it turns a display string into an object wrapped in
	 * Data with this column's SQL type. A null or empty value gives Data holding null.
	 */
	public Object getUpdateObjectValue(String value) throws Exception {
		Object oValue=null;
		if (value != null && !value.equals("")) {
			if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
				// presentationMask is passed as the parser, because the input is in display form.
				oValue=getMaskedObject(value,presentationMask);
			}else if (isBoolean()) {
				oValue = value.equals("") || value.equals("");
			} else if (isTime() && sqlType == Types.TIMESTAMP){
				if(value.length() > 0){
		        SimpleDateFormat formatter = null;
		        if(value.length() > 5)
		        	formatter = new SimpleDateFormat("");
		        else
		        	formatter = new SimpleDateFormat("");
		        // A TIMESTAMP used as time is completed with a fixed date before parsing; values
		        // longer than 5 characters use the pattern with seconds.
		        String timestamp = a.a("");
		        if(value.length() > 5)
		        	timestamp += a.a("")+value;
		        else
		        	timestamp += a.a("") + value + a.a("");
		        oValue = new Timestamp(formatter.parse(timestamp).getTime());
		        }
				}else {
				// Text masks have their literals stripped and number masks are reduced to digits
				// before getMaskedObject converts the value to its typed object.
				String presenttmp=value;
				if(maskType!=MASK_NUMBER){ 
					// No lo considera como un numero, puede ser fecha u otra cosa
					if(presentationMask.length() > 0 &&
						presentationMask.indexOf(a.a("")) != -1)
					presenttmp = extractStringMask(presentationMask, value);
				}
				else
					presenttmp = extractNumberMask(value);
				oValue=getMaskedObject(presenttmp,presentationMask);
			}
		}
		return new Data(oValue,this.getSQLType());
	}
	
}
