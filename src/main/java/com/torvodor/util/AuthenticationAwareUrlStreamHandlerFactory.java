package com.torvodor.util;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CertificateConfirmationDialog;
import com.torvodor.viewer.synth.ui.HostnameMismatchConfirmationDialog;
import com.torvodor.viewer.util.SwingInvoker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * URL Stream Handler factory that creates instances of authentication-aware URL
 * stream handlers for the http and https protocols. Call install() to register
 * it as the URL stream handler factory and set up certificate and hostname
 * handling.
 */
public class AuthenticationAwareUrlStreamHandlerFactory implements URLStreamHandlerFactory
{

    /**
     * Class instance of the built in HTTP URL Stream Handler.
     */
    private static Class<URLStreamHandler> httpUrlStreamHandler = null;

    /**
     * Class instance of the built-in HTTPS URL Stream Handler.
     */
    private static Class<URLStreamHandler> httpsUrlStreamHandler = null;

    /**
     * The X509 trust manager we use for final authentication.
     */
    private static CustomizedX509TrustManager itsX509TrustManager = null;

    /**
     * Hostname verifier that verifies whether we trust a specific URL hostname
     * or not during SSL connection handshake.
     */
    private static CustomizedHostnameVerifier itsHostnameVerifier = null;

    /**
     * Log4j logger object used to log the progress of things.
     */
    private static final Logger log = Logger
            .getLogger(AuthenticationAwareUrlStreamHandlerFactory.class);

    /**
     * The socket factory currently in use.
     */
    private static SSLSocketFactory itsSSLSocketFactory;


    /**
     * @return the ssl socket factory that this factory is using.
     */
    public static SSLSocketFactory getSSLSocketFactory()
    {
        return itsSSLSocketFactory;
    }

