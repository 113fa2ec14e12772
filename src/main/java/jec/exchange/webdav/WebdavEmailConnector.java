/*
 * Reads and changes messages in one Exchange mailbox folder over WebDAV: it searches, fetches,
 * creates, sends, moves and deletes them. Connection settings live in fields set by the
 * constructor and setters, and must be in place before any operation is called. Most operations
 * open a fresh WebdavResource through ExchangeUtil.getWebdavResource, run their requests on its
 * HttpClient session, pass the HTTP status to ExchangeUtil.handleStatusCode, and close the
 * resource. Searches send an SQL query wrapped in XML, then make one property request per hit and
 * map the result to an ExchangeEmailDTO with mapToEmail. Some calls hand the work to
 * ExchangeConnector instead.
 */
package jec.exchange.webdav;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.InternalException;
import jec.dto.AttachmentDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.Sorter;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.methods.BDeleteMethod;
import jec.framework.exchange.methods.BMoveMethod;
import jec.framework.exchange.methods.BPropPatchMethod;
import jec.framework.exchange.methods.BSubmitMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.RecipientUtils;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Keeps only settings between calls. Each WebDAV operation opens its own session from these
 * fields, so no connection stays open from one call to the next.
 */
public class WebdavEmailConnector
{
    /**
     * Joined straight onto prefix with no separator, as in baseUrl + prefix + "/" + mailbox. It
     * therefore needs to end with "/" for the built URLs to be well formed.
     */
    private String baseUrl;
    /**
     * Path segment between the base URL and the mailbox. createOrUpdateEmail and sendEmail leave
     * it out when it is null or empty. The other methods always insert it followed by "/".
     */
    private String prefix;
    /**
     * Mailbox segment of every URL. deleteEmail and moveEmail also compare it with userName to
     * choose between a plain delete and a move to the deleted-items folder.
     */
    private String mailbox;
    /**
     * Folder that every operation targets. deleteEmail and moveEmail pass it through
     * RecipientUtils.encodeFolderName. The search, fetch and create paths insert it into the URL
     * unchanged.
     */
    private String inboxFolder;
    private String userName;
    private String password;
    private boolean useSsl;
    /**
     * When true, search and fetch results also carry the raw message source, which costs one extra
     * GET per returned email.
     */
    private boolean loadFullBody = false;
    private String authToken;
    private String domain = null;
    /**
     * Forms-based login path, handed to ExchangeUtil.getWebdavResource together with useFba.
     */
    private String owaAuthPath = "/exchweb/bin/auth/owaauth.dll";
    private boolean useFba = false;
    /**
     * When true, searchEmailsInFolder adds a read = False condition, so only unread items match.
     */
    private boolean unreadOnly = false;
    private boolean useNtlm = false;
    /**
     * Decides the path taken in deleteEmail and the WebDAV branch of moveEmail. When true, those
     * methods always use the move step and never fall back to a plain DELETE after a 401.
     */
    protected boolean deleteDirectly = false;

    /**
     * Passed only to BMoveMethod, together with timeout, on the move path of deleteEmail and
     * moveEmail.
     */
    private int retryCount = 2;
    private int timeout = 50;


    public String getDeletedItemsFolder()
    {
        return deletedItemsFolder;
    }

    public void setDeletedItemsFolder(String deletedItemsFolder)
    {
        this.deletedItemsFolder = deletedItemsFolder;
    }

    /**
     * Target folder for deleteEmail's move step. It is encoded with
     * RecipientUtils.encodeFolderName and given a trailing "/" when the destination URL is built.
     */
    private String deletedItemsFolder = "Deleted Items";

    public boolean isDeleteDirectly()
    {
        return deleteDirectly;
    }


    public void setDeleteDirectly(boolean deleteDirectly)
    {
        this.deleteDirectly = deleteDirectly;
    }


    /**
     * Stores the arguments without checks. userName must not be null if deleteEmail or moveEmail
     * will be called, because both call userName.equals.
     */
    public WebdavEmailConnector(String _url, String _prefix, String _mailbox, String _folder, String _username, String _password, boolean _useSSL)
    {
        baseUrl = _url;
        prefix = _prefix;
        mailbox = _mailbox;
        inboxFolder = _folder;
        userName = _username;
        password = _password;
        useSsl = _useSSL;
    }
    /**
     * Leaves all connection fields null. None of the setters shown here set the base URL, prefix,
     * mailbox, folder, user name or password.
     */
    public WebdavEmailConnector()
    {
    }


    /**
     * Passes -1 for both row bounds, so the row limit applies. For example, _maxEmailsReturned 50
     * sends the header "rows=0-49". There is no end date, subject filter, sorter or modified-since
     * filter.
     */
    public ArrayList getEmailsByDate(java.util.Date fromDate, java.util.HashSet senders, java.util.HashSet recipients, int _maxEmailsReturned) throws ExchangeGeneralException
    {
        return searchEmails(fromDate, null, senders, recipients, null, -1, -1, _maxEmailsReturned, null, null);
    }


