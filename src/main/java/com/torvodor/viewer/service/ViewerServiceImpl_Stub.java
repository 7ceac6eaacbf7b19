/*
 * Client-side proxy for a remote viewer service. Each public method packs its arguments into an
 * Object array, boxing booleans, and passes them to the RemoteRef given at construction, together
 * with a cached reflective Method and a fixed 64-bit hash. The static block resolves every Method
 * once, when the class is initialized, so the calls themselves never do a reflection lookup.
 * Results come back as Object and are either cast to String or unboxed from Boolean. Every method
 * follows the same exception policy: runtime, remote and ServerUnavailableException failures pass
 * through unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package com.torvodor.viewer.service;

import com.torvodor.util.ServerUnavailableException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

// RMI client stub; each call is forwarded through the remote reference using the method's RMI hash.
public final class ViewerServiceImpl_Stub
    extends RemoteStub
    implements RemoteViewerService, Remote {

    /**
     * Stub instances are serialized when a remote reference is passed or returned, so both sides
     * must agree on this value for deserialization to succeed.
     */
    private static final long serialVersionUID = 2;

    /**
     * Each Method field below is assigned exactly once in the static initializer and read only by
     * its matching stub method. The trailing number keeps overloaded names apart, such as the two
     * displayBrowser and four loadStudy variants.
     */
    private static java.lang.reflect.Method $method_cacheStudy_0;

    private static java.lang.reflect.Method $method_close_1;

    private static java.lang.reflect.Method $method_closeStudy_2;

    /**
     * Four-parameter displayBrowser (three Strings and one boolean); the six-parameter version
     * below adds two more booleans and needs its own Method and hash.
     */
    private static java.lang.reflect.Method $method_displayBrowser_3;

    private static java.lang.reflect.Method $method_displayBrowser_4;

    private static java.lang.reflect.Method $method_getID_5;

    private static java.lang.reflect.Method $method_getPatientName_6;

    private static java.lang.reflect.Method $method_getPrimaryStudyDescription_7;

    private static java.lang.reflect.Method $method_getStudyName_8;

    private static java.lang.reflect.Method $method_isViewerRunningAgainstOtherServer_9;

    private static java.lang.reflect.Method $method_isViewerRunningAgainstOtherUser_10;

    /**
     * The four loadStudy Methods take 3, 7, 9 and 11 parameters, and each list extends the one
     * before it.
     */
    private static java.lang.reflect.Method $method_loadStudy_11;

    private static java.lang.reflect.Method $method_loadStudy_12;

    private static java.lang.reflect.Method $method_loadStudy_13;

    private static java.lang.reflect.Method $method_loadStudy_14;

    private static java.lang.reflect.Method $method_ping_15;

    private static java.lang.reflect.Method $method_setViewerBorrowed_16;

    private static java.lang.reflect.Method $method_shutdown_17;

    static {
        // Methods are resolved by name and exact parameter types, so a lookup fails if the
        // interface signature differs. Primitive booleans must be given as Boolean.TYPE, not
        // Boolean.class, or getMethod will not match.
        try {
            // loadClass is called before its declaration, which is legal for a static method. It
            // raises NoClassDefFoundError if the interface cannot be found.
            $method_cacheStudy_0 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("cacheStudy", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String") });
            // close, closeStudy, getID, ping and shutdown are resolved against
            // ViewerControlService rather than RemoteViewerService, so those Method objects carry
            // that interface as their declaring class.
            $method_close_1 = loadClass("com.torvodor.util.ViewerControlService").getMethod("close", new Class[] {});
            $method_closeStudy_2 = loadClass("com.torvodor.util.ViewerControlService").getMethod("closeStudy", new Class[] {});
            $method_displayBrowser_3 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("displayBrowser", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE});
            $method_displayBrowser_4 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("displayBrowser", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                Boolean.TYPE,
                Boolean.TYPE});
            $method_getID_5 = loadClass("com.torvodor.util.ViewerControlService").getMethod("getID", new Class[] {});
            $method_getPatientName_6 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("getPatientName", new Class[] {});
            $method_getPrimaryStudyDescription_7 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("getPrimaryStudyDescription", new Class[] {});
            $method_getStudyName_8 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("getStudyName", new Class[] {});
            $method_isViewerRunningAgainstOtherServer_9 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("isViewerRunningAgainstOtherServer", new Class[] {
                loadClass("java.lang.String")});
            $method_isViewerRunningAgainstOtherUser_10 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("isViewerRunningAgainstOtherUser", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String")});
            $method_loadStudy_11 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("loadStudy", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE});
            $method_loadStudy_12 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("loadStudy", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE});
            $method_loadStudy_13 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("loadStudy", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                Boolean.TYPE,
                Boolean.TYPE});
            $method_loadStudy_14 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("loadStudy", new Class[] {
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                loadClass("java.lang.String"),
                Boolean.TYPE,
                Boolean.TYPE,
                Boolean.TYPE,
                loadClass("java.lang.String"),
                Boolean.TYPE });
            $method_ping_15 = loadClass("com.torvodor.util.ViewerControlService").getMethod("ping", new Class[] {});
            $method_setViewerBorrowed_16 = loadClass("com.torvodor.viewer.service.RemoteViewerService").getMethod("setViewerBorrowed", new Class[] {
                Boolean.TYPE});
            $method_shutdown_17 = loadClass("com.torvodor.util.ViewerControlService").getMethod("shutdown", new Class[] {});
        } catch (java.lang.NoSuchMethodException e) {
            // An Error escapes the static initializer directly, so the class fails to initialize
            // and later uses of it raise NoClassDefFoundError. No stub can therefore run with an
            // unresolved Method.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The reference is kept in the ref field inherited from RemoteObject, and every method below
     * invokes through it.
     */
    public ViewerServiceImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void cacheStudy(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, java.lang.String $param_String_4) throws ServerUnavailableException, RemoteException {
        // Arguments are sent in declaration order. The long in the last position must match the
        // hash the server computes for the same signature, so the Method lookup and the hash have
        // to change together whenever the signature changes.
        try {
            ref.invoke(
                this,
                $method_cacheStudy_0,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    $param_String_3,
                    $param_String_4},
                -1094508041875686178L);
        } catch (RuntimeException e) {
            // RuntimeException is caught first so that unchecked failures, such as a failed cast
            // of the result, propagate unchanged instead of reaching the final catch-all.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            // This clause comes after RemoteException, and Java rejects a catch of a subclass
            // placed after its superclass. ServerUnavailableException is therefore its own type,
            // and this clause keeps it from being wrapped below.
            throw e;
        } catch (java.lang.Exception e) {
            // Any other checked exception, which the interface does not declare, is wrapped here.
            // UnexpectedException is itself a RemoteException, so callers still receive it through
            // the declared throws clause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Class.forName resolves through the loader that defined this class. A missing class becomes
     * NoClassDefFoundError with only the original message, an unchecked error that the static
     * initializer can let propagate without declaring it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void close() throws ServerUnavailableException, RemoteException {
        try {
            // Methods without parameters pass null, not an empty array, as the argument list.
            ref.invoke(
                this,
                $method_close_1,
                null,
                -4742752445160157748L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void closeStudy() throws ServerUnavailableException, RemoteException {
        try {
            // Same pattern as close; only the Method and the hash differ.
            ref.invoke(
                this,
                $method_closeStudy_2,
                null,
                -7983778360775950047L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Maps to $method_displayBrowser_3; pairing it with the six-parameter Method would send an
     * argument list that does not match the parameter types.
     */
    public void displayBrowser(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, boolean $param_boolean_4) throws ServerUnavailableException, RemoteException {
        try {
            // The array holds only objects, so each boolean becomes the shared Boolean.TRUE or
            // Boolean.FALSE; for example, false is sent as Boolean.FALSE.
            ref.invoke(
                this,
                $method_displayBrowser_3,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    $param_String_3,
                    ($param_boolean_4 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                -9057876993076391941L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same first four arguments as the shorter overload plus two booleans, each boxed the same way
     * and sent under a separate hash.
     */
    public void displayBrowser(java.lang.String $param_String_1, java.lang.String $param_String_2, java.lang.String $param_String_3, boolean $param_boolean_4, boolean $param_boolean_5, boolean $param_boolean_6) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_displayBrowser_4,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    $param_String_3,
                    ($param_boolean_4 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_5 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_6 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                5658174954833003215L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.lang.String getID() throws ServerUnavailableException, RemoteException {
        try {
            // The reference unmarshals the reply according to the Method's String return type and
            // hands it back as Object. The cast below then restores the static type, and a null
            // reply stays null.
            Object $result = ref.invoke(
                this,
                $method_getID_5,
                null,
                -3973066801809333383L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same read pattern as getID, with its own Method and hash.
     */
    public java.lang.String getPatientName() throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_getPatientName_6,
                null,
                -6149012903022340433L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.lang.String getPrimaryStudyDescription() throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_getPrimaryStudyDescription_7,
                null,
                1166227989421034958L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same read pattern again; only the Method field and the hash distinguish this call from
     * getPatientName.
     */
    public java.lang.String getStudyName() throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_getStudyName_8,
                null,
                4669392592150953803L);
            return ((java.lang.String) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The single String is sent in a one-element array, and the reply arrives boxed as a Boolean.
     */
    public boolean isViewerRunningAgainstOtherServer(java.lang.String $param_String_1) throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_isViewerRunningAgainstOtherServer_9,
                new java.lang.Object[] {
                    $param_String_1},
                5335554409404767216L);
            // Unboxing a null result would throw NullPointerException, which the first catch
            // passes through unchanged.
            return (((java.lang.Boolean) $result).booleanValue());
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Both Strings are sent in parameter order, and the result is unboxed the same way as in
     * isViewerRunningAgainstOtherServer.
     */
    public boolean isViewerRunningAgainstOtherUser(java.lang.String $param_String_1, java.lang.String $param_String_2) throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_isViewerRunningAgainstOtherUser_10,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2},
                -4140967983298750124L);
            return (((java.lang.Boolean) $result).booleanValue());
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Shortest loadStudy: two Strings and one boolean, the prefix shared by every longer overload.
     */
    public void loadStudy(java.lang.String $param_String_1, java.lang.String $param_String_2, boolean $param_boolean_3) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_loadStudy_11,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    ($param_boolean_3 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                6524644002493836311L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Seven-parameter form. Arguments are marshalled by position against the Method's parameter
     * types, so the three middle Strings must keep their order.
     */
    public void loadStudy(java.lang.String $param_String_1, java.lang.String $param_String_2, boolean $param_boolean_3, java.lang.String $param_String_4, java.lang.String $param_String_5, java.lang.String $param_String_6, boolean $param_boolean_7) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_loadStudy_12,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    ($param_boolean_3 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    $param_String_4,
                    $param_String_5,
                    $param_String_6,
                    ($param_boolean_7 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                -1413073697149648497L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Nine-parameter form; it adds two trailing booleans to the seven-parameter list.
     */
    public void loadStudy(java.lang.String $param_String_1, java.lang.String $param_String_2, boolean $param_boolean_3, java.lang.String $param_String_4, java.lang.String $param_String_5, java.lang.String $param_String_6, boolean $param_boolean_7, boolean $param_boolean_8, boolean $param_boolean_9) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_loadStudy_13,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    ($param_boolean_3 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    $param_String_4,
                    $param_String_5,
                    $param_String_6,
                    ($param_boolean_7 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_8 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_9 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                928983301810965790L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Eleven-parameter form, the longest. A String and a final boolean follow the nine-parameter
     * list, giving eleven array entries, five of them boxed booleans.
     */
    public void loadStudy(java.lang.String $param_String_1, java.lang.String $param_String_2, boolean $param_boolean_3, java.lang.String $param_String_4, java.lang.String $param_String_5, java.lang.String $param_String_6, boolean $param_boolean_7, boolean $param_boolean_8, boolean $param_boolean_9, java.lang.String $param_String_10, boolean $param_boolean_11) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_loadStudy_14,
                new java.lang.Object[] {
                    $param_String_1,
                    $param_String_2,
                    ($param_boolean_3 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    $param_String_4,
                    $param_String_5,
                    $param_String_6,
                    ($param_boolean_7 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_8 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    ($param_boolean_9 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE),
                    $param_String_10,
                    ($param_boolean_11 ? java.lang.Boolean.TRUE
                                       : java.lang.Boolean.FALSE)},
                -1572910147521242217L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * No arguments are sent and no result is read. A normal return only shows that the call
     * completed through the reference; failures surface as RemoteException or
     * ServerUnavailableException.
     */
    public void ping() throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_ping_15,
                null,
                5866401369815527589L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The single boolean is boxed into a one-element array.
     */
    public void setViewerBorrowed(boolean $param_boolean_1) throws ServerUnavailableException, RemoteException {
        try {
            ref.invoke(
                this,
                $method_setViewerBorrowed_16,
                new java.lang.Object[] {
                    ($param_boolean_1 ? java.lang.Boolean.TRUE
                                      : java.lang.Boolean.FALSE)},
                -8673343828760824886L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Unlike close, closeStudy and ping, shutdown returns a value. The server's Boolean is unboxed
     * here, so a null reply raises NullPointerException rather than returning false.
     */
    public boolean shutdown() throws ServerUnavailableException, RemoteException {
        try {
            Object $result = ref.invoke(
                this,
                $method_shutdown_17,
                null,
                -2570558122010877645L);
            return (((java.lang.Boolean) $result).booleanValue());
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ServerUnavailableException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
