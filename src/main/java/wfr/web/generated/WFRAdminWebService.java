/*
 * A remote interface for administering the server. Every operation takes a user id and password as
 * credentials and returns a String result. The operations reload a system's data dictionary,
 * report the version, list or restart systems and register a WFRE with a dsn. Transport failures
 * surface as RemoteException.
 */
package wfr.web.generated;

public interface WFRAdminWebService extends java.rmi.Remote {
    public java.lang.String reloadDataDictionary(java.lang.String userId, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException;
    public java.lang.String getVersion(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException;
    public java.lang.String getSystems(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException;
    public java.lang.String restartSystem(java.lang.String userId, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException;
    public java.lang.String addWFRE(java.lang.String userId, java.lang.String password, java.lang.String wfre, java.lang.String dsn) throws java.rmi.RemoteException;
    public java.lang.String restartAllSystems(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException;
}
