/*
 * Reads, creates, updates, moves and searches contact items in an Exchange mailbox contacts folder
 * or a public folder over WebDAV, and also lists distribution list members and runs global address
 * list lookups. The instance holds only connection settings; each call takes the HttpClient
 * session of a freshly opened WebdavResource and sends PROPFIND, SEARCH, PROPPATCH, MOVE, DELETE
 * or GET requests on it. Every read path sends the property names from addRequestedProperties and
 * maps the returned values with populateContact, so the two lists must be changed together. A
 * URIException goes to ExchangeUtil.resolveRedirect, and other IOExceptions become an
 * ExchangeGeneralException whose message begins with serviceName and a method label.
 */
package jec.webdav.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.DistributionListMemberDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.Filter;
import jec.dto.GalFindDTO;
import jec.dto.Sorter;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.util.XmlUtils;
import jec.framework.exchange.webdav.ExchangeDeleteMethod;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.RecipientUtils;

import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;
import org.w3c.dom.NodeList;

/**
 * <p>Description: methods that manage exchange contacts </p>
 */
public class ContactClient
{
  /**
   * Every public call opens its own WebDAV resource from these fields, so setters such as
   * setUseFba, setDomain or setUseNtlm apply from the next call onward.
   */
  private String serviceName = "ExchangeContactsHandler";
  /**
   * Contact URLs are built by plain string joining, such as baseUrl + prefix + "/" + mailbox, and
   * getContactsFromFolder appends an item path without its leading "/", so this value is expected
   * to end with "/".
   */
  private String baseUrl;
  /**
   * Optional path segment between baseUrl and the mailbox. Most methods drop it when it is null or
   * empty, but deleteContact inserts it and its slash in every case.
   */
  private String prefix;
  private String mailbox;
  /**
   * Folder name under the mailbox. saveContact, deleteContact and getContactByUniqueIdForURL pass
   * it through RecipientUtils.encodeName; the search methods only turn whitespace into %20;
   * galFind uses it as a server-relative path.
   */
  private String contactsFolder;
  /**
   * Destination folder of the MOVE sent by deleteContact.
   */
  private String deletedFolder;

  /**
   * Read only by deleteContact: when false and the MOVE answers 401, a DELETE of the same item is
   * sent; when true, the MOVE status goes straight to handleStatusCode.
   */
  protected boolean deleteOnMoveFail = false;

  public String getDeletedFolder()
  {
    return deletedFolder;
  }

  /**
   * Changes the MOVE destination for later deleteContact calls only.
   */
  public void setDeletedFolderName(String deletedFolder)
  {
    this.deletedFolder = deletedFolder;
  }

  public boolean isDeleteOnMoveFail()
  {
    return deleteOnMoveFail;
  }

  /**
   * Sets deleteOnMoveFail; passing true turns off the DELETE that deleteContact sends after a 401
   * on the MOVE.
   */
  public void setForceBmoveWhenDelete(boolean deleteOnMoveFail)
  {
    this.deleteOnMoveFail = deleteOnMoveFail;
  }

  /**
   * Credentials go to ExchangeUtil.getWebdavResource on every call; the constructor logs the
   * password only as a mask.
   */
  private String username;
  private String password;

  private boolean useSsl;

  /**
   * Null until setDomain is called; passed through unchanged to getWebdavResource together with
   * the NTLM flag.
   */
  private String domain = null;
  /**
   * Passed with useFba to getWebdavResource on each call; the default is used unless setFbaPath
   * replaces it.
   */
  private String fbaPath = "/exchweb/bin/auth/owaauth.dll";
  /**
   * Besides being passed to getWebdavResource, this flag makes galFind copy a sessionid cookie
   * into its request header.
   */
  private boolean useFba = false;
  private boolean useNtlm = false;

  //User Defined Fields
  private ArrayList userDefinedFieldNames = null;

  /**
   * The names here drive two places that must agree: addRequestedProperties asks the server for
   * one extra property per name, and populateContact reads each back under the key "h:" plus the
   * name. Set it before any read; null means no such fields are requested or read.
   */
  public void setUserDefinedFields(ArrayList userDefinedFieldNames)
  {
    this.userDefinedFieldNames = userDefinedFieldNames;
  }

  /**
   * Only stores the settings and logs them with the password masked; no connection is opened until
   * a method is called.
   */
  public ContactClient(String url, String prefix, String mailbox, String contactsFolderName,
                       String deletedFolderName, String username, String password, boolean useSSL
                       )
  {
    this.baseUrl = url;
    this.prefix = prefix;
    this.mailbox = mailbox;
    this.contactsFolder = contactsFolderName;
    this.deletedFolder = deletedFolderName; 
    this.username = username;
    this.password = password;
    this.useSsl = useSSL;

    AppLogger.getLogger().debug("============== Connector information ======================");
    AppLogger.getLogger().debug("base URL: "+baseUrl);
    AppLogger.getLogger().debug("userName: "+username);
    AppLogger.getLogger().debug("password: XXXXXXXX");
    AppLogger.getLogger().debug("prefix: "+prefix);
    AppLogger.getLogger().debug("mailbox: "+mailbox);
    AppLogger.getLogger().debug("contactsFolderName: "+contactsFolder);
    AppLogger.getLogger().debug("deletedFolderName: "+deletedFolder);
    AppLogger.getLogger().debug("useSSL: "+useSSL);
    AppLogger.getLogger().debug("===========================================================");
  }

  /**
   * A null public root selects the mailbox contacts folder in getContactsFromFolder.
   */
  public ArrayList getContacts() throws ExchangeGeneralException
  {
      return getContactsFromFolder(null,null);
  }
  
  /**
   * A null publicRoot lists the mailbox contacts folder; otherwise publicRoot and publicFolder
   * name a public folder. A sub-folder is not listed. An item is skipped when it is hidden, when its property fetch fails or
   * returns nothing, or when no unique id can be taken from its URL. Such failures are logged and
   * the loop goes on.
   */
  public ArrayList getContactsFromFolder(String publicRoot, String publicFolder) throws ExchangeGeneralException
  {
    // Label used only in the ExchangeGeneralException message.
    String methodName = "getContacts";
    WebdavResource wdr_folder;
    ArrayList contactsList = new ArrayList();

    try
    {
      if (publicRoot==null){
        // Mailbox case: the resource points at mailbox/contactsFolder under the prefix.
        wdr_folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
      }else{
        AppLogger.getLogger().debug("get public contacts");
        // Public case: publicRoot takes the mailbox's place and publicFolder the folder's in the
        // resource path.
        wdr_folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, publicRoot, publicFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
      }
      AppLogger.getLogger().debug("get contacts, wdr created.");

      // Children of the folder, including sub-folders and hidden items, which the loop filters
      // below.
      WebdavResource[] contactsItems = wdr_folder.listWebdavResources();
      AppLogger.getLogger().debug("get contacts, wdr list ok." + contactsItems.length);
      
      WebdavResource contact_item=null;
      // The property list is built once and reused for every item's PROPFIND.
      Vector propertiesVector = new Vector();
      addRequestedProperties(propertiesVector);

      // Per-item property fetches go through this session so they reuse the folder resource's
      // authentication.
      HttpClient commonsHttpClient = wdr_folder.retrieveSessionInstance();
      AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");

      for (int i = 0; i < contactsItems.length; i++)
      {
        contact_item = contactsItems[i];
        String parturl = contact_item.getPath();
        // The item path is encoded and joined without its leading "/", which ends baseUrl, so that
        // the property request gets a valid URL. The id and URL stored on the DTO are decoded again.
        parturl = ExchangeUtil.encodeUrlSafely(parturl);
        String contactUrl = baseUrl + parturl.substring(1);
        boolean isHidden = contact_item.getIsHidden();
        // Only visible, non-collection items are fetched; sub-folders are passed over without
        // recursion.
        if (!isHidden && !contact_item.isCollection())
        {
          AppLogger.getLogger().debug("Contact URL: " + contactUrl);

          // Stays null when any of the three caught failures happens, and the item is then skipped
          // after the error is logged.
          HashMap values = null;
          try
          {
            values = ExchangeUtil.getProperties(commonsHttpClient, contactUrl, propertiesVector);
          }
          catch (HttpException ex)
          {
            AppLogger.getLogger().error(ex.getMessage(),ex);
          }
          catch (IOException ex)
          {
            AppLogger.getLogger().error(ex.getMessage(),ex);
          }
          catch (ExchangeGeneralException ex)
          {
            AppLogger.getLogger().error(ex.getMessage(),ex);
          }

          if (values != null)
          {
            AppLogger.getLogger().debug("get contacts; propfind ok. " + values.size());
            // An empty map means the server returned none of the requested properties, so no
            // contact is built.
            if (values.size() > 0)
            {
              ExchangeContactDTO contact = new ExchangeContactDTO();

              // Taken from the encoded URL, then decoded before it is stored, so callers get the
              // readable form.
              String sUniqueId = ExchangeUtil.getUniqueIdFromUrl(contactUrl);
              
              //only list contacts if unique id is present
              if (sUniqueId != null)
              {
                contact.setUniqueIdForUrl(ExchangeUtil.decodeSafely(sUniqueId));
                contact.setUrl(ExchangeUtil.decodeSafely(contactUrl));

                // Fills the DTO from the map; see populateContact for the key names it expects.
                populateContact(contact,values);

                contactsList.add(contact);
                AppLogger.getLogger().debug("contact " + contact.getEmail() + " added to list");
              }
              else
              {
                AppLogger.getLogger().warn("can't parse uniquId from contactURL: " + contactUrl + " not adding to list.");
              }
            }
          }
        }
      }
      // Reached only when the loop finishes without an IOException escaping.
      wdr_folder.close();
    }
    catch (URIException ex)
    {
      // If resolveRedirect returns instead of throwing, the contacts gathered so far are returned.
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex)
    {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }

    return contactsList;
  }

