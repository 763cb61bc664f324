package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

/**
 * <p>Description: Classe que representa um usuário do Webrun ou do WebrunWeb,
 * obtido a partir dos dados que vieram do login prévio e que definem suas credenciais
 * de acesso. Os dados constantes nesta classe são fundamentais para o controle de acesso
 * a nível de sistema e de formulário.
 * <br>Esta classe possui os objetos especiais DEFAULT_USER e ANONYMOUS_USER, ambos
 * pertencentes ao grupo padrão.</p>
 */

public class WFRAccessUser implements Serializable{
	
	private static final long serialVersionUID = -3881180274206593751L;
	
	/** 
	 * Código identificador do usuário.
	 */
	private int code;
	
	/** 
	 * Lista de objetos WFRAccessGroup, que representam os grupos aos quais o usuário pertence
	 */
	private ArrayList<WFRAccessGroup> group = new ArrayList<WFRAccessGroup>();
	
	/**
	 * Flag que determina se o usuário é gerente a nível de todos os sistemas (root).
	 * Caso este flag esteja igual a true não importará o que estiver no HashMap sysManager
	 * nem será avaliado as datas de expiração do login (va de bem com todos os sistemas).
	 */
	private boolean manager;
	/**
	 * Nome (descrição do usuário). 
	 */
	private String name;
	/**
	 * Login do usuário.
	 */
	private String login;
	/**
	 * Quantidade de dias de acesso ou para troca da senha (depende do loginType).
	 */
	private int days;
	/**
	 * Data base para o cálculo da expiração.
	 */
	private Date date;
	/**
	 * Armazena os sistemas onde o usuário tem permissão de gerente. A chave
	 * é o nome do sistema. Ao método setManagerOf(nomeSistema), o método isManagerOf(nomeSistema)
	 * verificará o conteúdo. Users que tenham o flag Manager setado para true entrarão em
	 * todo lugar.
	 */
	private HashMap<String, String> sysManager;
	/**
	 * Forma de controle da expiração do login do usuário.
	 */
	private char type;
	/**
	 * Verifica se possui mais de um grupo
	 */
	private boolean manyGroups;
	/**
	 * Objeto que representa um usuário com as propriedades padrões.
	 */
	public final static WFRAccessUser DEFAULT_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null);
	/**
	 * Objeto que representa um usuário anônimo.
	 */
	public final static WFRAccessUser ANONYMOUS_USER;
	/**
	 * Informa se o usuário é interno.
	 */
	private boolean internal;
	
	static{
		DEFAULT_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
		ANONYMOUS_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null);
		ANONYMOUS_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
	}
	
	public void setExpirationDays(int expDays){
		this.days = expDays==-1?30:expDays;
	}
	
	/**
	 * Obtém qual o código do usuário.
	 * @return O código do usuário - cod_user_ado.
	 */
	public int getCode(){
		return this.code;
	}
	/**
	 * Coloca o sistema na lista das entidades que possuem este usuário como Gerente/Gestor de acesso.
	 * @param systemName
	 */
	public void setManagerOf(String systemName){
		sysManager.put(systemName, "");
	}
	/**
	 * Cria um novo objeto WFRAccessUser com todos os atributos definidos.
	 * @param usrCode Código do usuário (cod_user_ado).
	 * @param usrLogin Login do usuário.
	 * @param usrName Nome do usuário.
	 * @param loginType Tipo de login do usuário (normal, expiração por tempo, expiração exigindo troca de senha)
	 * @param days Dias para acesso ou para expiração do acesso.
	 * @param usrDate Data da última data com acesso.
	 */
	public void create(
			int usrCode
			,String usrLogin
			,String usrName
			,char loginType
			,int days
			,java.sql.Date usrDate
			){
		this.login = usrLogin;
		this.name = usrName;
		this.code = usrCode;
		this.type = loginType;
		this.days = days;
		if(usrDate==null) this.date = new Date();
		else this.date = new Date(usrDate.getTime());
	}
	
	/**
	 * Verifica se o usuário está cadastrado no sistema como root-manager ou gestor.
	 * @return true se o usuário for gestor com a chave RootManager setada para true.
	 */
	public boolean isRootManager(){
		return this.manager;
	}
	/**
	 * Informa se o usuário é interno. Usar o método isRootManager para definir se
	 * este usuário será tratado com todos os poderes de gestor dos sistemas.
	 * @return true se o usuário foi registrado no sistema como interno.
	 */
	public boolean isInternal(){
		return this.internal;
	}	
	/**
	 * Informa se este usuário é um usuário INTERNO ou não.
	 * @param value
	 */
	public void setInternal(boolean value){
		this.internal = value;
	}
	/**
	 * Acrescenta um grupo a lista de grupos que o usuário pertence.
	 * @param accessGroup
	 */
	public void addGroup(WFRAccessGroup accessGroup){
		this.group.add(accessGroup);
		this.manyGroups = this.group.size() > 1;
	}
	/**
	 * Acrescenta um grupo (e substitui a lista de grupos que o usuário pertence).
	 * @param accessGroup
	 */
	public void setGroup(WFRAccessGroup accessGroup){
		this.manyGroups = false;
		this.group = new ArrayList<WFRAccessGroup>(1);
		this.group.add(accessGroup);
	}
	/**
	 * Retorna a lista de  grupos que o usuario está associado.
	 * @return retorna uma lista de objeto WFRAccessGroup
	 */
	public List<WFRAccessGroup> getGroups(){
		return this.group;
	}	
	/**
	 * Informa o login do usuário.
	 * @return String com o login.
	 */	
	public String getLogin(){
		return this.login;
	}
	/**
	 * Informa o tipo de expiração do login do usuário (s/expiração, expiração por
	 * período de acesso ou expiração de senha com obrigatoriedade de troca.
	 * @return O tipo de expiração.
	 */
	public char getLoginType(){
		return this.type;
	}
	/**
	 * Informa se o usuário pertence a mais de um grupo.
	 * @return
	 */
	public boolean moreThanOneGroup(){
		return this.manyGroups;
	}
	/**
	 * Cria um novo objeto WFRAccessUser com todas as propriedades necessárias para o controle de acesso.
	 * @param usrCode Código do usuário (cod_user_ado)
	 * @param usrLogin Login do usuário
	 * @param usrName Nome do usuário
	 * @param expirationType Tipo de expiração do login do usuário (normal, expirar, mudar senha).
	 * @param days Dias para se ter acesso
	 * @param usrDate Data da última modificação
	 */
	public WFRAccessUser(
			int usrCode
			,String usrLogin
			,String usrName
			,char expirationType
			,int days
			,java.sql.Date usrDate
	){
		this.sysManager = new HashMap<String, String>();
		this.manager = false;
		this.manyGroups = false;
		this.internal = true;
		this.create(usrCode, usrLogin, usrName, expirationType, days, usrDate);
	}

	public void setExpirationDate(java.sql.Date date){
		this.date = date==null?new Date():new Date(date.getTime());
	}
	
	public void setRootManager(boolean value){
		this.manager = value;
	}
	/**
	 * Realiza a leitura dos atributos de permissão de acesso a um sistema e form específico.
	 * Este método não possui implementação.
	 * @param dbc
	 * @throws Exception
	 */
	public void refresh(DBConnection dbc) throws Exception{
	}
	
	public void setExpirationType(char expirationType){
		this.type = expirationType;
	}
	
	public WFRAccessGroup getGroup(){
		return this.group != null && this.group.size() > 0 ? this.group.get(0):null;
	}
	
	public void checkAccess(boolean atLogin) throws WFRUserNotLogged, WFRAccessDenied, WFRMustChangePassword{
		if(!this.manager){
			if(this.type == 'E'){
				Calendar dCalendar;
				(dCalendar = Calendar.getInstance()).setTime(this.date);
				dCalendar.add(dCalendar.DAY_OF_MONTH, this.days);
				if(dCalendar.compareTo(Calendar.getInstance()) < 0){
					if(atLogin) throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
					else 		throw new WFRAccessDenied(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
				}
			}else if(this.type == 'T'){
				Calendar dCalendar;
				(dCalendar = Calendar.getInstance()).setTime(this.date);
				dCalendar.add(dCalendar.DAY_OF_MONTH, this.days);
				if(dCalendar.compareTo(Calendar.getInstance()) < 0){
					if(atLogin) throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
					else 		throw new WFRAccessDenied(ExceptionMessage.ERROR_CHANGE_PASSWORD);
				}
			}
		}
		
	}
	
	/**
	 *	Obtém o Nome (descrição) do usuário.
	 * @return
	 */
	public String getName(){
		return this.name;
	}
	/**
	 * Informa se o usuário é Gestor de determinado sistema passado como argumento.
	 * @param moduleName
	 * @return True se o usuário tiver como gerente.
	 */
	public boolean isManagerOf(String moduleName){
		return this.manager || this.sysManager.containsKey(moduleName);
	}

	public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword{
		if(!this.manager){
			if(this.type == 'T'){
				Calendar dCalendar;
				(dCalendar = Calendar.getInstance()).setTime(this.date);
				dCalendar.add(dCalendar.DAY_OF_MONTH, this.days);
				if(dCalendar.compareTo(Calendar.getInstance()) < 0){
					throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
				}
			}
		}
	}
		
	public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged{
		if(!this.manager){
			if(this.type == 'E'){
				Calendar dCalendar;
				(dCalendar = Calendar.getInstance()).setTime(this.date);
				dCalendar.add(dCalendar.DAY_OF_MONTH, this.days);
				if(dCalendar.compareTo(Calendar.getInstance()) < 0){
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
				}
			}
		}
	}
	
}
