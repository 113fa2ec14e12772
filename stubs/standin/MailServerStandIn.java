/*
 * A stand-in for the mail server, written for this project's tests and example runs. It does not
 * rebuild that server: it holds a few mailboxes in memory, answers the WebDAV and OWA requests the
 * library sends over its own small HTTP/1.1 server, and receives SMTP mail through GreenMail.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The stand-in server. Start it with {@link #main} (the README's command) or, in tests, with
 * {@link #start}. Every mailbox is reachable as /Exchange/&lt;user&gt;/…, under any other first segment
 * (/exchange/…) and with no prefix at all; the public tree as /public/… and /&lt;prefix&gt;/public/….
 */
public class MailServerStandIn
{
  static final String FBA_PATH = "/exchweb/bin/auth/owaauth.dll";

  /** One HTTP request. */
  static class Req
  {
    String method, target, path, query = "", version, host, user;
    HashMap headers = new HashMap();
    byte[] body = new byte[0];

    String header(String name)
    {
      return (String) headers.get(name.toLowerCase());
    }

    /** The decoded values of a query parameter (names ignore case). */
    List params(String name)
    {
      ArrayList l = new ArrayList();
      String[] pairs = query.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
        int eq = pairs[i].indexOf('=');
        if (eq > 0 && pairs[i].substring(0, eq).equalsIgnoreCase(name))
          l.add(formDecode(pairs[i].substring(eq + 1)));
      }
      return l;
    }