    /**
     * The domain and owaAuthPath parameters hide the fields of the same name. This call therefore
     * uses the values passed in, not the ones given to setDomain or setOwaAuthPath.
     */
    public ArrayList listEmails(String host, String domain, String owaAuthPath, int limitEMails, boolean _loadBody) throws ExchangeGeneralException
    {
        ArrayList al = null;

        ExchangeConnector con;

        // The remaining mailbox, folder, credential and SSL settings come from this object's
        // fields. limitEMails and _loadBody go straight to the connector.
        con = new ExchangeConnector(host, domain, prefix, mailbox, userName, password, inboxFolder, useSsl, owaAuthPath, limitEMails, _loadBody);

        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("exchangeHost: " + host);
        AppLogger.getLogger().debug("userName: " + userName);
        AppLogger.getLogger().debug("domain: " + domain);
        AppLogger.getLogger().debug("password: XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + prefix);
        AppLogger.getLogger().debug("mailbox: " + mailbox);
        AppLogger.getLogger().debug("inboxFolderName: " + inboxFolder);
        AppLogger.getLogger().debug("fbaPath: " + owaAuthPath);
        AppLogger.getLogger().debug("useSSL: " + useSsl);

        AppLogger.getLogger().debug("===========================================================");


        al = con.listEmails();


        return al;
    }


    /**
     * Uses only the given URL. None of this object's connection fields reach the ExchangeConnector
     * built here.
     */
    public ExchangeEmailDTO loadEmail(String url) throws ExchangeGeneralException
    {
        ExchangeConnector con = new ExchangeConnector(url);
        return con.loadEmail();
    }

    /**
     * Removes one message from inboxFolder, identified by the id part of its URL. It either moves
     * the message to deletedItemsFolder or issues a WebDAV DELETE, and any status that
     * handleStatusCode rejects is reported through ExchangeGeneralException.
     */
    public void deleteEmail(String uniqueIdForUrl) throws ExchangeGeneralException
    {
        String mailboxName = mailbox;
        WebdavResource wrFolder = null;
        
        try
        {
            // A failure to open the folder is logged and passed on to the caller.
            wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailboxName, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);
        } catch (ExchangeGeneralException ex)
        {
            AppLogger.getLogger().error(ex.getMessage(), ex);
            throw ex;
        }
        

        try
        {
            // The id is URL-encoded and given the ".EML" suffix. For example, id "abc" in folder
            // "Inbox" becomes base + prefix + "/" + mailbox + "/Inbox/abc.EML", with the folder
            // name passed through encodeFolderName first.
            String emailUrl = baseUrl + prefix + "/" + mailboxName + "/" + RecipientUtils.encodeFolderName(inboxFolder) + "/" + ExchangeUtil.encodeUrlPath(uniqueIdForUrl) + ".EML";
            // Absolute destination URL for the move, ending in "/" so that it names a folder.
            String deletedItemsFolderUrl = baseUrl + prefix + "/" + mailboxName + "/" + RecipientUtils.encodeFolderName(deletedItemsFolder) + "/";
            // Server-relative path starting with "/", unlike the two absolute URLs above.
            // BMoveMethod receives it as its first argument.
            String destFolder = "/" + prefix + "/" + mailboxName + "/" + RecipientUtils.encodeFolderName(inboxFolder);

            int resultStatus = -1;
            // When the login user is not the mailbox owner and deleteDirectly is false, the
            // message is deleted outright. Otherwise it is moved. If userName and mailbox are
            // equal, the move path is taken whatever deleteDirectly holds.
            if ((!userName.equals(mailboxName)) && !deleteDirectly)
            {
                //not owner of mailbox then dont copy to deleted
                AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");
                BDeleteMethod delMeth = new BDeleteMethod(emailUrl);
                wrFolder.retrieveSessionInstance().executeMethod(delMeth);
                resultStatus = delMeth.getStatusCode();

            } else
            {
                BMoveMethod moveMeth = new BMoveMethod(destFolder, emailUrl, deletedItemsFolderUrl);
                // Timeout and retry count come from the fields. They apply only to the move
                // request, not to either DELETE.
                moveMeth.setTimeout(timeout);
                moveMeth.setRetryCount(retryCount);
                AppLogger.getLogger().debug("BMoveMethod constructor finished");
                wrFolder.retrieveSessionInstance().executeMethod(moveMeth);
                AppLogger.getLogger().debug("BMoveMethod execute finished");
                resultStatus = moveMeth.getStatusCode();

                // A 401 on the move is retried as a plain DELETE unless deleteDirectly is set.
                // resultStatus is replaced by the DELETE's status, so only the second outcome is
                // checked below.
                if (resultStatus == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    if (!deleteDirectly)
                    {
                        AppLogger.getLogger().warn("failed move trying delete");
                        AppLogger.getLogger().warn("trying delete");
                        BDeleteMethod delMeth = new BDeleteMethod(emailUrl);
                        wrFolder.retrieveSessionInstance().executeMethod(delMeth);
                        resultStatus = delMeth.getStatusCode();
                    }
                }
            }
            AppLogger.getLogger().debug("getStatusCode finished");
            AppLogger.getLogger().debug("Delete Status code: " + resultStatus);

            // Checks the status of whichever request ran last. The folder is closed only after
            // this check passes.
            ExchangeUtil.handleStatusCode(resultStatus, null);
            wrFolder.close();

        } catch (HttpRecoverableException iex)
        {
            AppLogger.getLogger().warn(iex.getMessage());
            throw new ExchangeGeneralException(this.getClass() + ".deleteEmail " + iex.getMessage());

        } catch (HttpException hex)
        {
            AppLogger.getLogger().error(hex.getMessage(), hex);
            throw new ExchangeGeneralException(this.getClass() + ".deleteEmail " + hex.getMessage());
        } catch (IOException ex)
        {
            // A timeout while reading the response is only logged as a warning. The method then
            // returns normally, as if the delete had worked.
            if ("ParseResponseTimeOut".equals(ex.getMessage()))
            {
                AppLogger.getLogger().warn("No Exchange response for delete action.");
            } else
            {
                AppLogger.getLogger().error(ex.getMessage(), ex);
                throw new ExchangeGeneralException(this.getClass() + ".deleteEmail " + ex.getMessage());
            }
        }
    }


