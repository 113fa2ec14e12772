package jec.framework.exchange.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jec.ExchangeGeneralException;
import jec.ItemNotFoundException;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.utils.AppLogger;
import jec.utils.RecipientUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebDAV session, property fetch, status handling, URL encoding and the date formats shared by the
 * clients.
 */
public class ExchangeUtil {

    /**
     * The 'Z' is literal; only formatUtc also sets the GMT zone.
     */
    private static final String EXCHANGE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Random random = new Random();

    /**
     * Opens the folder baseUrl + [prefix/] + mailbox + "/" + folder (folder "" is the mailbox root)
     * and checks the session with a PROPFIND. Basic authentication is the default; useFba signs in
     * through the OWA form at fbaPath first and then works with its cookies; useNtlm sends NT
     * credentials with the domain.
     */
    public static WebdavResource getWebdavResource(String baseUrl, String prefix, String mailbox, String folder, String user, String password,
            boolean useSsl, boolean useFba, boolean useNtlm, String fbaPath, String domain) throws ExchangeGeneralException {
        // baseUrl must end with '/', since nothing is inserted after it; a null folder leaves the
        // URL ending in "mailbox/".
        String url = baseUrl + ((prefix != null && prefix.length() > 0) ? prefix + "/" : "") + mailbox + "/"
                + (folder == null ? "" : RecipientUtils.encodeFolderName(folder));
        AppLogger.getLogger().debug("getWebdavResource: " + url + " fba: " + useFba + " ntlm: " + useNtlm);
        try {
            // The scheme prefix alone picks HttpsURL.
            HttpURL httpUrl = url.startsWith("https") ? new HttpsURL(url.toCharArray()) : new HttpURL(url.toCharArray());
            if (!useFba) {
                // NT credentials use the URL's host as the workstation name.
                Credentials credentials = useNtlm ? new NTCredentials(user, password, httpUrl.getHost(), domain)
                        : new UsernamePasswordCredentials(user, password);
                return new WebdavResource(httpUrl, credentials, WebdavResource.BASIC, 0);
            }
            // NOACTION sends nothing yet, so the first request can carry the sign-in cookies.
            WebdavResource wdr = new WebdavResource(httpUrl, WebdavResource.NOACTION, 0);
            HttpClient client = wdr.retrieveSessionInstance();
            // The form is posted on the session's own client, so the cookies it sets stay in the
            // state that every later request of this resource uses.
            PostMethod login = new PostMethod(httpUrl.getScheme() + "://" + httpUrl.getAuthority() + fbaPath);
            login.addParameter("destination", url);
            login.addParameter("flags", "0");
            login.addParameter("username", (domain != null && domain.length() > 0) ? domain + "\\" + user : user);
            login.addParameter("password", password);
            login.addParameter("SubmitCreds", "Log On");
            login.addParameter("trusted", "0");
            client.executeMethod(login);
            login.releaseConnection();
            Cookie[] cookies = client.getState().getCookies();
            boolean gotSession = false;
            // Success is judged only by a cookie named "sessionid"; the post's status is not
            // checked.
            for (int i = 0; i < cookies.length; i++) {
                if ("sessionid".equals(cookies[i].getName())) gotSession = true;
            }
            if (!gotSession) {
                throw new AuthenticationException("form based authentication failed for " + user + " at " + fbaPath);
            }
            // The first request with the cookies; a 401 or 440 here ends as
            // AuthenticationException.
            wdr.setProperties(WebdavResource.BASIC, 0);
            return wdr;
        } catch (HttpException ex) {
            if (ex.getReasonCode() == 401 || ex.getReasonCode() == 440) {
                throw new AuthenticationException("authentication failed for " + user + " at " + url);
            }
            throw new ExchangeGeneralException("getWebdavResource " + url + " failed: " + ex.getReasonCode() + " " + ex.getMessage());
        } catch (IOException ex) {
            // Any other I/O failure, including during the form post, counts as unreachable.
            throw new ConnectException("cannot connect to " + url + ": " + ex.getMessage());
        }
    }

