/*
 * Small standalone program that installs a process-wide default HTTPS socket factory and then
 * prints what Functions.getURL returns for one fixed address. acceptSSL must run before that fetch
 * so the connection picks up the new factory. processText2 is a separate link-rewriting helper
 * driven by the shared compiled pattern.
 */
package wfr;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import unnamed.a;

import wfr.util.Functions;

class Test {

    /**
     * Compiled once and shared by every call; processText2 reads capture groups 1 to 4 from each
     * match, so the expression must define at least four groups.
     */
    private static final Pattern URLpattern = Pattern
            .compile(a.a(""), Pattern.CASE_INSENSITIVE);


    /**
     * Builds a TLS context from the platform default trust managers, because the null KeyStore
     * makes the factory use the default trust store. It then sets that context as the default for
     * every later HttpsURLConnection in the JVM. The default is replaced only on the last step, so
     * any failure before it leaves the previous factory in place.
     */
    public static void acceptSSL() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance(a.a(""));
            sc.init(null, tms, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(a.a(""));
        acceptSSL();
        System.out.print(Functions.getURL(a.a("")));
    }

    /**
     * Rewrites each match into a link made from group 1, the full target (group 2 plus group 3),
     * display text and group 4. When the target is longer than len, the display keeps only the
     * first and last len/3 characters of group 3; for example, len 30 keeps 10 and 10.
     */
    private static String processText2(String message, int len) {
        Matcher matcher = URLpattern.matcher(message);
        StringBuffer result = new StringBuffer();
        int comprimento = len / 3;
        while (matcher.find()) {
            String displayUrl = matcher.group(2) + matcher.group(3);
            String fullUrl = matcher.group(2) + matcher.group(3);
            if (displayUrl.length() > len) {
                displayUrl = matcher.group(2) + matcher.group(3).substring(0, comprimento) + a.a("") + matcher.group(3).substring(matcher.group(3).length() - comprimento);
            }
            String linkTemplate = matcher.group(1) + a.a("") + fullUrl + a.a("") + displayUrl + a.a("") + matcher.group(4);
            // appendReplacement copies the text between matches into result and treats dollar
            // signs and backslashes in the template as special.
            matcher.appendReplacement(result, linkTemplate);
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