    /**
     * Moves one message from inboxFolder to deletedItemFolder. With _useEWS it delegates to
     * ExchangeConnector.moveEmail. Otherwise it follows the same delete-or-move rules as
     * deleteEmail, but with a caller-chosen destination folder.
     */
    public void moveEmail(String uniqueIdForUrl, String _base, String _domain, String fbaPath, String deletedItemFolder, boolean _useEWS) throws ExchangeGeneralException
    {

        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("exchangeHost: " + _base);
        AppLogger.getLogger().debug("userName: " + userName);
        AppLogger.getLogger().debug("domain: " + _domain);
        AppLogger.getLogger().debug("password: XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + prefix);
        AppLogger.getLogger().debug("mailbox: " + mailbox);
        AppLogger.getLogger().debug("inboxFolderName: " + inboxFolder);
        AppLogger.getLogger().debug("fbaPath: " + fbaPath);
        AppLogger.getLogger().debug("useSSL: " + useSsl);

        AppLogger.getLogger().debug("===========================================================");

        String emailUrl = null;
        // The id is cleaned by RecipientUtils.cleanUniqueId before encoding. The message URL is
        // built from the host passed in as _base, not from the baseUrl field.
        String uniqueId = RecipientUtils.cleanUniqueId(uniqueIdForUrl);
        try
        {

            // The scheme comes from useSsl, and a "/" is added between the host and the prefix.
            // The result ends in lowercase ".eml".
            if (useSsl)
            {
                emailUrl = "https://" + _base + "/" + prefix + "/" + mailbox + "/" + RecipientUtils.encodeFolderName(inboxFolder) + "/" + ExchangeUtil.encodeUrlPath(uniqueId) + ".eml";
            } else
            {
                emailUrl = "http://" + _base + "/" + prefix + "/" + mailbox + "/" + RecipientUtils.encodeFolderName(inboxFolder) + "/" + ExchangeUtil.encodeUrlPath(uniqueId) + ".eml";
            }

        } catch (URIException e)
        {
            // An encoding failure is logged and not rethrown.
            AppLogger.getLogger().error(e.getMessage(), e);
        }

        if (_useEWS)
        {
            // Builds a connector with a limit of 1 and no body loading. Only the message URL and
            // the destination folder are passed to the move.
            ExchangeConnector con = new ExchangeConnector(_base, _domain, prefix, mailbox, userName, password, inboxFolder, useSsl, fbaPath, 1, false);
            con.moveEmail(emailUrl, deletedItemFolder);
        } else
        {
            String mailboxName = mailbox;
            String folderName = inboxFolder;

            WebdavResource wrFolder = null;

            try
            {
                // The WebDAV session is opened from the baseUrl field, while emailUrl was built
                // from _base, so both should name the same server.
                wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailboxName, folderName, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);
            } catch (ExchangeGeneralException ex)
            {
                AppLogger.getLogger().error(ex.getMessage(), ex);
                throw ex;
            }

            // The destination comes from the deletedItemFolder parameter, not from the
            // deletedItemsFolder field.
            String deletedItemsFolderUrl = baseUrl + prefix + "/" + mailboxName + "/" + RecipientUtils.encodeFolderName(deletedItemFolder) + "/";
            String destFolder = "/" + prefix + "/" + mailboxName + "/" + RecipientUtils.encodeFolderName(folderName);

            try
            {
                int resultStatus = -1;
                // The same owner check and 401 fallback as deleteEmail apply here, and the same
                // status handling follows.
                if ((!userName.equals(mailboxName)) && !deleteDirectly)
                {
                    //not owner of mailbox then dont copy to deleted
                    AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");
                    BDeleteMethod delMeth = new BDeleteMethod(emailUrl);
                    wrFolder.retrieveSessionInstance().executeMethod(delMeth);
                    resultStatus = delMeth.getStatusCode();

                } else
                {
                    BMoveMethod moveMeth = new BMoveMethod(destFolder, emailUrl, deletedItemsFolderUrl);
                    moveMeth.setTimeout(timeout);
                    moveMeth.setRetryCount(retryCount);
                    AppLogger.getLogger().debug("BMoveMethod constructor finished");
                    wrFolder.retrieveSessionInstance().executeMethod(moveMeth);
                    AppLogger.getLogger().debug("BMoveMethod execute finished");
                    resultStatus = moveMeth.getStatusCode();

                    if (resultStatus == HttpURLConnection.HTTP_UNAUTHORIZED)
                    {
                        if (!deleteDirectly)
                        {
                            AppLogger.getLogger().warn("failed move trying delete");
                            AppLogger.getLogger().warn("trying delete");
                            BDeleteMethod delMeth = new BDeleteMethod(emailUrl);
                            wrFolder.retrieveSessionInstance().executeMethod(delMeth);
                            resultStatus = delMeth.getStatusCode();
                        }
                    }
                }
                AppLogger.getLogger().debug("getStatusCode finished");
                AppLogger.getLogger().debug("Delete Status code: " + resultStatus);

                ExchangeUtil.handleStatusCode(resultStatus, null);
                wrFolder.close();

            } catch (HttpRecoverableException iex)
            {
                AppLogger.getLogger().warn(iex.getMessage());
                throw new ExchangeGeneralException(this.getClass() + ".moveEmail " + iex.getMessage());

            } catch (HttpException hex)
            {
                AppLogger.getLogger().error(hex.getMessage(), hex);
                throw new ExchangeGeneralException(this.getClass() + ".moveEmail " + hex.getMessage());
            } catch (IOException ex)
            {
                // A response timeout is logged as a warning and the method returns without an
                // exception.
                if ("ParseResponseTimeOut".equals(ex.getMessage()))
                {
                    AppLogger.getLogger().warn("No Exchange response for delete action.");
                } else
                {
                    AppLogger.getLogger().error(ex.getMessage(), ex);
                    throw new ExchangeGeneralException(this.getClass() + ".moveEmail " + ex.getMessage());
                }
            }
        }

    }