    /**
     * Synchronized so the compare and the two assignments happen as one step. The JVM-wide default
     * is replaced only when the factory actually differs; Objects.equals lets a null current value
     * be compared without a NullPointerException.
     */
    public synchronized static void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        if(!Objects.equals(itsSSLSocketFactory, sslSocketFactory)){
            // The default is set before the field, so if HttpsURLConnection rejects the value (it
            // refuses null), itsSSLSocketFactory keeps the previous factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            itsSSLSocketFactory = sslSocketFactory;
        }
    }

    /**
     * @return the trust manager that this factory is using.
     */
    public static TrustManager getTrustManager()
    {
        return itsX509TrustManager;
    }


    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {

        if (log.isDebugEnabled()) {
            log.debug(String.format("A request was made for the creation" +
                " of URL Stream Handler for protocol '%s.'", protocol));
        }

        // Returning null makes java.net.URL fall back to its built-in handler, so only http and
        // https (in any letter case) go through AuthenticationAwareHttpUrlConnection.
        if (protocol == null || (protocol.equalsIgnoreCase("http") == false &&
            protocol.equalsIgnoreCase("https") == false)) {
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("Creating a new URL Stream Handler");
        }

        return new URLStreamHandler()
        {

            /*
             * @see java.net.URLStreamHandler#openConnection(java.net.URL, java.net.Proxy)
             */
            @Override
            protected URLConnection openConnection(URL url, Proxy p) throws IOException
            {
                URLConnection securityAwareURLConnection = null;

                try {
                    // The Proxy argument is ignored; both overloads build the same connection.
                    securityAwareURLConnection = new AuthenticationAwareHttpUrlConnection(url);
                }

                catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("An exception was thrown when attempting to create a SecurityAwareURLConnection. See the "
                            + "stack trace:", e);
                    }
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
                return securityAwareURLConnection;
            }

            /*
             * @see java.net.URLStreamHandler#openConnection(java.net.URL)
             */
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                URLConnection securityAwareURLConnection = null;

                try {
                    if (log.isDebugEnabled()) {
                        log.debug("create new connection " + url);
                    }
                    securityAwareURLConnection = new AuthenticationAwareHttpUrlConnection(url);
                }

                catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("An exception was thrown when attempting to create a SecurityAwareURLConnection. See the "
                                + "stack trace:", e);
                    }
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
                return securityAwareURLConnection;
            }
        };

    }

    /**
     * Returns the Class instance of the built-in HTTPS URL Stream Handler.
     * Caches the found class instance. The call to this method is thread safe.
     *
     * @return Class instance of the built-in HTTPS URL Stream Handler.
     * @throws ClassNotFoundException if there is a problem while trying to find
     *             the class.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Class<URLStreamHandler> getHttpsHandlerClass() throws ClassNotFoundException
    {
        if (httpsUrlStreamHandler == null) {
            // Loaded by name through reflection and cached under the class lock. A
            // ClassNotFoundException propagates, and createNativeUrl turns it into a null URL.
            httpsUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.https.Handler");
        }
        return httpsUrlStreamHandler;
    }

    /**
     * Returns the Class instance of the built-in HTTP URL Stream Handler.
     * Caches the found class instance. The call to this method is thread safe.
     *
     * @return Class instance of the built-in HTTP URL Stream Handler.
     * @throws ClassNotFoundException if there is a problem while trying to find
     *             the class.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Class<URLStreamHandler> getHttpHandlerClass() throws ClassNotFoundException
    {
        if (httpUrlStreamHandler == null) {
            // Same caching rule as the https handler class; a fresh handler instance is still
            // created for every URL.
            httpUrlStreamHandler = (Class<URLStreamHandler>) Class.forName("sun.net.www.protocol.http.Handler");
        }
        return httpUrlStreamHandler;
    }

    /**
     * Return a URL object that uses the built-in http or https stream handler
     * instead of the one created by this factory.
     *
     * @param spec is the URL string to parse.
     * @return a URL using the native handler, or null if the protocol is not
     *         http or https or the handler could not be created.
     * @throws MalformedURLException if the given URL is malformed.
     */
    public static URL createNativeUrl(String spec) throws MalformedURLException
    {
        try {
            // A null spec is reported as MalformedURLException rather than a NullPointerException.
            if (spec == null) {
                throw new MalformedURLException();
            }
            else {
                if (spec.toLowerCase().startsWith("https")) {
                    // Passing an explicit handler bypasses the factory installed by install(), so
                    // this URL never produces an AuthenticationAwareHttpUrlConnection.
                    return new URL(null, spec, getHttpsHandlerClass()
                        .newInstance());
                }
                else if (spec.toLowerCase().startsWith("http")) {
                    return new URL(null, spec, getHttpHandlerClass()
                        .newInstance());
                }
                else {
                    return null;
                }
            }
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            // Reflection failures are not thrown; the caller only sees null, the same as for an
            // unsupported protocol.
            return null;
        }
    }

    /**
     * Return a URL object that uses the built-in http or https stream handler
     * instead of the one created by this factory. Parameters are the same as
     * in java.net.URL.
     *
     * @param protocol to be used.
     * @param host Node for the address.
     * @param port to be used.
     * @param file Data portion of the URL to be retrieved.
     * @return a URL using the native handler, or null if the protocol is not
     *         http or https or the handler could not be created.
     * @throws MalformedURLException if the given URL is malformed.
     */
    public static URL createNativeUrl(String protocol, String host, int port,
        String file) throws MalformedURLException
    {
        try {
            // Unlike the one-argument form, protocol must not be null here. The same
            // https-before-http ordering applies.
            if (protocol.toLowerCase().startsWith("https")) {
                return new URL(protocol, host, port, file, getHttpsHandlerClass()
                    .newInstance());
            }
            else if (protocol.toLowerCase().startsWith("http")) {
                return new URL(protocol, host, port, file, getHttpHandlerClass()
                    .newInstance());
            }
            else {
                return null;
            }
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Set this URL stream handler as the default factory and initialize our
     * certificate management schemes.
     */
    synchronized public static void install()
    {
        // Use this factory as the template for creating URL stream
        // handlers capable of dealing with our authentication methods.
        URL.setURLStreamHandlerFactory(new AuthenticationAwareUrlStreamHandlerFactory());

        // Accept cookies from any source.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // Set the hostname verifier to ours, which uses a persistent
        // list of trusted hosts to check with.
        if (itsHostnameVerifier == null) {
            // install() can succeed only once per JVM, because URL.setURLStreamHandlerFactory
            // throws an Error on a second call before any of the setup below runs.
            try {
                // The constructor reads the trusted host file. If it throws, itsHostnameVerifier
                // stays null: getLastFailedUrlHostname then returns null, isUrlHostnameTrusted
                // returns false, and hostname mismatches are reported as generic errors.
                itsHostnameVerifier = new CustomizedHostnameVerifier();
                // HttpsURLConnection consults this verifier only when the URL host does not match
                // the certificate, so verify() only ever sees mismatched hosts.
                HttpsURLConnection.setDefaultHostnameVerifier(itsHostnameVerifier);
                log.info("Installed custom Hostname Verifier in the default SSL socket factory.");
            }
            catch (Exception e) {
                log.warn("Could not install custom Hostname Verifier.", e);
            }
        }

        // Use our customized certificate manager that looks
        // at the standard Java security certificate store, but
        // also looks at a custom store that we can add certificates
        // to based on login errors.
        if (itsX509TrustManager == null) {
            try {
                // The trust manager is built before the SSLContext. If its constructor fails, the
                // JVM's original default socket factory stays in place.
                itsX509TrustManager = new CustomizedX509TrustManager();
                SSLContext sc = SSLContext.getInstance("TLS");
                // With no key managers, this context presents no client certificate.
                sc.init(null, new TrustManager[] { itsX509TrustManager }, new SecureRandom());

                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                // Only HttpsURLConnection instances created after this point pick up the new
                // factory; existing ones keep the factory they were created with.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                // The field is set after the default, so setSSLSocketFactory compares later calls
                // against this same factory.
                itsSSLSocketFactory = sslSocketFactory;
                log.info("Installed custom X509 Trust Manager in the default SSL socket factory.");
            }
            catch (Exception e) {
                log.warn("Could not install custom X509 Trust Manager.", e);
            }
        }
    }

    /**
     * Display an authentication error to the user in a modal dialog box.
     *
     * @param parent The parent dialog of the message.
     * @param theMessage The message string to display.
     */
    private static void showAuthenticationError(final JDialog parent, final String theMessage)
    {
        // Show the message as a modal JOptionPane with OK button
        // to dismiss.
        Runnable aRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                // The Synth look and feel is applied only while the message dialog is shown, then
                // the system look and feel is restored.
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(parent, theMessage, "Error", JOptionPane.ERROR_MESSAGE);
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        };

        // Invoke the operation and wait.
        SwingInvoker.runInEventDispatcher(aRunnable, true);
    }

    /**
     * Present the user with a certificate confirmation dialog and add confirmed
     * certificates to the local store.
     *
     * @param parent The parent component making the request.
     * @param theCertificate The untrusted certificate to show.
     * @param theHostname The certificate hostname.
     * @return true if the user would like to try again, false otherwise.
     */
    private static boolean showCertificateConfirmation(final JDialog parent,
        final X509Certificate theCertificate, final String theHostname)
    {
        // Default the try again action.
        final TryAgain aTryAgain = new TryAgain(true);

        // Ask the user whether they would like to proceed and possibly
        // add the certificate to the user's local certificate store so
        // that we don't ask the user again in the future.
        Runnable aRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                // This runs on the event dispatch thread. The caller blocks until it finishes and
                // then reads the TryAgain holder.
                log.info("Asking the user whether they would like to proceed with untrusted certificate.");

                LookAndFeelManager.setSynthLookAndFeel();
                CertificateConfirmationDialog aDialog =
                    new CertificateConfirmationDialog(parent, theCertificate, theHostname);
                // The dialog is modal, so getAction and getAlwaysTrust below read the user's final
                // choice.
                aDialog.setVisible(true);
                LookAndFeelManager.resetSystemLookAndFeel();

                // Did the user choose to accept this certificate?
                if (aDialog.getAction() == CertificateConfirmationDialog.YES_ACTION) {
                    // A YES answer leaves the holder at true even if addTrustedCertificate fails
                    // to store the certificate.
                    log.info("User would like to proceed and certificate will "
                        + (aDialog.getAlwaysTrust() ? "" : "not ") + "always be trusted");
                    // add the certificate to the local store the
                    // user decided.
                    addTrustedCertificate(theCertificate, aDialog.getAlwaysTrust());
                }

                // Otherwise, display an authentication error and do
                // not try again.
                else {
                    // Give the user a reason for their failure:
                    log.error("User has chosen not to trust certificate.");
                    showAuthenticationError(parent, "Cannot continue with unaccepted certificate.");
                    // The holder is needed because this runnable cannot assign a local variable of
                    // the enclosing method.
                    aTryAgain.itsTryAgain = false;
                }
            }
        };

        // Invoke the operation and wait.
        SwingInvoker.runInEventDispatcher(aRunnable, true);

        // Whether we should try again or not based on certificate trust.
        return aTryAgain.itsTryAgain;
    }

    /**
     * Present the user with a hostname mismatch confirmation dialog and save
     * trusted hostnames to the local file.
     *
     * @param parent The parent dialog of the confirmation.
     * @param theHostname The hostname that must be trusted.
     * @return true if the user would like to try again, false otherwise.
     */
    private static boolean showHostnameConfirmation(final JDialog parent, final String theHostname)
    {
        // Default the try again action.
        final TryAgain aTryAgain = new TryAgain(true);

        // Ask the user whether they would like to proceed and possibly
        // add the hostname to the user's local list of trusted hosts so
        // that we don't ask the user again in the future.
        Runnable aRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                log.info("Asking the user whether they would like to proceed with hostname mismatch.");

                LookAndFeelManager.setSynthLookAndFeel();
                HostnameMismatchConfirmationDialog aDialog =
                    new HostnameMismatchConfirmationDialog(parent, theHostname);
                // The dialog is modal, so the choice is final by the time getAction is read.
                aDialog.setVisible(true);
                LookAndFeelManager.resetSystemLookAndFeel();

                // Did the user choose to accept this hostname mismatch?
                if (aDialog.getAction() == HostnameMismatchConfirmationDialog.YES_ACTION) {
                    // A YES answer leaves the holder at true whether or not the host is persisted.
                    log.info("User would like to proceed and host will "
                        + (aDialog.getAlwaysTrust() ? "" : "not ") + "always be trusted");
                    // add the hostname to the trusted list as the
                    // user decided.
                    addTrustedUrlHostname(theHostname, aDialog.getAlwaysTrust());
                }

                // Otherwise, display an authentication error and do
                // not try again.
                else {
                    // Give the user a reason for their failure:
                    log.error("User has chosen not to trust host.");
                    showAuthenticationError(parent, "Cannot continue with unaccepted host name mismatch.");
                    // Written on the event dispatch thread and read by the waiting caller after
                    // runInEventDispatcher returns.
                    aTryAgain.itsTryAgain = false;
                }
            }
        };

        // Invoke the operation and wait.
        SwingInvoker.runInEventDispatcher(aRunnable, true);

        // Whether we should try again or not based on hostname trust.
        return aTryAgain.itsTryAgain;
    }

    /**
     * Handle an authentication exception either with a dialog showing the error
     * or prompting the user to let the application add the server to the local
     * custom certificate store.
     *
     * @param theException The exception that was thrown during authentication.
     * @param theHostname The host that is being authenticated against.
     * @return true if the user would like to try again, false otherwise.
     */
    public static boolean handleAuthenticationException(Exception theException, String theHostname)
    {
        // With a null parent and a null message, the default message text is used.
        return handleAuthenticationException(null, theException, theHostname, null);
    }

    /**
     * Handle an authentication exception either with a dialog showing the error
     * or prompting the user to let the application add the server to the local
     * custom certificate store.
     *
     * @param parent The parent dialog.
     * @param theException The exception that was thrown during authentication.
     * @param theHostname The host that is being authenticated against.
     * @param theMessage an optional message to show to the user, if null a
     *            default message will be used.
     * @return true if the user would like to try again, false otherwise.
     */
    public static boolean handleAuthenticationException(JDialog parent, Exception theException,
        String theHostname, String theMessage)
    {
        boolean aTryAgain = true;
        // theMessage is shown only on the generic IOException path; the other failure paths show
        // fixed texts.
        if (theMessage == null) {
            theMessage = "Unable to validate credentials.";
        }

        // Let the user decide whether to trust a connection that
        // has an untrusted certificate.
        if (theException instanceof SSLHandshakeException) {
            // This branch must stay ahead of the IOException test. SSLHandshakeException extends
            // IOException and would otherwise fall into the hostname-mismatch branch.
            log.warn("Problem encountered during authentication due to untrusted certificate.", theException);
            // The handshake may have failed without any certificate being rejected.
            X509Certificate[] aChain = getLastFailedCertificateChain();
            // Element 0 is the server's own certificate. The chain is whatever the trust manager
            // recorded most recently for any connection, and it is null when the last server check
            // passed.
            X509Certificate aCertificate = (aChain == null || aChain.length == 0) ? null : aChain[0];
            if (aCertificate == null) {
                showAuthenticationError(parent, "An unexpected problem occurred while validating credentials.");
                log.warn("Handshake exception occurred, but no certificate recorded.");
                aTryAgain = false;
            }

            // Otherwise show the certificate to the user so that they
            // can decide whether to trust this site or not.
            else {
                // The result reflects only the user's answer, not whether the certificate was
                // actually stored.
                aTryAgain = showCertificateConfirmation(parent, aCertificate, theHostname);
            }
        }

        // Let the user decide whether to trust a connection that
        // has an mismatching hostname in the certificate.
        else if (theException instanceof IOException) {
            // Check to see if the hostname we're verifying is the same
            // as the one that was last failed, and we haven't accepted
            // it. If that's the case, we know it failed due to hostname.
            if (theHostname.equals(getLastFailedUrlHostname()) && !isUrlHostnameTrusted(theHostname)) {
                // Try again based on whether the user wants to add
                // the hostname to the trusted list or not.
                aTryAgain = showHostnameConfirmation(parent, theHostname);
            }

            // Otherwise it must have been some other exception.
            else {

                // Let the user know we were not able to authenticate.
                showAuthenticationError(parent, theMessage);
                // Reached when the host is not the one the verifier last rejected, or when the
                // host is already trusted, so retrying would not help.
                log.error("Exception occured", theException);
                aTryAgain = false;
            }
        }

        // Otherwise, we have no way of dealing with this and we
        // must let the user know that we couldn't authenticate.
        else {

            // Else this was a different problem.
            log.error("Could not authenticate the user!", theException);
            // Always this fixed text; theMessage is not used for non-IOException failures.
            showAuthenticationError(parent, "Unable to validate credentials.");
            aTryAgain = false;
        }
        return aTryAgain;
    }

    /**
     * @return The hostname that was not verified, that caused a user challenge.
     */
    public static String getLastFailedUrlHostname()
    {
        String aLastFailedUrlHostname = null;
        // Returns null when install() did not manage to create the verifier.
        if (itsHostnameVerifier != null) {
            aLastFailedUrlHostname = itsHostnameVerifier.getLastFailedUrlHostname();
        }
        return aLastFailedUrlHostname;
    }

    /**
     * Add the given URL hostname as trusted. Optionally persist it to the
     * store.
     *
     * @param theTrustedUrlHostname The URL host name to trust.
     * @param thePersistToStore Whether to also trust this host name in the
     *            future by adding it to the local trusted host file.
     */
    public static void addTrustedUrlHostname(String theTrustedUrlHostname, boolean thePersistToStore)
    {
        // Without a verifier nothing is recorded, and the user's acceptance is lost apart from
        // this warning.
        if (itsHostnameVerifier == null) {
            log.warn("addTrustedUrlHostname called before custom hostname verifier initialized.");
        }
        else {
            itsHostnameVerifier.addTrustedUrlHostname(theTrustedUrlHostname, thePersistToStore);
        }
    }

    /**
     * Checks whether the given URL hostname is trusted or not.
     *
     * @param theTrustedUrlHostname Hostname to check.
     * @return true if the hostname is trusted, false otherwise.
     */
    public static boolean isUrlHostnameTrusted(String theTrustedUrlHostname)
    {
        boolean anIsTrusted = false;
        // Returns false when no verifier is installed, so the hostname branch of
        // handleAuthenticationException never treats a host as already trusted.
        if (itsHostnameVerifier != null) {
            anIsTrusted = itsHostnameVerifier.isUrlHostnameTrusted(theTrustedUrlHostname);
        }
        return anIsTrusted;
    }

    /**
     * @return The certificate chain that the trust manager last rejected, or
     *         null if there is none.
     */
    public static X509Certificate[] getLastFailedCertificateChain()
    {
        X509Certificate[] aLastFailed = null;
        if (itsX509TrustManager != null) {
            aLastFailed = itsX509TrustManager.getLastFailedCertificateChain();
        }
        return aLastFailed;
    }

    /**
     * Add the given certificate as trusted. Optionally persist it to the store.
     *
     * @param theCertificate The Certificate to trust.
     * @param thePersistToStore Whether to also trust the certificate in the
     *            future by adding it to the local key store.
     * @return true if the certificate was initially trusted or if it was added
     *         successfully to the local store.
     */
    public static boolean addTrustedCertificate(X509Certificate theCertificate, boolean thePersistToStore)
    {
        // Returns false without attempting the add when no trust manager is installed.
        if (itsX509TrustManager == null) {
            log.warn("addTrustedCertificate called before custom trust manager initialized.");
            return false;
        }
        else {
            try {
                // Failures are only logged. The result below comes from the in-memory store, which
                // is updated before the file is written, so a failed file write can still return
                // true.
                itsX509TrustManager.addTrustedCertificate(theCertificate, thePersistToStore);
            }
            catch (Exception e) {
                log.warn("Could not add certificate to torvodor key store.", e);
            }
        }
        // Also true when the certificate was already present under any alias, including aliases
        // loaded from the JRE stores.
        return itsX509TrustManager.isCertificateTrusted(theCertificate);
    }

    /**
     * This class stores a single boolean indicating whether the user should try
     * again or not, so that it can be set from within a runnable executed on
     * the event dispatch thread.
     */
    private static class TryAgain
    {
        /**
         * Indicates whether the user should try and authenticate again.
         */
        public boolean itsTryAgain;

        /**
         * Constructor, initializes properties of this object.
         *
         * @param theTryAgain The value to set itsTryAgain to.
         */
        public TryAgain(boolean theTryAgain)
        {
            itsTryAgain = theTryAgain;
        }
    }

    /**
     * Customized Hostname Verifier for special trust of URL hosts. Certain URL
     * hostnames are trusted, even if they don't match the certificate. Also
     * remembers the host that was last not accepted so that it may be
     * potentially added to the list of trusted hostnames since it caused a
     * hostname mismatch.
     */
    private static class CustomizedHostnameVerifier implements HostnameVerifier
    {

        /**
         * The directory where the trusted host file is stored.
         */
        private final String itsStoreLocation;

        /**
         * The file where trusted host names are stored.
         */
        private final String itsStoreFileName;

        /**
         * This was the last hostname that failed so it may be added to our list
         * of trusted hostnames.
         */
        private String itsLastFailedUrlHostname;

        /**
         * List of hostnames that we choose to trust. Populated via add trusted
         * hostnames once the user says to trust a specific hostname or mismatch
         * happens.
         */
        private List<String> itsTrustedUrlHostnames;

        /**
         * Constructor.
         *
         * @throws Exception if there is some problem setting up the verifier.
         */
        public CustomizedHostnameVerifier() throws Exception
        {
            // Hostnames are kept per user in the local config directory, in a file with a fixed
            // name.
            itsStoreLocation = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile().getAbsolutePath();
            itsStoreFileName = "amicasjssehosts";
            // Stays null until verify() rejects a host. verify() resets it on every call, so it
            // holds only the outcome of the latest check.
            itsLastFailedUrlHostname = null;

            // Load the list of trusted hosts.
            itsTrustedUrlHostnames = loadTrustedUrlHostnames();
        }

        /**
         * Verifies whether the given URL hostname should be trusted or not.
         * Keeps track of the last hostname it saw so usually the
         * getLastFailedUrlHostname() call can be made to check to see if the
         * host caused a security exception, and we want to now trust the host.
         *
         * @param theUrlHostname is the hostname that we will verify.
         * @param theSession is the SSL session specific for the given hostname.
         * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String,
         * javax.net.ssl.SSLSession)
         */
        @Override
        public boolean verify(String theUrlHostname, SSLSession theSession)
        {
            // Reset the last failed host name so we don't operate on
            // a host that should have been dealt with.
            itsLastFailedUrlHostname = null;
            // Check to see if the host is in the trusted list of hostnames.
            if (!itsTrustedUrlHostnames.contains(theUrlHostname)) {
                // Keep track of the last url hostname called using this
                // verifier.
                itsLastFailedUrlHostname = theUrlHostname;
            }
            // Does the trusted list of hostnames contain this hostname name?
            return itsTrustedUrlHostnames.contains(theUrlHostname);
        }

        /**
         * @return The hostname that was not verified, that caused a user
         *         challenge.
         */
        public String getLastFailedUrlHostname()
        {
            // This value is shared by all connections, so it describes whichever mismatch was
            // checked last.
            return itsLastFailedUrlHostname;
        }

        /**
         * Add the given URL hostname as trusted. When persisting, the stored
         * hostnames are reloaded before the new one is appended and saved.
         *
         * @param theTrustedUrlHostname The URL host name to trust.
         * @param thePersistToStore Whether to also trust this host name in the
         *            future by adding it to the local trusted host file.
         */
        public void addTrustedUrlHostname(String theTrustedUrlHostname, boolean thePersistToStore)
        {
            log.info("Asked to add host name to trusted list: " + theTrustedUrlHostname);
            // The duplicate check is against the in-memory list. A host already trusted for the
            // session is therefore not written to the file even when thePersistToStore is true.
            if (!itsTrustedUrlHostnames.contains(theTrustedUrlHostname)) {
                log.info("Host is not trusted, adding.");
                // Without persisting, the trust lasts only until the JVM exits.
                itsTrustedUrlHostnames.add(theTrustedUrlHostname);

                // Flush the additions to disk.
                if (thePersistToStore) {
                    log.info("Persisting host name to store.");
                    // The file is re-read rather than writing the in-memory list. This means
                    // session-only hosts are never saved, while lines added to the file since
                    // startup are kept.
                    List<String> aTrustedHostnameList = loadTrustedUrlHostnames();
                    aTrustedHostnameList.add(theTrustedUrlHostname);
                    saveTrustedUrlHostnames(aTrustedHostnameList);
                }
            }
            else {
                log.info("Host is already trusted, no further action.");
            }
        }

        /**
         * Checks whether the given URL hostname is trusted or not.
         *
         * @param theTrustedUrlHostname Hostname to check.
         * @return true if the hostname is trusted, false otherwise.
         */
        public boolean isUrlHostnameTrusted(String theTrustedUrlHostname)
        {
            return itsTrustedUrlHostnames.contains(theTrustedUrlHostname);
        }

        /**
         * @return The list of trusted hostname strings loaded in from the store
         *         directory.
         */
        private List<String> loadTrustedUrlHostnames()
        {
            // Returns an empty list when the file is missing or unreadable. On a read error
            // partway through, the lines read so far are still returned.
            List<String> aTrustedHostnameList = new ArrayList<String>();
            File aFile = new File(itsStoreLocation, itsStoreFileName);
            if (aFile.exists()) {
                log.info("Trusted host file found, loading: " + aFile.getAbsolutePath());
                FileReader aFileReader;
                try {
                    // FileReader uses the platform default charset, and FileWriter in
                    // saveTrustedUrlHostnames does the same.
                    aFileReader = new FileReader(aFile);
                    BufferedReader aBufferedReader = new BufferedReader(aFileReader);
                    try {
                        String aLine = null;
                        while ((aLine = aBufferedReader.readLine()) != null) {
                            // Each line is one entry, compared exactly by contains(): no trimming
                            // or case folding, so "Host" and "host" are different entries and a
                            // blank line becomes an empty entry.
                            aTrustedHostnameList.add(aLine);
                        }
                    }
                    catch (Exception e) {
                        log.warn("Problem reading line from trusted host file.", e);
                    }
                    finally {
                        aBufferedReader.close();
                    }
                }
                catch (Exception e) {
                    log.warn("Could not load trusted host file.", e);
                }
            }
            else {
                log.info("No trusted host file found: " + aFile.getAbsolutePath());
            }
            return aTrustedHostnameList;
        }

        /**
         * Save the given trusted URL hostname strings to the trusted url
         * hostnames store.
         *
         * @param theTrustedUrlHostnames The list of hostname strings to save.
         */
        private void saveTrustedUrlHostnames(List<String> theTrustedUrlHostnames)
        {
            File aFile = new File(itsStoreLocation, itsStoreFileName);
            try {
                // FileWriter truncates the file, so the whole list is rewritten. If writing fails
                // partway, the file holds only the lines written before the failure.
                FileWriter aFileWriter = new FileWriter(aFile);
                BufferedWriter aBufferedWriter = new BufferedWriter(aFileWriter);
                try {
                    for (String aTrustedUrlHostname : theTrustedUrlHostnames) {
                        // A plain "\n" separator is used on every platform; readLine accepts it
                        // when loading.
                        aBufferedWriter.write(aTrustedUrlHostname + "\n");
                    }
                }
                catch (Exception e) {
                    log.warn("Problem writing line to trusted host file.", e);
                }
                finally {
                    aBufferedWriter.close();
                }
            }
            catch (Exception e) {
                log.warn("Could not save to trusted host file.", e);
            }
        }
    }

    /**
     * X509 Trust Manager for determining whether the given certificate should
     * be trusted or not. Keeps track of our own store of trusted certificates
     * as well as the main store. This trust manager also tracks the last
     * certificate chain that was not accepted so it may be accessed in the
     * future.
     */
    private static class CustomizedX509TrustManager implements X509TrustManager
    {

        /**
         * The password for the local torvodor certificate store.
         */
        private final String itsKeyStorePassword;

        /**
         * The directory where the local key store file is stored.
         */
        private final String itsKeyStoreLocation;

        /**
         * The file name of the local key store.
         */
        private final String itsKeyStoreFileName;

        /**
         * Java certificate store into which we place all trusted certificates.
         */
        private final KeyStore itsKeyStore;

        /**
         * The certificate manager that we extend.
         */
        private X509TrustManager itsDefaultX509TrustManager;

        /**
         * The certificate chain that did not pass verification.
         */
        private X509Certificate[] itsLastFailedCertificateChain;

        /**
         * Log4j logger object used to log the progress of things.
         */
        private static final Logger log = Logger.getLogger(CustomizedX509TrustManager.class);

        /**
         * Constructor.
         *
         * @throws Exception if there is some problem setting up and loading
         *             certificates from default java certificate stores.
         */
        public CustomizedX509TrustManager() throws Exception
        {
            log.debug("CustomizedX509TrustManager instance created.");

            // The same password opens the local key store file and is used again when saving to
            // it.
            itsKeyStorePassword = "halo";
            itsKeyStoreLocation = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile().getAbsolutePath();
            itsKeyStoreFileName = "amicasjssecerts";
            // Loading with a null stream yields an empty JKS store, which the calls below fill.
            itsKeyStore = KeyStore.getInstance("JKS");
            itsKeyStore.load(null, itsKeyStorePassword.toCharArray());

            // Add one store at a time. Aliases already present are skipped,
            // so earlier stores take priority over later ones.
            String aJreSecurityPath = System.getProperty("java.home") + File.separator + "lib" +
                    File.separator + "security";
            // Loading order sets priority: the JRE cacerts, the JRE jssecacerts, the user
            // deployment store, then the local file. A local-file certificate under an alias
            // already taken by an earlier store is dropped from memory. Missing files are skipped.
            addKeyStoreContents(aJreSecurityPath + File.separator + "cacerts", "changeit");
            addKeyStoreContents(aJreSecurityPath + File.separator + "jssecacerts", "changeit");
            // The user deployment directory is resolved two levels above the roaming config
            // directory.
            String aLocalSunSecurityDirectory = new File(TorvodorApplicationDirectoryLocator
                    .getUserSpecificRoamingConfigPathFile(), "../../Sun/Java/Deployment/Security").getAbsolutePath();
            addKeyStoreContents(aLocalSunSecurityDirectory + File.separator + "trusted.jssecerts", "");
            addKeyStoreContents(itsKeyStoreLocation + File.separator + itsKeyStoreFileName, itsKeyStorePassword);

            // Create the default trust manager that we will extend and use for
            // final trust verification.
            initializeDefaultTrustManager();

            // Default to no failed certificate chain.
            itsLastFailedCertificateChain = null;
        }

        /**
         * Returns a list of certificate issuers that we accept.
         *
         * @return an array of the X509 certificates that we trust..
         */
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // Issuers come from the combined in-memory store, not from the JRE store alone.
            return itsDefaultX509TrustManager.getAcceptedIssuers();
        }

        /**
         * Checks the client certificate chain using the default trust manager.
         *
         * @param theChain The chain of certificates to trust.
         * @param theAuthType The authorization type.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] theChain, String theAuthType)
            throws CertificateException
        {
            // Client checks are delegated without recording a failed chain.
            itsDefaultX509TrustManager.checkClientTrusted(theChain, theAuthType);
        }

        /**
         * Checks whether the chain of certificates are trusted by our custom
         * Java trust store or the default Java trust store. This actually
         * performs the checking, it is verification of the certificates. On
         * untrusted certificate, this method will throw a
         * CertificateException.
         *
         * @param theChain is the array of certificates to check.
         * @param theAuthType is the authentication type.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] theChain, String theAuthType)
            throws CertificateException
        {
            // Assume no certificate is trusted until something
            // passes verification. The last failed chain is
            // only valid during previous checkServerTrusted check.
            // If another call comes along and we fail, we should
            // assume the last failed chain is not valid.
            itsLastFailedCertificateChain = null;

            // Only CertificateException is caught, so other exceptions from the delegate leave the
            // last failed chain null.
            try {

                // Check to see if this certificate is trusted by any of our
                // trust mangers.
                itsDefaultX509TrustManager.checkServerTrusted(theChain, theAuthType);
            }
            catch (CertificateException e) {
                // The array passed in is stored as is, so the recorded chain is the caller's
                // array.
                log.warn("CustomizedX509TrustManager called with a non-trusted certificate for "
                    + theChain[0].getSubjectDN().getName());

                // Set the last failed certificate chain so that it's retrieved.
                itsLastFailedCertificateChain = theChain;

                // Throw the CertificateException up the stack.
                throw e;
            }
        }

        /**
         * The certificate chain that did not pass verification. Null if it
         * passed or if checkServerTrusted has not been called. This chain will
         * also be set to null on execution of another checkServerTrusted call.
         *
         * @return the last certificate chain that was not accepted, or null if
         *         there isn't one.
         */
        public X509Certificate[] getLastFailedCertificateChain()
        {
            return itsLastFailedCertificateChain;
        }

        /**
         * Adds a single trusted certificate to the existing local certificate
         * store. Persists the certificate to the local persistent store and
         * re-initializes the trust manager.
         *
         * @param theCertificate The certificate to add to the local keystore.
         * @param thePersistToStore Whether to also trust the certificate in the
         *            future by adding it to the local key store.
         * @throws Exception if there is some problem with the certificate or
         *             the JKS store.
         */
        public void addTrustedCertificate(X509Certificate theCertificate, boolean thePersistToStore)
            throws Exception
        {
            // Storage goes in three stages: the in-memory store, then optionally the file, then
            // rebuilding the delegate trust manager.
            log.info("Asked to add certificate to the trusted store: " + theCertificate.getSubjectDN().getName());

            // Make sure the user doesn't mistakenly add a certificate
            // resulting in duplicate aliased certificates in the key store.
            if (itsKeyStore.getCertificateAlias(theCertificate) == null) {

                // Choose an alias that is unique to the certificate store.
                for (int i = 0; i < Integer.MAX_VALUE; ++i) {
                    // Aliases are the fixed prefix followed by 0, 1, 2, and so on, and the first
                    // one absent from memory is used. With suffixes 0 and 1 taken, suffix 2 is
                    // chosen.
                    String anAlias = "torvodor-" + String.valueOf(i);
                    if (!itsKeyStore.containsAlias(anAlias)) {
                        log.info("Found a free alias for the certificate: " + anAlias);

                        // Add the certificate to the in-memory keystore first,
                        // so that it will be added even if user has no
                        // write-permission on the file system.
                        itsKeyStore.setCertificateEntry(anAlias, theCertificate);
                        // From here on, isCertificateTrusted reports true even if persisting below
                        // throws.
                        log.info("Certificate added to in-memory key store.");

                        // Add the certificate to the local, persistent store.
                        if (thePersistToStore) {
                            InputStream anInputStream = null;
                            OutputStream anOutputStream = null;
                            // The chosen alias was free in memory, but the file may hold an entry
                            // under it that an earlier store shadowed. setCertificateEntry below
                            // replaces that entry.
                            File aKeyStoreFile = new File(itsKeyStoreLocation + File.separator + itsKeyStoreFileName);
                            log.info("Adding certificate to persistent key store: " + aKeyStoreFile);
                            try {

                                // Create or open the file.
                                if (aKeyStoreFile.exists()) {
                                    // With no file, the stream stays null, load creates an empty
                                    // store, and the store call below creates the file.
                                    anInputStream = new FileInputStream(aKeyStoreFile);
                                }

                                // Load into a JKS key store.
                                KeyStore aKeyStore = KeyStore.getInstance("JKS");
                                // A wrong password or a corrupt file throws here. The exception
                                // propagates out of this method after the delegate is rebuilt in
                                // the finally block below.
                                aKeyStore.load(anInputStream, itsKeyStorePassword.toCharArray());

                                // Add the certificate to our local store.
                                aKeyStore.setCertificateEntry(anAlias, theCertificate);

                                // Save the added certificate back to disk.
                                anOutputStream = new FileOutputStream(aKeyStoreFile);
                                // store rewrites the entire file from the reloaded contents plus
                                // the new entry.
                                aKeyStore.store(anOutputStream, itsKeyStorePassword.toCharArray());
                            }
                            finally {
                                if (anInputStream != null) {
                                    try {
                                        anInputStream.close();
                                    }
                                    catch (IOException e) {
                                    }
                                }
                                if (anOutputStream != null) {
                                    try {
                                        anOutputStream.close();
                                    }
                                    catch (IOException e) {
                                    }
                                }
                                initializeDefaultTrustManager();
                            }
                            log.info("Added certificate to persistent key store.");
                        }

                        // Now that we changed the key store, re-initialize
                        // the default x509 trust manager.
                        initializeDefaultTrustManager();
                        // Only one alias is used per certificate.
                        break;
                    }
                }
            }
            else {
                log.info("Certificate is already trusted.");
            }
        }

        /**
         * @param theCertificate The Certificate to check.
         * @return whether the given certificate is trusted in the keystore or
         *         not.
         */
        public boolean isCertificateTrusted(X509Certificate theCertificate)
        {
            // Checks only whether the exact certificate is present in the in-memory store; it does
            // not validate any chain.
            try {

                // Does the in-memory key store even have a certificate alias
                // for the certificate?
                if (itsKeyStore != null && itsKeyStore.getCertificateAlias(theCertificate) != null) {

                    // Return true if the alias was found.
                    return true;
                }
            }
            catch (KeyStoreException e) {
                log
                    .warn("Exception thrown trying to get the certificate alias from local store",
                        e);
            }

            // Return false by default, we cannot verify the certificate.
            return false;
        }

        /**
         * Initializes the default trust manager used by this certificate
         * manager.
         *
         * @throws Exception if trust manager could not be initialized.
         */
        private void initializeDefaultTrustManager() throws Exception
        {
            TrustManagerFactory aTrustManagerFactory = TrustManagerFactory.getInstance("PKIX");
            // The factory reads the store's trusted certificates when it is initialized, so every
            // change to itsKeyStore needs this method to run again before handshakes see it.
            aTrustManagerFactory.init(itsKeyStore);
            TrustManager[] aTrustManagerList = aTrustManagerFactory.getTrustManagers();
            // The first X509TrustManager wins. If none is returned, the previous delegate stays in
            // place, which is null on the first call.
            for (int i = 0; i < aTrustManagerList.length; ++i) {
                if (aTrustManagerList[i] instanceof X509TrustManager) {
                    itsDefaultX509TrustManager = (X509TrustManager) aTrustManagerList[i];
                    break;
                }
            }
        }

        /**
         * Add the certificate entries of the key store at the given path into
         * the in-memory key store. Aliases already present in memory and
         * private key entries are skipped.
         *
         * @param thePath the key store to add, will not add anything if the
         *            file does not exist at the given path.
         * @param thePassword for the certificate store file.
         */
        private void addKeyStoreContents(String thePath, String thePassword)
        {
            File aFile = new File(thePath);
            log.info("Adding contents of key store to our in-memory key store: " + thePath);

            // Try to see if the given file even exists.
            if (aFile.exists()) {
                log.info("Key store found, adding.");

                // Open the path provided.
                try {
                	// The try-with-resources closes the stream even when loading fails.
                	try (InputStream anInputStream = new FileInputStream(aFile)) {
	                    // Load the key store data into a JKS key store.
	                    KeyStore aKeyStore = KeyStore.getInstance("JKS");
	                    // The file is read as JKS. A wrong password or a different format throws
	                    // here, before any alias is copied, so nothing from this file is added.
	                    aKeyStore.load(anInputStream, thePassword.toCharArray());
	
	                    // Loop through all aliases adding certificates only to
	                    // the in-memory list.
	                    Enumeration<String> anEnumeration = aKeyStore.aliases();
	                    while (anEnumeration.hasMoreElements()) {
	                        String anAlias = anEnumeration.nextElement();
	                        if (log.isDebugEnabled()) {
	                            log.debug("Processing certificate with alias: " + anAlias);
	                        }
	
	                        // Does the in-memory store contain the alias?
	                        if (!itsKeyStore.containsAlias(anAlias)) {
	                            // Logged before the entry type is known, so it also appears for
	                            // key entries that are then skipped.
	                            log.debug("Adding certificate to in-memory key store.");
	
	                            // check to see if we can even add this
	                            // particular certificate.
	                            if (aKeyStore.isCertificateEntry(anAlias)) {
	                                // Only trusted-certificate entries are copied into memory.
	                                itsKeyStore.setCertificateEntry(anAlias, aKeyStore.getCertificate(anAlias));
	                            }
	                            // It's a key entry, do not trust all the
	                            // certificates in the chain.
	                            else if (aKeyStore.isKeyEntry(anAlias)) {
	                                log.debug("Skipping the private key entry with alias: " + anAlias);
	                            }
	                        }
	                        else {
	                            log.debug("Certificate with given alias already exists in-memory, skipping.");
	                        }
	                    }
                	}
                } catch (Exception e) {
                    // Any failure is logged and skipped, so an unreadable store never stops the
                    // others from loading.
                    log.warn("Could not add contents of " + thePath + " to key store for custom x509 trust manager",
                        e);
                }
            }
            else {
                log.info("Key store not found, skipping.");
            }
        }
    }
}