    /**
     * Upsert of one contact. With a non-empty uid, a SEARCH finds the item whose DAV:uid equals it
     * and that item's URL is patched; otherwise, or when no item matches, a new URL is made from
     * the folder and getUniqueIdForUrl and the PROPPATCH also sets the content class and message
     * class. Only properties added to the PROPPATCH are written, so fields skipped by the null
     * checks below keep their stored values on an existing item.
     */
    public void saveContact(ExchangeContactDTO contact, boolean updateInPublicFolder, String publicRoot, String publicFolder) throws ExchangeGeneralException {


        // Label used only in exception messages.
        String methodName = "updateContact";

        int status = 0;
        String sContactUrl=null;
        boolean gotUid=false;

        // First means "the DTO carries a uid"; after the search it is reused to mean "an item with
        // that uid was found".
        if (contact.getUid() != null && contact.getUid().length() != 0)
        {
            gotUid = true;
            }

        WebdavResource wdr = null;


        try {
            // The resource only supplies the authenticated session; the request URLs are built
            // separately below.
            if (!updateInPublicFolder){
                wdr = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
            }
            else {
                wdr = ExchangeUtil.getWebdavResource(baseUrl, prefix, publicRoot, publicFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);

            }

            HttpClient commonsHttpClient = wdr.retrieveSessionInstance();

            // Empty when there is no prefix, so the URL has no doubled slash.
            String urlprefix = "";
            if ((prefix != null) && (prefix.length() > 0)) {
                urlprefix = prefix + "/";
            }

            Enumeration propvalues = null;
            String sFolderUrl = "";
            // Mailbox folder URL is baseUrl + prefix/ + mailbox + "/" + encoded folder name.
            if (!updateInPublicFolder) {
                sFolderUrl = baseUrl + urlprefix + mailbox + "/" +RecipientUtils.encodeName(contactsFolder);
            }
            else {
                // The public folder URL leaves out both the prefix and the mailbox.
                sFolderUrl = baseUrl + RecipientUtils.encodeName(publicRoot)  + "/" +RecipientUtils.encodeName(publicFolder);

            }
            
            // ampersands are escaped only in the folder URL used for the search
            String sSearchFolderUrl = sFolderUrl.replaceAll("&","%26");
            if (gotUid) {

                // The uid is embedded in a single-quoted SQL string literal, so each quote is
                // doubled first. For example, O'Neil becomes O''Neil. Without this, a quote in the
                // uid would end the literal early. The result is then XML-escaped, as it goes into
                // the XML body.
                String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\">" +
                                "<D:sql>SELECT \"DAV:uid\" FROM \"" + sSearchFolderUrl + "\" " +
                                "WHERE \"DAV:uid\" = '" + escapeXml(contact.getUid().replace("'", "''")) + "'</D:sql>" +
                    "</D:searchrequest>";

                // The SEARCH is sent to the same URL named in the FROM clause.
                SearchMethod searchmethod = new SearchMethod(sSearchFolderUrl, sQuery);
                status = commonsHttpClient.executeMethod(searchmethod);

                // The status is checked before the responses are read, so a failing search does
                // not reach the loop.
                ExchangeUtil.handleStatusCode(status, null);

                // Each response carries one property, DAV:uid, because the query selects only
                // that. The loop breaks on the first case-sensitive exact match and otherwise
                // resets sContactUrl to null, so after the loop a null means no item matched; for
                // example uid "abc" matches a response "abc" but not "ABC".
                Enumeration allUrls = searchmethod.getAllResponseURLs();
                while (allUrls.hasMoreElements()) {
                    sContactUrl = (String) allUrls.nextElement();
                    AppLogger.getLogger().debug("sContactUrl: " + sContactUrl);

                    propvalues = searchmethod.getResponseProperties(sContactUrl);
                    // Only the first property of the response is compared.
                    Property val = (Property) propvalues.nextElement();
                    String sValue = val.getPropertyAsString();
                    if (sValue.equals(contact.getUid())) {
                        break;
                    }

                    sContactUrl = null;
                }

                if (sContactUrl != null) {

                    gotUid = true;
                    AppLogger.getLogger().debug("contact exists.");

                }
                else {
                    gotUid = false;
                }
            }

            String encodedContactUrl = null;
            // Both branches pass the URL through escapeBrackets before it is used in the
            // PROPPATCH.
            if (gotUid) {
                encodedContactUrl = ExchangeUtil.escapeBrackets(sContactUrl);
            }
            else {
                // For a folder URL ending in /Contacts and uniqueIdForUrl "john", the new item is
                // /Contacts/john.EML, with the id encoded by encodeUrlPath.
                sContactUrl = sFolderUrl + "/" + ExchangeUtil.encodeUrlPath(contact.getUniqueIdForUrl()) + ".EML";
                AppLogger.getLogger().debug("adding new contact: " + sContactUrl);
                
                encodedContactUrl = ExchangeUtil.escapeBrackets(sContactUrl);
            }

            PropPatchMethod mPP = new PropPatchMethod(encodedContactUrl);

            // Short namespace prefixes handed to addProperty with their namespace URI; the calls
            // below also use "m", "ee" and "D" inline.
            String pre_contacts = "e";
            String pre_MAPI = "g";
            String pre_exchange = "f";
            // Without a file-as value, the first and last names are joined with no separator. For
            // example, Ann and Lee give AnnLee. The subject below puts a space between them when
            // both are set. A missing name adds nothing.
            if (contact.getFileAs() == null) {
                mPP.addProperty("fileas",RecipientUtils.encodeValue(contact.getFirstName()) + RecipientUtils.encodeValue(contact.getLastName()), pre_contacts,"urn:schemas:contacts:");
            }else{
                mPP.addProperty("fileas",RecipientUtils.encodeValue(contact.getFileAs()), pre_contacts,"urn:schemas:contacts:");
            }

            // The space goes in only when first and last name are both non-null; first "Ann" and
            // last "Lee" give "Ann Lee".
            mPP.addProperty("subject",RecipientUtils.encodeValue(contact.getFirstName()) + (contact.getFirstName() != null && contact.getLastName() != null ? " " : "") + RecipientUtils.encodeValue(contact.getLastName()), "m", "urn:schemas:httpmail:");

            // cn is written only when a display name is set.
            if(contact.getDisplayname()!=null)
                mPP.addProperty("cn",contact.getDisplayname(), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("givenName",RecipientUtils.encodeValue(contact.getFirstName()),  pre_contacts,  "urn:schemas:contacts:");
            mPP.addProperty("personaltitle",RecipientUtils.encodeValue(contact.getPersonalTitle()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("middlename",RecipientUtils.encodeValue(contact.getMiddleName()), pre_contacts,"urn:schemas:contacts:");
            // Written only for a non-empty birthday; the date goes through DateUtils.convertDate
            // with a null second argument and then ExchangeUtil.formatDate.
            if (contact.getBirthDay() != null && !contact.getBirthDay().equals(""))
                mPP.addProperty("bday",RecipientUtils.encodeValue(ExchangeUtil.formatDate(DateUtils.convertDate(contact.getBirthDay(),null))), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("sn",RecipientUtils.encodeValue(contact.getLastName()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("o",RecipientUtils.encodeValue(contact.getCompany()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("businesshomepage",RecipientUtils.encodeValue(contact.getWebAddress()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("title",RecipientUtils.encodeValue(contact.getJobTitle()), pre_contacts,"urn:schemas:contacts:");

            //businessAddress
            if (contact.getBusinessAddress()!=null) {
                mPP.addProperty("street",RecipientUtils.encodeValue(contact.getBusinessAddress().getStreet()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("l",RecipientUtils.encodeValue(contact.getBusinessAddress().getCity()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("st",RecipientUtils.encodeValue(contact.getBusinessAddress().getProvinceOrState()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("postalcode",RecipientUtils.encodeValue(contact.getBusinessAddress().getPostcode()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("co",RecipientUtils.encodeValue(contact.getBusinessAddress().getCountryOrRegion()), pre_contacts,"urn:schemas:contacts:");
            }

            //homeAddress
            if (contact.getHomeAddress()!=null) {
                mPP.addProperty("homeStreet",RecipientUtils.encodeValue(contact.getHomeAddress().getStreet()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("homeCity",RecipientUtils.encodeValue(contact.getHomeAddress().getCity()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("homeState",RecipientUtils.encodeValue(contact.getHomeAddress().getProvinceOrState()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("homePostalCode",RecipientUtils.encodeValue(contact.getHomeAddress().getPostcode()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("homeCountry",RecipientUtils.encodeValue(contact.getHomeAddress().getCountryOrRegion()), pre_contacts,"urn:schemas:contacts:");
            }

            //otherAddress
            if (contact.getOtherAddress()!=null) {
                mPP.addProperty("otherstreet",RecipientUtils.encodeValue(contact.getOtherAddress().getStreet()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("othercity",RecipientUtils.encodeValue(contact.getOtherAddress().getCity()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("otherstate",RecipientUtils.encodeValue(contact.getOtherAddress().getProvinceOrState()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("otherpostalcode",RecipientUtils.encodeValue(contact.getOtherAddress().getPostcode()), pre_contacts,"urn:schemas:contacts:");
                mPP.addProperty("othercountry",RecipientUtils.encodeValue(contact.getOtherAddress().getCountryOrRegion()), pre_contacts,"urn:schemas:contacts:");
            }

            // Phone and fax properties are added on every save, whatever their values.
            mPP.addProperty("telephoneNumber",RecipientUtils.encodeValue(contact.getTelBusiness()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("telephonenumber2",RecipientUtils.encodeValue(contact.getTelBusiness2()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("mobile",RecipientUtils.encodeValue(contact.getTelMobile()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("homePhone",RecipientUtils.encodeValue(contact.getTelHome()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("otherTelephone",RecipientUtils.encodeValue(contact.getTelOther()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("facsimiletelephonenumber",RecipientUtils.encodeValue(contact.getFax()), pre_contacts,"urn:schemas:contacts:");

            mPP.addProperty("homephone2",RecipientUtils.encodeValue(contact.getTelHome2()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("homefax",RecipientUtils.encodeValue(contact.getHomeFax()), pre_contacts,"urn:schemas:contacts:");
            mPP.addProperty("otherfax",RecipientUtils.encodeValue(contact.getOtherFax()), pre_contacts,"urn:schemas:contacts:");
            
            // -1 marks "no mailing address chosen", and the property is then not sent.
            if (contact.getMailingAddressIndex() != -1)
                mPP.addProperty("mailingaddressid",RecipientUtils.encodeValue(Integer.toString(contact.getMailingAddressIndex())), pre_contacts,"urn:schemas:contacts:");

            // Fixed values: all three e-mail slots get the address type SMTP and the list type is
            // set to "1" on each save.
            mPP.addProperty("emaillisttype", "1", pre_MAPI, "http://schemas.microsoft.com/mapi/");
            mPP.addProperty("email3addrtype", "SMTP", pre_MAPI, "http://schemas.microsoft.com/mapi/");
            mPP.addProperty("email2addrtype", "SMTP", pre_MAPI, "http://schemas.microsoft.com/mapi/");
            mPP.addProperty("email1addrtype", "SMTP", pre_MAPI, "http://schemas.microsoft.com/mapi/");

            mPP.addProperty("email1emailaddress",RecipientUtils.encodeValue(contact.getEmail()), pre_MAPI, "http://schemas.microsoft.com/mapi/");

            if(contact.getEmailDisplay()!=null)
                mPP.addProperty("email1originaldisplayname",RecipientUtils.encodeValue(contact.getEmailDisplay()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            else if(!(contact.getEmailDisplay()==null || contact.getEmailDisplay().equals("")) || contact.getEmail()==null)
                mPP.addProperty("email1originaldisplayname",RecipientUtils.encodeValue(contact.getEmailDisplay()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            else
                mPP.addProperty("email1originaldisplayname",RecipientUtils.encodeValue(contact.getEmail()), pre_MAPI, "http://schemas.microsoft.com/mapi/");

            // Same choice as for the first slot: display name if set, otherwise the address when
            // there is one.
            mPP.addProperty("email2emailaddress",RecipientUtils.encodeValue(contact.getEmail2()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            if(contact.getEmail2Display()!=null){
                mPP.addProperty("email2originaldisplayname",RecipientUtils.encodeValue(contact.getEmail2Display()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            }else if(!(contact.getEmail2Display()==null || contact.getEmail2Display().equals("")) || contact.getEmail2()==null)
                mPP.addProperty("email2originaldisplayname",RecipientUtils.encodeValue(contact.getEmail2Display()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            else
                mPP.addProperty("email2originaldisplayname",RecipientUtils.encodeValue(contact.getEmail2()), pre_MAPI, "http://schemas.microsoft.com/mapi/");

            // Third slot, resolved the same way as the first two.
            mPP.addProperty("email3emailaddress",RecipientUtils.encodeValue(contact.getEmail3()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            if(contact.getEmail3Display()!=null){
                mPP.addProperty("email3originaldisplayname",RecipientUtils.encodeValue(contact.getEmail3Display()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            }else if(!(contact.getEmail3Display()==null || contact.getEmail3Display().equals("")) || contact.getEmail3()==null)
                mPP.addProperty("email3originaldisplayname",RecipientUtils.encodeValue(contact.getEmail3Display()), pre_MAPI, "http://schemas.microsoft.com/mapi/");
            else
                mPP.addProperty("email3originaldisplayname",RecipientUtils.encodeValue(contact.getEmail3()), pre_MAPI, "http://schemas.microsoft.com/mapi/");


            mPP.addProperty("textdescription",RecipientUtils.encodeValue(contact.getTextDescription()), "ee","urn:schemas:httpmail:");

            // Categories are sent as one raw element with each value XML-escaped in its own x:v
            // child; ["A&B", "C"] gives
            // <ex:keywords-utf8><x:v>A&amp;B</x:v><x:v>C</x:v></ex:keywords-utf8>. A null or empty
            // list sends no keywords element.
            if (contact.getCategories() != null && !contact.getCategories().isEmpty())
            {
              StringBuffer sb_categories = null;
              Vector cats = contact.getCategories();
              int catvectorsize = cats.size();
              sb_categories = new StringBuffer("<ex:keywords-utf8>");
              for (int i=0; i<catvectorsize; ++ i)
              {
                  sb_categories.append("<x:v>"+escapeXml(cats.get(i))+"</x:v>");
              }
              sb_categories.append("</ex:keywords-utf8>");
              mPP.addRawProperty(sb_categories.toString());
            }

            //       User Defined Fields
            if (contact.getUserDefinedFields() != null && contact.getUserDefinedFields().size() > 0)
            {
              String udfname = null;
              String udfvalue = null;
              HashMap map = contact.getUserDefinedFields();
              Set keys = map.keySet();
              Iterator iter = keys.iterator();
              while (iter.hasNext())
              {
                 udfname = (String)iter.next();
                 udfvalue = (String) map.get(udfname);
                 if (!isXmlName(udfname))
                 {
                   AppLogger.getLogger().warn("skipping user defined field with invalid name: " + udfname);
                   continue;
                 }
                 mPP.addRawProperty("<ud:"+udfname+">"+escapeXml(udfvalue)+"</ud:"+udfname+">");
              }
            }

            // Only a new item gets its content class and message class; an existing item keeps its
            // own.
            if (!gotUid) {
                mPP.addProperty("contentclass", "urn:content-classes:person", "D", "DAV:");
                mPP.addProperty("outlookmessageclass","IPM.Contact", pre_exchange, "http://schemas.microsoft.com/exchange/");
            }

            // fileasid is sent on every save, turned into text by string concatenation.
            mPP.addProperty("fileasid", contact.getFileAsId() + "", pre_contacts, "urn:schemas:contacts:");

            status = commonsHttpClient.executeMethod(mPP);

            // A failing status is handled by handleStatusCode before close is reached.
            ExchangeUtil.handleStatusCode(status, null);

            wdr.close();
        }
        catch (URIException ex)
        {
          // If resolveRedirect returns, the method ends without an exception and without closing
          // the resource.
          ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
          throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
        }
  }
  /**
   * Moves the item uniqueId + ".EML" from the contacts folder to deletedFolder, with a DELETE sent
   * instead when the MOVE gets 401 and deleteOnMoveFail is false. Errors from opening the resource
   * propagate as is. HttpRecoverableException is caught before HttpException because it is a
   * subclass, which Java requires; both go to resolveRedirect, and other IOExceptions are wrapped.
   */
  public void deleteContact(String uniqueId) throws ExchangeGeneralException {

        String methodName = "deleteContact";
        WebdavResource wdr = null;
        try {
            wdr = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
        }catch(ExchangeGeneralException ex) {
            throw ex;
        }
        
        try
        {            
            // Source is baseUrl + prefix + "/" + mailbox + "/" + encoded folder + "/" + encoded id
            // + ".EML"; the prefix segment is inserted even when empty.
            String sourceUrl = baseUrl + prefix + "/" + mailbox + "/" +RecipientUtils.encodeName(contactsFolder) + "/" + ExchangeUtil.encodeUrlPath(uniqueId) + ".EML";
            // The destination ends with "/" and names the folder, not the item.
            String destUrl = baseUrl + prefix + "/" + mailbox + "/" +RecipientUtils.encodeName(deletedFolder) + "/";
            // Server-relative path of the contacts folder, handed to MoveMethod along with the two
            // full URLs.
            String path = "/" + prefix + "/" + mailbox + "/" +RecipientUtils.encodeName(contactsFolder);
            
            MoveMethod moveMethod = new MoveMethod(path, sourceUrl, destUrl);
            wdr.retrieveSessionInstance().executeMethod(moveMethod);
            // The status is read from the method object after it has run.
            int status = moveMethod.getStatusCode();

            // The DELETE replaces the MOVE status, so handleStatusCode below judges the DELETE
            // result instead.
            if(status == 401 && !deleteOnMoveFail)
            {
                AppLogger.getLogger().warn("failed move trying delete");
                AppLogger.getLogger().warn("trying delete");
        		ExchangeDeleteMethod delMethod = new ExchangeDeleteMethod(sourceUrl);
                wdr.retrieveSessionInstance().executeMethod(delMethod);
                status = delMethod.getStatusCode();
            }
            ExchangeUtil.handleStatusCode(status,null);

            wdr.close();
        }
        catch(HttpRecoverableException ex) {AppLogger.getLogger().warn(ex.getMessage()); ExchangeUtil.resolveRedirect(ex, null); }
        catch(HttpException ex) { ExchangeUtil.resolveRedirect(ex, null); }
        catch(IOException ex) { throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage()); }
    }

  /**
   * Replaces the five XML special characters, so the result is usable in element text and in
   * quoted attributes. String.valueOf turns null into the text "null". For example, a<b & "c"
   * becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeXml(Object value)
  {
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Accepts a first character that is a letter or '_', and later characters that are letters,
   * digits, '.', '-' or '_'. Colons are refused, so a key cannot carry its own namespace prefix.
   * For example "field1" and "_a.b" pass, "1field" and "a b" fail, and null or "" fail.
   */
  private static boolean isXmlName(String name)
  {
    if (name == null || name.length() == 0)
      return false;
    char first = name.charAt(0);
    if (!Character.isLetter(first) && first != '_')
      return false;
    for (int i = 1; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_')
        return false;
    }
    return true;
  }

  /**
   * Same as getContactsFromFolder with a public root and folder; a null publicRoot lists the
   * mailbox folder instead.
   */
  public ArrayList getPublicContacts(String publicRoot, String publicFolder) throws ExchangeGeneralException {
      
      return this.getContactsFromFolder(publicRoot, publicFolder);
  }
  
  //extracts the unique id from a contact URL
  private String uniqueIdFromUrl(String contactURL)
  {
    // split treats contactsFolder as a regular expression. With folder "Contacts",
    // ".../Contacts/Abc.EML" gives "/Abc.EML", lower-cased to "/abc.eml", cut at ".eml" to "/abc",
    // and "abc" after the leading slash is dropped. Without a match, the text between the last "/"
    // and the last "." of the lower-cased URL is used. Either way the result is lower case.
    String[] split = contactURL.split(contactsFolder);
    String uniqueIdForUrl = null;
    if (split.length > 1)
    {
      uniqueIdForUrl = split[1].toLowerCase().split(".eml")[0].substring(1);
    }
    else
    {
      String url = contactURL.toLowerCase();
      AppLogger.getLogger().debug("getting UniqueIDForUrl try2");
    uniqueIdForUrl = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
    AppLogger.getLogger().debug("UniqueIDForUrl is: " + uniqueIdForUrl);
  }
    return uniqueIdForUrl;
  }
  /**
   * This and the following setters change only the arguments of later getWebdavResource calls; no
   * open connection is affected.
   */
  public void setDomain(String domain){
    this.domain = domain;
  }
  public void setFbaPath(String fbaPath){
    this.fbaPath = fbaPath;
  }
  public void setUseFba(boolean useFba)
  {
    this.useFba = useFba;
  }
  public void setUseNtlm(boolean useNtlm)
  {
    this.useNtlm = useNtlm;
  }
  /**
   * Copies a property map into the DTO. Keys are prefixed names: contacts properties under d:, DAV
   * properties under a:, MAPI e-mail properties under e:, and the user-defined names under h:.
   * Most setters are called even when the value is null, so a missing property clears that DTO
   * field.
   */
  private void populateContact(ExchangeContactDTO contact, HashMap values){
     contact.setUid(ExchangeUtil.getStringValue(values, "a:uid"));

      contact.setFileAs(ExchangeUtil.getStringValue(values, "d:fileas"));
      contact.setFirstName(ExchangeUtil.getStringValue(values, "d:givenName"));
      contact.setPersonalTitle(ExchangeUtil.getStringValue(values, "d:personaltitle"));
      contact.setMiddleName(ExchangeUtil.getStringValue(values, "d:middlename"));
      contact.setLastName(ExchangeUtil.getStringValue(values, "d:sn"));

      contact.setDisplayname(ExchangeUtil.getStringValue(values, "d:cn"));
      contact.setContentclass(ExchangeUtil.getStringValue(values,"a:contentclass"));

      contact.setCompany(ExchangeUtil.getStringValue(values, "d:o"));
      contact.setJobTitle(ExchangeUtil.getStringValue(values, "d:title"));
      contact.setWebAddress(ExchangeUtil.getStringValue(values, "d:businesshomepage"));

      // Each address object is created when absent, so all three are non-null after this method,
      // even if every address property is missing.
      if(contact.getBusinessAddress() == null)
          contact.setBusinessAddress(new ExchangeAddressDTO());
      contact.getBusinessAddress().setStreet(ExchangeUtil.getStringValue(values, "d:street"));
      contact.getBusinessAddress().setCity(ExchangeUtil.getStringValue(values, "d:l"));
      contact.getBusinessAddress().setProvinceOrState(ExchangeUtil.getStringValue(values, "d:st"));
      contact.getBusinessAddress().setPostcode(ExchangeUtil.getStringValue(values, "d:postalcode"));
      contact.getBusinessAddress().setCountryOrRegion(ExchangeUtil.getStringValue(values, "d:co"));

      if(contact.getHomeAddress() == null)
          contact.setHomeAddress(new ExchangeAddressDTO());
      contact.getHomeAddress().setStreet(ExchangeUtil.getStringValue(values, "d:homeStreet"));
      contact.getHomeAddress().setCity(ExchangeUtil.getStringValue(values, "d:homeCity"));
      contact.getHomeAddress().setProvinceOrState(ExchangeUtil.getStringValue(values, "d:homeState"));
      contact.getHomeAddress().setPostcode(ExchangeUtil.getStringValue(values, "d:homePostalCode"));
      contact.getHomeAddress().setCountryOrRegion(ExchangeUtil.getStringValue(values, "d:homeCountry"));

      if(contact.getOtherAddress() == null){
          contact.setOtherAddress(new ExchangeAddressDTO());
      }
      contact.getOtherAddress().setStreet(ExchangeUtil.getStringValue(values, "d:otherstreet"));
      contact.getOtherAddress().setCity(ExchangeUtil.getStringValue(values, "d:othercity"));
      contact.getOtherAddress().setProvinceOrState(ExchangeUtil.getStringValue(values, "d:otherstate"));
      contact.getOtherAddress().setPostcode(ExchangeUtil.getStringValue(values, "d:otherpostalcode"));
      contact.getOtherAddress().setCountryOrRegion(ExchangeUtil.getStringValue(values, "d:othercountry"));
      // "2" is stored as 2; a number outside 0 to 3 such as "7" is ignored, and a non-number such
      // as "x" is logged and ignored, leaving the DTO's current index in place.
      if(ExchangeUtil.getStringValue(values, "d:mailingaddressid")!=null){
       String  indx = ExchangeUtil.getStringValue(values, "d:mailingaddressid");
        int intIndex = -1;
        try{
            intIndex = Integer.parseInt(indx);
        }catch(NumberFormatException nfe){
            AppLogger.getLogger().warn("Faild to parse mailingaddressid: "+indx);
        }
        
        switch(intIndex){
          case(0):{
            contact.setMailingAddressIndex(intIndex);
            break;
          }
          case(1):{
            contact.setMailingAddressIndex(intIndex);
            break;
          }
          case(2):{
            contact.setMailingAddressIndex(intIndex);
            break;
          }
          case(3):{
            contact.setMailingAddressIndex(intIndex);
            break;
          }
          default:{

          }
        }
      }
      //Phone and fax numbers
      contact.setTelBusiness(ExchangeUtil.getStringValue(values, "d:telephoneNumber"));
      contact.setTelBusiness2(ExchangeUtil.getStringValue(values, "d:telephonenumber2"));
      contact.setTelMobile(ExchangeUtil.getStringValue(values, "d:mobile"));
      contact.setTelHome(ExchangeUtil.getStringValue(values, "d:homePhone"));
      contact.setTelOther(ExchangeUtil.getStringValue(values, "d:otherTelephone"));
      contact.setFax(ExchangeUtil.getStringValue(values, "d:facsimiletelephonenumber"));

      //Email
      contact.setEmail(ExchangeUtil.getStringValue(values, "e:email1emailaddress"));
      contact.setEmail2(ExchangeUtil.getStringValue(values, "e:email2emailaddress"));
      contact.setEmail3(ExchangeUtil.getStringValue(values, "e:email3emailaddress"));
      // The display name property is preferred, and the original display name is the fallback;
      // addRequestedProperties asks for both.
      if(ExchangeUtil.getStringValue(values, "e:email1displayname")!=null)
        contact.setEmailDisplay(ExchangeUtil.getStringValue(values, "e:email1displayname"));
      else
        contact.setEmailDisplay(ExchangeUtil.getStringValue(values, "e:email1originaldisplayname"));
      
      if(ExchangeUtil.getStringValue(values, "e:email2displayname")!=null){
        contact.setEmail2Display(ExchangeUtil.getStringValue(values, "e:email2displayname"));
      }
      else
        contact.setEmail2Display(ExchangeUtil.getStringValue(values, "e:email2originaldisplayname"));
      
      if(ExchangeUtil.getStringValue(values, "e:email3displayname")!=null){
        contact.setEmail3Display(ExchangeUtil.getStringValue(values, "e:email3displayname"));
      }
      else
        contact.setEmail3Display(ExchangeUtil.getStringValue(values, "e:email3originaldisplayname"));

      //Important Dates

      contact.setBirthDay(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "d:bday")));

      //General
      contact.setTelHome2(ExchangeUtil.getStringValue(values, "d:homephone2"));
      contact.setHomeFax(ExchangeUtil.getStringValue(values, "d:homefax"));
      contact.setOtherFax(ExchangeUtil.getStringValue(values, "d:otherfax"));
      contact.setTextDescription(ExchangeUtil.getStringValue(values, "f:textdescription"));
        // Set only when the server sent a last-modified value; the raw map value is converted with
        // toString first.
        if (values.get("a:getlastmodified") != null) {
            contact.setLastModified(ExchangeUtil.parseExchangeDate(values.get("a:getlastmodified").toString()));
        }

//        Categories
        contact.setCategories(ExchangeUtil.parseValues(ExchangeUtil.getStringValue(values, "g:keywords-utf8")));

//       User Defined Fields
        HashMap udfs = contact.getUserDefinedFields();
        // Only the configured names are looked at, and only non-empty values are put into the map
        // the DTO returns; a field absent on the server adds no entry.
        if (userDefinedFieldNames != null)
        {
        for (int i = 0; i < userDefinedFieldNames.size(); i++)
          {
            String fieldName = userDefinedFieldNames.get(i).toString();
            String udf = ExchangeUtil.getStringValue(values, "h:"+fieldName);
            if (udf != null && !udf.equals(""))
            {
              udfs.put(fieldName, udf);
            }
          }
	}
  }

  /**
   * Builds the list of property names sent with each per-item PROPFIND. It runs once per item in
   * listContacts and findContacts, and once per call elsewhere. Each name added here needs a
   * matching read in populateContact to reach the DTO.
   */
  private void addRequestedProperties(Vector properties){
    //uid
    properties.add("uid");

    //fileas
      properties.add("urn:schemas:contacts:fileas");
      properties.add("urn:schemas:contacts:givenName");
      properties.add("urn:schemas:contacts:middlename");
      properties.add("urn:schemas:contacts:sn");
      properties.add("urn:schemas:contacts:o");
      properties.add("urn:schemas:contacts:personaltitle");

      properties.add("urn:schemas:contacts:title");//job title

      properties.add("urn:schemas:contacts:businesshomepage");

      //business
      properties.add("urn:schemas:contacts:street");
      properties.add("urn:schemas:contacts:l");
      properties.add("urn:schemas:contacts:st");
      properties.add("urn:schemas:contacts:postalcode");
      properties.add("urn:schemas:contacts:co");

      //home
      properties.add("urn:schemas:contacts:homeStreet");
      properties.add("urn:schemas:contacts:homeCity");
      properties.add("urn:schemas:contacts:homeState");
      properties.add("urn:schemas:contacts:homePostalCode");
      properties.add("urn:schemas:contacts:homeCountry");

      //other
      properties.add("urn:schemas:contacts:otherstreet");
      properties.add("urn:schemas:contacts:othercity");
      properties.add("urn:schemas:contacts:otherstate");
      properties.add("urn:schemas:contacts:otherpostalcode");
      properties.add("urn:schemas:contacts:othercountry");
      
      //phone
      properties.add("urn:schemas:contacts:telephoneNumber");
      properties.add("urn:schemas:contacts:telephonenumber2");
      properties.add("urn:schemas:contacts:mobile");
      properties.add("urn:schemas:contacts:homePhone");
      properties.add("urn:schemas:contacts:homephone2");
      properties.add("urn:schemas:contacts:homefax");
      properties.add("urn:schemas:contacts:otherfax");
      properties.add("urn:schemas:contacts:otherTelephone");
      properties.add("urn:schemas:contacts:bday");
      properties.add("urn:schemas:contacts:facsimiletelephonenumber");

      properties.add("http://schemas.microsoft.com/mapi/email1emailaddress");
      properties.add("http://schemas.microsoft.com/mapi/email2emailaddress");
      properties.add("http://schemas.microsoft.com/mapi/email3emailaddress");

      //email original display names
      properties.add("http://schemas.microsoft.com/mapi/email1originaldisplayname");
      properties.add("http://schemas.microsoft.com/mapi/email2originaldisplayname");
      properties.add("http://schemas.microsoft.com/mapi/email3originaldisplayname");
      //email display names
      properties.add("http://schemas.microsoft.com/mapi/email1displayname");
      properties.add("http://schemas.microsoft.com/mapi/email2displayname");
      properties.add("http://schemas.microsoft.com/mapi/email3displayname");
      //
      properties.add("urn:schemas:contacts:mailingaddressid");
      properties.add("urn:schemas:httpmail:textdescription"); //notes

      // Read back as a:getlastmodified to fill the DTO's last-modified date.
      properties.add("DAV:getlastmodified");

      properties.add("urn:schemas:contacts:cn");
      properties.add("DAV:displayname");
      properties.add("DAV:contentclass");

      
      //categories
      properties.add("http://schemas.microsoft.com/exchange/keywords-utf8");
      
    //      User Defined Fields
      if (userDefinedFieldNames != null)
      {
        // Each configured name is appended to one fixed MAPI string namespace; populateContact
        // reads the result under "h:" plus the same name.
        for (int i = 0; i < userDefinedFieldNames.size(); i++)
        {
          String fieldName = userDefinedFieldNames.get(i).toString();
          properties.add("http://schemas.microsoft.com/mapi/string/{00020329-0000-0000-C000-000000000046}/"+fieldName);
        }
      }
  }

     /**
      * Fetches one contact from a URL built from uniqueId, without a search. uniqueId goes through
      * RecipientUtils.encodeUniqueId and then encodeUrlPath before ".EML" is appended. The
      * resource is opened on the mailbox contacts folder in both cases; a public root changes only
      * the request URL. Returns null when the fetch fails or returns no properties.
      */
     public ExchangeContactDTO getContactByUniqueIdForURL(String uniqueId, String publicRoot, String publicFolder) throws ExchangeGeneralException
     {

	  String methodName = "getContactByUniqueIdForURL";
	  WebdavResource wdr_Folder = null;
	  ExchangeContactDTO contact = null;
	  try {

	      wdr_Folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
	     
	      AppLogger.getLogger().debug("get contacts, wdr created.");
	      
	      String contactUrl=null;
	      uniqueId = RecipientUtils.encodeUniqueId(uniqueId);
	      if (publicRoot == null){
	          AppLogger.getLogger().debug("getting contact:" + uniqueId + " from regular contacts folder");
	          String urlprefix = "";
	          if ((prefix != null) && (prefix.length() > 0))
	            urlprefix = prefix + "/";
	          // Mailbox form: baseUrl + optional prefix/ + mailbox + "/" + encoded folder name.
	          String sFolderUrl = baseUrl + urlprefix + mailbox + "/" + RecipientUtils.encodeName(contactsFolder);
	          
          	  contactUrl = sFolderUrl + "/" + ExchangeUtil.encodeUrlPath(uniqueId) + ".EML";
	      }else {
	          AppLogger.getLogger().debug("getting contact:" + uniqueId + " from public folder");
	          // Public form: baseUrl + encoded root + "/" + encoded folder, with no prefix or
	          // mailbox.
	          String urlprefix = RecipientUtils.encodeName(publicRoot) + "/";
	          String sFolderUrl = baseUrl + urlprefix + RecipientUtils.encodeName(publicFolder);

	          contactUrl = sFolderUrl + "/" + ExchangeUtil.encodeUrlPath(uniqueId) + ".EML";
	      }
	      
	      AppLogger.getLogger().debug("contactUrl before encoding: " + contactUrl);

	      Vector propertiesVector = new Vector();
	      addRequestedProperties(propertiesVector);

	      HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();
	      AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");

              //really get from the server
              AppLogger.getLogger().debug("Contact URL: " + contactUrl);

              HashMap values = null;
	      try
              {
		  // Only HttpException and IOException are caught around the fetch; any other exception
		  // from getProperties leaves the method.
		  values = ExchangeUtil.getProperties(commonsHttpClient, contactUrl, propertiesVector);
              }
              catch (HttpException ex)
	      {
		  AppLogger.getLogger().error(ex.getMessage(),ex);
              }
              catch (IOException ex)
	      {
		  AppLogger.getLogger().error(ex.getMessage(),ex);
              }

              if (values != null)
              {
                AppLogger.getLogger().debug("get contacts; propfind ok. " + values.size());

                if (values.size() > 0)
                {
  	            contact = new ExchangeContactDTO();

  	            // Id and URL are stored in their encoded form here.
  	            contact.setUniqueIdForUrl(ExchangeUtil.getUniqueIdFromUrl(contactUrl));
	            contact.setUrl(contactUrl);

                    populateContact(contact, values);
	        }
              }

	  wdr_Folder.close();
         }
         catch (URIException ex)
         {
	     ExchangeUtil.resolveRedirect(ex, null);
	} catch (IOException ex) {
	     throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
	}
	return contact;
     }
  /**
   * Gets the contacts modified since the given date.
   * @return ArrayList holding ExchangeContactDTO(s)
   */
  public ArrayList listContacts(Date dtFrom, int startRange,int endRange,Sorter sorter,boolean uidsOnly)
      throws ExchangeGeneralException {

    // Label used only in exception messages.
    String methodName = "getContacts";
    WebdavResource wdr_Folder = null;
    int status = 0;
    ArrayList contactsList = new ArrayList();
    try {

      AppLogger.getLogger().info("======== get contacts info start =========");
      AppLogger.getLogger().info("_url: " + baseUrl);
      AppLogger.getLogger().info("_prefix: " + prefix);
      AppLogger.getLogger().info("_mailbox: " + mailbox);
      AppLogger.getLogger().info("_contactsFolderName: " + contactsFolder);
      AppLogger.getLogger().info("_username: " + username);
      AppLogger.getLogger().info("_useSSL: " + useSsl);
      AppLogger.getLogger().info("======== get contacts info end   =========");

      //Create session to access Exchange Server
      wdr_Folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
      AppLogger.getLogger().info("got wrFolder");
      HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();

      //Build the base of the URL
      String urlprefix = "";
      if ((prefix != null) && (prefix.length() > 0))
        urlprefix = prefix + "/";

      // The folder name is not run through encodeName here; only whitespace is replaced, so "My
      // Contacts" becomes "My%20Contacts".
      String sFolderUrl = baseUrl + urlprefix + mailbox + "/" + contactsFolder;
      sFolderUrl = sFolderUrl.replaceAll("\\s","%20");

      // The search selects only DAV:uid from the folder URL; a WHERE clause is added when a start
      // date is given.
      String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"+
                      "<D:sql>SELECT \"DAV:uid\" FROM \"" +sFolderUrl+"\"";
      if (dtFrom != null)
      {
        // DateUtils.convertDate with a null second argument prepares the date before it is
        // formatted into the SQL.
        dtFrom = DateUtils.convertDate(dtFrom, null);
        sQuery += " WHERE";
        // The comparison is written as &gt;= because the SQL is embedded in the XML request body,
        // where the parser turns it back into >=. The date is converted with DateUtils before it
        // is formatted.
        sQuery += " \"DAV:getlastmodified\"&gt;='" + ExchangeUtil.formatLocalDateTime(dtFrom) + "'";
      }

      // The sorter text is appended verbatim after the FROM or WHERE part, so it must bring its
      // own leading space and keywords.
      if (sorter != null)
        sQuery += sorter.getSorterStr();
      sQuery+="</D:sql></D:searchrequest>";
      AppLogger.getLogger().debug("sQuery: " + sQuery);
      AppLogger.getLogger().info("sFolderUrl: " + sFolderUrl);
      SearchMethod searchmethod = new SearchMethod(sFolderUrl,sQuery);
      // Start 0 and end 49 send "rows=0-49"; a start of -1 sends no Range header and endRange is
      // not read.
      if(startRange != -1)
	  searchmethod.addRequestHeader("Range","rows="+startRange+"-"+endRange);
      status = commonsHttpClient.executeMethod(searchmethod);
      ExchangeUtil.handleStatusCode(status, null);


      // One PROPFIND follows for each URL the search returned, so the request count is one plus
      // the number of contacts.
      Enumeration allUrls = searchmethod.getAllResponseURLs();
      String sContactUrl = null;
      int contactsCount = 0;
      while ( (allUrls != null) && (allUrls.hasMoreElements()) ){
        sContactUrl = (String)allUrls.nextElement();
        contactsCount++;
        Vector propertiesVector = new Vector();
        // uidsOnly requests only the uid per contact, otherwise every contact property
        boolean requestAllProperties = !uidsOnly;
        // When uidsOnly is true, populateContact still runs but finds only the uid, so the other
        // fields come out null and the address objects empty.
        if(requestAllProperties){
	      addRequestedProperties(propertiesVector);

	    }else{
	      propertiesVector.add("uid");
	    }
        AppLogger.getLogger().debug("sContactUrl before encoding: " + sContactUrl);
        
        // brackets in the returned URL must be escaped
        sContactUrl = ExchangeUtil.escapeBrackets(sContactUrl);
        
        AppLogger.getLogger().debug("encodedUrl: " + sContactUrl);
        HashMap values = null;
        try{
          values = ExchangeUtil.getProperties(commonsHttpClient, sContactUrl, propertiesVector);
        }catch(HttpException ex){
          AppLogger.getLogger().warn(ex.getMessage(),ex);
        }catch(IOException ex){
          AppLogger.getLogger().warn(ex.getMessage(),ex);
        }
        // Unlike getContactsFromFolder, an empty map still produces a contact in the list.
        if(values!=null){

          ExchangeContactDTO contact = new ExchangeContactDTO();

          contact.setUniqueIdForUrl(ExchangeUtil.getUniqueIdFromUrl(sContactUrl));
          contact.setUrl(sContactUrl);
          populateContact(contact,values);


          contactsList.add(contact);
        }

      }

      AppLogger.getLogger().debug("found " + contactsCount + " contacts ");

      wdr_Folder.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return contactsList;
  }

  /**
   * Sends a GET with the viewmembers command to the encoded contact URL and parses the members
   * from the response. Only status 200 is parsed, and no status check follows, so any other status
   * returns null without an exception, as does a body with no cdldata element.
   */
  public ArrayList getDistributionList(String contactUrl) throws ExchangeGeneralException {

    String methodName = "getDistributionList";
    ArrayList members = null;

    try{

        WebdavResource wdr = ExchangeUtil.getWebdavResource(this.baseUrl, this.prefix, this.mailbox, this.contactsFolder, this.username, this.password, this.useSsl, this.useFba,useNtlm,fbaPath,domain);
        HttpClient commonsHttpClient = wdr.retrieveSessionInstance();

        contactUrl = ExchangeUtil.encodeUrlSafely(contactUrl);
        GetMethod getMethod = new GetMethod(contactUrl + "?Cmd=viewmembers");
        getMethod.setRequestHeader("Accept","*/*");
        getMethod.setRequestHeader("Accept-Language","en-us");
        getMethod.setRequestHeader("Connection","Keep-Alive");
        getMethod.setRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
        int status = commonsHttpClient.executeMethod(getMethod);

        if(status == 200){
            String body = getMethod.getResponseBodyAsString();
            members = parseDistributionList(body);
        }
        wdr.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }

    return members;
  }

  /**
   * Each member element's children are read by position: 0 holds the numeric member id, 2 the
   * display name, 3 the e-mail address; child 1 is not read. The positions assume no text nodes
   * between those children. A non-numeric id throws NumberFormatException out of this method.
   */
  private ArrayList parseDistributionList(String responseBody){

        ArrayList members = null;

        String responseXML = responseBody.trim();
        AppLogger.getLogger().debug("xml: " + responseXML);
        org.w3c.dom.Node root = XmlUtils.parseXml(responseXML);
        org.w3c.dom.Node dataNode = XmlUtils.findNode(root, "cdldata");
        // Null is returned when the body has no cdldata element; an element with no members gives
        // an empty list.
        if(dataNode != null){
            members = new ArrayList();
            NodeList childNodes = dataNode.getChildNodes();
            for(int i = 0; i < childNodes.getLength(); i++){
                org.w3c.dom.Node currentNode = childNodes.item(i);
                if((currentNode.getNodeName()).equals("member")){
                    System.out.println("got member");
                    DistributionListMemberDTO member = new DistributionListMemberDTO();
                    NodeList values = currentNode.getChildNodes();

                    //memberId
                    member.setMemberId(Integer.parseInt(values.item(0).getFirstChild().getNodeValue()));

                    //DisplayName
                    if(values.item(2).getFirstChild() != null)
                        member.setDisplayName(values.item(2).getFirstChild().getNodeValue());

                     //EmailAddress
                    if(values.item(3).getFirstChild() != null)
                        member.setEmailAddress(values.item(3).getFirstChild().getNodeValue());


                    members.add(member);
                }
            }
        }
        return members;
    }
  
  /**
   * Same flow as listContacts, but the WHERE text comes from the filter and every contact gets the
   * full property list. Range and sorter follow the same rules as in listContacts.
   */
  public ArrayList findContacts(Filter filter,int startRange,int endRange,Sorter sorter) throws ExchangeGeneralException {

    String methodName = "getContacts";
    WebdavResource wdr_Folder = null;
    int status = 0;
    ArrayList contactsList = new ArrayList();
    try {

      AppLogger.getLogger().info("======== get contacts info start =========");
      AppLogger.getLogger().info("_url: " + baseUrl);
      AppLogger.getLogger().info("_prefix: " + prefix);
      AppLogger.getLogger().info("_mailbox: " + mailbox);
      AppLogger.getLogger().info("_contactsFolderName: " + contactsFolder);
      AppLogger.getLogger().info("_username: " + username);
      AppLogger.getLogger().info("_useSSL: " + useSsl);
      AppLogger.getLogger().info("======== get contacts info end   =========");

      //Create session to access Exchange Server
      wdr_Folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
      AppLogger.getLogger().info("got wrFolder");
      HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();

      //Build the base of the URL
      String urlprefix = "";
      if ((prefix != null) && (prefix.length() > 0))
        urlprefix = prefix + "/";

      String sFolderUrl = baseUrl + urlprefix + mailbox + "/" + contactsFolder;
      sFolderUrl = sFolderUrl.replaceAll("\\s","%20");

      String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"+
                      "<D:sql>SELECT \"DAV:uid\" FROM \"" +sFolderUrl+"\"";


      // The filter text is XML-escaped because it sits inside the XML body; "WHERE x > 'a'" is
      // sent as "WHERE x &gt; &apos;a&apos;" and the parser turns it back. The sorter text below
      // is not escaped.
      if (filter != null)
        sQuery += escapeXml(filter.generateFilterStr());
      if (sorter != null)
        sQuery += sorter.getSorterStr();
      sQuery+="</D:sql></D:searchrequest>";
      AppLogger.getLogger().debug("sQuery: " + sQuery);
      AppLogger.getLogger().info("sFolderUrl: " + sFolderUrl);
      SearchMethod searchmethod = new SearchMethod(sFolderUrl,sQuery);
      if(startRange != -1)
	  searchmethod.addRequestHeader("Range","rows="+startRange+"-"+endRange);
      status = commonsHttpClient.executeMethod(searchmethod);
      ExchangeUtil.handleStatusCode(status, null);


      Enumeration allUrls = searchmethod.getAllResponseURLs();
      String sContactUrl = null;
      int contactsCount = 0;
      while ( (allUrls != null) && (allUrls.hasMoreElements()) ){
        sContactUrl = (String)allUrls.nextElement();
        contactsCount++;
        Vector propertiesVector = new Vector();
          addRequestedProperties(propertiesVector);
        AppLogger.getLogger().debug("sContactUrl before encoding: " + sContactUrl);
        
        // brackets in the returned URL must be escaped
        sContactUrl = ExchangeUtil.escapeBrackets(sContactUrl);
        
        AppLogger.getLogger().debug("encodedUrl: " + sContactUrl);
        HashMap values = null;
        try{
          values = ExchangeUtil.getProperties(commonsHttpClient, sContactUrl, propertiesVector);
        }catch(HttpException ex){
          AppLogger.getLogger().warn(ex.getMessage(),ex);
        }catch(IOException ex){
          AppLogger.getLogger().warn(ex.getMessage(),ex);
        }
        // An empty property map still adds a contact, as in listContacts.
        if(values!=null){

          ExchangeContactDTO contact = new ExchangeContactDTO();

          contact.setUniqueIdForUrl(ExchangeUtil.getUniqueIdFromUrl(sContactUrl));
          contact.setUrl(sContactUrl);

          populateContact(contact,values);
          contactsList.add(contact);
        }

      }

      AppLogger.getLogger().debug("found " + contactsCount + " contacts ");

      wdr_Folder.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return contactsList;
  }
  
    /**
     * Looks up global address list entries through a GET with the galfind command. The resource is
     * opened on the mailbox root with an empty folder name, and the request path is "/" +
     * contactsFolder + "/?Cmd=galfind&" + query, relative to the server. query is appended as
     * given, so the caller supplies the parameter names and any URL encoding. Returns null when
     * the body is null or holds no address list.
     */
    public ArrayList galFind(String query) throws ExchangeGeneralException {
        String methodName = "galFind";
        WebdavResource wdr_Folder = null;
        int status = 0;
        ArrayList galEntries = null;
        try {

          AppLogger.getLogger().info("======== galFind info start =========");
          AppLogger.getLogger().info("methodName: galFind");
          AppLogger.getLogger().info("_url: " + baseUrl);
          AppLogger.getLogger().info("_prefix: " + prefix);
          AppLogger.getLogger().info("_mailbox: " + mailbox);
          AppLogger.getLogger().info("_username: " + username);
          AppLogger.getLogger().info("_contactsFolderName: " + contactsFolder);
          AppLogger.getLogger().info("_useSSL: " + useSsl);
          AppLogger.getLogger().info("_useFba: " + useFba);
          AppLogger.getLogger().info("======== galFind info end   =========");

          //Do session stuff
          wdr_Folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, "", username, password, useSsl, useFba,useNtlm,fbaPath,domain);
          AppLogger.getLogger().info("got wrFolder");

          String sFolderUrl = "/" + contactsFolder;
          HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();
          GetMethod getMethod = new GetMethod(sFolderUrl + "/?Cmd=galfind&" + query);
          getMethod.setRequestHeader("Accept","*/*");
          getMethod.setRequestHeader("Accept-Language","en-us");
          getMethod.setRequestHeader("Connection","Keep-Alive");
          getMethod.setRequestHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
          String sessionCookie = null;
					// Only with form-based login, and only the first cookie in the client state is
					// looked at; its value is copied into the header when it is named sessionid.
					if(useFba && commonsHttpClient.getState().getCookies()[0] != null && commonsHttpClient.getState().getCookies()[0].getName().equals("sessionid")) {
						sessionCookie = commonsHttpClient.getState().getCookies()[0].getValue();
						getMethod.setRequestHeader("Cookie", "sessionid=" + sessionCookie);
					}
          status = commonsHttpClient.executeMethod(getMethod);
          // A failing status is handled before the body is read.
          ExchangeUtil.handleStatusCode(status, null);

          
          String responseXML = getMethod.getResponseBodyAsString();
          if (responseXML != null){
           galEntries = parseGalFindResults(responseXML);
          }

          wdr_Folder.close();
        }
        catch (URIException ex) {
          ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex) {
          throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
        }
        return galEntries;
    }
    
    /**
     * Fetches one contact from a full URL. The URL is encoded with encodeUrlSafely for the
     * request, while the DTO keeps the URL and the id derived from it as passed in. Returns null
     * when the fetch fails or the server returns no properties.
     */
    public ExchangeContactDTO getContactByUrl(String url) throws ExchangeGeneralException {

        String methodName = "getContactByURL";
        WebdavResource wdr = null;
        ExchangeContactDTO contact = null;
        try {

          //Create session to access Exchange Server
          wdr = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);

          AppLogger.getLogger().debug("get contacts, wdr created.");

	      String contactUrl = url;
	      AppLogger.getLogger().debug("contactUrl before encoding: " + contactUrl);

          Vector propertiesVector = new Vector();
          addRequestedProperties(propertiesVector);

          HttpClient commonsHttpClient = wdr.retrieveSessionInstance();
          AppLogger.getLogger().debug("get contacts; wdr.retrieveSessionInstance() passed.");

          String encodedUrl = ExchangeUtil.encodeUrlSafely(contactUrl);

          AppLogger.getLogger().debug("Contact URL: " + encodedUrl);

          HashMap values = null;
          try
          {
            values = ExchangeUtil.getProperties(commonsHttpClient, encodedUrl, propertiesVector);
          }
          catch (HttpException ex)
          {
            AppLogger.getLogger().error(ex.getMessage(),ex);
          }
          catch (IOException ex)
          {
            AppLogger.getLogger().error(ex.getMessage(),ex);
          }
          
           if (values != null)
          {
            AppLogger.getLogger().debug("get contacts; propfind ok. " + values.size());
            if (values.size() > 0)
            {
              contact = new ExchangeContactDTO();                                                             
              contact.setUniqueIdForUrl(ExchangeUtil.getUniqueIdFromUrl(contactUrl));
              contact.setUrl(contactUrl);               

              populateContact(contact,values);                                                           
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
        return contact;
    }
 
  /**
   * Newlines and tabs are removed before parsing so the entries and their fields are element nodes
   * only. Each child of a:addresslist becomes a GalFindDTO: a:DN is the display name, a:PH the
   * telephone, a:OF the office, a:TL the title, a:CP the company, a:AN the account name and a:EM
   * the e-mail; other elements are ignored. An entry with all seven fields null is dropped. Null
   * is returned for an empty body or a missing a:addresslist.
   */
  private ArrayList parseGalFindResults(String response){
        ArrayList galEntries = null;
        String responseXML = response.trim().replaceAll("\n", "").replaceAll("\t", "");
        AppLogger.getLogger().debug("responseXML: " + responseXML);
        if(responseXML == null || responseXML.equals("")){
            return null;
        } else {

            org.w3c.dom.Node root = XmlUtils.parseXml(responseXML);
            org.w3c.dom.Node addressList = XmlUtils.findNode(root, "a:addresslist");

            if(addressList == null)
                return null;

            if((addressList.getNodeName()).equals("a:addresslist")){
                galEntries = new ArrayList();
                 NodeList entries = addressList.getChildNodes();
                for(int i = 0; i < entries.getLength(); i++){
                    GalFindDTO galEntry = new GalFindDTO();
                    NodeList values = entries.item(i).getChildNodes();
                    String value = null;
                    for(int j = 0; j < values.getLength(); j++){
                        org.w3c.dom.Node node = values.item(j);
                        value = null;
                        // An empty element yields a null value for its field.
                        if(node.getFirstChild() != null)
                            value = node.getFirstChild().getNodeValue();
                        if((node.getNodeName()).equals("a:DN"))
                            galEntry.setDisplayName(value);
                        if((node.getNodeName()).equals("a:PH"))
                            galEntry.setTelephone(value);
                        if((node.getNodeName()).equals("a:OF"))
                            galEntry.setOffice(value);
                        if((node.getNodeName()).equals("a:TL"))
                            galEntry.setTitle(value);
                        if((node.getNodeName()).equals("a:CP"))
                            galEntry.setCompany(value);
                        if((node.getNodeName()).equals("a:AN"))
                            galEntry.setAccountName(value);
                        if((node.getNodeName()).equals("a:EM"))
                            galEntry.setEmail(value);
                    }

                    // Keeps an entry when at least one of its seven fields was filled.
                    if(!(galEntry.getAccountName() == null && galEntry.getCompany() == null && galEntry.getDisplayName() == null
                            && galEntry.getEmail() == null && galEntry.getOffice() == null && galEntry.getTelephone() == null
                            && galEntry.getTitle() == null))
                        galEntries.add(galEntry);
                }
            }
        }
        return galEntries;
    }
    
  /**
   * Lists the uids of contacts changed since dtFrom, or of all contacts when dtFrom is null. The
   * date, range and sorter rules are the same as in listContacts.
   */
  public ArrayList queryContacts(Date dtFrom, int startRange, int endRange, Sorter sorter, boolean trustedMode) throws ExchangeGeneralException
  {
    // Label used only in exception messages.
    String methodName = "getContacts";
    WebdavResource wdr_Folder = null;
    int status = 0;
    ArrayList uidsList = null;
    try {

    	AppLogger.getLogger().info("======== get contacts uids start =========");
    	AppLogger.getLogger().info("_url: " + baseUrl);
    	AppLogger.getLogger().info("_prefix: " + prefix);
    	AppLogger.getLogger().info("_mailbox: " + mailbox);
    	AppLogger.getLogger().info("_contactsFolderName: " + contactsFolder);
    	AppLogger.getLogger().info("_username: " + username);
    	AppLogger.getLogger().info("_useSSL: " + useSsl);
    	AppLogger.getLogger().info("======== get contacts uids end   =========");

      wdr_Folder = ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, contactsFolder, username, password, useSsl, useFba,useNtlm,fbaPath,domain);
      AppLogger.getLogger().info("got wrFolder");
      HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();

      String urlprefix = "";
      if ((prefix != null) && (prefix.length() > 0))
        urlprefix = prefix + "/";



      // As in listContacts, the folder name is joined as is, with only whitespace turned into %20.
      String sFolderUrl = baseUrl + urlprefix + mailbox + "/" + contactsFolder;
      sFolderUrl = sFolderUrl.replaceAll("\\s","%20");

      String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">"+
                      "<D:sql>SELECT \"DAV:uid\" FROM \"" + sFolderUrl+ "\"";
      if (dtFrom != null)
      {
        dtFrom = DateUtils.convertDate(dtFrom, null);
        sQuery += " WHERE";
        sQuery += " \"DAV:getlastmodified\"&gt;='" + ExchangeUtil.formatLocalDateTime(dtFrom) + "'";
      }

      if (sorter != null)
        sQuery += sorter.getSorterStr();
      sQuery+="</D:sql></D:searchrequest>";
      AppLogger.getLogger().debug("sQuery: " + sQuery);
      AppLogger.getLogger().info("sFolderUrl: " + sFolderUrl);
      SearchMethod searchmethod = new SearchMethod(sFolderUrl,sQuery);
      // Range header rules are the same as in listContacts: -1 sends none.
      if(startRange != -1)
          searchmethod.addRequestHeader("Range","rows="+startRange+"-"+endRange);
      status = commonsHttpClient.executeMethod(searchmethod);
      ExchangeUtil.handleStatusCode(status, null);

      // Every property of every response is collected as text; the query selects only DAV:uid, so
      // the list gets one uid per returned item, in response order, with no per-item PROPFIND.
      Enumeration propvalues = searchmethod.getResponses();
      uidsList = new ArrayList();
      while ( (propvalues != null) && (propvalues.hasMoreElements()) )
	  {
          Enumeration bps = ((ResponseEntity)propvalues.nextElement()).getProperties();
	      while( bps != null && bps.hasMoreElements() )
	      {
		      uidsList.add(((BaseProperty)bps.nextElement()).getPropertyAsString());
	      }

	  }

      wdr_Folder.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }

    // Null when a URIException reached resolveRedirect before the list was created and
    // resolveRedirect returned.
    return uidsList;
  }

  }
