package jec.soap;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.FolderDTO;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.webdav.ExchangeDeleteMethod;
import jec.framework.exchange.webdav.ExchangeEnumAttsMethod;
import jec.framework.exchange.webdav.ExchangePostMethod;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import jec.utils.AppLogger;
import jec.utils.RecipientUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.DepthSupport;
import org.apache.webdav.lib.methods.MkcolMethod;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.properties.ResourceTypeProperty;

/**
 * <p>Description: folders, attachments, moves, permanent deletes and mailbox options over WebDAV.</p>
 * There is no folder of its own: every call works on the URL or path it is given, on a session
 * opened on the mailbox root.
 */
public class FolderClient
{
  /**
   * Used as the prefix of every ExchangeGeneralException message this class throws.
   */
  private String serviceName = "ExchangeFolderHandler";
  private String baseUrl;
  private String prefix;
  private String mailbox;
  private String username;
  private String password;

  private boolean useSsl;

  private String domain = null;
  private String fbaPath = "/exchweb/bin/auth/owaauth.dll";
  private boolean useFba = false;
  private boolean useNtlm = false;

  /**
   * Outlook folder classes by the type createFolder receives: 0 mail, 1 calendar, 2 contacts, 3 tasks.
   */
  private static final String[] FOLDER_CLASSES = {"IPF.Note", "IPF.Appointment", "IPF.Contact", "IPF.Task"};

  public FolderClient(String url, String prefix, String mailbox, String username, String password, boolean useSSL)
  {
    this.baseUrl = url;
    this.prefix = prefix;
    this.mailbox = mailbox;
    this.username = username;
    this.password = password;
    this.useSsl = useSSL;

    AppLogger.getLogger().debug("============== Connector information ======================");
    AppLogger.getLogger().debug("base URL: "+baseUrl);
    AppLogger.getLogger().debug("userName: "+username);
    AppLogger.getLogger().debug("password: XXXXXXXX");
    AppLogger.getLogger().debug("prefix: "+prefix);
    AppLogger.getLogger().debug("mailbox: "+mailbox);
    AppLogger.getLogger().debug("useSSL: "+useSSL);
    AppLogger.getLogger().debug("===========================================================");
  }

  public void setUseFba(boolean useFba)
  {
    this.useFba = useFba;
  }
  public void setUseNtlm(boolean useNtlm)
  {
    this.useNtlm = useNtlm;
  }
  public void setFbaPath(String fbaPath)
  {
    this.fbaPath = fbaPath;
  }
  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  /**
   * The folders right below the mailbox root.
   */
  public ArrayList getRootFolders() throws ExchangeGeneralException
  {
    return listFolders(getMailboxUrl(), "getRootFolders");
  }

  /**
   * The folders right below folderUrl; a FolderDTO url from an earlier listing may be passed again.
   */
  public ArrayList getFolders(String folderUrl) throws ExchangeGeneralException
  {
    return listFolders(folderUrl, "getFolders");
  }

