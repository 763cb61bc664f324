/*
 * Holds one rule's data as a mutable bean: names, description, script and compiled text, parameter
 * and variable strings, a hash, a path, dates, a numeric code and destination, and a parsed XML
 * element. Each field is read and written only through its matching getter and setter, with no
 * checks, so null is accepted everywhere and values are stored exactly as given.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.Date;

import org.jdom.Element;

public class Rule implements Serializable {

	/**
	 * Starts as false rather than null, so getCompressedError returns a non-null value until a
	 * caller explicitly sets null.
	 */
	private Boolean compressedError = false;
	private Date hora, data;
	/**
	 * Stored by reference: setRoot and getRoot share the same Element object, so a change made
	 * through either side is visible through the other.
	 */
	private Element root;
	private Integer destino;
	private Long codigo;
	private String variaveis, params, script, compilada, path, rInterface,
			function, hash, nome, nomeOriginal, paramsOut, descricao;

	/**
	 * Fixed stream version id; changing it makes previously serialized Rule instances fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3137973156616407986L;

	public void setCompilada(String compilada) {

		this.compilada = compilada;

	}

	public String getHash() {

		return hash;

	}

	public void setCodigo(Long codigo) {

		this.codigo = codigo;

	}

	public Boolean getCompressedError() {

		return compressedError;

	}

	public Date getData() {

		return data;

	}

	public void setDescricao(String descricao) {

		this.descricao = descricao;

	}

	public String getParamsOut() {

		return paramsOut;

	}

	public Long getCodigo() {

		return codigo;
	}

	public void setCompressedError(Boolean compressedError) {

		this.compressedError = compressedError;
	}

	public String getPath() {

		return path;
	}

	public void setParams(String params) {

		this.params = params;
	}

	public void setRoot(Element root) {

		this.root = root;
	}

	public void setScript(String script) {

		this.script = script;
	}

	public String getParams() {
		return params;
	}

	public void setRInterface(String rInterface) {
		this.rInterface = rInterface;
	}

	public void setHora(Date hora) {
		this.hora = hora;
	}

	public Integer getDestino() {
		return destino;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getScript() {
		return script;
	}

	public void setDestino(Integer destino) {
		this.destino = destino;
	}

	public Element getRoot() {
		return root;
	}

	public String getCompilada() {

		return compilada;

	}

	public String getNome() {
		return nome;
	}

	public String getVariaveis() {

		return variaveis;

	}

	public void setData(Date data) {

		this.data = data;

	}

	public void setNomeOriginal(String nomeOriginal) {

		this.nomeOriginal = nomeOriginal;
	}

	public void setVariaveis(String variaveis) {
		this.variaveis = variaveis;
	}

	public String getRInterface() {
		return rInterface;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public Date getHora() {
		return hora;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getFunction() {
		return function;
	}

	public String getNomeOriginal() {

		return nomeOriginal;

	}

	public String getDescricao() {

		return descricao;

	}

	public void setPath(String path) {

		this.path = path;

	}

	public void setParamsOut(String paramsOut) {

		this.paramsOut = paramsOut;

	}

}
