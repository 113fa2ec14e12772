package jec.webdav.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.Filter;
import jec.dto.Sorter;
import jec.exchange.webdav.WebdavEmailConnector;
import jec.framework.exchange.methods.BMoveMethod;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.webdav.ExchangeDeleteMethod;
import jec.framework.exchange.webdav.MoveMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.RecipientUtils;

import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * <p>Description: methods that manage exchange tasks </p>
 */
public class TaskClient
{
  /**
   * Every public call opens its own WebDAV resource from these fields, so setters such as
   * setUseFba, setDomain or setUseNtlm apply from the next call onward.
   */
  private String serviceName = "ExchangeTasksHandler";
  private String baseUrl;
  private String prefix;
  private String mailbox;
  private String tasksFolder;
  private String deletedFolder;
  // Assigned tasks are built here and submitted like any other mail (see sendToAssignees).
  private String draftsFolder = "drafts";

  private String username;
  private String password;
  private String timeZone;
  private boolean useSsl;

  private String domain = null;
  private String fbaPath = "/exchweb/bin/auth/owaauth.dll";
  private boolean useFba = false;
  private boolean useNtlm = false;

  protected boolean forceBmoveWhenDelete = false;

  // Task values are MAPI named properties of the task property set. Their local names carry an
  // "x" before the property id, because a name such as 0x8101 is not a valid XML name.
  private static final String NS_TASK = "http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/";
  private static final String NS_HTTPMAIL = "urn:schemas:httpmail:";
  private static final String NS_EXCHANGE = "http://schemas.microsoft.com/exchange/";
  private static final String NS_DATATYPES = "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/";
  private static final String TASK_STATUS = "x8101";
  private static final String TASK_PERCENT = "x8102";
  private static final String TASK_START = "x8104";
  private static final String TASK_DUE = "x8105";
  private static final String TASK_COMPLETE = "x811c";

