/*
 * Builds TLS sockets for the Apache HTTP client from a TLS context whose trust managers come from
 * the given key store. Both createSocket overloads go through that context instead of the
 * inherited one.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustStoreSocketFactory extends SSLSocketFactory {
    /**
     * Each factory gets its own TLS context, initialised once in the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    
    public TrustStoreSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent is given the same key store, so its inherited hostname verifier is also ready
        // for use in the layered overload.
        super(truststore);
        // Trust only the certificates held in the given key store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        // Passing null key managers means no client certificate is offered; the null random source
        // leaves the default in place.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }
    
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing connected socket in TLS for the named host and port; with autoClose,
        // closing the TLS socket also closes the underlying one.
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The host name is checked against the server certificate before the socket is returned; a
        // mismatch throws out of this method.
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }
}