  /**
   * One PROPFIND Depth 1 on the folder; only collections are kept, the folder itself is skipped.
   * The url of each FolderDTO is absolute and decoded, the name is its display name.
   */
  private ArrayList listFolders(String folderUrl, String methodName) throws ExchangeGeneralException
  {
    ArrayList folders = new ArrayList();
    try
    {
      WebdavResource wdr = openMailbox();
      HttpClient client = wdr.retrieveSessionInstance();

      Vector propertiesVector = new Vector();
      propertiesVector.add("DAV:displayname");
      propertiesVector.add("DAV:resourcetype");
      String encodedUrl = ExchangeUtil.encodeUrlSafely(folderUrl);
      // Depth 1 returns the folder itself plus its direct children only.
      PropFindMethod propFind = new PropFindMethod(encodedUrl, DepthSupport.DEPTH_1, propertiesVector.elements());
      int status = client.executeMethod(propFind);
      ExchangeUtil.handleStatusCode(status, null);

      // selfPath is taken from the encoded request URL and then decoded, matching how each
      // response href is decoded below.
      String selfPath = ExchangeUtil.decodeSafely(pathOf(encodedUrl));
      Enumeration responses = propFind.getResponses();
      while (responses.hasMoreElements())
      {
        ResponseEntity response = (ResponseEntity) responses.nextElement();
        // The server may return hrefs as bare paths, so they are made absolute before comparing
        // and storing.
        String url = absoluteUrl(response.getHref());
        // The folder's own entry is skipped by comparing decoded paths without trailing slashes
        // and ignoring case, so "/Exchange/mbx/Sent%20Items/" and "/Exchange/mbx/sent items" count
        // as the same folder.
        if (ExchangeUtil.decodeSafely(pathOf(url)).equalsIgnoreCase(selfPath))
          continue;

        String name = null;
        boolean isFolder = false;
        Enumeration properties = response.getProperties();
        while (properties.hasMoreElements())
        {
          Property property = (Property) properties.nextElement();
          // An entry without a resourcetype property stays a non-folder and is skipped.
          if (property instanceof ResourceTypeProperty)
            isFolder = ((ResourceTypeProperty) property).isCollection();
          else if ("displayname".equals(property.getLocalName()))
            name = property.getPropertyAsString();
        }
        if (!isFolder)
          continue;

        // The trailing slash is cut so that every returned url has one form and can be passed
        // again to getFolders.
        url = ExchangeUtil.decodeSafely(url);
        if (url.endsWith("/"))
          url = url.substring(0, url.length() - 1);

        FolderDTO folder = new FolderDTO();
        folder.setUrl(url);
        folder.setName(name);
        folders.add(folder);
        AppLogger.getLogger().debug("folder " + name + " : " + url);
      }
      wdr.close();
    }
    catch (URIException ex)
    {
      // URIException is an IOException, so it must be caught first or this handler is unreachable.
      // If resolveRedirect returns, the method returns the folders gathered so far.
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return folders;
  }

  /**
   * MKCOL on the folder, then a PROPPATCH of its Outlook folder class by type (0 = mail folder).
   * absoluteUri is either a full URL or a server path such as /Exchange/mailbox/folder.
   */
  public void createFolder(String absoluteUri, int type) throws ExchangeGeneralException
  {
    String methodName = "createFolder";
    try
    {
      WebdavResource wdr = openMailbox();
      HttpClient client = wdr.retrieveSessionInstance();

      String folderUrl = ExchangeUtil.encodeUrlSafely(absoluteUrl(absoluteUri));
      AppLogger.getLogger().debug("create folder: " + folderUrl);
      MkcolMethod mkcol = new MkcolMethod(folderUrl);
      int status = client.executeMethod(mkcol);
      ExchangeUtil.handleStatusCode(status, null);

      // A type outside 0..3 still creates the folder, but it gets no Outlook folder class.
      if (type >= 0 && type < FOLDER_CLASSES.length)
      {
        PropPatchMethod propPatch = new PropPatchMethod(folderUrl);
        propPatch.addProperty("outlookfolderclass", FOLDER_CLASSES[type], "ex", "http://schemas.microsoft.com/exchange/");
        status = client.executeMethod(propPatch);
        ExchangeUtil.handleStatusCode(status, null);
      }
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
  }

  /**
   * The attachments of any item (email, event, contact or task) with their bytes: X-MS-ENUMATTS
   * on the item, then a GET of each attachment. Null when the item has no attachments.
   */
  public AttachmentDTO[] getAttachments(String itemUrl) throws ExchangeGeneralException
  {
    String methodName = "getAttachments";
    AttachmentDTO[] attachments = null;
    try
    {
      WebdavResource wdr = openMailbox();
      HttpClient client = wdr.retrieveSessionInstance();

      ArrayList infos = enumAttachments(client, itemUrl);
      if (infos.size() > 0)
      {
        attachments = new AttachmentDTO[infos.size()];
        for (int i = 0; i < infos.size(); i++)
        {
          String[] info = (String[]) infos.get(i);
          // info[0] is already the encoded absolute href from the server, so it is not encoded
          // again.
          GetMethod getMethod = new GetMethod(info[0]);
          // "Translate: F" asks the server for the stored attachment bytes instead of a rendered
          // page.
          getMethod.setRequestHeader("Translate", "F");
          int status = client.executeMethod(getMethod);
          ExchangeUtil.handleStatusCode(status, null);

          AttachmentDTO attachment = new AttachmentDTO();
          attachment.setUrl(ExchangeUtil.decodeSafely(info[0]));
          attachment.setName(info[1]);
          attachment.setContentType(info[3]);
          attachment.setByteData(getMethod.getResponseBody());
          // The size counts the bytes actually received, not the length the enumeration reported;
          // an empty body gives 0.
          attachment.setSize(attachment.getByteData() == null ? 0 : attachment.getByteData().length);
          attachments[i] = attachment;
          AppLogger.getLogger().debug("attachment " + info[1] + " loaded from " + info[0]);
        }
      }
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return attachments;
  }

  /**
   * Name, url, size and content type of each attachment of an item, without the bytes.
   * Null when the item has no attachments.
   */
  public AttachmentInfoDTO[] getAttachmentsInfo(String itemUrl) throws ExchangeGeneralException
  {
    String methodName = "getAttachmentsInfo";
    AttachmentInfoDTO[] attachments = null;
    try
    {
      WebdavResource wdr = openMailbox();
      ArrayList infos = enumAttachments(wdr.retrieveSessionInstance(), itemUrl);
      if (infos.size() > 0)
      {
        attachments = new AttachmentInfoDTO[infos.size()];
        for (int i = 0; i < infos.size(); i++)
        {
          String[] info = (String[]) infos.get(i);
          AttachmentInfoDTO attachment = new AttachmentInfoDTO();
          attachment.setUrl(ExchangeUtil.decodeSafely(info[0]));
          attachment.setName(info[1]);
          // A missing length gives 0. A length that is not a number throws NumberFormatException,
          // which is not caught here.
          attachment.setSize(info[2] == null ? 0 : Long.parseLong(info[2].trim()));
          attachment.setContentType(info[3]);
          attachments[i] = attachment;
        }
      }
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return attachments;
  }

  /**
   * X-MS-ENUMATTS on the item. Each entry is {absolute encoded href, file name, length, content type}.
   */
  private ArrayList enumAttachments(HttpClient client, String itemUrl) throws IOException, ExchangeGeneralException
  {
    ArrayList infos = new ArrayList();
    ExchangeEnumAttsMethod enumMethod = new ExchangeEnumAttsMethod(ExchangeUtil.encodeUrlSafely(itemUrl));
    int status = client.executeMethod(enumMethod);
    ExchangeUtil.handleStatusCode(status, null);

    Enumeration responses = enumMethod.getResponses();
    while (responses.hasMoreElements())
    {
      ResponseEntity response = (ResponseEntity) responses.nextElement();
      String[] info = new String[4];
      // The slots are fixed by position: 0 href, 1 file name, 2 length, 3 content type. A property
      // the server leaves out stays null.
      info[0] = absoluteUrl(response.getHref());
      Enumeration properties = response.getProperties();
      while (properties.hasMoreElements())
      {
        Property property = (Property) properties.nextElement();
        String value = property.getPropertyAsString();
        if ("attachmentfilename".equals(property.getLocalName()))
          info[1] = value;
        else if ("getcontentlength".equals(property.getLocalName()))
          info[2] = value;
        else if ("getcontenttype".equals(property.getLocalName()))
          info[3] = value;
      }
      infos.add(info);
    }
    return infos;
  }

  public void setOptions(String optionsXml) throws ExchangeGeneralException
  {
    postOptions("options", optionsXml, "setOptions");
  }

  public void setSignature(String text) throws ExchangeGeneralException
  {
    postOptions("signature", text, "setSignature");
  }

  public void setAutoOOFReply(String text) throws ExchangeGeneralException
  {
    postOptions("oofreply", text, "setAutoOOFReply");
  }

  /**
   * POSTs one form field to OWA's options page of the mailbox, <mailbox url>/?Cmd=options, and
   * checks only the status.
   */
  private void postOptions(String field, String value, String methodName) throws ExchangeGeneralException
  {
    try
    {
      WebdavResource wdr = openMailbox();
      HttpClient client = wdr.retrieveSessionInstance();

      ExchangePostMethod postMethod = new ExchangePostMethod(ExchangeUtil.encodeUrlSafely(getMailboxUrl()) + "/?Cmd=options");
      postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
      // The value is form-encoded as UTF-8. For example, a signature "a b&c" is sent as
      // "signature=a+b%26c".
      postMethod.setRequestBody(field + "=" + URLEncoder.encode(value, "UTF-8"));
      // The status is read from the method after execution and checked like every other request.
      client.executeMethod(postMethod);
      int status = postMethod.getStatusCode();
      AppLogger.getLogger().debug(methodName + " status: " + status);
      ExchangeUtil.handleStatusCode(status, null);
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
  }

  /**
   * Moves the item into the folder at folderRelativePath (relative to the mailbox root); the server
   * keeps its name, or gives it a free one when the folder holds an item of that name. Returns the
   * new (decoded) item URL from the reply's Location header (without one: folder URL + old name).
   */
  public String moveItem(String itemUrl, String folderRelativePath) throws ExchangeGeneralException
  {
    String sourceUrl = ExchangeUtil.encodeUrlSafely(itemUrl);
    // The trailing "/" names the destination folder itself, so the server picks the item name
    // inside it.
    String folderUrl = getMailboxUrl() + "/" + RecipientUtils.encodeFolderName(folderRelativePath) + "/";
    String location = move(sourceUrl, ExchangeUtil.encodeUrlSafely(folderUrl), "moveItem");
    // Without a Location header, the old last segment is appended to the folder URL. For example,
    // ".../Inbox/a.EML" moved to "Archive" gives ".../mbx/Archive/a.EML". A source ending in "/"
    // adds an empty segment.
    return ExchangeUtil.decodeSafely(location != null ? location : folderUrl + sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1));
  }

  /**
   * Moves the item to newItemUrl and returns newItemUrl.
   */
  public String moveItemToUrl(String itemUrl, String newItemUrl) throws ExchangeGeneralException
  {
    move(ExchangeUtil.encodeUrlSafely(itemUrl), ExchangeUtil.encodeUrlSafely(newItemUrl), "moveItemToUrl");
    // This returns the argument as given, not the server's Location.
    return newItemUrl;
  }

  /**
   * MOVE; returns the absolute URL of the reply's Location header, or null without one.
   */
  private String move(String sourceUrl, String destUrl, String methodName) throws ExchangeGeneralException
  {
    String location = null;
    try
    {
      WebdavResource wdr = openMailbox();
      AppLogger.getLogger().debug(methodName + ": " + sourceUrl + " -> " + destUrl);
      MoveMethod moveMethod = new MoveMethod(pathOf(sourceUrl.substring(0, sourceUrl.lastIndexOf('/'))), sourceUrl, destUrl);
      wdr.retrieveSessionInstance().executeMethod(moveMethod);
      ExchangeUtil.handleStatusCode(moveMethod.getStatusCode(), null);
      // Location may be a bare path, so it goes through absoluteUrl like any other href.
      Header header = moveMethod.getResponseHeader("Location");
      if (header != null)
        location = absoluteUrl(header.getValue());
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return location;
  }

  /**
   * DELETE on an item, an attachment or a folder; nothing goes to the deleted items folder.
   */
  public void deletePermanently(String url) throws ExchangeGeneralException
  {
    String methodName = "deletePermanently";
    try
    {
      WebdavResource wdr = openMailbox();
      ExchangeDeleteMethod delMethod = new ExchangeDeleteMethod(ExchangeUtil.encodeUrlSafely(url));
      wdr.retrieveSessionInstance().executeMethod(delMethod);
      ExchangeUtil.handleStatusCode(delMethod.getStatusCode(), null);
      wdr.close();
    }
    catch (URIException ex)
    {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
  }

  /**
   * Signs in on the mailbox root; every request then runs on this resource's session.
   */
  private WebdavResource openMailbox() throws ExchangeGeneralException
  {
    return ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, "", username, password, useSsl, useFba, useNtlm, fbaPath, domain);
  }

  private String getMailboxUrl()
  {
    return baseUrl + (prefix != null && prefix.length() > 0 ? prefix + "/" : "") + mailbox;
  }

  /**
   * A server path (/Exchange/mbx/Inbox) becomes a URL on baseUrl; a full URL stays as it is.
   */
  private String absoluteUrl(String href)
  {
    if (href.startsWith("/"))
      return baseUrl + href.substring(1);
    return href;
  }

  /**
   * The server path of a URL without trailing slashes, e.g. /Exchange/mbx/Sent%20Items.
   */
  private static String pathOf(String url)
  {
    String path = url;
    int i = path.indexOf("://");
    if (i >= 0)
    {
      i = path.indexOf('/', i + 3);
      path = i >= 0 ? path.substring(i) : "";
    }
    // All trailing slashes are removed, so "/Exchange/mbx//" and "/Exchange/mbx" give the same
    // path.
    while (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    return path;
  }
}