    /**
     * PROPFIND with depth 0 on url for the given names ("namespace" + "localname", split at the last
     * ':' or '/'; a bare name is a DAV: property). The map holds every property of the answer under
     * its prefixed tag name; a multi-valued property holds its child elements as XML.
     */
    public static HashMap getProperties(HttpClient client, String url, Vector names) throws IOException, ExchangeGeneralException {
        Vector propertyNames = new Vector();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            // "urn:schemas:httpmail:subject" splits into "urn:schemas:httpmail:" and "subject";
            // "displayname" becomes a DAV: property.
            int split = Math.max(name.lastIndexOf(':'), name.lastIndexOf('/'));
            if (split < 0) propertyNames.add(new PropertyName("DAV:", name));
            else propertyNames.add(new PropertyName(name.substring(0, split + 1), name.substring(split + 1)));
        }
        PropFindMethod propFind = new PropFindMethod(url, 0, propertyNames.elements());
        int status = client.executeMethod(propFind);
        HashMap values = new HashMap();
        // A missing resource gives an empty map, so callers see every property as absent.
        if (status == 404) {
            return values;
        }
        handleStatusCode(status, url);
        Enumeration responses = propFind.getResponses();
        // Depth 0 yields one response at most; only the first is read.
        if (responses.hasMoreElements()) {
            Enumeration properties = ((ResponseEntity) responses.nextElement()).getProperties();
            while (properties.hasMoreElements()) {
                BaseProperty property = (BaseProperty) properties.nextElement();
                values.put(property.getName(), propertyValue(property));
            }
        }
        return values;
    }

    private static String propertyValue(BaseProperty property) {
        NodeList children = property.getElement().getChildNodes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                // Only element children are kept, each with its flattened, escaped text;
                // attributes and nesting are dropped.
                sb.append("<" + child.getNodeName() + ">" + escapeXml(child.getTextContent()) + "</" + child.getNodeName() + ">");
            }
        }
        // Without element children the property's plain text is the value.
        return sb.length() > 0 ? sb.toString() : property.getPropertyAsString();
    }

    public static void handleStatusCode(int status, String context) throws ExchangeGeneralException {
        // Every 2xx passes, including 207 multistatus.
        if (status >= 200 && status < 300) return;
        String where = context == null ? "" : " (" + context + ")";
        if (status == 401 || status == 440) throw new AuthenticationException("not authorized, status " + status + where);
        if (status == 404) throw new ItemNotFoundException("not found, status 404" + where);
        throw new ExchangeGeneralException("request failed, status " + status + where);
    }

    /**
     * Always throws: a redirect or refusal that reached the caller as a URIException ends the call.
     */
    public static void resolveRedirect(URIException ex, String context) throws ExchangeGeneralException {
        String message = ex.getMessage() + (context == null ? "" : " (" + context + ")");
        if (ex instanceof HttpException) {
            int code = ((HttpException) ex).getReasonCode();
            // A message containing "owalogon" is read as a redirect to the sign-in page.
            if (code == 401 || code == 440 || (ex.getMessage() != null && ex.getMessage().indexOf("owalogon") >= 0)) {
                throw new AuthenticationException(message);
            }
        }
        throw new ExchangeGeneralException(message);
    }

    /**
     * The last path segment of the URL without its .eml extension, still encoded; null if there is
     * none.
     */
    public static String getUniqueIdFromUrl(String url) {
        if (url == null) return null;
        String path = url;
        // ".../Inbox/Hello%20World.EML/?x=1" gives "Hello%20World"; the extension check ignores
        // case.
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.toLowerCase().endsWith(".eml")) name = name.substring(0, name.length() - 4);
        return name.length() == 0 ? null : name;
    }

    public static String decodeSafely(String s) {
        if (s == null) return null;
        try {
            // '+' is protected so it stays '+' rather than becoming a space; malformed escapes
            // return the input unchanged.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException ex) {
            return s;
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    public static String encodeUrlPath(String s) throws URIException {
        return URIUtil.encodePath(s, "UTF-8");
    }

    /**
     * Percent-encodes the characters that may not stand in a URL (spaces, non-ASCII, brackets and
     * the like) and keeps existing %XX escapes and the URL's own delimiters.
     */
    public static String encodeUrlSafely(String url) {
        if (url == null) return null;
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = url.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                // Each UTF-8 byte is checked, so "é" becomes "%C3%A9"; "a b%2Fc%zz" becomes
                // "a%20b%2Fc%25zz".
                boolean escape = b <= 0x20 || b >= 0x7f || "\"<>[]{}|\\^`".indexOf(b) >= 0
                        || (b == '%' && !(i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])));
                if (escape) sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16))).append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                else sb.append((char) b);
            }
        } catch (UnsupportedEncodingException ex) {
            return url;
        }
        return sb.toString();
    }

    private static boolean isHex(byte b) {
        // Bytes of 0x80 and above map to high chars and never count as hex.
        return Character.digit((char) b, 16) >= 0;
    }

    public static String escapeBrackets(String url) {
        return url == null ? null : url.replace("[", "%5B").replace("]", "%5D");
    }

    /**
     * Prints the default-zone wall clock with a literal Z; callers shift the date to GMT first.
     */
    public static String formatDate(Date date) {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(EXCHANGE_DATE_FORMAT).format(date);
    }

    public static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    public static String formatLocalDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Parses the server's dates (UTC, with or without milliseconds or a zone designator) into real
     * instants; null or unparsable text gives null.
     */
    public static Date parseExchangeDate(String s) {
        if (s == null || s.trim().length() == 0) return null;
        String text = s.trim();
        try {
            // Tried in turn: "2004-05-01T10:00:00Z", then an offset such as "+02:00", then no zone
            // (a space allowed for 'T'), taken as UTC.
            return Date.from(Instant.parse(text));
        } catch (RuntimeException ex) {
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (RuntimeException ex) {
        }
        try {
            return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
        } catch (RuntimeException ex) {
            AppLogger.getLogger().warn("cannot parse date: " + s);
            return null;
        }
    }

    /**
     * The value under key as text; null when it is missing or empty.
     */
    public static String getStringValue(HashMap values, String key) {
        Object value = values == null ? null : values.get(key);
        // An empty value counts the same as a missing one.
        if (value == null || value.toString().length() == 0) return null;
        return value.toString();
    }

    /**
     * Splits a multi-valued property (its child v elements, as getProperties returns them) into its
     * values.
     */
    public static Vector parseValues(String multiValued) {
        if (multiValued == null) return null;
        Vector values = new Vector();
        // Matches v elements with any prefix and attributes, across lines;
        // "<x:v>a</x:v><x:v>b</x:v>" gives [a, b].
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?v(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?v>", Pattern.DOTALL).matcher(multiValued);
        while (m.find()) {
            values.add(unescapeXml(m.group(1)));
        }
        // Text without v elements becomes one value; an empty string gives an empty list.
        if (values.isEmpty() && multiValued.length() > 0) values.add(multiValued);
        return values;
    }

    public static boolean isEmailAddress(String s) {
        // Exactly one '@', with no whitespace, angle brackets or quotes anywhere.
        return s != null && s.matches("[^@\\s<>\"]+@[^@\\s<>\"]+");
    }

    public static String generateHexString(int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Lower-case hex digits.
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    /**
     * Midnight of the start's day in the given zone or GMT shift string ("GMT+02:00"; null = the
     * default zone), as a UTC date string. start is an ordinary, unshifted date.
     */
    public static String allDayStart(Date start, String tzOrShift) {
        return formatUtc(midnight(start, tzOrShift, 0));
    }

    /**
     * Midnight of the day after the start's day, in the same form as allDayStart.
     */
    public static String allDayEnd(Date start, String tzOrShift) {
        return formatUtc(midnight(start, tzOrShift, 1));
    }

    private static Date midnight(Date day, String tzOrShift, int addDays) {
        // An unknown ID makes TimeZone.getTimeZone fall back to GMT.
        Calendar cal = Calendar.getInstance(tzOrShift == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tzOrShift));
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The day is added after the time is cleared; in GMT+02:00, 2004-05-01 15:00 gives start
        // 2004-04-30T22:00:00.000Z and end 2004-05-01T22:00:00.000Z.
        cal.add(Calendar.DATE, addDays);
        return cal.getTime();
    }

    private static String formatUtc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(EXCHANGE_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String escapeXml(String s) {
        // '&' first, so the entities added after it are left intact.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeXml(String s) {
        // "&amp;" last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
