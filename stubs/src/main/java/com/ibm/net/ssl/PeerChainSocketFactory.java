// Part of the stand-in for the vendor JSSE (com.ibm.net.ssl): the socket factory that SSLContext
// hands out. It wraps the platform's factory; its sockets give sessions whose
// getPeerCertificateChain() answers from getPeerCertificates(), as the vendor JSSE's sessions did
// and this JDK's do not. Everything else hands on to the platform's socket and session.
package com.ibm.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings({"removal", "deprecation"})
final class PeerChainSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory platform;

    PeerChainSocketFactory(SSLSocketFactory platform) {
        this.platform = platform;
    }

    private static Socket wrap(Socket s) {
        return s instanceof SSLSocket ? new ChainSocket((SSLSocket) s) : s;
    }

    @Override public Socket createSocket(String host, int port) throws IOException { return wrap(platform.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return wrap(platform.createSocket(host, port, local, localPort));
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return wrap(platform.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return wrap(platform.createSocket(host, port, local, localPort));
    }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrap(platform.createSocket(s, host, port, autoClose));
    }
    @Override public String[] getDefaultCipherSuites() { return platform.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return platform.getSupportedCipherSuites(); }

    /** The platform's socket, with its session wrapped. */
    private static final class ChainSocket extends SSLSocket {
        private final SSLSocket s;

        /**
         * The SSLSocket base of this wrapper is a Socket of its own that is never connected, so
         * members not overridden here act on it and not on s. isBound() gives false,
         * shutdownInput() and shutdownOutput() throw SocketException, and getHandshakeSession()
         * and getApplicationProtocol() throw UnsupportedOperationException, where the platform's
         * socket answers them. getSSLParameters() and setSSLParameters() fall to SSLSocket's
         * defaults, which carry only cipher suites, protocols and the client-auth flags. Settings
         * made through them, such as server names or endpoint identification, therefore never
         * reach s.
         */
        ChainSocket(SSLSocket s) { this.s = s; }

        @Override public SSLSession getSession() {
            SSLSession session = s.getSession();
            return session == null ? null : new ChainSession(session);
        }
        @Override public InputStream getInputStream() throws IOException { return s.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
        @Override public void setSoTimeout(int timeout) throws SocketException { s.setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
        @Override public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override public int getPort() { return s.getPort(); }
        @Override public boolean isConnected() { return s.isConnected(); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public void close() throws IOException { s.close(); }
        @Override public String toString() { return s.toString(); }
        @Override public void startHandshake() throws IOException { s.startHandshake(); }
        @Override public String[] getSupportedCipherSuites() { return s.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return s.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] suites) { s.setEnabledCipherSuites(suites); }
        @Override public String[] getSupportedProtocols() { return s.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return s.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { s.setEnabledProtocols(protocols); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { s.addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { s.removeHandshakeCompletedListener(l); }
        @Override public void setUseClientMode(boolean mode) { s.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return s.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { s.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return s.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { s.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return s.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { s.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return s.getEnableSessionCreation(); }
    }

    /** The platform's session, answering getPeerCertificateChain() too. */
    private static final class ChainSession implements SSLSession {
        private final SSLSession s;

        /**
         * The platform's sessions are ExtendedSSLSession objects, but this wrapper implements
         * SSLSession only. An instanceof ExtendedSSLSession test fails on it, and the extended
         * members, such as getRequestedServerNames(), cannot be reached through it.
         */
        ChainSession(SSLSession s) { this.s = s; }

        @Override public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
            Certificate[] certs = s.getPeerCertificates();
            javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = new ChainCertificate((java.security.cert.X509Certificate) certs[i]);
            return chain;
        }
        @Override public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException { return s.getPeerCertificates(); }
        @Override public Certificate[] getLocalCertificates() { return s.getLocalCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return s.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return s.getLocalPrincipal(); }
        @Override public void invalidate() { s.invalidate(); }
        @Override public boolean isValid() { return s.isValid(); }
        @Override public byte[] getId() { return s.getId(); }
        @Override public SSLSessionContext getSessionContext() { return s.getSessionContext(); }
        @Override public long getCreationTime() { return s.getCreationTime(); }
        @Override public long getLastAccessedTime() { return s.getLastAccessedTime(); }
        @Override public void putValue(String name, Object value) { s.putValue(name, value); }
        @Override public Object getValue(String name) { return s.getValue(name); }
        @Override public void removeValue(String name) { s.removeValue(name); }
        @Override public String[] getValueNames() { return s.getValueNames(); }
        @Override public String getCipherSuite() { return s.getCipherSuite(); }
        @Override public String getProtocol() { return s.getProtocol(); }
        @Override public String getPeerHost() { return s.getPeerHost(); }
        @Override public int getPeerPort() { return s.getPeerPort(); }
        @Override public int getPacketBufferSize() { return s.getPacketBufferSize(); }
        @Override public int getApplicationBufferSize() { return s.getApplicationBufferSize(); }
    }

    /** A javax.security.cert view of a java.security.cert certificate. */
    private static final class ChainCertificate extends javax.security.cert.X509Certificate {
        private final java.security.cert.X509Certificate c;

        ChainCertificate(java.security.cert.X509Certificate c) { this.c = c; }

        @Override public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return c.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }
        @Override public void verify(PublicKey key) throws javax.security.cert.CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                c.verify(key);
            } catch (java.security.cert.CertificateException e) {
                throw new javax.security.cert.CertificateException(e.getMessage());
            }
        }
        @Override public void verify(PublicKey key, String provider) throws javax.security.cert.CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                c.verify(key, provider);
            } catch (java.security.cert.CertificateException e) {
                throw new javax.security.cert.CertificateException(e.getMessage());
            }
        }
        @Override public void checkValidity() throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            checkValidity(new Date());
        }
        @Override public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            try {
                c.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new javax.security.cert.CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
            }
        }
        @Override public PublicKey getPublicKey() { return c.getPublicKey(); }
        @Override public int getVersion() { return c.getVersion() - 1; }
        @Override public BigInteger getSerialNumber() { return c.getSerialNumber(); }
        @Override public Principal getIssuerDN() { return c.getIssuerDN(); }
        @Override public Principal getSubjectDN() { return c.getSubjectDN(); }
        @Override public Date getNotBefore() { return c.getNotBefore(); }
        @Override public Date getNotAfter() { return c.getNotAfter(); }
        @Override public String getSigAlgName() { return c.getSigAlgName(); }
        @Override public String getSigAlgOID() { return c.getSigAlgOID(); }
        @Override public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
        @Override public String toString() { return c.toString(); }
    }
}
