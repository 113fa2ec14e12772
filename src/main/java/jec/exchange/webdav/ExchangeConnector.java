/*
 * Which constructor builds the connector decides which methods can work. The full constructor sets
 * the server, mailbox and source folder that listEmails and moveEmail use. The one-argument
 * constructor sets only the file path for loadEmail and leaves every other field null, 0 or false.
 * listEmails and moveEmail open the folder through ExchangeUtil and build URLs with folderUrl. A
 * URIException goes to ExchangeUtil.resolveRedirect, and an IOException becomes an
 * ExchangeGeneralException. loadEmail reads the whole file into memory, parses it once as a
 * MimeMessage and walks its parts recursively with readPart.
 */
package jec.exchange.webdav;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.webdav.MoveMethod;
import jec.utils.AppLogger;
import jec.utils.RecipientUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * The small connector WebdavEmailConnector uses for its listEmails, loadEmail and moveEmail(…, true)
 * paths: a folder listing and a move over the WebDAV helpers, and a message file parsed with
 * javax.mail. Sign-in is always Basic; the FBA path and domain are only handed on.
 */
public class ExchangeConnector
{
    private String baseUrl;
    private String domain;
    private String prefix;
    private String mailbox;
    private String userName;
    private String password;
    /**
     * The source folder for listEmails and moveEmail; moveEmail names its target folder per call.
     */
    private String folder;
    private boolean useSsl;
    private String fbaPath;
    private int limit;
    private boolean loadBody;
    /**
     * Used only by loadEmail; stays null when the full constructor is used.
     */
    private String location;

    /**
     * @param host the server's host as the user gave it, possibly with ":port"
     * @param limit the most emails listEmails returns; 0 or less = all
     * @param loadBody whether listEmails also fetches each email's MIME text
     */
    public ExchangeConnector(String host, String domain, String prefix, String mailbox, String user, String password, String folder, boolean useSsl, String fbaPath, int limit, boolean loadBody)
    {
        // The trailing slash is what folderUrl appends its path to, and what moveEmail keeps as
        // the leading slash of a server-relative path.
        this.baseUrl = (useSsl ? "https://" : "http://") + host + "/";
        this.domain = domain;
        this.prefix = prefix;
        this.mailbox = mailbox;
        this.userName = user;
        this.password = password;
        this.folder = folder;
        this.useSsl = useSsl;
        this.fbaPath = fbaPath;
        this.limit = limit;
        this.loadBody = loadBody;
    }

    /**
     * @param location path of a message file (RFC 822 text) for loadEmail
     */
    public ExchangeConnector(String location)
    {
        // Only location is set; baseUrl, prefix, mailbox and the others stay null, limit stays 0
        // and loadBody false.
        this.location = location;
    }

    // <base>[prefix/]mailbox/<encoded folder name>, without a trailing slash
    private String folderUrl(String folderName)
    {
        // A null or empty prefix adds no segment. Prefix "Exchange" and mailbox "box" give base +
        // "Exchange/box/" + the encoded folder name; prefix "" gives base + "box/" + the encoded
        // folder name.
        String preStr = (prefix != null && prefix.length() > 0) ? prefix + "/" : "";
        return baseUrl + preStr + mailbox + "/" + RecipientUtils.encodeFolderName(folderName);
    }