  public TaskClient(String url, String prefix, String mailbox, String tasksFolderName,
                    String deletedFolderName, String username, String password, String timeZone, boolean useSSL)
  {
    this.baseUrl = url;
    this.prefix = prefix;
    this.mailbox = mailbox;
    this.tasksFolder = tasksFolderName;
    this.deletedFolder = deletedFolderName;
    this.username = username;
    this.password = password;
    this.timeZone = timeZone;
    this.useSsl = useSSL;

    AppLogger.getLogger().debug("============== Connector information ======================");
    AppLogger.getLogger().debug("base URL: "+baseUrl);
    AppLogger.getLogger().debug("userName: "+username);
    // The password itself is never written to the log.
    AppLogger.getLogger().debug("password: XXXXXXXX");
    AppLogger.getLogger().debug("prefix: "+prefix);
    AppLogger.getLogger().debug("mailbox: "+mailbox);
    AppLogger.getLogger().debug("tasksFolderName: "+tasksFolder);
    AppLogger.getLogger().debug("deletedFolderName: "+deletedFolder);
    AppLogger.getLogger().debug("timeZone: "+timeZone);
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

  public void setDeletedFolderName(String deletedFolder)
  {
    this.deletedFolder = deletedFolder;
  }

  /**
   * true: the delete is a BMOVE to the deleted folder and nothing else. false: a MOVE, and a
   * DELETE of the item when the move is refused with 401.
   */
  public void setForceBmoveWhenDelete(boolean forceBmoveWhenDelete)
  {
    this.forceBmoveWhenDelete = forceBmoveWhenDelete;
  }

  /**
   * Lists the tasks of the tasks folder. The filter's WHERE clause and "modified since lastSync"
   * are joined with AND when both are given; either may be null. A from of -1 means no Range
   * header, otherwise rows from..to (to is the inclusive last row). A uid filter that matches
   * nothing gives an empty list.
   */
  public ArrayList getTasks(Filter filter, Date lastSync, int from, int to, Sorter sorter) throws ExchangeGeneralException
  {
    String methodName = "getTasks";
    WebdavResource wdr_Folder = null;
    ArrayList tasksList = new ArrayList();
    try {
      AppLogger.getLogger().info("======== get tasks info start =========");
      AppLogger.getLogger().info("_url: " + baseUrl);
      AppLogger.getLogger().info("_prefix: " + prefix);
      AppLogger.getLogger().info("_mailbox: " + mailbox);
      AppLogger.getLogger().info("_tasksFolderName: " + tasksFolder);
      AppLogger.getLogger().info("_username: " + username);
      AppLogger.getLogger().info("_useSSL: " + useSsl);
      AppLogger.getLogger().info("======== get tasks info end   =========");

      wdr_Folder = openTasksFolder();
      HttpClient commonsHttpClient = wdr_Folder.retrieveSessionInstance();

      // The SQL goes into the XML request body, so every part of it is XML-escaped: a filter value
      // with & or < would otherwise break the request.
      String sql = "";
      // A null filter contributes nothing, leaving a plain SELECT of the whole folder unless
      // lastSync adds a condition.
      if (filter != null)
        sql += escapeXml(filter.generateFilterStr());
      if (lastSync != null)
      {
        // The filter text is appended straight after the FROM clause, so it has to bring its own
        // WHERE keyword; only the sync condition chooses between WHERE and AND.
        sql += (filter != null) ? " AND" : " WHERE";
        // This part is written already escaped (&gt;) and is not passed through escapeXml;
        // wrapping it there would double-escape it to &amp;gt;.
        sql += " \"DAV:getlastmodified\"&gt;='" + ExchangeUtil.formatLocalDateTime(DateUtils.convertDate(lastSync, null)) + "'";
      }
      // getSorterStr starts with ORDER BY and has no leading space of its own.
      if (sorter != null && sorter.getSorterStr() != null)
        sql += " " + escapeXml(sorter.getSorterStr());

      // The folder URL goes in unescaped; search escapes it where it is placed inside the SQL.
      Enumeration allUrls = search(commonsHttpClient, getFolderUrl(tasksFolder), sql, from, to);
      int tasksCount = 0;
      while ((allUrls != null) && (allUrls.hasMoreElements()))
      {
        // Hrefs from the search answer get the same bracket escaping that getItemUrl applies
        // before a URL is fetched.
        String sTaskUrl = ExchangeUtil.escapeBrackets((String) allUrls.nextElement());
        // Counts every href, including those whose fetch gave null, so the logged number can be
        // larger than the returned list.
        tasksCount++;
        ExchangeTaskDTO task = fetchTask(commonsHttpClient, sTaskUrl);
        if (task != null)
          tasksList.add(task);
      }
      AppLogger.getLogger().debug("found " + tasksCount + " tasks ");

      wdr_Folder.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return tasksList;
  }

  /**
   * Creates or updates one task with a single PROPPATCH of the item at the task's uniqueIdForUrl,
   * which creates it when it does not exist yet. Null values are left out, so an update touches
   * only what the DTO carries. When the DTO asks for it, the task then goes to its assignees as a
   * mail.
   */
  public void saveTask(ExchangeTaskDTO task) throws ExchangeGeneralException
  {
    String methodName = "saveTask";
    WebdavResource wdr = null;
    try {
      wdr = openTasksFolder();
      HttpClient commonsHttpClient = wdr.retrieveSessionInstance();
      // The same URL is used whether the task is new or existing; the PROPPATCH decides which it
      // becomes.
      String sTaskUrl = getItemUrl(getFolderUrl(tasksFolder), task.getUniqueIdForUrl());
      AppLogger.getLogger().debug("saving task at: " + sTaskUrl);

      PropPatchMethod mPP = new PropPatchMethod(sTaskUrl);
      if (task.getSubject() != null)
        mPP.addProperty("subject", task.getSubject(), "m", NS_HTTPMAIL);
      if (task.getDescription() != null)
        mPP.addProperty("textdescription", task.getDescription(), "m", NS_HTTPMAIL);

      // The priority is held as the importance digit 0 (low), 1 (normal) or 2 (high); the names of
      // the DTO constants are mapped to it.
      String importance = toImportanceDigit(task.getPriority());
      // Null only when the DTO has no priority, so importance is then left as it is on the item.
      if (importance != null)
        mPP.addProperty("importance", importance, "m", NS_HTTPMAIL);

      if (task.getStatus() != null)
        mPP.addRawProperty(typedProperty(TASK_STATUS, "int", task.getStatus()));
      if (task.getPercentComplete() != null)
        mPP.addRawProperty(typedProperty(TASK_PERCENT, "float", task.getPercentComplete()));
      // Unlike every other value, the complete flag is written on each save, so an update from a
      // DTO that never set it marks the task not complete.
      mPP.addRawProperty(typedProperty(TASK_COMPLETE, "boolean", task.isCompleted() ? "1" : "0"));

      // formatDate prints the default-zone wall clock with a Z, so the dates are shifted to GMT
      // first; parseExchangeDate reads them back as the same instants.
      if (task.getStartDate() != null)
        mPP.addRawProperty(typedProperty(TASK_START, "dateTime.tz", ExchangeUtil.formatDate(DateUtils.convertDate(task.getStartDate(), null))));
      if (task.getDueDate() != null)
        mPP.addRawProperty(typedProperty(TASK_DUE, "dateTime.tz", ExchangeUtil.formatDate(DateUtils.convertDate(task.getDueDate(), null))));

      // Categories: one raw keywords-utf8 element with an x:v child per entry. A null or empty
      // vector leaves the categories untouched.
      if (task.getCategories() != null && !task.getCategories().isEmpty())
      {
        StringBuffer sb_categories = new StringBuffer("<ex:keywords-utf8>");
        Vector cats = task.getCategories();
        for (int i = 0; i < cats.size(); i++)
          sb_categories.append("<x:v>" + escapeXml(cats.get(i)) + "</x:v>");
        sb_categories.append("</ex:keywords-utf8>");
        mPP.addRawProperty(sb_categories.toString());
      }

      // Content class and message class are written on every save, so an item created by this
      // PROPPATCH is a task from the start.
      mPP.addProperty("contentclass", "urn:content-classes:task", "D", "DAV:");
      mPP.addProperty("outlookmessageclass", "IPM.Task", "f", NS_EXCHANGE);

      int status = commonsHttpClient.executeMethod(mPP);
      ExchangeUtil.handleStatusCode(status, null);

      // The id and URL are stored decoded; getItemUrl encodes the id again on the next call, so it
      // never carries two layers.
      task.setUniqueIdForUrl(ExchangeUtil.decodeSafely(ExchangeUtil.getUniqueIdFromUrl(sTaskUrl)));
      task.setUrl(ExchangeUtil.decodeSafely(sTaskUrl));

      wdr.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }

    // Reached only when the save block did not throw, so an IOException in the PROPPATCH means no
    // mail goes out.
    if (task.isSendTask() && task.getAssignEmails() != null && task.getAssignEmails().length > 0)
      sendToAssignees(task);
  }

  /**
   * Moves the task to the deleted folder. The item URL is built from the uniqueIdForUrl.
   */
  public void deleteTask(String uniqueIdForUrl) throws ExchangeGeneralException
  {
    String methodName = "deleteTask";
    WebdavResource wdr = null;
    try {
      wdr = openTasksFolder();
      HttpClient commonsHttpClient = wdr.retrieveSessionInstance();

      String sourceUrl = getItemUrl(getFolderUrl(tasksFolder), uniqueIdForUrl);
      // The destination is the deleted folder itself, given with a trailing slash.
      String destUrl = getFolderUrl(deletedFolder) + "/";
      // Server-relative path of the tasks folder, without baseUrl; the move methods take it as
      // their request path.
      String path = "/" + getUrlPrefix() + mailbox + "/" + RecipientUtils.encodeFolderName(tasksFolder);
      AppLogger.getLogger().debug("deleting task: " + sourceUrl + " to " + destUrl);

      int status;
      if (forceBmoveWhenDelete)
      {
        BMoveMethod moveMeth = new BMoveMethod(path, sourceUrl, destUrl);
        commonsHttpClient.executeMethod(moveMeth);
        status = moveMeth.getStatusCode();
        // The batch answers 207 with a status per target; a failed target is the result.
        Enumeration responses = moveMeth.getResponses();
        // The 207 check is part of the loop condition, so the first target at 300 or above
        // replaces the status and ends the loop; later targets are not read.
        while (status == 207 && responses != null && responses.hasMoreElements())
        {
          int targetStatus = ((ResponseEntity) responses.nextElement()).getStatusCode();
          if (targetStatus >= 300)
            status = targetStatus;
        }
      }
      else
      {
        MoveMethod moveMethod = new MoveMethod(path, sourceUrl, destUrl);
        commonsHttpClient.executeMethod(moveMethod);
        status = moveMethod.getStatusCode();
        // A move refused with 401 falls back to deleting the item outright.
        if (status == 401)
        {
          AppLogger.getLogger().warn("failed move trying delete");
          ExchangeDeleteMethod delMethod = new ExchangeDeleteMethod(sourceUrl);
          commonsHttpClient.executeMethod(delMethod);
          status = delMethod.getStatusCode();
        }
      }
      ExchangeUtil.handleStatusCode(status, null);

      wdr.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
  }

  /**
   * Fetches one task by building its URL from the id. Returns null when no properties come
   * back.
   */
  public ExchangeTaskDTO getTaskByUniqueIdForURL(String uniqueId) throws ExchangeGeneralException
  {
    String methodName = "getTaskByUniqueIdForURL";
    ExchangeTaskDTO task = null;
    try {
      WebdavResource wdr = openTasksFolder();
      String sTaskUrl = getItemUrl(getFolderUrl(tasksFolder), uniqueId);
      AppLogger.getLogger().debug("Task URL: " + sTaskUrl);
      // A missing item or a failed fetch returns null here, not an exception.
      task = fetchTask(wdr.retrieveSessionInstance(), sTaskUrl);
      wdr.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return task;
  }

  /**
   * The URL is encoded before the fetch (a URL taken from a task DTO is decoded). Returns null
   * when no properties come back.
   */
  public ExchangeTaskDTO getTaskByUrl(String url) throws ExchangeGeneralException
  {
    String methodName = "getTaskByUrl";
    ExchangeTaskDTO task = null;
    try {
      WebdavResource wdr = openTasksFolder();
      String encodedUrl = ExchangeUtil.encodeUrlSafely(url);
      AppLogger.getLogger().debug("Task URL: " + encodedUrl);
      task = fetchTask(wdr.retrieveSessionInstance(), encodedUrl);
      wdr.close();
    }
    catch (URIException ex) {
      ExchangeUtil.resolveRedirect(ex, null);
    }
    catch (IOException ex) {
      throw new ExchangeGeneralException(serviceName + "." + methodName + ex.getMessage());
    }
    return task;
  }

  /**
   * Sends the task to its assignees the way the library sends mail: a message with the task's
   * subject and description is saved in the drafts folder and submitted by
   * WebdavEmailConnector.saveEmail.
   */
  private void sendToAssignees(ExchangeTaskDTO task) throws ExchangeGeneralException
  {
    String[] assignees = task.getAssignEmails();
    StringBuffer to = new StringBuffer();
    for (int i = 0; i < assignees.length; i++)
    {
      // Null and blank entries are skipped; when none is left nothing is sent, even though
      // saveTask saw a non-empty array.
      if (assignees[i] == null || assignees[i].trim().length() == 0)
        continue;
      if (to.length() > 0)
        to.append(", ");
      to.append(assignees[i].trim());
    }
    if (to.length() == 0)
      return;
    AppLogger.getLogger().debug("sending task " + task.getUniqueIdForUrl() + " to: " + to);

    ExchangeEmailDTO email = new ExchangeEmailDTO();
    email.setSubject(task.getSubject());
    email.setBody(task.getDescription());
    email.setTo(to.toString());

    // A fresh connector per send, pointed at the drafts folder and given the same authentication
    // settings as this client.
    WebdavEmailConnector mailer = new WebdavEmailConnector(baseUrl, prefix, mailbox, draftsFolder, username, password, useSsl);
    mailer.setUseFba(useFba);
    mailer.setUseNtlm(useNtlm);
    mailer.setOwaAuthPath(fbaPath);
    mailer.setDomain(domain);
    mailer.saveEmail(email);
  }

  private WebdavResource openTasksFolder() throws ExchangeGeneralException
  {
    return ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, tasksFolder, username, password, useSsl, useFba, useNtlm, fbaPath, domain);
  }

  private String getUrlPrefix()
  {
    // A null or empty prefix adds no path segment at all rather than an empty one.
    return ((prefix != null) && (prefix.length() > 0)) ? prefix + "/" : "";
  }

  private String getFolderUrl(String folder)
  {
    // baseUrl is joined without a separator, so it has to end with "/": base "B/", prefix "ex",
    // mailbox "box" and folder "Tasks" give "B/ex/box/Tasks".
    return baseUrl + getUrlPrefix() + mailbox + "/" + RecipientUtils.encodeFolderName(folder);
  }

  /**
   * The id is decoded and encoded again, so it gets exactly one layer of encoding whether or not
   * it came encoded; a slash after the first character becomes "xF8FF", as ExchangeDTO stores it,
   * and a leading one %2F, so the id stays one path segment.
   */
  private String getItemUrl(String sFolderUrl, String uniqueId) throws URIException
  {
    String id = ExchangeUtil.encodeUrlPath(RecipientUtils.encodeUniqueId(uniqueId)).replaceAll("/", "%2F");
    return ExchangeUtil.escapeBrackets(sFolderUrl + "/" + id + ".EML");
  }

  /**
   * SEARCH on the folder for DAV:uid, with the already XML-escaped WHERE / ORDER BY text. Returns
   * the hrefs of the hits.
   */
  private Enumeration search(HttpClient commonsHttpClient, String sFolderUrl, String sql, int from, int to) throws IOException, ExchangeGeneralException
  {
    String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\">" +
                    "<D:sql>SELECT \"DAV:uid\" FROM \"" + escapeXml(sFolderUrl) + "\"" + sql + "</D:sql></D:searchrequest>";
    AppLogger.getLogger().debug("sQuery: " + sQuery);
    SearchMethod searchmethod = new SearchMethod(sFolderUrl, sQuery);
    // The range is inclusive at both ends: from 0, to 49 sends "rows=0-49", which asks for 50
    // rows.
    if (from != -1)
      searchmethod.addRequestHeader("Range", "rows=" + from + "-" + to);
    int status = commonsHttpClient.executeMethod(searchmethod);
    ExchangeUtil.handleStatusCode(status, null);
    return searchmethod.getAllResponseURLs();
  }

  /**
   * PROPFIND of the task properties on an encoded item URL. A failed fetch is logged and gives
   * null, as does an empty answer.
   */
  private ExchangeTaskDTO fetchTask(HttpClient commonsHttpClient, String sTaskUrl) throws ExchangeGeneralException
  {
    Vector propertiesVector = new Vector();
    addRequestedProperties(propertiesVector);
    HashMap values = null;
    try {
      values = ExchangeUtil.getProperties(commonsHttpClient, sTaskUrl, propertiesVector);
    }
    catch (IOException ex) {
      // A failed PROPPATCH of one item is only logged; getTasks then skips that task instead of
      // failing the whole list.
      AppLogger.getLogger().warn(ex.getMessage(), ex);
    }
    if (values == null || values.size() == 0)
      return null;

    ExchangeTaskDTO task = new ExchangeTaskDTO();
    // Same decoding as after a save, so a fetched DTO and a saved DTO hold their id and URL in the
    // same form.
    task.setUniqueIdForUrl(ExchangeUtil.decodeSafely(ExchangeUtil.getUniqueIdFromUrl(sTaskUrl)));
    task.setUrl(ExchangeUtil.decodeSafely(sTaskUrl));
    populateTask(task, values);
    return task;
  }

  private void populateTask(ExchangeTaskDTO task, HashMap values)
  {
    // The letter before the colon follows the namespace order of addRequestedProperties: a for
    // DAV, d for httpmail, e for the task property set and f for exchange.
    task.setUid(ExchangeUtil.getStringValue(values, "a:uid"));
    task.setCreationDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "a:creationdate")));
    task.setLastModifiedDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "a:getlastmodified")));
    task.setContentClass(ExchangeUtil.getStringValue(values, "a:contentclass"));

    task.setSubject(ExchangeUtil.getStringValue(values, "d:subject"));
    task.setDescription(ExchangeUtil.getStringValue(values, "d:textdescription"));
    task.setFrom(ExchangeUtil.getStringValue(values, "d:from"));
    String importance = ExchangeUtil.getStringValue(values, "d:importance");
    // The priority keeps the raw digit while the importance gets the constant's name;
    // toImportanceDigit passes a digit through unchanged, so a fetched task saved back keeps its
    // importance.
    task.setPriority(importance);
    if ("0".equals(importance))
      task.setImportance(ExchangeTaskDTO.PRIORITY_LOW);
    else if ("1".equals(importance))
      task.setImportance(ExchangeTaskDTO.PRIORITY_NORMAL);
    else if ("2".equals(importance))
      task.setImportance(ExchangeTaskDTO.PRIORITY_HIGH);

    task.setStatus(ExchangeUtil.getStringValue(values, "e:" + TASK_STATUS));
    task.setPercentComplete(ExchangeUtil.getStringValue(values, "e:" + TASK_PERCENT));
    String complete = ExchangeUtil.getStringValue(values, "e:" + TASK_COMPLETE);
    // Both "1" and "true" (any case) count as complete; a missing value or anything else gives
    // false.
    task.setIsCompleted("1".equals(complete) || "true".equalsIgnoreCase(complete));
    task.setStartDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "e:" + TASK_START)));
    task.setDueDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "e:" + TASK_DUE)));

    // Categories come back as one stored value that parseValues splits into the vector that
    // saveTask writes as x:v children.
    task.setCategories(ExchangeUtil.parseValues(ExchangeUtil.getStringValue(values, "f:keywords-utf8")));
  }

  /**
   * Appends the property names that populateTask reads, in the namespace order its keys assume.
   */
  private void addRequestedProperties(Vector properties)
  {
    properties.add("uid");
    properties.add("DAV:creationdate");
    properties.add("DAV:getlastmodified");
    properties.add("DAV:contentclass");

    properties.add(NS_HTTPMAIL + "subject");
    properties.add(NS_HTTPMAIL + "textdescription");
    properties.add(NS_HTTPMAIL + "from");
    properties.add(NS_HTTPMAIL + "importance");

    properties.add(NS_TASK + TASK_STATUS);
    properties.add(NS_TASK + TASK_PERCENT);
    properties.add(NS_TASK + TASK_COMPLETE);
    properties.add(NS_TASK + TASK_START);
    properties.add(NS_TASK + TASK_DUE);

    properties.add(NS_EXCHANGE + "keywords-utf8");
  }

  /**
   * A task-property element with its data type, e.g. &lt;t:x8101 b:dt="int"&gt;2&lt;/t:x8101&gt;.
   */
  private static String typedProperty(String localName, String type, String value)
  {
    // Both namespaces are declared on the element itself because it is inserted as raw XML; the
    // value is escaped here, so callers pass plain text.
    return "<t:" + localName + " xmlns:t=\"" + NS_TASK + "\" xmlns:b=\"" + NS_DATATYPES + "\" b:dt=\"" + type + "\">"
           + escapeXml(value) + "</t:" + localName + ">";
  }

  /**
   * Low, Normal and High (any case) give 0, 1 and 2; anything else is passed on as given.
   */
  private static String toImportanceDigit(String priority)
  {
    if (ExchangeTaskDTO.PRIORITY_LOW.equalsIgnoreCase(priority))
      return "0";
    if (ExchangeTaskDTO.PRIORITY_NORMAL.equalsIgnoreCase(priority))
      return "1";
    if (ExchangeTaskDTO.PRIORITY_HIGH.equalsIgnoreCase(priority))
      return "2";
    // Digits and any other text are sent unchanged; a null priority gives null, and saveTask then
    // leaves importance out.
    return priority;
  }

  /**
   * Replaces the five XML special characters. String.valueOf turns null into the text "null".
   */
  private static String escapeXml(Object value)
  {
    // Every character other than the five is copied as it is; an empty string gives an empty
    // string.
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
}
