/*
 * A stand-in for the mail server, written for this project's tests and example runs. It does not
 * rebuild that server: it keeps a few mailboxes in memory and answers the requests the library sends.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The mailboxes: folders and items with their properties (namespace + local name, one value or a
 * list), MIME text and attachments. Names resolve case-insensitively; the first spelling is kept.
 */
class Store
{
  static final String DAV = "DAV:", MAIL = "urn:schemas:httpmail:", HDR = "urn:schemas:mailheader:",
      MAPI = "http://schemas.microsoft.com/mapi/", CAL = "urn:schemas:calendar:", CONTACTS = "urn:schemas:contacts:",
      EXCH = "http://schemas.microsoft.com/exchange/", DT = "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/", XMLNS = "xml:";
  static final String SUBMISSION = "##DavMailSubmissionURI##";
  static final String[] FOLDERS = {"Inbox", "Drafts", "Sent Items", "Deleted Items", "Contacts", "Calendar", "Tasks"};
  static final List HEADER_ALIASES = Arrays.asList(new String[] {"to", "from", "cc", "bcc", "subject", "importance"});
  static final List READ_ONLY = Arrays.asList(new String[] {"uid", "href", "displayname", "creationdate", "getlastmodified",
      "isfolder", "iscollection", "resourcetype", "getcontentlength", "hassubs", "childcount"});
  static final List MIME_PROPS = Arrays.asList(new String[] {"to", "from", "cc", "bcc", "subject", "textdescription",
      "htmldescription", "importance"});
  static final List DATE_PROPS = Arrays.asList(new String[] {"getlastmodified", "creationdate", "datereceived", "date",
      "bday", "dtstart", "dtend", "dtstamp"});
  static final String[] IMPORTANCE = {"low", "normal", "high"};
  static final Session SESSION = Session.getInstance(new Properties());

  /** A folder or an item. Attachments are Object[] {name, content type, byte[]}. */
  static class Node
  {
    String name, uid;
    boolean folder;
    Node parent;
    long created, modified;
    byte[] mime;
    LinkedHashMap children = new LinkedHashMap(); // lower-case name -> Node
    LinkedHashMap props = new LinkedHashMap();    // lower-case "ns|local" -> Object[] {ns, local, value}
    ArrayList atts = new ArrayList();

    Node child(String n)
    {
      return (Node) children.get(n.toLowerCase());
    }
  }

  final String domain;
  final LinkedHashMap accounts = new LinkedHashMap(); // lower-case user -> String[] {user, password, display name}
  final LinkedHashMap options = new LinkedHashMap();  // lower-case mailbox -> LinkedHashMap of form fields
  final Node root = new Node();
  private long lastStamp;

  Store(String domain, String[] accountSpecs)
  {
    this.domain = domain;
    root.name = "";
    root.folder = true;
    for (int i = 0; i < accountSpecs.length; i++)
    {
      String[] p = accountSpecs[i].split(":", 3);
      if (p.length < 2 || p[0].length() == 0)
        throw new IllegalArgumentException("account must be user:password, got " + accountSpecs[i]);
      accounts.put(p[0].toLowerCase(), new String[] {p[0], p[1], p.length > 2 ? p[2] : p[0]});
      Node mb = add(root, p[0], true);
      for (int f = 0; f < FOLDERS.length; f++)
        folderClass(add(mb, FOLDERS[f], true));
    }
    folderClass(add(add(root, "public", true), "Public Contacts", true));
  }

  private void folderClass(Node f)
  {
    String n = f.name.toLowerCase();
    String[] c = n.endsWith("contacts") ? new String[] {"contactfolder", "IPF.Contact"} : n.equals("calendar")
        ? new String[] {"calendarfolder", "IPF.Appointment"} : n.equals("tasks") ? new String[] {"taskfolder", "IPF.Task"}
        : new String[] {"mailfolder", "IPF.Note"};
    put(f, DAV, "contentclass", "urn:content-classes:" + c[0]);
    put(f, EXCH, "outlookfolderclass", c[1]);
  }

  // ---------------------------------------------------------------- tree

  synchronized long now()
  {
    lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
    return lastStamp;
  }

  Node add(Node parent, String name, boolean folder)
  {
    Node n = new Node();
    n.name = name;
    n.folder = folder;
    n.uid = UUID.randomUUID().toString().replace("-", "");
    n.created = n.modified = now();
    n.parent = parent;
    parent.children.put(name.toLowerCase(), n);
    parent.modified = now();
    return n;
  }

