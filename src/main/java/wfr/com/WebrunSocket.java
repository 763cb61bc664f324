package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import unnamed.a;

public class WebrunSocket {

	private Socket socket;

	/** Reads the socket for readChar and readLine alike, so what one reads ahead the other still gets */
	private BufferedReader reader;

	/**
	 * Verifica se o socket está aberto
	 * @throws Exception
	 */
	private void validateSocket() throws Exception{
		if(this.socket == null)
			throw new Exception(a.a(""));
	}

	public WebrunSocket(String host, int port) throws UnknownHostException, IOException {
		this.socket = new Socket(host, port);
	}

	/**
	 * Escreve as informações no socket
	 * @param text
	 * @throws Exception
	 */
	public void write(char[] text) throws Exception{
		this.write(new String(text));
	}
	
	/**
	 * Escreve as informações no socket
	 * @param text
	 * @throws Exception
	 */
	public void write(String text) throws Exception{
		this.validateSocket();
		PrintWriter writer = new PrintWriter(this.socket.getOutputStream());
		writer.write(text);
		writer.flush();
	}

	/**
	 * Retorna o socket
	 * @return
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * Fecha o socket
	 * @throws Exception
	 */
	public void close() throws Exception{
		this.validateSocket();
		this.socket.close();
	}

	/**
	 * Lê o próximo caractere disponível
	 * @return o caractere disponível caso exista, null caso contrário
	 * @throws Exception
	 */
	public Character readChar() throws Exception{
		this.validateSocket();
		char[] cbuf = new char[1];
		int read = this.reader().read(cbuf);
		return read == -1 ? null : cbuf[0];
	}

	/**
	 * Lê todos os dados disponíveis até a finalização da linha
	 * @return uma string contendo a lista de caracteres disponíveis no buffer até a finalização da linha, null caso nada esteja disponível
	 * @throws Exception
	 */
	public String readLine() throws Exception{
		this.validateSocket();
		return this.reader().readLine();
	}

	private BufferedReader reader() throws IOException {
		if (this.reader == null)
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		return this.reader;
	}

}
