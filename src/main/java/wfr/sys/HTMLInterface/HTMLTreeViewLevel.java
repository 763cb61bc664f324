/*
 * Prints the script for one level of a tree view as nodes built from database rows. The
 * constructor copies the level's SQL, key field, list field, parameters, recursive flag and parent
 * field from the component properties. designLevel prints a header with the owning tree's
 * component code, asks that tree for this level's rows and passes them to insertNodes. insertNodes
 * prints one node per row, with a numbered entry and a parent link, and for each row descends into
 * the next component of the hierarchy list to print that row's children. setTree must run before
 * designLevel, because the tree supplies both the component code and every result set.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.Strings;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * Class that represents html TreeView Level element
 *
 */
public class HTMLTreeViewLevel extends HTMLElement{
    
	private static final long serialVersionUID = 1L;
	/** the component this element was built for */
	private final WFRComponent com = component;

	private String SQL;
    
    /**
     * designLevel rereads the key and list fields from the component properties, so setKey and
     * setDescription do not change what it prints.
     */
    private String key;
    
    private String description;
    
    private String parameter;
    
    private boolean recursive;
    
    private String selfRelationship;
    
    /**
     * Dereferenced by designLevel and insertNodes for the component code and filtered result sets,
     * so it must be set first.
     */
    private HTMLTreeview tree;
    
    public String getKey(){
        return this.key;
    }
    
    public void setKey(String x){
        this.key = x;
    }
    
    @Override
    public String getDescription(){
        return this.description;
    }
    
    public void setDescription(String x){
        this.description = x;
    }
    
    public String getParameter(){
        return this.parameter;
    }
    
    public void setParameter(String x){
        this.parameter = x;
    }
    
    public boolean isRecursive(){
        return this.recursive;
    }
    
    public void setRecursive(boolean x){
        this.recursive = x;
    }
    
    public String getSelfRelationship(){
        return this.selfRelationship;
    }
    
    public void setSelfRelationship(String x){
        this.selfRelationship = x;
    }
    
    public String getSQL(){
        return SQL;
    }
    
    public void setSQL(String x){
        this.SQL = x;
    }
    
    public HTMLTreeview getTree(){
        return this.tree;
    }
    
    public void setTree(HTMLTreeview x){
        this.tree = x;
    }
    
    public HTMLTreeViewLevel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception{
        super(htmli, data, sys, com, rs, out);
        this.SQL = com.getProperty(ComponentProperty.SQL);
        this.key = com.getProperty(ComponentProperty.CAMPO_CHAVE);
        this.description = com.getProperty(ComponentProperty.CAMPO_LISTA);
        this.parameter = com.getProperty(ComponentProperty.PARAMETROS);
        this.recursive = com.getPropertyAsBool(ComponentProperty.RECURSIVO);
        this.selfRelationship = com.getProperty(ComponentProperty.CAMPO_PAI);
    }
    
    public void designLevel(ArrayList hierarchy) throws Exception {
        out.println(Strings.decrypt("")+this.tree.getComponent().getCode()+Strings.decrypt(""));
        out.println(Strings.decrypt(""));
        out.println(Strings.decrypt(""));
        // A null filter row is passed for the first level; the result set is closed once every
        // node and all its descendants are printed.
        ResultSet r = tree.getResultsetFilteredByResultSet(com, null);
        String primeiroCampoDaLista = com.getProperty(ComponentProperty.CAMPO_CHAVE);
        String segundoCampoDaLista  = com.getProperty(ComponentProperty.CAMPO_LISTA);
        // Starts at hierarchy level 0 with node number 0, and -1 as the parent marks the root
        // nodes.
        insertNodes(com, r, primeiroCampoDaLista, segundoCampoDaLista, 0, 0, - 1, hierarchy);    
        r.close();
    }
    
    /**
     * Consumes one row per call, prints it, recurses into the next hierarchy level for its
     * children and then calls itself again on the same result set for the next sibling, so each
     * row adds a level of recursion instead of a loop pass. It returns the last node number used.
     * Entries of hierarchy from index 1 onward give the child levels; index 0 is never read here.
     */
    public int insertNodes(WFRComponent levelComponent,
                           ResultSet rs,
                           String primeiroCampoDaLista,
                           String segundoCampoDaLista , 
                           int nivel,
                           int contFolders,
                           int pai, 
                           ArrayList hierarchy) throws SQLException, Exception {
        
        if(rs.next()){
            // Root nodes print without a parent number; deeper nodes print their parent's number
            // pai.
            if(pai == - 1) out.println(Strings.decrypt("")+contFolders+Strings.decrypt("")+toJs(rs.getString(segundoCampoDaLista))+Strings.decrypt(""));
            else out.println(Strings.decrypt("")+contFolders+Strings.decrypt("")+pai+Strings.decrypt("")+toJs(rs.getString(segundoCampoDaLista))+Strings.decrypt(""));
            
            String valor1 = toJs(rs.getString(segundoCampoDaLista));
            String valor2 = toJs(rs.getString(primeiroCampoDaLista));
            out.println(Strings.decrypt("")+valor2+Strings.decrypt(""));
            out.println(Strings.decrypt("")+valor1+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            out.println(Strings.decrypt("")+contFolders+Strings.decrypt(""));
            
            // descend into the next hierarchy level for the current row
            nivel++;
            if(nivel<hierarchy.size()){
                WFRComponent com = (WFRComponent) hierarchy.get(nivel);
                // The child rows are filtered by the current row, and the child result set is
                // closed once its subtree is printed.
                ResultSet r = tree.getResultsetFilteredByResultSet(com, rs);
                // Children start at contFolders + 1 with this node as parent. An empty child set
                // still uses up that number: if row A is 0 and has no children, the call returns
                // 1, and the next sibling B becomes 2.
                contFolders = insertNodes(com, r, com.getProperty(ComponentProperty.CAMPO_CHAVE), com.getProperty(ComponentProperty.CAMPO_LISTA), nivel, contFolders+1, contFolders, hierarchy);
                r.close();
            }
            nivel--;
            // The next sibling gets the number after the last one used by this row's subtree.
            contFolders = insertNodes(levelComponent, rs, primeiroCampoDaLista, segundoCampoDaLista, nivel, contFolders+1, pai, hierarchy);    
        }
        // When the rows run out, the number passed in comes back unchanged, so the caller's count
        // moves on from there.
        return contFolders;
    }
    
    @Override
    protected String toJs(String value) {
        return value == null ? null : Functions.stringToJs(value);
    }
    

}
