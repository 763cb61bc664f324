/*
 * Calls the six operations of the admin web service as RPC/encoded SOAP 1.1 requests through
 * Apache Axis. The static block builds one operation description per operation. Every one takes
 * only string parameters and returns a string. Each public method passes its arguments to invoke
 * together with the index of its description. invoke builds a Call from the settings cached on the
 * stub, sends it and turns the reply into a string. An endpoint must be cached before any call, as
 * the URL constructor does, or invoke throws NoEndPointException.
 */
package wfr.web.generated;

public class WFRAdminWebServiceSoapBindingStub extends org.apache.axis.client.Stub implements WFRAdminWebService {

    /**
     * Namespace of the operation name sent with each call; parameter and return elements use the
     * empty namespace.
     */
    private static final java.lang.String NAMESPACE = "http://web.wfr";

    private static final javax.xml.namespace.QName XSD_STRING = new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string");

    /**
     * Shared by every stub instance and indexed by operation: the index each public method hands
     * to invoke must match the order set in the static block, or the wrong operation is sent.
     */
    static org.apache.axis.description.OperationDesc [] _operations;

    static {
        _operations = new org.apache.axis.description.OperationDesc[6];
        _operations[0] = createOperation("reloadDataDictionary", new java.lang.String[] {"userId", "password", "systemName"});
        _operations[1] = createOperation("getVersion", new java.lang.String[] {"userId", "password"});
        _operations[2] = createOperation("getSystems", new java.lang.String[] {"userId", "password"});
        _operations[3] = createOperation("restartSystem", new java.lang.String[] {"userId", "password", "system"});
        _operations[4] = createOperation("addWFRE", new java.lang.String[] {"userId", "password", "wfre", "dsn"});
        _operations[5] = createOperation("restartAllSystems", new java.lang.String[] {"userId", "password"});
    }

    /**
     * Each parameter is an IN string carried in the body, not in a header; the return element is
     * named after the operation plus Return, e.g. getVersion answers in getVersionReturn.
     */
    private static org.apache.axis.description.OperationDesc createOperation(java.lang.String name, java.lang.String[] parameterNames) {
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName(name);
        for (int i = 0; i < parameterNames.length; i++) {
            org.apache.axis.description.ParameterDesc param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", parameterNames[i]), org.apache.axis.description.ParameterDesc.IN, XSD_STRING, java.lang.String.class, false, false);
            oper.addParameter(param);
        }
        oper.setReturnType(XSD_STRING);
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", name + "Return"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        return oper;
    }

    /**
     * Makes a stub over a fresh Axis service with no endpoint, so calls fail with
     * NoEndPointException until one is set.
     */
    public WFRAdminWebServiceSoapBindingStub() throws org.apache.axis.AxisFault {
         this(null);
    }

    /**
     * The service is set up first by the one-argument constructor, then the endpoint is cached so
     * every Call made from this stub targets it.
     */
    public WFRAdminWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         super.cachedEndpoint = endpointURL;
    }

    /**
     * A null service is replaced by a new Axis client service; either way it is cast to the Axis
     * Service class below, so any other implementation throws ClassCastException here.
     */
    public WFRAdminWebServiceSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service)super.service).setTypeMappingVersion("1.2");
    }

    /**
     * Copies each setting cached on the stub onto a new Call, leaving the Call's own default
     * wherever a setting is unset; the session flag is copied only when it was explicitly set. Any
     * failure, checked or not, is wrapped in an AxisFault.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Each cached property key is cast to String, so a key of another type throws inside
            // the try and comes out as an AxisFault.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            return _call;
        }
        catch (java.lang.Throwable _t) {
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * The endpoint check comes first, so no Call is built for a stub without one.
     */
    private java.lang.String invoke(int operation, java.lang.Object[] args) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        // The description fixes parameter and return types, but holds only the local name, so the
        // qualified operation name is set separately with the service namespace.
        _call.setOperation(_operations[operation]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, _operations[operation].getName()));

        // Headers and attachments set on the stub go out with the request; reply attachments are
        // read back only once the reply is known not to be an exception.
        setRequestHeaders(_call);
        setAttachments(_call);
        java.lang.Object _resp = _call.invoke(args);

        // A RemoteException given back as the reply object is thrown instead of being returned as
        // a value.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
        // A null or string reply is returned as it is; any other value is converted to String by
        // JavaUtils.
        if (_resp == null || _resp instanceof java.lang.String) {
            return (java.lang.String) _resp;
        }
        return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
    }

    /**
     * Index 0 is reloadDataDictionary in the static block; the arguments follow its declared
     * parameter order, as in each method below (addWFRE, for example, is index 4 with userId,
     * password, wfre, dsn).
     */
    public java.lang.String reloadDataDictionary(java.lang.String userId, java.lang.String password, java.lang.String systemName) throws java.rmi.RemoteException {
        return invoke(0, new java.lang.Object[] {userId, password, systemName});
    }

    public java.lang.String getVersion(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException {
        return invoke(1, new java.lang.Object[] {userId, password});
    }

    public java.lang.String getSystems(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException {
        return invoke(2, new java.lang.Object[] {userId, password});
    }

    public java.lang.String restartSystem(java.lang.String userId, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException {
        return invoke(3, new java.lang.Object[] {userId, password, system});
    }

    public java.lang.String addWFRE(java.lang.String userId, java.lang.String password, java.lang.String wfre, java.lang.String dsn) throws java.rmi.RemoteException {
        return invoke(4, new java.lang.Object[] {userId, password, wfre, dsn});
    }

    public java.lang.String restartAllSystems(java.lang.String userId, java.lang.String password) throws java.rmi.RemoteException {
        return invoke(5, new java.lang.Object[] {userId, password});
    }
}
