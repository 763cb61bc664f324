package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class WFRLoader
{    
  /*sincronização de threads para criação dos componentes*/
  private static Object sync1 = new Object(), sync2 = new Object();
  /*Lista com WFRs que podem ser executados neste componente*/
  private static List<WFREFile> systemsList = null;
  /*Lista com WFRs que estão correntemente carregados*/
  private static Map<String, WFR> loadedSystems = null;
  /*Mapa de códigos para os arquivos WFRE disponíveis*/
  private static Map<String, WFREFile> wfre = null;
  /*Agendador de WFRs em execução*/
  private static WFRScheduler scheduler = null;
  /* Log por classe */
  private static Logger logger = Logger.getLogger(WFRLoader.class);
  /* Numero de colisoes ocorridas nos códigos dos sistemas */
  private static int collisions = 0;
  /*Temporizador da verificação de hot deploy*/
  private static Timer hotDeployTimer = new Timer();
  
  /** Hash da última listagem de arquivos WFRE verificada no hot deploy*/
  private static long lastHash = 0L;
  
  /*Relação de componentes existentes e suas respectivas dependências, incluindo as dependências das dependências */
  private static final Map<String, List<String>> componentDependences = new HashMap<String, List<String>>();
  
  static
   {
    try
     {
      loadedSystems = new HashMap<String, WFR>();
      createScheduler();
      WFRRuleJSSystemManager.processI18NJs();
      defineComponentDependences();
     }
    catch(Exception e)
     {
      logger.info("", "", a.a("") + e.getMessage());
     }
   }

  private static void defineComponentDependences() throws Exception
   {
    Element deps = Functions.parseXML(WFRConfig.dir() + a.a(""), null, false).getRootElement();
    List<Element> componentsXML = (List<Element>)List.class.cast(deps.getChildren(a.a(""))); 
    for (Iterator<Element> iterator = componentsXML.iterator(); iterator.hasNext();)
     {
      Element component = iterator.next();
      defineComponentDependences(component);
     }
   }
  
  /**
   * Retorna a lista de WFREs disponíveis
   * @return Lista de WFREs
   */
  public static List<WFREFile> systemsList() throws Exception
   {
    configureDebugMode();
    if (scheduler == null)
      createScheduler();
    if (wfre == null)
      createWFREList();
    return systemsList;    
   }

  private static void addWFRE(File file, Map<String, WFREFile> wfreList, List<WFREFile> systemsList, boolean carregarSistema) throws Exception
   {
    synchronized(sync2)
    {
      WFREFile wfreFile = null;
      logger.info(a.a("") + file.getName() + a.a(""));
      if (!Functions.extensionIS(file, a.a("")))
        return ;//arquivo não é WFRE, ignorando
      wfreFile = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
      if (!wfreList.containsKey(wfreFile.getCode()))
       { /*código não esta em uso por outro WFR*/
        wfreList.put(wfreFile.getCode(), wfreFile);
        systemsList.add(wfreFile);
        WFREFile alias = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
        alias.setCode(alias.getCode() + a.a("") + Functions.reduceVariable(file.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase());
        wfreList.put(alias.getCode(), alias);
        if (carregarSistema) getWFR(wfreFile.getCode());
       }
      else
       { /*código colide com outro WFR*/
        String newCode;
        newCode = wfreFile.getCode() + a.a("") + Functions.reduceVariable(file.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase();
        //ainda colide
        if (wfreList.containsKey(newCode))
         {
          newCode += a.a("") + (++collisions);
         }
        wfreList.put(newCode, wfreFile);
        systemsList.add(wfreFile);
        wfreFile.setCode(newCode);
        if (carregarSistema) getWFR(wfreFile.getCode());
       }
      Collections.sort(systemsList, WFREFile.getComparator(a.a("")));
     }
   }
  
  private static void configureDebugMode()
   {
    String debug = WFRConfig.config().get(a.a(""), a.a("")).trim().toLowerCase();
    if (debug.length() > 0)
      Logger.debugMode = Functions.stringToBoolean(debug);
   }
  
  /**
   * Retira da memória o wfre do repositório de arquivos de WFRs
   * @param code Código do arquivo de WFRE a ser removido
   */
  public static void removeWFRE(String code) throws Exception
   {
    synchronized(sync2)
    {
      WFREFile wfreFile;
      if ((wfreFile = wfre.get(code)) != null)
       {
        systemsList.remove(wfreFile);
        // the code and the alias registered for the same file go together
        for (Iterator<Map.Entry<String, WFREFile>> it = wfre.entrySet().iterator(); it.hasNext();)
         {
          Map.Entry<String, WFREFile> entry = it.next();
          if (entry.getValue().getFile().equals(wfreFile.getFile()))
           {
            if (loadedSystems != null && loadedSystems.containsKey(entry.getKey())) //se o sistema está carregado
              getSystem(entry.getKey()).close();
            loadedSystems.remove(entry.getKey());
            it.remove();
           }
         }
       }
     }
   }
  
  private synchronized static WFR createSystem(String code) throws Exception
   {
    WFR wfr;
    if ((wfr = loadedSystems.get(code)) == null)
     {
      configureDebugMode();
      if (!wfre.containsKey(code))
        throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
      wfr = new WFR(wfre.get(code));
      loadedSystems.put(code, wfr);
     }
    return wfr;
   }

  /**
   * Dado um ou mais componentes primários, retorna a lista de dependências primárias
   * @param component Componente
   * @return Lista com os nomes dos componentes primários
   */
  public static List<String> getComponentDependences(String... component)
   {
    return getComponentDependences(Arrays.asList(component));
   }

  public synchronized static String reloadAll()
   {
    for (WFR loaded : loadedSystems.values())
      loaded.getSystem().close();
    loadedSystems.clear();
    wfre = null;
    systemsList = null;
    collisions = 0;
    return "";
   }
  
  /**
   * Retorna um WFREFile dado o código do WFR correspondente
   * @param code Código do WFR
   * @return Objeto WFREFile correspondente ao código
   */
  public static WFREFile getWFREFile(String code)
   {
    return wfre.get(code);
   }

  private static void defineComponentDependences(Element component) throws Exception
   {
    String componentName = component.getAttributeValue(a.a("")).trim();
    componentDependences.put(componentName, new ArrayList<String>());
    List<Element> dependingComponents;
    if ((dependingComponents = (List<Element>)List.class.cast(component.getChildren(a.a("")))) != null)
     {
      for( Iterator<Element> iterator2 = dependingComponents.iterator(); iterator2.hasNext();)
       {
        String componenteDependente = iterator2.next().getText();
        List<String> componentDeps = componentDependences.get(componenteDependente);
        List<String> compDepList = componentDependences.get(componentName);
        for(Iterator<String> iterator3 = componentDeps.iterator(); iterator3.hasNext();)
         { //dependencia recursiva
          String dependence = iterator3.next();
          if (!compDepList.contains(dependence))
            compDepList.add(dependence);
         }
       }
     }
    /*o componente inclui a si mesmo na sua lista de dependências*/
    componentDependences.get(componentName).add(componentName);
    
   }
  
  private static void createScheduler() throws Exception
   {
    if (scheduler == null)
     {
      synchronized(sync1) 
       {
        if (scheduler == null)
         {
          int sleep;
          if ((sleep = WFRConfig.config().getInt(a.a(""), a.a(""))) <= 0)
            sleep = 10 * 60 * 1000;
          
          scheduler = new WFRScheduler(sleep);
          if ((sleep = WFRConfig.config().getInt(a.a(""), a.a(""))) <= 0)
            sleep = 30 * 1000;
          
          hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), sleep, sleep);
         }
       }
     }
   }
  
  /**
   * Dado um ou mais componentes primários, retorna a lista de dependências primárias
   * @param componentes Lista de componentes
   * @return Lista com os nomes dos componentes primários
   */  
  public static List<String> getComponentDependences(List<String> componentes)
   {
    List<String> list = new ArrayList<String>();
    for(Iterator<String> i1 = componentes.iterator(); i1.hasNext();)
     {
      for (Iterator<String> i2 = componentDependences.get(i1.next()).iterator(); i2.hasNext();)
       {
        String depComponent = i2.next();
        if (!list.contains(depComponent))
          list.add(depComponent);
       }
     }
    return list;
   }

  /**
   * Recarrega um WFR
   * @param code Código do WFR a ser recarregado
   * @return mensagem de execução
   */
  public static synchronized String reloadSystem(String code) throws Exception
   {
    try
     {
      if (loadedSystems != null && loadedSystems.containsKey(code))
       { /*sistema já foi carregado*/
        WFRSystem system = getSystem(code);
        loadedSystems.put(code, new WFR(wfre.get(code)));
        system.close();
        return Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM, system.getDescription());
       }
      else //o sistema não foi carregado
        return Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
     }
    catch(Exception e)
     {
      logger.error("", code, a.a("") + e.getMessage(), e);
      return Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED, e.getMessage());
     }
   }
  
  /**
   * Cria um WFREFile dado seu arquivo físico
   * @param file Arquivo do WFR
   * @return Objeto WFREFile representando o arquivo, ou null em caso de erro
   */
  public static WFREFile createWFREFile(File file)
   {
    WFREFile wfreFile = null;
    try
     {
      wfreFile = new WFREFile(file);
     }
    catch(Exception e)
     {
     }
    return wfreFile;
   }
  
  private static class HotWFREDeploy extends TimerTask
   {
    public void run()
     {
      try
       {
        hotDeploy();
       }
      catch(Exception e)
       {
        e.printStackTrace();
       }
     }
   }

  public static synchronized boolean hotDeploy() throws Exception
   {
    boolean deploy = false;
    if (WFRLoader.systemsList != null)
     {
      synchronized(sync2)
       {
        File wfrDir = new File(WFRConfig.systemsDir() + a.a(""));
        File wfreList[] = wfrDir.listFiles();
        if (wfreList != null)
         {
          StringBuffer infos = new StringBuffer();
          for (int i = 0, tam = wfreList.length; i < tam; i++)
           {
            File wfreFile = wfreList[i];
            if (wfreFile.isFile() && wfreFile.getName().endsWith(a.a("")))
             {
              infos.append(wfreFile.getName() + "" + wfreFile.lastModified() + "" + wfreFile.length());
             }
           }
          long newHash = infos.toString().hashCode();
          if (newHash != lastHash)
           { //hot deploy
            lastHash = newHash;
            /*lista de sistemas que estarão sujeitos à deleção automática*/
            List<WFREFile> newList = new ArrayList<WFREFile>(WFRLoader.systemsList.size());
            for(int i = 0; i < WFRLoader.systemsList.size(); i++)
              newList.add(WFRLoader.systemsList.get(i));
            for (int i = 0, tam = wfreList.length; i < tam; i++)
             {
              File wfreFile = wfreList[i];
              if (wfreFile.isFile() && wfreFile.getName().endsWith(a.a("")))
               {
                boolean found = false;
                for(int i2 = 0; i2 < WFRLoader.systemsList.size(); i2++)
                 {
                  WFREFile system = WFRLoader.systemsList.get(i2);
                  WFREFile deployed = new WFREFile(wfreFile);
                  if(system.getFile().equals(deployed.getFile())) //se o arquivo existe
                   {
                    found = true;
                    newList.remove(system);
                    if (!system.getMD5().equals(deployed.getMD5())) /*arquivo foi modificado*/
                     {
                      deploy = true;
                      removeWFRE(system.getCode());
                      addWFRE(wfreFile);
                     }
                    break;
                   }
                 }
                if (!found) /*arquivo não existe, ou seja, é novo*/
                 {
                  deploy = true;
                  addWFRE(wfreFile);
                 }
               }
             }
            /*retirar sistemas que não existem mais*/
            for(int i2 = 0; i2 < newList.size(); i2++)
             {
              deploy = true;
              WFREFile system = newList.get(i2);
              removeWFRE(system.getCode());
             }
           }
         }
       }
     }
    return deploy;
   }
  
  /**
   * Retorna o sistema WFR correspondente ao código informado 
   * @param code Código do sistema
   * @return Sistema correspondente ao código informado, ou null se não estiver carregado
   */
  public static WFRSystem getSystem(String code)
   {
    WFRSystem system = null;
    if (loadedSystems != null && loadedSystems.containsKey(code))
      system = loadedSystems.get(code).getSystem();
    return system;
   }
  
  private static void createWFREList() throws Exception
   {
    if (wfre == null)
     {
      synchronized(sync2) 
       {
        if (wfre == null)
         {
           int modo = WFRConfig.config().getInt(a.a(""), a.a(""));
          Map<String, WFREFile> wfreList = new TreeMap<String, WFREFile>();
          List<WFREFile> systemsList = new ArrayList<WFREFile>();
          File wfreListing[];
          File wfrDir = new File(WFRConfig.systemsDir() + a.a(""));
          wfreListing = wfrDir.listFiles();
          if (wfreListing != null)
           {
            for (int i = 0, tam = wfreListing.length; i < tam; i++)
             {
              File wfr = null;
              if ((wfr = wfreListing[i]) != null)
               {
                if (!wfr.isFile())
                  continue;
                else
                  addWFRE(wfr, wfreList, systemsList, modo == 1);
               }
             }
           }
          wfre = wfreList;
          WFRLoader.systemsList = systemsList;
         }
       }
     }    	
   }

  /**
   * Adiciona um WFRE ao repositório de WFRs
   * @param file Arquivo WFRE a ser carregado
   */
  public static void addWFRE(File file) throws Exception
   {
    configureDebugMode();
    if (scheduler == null)
      createScheduler();
    if (wfre == null)
      createWFREList();
    WFRLoader.addWFRE(file, WFRLoader.wfre, WFRLoader.systemsList, false);
   }
  
  /**
   * Retorna uma instância para executar o sistema com o código fornecido no parâmetro 
   * @param code Código do sistema
   * @return Objeto WFR
   * @throws Exception Houve um erro na criação do sistema 
   */
  public static WFR getWFR(String code) throws Exception
   {
    if (scheduler == null)
      createScheduler();
    if (wfre == null)
      createWFREList();
    WFR wfr = null;
    if (code == null || code.length() == 0)
      throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
      
    if ((wfr = loadedSystems.get(code)) == null) //o sistema ainda não foi criado
      wfr = createSystem(code);
    return wfr;
   }
  
}
