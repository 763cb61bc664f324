/*
 * Checks a 25-character serial key against a customer name and a system code, and extracts an
 * expiry date from it. setNomeEntidade and setCodigoSistema must be called before setChaveSerial.
 * The first computes the customer abbreviation from a digest of the upper-cased name, and the
 * second supplies the code that is padded to three characters. setChaveSerial decodes the key with
 * ascToAlpha, splits it into date, system, customer and check fields, and verifies the check
 * digits against the values set earlier. It then sets the Calendar returned by getDataValidade.
 * Every failed key check throws WFRSystemExpired.
 */
package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {

	/**
	 * The widths 4+3+15+2 add to 24, one less than TAM_CHAVE_SERIAL, because the first key
	 * character holds the decoding shift.
	 */
	private final int TAM_DATA_VALIDADE = 4;

	private Calendar fDataValidade;

	private String fEntidadeAbreviada;

	private final String ALPHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private final int TAM_ABREV_ENTIDADE = 15;

	private final int TAM_CHAVE_SERIAL = 25;

	private String fCodigoSistema;

	@SuppressWarnings("unused")
	private final int TAM_RANDOMICO = 1;

	private static Logger logger = Logger.getLogger(WFRSerial.class);

	private final int TAM_CODIGO_SISTEMA = 3;

	private final int TAM_NUM_CHECK = 2;

	private String fNomeEntidade;

	public void setNomeEntidade(String nome) throws Exception {
		if ((nome == null) || (nome.length() == 0)) {
			throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
		} else {
			fNomeEntidade = nome.toUpperCase();
			fEntidadeAbreviada = codificaNomeEntidade();
		}
	}

	private String stringOfChar(char ch, int length) {
		String ret = "";
		for (int i = 1; i <= length; i++) {
			ret += ch;
		}
		return ret;
	}

	private String iif(boolean condition, String strTrue, String strFalse) {
		if (condition) {
			return strTrue;
		} else {
			return strFalse;
		}
	}

	/**
	 * Each character is formatted by its code point as three digits, e.g. 'A' is 65 → "065". The
	 * last digit goes to vet1 and the middle digit to vet2, and one check digit is computed from
	 * each string.
	 */
	private String calcNumChk(String str) {
		String vet1 = "";
		String vet2 = "";
		for (int i = 0; i < str.length(); i++) {
			String temp = formatNum(str.charAt(i), 3);
			vet1 += temp.charAt(2);
			vet2 += temp.charAt(1);
		}
		return calcdig(vet1) + calcdig(vet2);
	}

	private String codificaNomeEntidade() {
		return MD5AsString(fNomeEntidade).substring(0, 15);
	}

	private int iif(boolean condition, int nTrue, int nFalse) {
		if (condition) {
			return nTrue;
		} else {
			return nFalse;
		}
	}

	private int indexOfString(String m, String[] n, boolean q) {
		int ret = -1;
		for (int i = 0; i < n.length; i++) {
			// q selects an exact comparison; otherwise case is ignored. The first matching index
			// is returned, or -1.
			if ((q && m.compareTo(n[i]) == 0) || (!q && m.equalsIgnoreCase(n[i]))) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public WFRSerial() {

	}

	/**
	 * Digits are weighted 2, 3, … 9 from the right, then the weights repeat from 2. For "12": 2·2
	 * + 1·3 = 7, and 7 % 11 = 7 gives "4". A remainder of 0 or 1 gives an empty string; otherwise
	 * the result is one digit from 1 to 9.
	 */
	private String calcdig(String nro) {
		int ret = 0;
		for (int i = nro.length() - 1; i >= 0; i--) {
			ret += (2 + (nro.length() - (i + 1)) % 8) * Integer.parseInt(nro.charAt(i) + "");
		}
		return iif(ret % 11 <= 1, "", String.valueOf(11 - (ret % 11)));
	}

	private String ascToAlpha(String entrada, char tipo) {
		int n1;
		int n2;
		String ret = "";
		if (tipo == 'E') {
			// Encoding picks a random shift from 0 to 34 and writes it as the first character.
			// Decoding reads the shift from that character and removes it; both add one below.
			n1 = (int) (Math.random() * (ALPHA_CHARS.length() - 1));
			n2 = 1;
		} else {
			n1 = ALPHA_CHARS.indexOf(entrada.charAt(0));
			n2 = -1;
			entrada = deleteCharAt(0, entrada);
		}
		n1++;
		for (int i = 0; i < entrada.length(); i++) {
			// Odd 1-based positions move by position plus shift, even ones by position minus
			// shift, and decoding subtracts. E.g. with prefix 'A' the shift becomes 1, so 'B' at
			// position 1 gives index -1.
			int x = ALPHA_CHARS.indexOf(entrada.charAt(i)) + n2 * (iif(odd(i + 1), (i + 1 + n1), (i + 1 - n1)));
			// wrap the shifted index back into the alphabet range
			do {
				if (x > (ALPHA_CHARS.length() - 1)) {
					x = x % ALPHA_CHARS.length();
				}
				// Java's % keeps the sign, so -1 becomes 36 + (-1) = 35, giving '9'. -36 becomes
				// 36, which the next pass of the loop reduces to 0.
				if (x < 0) {
					x = ALPHA_CHARS.length() + (x % ALPHA_CHARS.length());
				}
			} while ((x > (ALPHA_CHARS.length() - 1)) || (x < 0));
			x = x + 1;
			ret += ALPHA_CHARS.charAt(x - 1);
		}
		if (tipo == 'E') {
			ret = ALPHA_CHARS.charAt(n1 - 1) + ret;
		}
		return ret;
	}

	public void setCodigoSistema(String codigoSistema) {
		this.fCodigoSistema = codigoSistema;
	}

	public Calendar getDataValidade() {
		return fDataValidade;
	}

	private boolean odd(int num) {
		return ((num % 2) != 0);
	}

	private String MD5AsString(String original) {
		String ret = "";
		try {
			MessageDigest qs;
			(qs = MessageDigest.getInstance(a.a(""))).update(original.getBytes(Settings.CHARSET));
			byte[] digest = qs.digest();
			int[] qq = convertBytes(digest);
			// Each digest byte is taken as 0–255 and reduced mod 36, e.g. 255 → 3 → 'D'.
			// codificaNomeEntidade needs at least 15 bytes from this.
			for (int i = 0; i < qq.length; i++) {
				ret += ALPHA_CHARS.charAt(qq[i] % ALPHA_CHARS.length());
			}
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	private String translateAcentos(String input) {
		String accented = a.a("");
		String plain = a.a("");
		String ret = "";
		for (int i = 0; i < input.length(); i++) {
			int index;
			if ((index = accented.indexOf(input.charAt(i))) != -1) {
				ret += plain.charAt(index);
			} else {
				ret += input.charAt(i);
			}
		}
		return ret;
	}

	private String setCharAt(int idx, char ch, String str) {
		return str.substring(0, idx) + ch + str.substring(idx + 1);
	}

	private boolean charsInSet(String input, String chars) {
		boolean ret = true;
		for (int i = 0; i < input.length(); i++) {
			if (chars.indexOf(input.charAt(i)) == -1) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	private String formatNum(int num, int nZero) {
		String token = String.valueOf(num);
		int actualZero = token.length();
		for (int i = 1; i <= nZero - actualZero; i++) {
			token = "0" + token;
		}
		return token;
	}

	private void makeErrorIf(boolean cc, ExceptionMessage errStr) throws Exception {
		if (cc) {
			throw new WFRSystemExpired(errStr);
		}
	}

	public String getCodigoSistema() {
		return fCodigoSistema;
	}

	private int[] convertBytes(byte[] qs) {
		int[] hash = new int[qs.length];
		for (int i = 0; i < qs.length; i++) {
			hash[i] = 0xFF & qs[i];
		}
		return hash;
	}

	public String getNomeEntidade() {
		return fNomeEntidade;
	}

	public void setChaveSerial(String s) throws Exception {
		// The null check must come first, because its throw stops evaluation before s.length()
		// runs on a null key.
		makeErrorIf(((s == null) || (s.length() == 0)), ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);
		makeErrorIf((s.length() != TAM_CHAVE_SERIAL), ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		makeErrorIf((!charsInSet(s, ALPHA_CHARS)), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);
		String plainText = ascToAlpha(s, 'D');
		int nPos = 0;
		String sData = plainText.substring(nPos, nPos + TAM_DATA_VALIDADE);
		nPos += TAM_DATA_VALIDADE;
		String sSist = plainText.substring(nPos, nPos + TAM_CODIGO_SISTEMA);
		nPos += TAM_CODIGO_SISTEMA;
		String sEnti = plainText.substring(nPos, nPos + TAM_ABREV_ENTIDADE);
		nPos += TAM_ABREV_ENTIDADE;
		String sNumChk = plainText.substring(nPos, nPos + TAM_NUM_CHECK);
		// The check covers the first 22 plain characters. Each calcdig result is one digit or
		// empty, so only two single digits can equal the two-character field.
		makeErrorIf((!calcNumChk(plainText.substring(0, plainText.length() - TAM_NUM_CHECK)).equals(sNumChk)), ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		// padr pads on the right, so system code "7" must appear as "700".
		makeErrorIf((!sSist.equals(padr(fCodigoSistema, 3, '0'))), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_SYSTEM);
		makeErrorIf((!sEnti.equals(fEntidadeAbreviada)), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);
		// expiry date is stored as a hex day count since 1899-12-30
		fDataValidade = Calendar.getInstance();
		fDataValidade.set(1899, 11, 30, 0, 0, 0);
		// The four date characters are read as hex, e.g. "00FF" adds 255 days to the base day.
		fDataValidade.add(Calendar.DATE, Integer.parseInt(sData, 16));

	}

	protected String abreviaNomeEntidade() {
		String separators = a.a("");
		String[] ignoredWords = { "", a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("") };
		String abbreviation = "";
		String name = fNomeEntidade.toUpperCase();
		name = translateAcentos(name);
		// Walking backwards lets deleteCharAt drop a character without shifting the indices still
		// to be visited.
		for (int i = name.length() - 1; i >= 0; i--) {
			if (separators.indexOf(name.charAt(i)) != -1) {
				name = setCharAt(i, ' ', name);
			} else if ((name.charAt(i) != ' ') && (ALPHA_CHARS.indexOf(name.charAt(i)) == -1)) {
				name = deleteCharAt(i, name);
			}
		}
		try {
			List<String> token;
			for (int i = (token = Functions.stringToList(name, a.a(""))).size() - 1; i >= 0; i--) {
				// Ignored words match case-insensitively and are removed backwards for the same
				// index reason.
				if (indexOfString(token.get(i), ignoredWords, false) != -1) {
					token.remove(i);
				}
			}
			for (int i = 0; i < token.size(); i++) {
				// Each remaining token gets an equal share of the free characters. E.g. ALPHA,
				// BETA and GAMMA get shares 5, 5 and 6 and take 5, 4 and 5 letters, so one '0' of
				// padding follows. An empty token list yields fifteen '0's.
				int z = (TAM_ABREV_ENTIDADE - abbreviation.length()) / (token.size() - i);
				abbreviation += token.get(i).substring(0, Math.min(z, token.get(i).length()));
			}
		} catch (Exception e) {
			logger.error("", getCodigoSistema(), e);
		}
		abbreviation = padr(abbreviation, TAM_ABREV_ENTIDADE, '0');
		return abbreviation;
	}

	private String padr(String input, int nTam, char ch) {
		// nTam fill characters are appended before truncating, so longer input is cut to nTam and
		// shorter input is padded on the right.
		input = (input + stringOfChar(ch, nTam)).substring(0, nTam);
		return input;
	}

	private String deleteCharAt(int idx, String str) {
		return str.substring(0, idx) + str.substring(idx + 1);
	}
}
