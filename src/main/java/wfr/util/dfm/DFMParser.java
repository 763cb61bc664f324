package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

/**
 * Classe responsï¿½vel pela anï¿½lise de um objeto DFM (Visual Delphi) e montagem de uma estrutura em memï¿½ria
 * Implementa um Interpretador
 * Uso:
 * DFMParser parser = new DFMParser();
 * parser.load(strDFM);
 * DFMObject objDfm = parser.getRoot();
 */

public class DFMParser
{
	public class DFMParserException extends Exception
	{
		private static final long serialVersionUID = 1027037629572429838L;

		public DFMParserException(String mess)
		{
			super(mess);
		}
	}

	public class DFMObject
	{
		private int level = 0;
		private String type = "";
		private DFMObject parent = null;

		protected List<DFMObject> objects;
		protected Map<String, String> properties;

		public DFMObject()
		{
			objects = new ArrayList<DFMObject>();
			properties = new HashMap<String, String>();
		}

		public int getLevel()
		{
			return level;
		}

		@Override
		public String toString()
		{
			StringBuilder sbIndentation = new StringBuilder();
			StringBuilder sbIndentation1 = new StringBuilder();

			for (int i = 0; i < level * 2; i++)
			{
				sbIndentation.append(a.a(""));
			}
			for (int i = 0; i < (level + 1) * 2; i++)
			{
				sbIndentation1.append(a.a(""));
			}

			StringBuilder sbObject = new StringBuilder();
			String propName = a.a("");
			String name;

			sbObject.append(sbIndentation).append(a.a(""));

			if ((name = properties.get(propName)) != null)
			{
				sbObject.append(name).append(a.a(""));
			}

			sbObject.append(type + "\n");

			for (Iterator<String> iterator = properties.keySet().iterator(); iterator.hasNext();)
			{
				name = iterator.next();
				String value = properties.get(name);

				sbObject.append(sbIndentation1).append(name).append(a.a("")).append(value).append("\n");
			}
			for (Iterator<DFMObject> iterator = objects.iterator(); iterator.hasNext();)
			{
				DFMObject obj = iterator.next();

				sbObject.append(obj.toString()).append("\n");
			}

			sbObject.append(sbIndentation).append(a.a(""));

			return sbObject.toString();
		}

		public DFMObject getParent()
		{
			return parent;
		}

		public String getProperty(String key)
		{
			return properties.get(key);
		}
	}

	private static final String exprEqual = "";

	private static final String exprIdentifier = "";

	private static final String exprBlankReturns = "";
	private static final String exprColon = "";
	private static final String exprHexDigits = "";
	private static final String exprDigits = "";
	private static final String exprPropertyIdentifier = "";
	private int parseIndex;
	private String source;
	private String current;
	private DFMObject root;
	private boolean endOfParse = false;

	/**
	 * Construtor default
	 * 
	 */
	public DFMParser()
	{
		parseIndex = 0;
		current = "";
		source = "";
	}

	/**
	 * Construtor
	 * Carrega o parser e executa a funï¿½ï¿½o de anï¿½lise
	 * 
	 * @param strDfmSource DFM em formato String
	 * 
	 * @throws DFMParserException
	 *             Erro de parser
	 */
	public DFMParser(String strDfmSource) throws DFMParserException
	{
		parseIndex = 0;
		current = "";
		source = "";
		load(strDfmSource);
	}

	/**
	 * Carrega o parser com o DFM em formato String e executa a funï¿½ï¿½o de anï¿½lise
	 * 
	 * @param strSource DFM em formato String
	 * 
	 * @throws DFMParserException
	 *             Erro de parser
	 */
	public void load(String strSource) throws DFMParserException
	{
		source = strSource;
		parse();
	}

	/**
	 * Devolve o objeto raiz
	 * 
	 * @return DFMObject objeto raiz da estrutura de dfm parseado
	 */
	public DFMObject getRoot()
	{
		return root;
	}

	/**
	 * Obtï¿½m o caracter da seguinte num DFM 
	 * Se o caracter for escapado, escape-o
	 * @return 		String	Uma String contendo o caracter lido.
	 */
	private String getEscapedChar()
	{
		getNext();
		String strChar = getToken(exprDigits);
		char ch = (char) Integer.parseInt(strChar);
		return String.valueOf(ch);
	}

	private void parseObject(DFMObject object) throws DFMParserException
	{
		String token = null;
		String id = getToken(exprIdentifier);
		String equal = getToken(exprEqual);

		if (equal.equals(exprColon))
		{
			object.properties.put(a.a(""), id);
			object.type = getToken(exprPropertyIdentifier);
		}
		else
		{
			object.type = id;
		}

		String key = null;

		do
		{
			token = getToken(exprIdentifier);

			if (token.equals(a.a("")))
			{
				DFMObject obj = new DFMObject();
				obj.parent = object;
				obj.level = object.level + 1;
				object.objects.add(obj);
				parseObject(obj);
			}
			else if (token.equals(a.a("")))
			{
				break;
			}
			else
			{
				equal = getToken(exprEqual);

				if (!equal.equals(exprEqual)) {
					throw new DFMParserException(a.a("") + String.valueOf(parseIndex));
				}

				key = token;

				String value = getValue();

				object.properties.put(key, value);
			}
		}
		while (!endOfParse);
	}

