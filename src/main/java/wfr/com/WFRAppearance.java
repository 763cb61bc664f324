package wfr.com;

import java.util.List;

import unnamed.a;

import wfr.util.Functions;

/**
 * Classe utilitária para obtenção das fontes e cores utilizadas pelo Webrun.
 */
public class WFRAppearance{
	 public static class WFRFont{
		 /**
		  * Nome da fonte.
		  */
		 public String FONT = "";
		 /**
		  * Cor da fonte (dada via hexa).
		  */
		 public String COLOR = "";
		 /**
		  * Pontos da altura (tamanho) da fonte.
		  */
		 public String SIZE = "";
		 /**
		  * Propriedade em negrito.
		  */
		 public boolean BOLD = false;
		 /**
		  * Propriedade em italico.
		  */
		 public boolean ITALIC = false;
		 /**
		  * Propriedade sublinhada.
		  */
		 public boolean UNDERLINE = false;
		 /**
		  * Propriedade strike out.
		  */
		 public boolean STRIKEOUT = false;
		 
		 
		 /**
		  * Cria um objeto com os atributos da fonte.
		  * @param fontSpec
		  */
		 public WFRFont(String fontSpec){
			List<String> st = Functions.stringToList(fontSpec, a.a(""));
			 if(st.size() > 2){
				 this.FONT = st.get(0);
				 if(st.get(1).length() > 0){
					 this.SIZE = st.get(1) + a.a("");
				 }
				 String style = st.get(2);
				 this.BOLD = style.charAt(0) == '1';
				 this.ITALIC = style.charAt(1) == '1';
				 this.UNDERLINE = style.charAt(2) == '1';
				 this.STRIKEOUT = style.charAt(3) == '1';
				 this.COLOR = getColor(st.get(3));
			 }
		 }
	 }
	 /**
	  * Obtém um objeto com todos os atributos da fonte, a partir de uma String de caracterização da fonte.
	  * @param str
	  * @return WFRFont
	  */
	 public static WFRAppearance.WFRFont getFont(String str){
		 return new WFRFont(str);
	 }
	 /**
	  * Método interno que realiza a conversão do número referente ao valor da cor em hexadecimal.
	  * @param i
	  * @return String contendo a cor em hexadecimal.
	  */
	 private static String tColorToHex(int i){
		 
		 if(i == -1) return a.a("");
		 if(i < 0) return "";
		 return fix(Integer.toHexString(getRValue(i))) + fix(Integer.toHexString(getGValue(i))) + fix(Integer.toHexString(getBValue(i)));
	 }
	 
	 /**
	  * Converte uma cor expressa de forma literal para uma cor em hexa.
	  * @param s
	  * @return String com a cor em hexadecimal.
	  */
	 private static String convertDelphiColor(String s){
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a("")) || s.equals(a.a(""))) return a.a("");
		 if(s.equals(a.a(""))) return a.a("");
		 
		 return "";
	 }
	 
	 /**
	  * Obtém o valor em hexadecimal de uma cor passada, em formato hexa, como base 10 ou literal.
	  * @param s
	  * @return String com a cor em hexadecimal.
	  */
	 public static String getColor(String s){
		 boolean isNumber = true;
		 try{
			 Integer.parseInt(s);
		 }catch(Exception e){
			 isNumber = false;
		 }
		 String result = "";
		 if(isNumber){
			result = WFRAppearance.tColorToHex(Integer.parseInt(s));
		 }else if(s.startsWith("")){
			 String aux =  s.substring(3);
			 result = aux.substring(4, aux.length());
			 result += aux.substring(2, 4);
			 result += aux.substring(0, 2);
		 }else{
			 result = WFRAppearance.convertDelphiColor(s);
		 }
		 if(result.length() > 0){
			if(!result.equals(a.a(""))){
				result = "" + result;
			}
		 }
		 return result; 
	 } 
	 
 private static String fix(String s){
	 if(s.length() < 2) return "" + s.toUpperCase();
	 return s.toUpperCase();
 }
 private static int getBValue(int i){
	return (0xFF & (i >> 16));
 }

 private static int getRValue(int i){
	 return (0xFF & (byte)i);
 }

 private static int getGValue(int i){
	return (0xFF & ((byte)(i >> 8)));
 }
}
