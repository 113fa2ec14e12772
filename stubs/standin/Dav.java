/*
 * A stand-in for the mail server, written for this project's tests and example runs. It does not
 * rebuild that server: it answers the WebDAV requests the library sends, in the shapes it reads.
 */
package standin;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import standin.MailServerStandIn.Req;
import standin.MailServerStandIn.Resp;

/** PROPFIND, PROPPATCH, SEARCH, GET, PUT, DELETE, MOVE, COPY, MKCOL and the batch and Exchange verbs. */
class Dav
{
  private final Store st;
  private final MailServerStandIn srv;

  Dav(Store st, MailServerStandIn srv)
  {
    this.st = st;
    this.srv = srv;
  }

  /** A failed step of a request, with its status. */
  static class Fail extends Exception
  {
    final int code;

    Fail(int code, String msg)
    {
      super(msg);
      this.code = code;
    }
  }

  Resp handle(Req r) throws Exception
  {
    String m = r.method;
    try
    {
      if (m.equals("PROPFIND"))
        return propfind(r);
      if (m.equals("PROPPATCH") || m.equals("BPROPPATCH"))
        return proppatch(r, m.equals("BPROPPATCH"));
      if (m.equals("SEARCH"))
        return search(r);
      if (m.equals("GET") || m.equals("HEAD"))
        return get(r);
      if (m.equals("PUT"))
        return put(r);
      if (m.equals("DELETE"))
        return delete(r);
      if (m.equals("BDELETE"))
        return bdelete(r);
      if (m.equals("MOVE") || m.equals("COPY"))
      {
        String href = transfer(r, node(r.path), r.path, m.equals("COPY"));
        // MOVE and COPY always answer 201 in this stub, unlike WebDAV, which answers 204 when the
        // destination was already mapped and was overwritten.
        return MailServerStandIn.page(201, "Created " + href).header("Location", href);
      }
      if (m.equals("BMOVE") || m.equals("BCOPY"))
        return bmove(r, m.equals("BCOPY"));
      if (m.equals("MKCOL"))
        return mkcol(r);
      if (m.equals("X-MS-ENUMATTS"))
        return enumatts(r);
      if (m.equals("OPTIONS"))
        return MailServerStandIn.page(200, "OPTIONS").header("DAV", "1, 2").header("MS-Author-Via", "DAV")
            .header("Allow", "OPTIONS, GET, HEAD, PUT, DELETE, POST, PROPFIND, PROPPATCH, SEARCH, MOVE, COPY, MKCOL, "
                + "BMOVE, BCOPY, BDELETE, BPROPPATCH, X-MS-ENUMATTS");
      // An unrecognized method gets 405 in this stub, unlike HTTP, where a method the server does
      // not implement calls for 501.
      return MailServerStandIn.page(405, m + " is not supported");
    }
    catch (Fail f)
    {
      return MailServerStandIn.page(f.code, f.getMessage());
    }
  }

  private Store.Node node(String path) throws Fail
  {
    Store.Node n = st.resolve(Store.segments(path));
    if (n == null)
      throw new Fail(404, "Not found: " + path);
    return n;
  }

  // ---------------------------------------------------------------- PROPFIND, PROPPATCH, SEARCH

  private Resp propfind(Req r) throws Fail
  {
    Store.Node n = node(r.path);
    ArrayList names = null;
    Document d = parse(r.body);
    Element prop = d == null ? null : first(d.getDocumentElement(), "prop");
    if (prop != null)
    {
      names = new ArrayList();
      for (Node c = prop.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof Element)
          names.add(new String[] {Store.ns(c.getNamespaceURI()), unescapeName(c.getLocalName())});
    }
    // A missing Depth header counts as depth 1 in this stub, unlike WebDAV, where PROPFIND without
    // Depth is treated as infinity.
    String depth = r.header("Depth") == null ? "1" : r.header("Depth").toLowerCase();
    Ms ms = new Ms(names);
    if (depth.indexOf("noroot") < 0)
      ms.node(host(r) + r.path, n, names);
    // Any depth other than 0, infinity included, lists only the direct children in this stub,
    // unlike WebDAV, where infinity returns the whole subtree.
    if (n.folder && !depth.startsWith("0"))
    {
      String base = host(r) + canon(Store.segments(r.path));
      for (Iterator it = n.children.values().iterator(); it.hasNext();)
      {
        Store.Node c = (Store.Node) it.next();
        ms.node(base + "/" + Store.encode(c.name), c, names);
      }
    }
    return ms.resp();
  }