  void remove(Node n)
  {
    n.parent.children.remove(n.name.toLowerCase());
    n.parent.modified = now();
    n.parent = null;
  }

  void move(Node n, Node dest, String name)
  {
    remove(n);
    n.name = name;
    n.parent = dest;
    dest.children.put(name.toLowerCase(), n);
    n.modified = dest.modified = now();
  }

  /** A copy with a new uid and creation time; the properties, MIME and attachments are kept. */
  Node copy(Node src, Node dest, String name)
  {
    Node c = add(dest, name, src.folder);
    for (Iterator it = src.props.entrySet().iterator(); it.hasNext();)
    {
      java.util.Map.Entry e = (java.util.Map.Entry) it.next();
      Object[] p = ((Object[]) e.getValue()).clone();
      if (p[2] instanceof ArrayList)
        p[2] = new ArrayList((ArrayList) p[2]);
      c.props.put(e.getKey(), p);
    }
    c.atts.addAll(src.atts);
    c.mime = src.mime;
    for (Iterator it = new ArrayList(src.children.values()).iterator(); it.hasNext();)
    {
      Node k = (Node) it.next();
      copy(k, c, k.name);
    }
    return c;
  }

  /** name, or name-1.EML, name-2.EML, ... when the folder already holds it */
  static String freeName(Node folder, String name)
  {
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
    for (int i = 1; folder.child(name) != null; i++)
      name = base + "-" + i + ext;
    return name;
  }

  /** The named child folder, made when missing. */
  Node folder(Node parent, String name)
  {
    Node f = parent.child(name);
    return f != null ? f : add(parent, name, true);
  }

  Node mailbox(Node n)
  {
    while (n.parent != null && n.parent != root)
      n = n.parent;
    return n;
  }

  Node mailboxOf(String user)
  {
    return root.child(user);
  }

  /** The account of an address (user@mail domain) or of a bare user name; null when none. */
  String[] accountFor(String addr)
  {
    addr = addr.trim();
    int at = addr.lastIndexOf('@');
    if (at >= 0)
    {
      if (!addr.substring(at + 1).equalsIgnoreCase(domain))
        return null;
      addr = addr.substring(0, at);
    }
    return (String[]) accounts.get(addr.toLowerCase());
  }

  // ---------------------------------------------------------------- paths

  /** The path's segments, each percent-decoded on its own; empty segments are dropped. */
  static ArrayList segments(String rawPath)
  {
    ArrayList l = new ArrayList();
    String[] s = rawPath.split("/");
    for (int i = 0; i < s.length; i++)
      if (s[i].length() > 0)
        l.add(decode(s[i]));
    return l;
  }

  /**
   * The node a path names. The first segment is a mailbox or "public"; otherwise it is taken as a
   * prefix (Exchange, exchange, ...) and the second one is looked up instead.
   */
  Node resolve(List segs)
  {
    if (segs.isEmpty())
      return root;
    int i = root.child((String) segs.get(0)) != null ? 0 : segs.size() > 1 && root.child((String) segs.get(1)) != null ? 1 : -1;
    if (i < 0)
      return null;
    Node n = root;
    for (; i < segs.size() && n != null; i++)
      n = n.folder ? n.child((String) segs.get(i)) : null;
    return n;
  }

