/*
 * JAX-RPC service that gives the admin web service's port address and a port stub, optionally
 * bound to a given URL.
 */
package wfr.web.generated;

public interface WFRAdminWebServiceService extends javax.xml.rpc.Service {
    public java.lang.String getWFRAdminWebServiceAddress();

    public WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException;

    public WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