  /** PROPPATCH and BPROPPATCH: sets and removes properties; a missing item is created. */
  private Resp proppatch(Req r, boolean batch) throws Fail
  {
    Document d = parse(r.body);
    if (d == null)
      throw new Fail(400, "The body is not a propertyupdate");
    ArrayList names = new ArrayList();
    for (Node u = d.getDocumentElement().getFirstChild(); u != null; u = u.getNextSibling())
    {
      Element prop = u instanceof Element ? first((Element) u, "prop") : null;
      for (Node c = prop == null ? null : prop.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof Element)
          names.add(new String[] {Store.ns(c.getNamespaceURI()), unescapeName(c.getLocalName())});
    }
    Ms ms = new Ms(names);
    ArrayList targets = targets(r, d);
    if (targets.isEmpty())
      targets.add(r.path);
    for (int i = 0; i < targets.size(); i++)
    {
      String path = (String) targets.get(i), href = targets.size() == 1 && !batch ? host(r) + r.path : host(r) + canon(Store.segments(path));
      try
      {
        apply(d, create(path));
        ms.plain(href, names);
      }
      catch (Fail f)
      {
        if (!batch)
          throw f;
        ms.status(href, f.code);
      }
    }
    return ms.resp();
  }

  /** The item a path names, made when it is missing (its folder must exist). */
  private Store.Node create(String path) throws Fail
  {
    ArrayList segs = Store.segments(path);
    Store.Node n = st.resolve(segs);
    if (n != null)
      return n;
    Store.Node parent = segs.isEmpty() ? null : st.resolve(segs.subList(0, segs.size() - 1));
    if (parent == null || !parent.folder)
      throw new Fail(409, "No folder for " + path);
    return st.add(parent, (String) segs.get(segs.size() - 1), false);
  }

  private void apply(Document d, Store.Node n)
  {
    for (Node u = d.getDocumentElement().getFirstChild(); u != null; u = u.getNextSibling())
    {
      if (!(u instanceof Element) || !(u.getLocalName().equals("set") || u.getLocalName().equals("remove")))
        continue;
      Element prop = first((Element) u, "prop");
      for (Node c = prop == null ? null : prop.getFirstChild(); c != null; c = c.getNextSibling())
      {
        if (!(c instanceof Element))
          continue;
        String ns = Store.ns(c.getNamespaceURI()), local = unescapeName(c.getLocalName());
        if (u.getLocalName().equals("remove"))
          st.unset(n, ns, local);
        else
          st.set(n, ns, local, value((Element) c));
      }
    }
  }