	/**
	 * Execução do parse do DFM
	 * 
	 * @param none
	 * @return void
	 */
	private void parse() throws DFMParserException
	{
		endOfParse = false;
		root = new DFMObject();
		parseIndex = 0; // indice inicio da leitura
		current = source.substring(parseIndex, parseIndex + 1);
		getBlanks();

		String token = getToken(exprIdentifier);

		if (!token.equals(a.a("")))
			throw new DFMParserException(a.a("") + token);

		parseObject(root);
	}

	/**
	 * Obtém a próxima token, de acordo com a expressão informada
	 * 
	 * @param strPattern Expressão Regular
	 * @return String token obtida
	 */
	private String getToken(String strPattern)
	{
		getBlanks();
		StringBuilder sbToken = new StringBuilder();
		String toToken = current;

		while (toToken.matches(strPattern) && !endOfParse)
		{
			sbToken.append(current);
			getNext();
			toToken = current;
		}

		return sbToken.toString();
	}

	/**
	 * Obtém o valor informado, podendo ser Inteiro, Decimal, Hexadecimal ou String
	 * 
	 * @param none
	 * @return String valor obtido
	 */
	private String getValue()
	{
		String value = null;
		getBlanks();
		if (current.matches(a.a("")))
		{
			value = getToken(exprIdentifier);
		}
		else if (current.matches(a.a("")))
		{
			value = getToken(exprDigits);
		}
		else if (current.matches(a.a("")))
		{
			value = getString(false);
		}
		else if (current.equals(""))
		{
			getNext();
			value = getToken(exprDigits);
			getNext();
		}
		else if (current.equals(a.a("")))
		{
			getNext();
			getBlanks();
			if (current.equals(a.a("")))
			{
				value = getString(true);
			}
			else
			{
				value = getIntegers();
			}
			getNext();
		}
		else if (current.equals(a.a("")))
		{
			getNext();
			value = "";
			while (!endOfParse && !current.equals(a.a("")))
			{
				getBlanks();
				value += getToken(exprHexDigits);
			}
			getNext();
		}

		return value;
	}

	/**
	 * Obtém uma String representativa um valor no DFM
	 * @param 	booCat		Se concatena os caracteres de controle
	 * @return 	String		Uma String contendo o valor Binário.
	 */
	private String getString(boolean booCat)
	{
		StringBuilder sbString = new StringBuilder();

		boolean booFirst = false;
		// Percorre os items da String
		while (current.matches(a.a("")))
		{
			if (booCat && booFirst)
			{
				sbString.append(a.a(""));
			}

			booFirst = true;
			// Trecho delimitado
			if (current.equals(a.a("")))
			{
				sbString.append(getQuotedString());
			}
			else if (current.equals(""))
			{
				// Caracter escapado
				sbString.append(getEscapedChar());
			}
			getBlanks();
			if (current.equals(a.a("")))
			{
				booFirst = false;
				getNext();
				getBlanks();
			}
		}
		return sbString.toString();
	}

	/**
	 * Obtï¿½m uma String representativa de um valor decimal
	 * @param 	none
	 * @return 	String		Uma String contendo os inteiros lidos.
	 */
	private String getIntegers()
	{
		StringBuilder sbDigits = new StringBuilder();
		boolean booFirst = true;

		while (current.matches(a.a("")))
		{
			if (booFirst)
			{
				booFirst = false;
			}
			else
			{
				sbDigits.append(a.a(""));
			}
			sbDigits.append(getToken(exprDigits));
			getBlanks();
		}
		return sbDigits.toString();
	}

	/**
	 * Remove os brancos
	 * 
	 * @param none
	 * @return void
	 */
	private void getBlanks()
	{
		String ch = current;

		while (ch.matches(exprBlankReturns) && !endOfParse)
		{
			getNext();
			ch = current;
		}
	}

	/**
	 * Obtém o próximo caracter
	 * 
	 * @param none
	 * @return void
	 */
	private void getNext()
	{
		parseIndex++;

		if (parseIndex < source.length())
		{
			current = source.substring(parseIndex, parseIndex + 1);
		}
		else
		{
			endOfParse = true;
		}
	}

	/**
	 * Lï¿½ uma String que deve estar entre delimitadores
	 * @param 	none
	 * @return 	String	Uma String contendo o valor Binï¿½rio.
	 */
	private String getQuotedString()
	{
		StringBuilder sb = new StringBuilder();
		getNext();

		while (!endOfParse && !current.equals(a.a("")))
		{
			sb.append(current);
			getNext();
		}
		getNext();
		return sb.toString();
	}

	/**
	 * @return
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return root.toString();
	}

}
