package wfr.database.importfile;

public class Campo {
                private int inicio;
                public int getInicio() {
                                return this.inicio;
                }
                private String name;
                /**
                 * Gets the name
                 * 
                 * @return the name
                 */
                public String getName() {
                                return this.name;
                }
                /**
                 * Extrai o valor da coluna
                 * 
                 * @param line
                 *                Linha com o registro;
                 * 
                 * @return Coluna selecionada;
                 */
                public String extractValue(String line) {
                                String result = "";
                                int inicioLocal = this.inicio;
                                int fimLocal = this.fim;
                                // Ajusta o inicio para posicao valida (evita erro em substring)
                                if (inicioLocal < 0) {
                                                inicioLocal = 0;
                                }
                                // Ajusta o fim para posicao valida (evita erro em substring)
                                if (line != null && fimLocal > line.length()) {
                                                fimLocal = line.length();
                                }
                                // Extrai o valor da coluna
                                if ((line != null) && (!line.equals(""))
                                                                && (fimLocal > inicioLocal)) {
                                                result = line.substring(inicioLocal, fimLocal);
                                }
                                result = result.trim();
                                return result;
                }
                private int fim;
                private String mascara;
                private String tipo;
                public String getTipo() {
                                return this.tipo;
                }
                /**
                 * Sets the fim
                 * 
                 * @param fim
                 *                the fim to set
                 */
                public void setFim(int fim) {
                                this.fim = fim;
                }
                /**
                 * Gets the fim
                 * 
                 * @return the fim
                 */
                public int getFim() {
                                return this.fim;
                }
                /**
                 * Gets the mascara
                 * 
                 * @return the mascara
                 */
                public String getMascara() {
                                return this.mascara;
                }
                /**
                 * Sets the inicio
                 * 
                 * @param inicio
                 *                the inicio to set
                 */
                public void setInicio(int inicio) {
                                this.inicio = inicio;
                }
                /**
                 * Sets the mascara
                 * 
                 * @param mascara
                 *                the mascara to set
                 */
                public void setMascara(String mascara) {
                                this.mascara = mascara;
                }
                public Campo(String name, int inicio, int fim, String tipo) {
                                super();
                                this.name = name;
                                this.setInicio(inicio);
                                this.setFim(fim);
                                this.tipo = tipo;
                }
                public void setTipo(String tipo) {
                                this.tipo = tipo;
                }
}