  /** The text of a property element, or a list when it has <x:v> children (multi-valued). */
  private static Object value(Element e)
  {
    ArrayList l = new ArrayList();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element)
        l.add(c.getTextContent());
    return l.isEmpty() ? e.getTextContent() : l;
  }

  private static final Pattern SQL = Pattern.compile("(?s)<([\\w.\\-]+:)?sql\\b[^>]*>(.*?)</([\\w.\\-]+:)?sql\\s*>");

  private Resp search(Req r) throws Fail
  {
    Matcher m = SQL.matcher(new String(r.body, StandardCharsets.UTF_8));
    if (!m.find())
      throw new Fail(400, "No sql element in the search request");
    Sql q;
    try
    {
      q = Sql.parse(unescape(m.group(2)));
    }
    catch (IllegalArgumentException e)
    {
      throw new Fail(400, "Bad SQL: " + e.getMessage());
    }
    String fromUrl = q.from != null ? q.from : host(r) + r.path, path = pathOf(fromUrl, r.path);
    Store.Node folder = node(path);
    if (!folder.folder)
      throw new Fail(400, "Not a folder: " + path);
    ArrayList hits = new ArrayList();
    collect(folder, q, hits);
    q.sort(st, hits);
    ArrayList names = null;
    if (!q.select.isEmpty())
    {
      names = new ArrayList();
      for (int i = 0; i < q.select.size(); i++)
        names.add(Store.split((String) q.select.get(i)));
    }
    int from = 0, to = hits.size() - 1;
    Matcher range = Pattern.compile("rows\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)").matcher(String.valueOf(r.header("Range")));
    boolean ranged = range.find();
    if (ranged && range.group(1).length() == 0 && range.group(2).length() > 0)
      from = Math.max(0, hits.size() - Integer.parseInt(range.group(2)));
    else if (ranged)
    {
      from = range.group(1).length() == 0 ? 0 : Integer.parseInt(range.group(1));
      to = range.group(2).length() == 0 ? to : Math.min(to, Integer.parseInt(range.group(2)));
    }
    Ms ms = new Ms(names);
    String base = authority(fromUrl, r) + canon(Store.segments(path));
    for (int i = from; i <= to; i++)
    {
      Store.Node n = (Store.Node) hits.get(i);
      ms.node(base + relative(folder, n), n, names);
    }
    Resp resp = ms.resp();
    return ranged && from <= to ? resp.header("Content-Range", "rows " + from + "-" + to + "; total=" + hits.size()) : resp;
  }

  private void collect(Store.Node folder, Sql q, List hits)
  {
    for (Iterator it = folder.children.values().iterator(); it.hasNext();)
    {
      Store.Node c = (Store.Node) it.next();
      if (!c.folder && q.matches(st, c))
        hits.add(c);
      else if (c.folder && q.deep)
        collect(c, q, hits);
    }
  }

  private static String relative(Store.Node folder, Store.Node n)
  {
    String s = "";
    for (; n != folder && n != null; n = n.parent)
      s = "/" + Store.encode(n.name) + s;
    return s;
  }

  // ---------------------------------------------------------------- GET, PUT, DELETE, MKCOL, X-MS-ENUMATTS

  private Resp get(Req r) throws Fail
  {
    Store.Node n = st.resolve(Store.segments(r.path));
    if (n == null)
    {
      Object[] a = (Object[]) attachment(r.path)[1];
      return new Resp(200, (String) a[1], (byte[]) a[2]);
    }
    if (!n.folder)
      return new Resp(200, "message/rfc822", st.mime(n));
    StringBuffer b = new StringBuffer("<html><body><h1>").append(esc(n.name)).append("</h1><ul>");
    for (Iterator it = n.children.values().iterator(); it.hasNext();)
      b.append("<li>").append(esc(((Store.Node) it.next()).name)).append("</li>");
    return new Resp(200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
  }

  /** {item, attachment {name, type, bytes}} for a path below an item. */
  private Object[] attachment(String path) throws Fail
  {
    ArrayList segs = Store.segments(path);
    Store.Node item = segs.isEmpty() ? null : st.resolve(segs.subList(0, segs.size() - 1));
    for (int i = 0; item != null && !item.folder && i < item.atts.size(); i++)
      if (((String) ((Object[]) item.atts.get(i))[0]).equalsIgnoreCase((String) segs.get(segs.size() - 1)))
        return new Object[] {item, item.atts.get(i)};
    throw new Fail(404, "Not found: " + path);
  }

  /** PUT into a folder = an email from MIME text; PUT below an item = an attachment. */
  private Resp put(Req r) throws Exception
  {
    ArrayList segs = Store.segments(r.path);
    Store.Node parent = segs.isEmpty() ? null : st.resolve(segs.subList(0, segs.size() - 1));
    if (parent == null)
      throw new Fail(409, "No folder or item for " + r.path);
    String name = (String) segs.get(segs.size() - 1);
    if (!parent.folder)
    {
      String type = r.header("Content-Type");
      if (type == null || type.length() == 0 || type.startsWith("application/x-www-form-urlencoded"))
        type = java.net.URLConnection.guessContentTypeFromName(name);
      for (int i = parent.atts.size() - 1; i >= 0; i--)
        if (((String) ((Object[]) parent.atts.get(i))[0]).equalsIgnoreCase(name))
          parent.atts.remove(i);
      parent.atts.add(new Object[] {name, type == null ? "application/octet-stream" : type.split(";")[0].trim(), r.body});
      parent.mime = null;
      parent.modified = st.now();
      return MailServerStandIn.page(201, "Created attachment " + name);
    }
    Store.Node n = parent.child(name);
    if (n != null && n.folder)
      throw new Fail(405, "A folder has that name: " + name);
    boolean created = n == null;
    if (created)
      n = st.add(parent, name, false);
    st.fromMime(n, r.body);
    return MailServerStandIn.page(created ? 201 : 200, (created ? "Created " : "Replaced ") + name);
  }

  private Resp delete(Req r) throws Fail
  {
    Store.Node n = st.resolve(Store.segments(r.path));
    if (n == null)
    {
      Object[] ia = attachment(r.path), a = (Object[]) ia[1];
      Store.Node item = (Store.Node) ia[0];
      item.atts.remove(a);
      item.mime = null;
      item.modified = st.now();
      return MailServerStandIn.page(200, "Deleted attachment " + a[0]);
    }
    remove(n);
    return MailServerStandIn.page(200, "Deleted " + n.name);
  }

  private void remove(Store.Node n) throws Fail
  {
    if (n == st.root || n.parent == st.root)
      throw new Fail(403, "A mailbox cannot be deleted");
    st.remove(n);
  }

  private Resp bdelete(Req r) throws Fail
  {
    Document d = parse(r.body);
    ArrayList targets = targets(r, d);
    boolean none = targets.isEmpty();
    if (none)
      targets.add(r.path);
    Ms ms = new Ms(null);
    for (int i = 0; i < targets.size(); i++)
    {
      String path = (String) targets.get(i), href = host(r) + canon(Store.segments(path));
      Store.Node n = st.resolve(Store.segments(path));
      if (n != null && n.folder && none)
        throw new Fail(400, "BDELETE on a folder needs targets");
      if (n == null)
        ms.status(href, 404);
      else
      {
        remove(n);
        ms.status(href, 200);
      }
    }
    return ms.resp();
  }

  private Resp mkcol(Req r) throws Fail
  {
    ArrayList segs = Store.segments(r.path);
    if (st.resolve(segs) != null)
      throw new Fail(405, "It exists already: " + r.path);
    Store.Node parent = segs.isEmpty() ? null : st.resolve(segs.subList(0, segs.size() - 1));
    if (parent == null || !parent.folder)
      throw new Fail(409, "No parent folder for " + r.path);
    Store.Node f = st.add(parent, (String) segs.get(segs.size() - 1), true);
    st.put(f, Store.DAV, "contentclass", "urn:content-classes:mailfolder");
    Document d = parse(r.body);
    if (d != null)
      apply(d, f);
    return MailServerStandIn.page(201, "Created folder " + f.name);
  }

  private Resp enumatts(Req r) throws Fail
  {
    Store.Node n = node(r.path);
    Ms ms = new Ms(null);
    String base = host(r) + canon(Store.segments(r.path));
    for (int i = 0; i < n.atts.size(); i++)
    {
      Object[] a = (Object[]) n.atts.get(i);
      ArrayList props = new ArrayList();
      props.add(new Object[] {Store.MAIL, "attachmentfilename", a[0]});
      props.add(new Object[] {Store.DAV, "displayname", a[0]});
      props.add(new Object[] {Store.DAV, "getcontentlength", String.valueOf(((byte[]) a[2]).length)});
      props.add(new Object[] {Store.DAV, "getcontenttype", a[1]});
      ms.entry(base + "/" + Store.encode((String) a[0]), props, new ArrayList());
    }
    return ms.resp();
  }

  // ---------------------------------------------------------------- MOVE, COPY, BMOVE, BCOPY, sending

  private Resp bmove(Req r, boolean copy) throws Fail
  {
    ArrayList targets = targets(r, parse(r.body));
    if (targets.isEmpty())
      targets.add(r.path);
    Ms ms = new Ms(null);
    for (int i = 0; i < targets.size(); i++)
    {
      String path = (String) targets.get(i);
      Store.Node n = st.resolve(Store.segments(path));
      try
      {
        if (n == null)
          throw new Fail(404, "Not found");
        ms.status(transfer(r, n, path, copy), 201);
      }
      catch (Fail f)
      {
        ms.status(host(r) + canon(Store.segments(path)), f.code);
      }
    }
    return ms.resp();
  }

  /**
   * Moves or copies a node to the Destination: an existing folder (or a URL ending in "/") takes it
   * under its own name (name-1.EML, … on a clash); otherwise the Destination is its new URL. A
   * Destination ending in /##DavMailSubmissionURI##/ sends it. Returns the new href.
   */
  private String transfer(Req r, Store.Node src, String srcPath, boolean copy) throws Fail
  {
    String dest = r.header("Destination");
    if (dest == null)
      throw new Fail(400, "No Destination header");
    String dpath = pathOf(dest, r.path);
    ArrayList dsegs = Store.segments(dpath);
    String last = dsegs.isEmpty() ? "" : (String) dsegs.get(dsegs.size() - 1);
    if (last.equalsIgnoreCase(Store.SUBMISSION))
    {
      Store.Node mb = st.resolve(dsegs.subList(0, dsegs.size() - 1));
      if (mb == null || src.folder)
        throw new Fail(mb == null ? 404 : 400, "Cannot send " + srcPath);
      List to = st.send(copy ? st.copy(src, src.parent, Store.freeName(src.parent, src.name)) : src, st.mailbox(mb));
      srv.log("sent " + src.name + " from " + st.mailbox(mb).name + ", delivered to " + to);
      return authority(dest, r) + canon(dsegs);
    }
    Store.Node d = st.resolve(dsegs), folder;
    String name, folderHref;
    if (d != null && d.folder && d != src || dpath.endsWith("/"))
    {
      if (d == null || !d.folder)
        throw new Fail(409, "No folder " + dpath);
      folder = d;
      name = Store.freeName(d, src.name);
      folderHref = canon(dsegs);
    }
    else
    {
      folder = dsegs.isEmpty() ? null : st.resolve(dsegs.subList(0, dsegs.size() - 1));
      if (folder == null || !folder.folder)
        throw new Fail(409, "No folder for " + dpath);
      name = last;
      folderHref = canon(dsegs.subList(0, dsegs.size() - 1));
      Store.Node old = folder.child(name);
      if (old == src)
        return authority(dest, r) + folderHref + "/" + Store.encode(name);
      if (old != null && "F".equalsIgnoreCase(r.header("Overwrite")))
        throw new Fail(412, "It exists already: " + dpath);
      if (old != null)
        remove(old);
    }
    for (Store.Node p = folder; p != null; p = p.parent)
      if (p == src)
        throw new Fail(409, "Cannot move a folder into itself");
    if (src.parent == st.root || src == st.root)
      throw new Fail(403, "A mailbox cannot be moved");
    if (copy)
      st.copy(src, folder, name);
    else
      st.move(src, folder, name);
    return authority(dest, r) + folderHref + "/" + Store.encode(name);
  }

  // ---------------------------------------------------------------- URLs

  static String host(Req r)
  {
    return "http://" + r.host;
  }

  /** scheme://authority of an absolute URL, else of the request */
  private static String authority(String url, Req r)
  {
    Matcher m = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*://[^/]*)").matcher(url.trim());
    return m.find() ? m.group(1) : host(r);
  }

  /** The path of a URL: absolute, host-relative, or relative to the request path. */
  static String pathOf(String url, String base)
  {
    url = url.trim();
    Matcher m = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://[^/]*").matcher(url);
    if (m.find())
      url = url.substring(m.end());
    else if (!url.startsWith("/"))
      url = base + "/" + url;
    int q = url.indexOf('?');
    return q >= 0 ? url.substring(0, q) : url;
  }

  static String canon(List segs)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < segs.size(); i++)
      b.append('/').append(Store.encode((String) segs.get(i)));
    return b.toString();
  }

  /** The paths in <D:target><D:href>, if any. */
  private static ArrayList targets(Req r, Document d)
  {
    ArrayList l = new ArrayList();
    NodeList hrefs = d == null ? null : d.getElementsByTagNameNS("*", "href");
    for (int i = 0; hrefs != null && i < hrefs.getLength(); i++)
      if (hrefs.item(i).getParentNode().getLocalName().equals("target"))
        l.add(pathOf(hrefs.item(i).getTextContent(), r.path));
    return l;
  }

  // ---------------------------------------------------------------- XML

  /** A 207 multistatus with Exchange prefixes: a = DAV:, b = datatypes, c = xml:, then d, e, … in order of use. */
  class Ms
  {
    private final LinkedHashMap pre = new LinkedHashMap();
    private final StringBuffer out = new StringBuffer();

    Ms(List names)
    {
      p(Store.DAV);
      p(Store.DT);
      p(Store.XMLNS);
      for (int i = 0; names != null && i < names.size(); i++)
        p(((String[]) names.get(i))[0]);
    }

    String p(String ns)
    {
      String p = (String) pre.get(ns);
      if (p == null)
      {
        int k = pre.size();
        pre.put(ns, p = k < 26 ? String.valueOf((char) ('a' + k)) : "n" + k);
      }
      return p;
    }

    /** One response for a node: the names it has in a 200 propstat, the others empty in a 404 one. */
    void node(String href, Store.Node n, List names)
    {
      if (names == null)
        names = st.allNames(n);
      ArrayList ok = new ArrayList(), missing = new ArrayList();
      for (int i = 0; i < names.size(); i++)
      {
        String[] nm = (String[]) names.get(i);
        String lc = nm[1].toLowerCase();
        Object v = nm[0] == Store.DAV && lc.equals("href") ? href : nm[0] == Store.DAV && lc.equals("resourcetype")
            ? new StringBuffer(n.folder ? "<a:collection/>" : "") : st.get(n, nm[0], nm[1]);
        if (v == null)
          missing.add(nm);
        else
          ok.add(new Object[] {nm[0], nm[1], v});
      }
      entry(href, ok, missing);
    }

    void entry(String href, List ok, List missing)
    {
      out.append("<a:response><a:href>").append(esc(href)).append("</a:href>");
      if (!ok.isEmpty() || missing.isEmpty())
      {
        out.append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>");
        for (int i = 0; i < ok.size(); i++)
        {
          Object[] p = (Object[]) ok.get(i);
          String tag = p((String) p[0]) + ":" + escapeName((String) p[1]);
          if (p[2] instanceof List)
          {
            out.append('<').append(tag).append(" b:dt=\"mv.string\">");
            for (int k = 0; k < ((List) p[2]).size(); k++)
              out.append("<c:v>").append(esc(String.valueOf(((List) p[2]).get(k)))).append("</c:v>");
            out.append("</").append(tag).append('>');
          }
          else
          {
            String v = p[2] instanceof StringBuffer ? p[2].toString() : esc(p[2].toString());
            out.append('<').append(tag).append(v.length() == 0 ? "/>" : ">" + v + "</" + tag + ">");
          }
        }
        out.append("</a:prop></a:propstat>");
      }
      if (!missing.isEmpty())
      {
        out.append("<a:propstat><a:status>HTTP/1.1 404 Resource Not Found</a:status><a:prop>");
        for (int i = 0; i < missing.size(); i++)
        {
          String[] nm = (String[]) missing.get(i);
          out.append('<').append(p(nm[0])).append(':').append(escapeName(nm[1])).append("/>");
        }
        out.append("</a:prop></a:propstat>");
      }
      out.append("</a:response>");
    }

    /** A response listing the names (as empty elements) in a 200 propstat, as PROPPATCH answers. */
    void plain(String href, List names)
    {
      ArrayList ok = new ArrayList();
      for (int i = 0; i < names.size(); i++)
        ok.add(new Object[] {((String[]) names.get(i))[0], ((String[]) names.get(i))[1], ""});
      entry(href, ok, new ArrayList());
    }

    void status(String href, int code)
    {
      out.append("<a:response><a:href>").append(esc(href)).append("</a:href><a:status>HTTP/1.1 ").append(code).append(' ')
          .append(MailServerStandIn.reason(code)).append("</a:status></a:response>");
    }

    Resp resp()
    {
      StringBuffer b = new StringBuffer("<?xml version=\"1.0\"?><a:multistatus");
      for (Iterator it = pre.entrySet().iterator(); it.hasNext();)
      {
        java.util.Map.Entry e = (java.util.Map.Entry) it.next();
        b.append(" xmlns:").append(e.getValue()).append("=\"").append(esc((String) e.getKey())).append('"');
      }
      b.append('>').append(out).append("</a:multistatus>");
      return new Resp(207, "text/xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String unescape(String s)
  {
    Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);").matcher(s);
    StringBuffer b = new StringBuffer();
    while (m.find())
    {
      String e = m.group(1);
      String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : e.equals("amp") ? "&"
          : new String(Character.toChars(Integer.parseInt(e.substring(e.startsWith("#x") ? 2 : 1), e.startsWith("#x") ? 16 : 10)));
      m.appendReplacement(b, Matcher.quoteReplacement(c));
    }
    return m.appendTail(b).toString();
  }

  /** Property names that are not XML names (0x8101) travel escaped as _x0030_x8101. */
  static String escapeName(String local)
  {
    return local.length() > 0 && !Character.isLetter(local.charAt(0)) && local.charAt(0) != '_'
        ? String.format("_x%04X_", (int) local.charAt(0)) + local.substring(1) : local;
  }

  static String unescapeName(String local)
  {
    Matcher m = Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(local);
    StringBuffer b = new StringBuffer();
    while (m.find())
      m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
    return m.appendTail(b).toString();
  }

  static Element first(Element e, String local)
  {
    NodeList l = e.getElementsByTagNameNS("*", local);
    return l.getLength() == 0 ? null : (Element) l.item(0);
  }

  private static final String[][] PREFIXES = {{"D", Store.DAV}, {"ex", Store.EXCH}, {"x", Store.XMLNS},
      {"ud", "http://schemas.microsoft.com/mapi/string/{00020329-0000-0000-C000-000000000046}/"}, {"m", Store.MAIL},
      {"mail", Store.MAIL}, {"header", Store.HDR}, {"cal", Store.CAL}, {"contacts", Store.CONTACTS}, {"dt", Store.DT},
      {"mapi", Store.MAPI}, {"mapit", "http://schemas.microsoft.com/mapi/proptag/"}};

  /**
   * Parses a request body namespace-aware. A body the library writes loosely (a prefix declared on a
   * sibling only, an unescaped '&', a name starting with a digit) is repaired and parsed again.
   */
  static Document parse(byte[] body)
  {
    if (body == null || body.length == 0)
      return null;
    String s = new String(body, StandardCharsets.UTF_8).trim();
    try
    {
      return build(s);
    }
    catch (Exception e)
    {
      try
      {
        return build(repair(s));
      }
      catch (Exception e2)
      {
        return null;
      }
    }
  }

  private static Document build(String s) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new DefaultHandler());
    return b.parse(new InputSource(new StringReader(s)));
  }

  private static String repair(String s)
  {
    s = s.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
    s = s.replaceAll("(</?[A-Za-z_][\\w.\\-]*:)([0-9])", "$1_x003$2_");
    Matcher rm = Pattern.compile("<[A-Za-z_][^>]*?(/?)>").matcher(s);
    if (!rm.find())
      return s;
    String rootTag = rm.group();
    LinkedHashSet used = new LinkedHashSet();
    Matcher u = Pattern.compile("(?:</?|\\s)([A-Za-z_][\\w.\\-]*):[A-Za-z_]").matcher(s);
    while (u.find())
      used.add(u.group(1));
    StringBuffer add = new StringBuffer();
    for (Iterator it = used.iterator(); it.hasNext();)
    {
      String p = (String) it.next();
      if (p.equals("xmlns") || p.equals("xml") || Pattern.compile("xmlns:" + Pattern.quote(p) + "\\s*=").matcher(rootTag).find())
        continue;
      Matcher d = Pattern.compile("xmlns:" + Pattern.quote(p) + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(s);
      String ns = d.find() ? d.group(1) : null;
      for (int i = 0; ns == null && i < PREFIXES.length; i++)
        ns = PREFIXES[i][0].equals(p) ? PREFIXES[i][1] : null;
      add.append(" xmlns:").append(p).append("=\"").append(ns == null ? "urn:standin:prefix:" + p : esc(ns)).append('"');
    }
    int at = rm.end() - 1 - rm.group(1).length();
    return s.substring(0, at) + add + s.substring(at);
  }
}