  static String decode(String s)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))
      {
        b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
        b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
    }
    return new String(b.toByteArray(), StandardCharsets.UTF_8);
  }

  private static boolean isHex(char c)
  {
    return Character.digit(c, 16) >= 0;
  }

  /** Percent-encodes everything but the unreserved characters. */
  static String encode(String s)
  {
    StringBuffer b = new StringBuffer();
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++)
    {
      int c = bytes[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0)
        b.append((char) c);
      else
        b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
    }
    return b.toString();
  }

  // ---------------------------------------------------------------- properties

  /** "urn:schemas:httpmail:subject" -> {ns, local}, split at the last ':' or '/'; a bare name is DAV:. */
  static String[] split(String name)
  {
    int i = Math.max(name.lastIndexOf(':'), name.lastIndexOf('/'));
    return i < 0 ? new String[] {DAV, name} : new String[] {ns(name.substring(0, i + 1)), name.substring(i + 1)};
  }

  static String ns(String ns)
  {
    if (ns == null || ns.length() == 0)
      return DAV;
    String[] known = {DAV, MAIL, HDR, MAPI, CAL, CONTACTS, EXCH};
    for (int i = 0; i < known.length; i++)
      if (known[i].equalsIgnoreCase(ns))
        return known[i];
    return ns;
  }

  private static String key(String ns, String local)
  {
    return ns.toLowerCase() + "|" + local.toLowerCase();
  }

  Object raw(Node n, String ns, String local)
  {
    Object[] p = (Object[]) n.props.get(key(ns, local));
    return p == null ? null : p[2];
  }

  void put(Node n, String ns, String local, Object value)
  {
    n.props.put(key(ns, local), new Object[] {ns, local, value});
  }

  /** A property as a client writes it: header aliases, importance and read mapped, MIME rebuilt. */
  void set(Node n, String ns, String local, Object value)
  {
    ns = ns(ns);
    String lc = local.toLowerCase();
    if (ns == HDR && HEADER_ALIASES.contains(lc))
      ns = MAIL;
    if (ns == DAV && READ_ONLY.contains(lc) || ns == MAIL && lc.equals("hasattachment"))
      return;
    if (ns == MAIL && lc.equals("importance") && value instanceof String)
    {
      int i = Arrays.asList(IMPORTANCE).indexOf(((String) value).trim().toLowerCase());
      value = i >= 0 ? String.valueOf(i) : ((String) value).trim();
    }
    if (ns == MAIL && lc.equals("read") && value instanceof String)
      value = ((String) value).trim().equalsIgnoreCase("true") || ((String) value).trim().equals("1") ? "1" : "0";
    if (ns == MAIL && MIME_PROPS.contains(lc))
      n.mime = null;
    put(n, ns, local, value);
    n.modified = now();
  }

  void unset(Node n, String ns, String local)
  {
    ns = ns(ns);
    if (ns == HDR && HEADER_ALIASES.contains(local.toLowerCase()))
      ns = MAIL;
    n.props.remove(key(ns, local));
    n.modified = now();
  }

  /** A property as read: stored, computed or aliased. A String, an ArrayList (multi-valued) or null. */
  Object get(Node n, String ns, String local)
  {
    ns = ns(ns);
    String lc = local.toLowerCase();
    boolean item = !n.folder;
    if (ns == DAV)
    {
      if (lc.equals("uid"))
        return n.uid;
      if (lc.equals("displayname"))
        return n.name;
      if (lc.equals("creationdate"))
        return iso(n.created);
      if (lc.equals("getlastmodified"))
        return iso(n.modified);
      if (lc.equals("isfolder") || lc.equals("iscollection"))
        return n.folder ? "1" : "0";
      if (lc.equals("hassubs") && n.folder)
        return subfolders(n) > 0 ? "1" : "0";
      if (lc.equals("childcount") && n.folder)
        return String.valueOf(n.children.size() - subfolders(n));
      if (lc.equals("getcontentlength"))
        return item ? String.valueOf(mime(n).length) : "0";
      Object v = raw(n, ns, local);
      if (v != null)
        return v;
      if (lc.equals("ishidden"))
        return "0";
      if (lc.equals("getcontenttype") && item)
        return "message/rfc822";
      if (lc.equals("contentclass"))
        return n.folder ? "urn:content-classes:folder" : defaultClass(n);
      return null;
    }
    if (ns == HDR && HEADER_ALIASES.contains(lc))
    {
      Object v = get(n, MAIL, lc);
      if (lc.equals("importance") && v != null && v.toString().matches("[012]"))
        return IMPORTANCE[Integer.parseInt(v.toString())];
      return v;
    }
    if (ns == MAIL)
    {
      Object v = raw(n, ns, local);
      if ((lc.equals("from") || lc.equals("to") || lc.equals("cc") || lc.equals("bcc")) && v instanceof String)
        return render(parseAddresses((String) v));
      if (lc.equals("hasattachment") && item)
        return n.atts.isEmpty() ? "0" : "1";
      if (lc.equals("unreadcount") && n.folder)
        return String.valueOf(unread(n));
      if (v != null || !item)
        return v;
      if (lc.equals("read"))
        return "0";
      if (lc.equals("importance"))
        return "1";
      if (lc.equals("datereceived"))
        return iso(n.created);
      return null;
    }
    Object v = raw(n, ns, local);
    Matcher m = Pattern.compile("(?i)email([123])displayname").matcher(local);
    if (v == null && ns == MAPI && m.matches())
      return raw(n, MAPI, "email" + m.group(1) + "originaldisplayname");
    return v;
  }

  private String defaultClass(Node n)
  {
    Object c = n.parent == null ? null : raw(n.parent, DAV, "contentclass");
    String fc = c == null ? "" : c.toString();
    return fc.endsWith("contactfolder") ? "urn:content-classes:person" : fc.endsWith("calendarfolder")
        ? "urn:content-classes:appointment" : fc.endsWith("taskfolder") ? "urn:content-classes:task" : "urn:content-classes:message";
  }

  private int subfolders(Node n)
  {
    int c = 0;
    for (Iterator it = n.children.values().iterator(); it.hasNext();)
      c += ((Node) it.next()).folder ? 1 : 0;
    return c;
  }

  private int unread(Node n)
  {
    int c = 0;
    for (Iterator it = n.children.values().iterator(); it.hasNext();)
    {
      Node k = (Node) it.next();
      c += !k.folder && "0".equals(get(k, MAIL, "read")) ? 1 : 0;
    }
    return c;
  }

  /** The names a PROPFIND without a property list answers: stored ones, then computed ones. */
  ArrayList allNames(Node n)
  {
    ArrayList l = new ArrayList();
    LinkedHashSet seen = new LinkedHashSet();
    for (Iterator it = n.props.entrySet().iterator(); it.hasNext();)
    {
      java.util.Map.Entry e = (java.util.Map.Entry) it.next();
      Object[] p = (Object[]) e.getValue();
      seen.add(e.getKey());
      l.add(new String[] {(String) p[0], (String) p[1]});
    }
    String[] computed = n.folder
        ? new String[] {"DAV:uid", "DAV:href", "DAV:displayname", "DAV:creationdate", "DAV:getlastmodified", "DAV:contentclass",
            "DAV:isfolder", "DAV:ishidden", "DAV:resourcetype", "DAV:hassubs", "DAV:childcount", "urn:schemas:httpmail:unreadcount"}
        : new String[] {"DAV:uid", "DAV:href", "DAV:displayname", "DAV:creationdate", "DAV:getlastmodified", "DAV:contentclass",
            "DAV:isfolder", "DAV:ishidden", "DAV:resourcetype", "DAV:getcontentlength", "DAV:getcontenttype",
            "urn:schemas:httpmail:read", "urn:schemas:httpmail:hasattachment", "urn:schemas:httpmail:datereceived",
            "urn:schemas:httpmail:importance"};
    for (int i = 0; i < computed.length; i++)
    {
      String[] s = split(computed[i]);
      if (seen.add(key(s[0], s[1])))
        l.add(s);
    }
    return l;
  }

  static String str(Object v)
  {
    return v instanceof List ? (((List) v).isEmpty() ? null : String.valueOf(((List) v).get(0))) : (String) v;
  }

  // ---------------------------------------------------------------- dates and addresses

  static String iso(long ms)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  private static final Pattern DATE = Pattern.compile(
      "(\\d{4})[-/](\\d\\d)[-/](\\d\\d)(?:[T ](\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d\\d:?\\d\\d)?");

  /** ISO-like dates; a value without a zone is UTC. Null when it is not a date. */
  static Long parseDate(String s)
  {
    if (s == null)
      return null;
    Matcher m = DATE.matcher(s.trim());
    if (!m.matches())
      return null;
    java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
        m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
    long t = c.getTimeInMillis();
    if (m.group(7) != null)
      t += Integer.parseInt((m.group(7) + "00").substring(0, 3));
    String z = m.group(8);
    if (z != null && !z.equals("Z"))
    {
      z = z.replace(":", "");
      int off = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3, 5));
      t -= (z.charAt(0) == '-' ? -off : off) * 60000L;
    }
    return Long.valueOf(t);
  }

  /** "A" <a@x>, b@y; ""<c@z>; -> {name, address} pairs (split at ',' or ';' outside quotes and <>). */
  static ArrayList parseAddresses(String s)
  {
    ArrayList l = new ArrayList();
    StringBuffer cur = new StringBuffer();
    boolean quoted = false, angle = false;
    for (int i = 0; i <= s.length(); i++)
    {
      char c = i < s.length() ? s.charAt(i) : ',';
      if (c == '"' && !angle)
        quoted = !quoted;
      else if (c == '<' && !quoted)
        angle = true;
      else if (c == '>' && !quoted)
        angle = false;
      if ((c == ',' || c == ';') && !quoted && !angle)
      {
        String p = cur.toString().trim();
        cur.setLength(0);
        int lt = p.lastIndexOf('<'), gt = p.lastIndexOf('>');
        String addr = lt >= 0 && gt > lt ? p.substring(lt + 1, gt).trim() : p.replace("\"", "").trim();
        String name = lt >= 0 ? p.substring(0, lt).trim().replaceAll("^\"|\"$", "").trim() : "";
        if (addr.regionMatches(true, 0, "mailto:", 0, 7))
          addr = addr.substring(7);
        if (addr.length() > 0)
          l.add(new String[] {name, addr});
      }
      else
        cur.append(c);
    }
    return l;
  }

  static String render(List addresses)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < addresses.size(); i++)
    {
      String[] a = (String[]) addresses.get(i);
      b.append(i > 0 ? ", " : "").append('"').append(a[0].length() > 0 ? a[0] : a[1]).append("\" <").append(a[1]).append('>');
    }
    return b.toString();
  }

  // ---------------------------------------------------------------- MIME

  /** The item's MIME text: as it was PUT, or built from its properties and attachments. */
  byte[] mime(Node n)
  {
    if (n.mime != null)
      return n.mime;
    try
    {
      MimeMessage m = new MimeMessage(SESSION);
      String[] headers = {"from", "From", "to", "To", "cc", "Cc", "bcc", "Bcc"};
      for (int i = 0; i < headers.length; i += 2)
      {
        Object v = raw(n, MAIL, headers[i]);
        if (v instanceof String && !parseAddresses((String) v).isEmpty())
          m.setHeader(headers[i + 1], javax.mail.internet.MimeUtility.fold(6, toHeader(parseAddresses((String) v))));
      }
      String subject = str(get(n, MAIL, "subject"));
      if (subject != null)
        m.setSubject(subject, "UTF-8");
      Long date = parseDate(str(raw(n, MAIL, "date")));
      m.setSentDate(new Date(date != null ? date.longValue() : n.created));
      m.setHeader("Importance", String.valueOf(get(n, HDR, "importance")));
      m.setHeader("Content-Class", String.valueOf(get(n, DAV, "contentclass")));
      String text = str(raw(n, MAIL, "textdescription")), html = str(raw(n, MAIL, "htmldescription"));
      MimeMultipart alt = null;
      if (text != null && html != null)
      {
        alt = new MimeMultipart("alternative");
        MimeBodyPart t = new MimeBodyPart(), h = new MimeBodyPart();
        t.setText(text, "UTF-8");
        h.setText(html, "UTF-8", "html");
        alt.addBodyPart(t);
        alt.addBodyPart(h);
      }
      String cal = calendar(n);
      MimePart body = m;
      if (!n.atts.isEmpty() || cal != null)
      {
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart first = new MimeBodyPart();
        mixed.addBodyPart(first);
        body = first;
        if (cal != null)
        {
          MimeBodyPart c = new MimeBodyPart();
          c.setDataHandler(new DataHandler(new ByteArrayDataSource(cal.getBytes(StandardCharsets.UTF_8),
              "text/calendar; charset=utf-8; method=" + cal.replaceAll("(?s).*METHOD:(\\w+).*", "$1"))));
          mixed.addBodyPart(c);
        }
        for (int i = 0; i < n.atts.size(); i++)
        {
          Object[] a = (Object[]) n.atts.get(i);
          MimeBodyPart p = new MimeBodyPart();
          p.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) a[2], (String) a[1])));
          p.setFileName((String) a[0]);
          mixed.addBodyPart(p);
        }
        m.setContent(mixed);
      }
      if (alt != null)
        body.setContent(alt);
      else
        body.setText(html != null ? html : text == null ? "" : text, "UTF-8", html != null ? "html" : "plain");
      m.saveChanges();
      m.setHeader("Message-ID", "<" + n.uid + "@" + domain + ">");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      m.writeTo(out);
      return out.toByteArray();
    }
    catch (Exception e)
    {
      throw new RuntimeException("cannot build the MIME text of " + n.name + ": " + e, e);
    }
  }

  private static String toHeader(List addresses) throws Exception
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < addresses.size(); i++)
    {
      String[] a = (String[]) addresses.get(i);
      b.append(i > 0 ? ", " : "").append(new InternetAddress(a[1], a[0].length() > 0 ? a[0] : null, "UTF-8").toString());
    }
    return b.toString();
  }

  /** A VCALENDAR for an item with calendar properties, else null. */
  private String calendar(Node n)
  {
    Long start = parseDate(str(raw(n, CAL, "dtstart"))), end = parseDate(str(raw(n, CAL, "dtend")));
    if (start == null)
      return null;
    String cls = String.valueOf(get(n, DAV, "contentclass")), mc = String.valueOf(raw(n, EXCH, "outlookmessageclass"));
    String method = mc.indexOf(".Resp.") >= 0 ? "REPLY" : mc.indexOf("Canceled") >= 0 ? "CANCEL"
        : cls.endsWith("calendarmessage") ? "REQUEST" : "PUBLISH";
    StringBuffer b = new StringBuffer("BEGIN:VCALENDAR\r\nPRODID:-//mail server stand-in//EN\r\nVERSION:2.0\r\nMETHOD:")
        .append(method).append("\r\nBEGIN:VEVENT\r\n");
    Object uid = raw(n, CAL, "uid");
    b.append("UID:").append(uid != null ? uid : n.uid).append("\r\nDTSTAMP:").append(ical(n.modified));
    b.append("\r\nDTSTART:").append(ical(start.longValue())).append("\r\nDTEND:").append(ical(end != null ? end.longValue() : start.longValue()));
    String[][] text = {{"SUMMARY", str(raw(n, MAIL, "subject"))}, {"LOCATION", str(raw(n, CAL, "location"))},
        {"DESCRIPTION", str(raw(n, MAIL, "textdescription"))}};
    for (int i = 0; i < text.length; i++)
      if (text[i][1] != null)
        b.append("\r\n").append(text[i][0]).append(':').append(text[i][1].replace("\\", "\\\\").replace(";", "\\;")
            .replace(",", "\\,").replace("\r", "").replace("\n", "\\n"));
    Object org = raw(n, CAL, "organizer");
    if (org == null)
      org = raw(n, MAIL, "from");
    List o = org == null ? new ArrayList() : parseAddresses(org.toString());
    if (!o.isEmpty())
      b.append("\r\nORGANIZER:mailto:").append(((String[]) o.get(0))[1]);
    String[] roles = {"to", "REQ-PARTICIPANT", "cc", "OPT-PARTICIPANT"};
    for (int r = 0; r < roles.length; r += 2)
    {
      Object v = raw(n, MAIL, roles[r]);
      List l = v == null ? new ArrayList() : parseAddresses(v.toString());
      for (int i = 0; i < l.size(); i++)
        b.append("\r\nATTENDEE;ROLE=").append(roles[r + 1]).append(":mailto:").append(((String[]) l.get(i))[1]);
    }
    return b.append("\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").toString();
  }

  private static String ical(long ms)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  /** Takes a MIME message as the item's content: its headers, text parts and attachments become properties. */
  void fromMime(Node n, byte[] data) throws Exception
  {
    MimeMessage m = new MimeMessage(SESSION, new ByteArrayInputStream(data));
    String[] headers = {"From", "To", "Cc", "Bcc"};
    for (int i = 0; i < headers.length; i++)
    {
      String h = m.getHeader(headers[i], ",");
      if (h == null)
        continue;
      ArrayList l = new ArrayList();
      try
      {
        InternetAddress[] a = InternetAddress.parseHeader(h, false);
        for (int k = 0; k < a.length; k++)
          l.add(new String[] {a[k].getPersonal() == null ? "" : a[k].getPersonal(), a[k].getAddress()});
      }
      catch (Exception e)
      {
        l = parseAddresses(javax.mail.internet.MimeUtility.decodeText(h));
      }
      put(n, MAIL, headers[i].toLowerCase(), render(l));
    }
    if (m.getSubject() != null)
      put(n, MAIL, "subject", m.getSubject());
    if (m.getSentDate() != null)
      put(n, MAIL, "date", iso(m.getSentDate().getTime()));
    String imp = m.getHeader("Importance", null), prio = m.getHeader("X-Priority", null);
    if (imp == null && prio != null)
      imp = prio.trim().startsWith("1") || prio.trim().startsWith("2") ? "high" : prio.trim().startsWith("4") || prio.trim().startsWith("5") ? "low" : "normal";
    if (imp != null)
      set(n, HDR, "importance", imp);
    n.atts.clear();
    n.props.remove(key(MAIL, "textdescription"));
    n.props.remove(key(MAIL, "htmldescription"));
    boolean cal = walk(n, m);
    String cls = m.getHeader("Content-Class", null);
    put(n, DAV, "contentclass", cls != null ? cls.trim() : cal ? "urn:content-classes:calendarmessage" : "urn:content-classes:message");
    n.mime = data;
    n.modified = now();
  }

  /** Collects text, html and attachments; true when a text/calendar part was seen. */
  private boolean walk(Node n, Part p) throws Exception
  {
    if (p.isMimeType("multipart/*"))
    {
      Multipart mp = (Multipart) p.getContent();
      boolean cal = false;
      for (int i = 0; i < mp.getCount(); i++)
        cal |= walk(n, mp.getBodyPart(i));
      return cal;
    }
    if (p.isMimeType("text/calendar"))
      return true;
    String file = p.getFileName();
    if (file != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()))
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      InputStream in = p.getInputStream();
      in.transferTo(b);
      n.atts.add(new Object[] {file != null ? file : "attachment", p.getContentType().split(";")[0].trim().toLowerCase(), b.toByteArray()});
      return false;
    }
    String prop = p.isMimeType("text/html") ? "htmldescription" : p.isMimeType("text/plain") ? "textdescription" : null;
    if (prop != null && raw(n, MAIL, prop) == null)
    {
      Object c = p.getContent();
      put(n, MAIL, prop, c instanceof String ? (String) c : new String(((InputStream) c).readAllBytes(), StandardCharsets.UTF_8));
    }
    return false;
  }

  /** An email arriving for a user (SMTP): a new unread item in the Inbox. */
  Node deliver(String user, byte[] data) throws Exception
  {
    Node inbox = folder(mailboxOf(user), "Inbox");
    Node n = add(inbox, UUID.randomUUID().toString().replace("-", "") + ".EML", false);
    fromMime(n, data);
    return n;
  }

  /**
   * Sends an item: a copy (new uid, received now, unread, no Bcc) lands in the Inbox of each To/Cc/Bcc
   * recipient that is an account here; the item itself moves to the sender's Sent Items.
   * Returns the accounts it was delivered to.
   */
  ArrayList send(Node item, Node mailbox)
  {
    // Only recipients who have an account in this store get a copy; addresses in other domains are
    // skipped with no error or bounce, whereas a real mail server would pass them on for outside
    // delivery.
    String[] sender = (String[]) accounts.get(mailbox.name.toLowerCase());
    if (raw(item, MAIL, "from") == null && sender != null)
      put(item, MAIL, "from", render(Arrays.asList(new Object[] {new String[] {sender[2], sender[0] + "@" + domain}})));
    put(item, MAIL, "date", iso(now()));
    LinkedHashSet users = new LinkedHashSet();
    String[] fields = {"to", "cc", "bcc"};
    for (int f = 0; f < fields.length; f++)
    {
      Object v = raw(item, MAIL, fields[f]);
      List l = v == null ? new ArrayList() : parseAddresses(v.toString());
      for (int i = 0; i < l.size(); i++)
      {
        String[] acc = accountFor(((String[]) l.get(i))[1]);
        if (acc != null)
          users.add(acc[0]);
      }
    }
    ArrayList delivered = new ArrayList();
    for (Iterator it = users.iterator(); it.hasNext();)
    {
      String u = (String) it.next();
      Node inbox = folder(mailboxOf(u), "Inbox");
      Node c = copy(item, inbox, freeName(inbox, item.name));
      c.props.remove(key(MAIL, "bcc"));
      c.props.remove(key(MAIL, "read"));
      c.props.remove(key(MAIL, "datereceived"));
      delivered.add(u);
    }
    Node sent = folder(mailbox, "Sent Items");
    move(item, sent, freeName(sent, item.name));
    put(item, MAIL, "read", "1");
    return delivered;
  }
}