    private WebdavResource openFolder() throws ExchangeGeneralException
    {
        // Always opens the configured folder, even when moveEmail targets another one.
        return ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, folder, userName, password, useSsl, false, false, fbaPath, domain);
    }

    /**
     * Lists the folder's emails, newest first, up to the limit. Each hit is read with its own
     * PROPFIND, and with a GET of its MIME text when loadBody is set.
     */
    public ArrayList listEmails() throws ExchangeGeneralException
    {
        ArrayList al = new ArrayList();
        WebdavResource wrFolder = openFolder();
        try
        {
            HttpClient client = wrFolder.retrieveSessionInstance();
            String sFolderUrl = folderUrl(folder);
            // A WebDAV SEARCH in SQL form that skips hidden items and subfolders and sorts newest
            // received first. Only DAV:uid is selected because each hit's properties are fetched
            // one by one below.
            String sSearchStr = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT \"DAV:uid\" FROM \""
                    + sFolderUrl + "\" WHERE \"DAV:ishidden\"=False AND \"DAV:isfolder\"=False "
                    + "ORDER BY \"urn:schemas:httpmail:datereceived\" DESC</D:sql></D:searchrequest>";
            SearchMethod sm = new SearchMethod(sFolderUrl, sSearchStr);
            if (limit > 0)
            {
                // Row numbers are zero-based and inclusive, so limit 10 sends rows=0-9. With limit
                // 0 or less no Range header is sent and the search is not limited.
                sm.addRequestHeader("Range", "rows=0-" + (limit - 1));
            }
            // The status is checked before any response URL is read.
            ExchangeUtil.handleStatusCode(client.executeMethod(sm), null);

            // DAV: comes back as "a", httpmail as "d" (the first other namespace asked for)
            Vector names = new Vector();
            names.add("DAV:uid");
            names.add("urn:schemas:httpmail:subject");
            names.add("urn:schemas:httpmail:from");
            names.add("urn:schemas:httpmail:to");
            names.add("urn:schemas:httpmail:cc");
            names.add("urn:schemas:httpmail:datereceived");
            names.add("urn:schemas:httpmail:read");
            names.add("urn:schemas:httpmail:hasattachment");
            names.add("urn:schemas:httpmail:textdescription");

            Enumeration urls = sm.getAllResponseURLs();
            while (urls.hasMoreElements())
            {
                // Each URL is encoded for the PROPFIND, then decoded again for the url and
                // uniqueIdForUrl the caller sees.
                String itemUrl = ExchangeUtil.encodeUrlSafely((String) urls.nextElement());
                HashMap props = ExchangeUtil.getProperties(client, itemUrl, names);
                ExchangeEmailDTO f = new ExchangeEmailDTO();
                f.setUid(ExchangeUtil.getStringValue(props, "a:uid"));
                f.setSubject(ExchangeUtil.getStringValue(props, "d:subject"));
                f.setFrom(ExchangeUtil.getStringValue(props, "d:from"));
                f.setTo(ExchangeUtil.getStringValue(props, "d:to"));
                f.setCc(ExchangeUtil.getStringValue(props, "d:cc"));
                f.setDateReceivedStr(ExchangeUtil.getStringValue(props, "d:datereceived"));
                // Only the string "1" gives true; any other value, null included, gives false.
                f.setIsRead("1".equals(ExchangeUtil.getStringValue(props, "d:read")));
                f.setHasAttachment("1".equals(ExchangeUtil.getStringValue(props, "d:hasattachment")));
                f.setBody(ExchangeUtil.getStringValue(props, "d:textdescription"));
                String uniqueIdForUrl = ExchangeUtil.getUniqueIdFromUrl(itemUrl);
                // uniqueIdForUrl is left unset when no id can be taken from the URL.
                if (uniqueIdForUrl != null)
                {
                    f.setUniqueIdForUrl(ExchangeUtil.decodeSafely(uniqueIdForUrl));
                }
                f.setUrl(ExchangeUtil.decodeSafely(itemUrl));
                if (loadBody)
                {
                    // Costs one more round trip per item; a failed GET leaves emailStr null
                    // instead of failing the whole listing.
                    f.setEmailStr(fetchFullEmail(itemUrl, client));
                }
                al.add(f);
            }
            wrFolder.close();
        } catch (URIException uri)
        {
            // After resolveRedirect the method goes on to return the emails collected so far,
            // unless that call throws.
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            // The message names the class and the method before the IO message.
            throw new ExchangeGeneralException(this.getClass() + ".listEmails " + iex.getMessage());
        }
        AppLogger.getLogger().debug("listEmails found: " + al.size());
        return al;
    }

    // the item's MIME text ("Translate: F" = the stored item, not a rendered page); null on failure
    private String fetchFullEmail(String url, HttpClient client) throws IOException
    {
        GetMethod gm = new GetMethod(url);
        gm.setRequestHeader("Translate", "F");
        int status = client.executeMethod(gm);
        // Only status 200 counts; any other status, other 2xx codes included, is logged and gives
        // null.
        if (status != 200)
        {
            AppLogger.getLogger().error("Getting message: " + url + " failed status=" + status);
            return null;
        }
        return gm.getResponseBodyAsString();
    }

    /**
     * Parses the message file given to the constructor.
     */
    public ExchangeEmailDTO loadEmail() throws ExchangeGeneralException
    {
        try
        {
            // The file is read into bytes once, so the same data feeds both the MimeMessage and
            // emailStr; the finally block closes the stream even if reading fails.
            FileInputStream fis = new FileInputStream(location);
            byte[] bytes;
            try
            {
                bytes = fis.readAllBytes();
            } finally
            {
                fis.close();
            }
            // A Session with empty Properties is enough, since the message is only parsed here,
            // never sent.
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
            ExchangeEmailDTO f = new ExchangeEmailDTO();
            // emailStr decodes the raw bytes as UTF-8, whatever charset the message declares.
            f.setEmailStr(new String(bytes, "UTF-8"));
            f.setSubject(msg.getSubject());
            f.setFrom(addressesToString(msg.getFrom()));
            f.setTo(addressesToString(msg.getRecipients(Message.RecipientType.TO)));
            f.setCc(addressesToString(msg.getRecipients(Message.RecipientType.CC)));
            f.setBcc(addressesToString(msg.getRecipients(Message.RecipientType.BCC)));
            // The Date header stands in for the received date; javax.mail gives null when that
            // header is absent.
            f.setDateReceived(msg.getSentDate());
            readPart(msg, f);
            // hasAttachment follows whether the DTO's attachment list is non-null after readPart
            // has run.
            f.setHasAttachment(f.getAttachmentsAsAttachmentDTOArrayList() != null);
            return f;
        } catch (MessagingException e)
        {
            // Both catch blocks name the file and keep the original exception as the cause.
            throw new ExchangeGeneralException("failed to parse " + location + ": " + e.getMessage(), e);
        } catch (IOException e)
        {
            throw new ExchangeGeneralException("failed to read " + location + ": " + e.getMessage(), e);
        }
    }

    // fills the first text and html bodies; parts with a file name or an attachment disposition become attachments
    private void readPart(Part p, ExchangeEmailDTO f) throws MessagingException, IOException
    {
        // Nested multiparts are walked depth first in part order. Parts in the order text, html,
        // a.pdf fill body, htmlBody and one attachment.
        if (p.isMimeType("multipart/*"))
        {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++)
            {
                readPart(mp.getBodyPart(i), f);
            }
        } else if (p.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()))
        {
            AttachmentDTO att = new AttachmentDTO();
            att.setName(p.getFileName());
            // The whole attachment is held in memory as bytes.
            att.setByteData(p.getInputStream().readAllBytes());
            f.AddAttachemt(att);
        } else if (p.isMimeType("text/plain") && f.getBody() == null)
        {
            f.setBody((String) p.getContent());
        } else if (p.isMimeType("text/html") && f.getHtmlBody() == null)
        {
            f.setHtmlBody((String) p.getContent());
        }
    }

    // "Name" <address> entries joined by ", " (the form Exchange gives and ExchangeEmailDTO parses); null when none
    private static String addressesToString(Address[] addresses)
    {
        // A null or empty array gives null, not "", so a message without Cc leaves cc null in the
        // DTO.
        if (addresses == null || addresses.length == 0)
        {
            return null;
        }
        // Entries are joined with ", ", so two addresses give "N1" <a1>, "N2" <a2>.
        String str = "";
        for (int i = 0; i < addresses.length; i++)
        {
            if (i > 0)
            {
                str = str + ", ";
            }
            if (addresses[i] instanceof InternetAddress)
            {
                InternetAddress ia = (InternetAddress) addresses[i];
                // Without a personal name, the address is also used as the quoted name.
                String name = ia.getPersonal() != null ? ia.getPersonal() : ia.getAddress();
                str = str + "\"" + name + "\" <" + ia.getAddress() + ">";
            } else
            {
                // Non-internet addresses are added in their toString form, without quotes.
                str = str + addresses[i].toString();
            }
        }
        return str;
    }

    /**
     * Moves the item at emailUrl into the folder named destFolder of the same mailbox.
     */
    public void moveEmail(String emailUrl, String destFolder) throws ExchangeGeneralException
    {
        WebdavResource wrFolder = openFolder();
        try
        {
            // substring(baseUrl.length() - 1) keeps the slash that ends baseUrl. With prefix
            // "Exchange" and mailbox "box" the source becomes the server-relative "/Exchange/box/"
            // + the encoded folder name.
            String srcFolderPath = folderUrl(folder).substring(baseUrl.length() - 1);
            // The target is the destination folder's full URL with a trailing slash; emailUrl is
            // passed as given.
            MoveMethod moveMethod = new MoveMethod(srcFolderPath, emailUrl, folderUrl(destFolder) + "/");
            wrFolder.retrieveSessionInstance().executeMethod(moveMethod);
            AppLogger.getLogger().debug("Move status code: " + moveMethod.getStatusCode());
            // The status is logged before it is checked, so a failing status still shows up in the
            // log.
            ExchangeUtil.handleStatusCode(moveMethod.getStatusCode(), null);
            wrFolder.close();
        } catch (URIException uri)
        {
            // As in listEmails, a URIException goes to resolveRedirect, and the method then
            // returns normally unless that call throws.
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            throw new ExchangeGeneralException(this.getClass() + ".moveEmail " + iex.getMessage());
        }
    }
}
