/*
 * Fetches a link over URLConnection and turns the response into a result of type T built by
 * subclasses. The constructor normalises the link and derives its root; process builds each
 * request, follows 301 and 302 redirects, checks the final status, unwraps gzip, reads a charset
 * from Content-Type and passes the stream to processContent. process calls createRequest and
 * prepareRequest for each connection, onUrlChanged on each 301 and processResponse once for the
 * last connection. Network, TLS and decoding failures become LinkHandlerException with localised
 * messages from the Context.
 */
package com.lorletra.aggregator.http;

import android.content.Context;
import android.os.Build;

import com.lorletra.aggregator.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class LinkHandler<T> {

    private static final String TAG = LinkHandler.class.getName();

    private static String userAgent;
    private static String userAgentShort;

    protected final String link;
    protected final String linkRoot;

    /**
     * When a subclass sets this, requests send the short user agent instead of the long one.
     */
    private boolean useShortUserAgent;

    public LinkHandler(String link) throws LinkHandlerException {
        try {
            if (link.startsWith("feed://")) {
                link = link.replace("feed://", "http://");
            }

            URL url = new URL(link);
            linkRoot = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/").toString();
        } catch (IOException exception) {
            throw new LinkHandlerException("Invalid link: " + exception.getMessage(), exception);
        }

        this.link = link;
    }

    protected void setUseShortUserAgent(boolean useShortUserAgent) {
        this.useShortUserAgent = useShortUserAgent;
    }

    public final T process(Context context) throws LinkHandlerException {
        try {
            // Both user agents are static, built on the first process call and then shared by
            // every instance; the short form ends in ,gzip and the long form adds the Android
            // release and board.
            if (userAgent == null) {
                userAgentShort = "Aggregator/2.22.000";
                userAgent = userAgentShort + " (Android/" + Build.VERSION.RELEASE + "; " + Build.BOARD + ")";
                userAgentShort += ",gzip";
            }

            URLConnection request;
            T content = null;
            int responseCode = 0;

            boolean redirect;
            String requestLink = link;
            int redirects = 0;
            // Each pass opens a new connection and repeats as long as the server answers 301 or
            // 302, following at most 20 of them; a 301 or 302 after that ends in
            // UnexpectedResponseCodeException.
            do {
                redirect = false;

                // Each redirect target gets a fresh connection built through the overridable
                // hooks.
                request = createRequest(requestLink);
                // Gzip is asked for by hand, so the body is unwrapped below only when
                // Content-Encoding is exactly gzip.
                request.addRequestProperty("Accept-Encoding", "gzip");
                request.addRequestProperty("User-Agent", useShortUserAgent ? userAgentShort : userAgent);
                prepareRequest(request);

                // These are set after prepareRequest, so the 5 s connect and 60 s read limits
                // replace any values a subclass sets there.
                request.setConnectTimeout(5000);
                request.setReadTimeout(60000);

                if (request instanceof HttpURLConnection) {
                    HttpURLConnection httpRequest = (HttpURLConnection) request;

                    if (request instanceof HttpsURLConnection) {
                        HttpsURLConnection https = (HttpsURLConnection) request;
                        try {
                            // init with three nulls uses the default key managers, trust managers
                            // and random source; if setup fails the connection keeps its default
                            // socket factory. The factory must be set before getResponseCode,
                            // which opens the connection.
                            SSLContext sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, null, null);
                            TLSSocketFactory tlsSocketFactory = new TLSSocketFactory(sslContext.getSocketFactory());
                            https.setSSLSocketFactory(tlsSocketFactory);
                        } catch (GeneralSecurityException exception) {
                            // ignore
                        }
                    }

                    // Connections that are not HTTP skip this block, leave responseCode at 0 and
                    // so end in UnexpectedResponseCodeException below.
                    responseCode = httpRequest.getResponseCode();

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_MOVED_TEMP: // 302
                        case HttpURLConnection.HTTP_MOVED_PERM: // 301
                            // The Location header is used as the next request link as given; only
                            // a permanent 301 is reported to onUrlChanged, so subclasses can keep
                            // the new address.
                            requestLink = httpRequest.getHeaderField("Location");

                            redirect = true;

                            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                                onUrlChanged(requestLink);
                            }

                            break;
                    }

                }
            } while (redirect && ++redirects <= 20);

            // Runs for the last connection whatever its status and before the status check, so it
            // also sees error responses.
            processResponse(request);

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: // 200
                case 226: // IM used
                    InputStream contentInputStream = request.getInputStream();

                    if ("gzip".equals(request.getContentEncoding())) {
                        contentInputStream = new GZIPInputStream(contentInputStream);
                    }

                    String contentEncoding = null;

                    // With Content-Type text/html; charset=ISO-8859-1 the encoding is ISO-8859-1;
                    // without a charset it stays null and processContent decides.
                    String contentType = request.getContentType();
                    if (contentType != null) {
                        contentEncoding = EncodingUtils.getContentCharset(contentType);
                    }

                    content = processContent(contentInputStream, contentEncoding);
                    break;
                default:
                    throw new UnexpectedResponseCodeException(responseCode);
            }

            return content;
        } catch (IllegalArgumentException exception) {
            // Any IllegalArgumentException or IllegalStateException raised in the try block is
            // reported as an invalid URL.
            throw new LinkHandlerException(context.getString(R.string.url_handler__invalid_url));
        } catch (IllegalStateException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__invalid_url));
        } catch (UnknownHostException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__unknown_host), exception);
        } catch (SocketTimeoutException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__timeout), exception);
        } catch (SocketException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__cannot_open_connection), exception);
        } catch (SSLException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__untrusted, exception.getMessage()), true, exception);
        } catch (UnsupportedEncodingException exception) {
            throw new LinkHandlerException(context.getString(R.string.url_handler__unsupported_encoding, exception.getMessage()), exception);
        } catch (IOException exception) {
            // Any other IOException, including a malformed redirect URL, keeps its own message,
            // and the class name stands in when that message is null.
            String message = exception.getMessage();
            if (message == null) {
                message = exception.getClass().getName();
            }
            throw new LinkHandlerException(message, exception);
        }
    }

    /**
     * <p>
     * Creates a request for the URL.
     * </p>
     *
     * @return
     *         The request
     *
     * @throws IOException
     */
    protected URLConnection createRequest(String url) throws IOException {
        return new URL(url).openConnection();
    }

    /**
     * <p>
     * Prepares request.
     * </p>
     *
     * @param request
     *         The created request
     */
    protected void prepareRequest(URLConnection request) {
    }

    /**
     * <p>
     * Is called when the URL of the request is changed.
     * </p>
     *
     * @param url
     *         The new URL
     */
    protected void onUrlChanged(String url) {
    }

    /**
     * Is called after the response headers are received.
     *
     * @param response
     *         The response
     */
    protected void processResponse(URLConnection response) {
    }

    /**
     * <p>
     * Processes the content received in response.
     * </p>
     *
     * @param contentInputStream
     *         The input stream of the content of the response
     * @param contentEncoding
     *         Content encoding as reported by the HTTP request Content-Type header
     *
     * @return
     *         Processed response
     *
     * @throws IOException
     * @throws LinkHandlerException
     */
    protected abstract T processContent(InputStream contentInputStream, String contentEncoding) throws IOException, LinkHandlerException;

    protected String fixLink(String link) {
        if (link != null) {
            link = link.trim();
            if (link.startsWith("/")) {
                link = linkRoot + link.substring(1);
            } else if (!link.contains("://")) {
                link = linkRoot + link;
            }
        }
        return link;
    }

    /**
     * Wraps the factory from the TLS context, routes every created socket through patchSocket and
     * passes cipher suite queries straight through. As an inner class, each instance holds a
     * reference to its LinkHandler.
     */
    public class TLSSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory socketFactory;

        public TLSSocketFactory(SSLSocketFactory socketFactory) {
            this.socketFactory = socketFactory;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.socketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.socketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return patchSocket(this.socketFactory.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patchSocket(this.socketFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patchSocket(this.socketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patchSocket(this.socketFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patchSocket(this.socketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patchSocket(this.socketFactory.createSocket(address, port, localAddress, localPort));
        }

        // enables only the TLS protocols supported by the socket
        private Socket patchSocket(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                List<String> tlsProtocols = new ArrayList<>();
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    // A protocol is kept only when its name starts with TLS, so SSL-prefixed
                    // protocols stay disabled even when the socket supports them.
                    if (protocol.startsWith("TLS")) {
                        tlsProtocols.add(protocol);
                    }
                }
                sslSocket.setEnabledProtocols(tlsProtocols.toArray(new String[tlsProtocols.size()]));
            }
            return socket;
        }

    }

}
