/*
 * An Axis client service that builds SOAP binding stubs for the WFRAdminWebService port. The
 * endpoint address and the port name are mutable instance fields. getWFRAdminWebService, getPort
 * and the setters read or write these fields. The address is read each time a stub is built, so
 * changing it affects only stubs created afterwards.
 */
package wfr.web.generated;

import unnamed.a;

public class WFRAdminWebServiceServiceLocator extends org.apache.axis.client.Service implements WFRAdminWebServiceService {

    public WFRAdminWebServiceServiceLocator() {
    }


    public WFRAdminWebServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public WFRAdminWebServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WFRAdminWebService
    private java.lang.String WFRAdminWebService_address = "http://localhost:8080/webrun/services/WFRAdminWebService";

    public java.lang.String getWFRAdminWebServiceAddress() {
        return WFRAdminWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String WFRAdminWebServiceWSDDServiceName = "WFRAdminWebService";

    public java.lang.String getWFRAdminWebServiceWSDDServiceName() {
        return WFRAdminWebServiceWSDDServiceName;
    }

    public void setWFRAdminWebServiceWSDDServiceName(java.lang.String name) {
        WFRAdminWebServiceWSDDServiceName = name;
    }

    public WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // The address is parsed on every call. A malformed value set earlier fails only here,
            // wrapped in a ServiceException.
            endpoint = new java.net.URL(WFRAdminWebService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWFRAdminWebService(endpoint);
    }

    public WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            WFRAdminWebServiceSoapBindingStub _stub = new WFRAdminWebServiceSoapBindingStub(portAddress, this);
            // Gives the stub the current port name, which setWFRAdminWebServiceWSDDServiceName may
            // have changed from its default.
            _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault while building the stub yields null rather than an exception, so
            // callers must check for null.
            return null;
        }
    }

    public void setWFRAdminWebServiceEndpointAddress(java.lang.String address) {
        WFRAdminWebService_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // The check accepts WFRAdminWebService itself or any subinterface of it. Any Throwable
            // thrown in this block, such as a bad URL, is rethrown as a ServiceException.
            if (WFRAdminWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                WFRAdminWebServiceSoapBindingStub _stub = new WFRAdminWebServiceSoapBindingStub(new java.net.URL(WFRAdminWebService_address), this);
                _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached for classes that are not WFRAdminWebService types. The class name is appended to
        // the message.
        throw new javax.xml.rpc.ServiceException(a.a("") + (serviceEndpointInterface == null ? a.a("") : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name, the lookup falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the QName's namespace does not matter.
        if ("WFRAdminWebService".equals(inputPortName)) {
            return getWFRAdminWebService();
        }
        else  {
            // For any other name, the stub is built from the interface and then given the
            // requested port name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName(a.a(""), a.a(""));
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built once, on the first call, and holds a single QName. Later calls reuse
        // it.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName(a.a(""), "WFRAdminWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the exact name WFRAdminWebService is known. Any other name, or null, throws a
        // ServiceException with the name appended.
        if ("WFRAdminWebService".equals(portName)) {
            setWFRAdminWebServiceEndpointAddress(address);
        }
        else
        { // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(a.a("") + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Passes on only the local part, so a null portName throws NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