    /**
     * Writes the message's fields onto the item at folder/id.EML with one PROPPATCH, then uploads
     * each attachment with a PUT under that item's URL. The id must be set on the DTO. saveEmail
     * and sendEmail later rebuild the same URL from it.
     */
    public void createOrUpdateEmail(ExchangeEmailDTO email) throws ExchangeGeneralException
    {

        WebdavResource wrFolder = null;
        String method = "createOrUpdateEmail";
        String _mailbox = null;
        int retryCount = 0;
        try
        {
            AppLogger.getLogger().info("======== createOrUpdateEmail info start =========");
            AppLogger.getLogger().info("_url: " + baseUrl);
            AppLogger.getLogger().info("_prefix: " + prefix);
            AppLogger.getLogger().info("_mailbox: " + mailbox);
            AppLogger.getLogger().info("_folder: " + inboxFolder);
            AppLogger.getLogger().info("_username: " + userName);
            AppLogger.getLogger().info("_useSSL: " + useSsl);
            AppLogger.getLogger().info("email uniqueIdForUrl: " + email.getUniqueIdForUrl());
            AppLogger.getLogger().info("======== createOrUpdateEmail info end   =========");

            // Authentication or connection errors from opening the folder are not caught by the
            // clauses below; only IOException subtypes are. They propagate as
            // ExchangeGeneralException.
            wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);

            HttpClient client = wrFolder.retrieveSessionInstance();

            // Avoids a doubled "/" when no prefix is configured. With prefix "exchange" the folder
            // URL is base + "exchange/" + mailbox + "/" + inboxFolder.
            String preStr = "";
            if (prefix != null && prefix.length() > 0)
            {
                preStr = prefix + "/";
            }
            // The folder name goes in unencoded here, unlike in deleteEmail.
            String folderUrl = baseUrl + preStr + mailbox + "/" + inboxFolder;

            String emailUrl = folderUrl + "/" + email.getUniqueIdForUrl() + ".EML";

            AppLogger.getLogger().debug("sEmailUrl before encoding: " + emailUrl);

            //EmailUrl may be encoded or not...
            String emailUrlDecoded = ExchangeUtil.decodeSafely(email.getUniqueIdForUrl());
            AppLogger.getLogger().debug("sEmailUrl may be encoded, un-encode: " + emailUrlDecoded);


            // Decoding first and then encoding means an id arrives the same whether or not it was
            // already encoded. Any slash left by encodeUrlPath becomes %2F, so an id such as "a/b"
            // stays one path segment and does not open a subfolder.
            String emailUrlEnc = ExchangeUtil.encodeUrlPath(emailUrlDecoded).replaceAll("/", "%2F");

            emailUrl = folderUrl + "/" + emailUrlEnc + ".EML";

            AppLogger.getLogger().debug("emailUrlEnc: " + emailUrl);

            // Properties are added only for non-null DTO fields, so a null field leaves whatever
            // the server already holds for that property.
            BPropPatchMethod propPatch = new BPropPatchMethod(emailUrl);
            if (email.getSubject() != null)
                propPatch.addProperty("subject", RecipientUtils.encodeSubject(email.getSubject()), "m", "urn:schemas:httpmail:");

            if (email.getBody() != null)
                propPatch.addProperty("textdescription", email.getBody(), "m", "urn:schemas:httpmail:");

            if (email.getHtmlBody() != null)
                propPatch.addProperty("htmldescription", email.getHtmlBody(), "m", "urn:schemas:httpmail:");

            if (email.getTo() != null)
                propPatch.addProperty("to", email.getTo(), "d", "urn:schemas:mailheader:");

            if (email.getFrom() != null)
                propPatch.addProperty("from", email.getFrom(), "d", "urn:schemas:mailheader:");

            if (email.getCc() != null)
                propPatch.addProperty("cc", email.getCc(), "d", "urn:schemas:mailheader:");

            if (email.getBcc() != null)
                propPatch.addProperty("bcc", email.getBcc(), "d", "urn:schemas:mailheader:");


            // The read flag is always written, as raw XML in the m prefix, so every update sets it
            // to 1 or 0.
            if (email.isRead())
            {
                propPatch.addRawProperty("<m:read m:flags=\"1\">1</m:read>");
            } else
            {
                propPatch.addRawProperty("<m:read m:flags=\"1\">0</m:read>");
            }

            // A missing importance is written as "Normal", so an update always overwrites the
            // importance.
            if (email.getImportance() == null)
            {
                propPatch.addProperty("importance", "Normal", "e", "urn:schemas:mailheader:");
            } else
            {
                propPatch.addProperty("importance", email.getImportance(), "e", "urn:schemas:mailheader:");
            }

            // The PROPPATCH status is checked before any attachment is sent. A rejected update
            // therefore stops the method before any upload.
            int status = client.executeMethod(propPatch);
            ExchangeUtil.handleStatusCode(status, null);

            if (email.getAttachmentsAsAttachmentDTOArrayList() != null)
            {
                // The attachment list is fetched from the DTO again on each pass. Attachments are
                // uploaded one at a time, and the first failure ends the loop.
                for (int ix = 0; ix < email.getAttachmentsAsAttachmentDTOArrayList().size(); ix++)
                {
                    AttachmentDTO att = (AttachmentDTO) email.getAttachmentsAsAttachmentDTOArrayList().get(ix);
                    FileInputStream fis = null;


                    try
                    {

                        // A supplied stream must be a FileInputStream. Any other stream type fails
                        // this cast, and the generic handler below reports it as
                        // ExchangeGeneralException.
                        if (att.getInputStreamContent() != null)
                            fis = (FileInputStream) att.getInputStreamContent();
                        else
                            fis = new FileInputStream(att.getPath());


                        // Each attachment becomes a child of the message URL. For example,
                        // ".../abc.EML" with name "a.pdf" gives ".../abc.EML/a.pdf", which is then
                        // encoded by encodeUrlSafely.
                        String urlStr = emailUrl + "/" + att.getName();
                        urlStr = ExchangeUtil.encodeUrlSafely(urlStr);

                        PutMethod putMethod = new PutMethod(urlStr);

                        putMethod.setRequestBody(fis);
                        client.executeMethod(putMethod);

                    } catch (FileNotFoundException fe)
                    {
                        // A missing file becomes an InternalException. It is thrown from a catch
                        // clause, so the generic catch below does not wrap it again.
                        AppLogger.getLogger().error("failed to find path: " + att.getPath());
                        throw new InternalException(fe.getMessage());

                    } catch (Exception e)
                    {
                        AppLogger.getLogger().error("Attachment failure");
                        throw new ExchangeGeneralException(e.getMessage());
                    } finally
                    {
                        // a stream the caller supplied is left for the caller to close
                        if (fis != null && att.getInputStreamContent() == null)
                            fis.close();
                    }
                }
            }
        } catch (URIException uri)
        {
            // URI errors go to ExchangeUtil.resolveRedirect instead of being wrapped here.
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            throw new ExchangeGeneralException(method + iex.getMessage());
        } finally
        {
            // Closing in finally releases the folder on success and on every exception path, and a
            // failed close only logs a warning.
            try
            {
                if (wrFolder != null)
                    wrFolder.close();
            } catch (IOException e)
            {
                AppLogger.getLogger().warn("failed to close wrFolder" + e.getMessage());
            }
        }
    }


    /**
     * Submits a stored message for delivery. The id must be the one given to createOrUpdateEmail,
     * because the message URL is rebuilt here with the same decode, encode and slash steps.
     */
    public void sendEmail(String uniqueIdForUrl) throws ExchangeGeneralException
    {
        AppLogger.getLogger().info("======== sendEmail info start =========");
        AppLogger.getLogger().info("_url: " + baseUrl);
        AppLogger.getLogger().info("_prefix: " + prefix);
        AppLogger.getLogger().info("_mailbox: " + mailbox);
        AppLogger.getLogger().info("_folder: " + inboxFolder);
        AppLogger.getLogger().info("_username: " + userName);
        AppLogger.getLogger().info("_useSSL: " + useSsl);
        AppLogger.getLogger().info("email uniqueIdForUrl: " + uniqueIdForUrl);
        AppLogger.getLogger().info("======== sendEmail info end   =========");


        WebdavResource wrFolder = null;
        String method = "sendEmail";
        int retryCount = 0;


        // This call is outside the try block, so its ExchangeGeneralException reaches the caller
        // unwrapped.
        wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);

        String preStr = "";
        if (prefix != null && prefix.length() > 0)
        {
            preStr = prefix + "/";
        }
        String myFolderUrl = baseUrl + preStr + mailbox;

        // The submission target is a fixed, already-encoded path segment under the mailbox URL,
        // ending in "/".
        String emailSubmissionUrl = myFolderUrl + "/" + "%23%23DavMailSubmissionURI%23%23/";


        try
        {
            // The id is encoded as createOrUpdateEmail encodes it, so the URL is the one it stored.
            String emailUrl = myFolderUrl + "/" + inboxFolder + "/" + ExchangeUtil.encodeUrlPath(ExchangeUtil.decodeSafely(uniqueIdForUrl)).replaceAll("/", "%2F") + ".EML";
            // BSubmitMethod gets the mailbox URL, the stored message URL and the submission URL.
            // Only its status code is checked afterwards.
            BSubmitMethod submitMethod = new BSubmitMethod(myFolderUrl, emailUrl, emailSubmissionUrl);
            wrFolder.retrieveSessionInstance().executeMethod(submitMethod);
            int status = submitMethod.getStatusCode();
            ExchangeUtil.handleStatusCode(status, null);
            wrFolder.close();

        } catch (HttpRecoverableException iex)
        {
            AppLogger.getLogger().warn(iex.getMessage());
            // The wrapped message is the method name joined directly to the cause's message, with
            // no separator between them.
            throw new ExchangeGeneralException(method + iex.getMessage());
        } catch (HttpException e)
        {
            throw new ExchangeGeneralException(method + e.getMessage());
        } catch (IOException e)
        {
            throw new ExchangeGeneralException(method + e.getMessage());
        }
    }


    public void saveEmail(ExchangeEmailDTO dto) throws ExchangeGeneralException
    {
        // Order matters: the message must exist on the server before sendEmail submits it by the
        // same id. An exception from the first call stops the method before anything is sent.
        createOrUpdateEmail(dto);
        sendEmail(dto.getUniqueIdForUrl());
    }

    /**
     * Get full email from URL using HTTP get
     *
     * @param url  URL to get
     * @param hc   client used to execute the request
     * @return string with the full email source. Null if email could not be obtained.
     */
    private String fetchFullEmail(String url, HttpClient hc)
    {
        GetMethod gm = new GetMethod(url);
        // The Translate: F header is the IIS convention for returning the stored resource itself
        // instead of a processed rendering of it.
        gm.setRequestHeader("Translate", "F");
        int status;
        String sEmail = null;

        try
        {
            status = hc.executeMethod(gm);
            // Any status other than 200 is logged and gives null. HTTP and IO errors also give
            // null instead of throwing, so callers must allow for a missing source.
            if (status != HttpURLConnection.HTTP_OK)
            {
                AppLogger.getLogger().error("Getting message: " + url + " failed status=" + status);
            } else
            {
                sEmail = gm.getResponseBodyAsString();
            }

        } catch (HttpException e)
        {
            AppLogger.getLogger().error("HttpException in getFullEmailFromURL()):" + e.getMessage());
        } catch (IOException e)
        {
            AppLogger.getLogger().error("IO error in getFullEmailFromURL():" + e.getMessage());
        }

        return sEmail;

    }

    public void setLoadFullBody(boolean loadFullBody)
    {
        this.loadFullBody = loadFullBody;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setOwaAuthPath(String owaAuthPath)
    {
        this.owaAuthPath = owaAuthPath;
    }

    public void setUseFba(boolean useFba)
    {
        this.useFba = useFba;
    }

    public void setUnreadOnly(boolean unreadOnly)
    {
        this.unreadOnly = unreadOnly;
    }


    public void setUseNtlm(boolean useNtlm)
    {
        this.useNtlm = useNtlm;
    }


    /**
     * Looks up items in inboxFolder whose DAV:uid equals the given value. It returns every match
     * as an ExchangeEmailDTO, so the list can be empty or hold more than one entry.
     */
    public ArrayList getEmailsByUid(java.lang.String uid) throws ExchangeGeneralException
    {
        String method = "getEmailByUid";
        ArrayList al = new ArrayList();

        int start_row = 0;
        int limit_iMaxReturnedEmils = 0;
        ArrayList al2 = null;

        AppLogger.getLogger().debug("====getEmails: " + baseUrl + prefix + mailbox + inboxFolder + userName + "XXXXXXX" + useSsl + useFba + useNtlm + owaAuthPath + domain);

        WebdavResource wrFolder = null;
        int iResultCount = 0;
        try
        {
            wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);

            HttpClient client = wrFolder.retrieveSessionInstance();

            // A "/" is always inserted after the prefix here, so an empty prefix yields a doubled
            // slash.
            String sFolderUrl = baseUrl + prefix + "/" + mailbox + "/" + inboxFolder;
            AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);

            // The uid is escaped before being placed in quotes. For example, uid "a'b" becomes
            // 'a''b', so a quote cannot end the literal early.
            String sSearchStr = searchRequestPrefix() + "FROM "
                    + "\"" + sFolderUrl + "\" "
                    + "WHERE "
                    + " \"DAV:uid\"=" + "'" + escapeQueryValue(uid) + "'"
                    + "</D:sql>"
                    + "</D:searchrequest>";

            
            SearchMethod sm = new SearchMethod(sFolderUrl, sSearchStr);

            int status = client.executeMethod(sm);
            ExchangeUtil.handleStatusCode(status, null);


            Enumeration urlIterator = sm.getAllResponseURLs();
            HashMap props = null;

            ExchangeEmailDTO f = null;
            Enumeration props_ita = null;
            Property pp = null;
            String emailDecode = null;
            Object f_email = null;
            Object t_email = null;
            Object mailUid = null;

            // Each response URL is one matching item. Its returned properties are gathered into a
            // map keyed by the prefixed name, such as "a:uid" or "d:from".
            while (urlIterator.hasMoreElements())
            {
                iResultCount++;

                String itemUrl = (String) urlIterator.nextElement();

                props_ita = sm.getResponseProperties(itemUrl);

                props = new HashMap();

                String key = null;
                while (props_ita.hasMoreElements())
                {
                    pp = (Property) props_ita.nextElement();
                    props.put(pp.getName(), pp.getPropertyAsString());
                    AppLogger.getLogger().debug("prop.getName() " + pp.getName());
                    AppLogger.getLogger().debug("prop.getPropertyAsString() " + pp.getPropertyAsString());

                }

                if (props_ita != null)
                {
                    // The uid, from and to values are read but never used; toString still throws
                    // if the uid or from is missing.
                    mailUid =  props.get("a:uid").toString();
                    f_email = props.get("d:from").toString();
                    t_email = ExchangeUtil.getStringValue(props, "d:to");

                    String sBody = null;
                    // fetchFullEmail already catches its own HTTP and IO errors. This handler only
                    // logs anything else, and sBody stays null.
                    if (loadFullBody)
                    {
                        try
                        {
                            sBody = fetchFullEmail(itemUrl, client);
                        } catch (Exception ef)
                        {
                            AppLogger.getLogger().warn("failed to get FullEmail", ef);
                        }
                    }
                    f = null;
                    Vector properties_v = new Vector();
                    addEmailProperties(properties_v);
                    String itemUrlEnc = ExchangeUtil.encodeUrlSafely(itemUrl);
                    // A second request per item gets the fuller property set from
                    // addEmailProperties. The item URL is encoded first because the search returns
                    // it unencoded.
                    HashMap hmDetails = ExchangeUtil.getProperties(client, itemUrlEnc, properties_v);
                    f = mapToEmail(hmDetails);
                    f.setEmailStr(sBody);
                    // Both the id and the URL are stored decoded, in the form loadEmailByUniqueId
                    // and sendEmail accept.
                    String uniqueIdForUrl = ExchangeUtil.getUniqueIdFromUrl(itemUrl);

                    f.setUniqueIdForUrl(ExchangeUtil.decodeSafely(uniqueIdForUrl));
                    f.setUrl(ExchangeUtil.decodeSafely(itemUrl));
                    al.add(f);
                }

            }
            wrFolder.close();
            AppLogger.getLogger().debug("iResultCount: " + iResultCount);

        } catch (URIException uri)
        {
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            throw new ExchangeGeneralException(this.getClass() + "." + method + iex.getMessage());
        }

        // More than one result is only logged. All matches are still returned.
        if (al == null || al.size() != 1)
        {
            AppLogger.getLogger().debug("Arraylist size is not one, probebly email duplication.");
        }

        return al;
    }


    /**
     * Searches inboxFolder with no body filter. See searchEmailsInFolder for the meaning of the
     * row arguments.
     */
    public ArrayList searchEmails(java.util.Date fromDate, java.util.Date toDate, java.util.HashSet senders,
                                  java.util.HashSet recipients, java.lang.String subjectFilter,
                                  int start_row, int lastRow, int _maxEmailsReturned, Sorter sorter, Date modifiedSince) throws ExchangeGeneralException
    {
        return searchEmailsInFolder(fromDate, toDate, senders, recipients, subjectFilter, null, start_row, lastRow, _maxEmailsReturned, sorter, modifiedSince);
    }

    /**
     * Builds one SEARCH query from the non-null filters, sends it with an optional Range header
     * and reads the matching item URLs. It then applies the sender and recipient filters on the
     * client, skips folders, and fetches full properties for each surviving item. A failure on a
     * single item is logged and skips only that item.
     */
    public ArrayList searchEmailsInFolder(java.util.Date fromDate, java.util.Date toDate, java.util.HashSet senders,
                                  java.util.HashSet recipients, java.lang.String subjectFilter,java.lang.String bodyFilter,
                                  int start_row, int lastRow, int _maxEmailsReturned, Sorter sorter, Date modifiedSince) throws ExchangeGeneralException
    {
        String method = "getEmails";

        ArrayList al = new ArrayList();

        // The row window built from _maxEmailsReturned always starts at 0. No offset is possible
        // on that path.
        int firstRow = 0;
        int iMaxEmailsReturned = 0;

        SearchMethod sm = null;
        AppLogger.getLogger().debug("====getEmails: " + baseUrl + prefix + mailbox + inboxFolder + userName + "XXXXXXX" + useSsl + useFba + useNtlm + owaAuthPath + domain);

        // Opened outside the try block, so its ExchangeGeneralException propagates unchanged. Only
        // retrieving the session is wrapped.
        WebdavResource wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);
        HttpClient client = null;
        try
        {
            client = wrFolder.retrieveSessionInstance();
        } catch (IOException e)
        {
            throw new ExchangeGeneralException(this.getClass() + "." + method + e.getMessage());
        }

        String sFolderUrl = baseUrl + prefix + "/" + mailbox + "/" + inboxFolder;
        AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);

        // Dates go through DateUtils.adjustDate before formatting. The same is done to
        // modifiedSince below, so all three bounds are converted the same way.
        if (fromDate != null)
        {
            fromDate = DateUtils.adjustDate(fromDate, null);
        }
        if (toDate != null)
        {
            toDate = DateUtils.adjustDate(toDate, null);
        }

        try
        {
            String unreadPart = "";
            if (unreadOnly)
            {
                unreadPart = " AND \"urn:schemas:httpmail:read\"= False ";
            }

            // A sorter replaces the whole default clause, so getSorterStr must supply its own
            // ORDER BY keyword.
            String sortString = "ORDER BY \"urn:schemas:httpmail:datereceived\" ";
            if (sorter != null)
            {
                sortString = sorter.getSorterStr();
            }

            String lastModifiedDateStr = null;
            if (modifiedSince != null)
            {
                modifiedSince = DateUtils.adjustDate(modifiedSince, null);
                // The comparison is written as "&gt;" because the query text travels inside an XML
                // element, where a raw ">" or "<" would break the request body.
                lastModifiedDateStr = "AND \"DAV:getlastmodified\" &gt; CAST(\"" + ExchangeUtil.formatDate(modifiedSince.getTime()) + "\" as 'dateTime') ";

            }

            // A value starting with "jec_partial:" turns an exact match into a substring match.
            // For example, subject "jec_partial:report" adds subject LIKE '%report%', while
            // "report" alone adds subject = 'report'. The same rule applies to the body filter.
            String sSearchStr = searchRequestPrefix() + "FROM "
                    + "\"" + sFolderUrl + "\" "
                    + "WHERE \"DAV:ishidden\"=False " + unreadPart
                    + (fromDate != null ? "AND \"urn:schemas:httpmail:datereceived\" &gt; CAST(\"" + ExchangeUtil.formatDate(fromDate.getTime()) + "\" as 'dateTime') " : "")
                    + (toDate != null ? "AND \"urn:schemas:httpmail:datereceived\" &lt; CAST(\"" + ExchangeUtil.formatDate(toDate.getTime()) + "\" as 'dateTime') " : "")
                    + ((modifiedSince != null) ? lastModifiedDateStr : "")
                    + (subjectFilter != null && (!subjectFilter.startsWith("jec_partial:")) ? "AND \"urn:schemas:httpmail:subject\"=" + "'" + escapeQueryValue(subjectFilter) + "'" + " " : "")
                    + (subjectFilter != null && (subjectFilter.startsWith("jec_partial:")) ? "AND \"urn:schemas:httpmail:subject\" LIKE " + "'%" + escapeQueryValue(subjectFilter.substring("jec_partial:".length())) + "%'" + " " : "")
                    + (bodyFilter != null && (!bodyFilter.startsWith("jec_partial:")) ? "AND \"urn:schemas:httpmail:textdescription\"=" + "'" + escapeQueryValue(bodyFilter) + "'" + " " : "")
                    + (bodyFilter != null && (bodyFilter.startsWith("jec_partial:")) ? "AND \"urn:schemas:httpmail:textdescription\" LIKE " + "'%"+ escapeQueryValue(bodyFilter.substring("jec_partial:".length()))+ "%'" + " " : "") + sortString + "</D:sql>"
                    + "</D:searchrequest>";


            sm = new SearchMethod(sFolderUrl, sSearchStr);


            // A negative start_row or lastRow means "no explicit window"; only
            // then does _maxEmailsReturned apply, and only when it is positive. Otherwise no Range
            // header is sent and the server decides how many rows come back.
            if ((start_row < 0 ) || (lastRow < 0) )
            {
                if (_maxEmailsReturned > 0)
                {

                    // For example, _maxEmailsReturned 25 gives "rows=0-24". The window counts
                    // server rows before the client-side filters run, so fewer than 25 emails may
                    // be returned.
                    sm.addRequestHeader("Range", "rows=" + firstRow + "-" + ((firstRow + (_maxEmailsReturned - 1))));
                } else
                {
                    AppLogger.getLogger().debug("not using range header");
                }
            } else
            {
                // Explicit window: both values are passed through unchanged, so
                // lastRow is the inclusive last row index, not a count. start_row
                // 10 and lastRow 19 ask for ten rows.
                sm.addRequestHeader("Range", "rows=" + start_row + "-" + lastRow);
            }

            int status = client.executeMethod(sm);
            // Handles the search status. If the request throws a URIException, the method still
            // goes on to read whatever the SearchMethod holds.
            ExchangeUtil.handleStatusCode(status, null);


        } catch (URIException uri)
        {
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            throw new ExchangeGeneralException(this.getClass() + "." + method + iex.getMessage());
        }

        Enumeration urlIterator = sm.getAllResponseURLs();
        HashMap props = null;

        ExchangeEmailDTO f = null;
        Enumeration props_ita = null;
        Property pp = null;
        String mailUid = null;
        Object f_email = null;
        Object t_email = null;

        int iResultCount = 0;
        while (urlIterator.hasMoreElements())
        {
            iResultCount++;

            String itemUrl = (String) urlIterator.nextElement();

            AppLogger.getLogger().debug("orig email URL: " + itemUrl);

            props_ita = sm.getResponseProperties(itemUrl);

            props = new HashMap();

            String key = null;
            while (props_ita.hasMoreElements())
            {
                pp = (Property) props_ita.nextElement();
                props.put(pp.getName(), pp.getPropertyAsString());
                AppLogger.getLogger().debug("prop.getName() " + pp.getName());
                AppLogger.getLogger().debug("prop.getPropertyAsString() " + pp.getPropertyAsString());

            }

            if (props_ita != null)
            {
                boolean skipReturn = false;
                // These lookups call toString on whatever the map returns, so a response missing
                // uid or from throws a NullPointerException and ends the whole search, not just
                // this item. A missing To (a draft without recipients) is read as null.
                mailUid = props.get("a:uid").toString();
                f_email = props.get("d:from").toString();
                t_email = ExchangeUtil.getStringValue(props, "d:to");

                if (senders != null)
                {
                    EmailAddressDTO[] emails = ExchangeEmailDTO.parseExchangeEmailField((String) f_email);

                    if ((emails == null) || (emails.length == 0) || !senders.contains(emails[0].getEmailAddress().toLowerCase()))
                    {
                        skipReturn = true;
                    }
                }

                if (!skipReturn)
                {

                    // Only the To field is checked; Cc and Bcc are ignored. One lowercase match is
                    // enough to keep the item, and an unparseable or empty To rejects it.
                    if (recipients != null)
                    {
                        EmailAddressDTO[] to = ExchangeEmailDTO.parseExchangeEmailField((String) t_email);

                        String[] sWords = null;
                        boolean contains = false;

                        if (to != null)
                        {
                            for (int ix=0 ; ix < to.length ; ix++)
                            {

                                if (recipients.contains(to[ix].getEmailAddress().toLowerCase()))
                                {
                                    contains = true;
                                    break;

                                }
                            }

                            if (!contains) skipReturn = true;
                        } else
                        {
                            skipReturn = true;          //reject, no valid recipients at all.
                        }
                    }
                }

                // folders are never returned as emails
                if (props.get("a:contentclass").toString().equals("urn:content-classes:mailfolder"))
                {
                    skipReturn = true;
                }

                String sBody = null;
                if (!skipReturn)
                {
                    f = new ExchangeEmailDTO();
                    // The same encoded URL is used for the source fetch, the property request and
                    // the stored id and URL. The stored values are decoded again before being set.
                    String itemUrlEnc = ExchangeUtil.encodeUrlSafely(itemUrl);
                    if (loadFullBody)
                    {
                        try
                        {
                            sBody = fetchFullEmail(itemUrlEnc, client);

                        } catch (Exception ef)
                        {
                            AppLogger.getLogger().warn("failed to get FullEmail", ef);
                        }
                    }
                    f = null;
                    Vector properties_v = new Vector();
                    addEmailProperties(properties_v);
                    try
                    {
                        // Anything thrown while fetching or mapping one item, including a missing
                        // property in mapToEmail, is logged here. Only that item is dropped from
                        // the results.
                        HashMap hmDetails = ExchangeUtil.getProperties(client, itemUrlEnc, properties_v);
                        f = mapToEmail(hmDetails);
                        f.setEmailStr(sBody);
                        String uniqueIdForUrl = ExchangeUtil.getUniqueIdFromUrl(itemUrlEnc);
                        if (uniqueIdForUrl != null)
                        {
                            f.setUniqueIdForUrl(ExchangeUtil.decodeSafely(uniqueIdForUrl));
                        }
                        f.setUrl(ExchangeUtil.decodeSafely(itemUrlEnc));
                        al.add(f);
                    } catch (Exception eee)
                    {
                        AppLogger.getLogger().error("failed to get one email", eee);
                    }
                }
            }

        }
        try
        {
            // Runs after the loop whatever the filters did. A failed close is only logged.
            wrFolder.close();
        } catch (IOException e)
        {
            AppLogger.getLogger().warn("failed to close wrFolder" + e.getMessage());
        }


        // Contains only items that passed every filter, in the server's row order.
        return al;
    }


    /**
     * Passes -1 as the limit. Both row bounds must be non-negative to send a Range header,
     * otherwise the request has no row limit.
     */
    public ArrayList getEmailsInRange(java.util.Date fromDate, java.util.Date toDate, int start_row, int lastRow) throws ExchangeGeneralException
    {
        return searchEmails(fromDate, toDate, null, null, null, start_row, lastRow, -1, null, null);
    }

    /**
     * Opens the XML request and its SQL SELECT, ending with a trailing space. Callers append FROM,
     * WHERE and ORDER BY, then close the sql and searchrequest elements themselves.
     */
    private String searchRequestPrefix()
    {
        return "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT "
                + "\"DAV:uid\", "
                + "\"urn:schemas:httpmail:from\", "
                + "\"urn:schemas:httpmail:to\", "
                + "\"urn:schemas:httpmail:cc\", "
                + "\"urn:schemas:httpmail:bcc\", "
                + "\"urn:schemas:httpmail:datereceived\", "
                + "\"urn:schemas:httpmail:subject\", "
                + "\"urn:schemas:httpmail:textdescription\", "
                + "\"urn:schemas:httpmail:htmldescription\", "
                + "\"urn:schemas:httpmail:read\", "
                + "\"urn:schemas:httpmail:hasattachment\","
                + "\"urn:schemas:httpmail:importance\","
                + "\"DAV:getlastmodified\","
                + "\"DAV:contentclass\" ";

    }

    // escapes a value placed in a quoted literal of the XML-wrapped search query
    private static String escapeQueryValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The ampersand must be replaced first, or the "&" inside the later "&lt;" and "&gt;"
        // would be escaped a second time. Single quotes are doubled because the value sits inside
        // a single-quoted SQL literal. A null value comes back as null.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
    }


    /**
     * Fetches one item's properties, and optionally its source, from the given URL. The URL may be
     * given unencoded, because it is encoded before each request and stored on the DTO as given.
     */
    public ExchangeEmailDTO getEmailByUrl(java.lang.String emailUrl) throws ExchangeGeneralException
    {
        String method = "getEmailByURL";
        ExchangeEmailDTO f = new ExchangeEmailDTO();


        AppLogger.getLogger().debug("====getEmails: " + baseUrl + prefix + mailbox + inboxFolder + userName + "XXXXXXX" + useSsl + useFba + useNtlm + owaAuthPath + domain);
        int iResultCount = 0;
        WebdavResource wrFolder = null;
        try
        {
            wrFolder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, inboxFolder, userName, password, useSsl, useFba, useNtlm, owaAuthPath, domain);

            HttpClient client = wrFolder.retrieveSessionInstance();

            String sBody = null;


            Vector properties_v = new Vector();
            addEmailProperties(properties_v);

            // mapToEmail needs datereceived, getlastmodified, read, hasattachment and contentclass
            // in the response. An item without them throws here and is not caught by this method.
            f = mapToEmail(ExchangeUtil.getProperties(client, ExchangeUtil.encodeUrlSafely(emailUrl), properties_v));

            // The id is taken from the URL as given, without encoding.
            f.setUniqueIdForUrl(ExchangeUtil.getUniqueIdFromUrl(emailUrl));
            f.setUrl(emailUrl);

            if (loadFullBody)
            {
                try
                {
                    sBody = fetchFullEmail(ExchangeUtil.encodeUrlSafely(emailUrl), client);

                } catch (Exception ef)
                {
                    AppLogger.getLogger().warn("failed to get FullEmail", ef);
                }
            }
            f.setEmailStr(sBody);
            wrFolder.close();
            AppLogger.getLogger().debug("iResultCount: " + iResultCount);
        } catch (URIException uri)
        {
            ExchangeUtil.resolveRedirect(uri, null);
        } catch (IOException iex)
        {
            throw new ExchangeGeneralException(this.getClass() + "." + method + iex.getMessage());
        }
        return f;
    }

    /**
     * Turns an id into a full item URL and delegates to getEmailByUrl. Decoding and then encoding
     * makes an encoded id and a raw id produce the same URL.
     */
    public ExchangeEmailDTO loadEmailByUniqueId(String uniqueId) throws ExchangeGeneralException
    {
            String folderUrl = baseUrl + prefix + "/" + mailbox + "/" + inboxFolder;
                try
                {
                    uniqueId = ExchangeUtil.decodeSafely(uniqueId);
                    uniqueId = ExchangeUtil.encodeUrlPath(uniqueId);
                } catch (URIException e)
                {
                    // If encoding fails, the decoded id is still used to build the URL.
                    AppLogger.getLogger().error(e.getMessage(), e);
                }
                String emailUrl = folderUrl + "/" + uniqueId + ".EML";
                return getEmailByUrl(emailUrl);
    }


    /**
     * Property names requested for every fetched item. mapToEmail reads them back under prefixed
     * keys, such as "d:subject" for the httpmail subject, so a property dropped from this list
     * also drops that DTO field.
     */
    private void addEmailProperties(Vector v)
    {
        v.add("urn:schemas:httpmail:subject");
        v.add("urn:schemas:httpmail:from");
        v.add("DAV:creationdate");
        v.add("DAV:getlastmodified");
        v.add("urn:schemas:httpmail:datereceived");
        v.add("urn:schemas:httpmail:textdescription");
        v.add("urn:schemas:httpmail:importance");
        v.add("urn:schemas:httpmail:to");
        v.add("urn:schemas:httpmail:cc");
        v.add("urn:schemas:httpmail:bcc");
        v.add("urn:schemas:httpmail:htmldescription");
        v.add("urn:schemas:httpmail:read");
        v.add("urn:schemas:httpmail:hasattachment");
        v.add("DAV:contentclass");
        // Returned under the key "e:x10950003", which mapToEmail parses as an integer into the
        // follow-up flag.
        v.add("http://schemas.microsoft.com/mapi/proptag/x10950003");
        v.add("DAV:uid");


    }


    /**
     * Copies a property map into a new DTO. Optional values are skipped when absent, and
     * importance codes are turned into words.
     */
    private ExchangeEmailDTO mapToEmail(HashMap props)
    {
        ExchangeEmailDTO f;
        f = new ExchangeEmailDTO();
        // Received date, last-modified date, read flag, attachment flag and content class are read
        // without null checks. They must be present, or a NullPointerException ends the mapping.
        f.setDateReceivedStr(props.get("d:datereceived").toString());
        f.setLastModifiedDateStr(props.get("a:getlastmodified").toString());

        f.setSubject(ExchangeUtil.getStringValue(props, "d:subject"));

        if (props.get("a:uid") != null)
        {
            String uid = props.get("a:uid").toString();
            if (uid != null)
            {
                f.setUid(uid);
            }
        }

        if (props.get("d:importance") != null)
        {
            String sImportance = props.get("d:importance").toString();
            // The numeric code becomes a word: "0" gives Low, "1" gives Normal and "2" gives High.
            // Any other value is logged and stored unchanged, so "5" is stored as "5".
            if (sImportance.equals("0"))
            {
                f.setImportance("Low");
            } else if (sImportance.equals("1"))
            {
                f.setImportance("Normal");
            } else if (sImportance.equals("2"))
            {
                f.setImportance("High");
            } else
            {
                AppLogger.getLogger().warn("email importance is not in range:" + sImportance);
                f.setImportance(sImportance);
            }
        }

        if (props.get("e:x10950003") != null)
        {
            String fupFlagVal = props.get("e:x10950003").toString();
            try
            {
                // An empty value leaves the follow-up flag unset. A non-numeric value is logged
                // and also leaves it unset.
                if (!fupFlagVal.equals(""))
                {
                    f.setFollowUpFlag(Integer.parseInt(fupFlagVal));
                }
            } catch (NumberFormatException e)
            {
                AppLogger.getLogger().warn("failed to parse followUp Flag");
            }

        }

        if (props.get("d:to") != null)
            f.setTo(props.get("d:to").toString());
        if (props.get("d:from") != null)
            f.setFrom(props.get("d:from").toString());

        if (props.get("d:cc") != null)
            f.setCc(props.get("d:cc").toString());


        // Text and HTML bodies default to empty strings, so the DTO never gets null bodies from
        // this method.
        String text = "";
        String html = "";
        if (props.get("d:textdescription") != null)
            text = props.get("d:textdescription").toString();
        if (props.get("d:htmldescription") != null)
            html = props.get("d:htmldescription").toString();

        // Only "1" sets the read flag. Any other value leaves the DTO's default in place.
        if (props.get("d:read").toString().equals("1"))
            f.setIsRead(true);

        if (props.get("d:hasattachment").toString().equals("1"))
        {
            f.setHasAttachment(true);
        } else
        {
            f.setHasAttachment(false);
        }

        // True only for the exact calendar message content class. Every other class, mail
        // included, gives false.
        f.setIsCalendarMessage(props.get("a:contentclass").toString().equals("urn:content-classes:calendarmessage"));

        f.setBody(text);
        f.setHtmlBody(html);

        Object o = props.get("d:bcc");
        if (o != null)
        {
            String bcc = o.toString();
            f.setBcc(bcc);
        }
        return f;

    }


    /**
     * Removes, in place, every email whose subject does not contain the filter text, comparing
     * case-insensitively. Once the number of kept matches exceeds maxEmailsReturned, all remaining
     * emails are removed.
     */
    private void filterBySubject(ArrayList al, String subjectFilter, int maxEmailsReturned)
    {
        // replace strips every occurrence of the marker, not only a leading one, before matching.
        String sf = subjectFilter.replace("jec_partial:", "");
        int count = 0;

        for (Iterator iterator = al.iterator(); iterator.hasNext();)
        {


            ExchangeEmailDTO email = (ExchangeEmailDTO) iterator.next();

            // count only grows on a match, and removal starts once it is greater than the limit.
            // For example, with maxEmailsReturned 2, three matches are kept before the rest are
            // removed.
            if (count > maxEmailsReturned)
            {
            	AppLogger.getLogger().debug("above maxEmailsReturned: " + maxEmailsReturned  + " removing");
            	iterator.remove();
            	continue;
            }

            String sub = email.getSubject();
            AppLogger.getLogger().debug("found partial subject filter, proccessing: " + sub + " on filter: " + sf);
            // getSubject must not be null here, because toLowerCase is called on it directly.
            if (sub.toLowerCase().contains(sf.toLowerCase()))
            {
            	AppLogger.getLogger().debug("partial subject filter match, not removing");
                count++;
            } else
            {
            	AppLogger.getLogger().debug("partial subject filter no match, removing");
                iterator.remove();
            }

        }

    }
}