    String param(String name)
    {
      List l = params(name);
      return l.isEmpty() ? null : (String) l.get(0);
    }
  }

  /** One HTTP response; it always has a body and a Content-Length. */
  static class Resp
  {
    int status;
    String type;
    byte[] body;
    ArrayList headers = new ArrayList();

    Resp(int status, String type, byte[] body)
    {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    Resp header(String name, String value)
    {
      headers.add(new String[] {name, value});
      return this;
    }
  }

  private final Store store;
  private final Dav dav;
  private final ServerSocket server;
  private final GreenMail greenMail;
  private final Set sockets = Collections.synchronizedSet(new HashSet());
  private final HashMap sessions = new HashMap(); // cookie value -> user
  private final HashSet seenMail = new HashSet();
  private final SecureRandom random = new SecureRandom();
  private volatile boolean running = true;
  private volatile String lastSignIn;
  boolean verbose;

  private MailServerStandIn(int httpPort, int smtpPort, String domain, String[] accounts) throws IOException
  {
    store = new Store(domain, accounts);
    dav = new Dav(store, this);
    server = new ServerSocket(httpPort);
    ServerSetup setup = new ServerSetup(smtpPort, "0.0.0.0", ServerSetup.PROTOCOL_SMTP);
    greenMail = new GreenMail(smtpPort == 0 ? setup.dynamicPort() : setup);
    greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
  }

  /** Starts the stand-in; port 0 = a free port. Accounts are "user:password" (optionally ":Display Name"). */
  public static MailServerStandIn start(int httpPort, int smtpPort, String domain, String[] accounts) throws IOException
  {
    final MailServerStandIn s = new MailServerStandIn(httpPort, smtpPort, domain, accounts);
    try
    {
      s.greenMail.start();
    }
    catch (RuntimeException e)
    {
      s.server.close();
      throw e;
    }
    daemon("standin-accept", () -> s.acceptLoop());
    daemon("standin-smtp", () -> s.smtpLoop());
    return s;
  }

  public int getHttpPort()
  {
    return server.getLocalPort();
  }

  public int getSmtpPort()
  {
    return greenMail.getSmtp().getPort();
  }

  public GreenMail getGreenMail()
  {
    return greenMail;
  }

  /** The account of the last request that signed in (Basic, form sign-in or session cookie). */
  public String getLastSignIn()
  {
    return lastSignIn;
  }

  public void stop()
  {
    running = false;
    try
    {
      server.close();
    }
    catch (IOException e)
    {
      // already closed
    }
    synchronized (sockets)
    {
      for (Iterator it = sockets.iterator(); it.hasNext();)
        try
        {
          ((Socket) it.next()).close();
        }
        catch (IOException e)
        {
          // already closed
        }
    }
    greenMail.stop();
  }

  public static void main(String[] args) throws Exception
  {
    int port = 80, smtp = 25;
    String domain = "example.com";
    ArrayList accounts = new ArrayList();
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("--port") && i + 1 < args.length)
        port = Integer.parseInt(args[++i]);
      else if (args[i].equals("--smtp-port") && i + 1 < args.length)
        smtp = Integer.parseInt(args[++i]);
      else if (args[i].equals("--domain") && i + 1 < args.length)
        domain = args[++i];
      else
        accounts.add(args[i]);
    }
    if (accounts.isEmpty() || ((String) accounts.get(0)).startsWith("-"))
    {
      System.err.println("usage: MailServerStandIn [--port 80] [--smtp-port 25] [--domain example.com] user:password ...");
      System.exit(2);
    }
    MailServerStandIn s = start(port, smtp, domain, (String[]) accounts.toArray(new String[0]));
    s.verbose = true;
    System.out.println("Mail server stand-in (for tests and example runs; not the mail server itself)");
    System.out.println("  WebDAV/OWA  http://localhost:" + s.getHttpPort() + "/Exchange/<mailbox>/   (also /public/Public%20Contacts)");
    System.out.println("  SMTP        localhost:" + s.getSmtpPort());
    System.out.println("  mail domain " + domain + ", accounts " + s.store.accounts.keySet());
    synchronized (s)
    {
      for (;;)
        s.wait();
    }
  }

  private static void daemon(String name, Runnable r)
  {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  void log(String s)
  {
    if (verbose)
      System.out.println("[stand-in] " + s);
  }

  // ---------------------------------------------------------------- HTTP/1.1

  private void acceptLoop()
  {
    while (running)
    {
      try
      {
        final Socket s = server.accept();
        sockets.add(s);
        daemon("standin-http", () -> serve(s));
      }
      catch (IOException e)
      {
        if (running)
          e.printStackTrace();
      }
    }
  }

  /** One connection: requests one after another (keep-alive) until the client or a reply closes it. */
  private void serve(Socket s)
  {
    try
    {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      String line;
      while (running && (line = readLine(in)) != null)
      {
        if (line.length() == 0)
          continue;
        String[] p = line.split(" ");
        Req r = new Req();
        Resp resp;
        String h;
        while ((h = readLine(in)) != null && h.length() > 0)
        {
          int c = h.indexOf(':');
          if (c <= 0)
            continue;
          String name = h.substring(0, c).trim().toLowerCase(), v = h.substring(c + 1).trim(), old = (String) r.headers.get(name);
          r.headers.put(name, old == null ? v : old + (name.equals("cookie") ? "; " : ", ") + v);
        }
        if (p.length != 3)
        {
          resp = page(400, "Bad request line");
          r.version = "HTTP/1.0";
        }
        else
        {
          r.method = p[0].toUpperCase(Locale.ROOT);
          r.target = p[1];
          r.version = p[2];
          r.host = r.header("Host") != null ? r.header("Host") : "localhost:" + getHttpPort();
          String t = r.target.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.\\-]*://[^/]*", "");
          int q = t.indexOf('?');
          r.path = q >= 0 ? t.substring(0, q) : t;
          r.query = q >= 0 ? t.substring(q + 1) : "";
          if ("100-continue".equalsIgnoreCase(r.header("Expect")))
          {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
          }
          r.body = readBody(in, r);
          resp = handle(r);
        }
        String conn = String.valueOf(r.header("Connection"));
        boolean close = conn.equalsIgnoreCase("close") || !"HTTP/1.1".equals(r.version) && !conn.equalsIgnoreCase("keep-alive");
        write(out, r, resp, close);
        if (close)
          break;
      }
    }
    catch (IOException e)
    {
      // the client went away
    }
    finally
    {
      sockets.remove(s);
      try
      {
        s.close();
      }
      catch (IOException e)
      {
        // closed
      }
    }
  }

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      if (c != '\r')
        b.write(c);
    return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  private static byte[] readBody(InputStream in, Req r) throws IOException
  {
    if (String.valueOf(r.header("Transfer-Encoding")).toLowerCase().indexOf("chunked") >= 0)
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (;;)
      {
        String size = readLine(in);
        int n = Integer.parseInt(size.split(";")[0].trim(), 16);
        if (n == 0)
          break;
        b.write(in.readNBytes(n));
        readLine(in);
      }
      String trailer;
      while ((trailer = readLine(in)) != null && trailer.length() > 0)
        ;
      return b.toByteArray();
    }
    String len = r.header("Content-Length");
    byte[] body = in.readNBytes(len == null ? 0 : Integer.parseInt(len.trim()));
    if (len != null && body.length < Integer.parseInt(len.trim()))
      throw new IOException("body cut short");
    return body;
  }

  private void write(OutputStream out, Req r, Resp resp, boolean close) throws IOException
  {
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    StringBuffer h = new StringBuffer("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
    h.append("Date: ").append(f.format(new Date())).append("\r\nServer: mail-server-stand-in\r\n");
    h.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length).append("\r\n");
    for (int i = 0; i < resp.headers.size(); i++)
      h.append(((String[]) resp.headers.get(i))[0]).append(": ").append(((String[]) resp.headers.get(i))[1]).append("\r\n");
    h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
    out.write(h.toString().getBytes(StandardCharsets.UTF_8));
    if (!"HEAD".equals(r.method))
      out.write(resp.body);
    out.flush();
    log(r.method + " " + r.target + " -> " + resp.status + (r.user != null ? " (" + r.user + ")" : ""));
  }

  static String reason(int code)
  {
    String[] r = {"100 Continue", "200 OK", "201 Created", "207 Multi-Status", "302 Found", "400 Bad Request", "401 Unauthorized",
        "403 Forbidden", "404 Not Found", "405 Method Not Allowed", "409 Conflict", "412 Precondition Failed"};
    for (int i = 0; i < r.length; i++)
      if (r[i].startsWith(code + " "))
        return r[i].substring(4);
    return code < 500 ? "Error" : "Internal Server Error";
  }

  /** A small HTML page as the body of a reply. */
  static Resp page(int status, String text)
  {
    String html = "<html><body><p>" + status + " " + reason(status) + ": " + Dav.esc(text) + "</p></body></html>";
    return new Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
  }

  private Resp handle(Req r)
  {
    synchronized (store)
    {
      try
      {
        String norm = Dav.canon(Store.segments(r.path)).toLowerCase();
        if (norm.endsWith("/owaauth.dll"))
          return r.method.equals("POST") ? signIn(r) : page(405, "POST the sign-in form here");
        if (norm.startsWith("/exchweb/bin/auth/owalogon.asp"))
          return page(200, "Sign in: POST destination, username and password to " + FBA_PATH);
        r.user = authenticate(r);
        if (r.user == null)
          return page(401, "Sign in first").header("WWW-Authenticate", "Basic realm=\"" + store.domain + "\"");
        lastSignIn = r.user;
        String cmd = String.valueOf(r.param("Cmd")).toLowerCase();
        if (cmd.equals("galfind"))
          return galfind(r);
        if (cmd.equals("freebusy"))
          return freebusy(r);
        if (cmd.equals("viewmembers"))
          return viewmembers(r);
        if (cmd.equals("options"))
          return options(r);
        if (!cmd.equals("null") || r.method.equals("POST"))
          return page(400, "Unknown command " + r.param("Cmd"));
        return dav.handle(r);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return page(500, e.toString());
      }
    }
  }

  // ---------------------------------------------------------------- sign-in

  /** The account a request signs in as (Basic or a session cookie), or null. */
  private String authenticate(Req r)
  {
    String a = r.header("Authorization");
    if (a != null && a.regionMatches(true, 0, "Basic ", 0, 6))
    {
      String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      String user = check(up[0], up.length > 1 ? up[1] : "");
      if (user != null)
        return user;
    }
    String[] cookies = String.valueOf(r.header("Cookie")).split("[;,]");
    for (int i = 0; i < cookies.length; i++)
    {
      String[] kv = cookies[i].trim().split("=", 2);
      if (kv.length == 2 && (kv[0].equals("sessionid") || kv[0].equals("cadata")))
      {
        String user = (String) sessions.get(kv[1].replace("\"", ""));
        if (user != null)
          return user;
      }
    }
    return null;
  }

  /** The account for DOMAIN\\user, user@domain or user with that password, else null. */
  private String check(String user, String password)
  {
    user = user.substring(user.lastIndexOf('\\') + 1);
    if (user.indexOf('@') >= 0)
      user = user.substring(0, user.indexOf('@'));
    String[] acc = (String[]) store.accounts.get(user.toLowerCase());
    return acc != null && acc[1].equals(password) ? acc[0] : null;
  }

  /** OWA form sign-in: 302 with the sessionid then cadata cookies, or 302 back to the logon page. */
  private Resp signIn(Req r)
  {
    LinkedHashMap form = form(r.query);
    form.putAll(form(new String(r.body, StandardCharsets.UTF_8)));
    String user = check(String.valueOf(form.get("username")), String.valueOf(form.get("password")));
    String dest = form.get("destination") != null ? (String) form.get("destination") : "/";
    if (user == null)
      return page(302, "Sign-in failed").header("Location", "/exchweb/bin/auth/owalogon.asp?url=" + Store.encode(dest) + "&reason=2");
    String session = token(), cadata = token();
    sessions.put(session, user);
    sessions.put(cadata, user);
    log("form sign-in: " + user);
    return page(302, "Signed in").header("Location", dest).header("Set-Cookie", "sessionid=" + session + "; path=/")
        .header("Set-Cookie", "cadata=" + cadata + "; path=/");
  }

  private String token()
  {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < b.length; i++)
      s.append(String.format("%02x", b[i] & 0xff));
    return s.toString();
  }

  static String formDecode(String s)
  {
    try
    {
      return URLDecoder.decode(s, "UTF-8");
    }
    catch (Exception e)
    {
      return s;
    }
  }

  private static LinkedHashMap form(String s)
  {
    LinkedHashMap m = new LinkedHashMap();
    String[] pairs = s.trim().split("&");
    for (int i = 0; i < pairs.length; i++)
    {
      int eq = pairs[i].indexOf('=');
      if (eq > 0)
        m.put(formDecode(pairs[i].substring(0, eq)), formDecode(pairs[i].substring(eq + 1)));
    }
    return m;
  }

  // ---------------------------------------------------------------- OWA pages

  private static Resp xml(String s)
  {
    return new Resp(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
  }

  private static String el(String tag, String v)
  {
    return v == null || v.length() == 0 ? "" : "<" + tag + ">" + Dav.esc(v) + "</" + tag + ">";
  }

  /** ?Cmd=galfind: the accounts, filtered by fn/ln/dn/of/an (begins with, ignoring case). */
  private Resp galfind(Req r)
  {
    StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><a:response xmlns:a=\"WM\"><a:status>1</a:status><a:addresslist>");
    String[] keys = {"fn", "ln", "dn", "of", "an"};
    for (Iterator it = store.accounts.values().iterator(); it.hasNext();)
    {
      String[] acc = (String[]) it.next();
      int sp = acc[2].indexOf(' ');
      // The office value is always the empty string here, so any non-empty of filter drops every
      // account, whereas a directory that stores offices matches each entry's office against it.
      String[] vals = {sp > 0 ? acc[2].substring(0, sp) : acc[2], sp > 0 ? acc[2].substring(sp + 1) : "", acc[2], "", acc[0]};
      boolean ok = true;
      for (int k = 0; k < keys.length; k++)
      {
        String q = r.param(keys[k]);
        ok &= q == null || vals[k].toLowerCase().startsWith(q.toLowerCase());
      }
      if (ok)
        b.append("<a:item>").append(el("a:DN", vals[2])).append(el("a:FN", vals[0])).append(el("a:LN", vals[1]))
            .append(el("a:AN", acc[0])).append(el("a:EM", acc[0] + "@" + store.domain)).append("</a:item>");
    }
    return xml(b.append("</a:addresslist></a:response>").toString());
  }

  /**
   * ?Cmd=viewmembers on a distribution-list item: its members come from the multi-valued property
   * urn:schemas:contacts:members, one "Name" <address> (or a bare address) per value.
   */
  private Resp viewmembers(Req r)
  {
    Store.Node n = store.resolve(Store.segments(r.path));
    if (n == null || n.folder)
      return page(404, "No distribution list at " + r.path);
    Object v = store.get(n, Store.CONTACTS, "members");
    List values = v == null ? new ArrayList() : v instanceof List ? (List) v : Collections.singletonList(v);
    StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><cdldata>");
    int id = 0;
    for (int i = 0; i < values.size(); i++)
    {
      List l = Store.parseAddresses(String.valueOf(values.get(i)));
      for (int k = 0; k < l.size(); k++)
      {
        String[] a = (String[]) l.get(k);
        b.append("<member><id>").append(++id).append("</id><type>SMTP</type><dn>").append(Dav.esc(a[0].length() > 0 ? a[0] : a[1]))
            .append("</dn><email>").append(Dav.esc(a[1])).append("</email></member>");
      }
    }
    return xml(b.append("</cdldata>").toString());
  }

  /**
   * ?Cmd=freebusy&start=&end=&interval=&u=SMTP:addr: one digit per interval from the account's Calendar
   * items (0 free, 1 tentative, 2 busy, 3 out of office; 4 = no data for an unknown address).
   */
  private Resp freebusy(Req r)
  {
    Long start = Store.parseDate(String.valueOf(r.param("start")).replace(' ', '+'));
    Long end = Store.parseDate(String.valueOf(r.param("end")).replace(' ', '+'));
    String iv = r.param("interval");
    long interval = (iv == null ? 30 : Long.parseLong(iv.trim())) * 60000L;
    if (start == null || end == null || end.longValue() <= start.longValue() || interval <= 0)
      return page(400, "freebusy needs start, end and interval");
    int slots = (int) Math.min(10000, (end.longValue() - start.longValue() + interval - 1) / interval);
    StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><a:response xmlns:a=\"WM\"><a:recipients>");
    List us = r.params("u");
    for (int u = 0; u < us.size(); u++)
    {
      String addr = ((String) us.get(u)).replaceFirst("(?i)^SMTP:", "").trim();
      String[] acc = store.accountFor(addr);
      char[] digits = new char[slots];
      java.util.Arrays.fill(digits, acc == null ? '4' : '0');
      Store.Node cal = acc == null ? null : store.mailboxOf(acc[0]).child("Calendar");
      for (Iterator it = cal == null ? Collections.EMPTY_LIST.iterator() : cal.children.values().iterator(); it.hasNext();)
      {
        Store.Node n = (Store.Node) it.next();
        Long s = Store.parseDate(Store.str(store.get(n, Store.CAL, "dtstart"))), e = Store.parseDate(Store.str(store.get(n, Store.CAL, "dtend")));
        if (n.folder || s == null || e == null)
          continue;
        String bs = String.valueOf(store.get(n, Store.CAL, "busystatus")).trim().toUpperCase();
        int level = bs.equals("FREE") || bs.equals("0") ? 0 : bs.equals("TENTATIVE") || bs.equals("1") ? 1 : bs.equals("OOF") || bs.equals("3") ? 3 : 2;
        for (int i = 0; i < slots; i++)
        {
          long from = start.longValue() + i * interval;
          if (s.longValue() < from + interval && e.longValue() > from && level > digits[i] - '0')
            digits[i] = (char) ('0' + level);
        }
      }
      b.append("<a:item><a:displayname>").append(Dav.esc(acc == null ? addr : acc[2])).append("</a:displayname><a:email type=\"SMTP\">")
          .append(Dav.esc(addr)).append("</a:email><a:type>1</a:type><a:fbdata>").append(digits).append("</a:fbdata></a:item>");
    }
    return xml(b.append("</a:recipients></a:response>").toString());
  }

  /**
   * ?Cmd=options on a mailbox: a POST keeps its form fields (query, url-encoded body, or the leaf
   * elements of an XML body) for that mailbox; both GET and POST answer
   * <options mailbox="…"><field name="…">value</field>…</options>.
   */
  private Resp options(Req r)
  {
    Store.Node n = store.resolve(Store.segments(r.path));
    if (n == null || n == store.root)
      return page(404, "No mailbox at " + r.path);
    Store.Node mb = store.mailbox(n);
    LinkedHashMap fields = (LinkedHashMap) store.options.get(mb.name.toLowerCase());
    if (fields == null)
      store.options.put(mb.name.toLowerCase(), fields = new LinkedHashMap());
    if (r.method.equals("POST"))
    {
      LinkedHashMap posted = form(r.query);
      posted.remove("Cmd");
      posted.remove("cmd");
      String body = new String(r.body, StandardCharsets.UTF_8).trim();
      Document d = body.startsWith("<") ? Dav.parse(r.body) : null;
      NodeList all = d == null ? null : d.getElementsByTagName("*");
      for (int i = 0; all != null && i < all.getLength(); i++)
        if (((Element) all.item(i)).getElementsByTagName("*").getLength() == 0)
          posted.put(all.item(i).getLocalName() != null ? all.item(i).getLocalName() : all.item(i).getNodeName(), all.item(i).getTextContent());
      if (d == null)
        posted.putAll(form(body));
      fields.putAll(posted);
      log("options of " + mb.name + ": " + posted);
    }
    StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><options mailbox=\"").append(Dav.esc(mb.name)).append("\">");
    for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
    {
      java.util.Map.Entry e = (java.util.Map.Entry) it.next();
      b.append("<field name=\"").append(Dav.esc((String) e.getKey())).append("\">").append(Dav.esc(String.valueOf(e.getValue()))).append("</field>");
    }
    return xml(b.append("</options>").toString());
  }

  // ---------------------------------------------------------------- SMTP

  private void smtpLoop()
  {
    while (running)
    {
      try
      {
        Thread.sleep(200);
        MimeMessage[] ms = greenMail.getReceivedMessages();
        for (int i = 0; i < ms.length; i++)
        {
          // Messages are told apart by their Message-ID header (or subject and sent date when it
          // is missing), so a second message that repeats an earlier ID is never copied into any
          // Inbox; an SMTP server delivers every accepted message, whatever its headers say.
          String id = ms[i].getMessageID() != null ? ms[i].getMessageID() : ms[i].getSubject() + "|" + ms[i].getSentDate();
          if (seenMail.add(id))
            received(ms[i]);
        }
      }
      catch (Exception e)
      {
        if (running)
          e.printStackTrace();
      }
    }
  }

  /** Prints a message GreenMail received and puts a copy in the Inbox of each To/Cc account. */
  private void received(MimeMessage m) throws Exception
  {
    StringBuffer b = new StringBuffer("[stand-in smtp] message received\n  Subject: ").append(m.getSubject());
    b.append("\n  From: ").append(m.getHeader("From", ", ")).append("\n  To: ").append(m.getHeader("To", ", "));
    if (m.getHeader("Cc", ", ") != null)
      b.append("\n  Cc: ").append(m.getHeader("Cc", ", "));
    String cal = calendarPart(m);
    if (cal != null)
      b.append("\n  text/calendar:\n    ").append(cal.trim().replace("\r\n", "\n").replace("\n", "\n    "));
    System.out.println(b);
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    m.writeTo(raw);
    // Recipients come from the message's To, Cc and Bcc headers, not from the SMTP envelope, so an
    // address given only in RCPT TO and absent from the headers gets no Inbox copy here, unlike
    // SMTP delivery, which goes by the envelope recipients.
    Address[] rcpt = m.getAllRecipients();
    HashSet done = new HashSet();
    for (int i = 0; rcpt != null && i < rcpt.length; i++)
    {
      String[] acc = rcpt[i] instanceof InternetAddress ? store.accountFor(((InternetAddress) rcpt[i]).getAddress()) : null;
      if (acc != null && done.add(acc[0]))
        synchronized (store)
        {
          store.deliver(acc[0], raw.toByteArray());
          log("SMTP mail delivered to the Inbox of " + acc[0]);
        }
    }
  }

  private static String calendarPart(Part p) throws Exception
  {
    if (p.isMimeType("text/calendar"))
    {
      Object c = p.getContent();
      return c instanceof String ? (String) c : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    if (p.isMimeType("multipart/*"))
    {
      Multipart mp = (Multipart) p.getContent();
      for (int i = 0; i < mp.getCount(); i++)
      {
        String c = calendarPart(mp.getBodyPart(i));
        if (c != null)
          return c;
      }
    }
    return null;
  }
}
