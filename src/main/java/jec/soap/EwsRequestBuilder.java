/*
 * Builds the text of Exchange Web Services SOAP requests by appending literal XML to a
 * StringBuffer, with many public methods that each produce one request such as FindItem, GetItem,
 * CreateItem, UpdateItem, DeleteItem, subscriptions or out-of-office settings. The builders start
 * from buildSoapHeader, which writes the envelope start, the configured server version, an
 * impersonation header in mode 1 and any extraXml; each builder then appends soap:Body, its
 * request element and the closing tags. buildCreateItemHeader and buildUpdateItemStart stop part
 * way and leave the caller to finish the envelope. The instance holds the only mutable state:
 * impersonatedAddress, impersonationMode and extraXml. A setter therefore affects every request
 * built after it. Several methods branch on the configured server type, sending AllProperties
 * shapes to Exchange and lighter id-plus-class shapes to other servers, and free-text DTO values
 * go through escapeXml in most builders while ids are written as given.
 */
package jec.soap;

import jec.EWSSearchExpression;
import jec.dto.AttachmentDTO;
import jec.dto.EWSContactDTO;
import jec.dto.EWSDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EWSGeneralConfiguration;
import jec.dto.EWSNotificationsSubscriptionDTO;
import jec.dto.EWSSorter;
import jec.dto.EWSTaskDTO;
import jec.dto.EWSUDProp;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.framework.exchange.TimeZoneEWS;
import jec.framework.util.ExchangeEWSUtils;
import jec.utils.AppLogger;
import jec.utils.Base64Encoder;
import jec.utils.DateUtils;

/**
 * Builds the SOAP request strings sent to Exchange Web Services.
 */
public class EwsRequestBuilder {

	/**
	 * SMTP address of the mailbox to act as. Null, the constructor default, turns impersonation
	 * off in every builder, whatever impersonationMode holds. When it is set, mode 1 adds a header
	 * in buildSoapHeader, and mode 2 adds a Mailbox child to distinguished folder ids in the
	 * builders that write them.
	 */
	private String impersonatedAddress;

	// 1: impersonate through the ExchangeImpersonation header,
	// 2: impersonate through a Mailbox element on distinguished folder ids
	private int impersonationMode;

	// a field set to this value is deleted instead of updated
	private static String emptyValue = "";

	/**
	 * Raw XML that buildSoapHeader splices in right after the closing soap:Header tag. It
	 * therefore sits between the header and the soap:Body that each builder opens next. It is
	 * neither escaped nor checked, so it must be well formed on its own. Null adds nothing.
	 */
	private String extraXml;
	
	public String getExtraXml() {
		return extraXml;
	}

	/**
	 * Takes effect for every request built afterwards, because buildSoapHeader reads the field on
	 * each call. Set it back to null to stop adding the fragment.
	 */
	public void setExtraXml(String extraXml) {
		this.extraXml = extraXml;
	}

	/**
	 * Starts with impersonation off (null address) and no extra XML. Mode 1 is preselected, so
	 * setting only an address yields the header form of impersonation.
	 */
	public EwsRequestBuilder() {
		impersonatedAddress = null;
		impersonationMode = 1;
		extraXml = null;
	}

	/**
	 * Envelope start and SOAP header, including the server version and the impersonation header.
	 */
	private String buildSoapHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		// Declaring the t prefix on the envelope lets builders whose request element declares only
		// the messages namespace, such as buildGetItemAllProperties or buildFindFolders, still use
		// t: elements; removing it would leave those prefixes unbound.
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// With no configured version the header falls back to Exchange2007_SP1. Otherwise the
		// configured string is written verbatim into the Version attribute; for example, a
		// configured value X gives Version="X".
		if (EWSGeneralConfiguration.getExchangeVersion() == null) {
			sb.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/>");
		} else {
			AppLogger.getLogger().debug("setting Exchange version: " + EWSGeneralConfiguration.getExchangeVersion());
			sb.append("<soap:Header><t:RequestServerVersion Version=\"" + EWSGeneralConfiguration.getExchangeVersion() + "\"/>");
		}

		// Only mode 1 writes anything here. With mode 2 the address goes into Mailbox elements of
		// distinguished folder ids instead, and any other mode value adds impersonation nowhere.
		if (impersonatedAddress != null) {
			if (impersonationMode == 1) {
				sb.append("<t:ExchangeImpersonation>" 
					    + "<t:ConnectingSID><t:PrimarySmtpAddress>" 
						+ impersonatedAddress
						+ "</t:PrimarySmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>");
			}
		}

		sb.append("</soap:Header>");
		
		// extraXml is appended after the header has closed, so callers of setExtraXml need content
		// that is valid between the header and the body.
		if(extraXml != null) {
			sb.append(extraXml);
		}
		
		// Returns an open envelope; the caller appends soap:Body, its request element and then the
		// closing body and envelope tags, in that order.
		return sb.toString();
	}
	
	
	/**
	 * Same as buildSoapHeader, but the envelope also declares the messages namespace.
	 */
	private String buildSoapHeaderWithMessages() {
		// Differs from buildSoapHeader only in also declaring the m prefix, so a body built on it
		// can use m: request elements without their own xmlns. The version, impersonation and
		// extraXml steps are the same.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types/\" ");
		sb.append("xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		if (EWSGeneralConfiguration.getExchangeVersion() == null) {
			sb.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/>");
		} else {
			AppLogger.getLogger().debug("setting Exchange version: " + EWSGeneralConfiguration.getExchangeVersion());
			sb.append("<soap:Header><t:RequestServerVersion Version=\"" 
					+ EWSGeneralConfiguration.getExchangeVersion() + "\"/>");
		}
		if (impersonatedAddress != null) {
			if (impersonationMode == 1) {
				sb.append("<t:ExchangeImpersonation>" 
						+ "<t:ConnectingSID>" + "<t:PrimarySmtpAddress>" 
						+ impersonatedAddress 
						+ "</t:PrimarySmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>");
			}
		}

		sb.append("</soap:Header>");

		if(extraXml != null) {
			sb.append(extraXml);
		}

		return sb.toString();
	}

	/**
	 * FindItem request with an optional CalendarView; maxEntries == -1 means 10000 entries.
	 */
	public String buildCalendarViewSearch(int maxEntries, String startDate, String endDate, 
			      String folderId, boolean folderIsId, EWSSearchExpression searchExpression, 
			      EWSSorter sorter, EWSUDProp[] additionalProps) {
		// query stays null when startDate is null, so no CalendarView is sent and the FindItem has
		// no date window. endDate is read only when startDate is present.
		String query = null;
		if (startDate != null) {
			// -1 is the no-limit marker and becomes a cap of 10000. For example, maxEntries -1
			// gives MaxEntriesReturned="10000" while 50 gives "50"; other values, including 0,
			// pass through unchanged.
			if(maxEntries == -1) {
				query = "<CalendarView MaxEntriesReturned=\"" + 10000
				+ "\" StartDate=\"" + startDate + "\" EndDate=\"" + endDate
				+ "\"/>";
			} else {
				query = "<CalendarView MaxEntriesReturned=\"" + maxEntries 
				+ "\" StartDate=\"" + startDate + "\" EndDate=\"" 
				+ endDate + "\"/>";
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ");
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ");
		sb.append("Traversal=\"Shallow\">");
		sb.append("<ItemShape>");
		// Both branches ask for AllProperties. A non-null additionalProps only adds PublicStrings
		// extended properties, one ExtendedFieldURI per element, built from its name and type. An
		// empty array still emits an empty AdditionalProperties element.
		if (additionalProps == null) {
			sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
		} else {
			sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
			sb.append("<t:AdditionalProperties>");
			for (int i = 0; i < additionalProps.length; i++) {
				sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId="
						+ "\"PublicStrings\" PropertyName=\""
						+ additionalProps[i].getName() + "\" "
						+ "PropertyType=\"" + additionalProps[i].getType()
						+ "\"/>");
			}
			sb.append("</t:AdditionalProperties>");
		}
		sb.append("</ItemShape>");
		
		// Order matters: the view, then the restriction from searchExpression, then the sort
		// order, then ParentFolderIds. The FindItem schema is a sequence, so appending these in
		// another order makes the request invalid.
		if (query != null) {
			sb.append(query);
		}
		if (searchExpression != null) {
			// getSearchXmlStr and getXmlString are inserted verbatim at the restriction and
			// sort-order positions, so they must already be complete XML fragments using the t
			// prefix declared above.
			sb.append(searchExpression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");
		// When folderIsId is false, folderId is a well-known folder name and is written as
		// DistinguishedFolderId; when it is true, it is an opaque id and is written as FolderId.
		// The same flag drives the closing tag below, which keeps the pair matched.
		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		// A Mailbox child is added only when an address is set, the mode is 2 and the folder is
		// distinguished. For example, mode 2 with folderIsId true sends the FolderId with no
		// Mailbox.
		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");

		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");
		return sb.toString();
	}
	
	/**
	 * FindItem with the AllProperties shape and no paging or calendar view element. The optional
	 * restriction and sort order come as prebuilt XML from the expression and the sorter. The
	 * parent folder follows the same DistinguishedFolderId/FolderId and mode 2 Mailbox rules as
	 * the other FindItem builders.
	 */
	public String buildFindItemsAllProperties(String folderId, boolean folderIsId,
		    EWSSearchExpression expression, EWSSorter sorter) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ");
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ");
		sb.append("Traversal=\"Shallow\">");
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
		sb.append("</ItemShape>");

		// A null expression or sorter simply leaves that part out, so a call with both null lists
		// the folder unfiltered and in server order.
		if (expression != null) {
			sb.append(expression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");

		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		return sb.toString();
	}

	
	
	/**
	 * get FindItem request XML string, depending on the configured server type
	 * 
	 * @param folderId
	 * @param folderIsId
	 *            if false represents a DistinguishedFolderId if true a FolderId
	 * @param expression
	 * @param sorter
	 * @return
	 */
	public String buildFindItems(String folderId, boolean folderIsId,
		    EWSSearchExpression expression, EWSSorter sorter) {
		// Only an exact match on SERVER_TYPE_EXCHANGE takes the AllProperties path. Any other
		// configured type gets the IdOnly shape with ItemClass, and an info line is logged on each
		// such call.
		if (EWSGeneralConfiguration.getServerType().equals(EWSGeneralConfiguration.SERVER_TYPE_EXCHANGE)) {
			return this.buildFindItemsAllProperties(folderId, folderIsId, expression, sorter);
		} else {
			AppLogger.getLogger().info("============ServerType: Kerio"); 
			return this.buildFindItemsIdOnlyWithClass(folderId, folderIsId, expression, sorter);
		}
	}

	/**
	 * get FindItem request XML string
	 * 
	 * When ID and class item property is included,
	 * the message objects can be discriminated from the contacts objects
	 * @param folderId
	 * @param folderIsId
	 *            if false represents a DistinguishedFolderId if true a FolderId
	 * @param expression
	 * @param sorter
	 * @return
	 */
	public String buildFindItemsIdOnlyWithClass(String folderId, boolean folderIsId,
			EWSSearchExpression expression, EWSSorter sorter) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ");
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ");
		sb.append("Traversal=\"Shallow\">");
		sb.append("<ItemShape>");
		// The result carries only ids and item classes, so full properties have to be fetched
		// afterwards with a GetItem builder such as buildGetItems.
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("<t:AdditionalProperties>");
		sb.append("<t:FieldURI FieldURI=\"item:ItemClass\"/>");
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");

		if (expression != null) {
			sb.append(expression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");

		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		return sb.toString();
	}

	/**
	 * FindItem request returning ids plus the fields needed for a message list.
	 * 
	 * @param folderId
	 * @param folderIsId
	 * @param expression
	 * @param sorter
	 * @return
	 */
	public String buildFindItemsWithFields(String folderId, boolean folderIsId,
		    EWSSearchExpression expression, EWSSorter sorter) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		
		sb
				.append("<FindItem Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<ItemShape>");
		// IdOnly plus ten explicit fields keeps the response to what a list row shows. Adding a
		// column means adding its FieldURI here; otherwise the server leaves that field out of the
		// response.
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("<t:AdditionalProperties>"); 
		sb.append("<t:FieldURI FieldURI=\"item:Subject\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>"); 
		// From and IsRead use the message: prefix because they belong to messages; the item:
		// fields apply to any item class.
		sb.append("<t:FieldURI FieldURI=\"message:From\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"message:IsRead\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:HasAttachments\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:Importance\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:Sensitivity\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:DisplayTo\"/>"); 
		sb.append("<t:FieldURI FieldURI=\"item:DisplayCc\"/>");
		sb.append("<t:FieldURI FieldURI=\"item:ItemClass\"/>");
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");

		// The restriction and the sort order go between ItemShape and ParentFolderIds, the same
		// positions the other FindItem builders use.
		if (expression != null) {
			sb.append(expression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");

		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		return sb.toString();
	}

	/**
	 * GetItem for one item with every property. mimeContent decides whether IncludeMimeContent
	 * asks the server for the raw MIME as well. A null changeKey drops the ChangeKey attribute, so
	 * the item is identified by its id alone.
	 */
	public String buildGetItem(String itemId, String changeKey, boolean mimeContent) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
		if (mimeContent == false) {
			sb.append("<t:IncludeMimeContent>false</t:IncludeMimeContent>");
		} else {
			sb.append("<t:IncludeMimeContent>true</t:IncludeMimeContent>");
		}

		sb.append("</ItemShape>");

		sb.append("<ItemIds>");
		if (changeKey == null) {
			sb.append("<t:ItemId Id=\"" + itemId + "\"/>");
		} else {
			sb
					.append("<t:ItemId Id=\"" + itemId + "\"" + " ChangeKey=\""
							+ changeKey + "\"" + "/>");
		}
		sb.append("</ItemIds></GetItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Start of a CreateItem request, up to and including the SavedItemFolderId element.
	 */
	public String buildCreateItemHeader(boolean sendMeetingInvitations, String folderId, boolean folderIsId){
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// When true, invitations go to every attendee and a copy is saved; this branch leaves
		// MessageDisposition unset. When false, the request saves only and sends no invitations.
		if (sendMeetingInvitations) {
			sb.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" SendMeetingInvitations=\"SendToAllAndSaveCopy\" >");
		} else {
			sb
					.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" MessageDisposition=\"SaveOnly\" SendMeetingInvitations=\"SendToNone\" >");
		}
		sb.append("<SavedItemFolderId>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		// The SavedItemFolderId gets the impersonated Mailbox under the same rule as the FindItem
		// builders: address set, mode 2 and a distinguished folder.
		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		// The string ends after SavedItemFolderId with CreateItem, soap:Body and the envelope
		// still open. The caller appends its Items element and then the closing CreateItem,
		// soap:Body and soap:Envelope tags.
		sb.append("</SavedItemFolderId>");	
		return sb.toString();
	}
	
	/**
	 * DeleteFolder request.
	 * 
	 * @param folderId
	 * @param changeKey
	 * @param deleteType
	 *            MoveToDeletedItems, SoftDelete or HardDelete
	 * @return
	 */
	public String buildDeleteFolder(String folderId, String changeKey,
			String deleteType) {
		StringBuffer sb = new StringBuffer();

		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		
		// deleteType is copied into the attribute verbatim, so it must be one of the names in the
		// javadoc; the folder is always addressed by FolderId, never by a distinguished name, and
		// no impersonation Mailbox is added.
		sb.append("<DeleteFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" DeleteType=\""
						+ deleteType + "\" >");
		sb.append("<FolderIds>");
		// Unlike the GetItem builders, this writes the ChangeKey attribute without a null check,
		// so the caller supplies the folder's current change key.
		sb.append("<t:FolderId Id=\"" + folderId + "\" ChangeKey=\""
				+ changeKey + "\"/>");
		sb.append("</FolderIds></DeleteFolder>");

		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	/**
	 * DeleteItem request including the AffectedTaskOccurrences attribute.
	 * 
	 * @param itemId
	 * @param changeKey
	 * @param deleteType
	 * @param sendCancellations
	 * @param affectedOccurrences
	 * @return
	 */
	public String buildDeleteItemWithOccurrences(String itemId,
			String changeKey, String deleteType, String sendCancellations, String affectedOccurrences) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// All three attributes are copied verbatim. The DeleteItem element declares only the
		// messages namespace, so its t:ItemId relies on the envelope's declaration from
		// buildSoapHeader.
		sb.append("<DeleteItem DeleteType=\"" + deleteType 
				+ "\" " + "SendMeetingCancellations=\"" + sendCancellations
				+ "\" " + "AffectedTaskOccurrences=\"" + affectedOccurrences + "\" "
				+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemIds>");
		// Id and change key are both always written here.
		sb.append("<t:ItemId Id=\"" + itemId + "\" ChangeKey=\"" + changeKey
				+ "\"/>");
		sb.append("</ItemIds></DeleteItem>");

		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * DeleteItem request without the AffectedTaskOccurrences attribute;
	 * affectedOccurrences is not used.
	 * 
	 * @param itemId
	 * @param changeKey
	 * @param deleteType
	 *            MoveToDeletedItems - The item or task occurrence is moved to
	 *            the deleted items folder. HardDelete - The item or task
	 *            occurrence is permanently deleted. SoftDelete - The item or
	 *            task occurrence is moved to the dumpster, if dumpster is
	 *            enabled.
	 * @param sendCancellations
	 * @return
	 */
	public String buildDeleteItem(String itemId, String changeKey,
			String deleteType, String sendCancellations, String affectedOccurrences) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// Builds the same element as buildDeleteItemWithOccurrences, minus
		// AffectedTaskOccurrences. buildDeleteItemByServerType picks this form for non-Exchange
		// servers.
		sb.append("<DeleteItem DeleteType=\"" + deleteType 
				+ "\" " + "SendMeetingCancellations=\"" + sendCancellations + "\" " 
				+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemIds>");
		sb.append("<t:ItemId Id=\"" + itemId + "\" ChangeKey=\"" + changeKey
				+ "\"/>");
		sb.append("</ItemIds></DeleteItem>");

		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * 
	 * @param itemId
	 * @param changeKey
	 * @param deleteType
	 * @param sendCancellations
	 * @param affectedOccurrences
	 * @return
	 */
	public String buildDeleteItemByServerType(String itemId,
			String changeKey, String deleteType, String sendCancellations,
			String affectedOccurrences) {
		// Dispatches on the configured server type: Exchange gets the form with
		// AffectedTaskOccurrences, and any other type gets the form without it. The arguments are
		// passed through unchanged either way.
		if (EWSGeneralConfiguration.getServerType().equals(EWSGeneralConfiguration.SERVER_TYPE_EXCHANGE)) {
			return buildDeleteItemWithOccurrences(itemId, changeKey, deleteType, sendCancellations, affectedOccurrences);
		} else {
			AppLogger.getLogger().info("=============Server Type: Kerio: getPublicContacts");
			return this.buildDeleteItem(itemId, changeKey, deleteType,
					sendCancellations, affectedOccurrences);
		}
	}
	
	/**
	 * 
	 * @param items
	 * @param deleteType
	 * @param sendCancellations
	 * @param affectedOccurrences
	 * @return
	 */
	public String buildDeleteItems(EWSDTO[] items,
            String deleteType, String sendCancellations,
            String affectedOccurrences) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// One set of DeleteType, cancellation and occurrence attributes covers every item in the
		// batch, so items needing different settings need separate requests.
		sb.append("<DeleteItem DeleteType=\"" + deleteType 
				+ "\" " + "SendMeetingCancellations=\"" + sendCancellations
				+ "\" " + "AffectedTaskOccurrences=\"" + affectedOccurrences + "\" "
				+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemIds>");
		// Adds one ItemId per element in array order, each with its id and change key. An empty
		// array yields an empty ItemIds list, and a null array throws NullPointerException at
		// items.length.
		for (int i = 0; i < items.length; i++) {
			sb.append("<t:ItemId Id=\"" + items[i].getId() + "\" ChangeKey=\"" + items[i].getChangeKey()+ "\"/>");
		}

		sb.append("</ItemIds></DeleteItem>");

		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	/**
     * Start of an UpdateItem request, up to and including the opening ItemChange element.
     * 
     * @return
     */
    public String buildUpdateItemStart(String folderId, boolean folderIsId, String sendMeetingInvitationsOrCancellations) {
        StringBuffer sb = new StringBuffer();
        sb.append(buildSoapHeader());
        sb.append("<soap:Body>");
        
        // A null sendMeetingInvitationsOrCancellations falls back to SendToAllAndSaveCopy.
        // Calendar updates built from this prefix therefore notify attendees unless the caller
        // passes a value such as SendToNone.
        if (sendMeetingInvitationsOrCancellations != null) {
        	sb.append("<UpdateItem MessageDisposition=\"SaveOnly\" "
        			+ "ConflictResolution=\"AutoResolve\" "
        			+ "SendMeetingInvitationsOrCancellations=\"" + sendMeetingInvitationsOrCancellations + "\" "
        			+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
        } else {
        	sb.append("<UpdateItem MessageDisposition=\"SaveOnly\" "
        			+ "ConflictResolution=\"AutoResolve\" "
        			+ "SendMeetingInvitationsOrCancellations=\"SendToAllAndSaveCopy\" "
        			+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
        }
        
        // SavedItemFolderId appears only when an address is set, the mode is 2 and folderIsId is
        // false, and it carries the impersonated Mailbox. In every other case the request goes
        // straight to ItemChanges.
        if (impersonatedAddress != null) {
        	if (impersonationMode == 2) {
        		if (folderIsId == false) {
        			sb.append("<SavedItemFolderId>");
        			
        			if (folderIsId == false) {
        				sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");	
        			} else {
        				sb.append("<t:FolderId Id=\"" + folderId + "\">");
        			}
        			
        			sb.append("<t:Mailbox>");
        			sb.append("<t:EmailAddress>" + impersonatedAddress + "</t:EmailAddress>");
        			sb.append("</t:Mailbox>");
        			
        			if (folderIsId == false) {
        				sb.append("</t:DistinguishedFolderId>");
        			} else {
        				sb.append("</t:FolderId>");
        			}
        			sb.append("</SavedItemFolderId>");
        		}
        	}
        }
     
        // Returns with ItemChange open. The caller appends the ItemId and the Updates, then closes
        // t:ItemChange, ItemChanges, UpdateItem, soap:Body and soap:Envelope in that order.
        sb.append("<ItemChanges><t:ItemChange>");
        
        return sb.toString();
    }
    
	/**
	 * GetItem with AllProperties. Its request element declares only the messages namespace, so the
	 * t: elements resolve through the envelope's declaration. A null changeKey identifies the item
	 * by its id alone.
	 */
	public String buildGetItemAllProperties(String itemId, String changeKey) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape>");
		
		sb.append("</ItemShape>");
		sb.append("<ItemIds>");
		if (changeKey == null) {
			sb.append("<t:ItemId Id=\"" + itemId + "\"/>");
		} else {
			sb.append("<t:ItemId Id=\"" + itemId + "\"" +
					" ChangeKey=\"" + changeKey + "\"" +
					"/>");	
		}
		sb.append("</ItemIds></GetItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}	
	
	/**
	 * 
	 * @param dtos
	 * @return
	 */
	public String buildGetItems(EWSDTO[] dtos) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape>");
		
		sb.append("</ItemShape>");
		sb.append("<ItemIds>");
		String changeKey, id;
		
		// Each DTO adds one ItemId, with ChangeKey only when that DTO has one, so arrays mixing
		// both cases work. An empty array sends an empty ItemIds list.
		for (int i = 0; i < dtos.length; i++) {
			changeKey = dtos[i].getChangeKey();
			id = dtos[i].getId();
			if (changeKey == null) {
				sb.append("<t:ItemId Id=\"" + id + "\"/>");
			} else {
				sb.append("<t:ItemId Id=\"" + id + "\"" +
						" ChangeKey=\"" + changeKey + "\"" +
						"/>");	
			}
		}
		sb.append("</ItemIds></GetItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}	


	/**
	 * FindFolder one level below the public folder root with the Default folder shape. It takes no
	 * folder arguments and never adds the impersonation Mailbox element, so only mode 1
	 * impersonation affects it.
	 */
	public String buildFindPublicFolders() {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindFolder Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
		sb.append("<ParentFolderIds><t:DistinguishedFolderId Id=\"publicfoldersroot\"/></ParentFolderIds>");
		sb.append("</FindFolder></soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	/**
	 * 
	 * @param folderId
	 * @return
	 */
	public String buildFindItemsInFolder(String folderId) {
		// Exchange gets every property of every item in the folder; other server types get the
		// first page of ids and item classes.
		if (EWSGeneralConfiguration.getServerType().equals(EWSGeneralConfiguration.SERVER_TYPE_EXCHANGE)) {
			return buildFindAllItemsInFolder(folderId);
		} else {
			AppLogger.getLogger().info("=============Server Type: Kerio: getPublicContacts");
			return buildFindIdsInFolderPaged(folderId);
		}
	}
	
	/**
	 * 
	 * @param folderId
	 * @return
	 */
	public String buildFindAllItemsInFolder(String folderId) {
		// folderId is always written as a FolderId, so it must be an actual folder id rather than
		// a distinguished name. No restriction, sort, view or impersonation Mailbox element is
		// added.
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem Traversal=\"Shallow\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		sb.append("<ParentFolderIds><t:FolderId Id=\"" + folderId +"\"/></ParentFolderIds>");
		sb.append("</FindItem></soap:Body></soap:Envelope>");
		return sb.toString();	
	}
	
	/**
	 * Find item ids and classes in a folder, first page only.
	 * 
	 * @param folderId
	 * @return
	 */
	public String buildFindIdsInFolderPaged(String folderId) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem Traversal=\"Shallow\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		
		sb.append("<ItemShape>");
		// Same IdOnly-plus-ItemClass shape as buildFindItemsIdOnlyWithClass, so callers can sort
		// results by class before fetching them.
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("<t:AdditionalProperties>");
		sb.append("<t:FieldURI FieldURI=\"item:ItemClass\"/>");
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");

		
		// With pageSize 100 and curPage 1 the offset is (1 - 1) * 20 = 0, so the view asks for up
		// to 100 entries from the beginning of the folder.
		int pageSize = 100;
		int curPage = 1;
		String paging = "<IndexedPageItemView MaxEntriesReturned=\"" + pageSize + "\" Offset=\"" + (curPage - 1)*20 + "\" BasePoint=\"Beginning\"/>"; 
		sb.append(paging);
		
		sb.append("<ParentFolderIds><t:FolderId Id=\"" + folderId +"\"/></ParentFolderIds>");
		sb.append("</FindItem></soap:Body></soap:Envelope>");
		return sb.toString();		
	}

	/**
	 * FindFolder request below the given folder.
	 * 
	 * @param folderId
	 * @param folderIsId
	 * @param traversal
	 * @return
	 */
	public String buildFindFolders(String folderId, boolean folderIsId,
			String traversal) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// traversal is written into the attribute verbatim, for example Shallow for direct
		// children or Deep for the whole subtree.
		sb.append("<FindFolder Traversal=\"" + traversal + "\" "
				+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		// The AllProperties folder shape is requested. The parent folder follows the usual
		// DistinguishedFolderId/FolderId and mode 2 Mailbox rules.
		sb.append("<FolderShape><t:BaseShape>AllProperties</t:BaseShape></FolderShape>");

		sb.append("<ParentFolderIds>");
		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		sb.append("</FindFolder></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * GetAttachment request.
	 * 
	 * @param attachmentId
	 * @return
	 */
	public String buildGetAttachment(String attachmentId) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<AttachmentIds>");
		// One attachment per request; the id is written as given, with no change key.
		sb.append("<t:AttachmentId Id=\"" + attachmentId + "\"/>");
		sb.append("</AttachmentIds></GetAttachment></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * Converts an EwsId to the EwsLegacyId format.
	 * 
	 * @param id
	 * @param mailbox
	 * @return
	 */
	public String buildConvertIdToEws(String id, String mailbox) {
		// Fixed destination format. buildConvertId always treats the source as an EwsId.
		return buildConvertId(id, mailbox, "EwsLegacyId");
	}

	/**
	 * ConvertId request converting an EwsId to the given destination format.
	 * 
	 * @param id
	 * @param mailbox
	 * @param destinationFormat
	 * @return
	 */
	public String buildConvertId(String id, String mailbox,
			String destinationFormat) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb
				.append("<ConvertId xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" DestinationFormat=\""
						+ destinationFormat + "\">");
		sb.append("<SourceIds>");
		// The source format is fixed to EwsId and the Mailbox attribute is always written, so the
		// caller passes the primary address of the mailbox that owns the item.
		sb.append("<t:AlternateId Format=\"EwsId\" Id=\"" + id + "\" Mailbox=\""
				+ mailbox + "\"/>");
		sb.append("</SourceIds></ConvertId></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * mark the email a read/not read
	 * 
	 * @param itemId
	 * @param isRead
	 * @return
	 */
	public String buildMarkReadState(String itemId, String changeKey, boolean isRead) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());

		sb.append("<soap:Body>");
		// SaveOnly means the read-state change is stored without sending anything.
		sb
				.append("<UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

		sb.append("<ItemChanges>");
		sb.append("<t:ItemChange>");

		// The ChangeKey is written without a null check, so the caller passes the item's current
		// key.
		sb
				.append("<t:ItemId Id=\"" + itemId + "\"" + " ChangeKey=\""
						+ changeKey + "\"" + "/>");

		sb.append("<t:Updates>");
		// The update path names message:IsRead, and the value is wrapped in t:Message to match the
		// field's item type. isRead maps to the literal true or false.
		sb.append("<t:SetItemField><t:FieldURI FieldURI=\"message:IsRead\"/>");

		sb.append("<t:Message>");
		sb.append("<t:IsRead>");
		if (isRead) {
			sb.append("true");
		} else {
			sb.append("false");
		}
		sb.append("</t:IsRead>");
		sb.append("</t:Message>"); 
		
		
		sb.append("</t:SetItemField>");
		sb.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}

	/**
	 * GetUserAvailabilityRequest for one attendee, with the local time zone
	 * and a detailed merged free/busy view.
	 */
	public String buildGetUserAvailability(String startTime, String endTime,
			int intervalMinutes, ExchangeEventAttendeeDTO attendee) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		// A new TimeZoneEWS is created on each call, and the XML it returns becomes the body of
		// the TimeZone element below.
		TimeZoneEWS timeZoneEWS = new TimeZoneEWS();

		sb.append("<soap:Body>");
		sb
				.append("<GetUserAvailabilityRequest xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");

		// append time zone information
		sb
				.append("<t:TimeZone xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append(timeZoneEWS.getTimeZoneXml());
		sb.append("</t:TimeZone>");

		sb.append("<MailboxDataArray>");
		sb.append("<t:MailboxData>");

		// A single MailboxData entry is built from the attendee's address, always as a required
		// attendee and with conflicts included.
		sb.append("<t:Email><t:Address>" + attendee.getEmailAddr()
				+ "</t:Address></t:Email>");
		sb.append("<t:AttendeeType>Required</t:AttendeeType>");
		sb.append("<t:ExcludeConflicts>false</t:ExcludeConflicts>");

		sb.append("</t:MailboxData>");
		sb.append("</MailboxDataArray>");

		sb.append("<t:FreeBusyViewOptions>");
		sb.append("<t:TimeWindow>");

		sb.append("<t:StartTime>" + startTime + "</t:StartTime>");
		sb.append("<t:EndTime>" + endTime + "</t:EndTime>");

		sb.append("</t:TimeWindow>");
		// intervalMinutes sets the width of each merged slot. For example, a two-hour window with
		// 30 is split into four 30-minute intervals.
		sb.append("<t:MergedFreeBusyIntervalInMinutes>" + intervalMinutes
				+ "</t:MergedFreeBusyIntervalInMinutes>");

		sb.append("<t:RequestedView>DetailedMerged</t:RequestedView>");
		sb.append("</t:FreeBusyViewOptions>");

		sb
				.append("</GetUserAvailabilityRequest></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * 
	 * @return
	 */
	public String getImpersonatedAddress() {
		return impersonatedAddress;
	}

	/**
	 * 
	 * @param impersonatedAddress
	 */
	public void setImpersonatedAddress(String impersonatedAddress) {
		// Null turns impersonation off entirely. A non-null address is used by later builder calls
		// according to impersonationMode.
		this.impersonatedAddress = impersonatedAddress;
	}

	/**
	 * 
	 * @param impersonationMode
	 */
	public void setImpersonationMode(int impersonationMode) {
		// Only 1 (header) and 2 (Mailbox in distinguished folder ids) are recognised. Any other
		// value leaves requests without impersonation even when an address is set.
		this.impersonationMode = impersonationMode;
	}

	/**
	 * CreateItem request for an email message.
	 * 
	 * MessageDisposition defaults to "SendAndSaveCopy", which saves the
	 * sent email in the given folder.
	 * 
	 * @param emailDTO
	 *            -- contains the info to create the ews email
	 * 
	 * @return
	 */
	public String buildCreateEmailItem(EWSEmailDTO emailDTO, String folderId, String messageDisposition, boolean folderIsId) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		// A null messageDisposition sends the message and saves a copy. A value such as SaveOnly
		// stores it in the folder without sending.
		if (messageDisposition == null) {
			sb.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" " 
					+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		} else {
			sb.append("<CreateItem MessageDisposition=\"" + messageDisposition + "\" "
					+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");	
		}
		
		// SavedItemFolderId follows the shared folder rules, including the mode 2 Mailbox for
		// distinguished folders.
		sb.append("<SavedItemFolderId>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</SavedItemFolderId>");

		// Element order inside t:Message follows the item schema sequence: ItemClass, Subject,
		// Body, Categories, Importance, the recipient lists, From and then IsRead. Moving an
		// append can make the server reject the request.
		sb.append("<Items><t:Message><t:ItemClass>IPM.Note</t:ItemClass>"); 
		sb.append("<t:Subject>" + escapeXml(emailDTO.getSubject()) + "</t:Subject>");
		// isHtmlBody picks the BodyType. The text is escaped in both cases because unescaped HTML
		// tags would be parsed as XML child elements of Body; escaped, they arrive as the
		// element's text.
		if (emailDTO.isHtmlBody() == false) {
			sb.append("<t:Body BodyType=\"Text\">" + escapeXml(emailDTO.getBody()) + "</t:Body>");	
		} else {
			sb.append("<t:Body BodyType=\"HTML\">" + escapeXml(emailDTO.getBody()) + "</t:Body>");
		}
		// getCategoriesStr is appended verbatim, so it has to hold finished XML that fits between
		// Body and Importance.
		if (emailDTO.getCategoriesStr() != null) {
			sb.append(emailDTO.getCategoriesStr());
		}
		if(emailDTO.getImportance() != null)
			sb.append("<t:Importance>" + emailDTO.getImportance() + "</t:Importance>");

		// A null recipient array omits the whole element, and null entries inside an array are
		// skipped. An empty or all-null array still emits an empty ToRecipients element. Cc and
		// Bcc follow the same rules.
		if (emailDTO.getTo() != null) {
			sb.append("<t:ToRecipients>");
			for (int i = 0; i < emailDTO.getTo().length; i++) {
				if (emailDTO.getTo()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getTo()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:ToRecipients>");
		} 
		
		if (emailDTO.getCc() != null) {
			sb.append("<t:CcRecipients>");
			for (int i = 0; i < emailDTO.getCc().length; i++) {
				if (emailDTO.getCc()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getCc()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:CcRecipients>");
		} 
		
		if (emailDTO.getBcc() != null) {
			sb.append("<t:BccRecipients>");
			for (int i = 0; i < emailDTO.getBcc().length; i++) {
				if (emailDTO.getBcc()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getBcc()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:BccRecipients>");
		} 
		
		// From is written only when the DTO has one.
		if(emailDTO.getFrom() != null){
			sb.append("<t:From>");
			if (emailDTO.getFrom() != null) {
				sb.append("<t:Mailbox><t:EmailAddress>");
				sb.append(escapeXml(emailDTO.getFrom().getEmailAddress()));
				sb.append("</t:EmailAddress></t:Mailbox>");
			}
			sb.append("</t:From>");	
		}
		
		
		// Created messages are always marked unread, whatever the DTO holds.
		sb.append("<t:IsRead>false</t:IsRead>");     
		sb.append("</t:Message></Items></CreateItem></soap:Body></soap:Envelope>");
		
		return sb.toString();
	}
	
	
	/**
	 * CreateAttachment request adding file attachments to an existing item;
	 * the content is sent base64 encoded.
	 */
	public String buildCreateAttachments(String itemId, String changeKey, AttachmentDTO[] attachments){
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
       
		sb.append("<CreateAttachment xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"" 
       		+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
    	// ParentItemId names the item the attachments join. Its ChangeKey is written without a
    	// null check, so the caller passes the parent's current key.
    	sb.append("<ParentItemId Id=\"" + itemId + "\" ChangeKey=\""+ changeKey + "\"/>");
    	sb.append("<Attachments>");
       	// One FileAttachment per array element, in array order. The name is written as given, and
       	// a null array throws NullPointerException at attachments.length.
       	for (int i = 0; i < attachments.length; i++) {
			sb.append("<t:FileAttachment>");
				sb.append("<t:Name>" + attachments[i].getName() + "</t:Name>");
   	         	// A content id lets an HTML body refer to the attachment by cid. IsInline is added
   	         	// only when the configured version is EXCHANGE_VERSION_2010,
   	         	// EXCHANGE_VERSION_2010SP1 or EXCHANGE_VERSION_2010SP2; other versions get
   	         	// ContentId alone.
   	         	if (attachments[i].getCid() != null) {
   	         		sb.append("<t:ContentId>" + attachments[i].getCid() + "</t:ContentId>");
   	         		if (EWSGeneralConfiguration.getExchangeVersion() == EWSGeneralConfiguration.EXCHANGE_VERSION_2010
		 				|| EWSGeneralConfiguration.getExchangeVersion() == EWSGeneralConfiguration.EXCHANGE_VERSION_2010SP1
		 			    || EWSGeneralConfiguration.getExchangeVersion() == EWSGeneralConfiguration.EXCHANGE_VERSION_2010SP2) {
   	         			sb.append("<t:IsInline>true</t:IsInline>");		
   	         		}
   	         	}

   	           	// The whole file is sent base64 encoded inside Content, so the request grows by
   	           	// about four thirds of the file size; for example, a 300 KB file adds roughly 400
   	           	// KB of text.
   	           	sb.append("<t:Content>" + new String(Base64Encoder.encode(attachments[i].getByteData())) + "</t:Content>");
   	        sb.append("</t:FileAttachment>");
        }
  		sb.append("</Attachments>");
  		sb.append("</CreateAttachment></soap:Body></soap:Envelope>");
  		
  		return sb.toString();
	}
	
	/**
	 * 
	 * @param itemId
	 *            -- item id at index 0, change key at index 1
	 * @param folderId
	 *            -- can be null, in such case the item is not saved
	 * @param folderIsId
	 * @return
	 */
	public String buildSendItem(String[] itemId, String folderId, boolean folderIsId) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		// The SaveItemToFolder attribute and the presence of SavedItemFolderId below are both
		// decided by the same null test, so they always agree.
		if (folderId == null) {
			sb.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " 
					+ "SaveItemToFolder=\"false\">");
		} else {
			sb.append("<SendItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " 
					+ "SaveItemToFolder=\"true\">");	
		}
		
		sb.append("<ItemIds>");
		// Index 0 is the id and index 1 the change key. The array needs at least two elements, or
		// this line throws ArrayIndexOutOfBoundsException.
		sb.append("<t:ItemId Id=\"" + itemId[0] + "\" ChangeKey=\"" + itemId[1] + "\" />");
		sb.append("</ItemIds>");
		
		if (folderId != null) {
			sb.append("<SavedItemFolderId>");

			// The folder elements here are self-closing and never carry the impersonation Mailbox,
			// unlike the CreateItem builders.
			if (folderIsId == false) {
				sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\"/>");
			} else {		
				sb.append("<t:FolderId Id=\"" + folderId + "\"/>");
			}
			sb.append("</SavedItemFolderId>");
		}
		
		sb.append("</SendItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	
	/**
	 * CreateItem for a contact, with no MessageDisposition attribute, saved in the given folder.
	 * Only non-null DTO fields become elements, with two exceptions: a missing FileAs falls back
	 * to a LastSpaceFirst mapping, and each physical address entry always writes all five of its
	 * subfields.
	 */
	public String buildCreateContact(EWSContactDTO contactDto,
			String folderId, boolean folderIsId) {
			StringBuffer sb = new StringBuffer();
	        sb.append(buildSoapHeader());
	        sb.append("<soap:Body>");
	 
	        sb.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	        sb.append("<SavedItemFolderId>");
	        if (folderIsId == false) {
				sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
			} else {
				sb.append("<t:FolderId Id=\"" + folderId + "\">");
			}
			if (impersonatedAddress != null) {
				if (impersonationMode == 2) {
					if (folderIsId == false) {
						sb.append("<t:Mailbox>");
						sb.append("<t:EmailAddress>" + impersonatedAddress + "</t:EmailAddress>");
						sb.append("</t:Mailbox>");
					}
				}
			}
			if (folderIsId == false) {
				sb.append("</t:DistinguishedFolderId>");
			} else {
				sb.append("</t:FolderId>");
			}
			
	        sb.append("</SavedItemFolderId>");

	        sb.append("<Items>");
	        
	        sb.append("<t:Contact>");

	        // A null body omits the element. Any body type other than 0 is sent as HTML; for
	        // example, 1 and 2 both give BodyType HTML.
	        if (contactDto.getBody() != null) {
	        	// body type 0 is plain text
	        	if (contactDto.getBodyType() == 0) {
	        		sb.append("<t:Body BodyType=\"Text\">" + escapeXml(contactDto.getBody()) + "</t:Body>");	
	        	} else {
	        		sb.append("<t:Body BodyType=\"HTML\">" + escapeXml(contactDto.getBody()) + "</t:Body>");
	        	}
	        }

	        if (contactDto.getCategoriesStr() != null) {
				sb.append(contactDto.getCategoriesStr());
			}
	        
	        // When no explicit FileAs is given, the FileAsMapping element asks the server to
	        // derive FileAs from the name parts using LastSpaceFirst.
	        if (contactDto.getFileAs() != null) {
	        	sb.append("<t:FileAs>" + escapeXml(contactDto.getFileAs()) + "</t:FileAs>");
	        } else {
	        	sb.append("<t:FileAsMapping>LastSpaceFirst</t:FileAsMapping>");
	        }

	        if (contactDto.getFirstName() != null) {
	        	sb.append("<t:GivenName>" + escapeXml(contactDto.getFirstName()) + "</t:GivenName>");
	        }
	     
	        if (contactDto.getInitials() != null) {
	        	sb.append("<t:Initials>" + escapeXml(contactDto.getInitials()) + "</t:Initials>");
	        }
	        
	        if (contactDto.getMiddleName() != null) {
	        	sb.append("<t:MiddleName>" + escapeXml(contactDto.getMiddleName()) + "</t:MiddleName>");
	        }

	        if (contactDto.getNickName() != null) {
	        	sb.append("<t:Nickname>" + escapeXml(contactDto.getNickName()) + "</t:Nickname>");
	        }
	        
	        if (contactDto.getCompanyName() != null) {
	        	sb.append("<t:CompanyName>" + escapeXml(contactDto.getCompanyName()) + "</t:CompanyName>");
	        }
	        
	        // The EmailAddresses container is emitted only when at least one of the three
	        // addresses is set. Each entry keeps its own key, so a contact with only EmailAddress2
	        // gets a single EmailAddress2 entry.
	        if ((contactDto.getEmailAddress1() != null) 
	        		|| (contactDto.getEmailAddress2() != null)
	        		|| (contactDto.getEmailAddress3() != null)){
	        	sb.append("<t:EmailAddresses>");
	        	if (contactDto.getEmailAddress1() != null) {
	        		sb.append("<t:Entry Key=\"EmailAddress1\">" + escapeXml(contactDto.getEmailAddress1()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getEmailAddress2() != null) {
	        		sb.append("<t:Entry Key=\"EmailAddress2\">" + escapeXml(contactDto.getEmailAddress2()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getEmailAddress3() != null) {
	        		sb.append("<t:Entry Key=\"EmailAddress3\">" + escapeXml(contactDto.getEmailAddress3()) + "</t:Entry>");	
	        	}
	        	sb.append("</t:EmailAddresses>");
	        }
	        
	        // Each non-null address writes all five subfields, each passed through escapeXml. The
	        // Business, Home and Other keys select the slot.
	        if (contactDto.getBusinessAddress() != null 
	        		|| contactDto.getHomeAddress() != null
	        		|| contactDto.getOtherAddress() != null) {
	        	
	        	sb.append("<t:PhysicalAddresses>");
	        	
	        	if (contactDto.getBusinessAddress() != null) {
	        		ExchangeAddressDTO addrDto = contactDto.getBusinessAddress();
	        		sb.append("<t:Entry Key=\"Business\">");
	        		sb.append("<t:Street>" + escapeXml(addrDto.getStreet()) + "</t:Street>");
	        		sb.append("<t:City>" + escapeXml(addrDto.getCity()) + "</t:City>");
	        		sb.append("<t:State>" + escapeXml(addrDto.getProvinceOrState()) + "</t:State>");
	        		sb.append("<t:CountryOrRegion>" + escapeXml(addrDto.getCountryOrRegion()) + "</t:CountryOrRegion>");
	        		sb.append("<t:PostalCode>" + escapeXml(addrDto.getPostcode()) + "</t:PostalCode>");
	        		sb.append("</t:Entry>");
	        	}
	        	
        		if (contactDto.getHomeAddress() != null) {
        			ExchangeAddressDTO addrDto = contactDto.getHomeAddress();
        			sb.append("<t:Entry Key=\"Home\">");
        			sb.append("<t:Street>" + escapeXml(addrDto.getStreet()) + "</t:Street>");
        			sb.append("<t:City>" + escapeXml(addrDto.getCity()) + "</t:City>");
        			sb.append("<t:State>" + escapeXml(addrDto.getProvinceOrState()) + "</t:State>");
        			sb.append("<t:CountryOrRegion>" + escapeXml(addrDto.getCountryOrRegion()) + "</t:CountryOrRegion>");
        			sb.append("<t:PostalCode>" + escapeXml(addrDto.getPostcode()) + "</t:PostalCode>");
        			sb.append("</t:Entry>");
        		}
        		
        		if (contactDto.getOtherAddress() != null) {
        			ExchangeAddressDTO addrDto = contactDto.getOtherAddress();
        			sb.append("<t:Entry Key=\"Other\">");
        			sb.append("<t:Street>" + escapeXml(addrDto.getStreet()) + "</t:Street>");
        			sb.append("<t:City>" + escapeXml(addrDto.getCity()) + "</t:City>");
        			sb.append("<t:State>" + escapeXml(addrDto.getProvinceOrState()) + "</t:State>");
        			sb.append("<t:CountryOrRegion>" + escapeXml(addrDto.getCountryOrRegion()) + "</t:CountryOrRegion>");
        			sb.append("<t:PostalCode>" + escapeXml(addrDto.getPostcode()) + "</t:PostalCode>");
        			sb.append("</t:Entry>");
        		}
	        	
        		sb.append("</t:PhysicalAddresses>");
	        }
	        
	        // The container is emitted when any one of the seven numbers is set. Entries are
	        // keyed, so their order inside PhoneNumbers does not decide which slot they fill.
	        if (contactDto.getBusinessPhone() != null 
	        		|| contactDto.getHomePhone() != null 
	        		|| contactDto.getBusinessFax() != null
	        		|| contactDto.getHomeFax() != null
	        		|| contactDto.getHomePhone2() != null
	        		|| contactDto.getBusinessPhone2() != null
	        		|| contactDto.getMobilePhone() != null){
	        	sb.append("<t:PhoneNumbers>");
	        	if (contactDto.getBusinessPhone2() != null) {
	        		sb.append("<t:Entry Key=\"BusinessPhone2\">" + escapeXml(contactDto.getBusinessPhone2()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getHomePhone2() != null) {
	        		sb.append("<t:Entry Key=\"HomePhone2\">" + escapeXml(contactDto.getHomePhone2()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getHomeFax() != null) {
	        		sb.append("<t:Entry Key=\"HomeFax\">" + escapeXml(contactDto.getHomeFax()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getBusinessFax() != null) {
	        		sb.append("<t:Entry Key=\"BusinessFax\">" + escapeXml(contactDto.getBusinessFax()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getBusinessPhone() != null) {
	        		sb.append("<t:Entry Key=\"BusinessPhone\">" + escapeXml(contactDto.getBusinessPhone()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getHomePhone() != null) {
	        		sb.append("<t:Entry Key=\"HomePhone\">" + escapeXml(contactDto.getHomePhone()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getMobilePhone() != null) {
	        		sb.append("<t:Entry Key=\"MobilePhone\">" + escapeXml(contactDto.getMobilePhone()) + "</t:Entry>");	
	        	}
	        	sb.append("</t:PhoneNumbers>");
	        }
	        
	        if (contactDto.getAssistantName() != null) {
	        	sb.append("<t:AssistantName>" + escapeXml(contactDto.getAssistantName()) + "</t:AssistantName>");
	        }
	        
	        // The birthday string is written as given, without escapeXml, so the caller supplies
	        // it already in the server's date-time text form.
	        if (contactDto.getBirthday() != null) {
	        	sb.append("<t:Birthday>" + contactDto.getBirthday() + "</t:Birthday>");
	        }
	        
	        if (contactDto.getBusinessHomePage() != null) {
	        	sb.append("<t:BusinessHomePage>" + escapeXml(contactDto.getBusinessHomePage()) + "</t:BusinessHomePage>");
	        }
	        
	        if (contactDto.getDepartment() != null) {
	        	sb.append("<t:Department>" + escapeXml(contactDto.getDepartment()) + "</t:Department>");
	        }
	        
	        // IM addresses follow the same pattern as the email addresses: the container appears
	        // only if a slot is set, and each entry carries its own key.
	        if ((contactDto.getImAddress1() != null) 
	            		|| (contactDto.getImAddress2() != null)
	            		|| (contactDto.getImAddress3() != null)){
	        	sb.append("<t:ImAddresses>");
	        	if (contactDto.getImAddress1() != null) {
	        		sb.append("<t:Entry Key=\"ImAddress1\">" + escapeXml(contactDto.getImAddress1()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getImAddress2() != null) {
	        		sb.append("<t:Entry Key=\"ImAddress2\">" + escapeXml(contactDto.getImAddress2()) + "</t:Entry>");	
	        	}
	        	
	        	if (contactDto.getImAddress3() != null) {
	        		sb.append("<t:Entry Key=\"ImAddress3\">" + escapeXml(contactDto.getImAddress3()) + "</t:Entry>");	
	        	}
	        	sb.append("</t:ImAddresses>");
	        }
	        
	        if (contactDto.getJobTitle() != null) {
	        	sb.append("<t:JobTitle>" + escapeXml(contactDto.getJobTitle()) + "</t:JobTitle>");
	        }
	        
	        if (contactDto.getManager() != null) {
	        	sb.append("<t:Manager>" + escapeXml(contactDto.getManager()) + "</t:Manager>");
	        }
	        
	        // postal address index: 0 none, 1 home, 2 business, 3 other, -1 not set
	        if (contactDto.getPostalAddressIndex() != -1) {
	        	// -1 leaves the element out, and values outside -1..3 match none of the four tests
	        	// and write nothing. For example, 2 writes Business.
	        	if (contactDto.getPostalAddressIndex() == 0) {
	        		sb.append("<t:PostalAddressIndex>None</t:PostalAddressIndex>");		
	        	}
	        	if (contactDto.getPostalAddressIndex() == 1) {
	        		sb.append("<t:PostalAddressIndex>Home</t:PostalAddressIndex>");		
	        	}
	        	if (contactDto.getPostalAddressIndex() == 2) {
	        		sb.append("<t:PostalAddressIndex>Business</t:PostalAddressIndex>");		
	        	}
	        	if (contactDto.getPostalAddressIndex() == 3) {
	        		sb.append("<t:PostalAddressIndex>Other</t:PostalAddressIndex>");		
	        	}
	        }
	        // Surname is appended after PostalAddressIndex, the position the contact schema
	        // sequence gives it; moving it earlier would break that order.
	        if (contactDto.getSurname() != null) {
	        	sb.append("<t:Surname>" + escapeXml(contactDto.getSurname()) + "</t:Surname>");
	        }
	    	sb.append("</t:Contact></Items></CreateItem></soap:Body></soap:Envelope>");
	 
			return sb.toString();
	}
	

	/**
	 * Exchange gets the AllProperties shape; other server types get the Default shape with IM and
	 * physical addresses requested explicitly.
	 */
	public String buildGetFullContact(String id) {
		if (EWSGeneralConfiguration.getServerType().equals(EWSGeneralConfiguration.SERVER_TYPE_EXCHANGE)) {
			return buildGetFullContactExchange(id);
		} else {
			AppLogger.getLogger().info("=============Server Type: Kerio: getFullContact");
			return buildGetFullContactKerio(id);
		}
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public String buildGetFullContactExchange(String id) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    
		sb.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape>");

	    sb.append("</ItemShape>");
	    sb.append("<ItemIds>");
	    // The item is identified by its id alone, without a change key.
	    sb.append("<t:ItemId Id=\"" + id + "\" />");
	    sb.append(" </ItemIds></GetItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public String buildGetFullContactKerio(String id) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    
		// The Default shape is extended with contacts:ImAddresses and contacts:PhysicalAddresses,
		// so those two dictionaries are requested on top of whatever Default returns.
		sb.append("<ItemShape><t:BaseShape>Default</t:BaseShape>");
	    
	    sb.append("<t:AdditionalProperties>"); 
	    sb.append("<t:FieldURI FieldURI=\"contacts:ImAddresses\"/>"); 
	    sb.append("<t:FieldURI FieldURI=\"contacts:PhysicalAddresses\"/>"); 
	    sb.append("</t:AdditionalProperties>");

	    sb.append("</ItemShape>");
	    sb.append("<ItemIds>");
	    sb.append("<t:ItemId Id=\"" + id + "\" />");
	    sb.append(" </ItemIds></GetItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	
	/**
	 * 
	 * @param itemId
	 * @param propertyId
	 * @return
	 */
	public String buildGetExtendedPropertyItem(String itemId, String propertyId) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    
		sb.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape>");
		
		sb.append("<t:AdditionalProperties>");
		// propertyId is the numeric id of a String property in the Address property set, written
		// as given. The response holds the item id plus that one property.
		sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"" 
				+ propertyId + "\" PropertyType=\"String\"/>");
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");
	    sb.append("<ItemIds>");
	    sb.append("<t:ItemId Id=\"" + itemId + "\" />");
	    sb.append(" </ItemIds></GetItem></soap:Body></soap:Envelope>");
		
	    return sb.toString();
	}
	
	/**
	 * 
	 * @param taskDto
	 * @param folderId
	 * @param folderIsId
	 * @return
	 */
	public String buildCreateTask(EWSTaskDTO taskDto, String folderId,  boolean folderIsId) {
		
		// Tasks are always saved without sending anything.
		String messageDisposition = "SaveOnly";
		String dueDate = null;
		String startDate = null;
		String reminderDueBy = null;
		
		// Each date is converted by DateUtils.convertDate with a null second argument and then
		// formatted by ExchangeEWSUtils. A null DTO date leaves its string null, and its element
		// is left out.
		if (taskDto.getDueDate() != null) {
			dueDate = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getDueDate(), null));
		}

		if (taskDto.getStartDate() != null) {
			startDate = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getStartDate(), null));
		}
		
		if (taskDto.getReminderDueBy() != null) {
			reminderDueBy = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getReminderDueBy(), null));
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" MessageDisposition=\"" + messageDisposition + "\">");
        sb.append("<SavedItemFolderId>");
        if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}
		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress + "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}
		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}
		
        sb.append("</SavedItemFolderId>");
     
        sb.append("<Items><t:Task>");
        // The subject is written as given, and the task element is always emitted even when the
        // DTO carries no other fields.
        sb.append("<t:Subject>" + taskDto.getSubject() + "</t:Subject>");
        	
        if (taskDto.getBody() != null) {
        	sb.append("<t:Body BodyType=\"Text\">" + taskDto.getBody() + "</t:Body>");
        } 
        
        if (taskDto.getImportance() != null) {
        	sb.append("<t:Importance>" + taskDto.getImportance() + "</t:Importance>");
        } 
        
        // A reminder date also sets ReminderIsSet to true, so the reminder is active. Without a
        // reminder date, neither element is sent.
        if (reminderDueBy != null) {
        	sb.append("<t:ReminderDueBy>" + reminderDueBy + "</t:ReminderDueBy>");
        	sb.append("<t:ReminderIsSet>true</t:ReminderIsSet>");
        }
        
        // DueDate, PercentComplete, StartDate and Status are appended in the order the task schema
        // expects after the item fields Body, Importance and the reminder.
        if (dueDate != null) { 
        	sb.append("<t:DueDate>" + dueDate + "</t:DueDate>");
        }
        

    	if (taskDto.getPercentComplete() != null) {
    		sb.append("<t:PercentComplete>" + taskDto.getPercentComplete() + "</t:PercentComplete>");
    	}
        
        if(startDate != null) { 
        	sb.append("<t:StartDate>" + startDate + "</t:StartDate>");
        } 
     
        // A null status defaults to NotStarted; any other string is written as given.
        if (taskDto.getStatus() == null) {
	        //    Status	NotStarted	The item has not been started.
	        //		InProgress	The item is in progress.
	        //		Completed	The item is completed.
	        //		WaitingOnOthers	The user is waiting on someone else to send them an item.
	        //		Deferred	The item has been postponed until some future time.
	        sb.append("<t:Status>NotStarted</t:Status>");
        } else {
        	sb.append("<t:Status>" + taskDto.getStatus() + "</t:Status>");
        }
	    sb.append("</t:Task></Items></CreateItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	
	/**
	 * FindItem request for calendar items between start and end,
	 * optionally restricted to subjects containing the given text.
	 * 
	 * @param start
	 * @param end
	 * @param folderId
	 * @param folderIsId
	 * @param subject
	 * @return
	 */
	public String buildFindCalendarItemsBySubject(String start, String end, 
			 String folderId, boolean folderIsId, String subject) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" Traversal=\"Shallow\">");
		
		sb.append("<ItemShape>");
		// IdOnly plus the subject and CalendarItemType is all this search returns for each item.
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("<t:AdditionalProperties>");
		sb.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		sb.append("<t:FieldURI FieldURI=\"calendar:CalendarItemType\"/>");
		
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");
		
		// Start must be strictly after start and End strictly before end, so only items lying
		// wholly inside the window match; an item starting exactly at start fails IsGreaterThan. A
		// non-null subject adds a third condition, a case-insensitive substring match.
		sb.append("<Restriction>");
		sb.append("<t:And>"); 
		sb.append("<t:IsGreaterThan>"); 
		sb.append("<t:FieldURI FieldURI=\"calendar:Start\"/>");
		sb.append("<t:FieldURIOrConstant>");
		// start and end go into the Constant values as given, so they must already be in the
		// server's date-time text form.
		sb.append("<t:Constant Value=\"" + start + "\"/>");
		sb.append("</t:FieldURIOrConstant>"); 
		sb.append("</t:IsGreaterThan>"); 

		sb.append("<t:IsLessThan>");
		sb.append("<t:FieldURI FieldURI=\"calendar:End\"/>");
		sb.append("<t:FieldURIOrConstant>");
		sb.append("<t:Constant Value=\"" + end + "\"/>");
		sb.append("</t:FieldURIOrConstant>"); 
		sb.append("</t:IsLessThan>"); 

		if (subject != null) {
			sb.append("<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCaseAndNonSpacingCharacters\">");
			sb.append("<t:FieldURI FieldURI=\"item:Subject\"/>"); 
			// Only the subject constant is escaped; it is free text inside a double-quoted Value
			// attribute, where a quote or ampersand would otherwise end or corrupt the attribute.
			sb.append("<t:Constant Value=\"" + escapeXml(subject) + "\"/>");
			sb.append("</t:Contains>"); 
		}
		sb.append("</t:And>"); 
		sb.append("</Restriction>");
		 
		sb.append("<ParentFolderIds>");
		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		 
		
		sb.append("</FindItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}	
	
	
	
	/**
	 * 
	 * @param start
	 * @param end
	 * @param folderId
	 * @param folderIsId
	 * @param subject
	 * @param props
	 * @return
	 */
	public String buildFindCalendarItemsWithProps(String start, String end, 
			 String folderId, boolean folderIsId, String subject, EWSUDProp[] props) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" Traversal=\"Shallow\">");
		
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
		// Uses the same restriction as buildFindCalendarItemsBySubject but with AllProperties. A
		// non-null props array adds each PublicStrings property by name and type; a null array
		// sends the base shape alone.
		if (props != null) {
			sb.append("<t:AdditionalProperties>");
			for (int i = 0; i < props.length; i++) {
				sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=" 
						+ "\"PublicStrings\" PropertyName=\"" + props[i].getName()
						+ "\" " + "PropertyType=\"" + props[i].getType() + "\"/>");
			}
			sb.append("</t:AdditionalProperties>");
		}
		
		sb.append("</ItemShape>");
		
		sb.append("<Restriction>");
		sb.append("<t:And>"); 
		sb.append("<t:IsGreaterThan>"); 
		sb.append("<t:FieldURI FieldURI=\"calendar:Start\"/>");
		sb.append("<t:FieldURIOrConstant>");
		sb.append("<t:Constant Value=\"" + start + "\"/>");
		sb.append("</t:FieldURIOrConstant>"); 
		sb.append("</t:IsGreaterThan>"); 

		sb.append("<t:IsLessThan>");
		sb.append("<t:FieldURI FieldURI=\"calendar:End\"/>");
		sb.append("<t:FieldURIOrConstant>");
		sb.append("<t:Constant Value=\"" + end + "\"/>");
		sb.append("</t:FieldURIOrConstant>"); 
		sb.append("</t:IsLessThan>"); 

		if (subject != null) {
			sb.append("<t:Contains ContainmentMode=\"Substring\" ContainmentComparison=\"IgnoreCaseAndNonSpacingCharacters\">");
			sb.append("<t:FieldURI FieldURI=\"item:Subject\"/>"); 
			sb.append("<t:Constant Value=\"" + escapeXml(subject) + "\"/>");
			sb.append("</t:Contains>"); 
		}
		sb.append("</t:And>"); 
		sb.append("</Restriction>");
		 
		sb.append("<ParentFolderIds>");
		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		 
		sb.append("</FindItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}		
	
	
	/**
	 * FindItem request with a CalendarView; maxEntries == -1 means no limit.
	 * 
	 * @param start
	 * @param end
	 * @param folderId
	 * @param folderIsId
	 * @param maxEntries
	 * @return
	 */
	public String buildFindCalendarItemsWithCount(String start, String end, 
			 String folderId, boolean folderIsId, int maxEntries) {

		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" Traversal=\"Shallow\">");
		
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("<t:AdditionalProperties>");
		sb.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		sb.append("<t:FieldURI FieldURI=\"calendar:CalendarItemType\"/>");
		
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");
		
		String calendarView = null;
		// A CalendarView expands recurring series into their occurrences inside the window. -1
		// drops MaxEntriesReturned entirely instead of writing a cap, unlike
		// buildCalendarViewSearch, which writes 10000; for example, 25 gives
		// MaxEntriesReturned="25".
		if (maxEntries == -1) {
			calendarView = "<CalendarView"  
					+ " StartDate=\"" + start+ "\" EndDate=\"" + end
					+ "\"/>";
		} else {
			calendarView = "<CalendarView MaxEntriesReturned=\"" + maxEntries
					+ "\" StartDate=\"" + start+ "\" EndDate=\"" + end
					+ "\"/>";
		}
		
		if (calendarView != null)
			sb.append(calendarView);
		
		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}
		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}
		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		sb.append("</FindItem></soap:Body></soap:Envelope>");
		
		return sb.toString();
	}
	
	
	
	/**
	 * UpdateItem request for a contact. Null fields are left unchanged,
	 * fields equal to the empty string are deleted.
	 * 
	 * @param folderId
	 * @param folderIsId
	 * @param contactDto
	 * @return
	 */
	public String buildUpdateContact(String folderId, boolean folderIsId,  
			EWSContactDTO contactDto) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// AlwaysOverwrite applies the changes even when the stored item changed after the change
		// key sent below was read.
		sb.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ConflictResolution=\"AlwaysOverwrite\">"); 

		// With mode 2 and a distinguished folder, SavedItemFolderId carrying the impersonated
		// Mailbox is added before ItemChanges; every other case goes straight to ItemChanges.
		if (impersonatedAddress != null) {
        	if (impersonationMode == 2) {
        		if (folderIsId == false) {
        			sb.append("<SavedItemFolderId>");
        			
        			if (folderIsId == false) {
        				sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");	
        			} else {
        				sb.append("<t:FolderId Id=\"" + folderId + "\">");
        			}
        			
        			sb.append("<t:Mailbox>");
        			sb.append("<t:EmailAddress>" + impersonatedAddress + "</t:EmailAddress>");
        			sb.append("</t:Mailbox>");
        			
        			if (folderIsId == false) {
        				sb.append("</t:DistinguishedFolderId>");
        			} else {
        				sb.append("</t:FolderId>");
        			}
        			sb.append("</SavedItemFolderId>");
        		}
        	}
        }

		sb.append("<ItemChanges><t:ItemChange>");
		// Id and change key come from the DTO, and this single ItemChange holds every update
		// below.
		sb.append("<t:ItemId Id=\"" + contactDto.getId() + "\" ChangeKey=\""
				+ contactDto.getChangeKey() + "\" />");
		sb.append("<t:Updates>");
		
		// Each field follows a three-way rule. Null leaves it untouched; a value equal to
		// emptyValue issues DeleteItemField on its path; anything else issues SetItemField with
		// the escaped value. For example, a DTO with only a surname sends one update, and one
		// whose nickname equals emptyValue also deletes the nickname.
		if (contactDto.getBody() != null) {
			if (contactDto.getBody().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"item:Body\"/></t:DeleteItemField>");
			} else {
				// body type 0 is plain text
				if (contactDto.getBodyType() == 0) {
					sb.append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\""
							+ " /><t:Item><t:Body BodyType=\"Text\">"
							+ escapeXml(contactDto.getBody()) + "</t:Body></t:Item></t:SetItemField>");
				} else {
					sb.append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\""
							+ " /><t:Item><t:Body BodyType=\"HTML\">"
							+ escapeXml(contactDto.getBody()) + "</t:Body></t:Item></t:SetItemField>");	
				}
			}
		}
		
		if (contactDto.getFileAs() != null) {
			if (contactDto.getFileAs().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:FileAs\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:FileAs\"/><t:Contact>" 
						 + "<t:FileAs>" + escapeXml(contactDto.getFileAs()) + "</t:FileAs></t:Contact></t:SetItemField>");
			}
		}
		
		if (contactDto.getFirstName() != null) {
			if (contactDto.getFirstName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:GivenName\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:GivenName\"/><t:Contact>" 
						 + "<t:GivenName>" + escapeXml(contactDto.getFirstName()) + "</t:GivenName></t:Contact></t:SetItemField>");	
			}
		}
		if (contactDto.getMiddleName() != null) {
			if (contactDto.getMiddleName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:MiddleName\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:MiddleName\"/><t:Contact>" 
						 + "<t:MiddleName>" + escapeXml(contactDto.getMiddleName()) + "</t:MiddleName></t:Contact></t:SetItemField>");	
			}
		}
		if (contactDto.getNickName() != null) {
			if (contactDto.getNickName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:Nickname\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Nickname\"/><t:Contact>" 
						 + "<t:Nickname>" + escapeXml(contactDto.getNickName()) + "</t:Nickname></t:Contact></t:SetItemField>");	
			}
		}
		if (contactDto.getCompanyName() != null) {
			if (contactDto.getCompanyName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:CompanyName\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:CompanyName\"/><t:Contact>" 
						 + "<t:CompanyName>" + escapeXml(contactDto.getCompanyName()) + "</t:CompanyName></t:Contact></t:SetItemField>");	
			}
		}
		
		// setting an email address also sets its extended address properties
		// and marks the address type as SMTP
		if (contactDto.getEmailAddress1() != null) {
			// The delete branch targets only the indexed EmailAddress1 entry.
			if (contactDto.getEmailAddress1().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\"" + " FieldIndex=\"EmailAddress1\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\""
					+ " FieldIndex=\"EmailAddress1\"/><t:Contact><t:EmailAddresses>");
			sb.append("<t:Entry Key=\"EmailAddress1\">"
					+ escapeXml(contactDto.getEmailAddress1()) + "</t:Entry>");
			sb.append("</t:EmailAddresses></t:Contact></t:SetItemField>");

			// The set branch sends three SetItemField updates for one address: the indexed
			// dictionary entry, the same address in one Address-set extended property, and the
			// literal SMTP in a second.
			sb
			.append("<t:SetItemField>"
					+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
					+ "PropertyId=\"32899\" PropertyType=\"String\"/>");
			sb.append("<t:Contact><t:ExtendedProperty>");
			sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32899\" PropertyType=\"String\"/>");
			sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress1())
					+ "</t:Value>");
			
			sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");

			sb
					.append("<t:SetItemField>"
							+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32898\" PropertyType=\"String\"/>");
			sb
					.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32898\" PropertyType=\"String\"/><t:Value>SMTP</t:Value></t:ExtendedProperty></t:Contact></t:SetItemField>");
		
			}
		}
		// EmailAddress2 repeats the EmailAddress1 pattern with its own pair of Address-set
		// property ids.
		if (contactDto.getEmailAddress2() != null) {
			if (contactDto.getEmailAddress2().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\"" + " FieldIndex=\"EmailAddress2\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\""
					+ " FieldIndex=\"EmailAddress2\"/><t:Contact><t:EmailAddresses>");
			sb.append("<t:Entry Key=\"EmailAddress2\">"
					+ escapeXml(contactDto.getEmailAddress2()) + "</t:Entry>");
			sb.append("</t:EmailAddresses></t:Contact></t:SetItemField>");
	
			sb
					.append("<t:SetItemField>"
							+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32915\" PropertyType=\"String\"/>");
			sb.append("<t:Contact><t:ExtendedProperty>");
			sb
					.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32915\" PropertyType=\"String\"/>");
			sb
					.append("<t:Value>" + escapeXml(contactDto.getEmailAddress2())
							+ "</t:Value>");
			sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
	
			sb
					.append("<t:SetItemField>"
							+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32914\" PropertyType=\"String\"/>");
			sb
					.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32914\" PropertyType=\"String\"/>");
			sb.append("<t:Value>SMTP</t:Value>");
			sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
		}
		}
		
		// EmailAddress3 repeats the same pattern with a third pair of property ids.
		if (contactDto.getEmailAddress3() != null) {
			if (contactDto.getEmailAddress3().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\"" + " FieldIndex=\"EmailAddress3\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:EmailAddress\""
					+ " FieldIndex=\"EmailAddress3\"/><t:Contact><t:EmailAddresses>");
			sb.append("<t:Entry Key=\"EmailAddress3\">"
					+ escapeXml(contactDto.getEmailAddress3()) + "</t:Entry>");
			sb.append("</t:EmailAddresses></t:Contact></t:SetItemField>");
	
			sb
					.append("<t:SetItemField>"
							+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32931\" PropertyType=\"String\"/>");
			sb.append("<t:Contact><t:ExtendedProperty>");
			sb
					.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32931\" PropertyType=\"String\"/>");
			sb
					.append("<t:Value>" + escapeXml(contactDto.getEmailAddress3())
							+ "</t:Value>");
			sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");

			sb
					.append("<t:SetItemField>"
							+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
							+ "PropertyId=\"32930\" PropertyType=\"String\"/>");
			sb
					.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32930\" PropertyType=\"String\"/>");
			sb.append("<t:Value>SMTP</t:Value>");
			sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
		}
		}
		
		// display names are stored in two extended address properties each
		if (contactDto.getEmailAddress1DisplayName() != null) {
			// Both properties of the pair are deleted, or set to the same escaped text, together,
			// so within this request they never disagree.
			if (contactDto.getEmailAddress1DisplayName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32900\" PropertyType=\"String\"/></t:DeleteItemField>");
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32896\" PropertyType=\"String\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32900\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32900\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress1DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");

				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32896\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32896\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress1DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
			}
		}
		
		// Display name 2 follows the same paired rule with its own two property ids.
		if (contactDto.getEmailAddress2DisplayName() != null) {
			if (contactDto.getEmailAddress2DisplayName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32912\" PropertyType=\"String\"/></t:DeleteItemField>");
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32916\" PropertyType=\"String\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32912\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32912\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress2DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");

				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32916\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32916\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress2DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
			}
		}
		
		// Display name 3 follows the same paired rule with its own two property ids.
		if (contactDto.getEmailAddress3DisplayName() != null) {
			if (contactDto.getEmailAddress3DisplayName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32932\" PropertyType=\"String\"/></t:DeleteItemField>");
				sb.append("<t:DeleteItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32928\" PropertyType=\"String\"/></t:DeleteItemField>");
			} else {
				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32932\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32932\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress3DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");

				sb.append("<t:SetItemField><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32928\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty><t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"32928\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + escapeXml(contactDto.getEmailAddress3DisplayName()) + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");
			}
		}
		
		// Phone numbers use the indexed contacts:PhoneNumber path, where FieldIndex names the
		// slot, and the Entry key in the value repeats that same name.
		if (contactDto.getBusinessPhone() != null) {
			if (contactDto.getBusinessPhone().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"BusinessPhone\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
				.append(" FieldIndex=\"BusinessPhone\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"BusinessPhone\">")
				.append(escapeXml(contactDto.getBusinessPhone())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getBusinessPhone2() != null) {
			if (contactDto.getBusinessPhone2().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"BusinessPhone2\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
			.append(" FieldIndex=\"BusinessPhone2\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"BusinessPhone2\">")
					.append(escapeXml(contactDto.getBusinessPhone2()))
					.append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getBusinessFax() != null) {
			if (contactDto.getBusinessFax().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"BusinessFax\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
			.append(" FieldIndex=\"BusinessFax\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"BusinessFax\">")
					.append(escapeXml(contactDto.getBusinessFax())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getHomePhone() != null) {
			if (contactDto.getHomePhone().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"HomePhone\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
				.append(" FieldIndex=\"HomePhone\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"HomePhone\">")
				.append(escapeXml(contactDto.getHomePhone())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getHomePhone2() != null) {
			if (contactDto.getHomePhone2().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"HomePhone2\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
					.append(" FieldIndex=\"HomePhone2\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"HomePhone2\">")
					.append(escapeXml(contactDto.getHomePhone2())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getHomeFax() != null) {
			if (contactDto.getHomeFax().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"HomeFax\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
				.append(" FieldIndex=\"HomeFax\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"HomeFax\">")
				.append(escapeXml(contactDto.getHomeFax())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getMobilePhone() != null) {
			if (contactDto.getMobilePhone().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"" + " FieldIndex=\"MobilePhone\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhoneNumber\"")
				.append(" FieldIndex=\"MobilePhone\"/><t:Contact><t:PhoneNumbers>");
			sb.append("<t:Entry Key=\"MobilePhone\">")
				.append(escapeXml(contactDto.getMobilePhone())).append("</t:Entry>");
			sb.append("</t:PhoneNumbers></t:Contact></t:SetItemField>");
			}
		}
		// Plain contact fields such as AssistantName use a FieldURI path and a single child
		// element inside t:Contact.
		if (contactDto.getAssistantName() != null) {
			if (contactDto.getAssistantName().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:AssistantName\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:AssistantName\"/><t:Contact>");
	        	sb.append("<t:AssistantName>").append(escapeXml(contactDto.getAssistantName())).append("</t:AssistantName></t:Contact></t:SetItemField>");
			}
		}
		// An emptyValue deletes the birthday; any other value is written as given, without
		// escapeXml.
		if (contactDto.getBirthday() != null) {
			if (contactDto.getBirthday().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:Birthday\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Birthday\"/><t:Contact>");
	        	sb.append("<t:Birthday>").append(contactDto.getBirthday()).append("</t:Birthday></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getDepartment() != null) {
			if (contactDto.getDepartment().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:Department\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Department\"/><t:Contact>");
	        	sb.append("<t:Department>").append(escapeXml(contactDto.getDepartment())).append("</t:Department></t:Contact></t:SetItemField>");
			}
		}
		
		// Physical addresses are updated subfield by subfield, each with its own indexed path such
		// as contacts:PhysicalAddress:City with the Business, Home or Other index. A DTO carrying
		// only a new city therefore changes that city and leaves the street and postcode of the
		// same address untouched.
		if (contactDto.getBusinessAddress() != null) {
			ExchangeAddressDTO addrDto = contactDto.getBusinessAddress();
			if (addrDto.getStreet() != null) {
				if (addrDto.getStreet().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\"" + " FieldIndex=\"Business\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Business\"><t:Street>").append(escapeXml(addrDto.getStreet())).append("</t:Street></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getCity() != null) {
				if (addrDto.getCity().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\"" + " FieldIndex=\"Business\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Business\"><t:City>").append(escapeXml(addrDto.getCity())).append("</t:City></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getProvinceOrState() != null) {
				if (addrDto.getProvinceOrState().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\"" + " FieldIndex=\"Business\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Business\"><t:State>").append(escapeXml(addrDto.getProvinceOrState())).append("</t:State></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getCountryOrRegion() != null) {
				if (addrDto.getCountryOrRegion().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\"" + " FieldIndex=\"Business\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Business\"><t:CountryOrRegion>").append(escapeXml(addrDto.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getPostcode() != null) {
				if (addrDto.getPostcode().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\"" + " FieldIndex=\"Business\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Business\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Business\"><t:PostalCode>").append(escapeXml(addrDto.getPostcode())).append("</t:PostalCode></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
		}
		// The home address follows the same per-subfield rules, with index Home.
		if (contactDto.getHomeAddress() != null) {
			ExchangeAddressDTO addrDto = contactDto.getHomeAddress();
			if (addrDto.getStreet() != null) {
				if (addrDto.getStreet().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\"" + " FieldIndex=\"Home\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Home\"><t:Street>").append(escapeXml(addrDto.getStreet())).append("</t:Street></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getCity() != null) {
				if (addrDto.getCity().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\"" + " FieldIndex=\"Home\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Home\"><t:City>").append(escapeXml(addrDto.getCity())).append("</t:City></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getProvinceOrState() != null) {
				if (addrDto.getProvinceOrState().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\"" + " FieldIndex=\"Home\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Home\"><t:State>").append(escapeXml(addrDto.getProvinceOrState())).append("</t:State></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getCountryOrRegion() != null) {
				if (addrDto.getCountryOrRegion().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\"" + " FieldIndex=\"Home\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Home\"><t:CountryOrRegion>").append(escapeXml(addrDto.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getPostcode() != null) {
				if (addrDto.getPostcode().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\"" + " FieldIndex=\"Home\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Home\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Home\"><t:PostalCode>").append(escapeXml(addrDto.getPostcode())).append("</t:PostalCode></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
		}
		// The other address follows the same per-subfield rules, with index Other.
		if (contactDto.getOtherAddress() != null) {
			ExchangeAddressDTO addrDto = contactDto.getOtherAddress();
			if (addrDto.getStreet() != null) {
				if (addrDto.getStreet().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\"" + " FieldIndex=\"Other\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:Street\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Other\"><t:Street>").append(escapeXml(addrDto.getStreet())).append("</t:Street></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getCity() != null) {
				if (addrDto.getCity().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\"" + " FieldIndex=\"Other\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:City\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Other\"><t:City>").append(escapeXml(addrDto.getCity())).append("</t:City></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			
			if (addrDto.getProvinceOrState() != null) {
				if (addrDto.getProvinceOrState().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\"" + " FieldIndex=\"Other\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:State\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Other\"><t:State>").append(escapeXml(addrDto.getProvinceOrState())).append("</t:State></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getCountryOrRegion() != null) {
				if (addrDto.getCountryOrRegion().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\"" + " FieldIndex=\"Other\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:CountryOrRegion\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Other\"><t:CountryOrRegion>").append(escapeXml(addrDto.getCountryOrRegion())).append("</t:CountryOrRegion></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
			if (addrDto.getPostcode() != null) {
				if (addrDto.getPostcode().equals(emptyValue)) {
					sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\"" + " FieldIndex=\"Other\"/></t:DeleteItemField>");
					
				} else {
					sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:PhysicalAddress:PostalCode\" FieldIndex=\"Other\"/><t:Contact><t:PhysicalAddresses>");
					sb.append("<t:Entry Key=\"Other\"><t:PostalCode>").append(escapeXml(addrDto.getPostcode())).append("</t:PostalCode></t:Entry>");
					sb.append("</t:PhysicalAddresses></t:Contact></t:SetItemField>");
				}
			}
		}
		
		// IM addresses follow the phone pattern, using contacts:ImAddress and the keys ImAddress1
		// to ImAddress3.
		if (contactDto.getImAddress1() != null) {
			if (contactDto.getImAddress1().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"" + " FieldIndex=\"ImAddress1\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"")
					.append(" FieldIndex=\"ImAddress1\"/><t:Contact><t:ImAddresses>");
			sb.append("<t:Entry Key=\"ImAddress1\">")
					.append(escapeXml(contactDto.getImAddress1())).append("</t:Entry>");
			sb.append("</t:ImAddresses></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getImAddress2() != null) {
			if (contactDto.getImAddress2().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"" + " FieldIndex=\"ImAddress2\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"")
				.append(" FieldIndex=\"ImAddress2\"/><t:Contact><t:ImAddresses>");
			sb.append("<t:Entry Key=\"ImAddress2\">")
				.append(escapeXml(contactDto.getImAddress2())).append("</t:Entry>");
			sb.append("</t:ImAddresses></t:Contact></t:SetItemField>");
			}
		}
		if (contactDto.getImAddress3() != null) {
			if (contactDto.getImAddress3().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"" + " FieldIndex=\"ImAddress3\"/></t:DeleteItemField>");
				
			} else {
			sb.append("<t:SetItemField><t:IndexedFieldURI FieldURI=\"contacts:ImAddress\"")
				.append(" FieldIndex=\"ImAddress3\"/><t:Contact><t:ImAddresses>");
			sb.append("<t:Entry Key=\"ImAddress3\">")
				.append(escapeXml(contactDto.getImAddress3())).append("</t:Entry>");
			sb.append("</t:ImAddresses></t:Contact></t:SetItemField>");
			}		
		}	

		if (contactDto.getJobTitle() != null) {
			if (contactDto.getJobTitle().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:JobTitle\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:JobTitle\"/><t:Contact>");
	        	sb.append("<t:JobTitle>").append(escapeXml(contactDto.getJobTitle())).append("</t:JobTitle></t:Contact></t:SetItemField>");
			}
		}
					
		
		if (contactDto.getManager() != null) {
			if (contactDto.getManager().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:Manager\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Manager\"/><t:Contact>");
	        	sb.append("<t:Manager>").append(escapeXml(contactDto.getManager())).append("</t:Manager></t:Contact></t:SetItemField>");
			}
		}
		// postal address index: 0 none, 1 home, 2 business, 3 other, -1 not set
		if (contactDto.getPostalAddressIndex() != -1) {
			// There is no delete path here. -1 leaves the index untouched, 0 to 3 set None, Home,
			// Business or Other, and any other value adds no update.
			if (contactDto.getPostalAddressIndex() == 0) {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>None</t:PostalAddressIndex></t:Contact></t:SetItemField>");		
			}
			if (contactDto.getPostalAddressIndex() == 1) {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>Home</t:PostalAddressIndex></t:Contact></t:SetItemField>");		
			}
			if (contactDto.getPostalAddressIndex() == 2) {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>Business</t:PostalAddressIndex></t:Contact></t:SetItemField>");		
			}
			if (contactDto.getPostalAddressIndex() == 3) {
				sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:PostalAddressIndex\"/><t:Contact><t:PostalAddressIndex>Other</t:PostalAddressIndex></t:Contact></t:SetItemField>");		
			}
		}
		
		if (contactDto.getSurname() != null) {
			if (contactDto.getSurname().equals(emptyValue)) {
				sb.append("<t:DeleteItemField><t:FieldURI FieldURI=\"contacts:Surname\"/></t:DeleteItemField>");
				
			} else {
	        	sb.append("<t:SetItemField><t:FieldURI FieldURI=\"contacts:Surname\"/><t:Contact>");
	        	sb.append("<t:Surname>").append(escapeXml(contactDto.getSurname())).append("</t:Surname></t:Contact></t:SetItemField>");
			}
		}

		// If no field produced an update, the request carries an empty Updates element.
		sb.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	/**
	 * UpdateItem request for a task; only non-null fields are set.
	 * 
	 * @param taskDto
	 * @return
	 */
	public String buildUpdateTask(EWSTaskDTO taskDto) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// AlwaysOverwrite is used and no SavedItemFolderId is written, so impersonation mode 2
		// does not reach this request; only mode 1 applies, through the header.
		sb.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ConflictResolution=\"AlwaysOverwrite\">"); 
		
		sb.append("<ItemChanges><t:ItemChange>");
		sb.append("<t:ItemId Id=\"" + taskDto.getId() + "\" ChangeKey=\""
				+ taskDto.getChangeKey() + "\" />");
		sb.append("<t:Updates>");
		// Only non-null fields produce SetItemField updates. Unlike buildUpdateContact there is no
		// delete path, so this method cannot clear a field.
		if (taskDto.getSubject() != null) {
			sb
			.append("<t:SetItemField><t:FieldURI FieldURI=\"item:Subject\" /><t:Item><t:Subject>"
					+ taskDto.getSubject() + "</t:Subject></t:Item></t:SetItemField>");
		}
		
		if (taskDto.getBody() != null) {
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"item:Body\""
					+ " /><t:Item><t:Body BodyType=\"Text\">"
					+ taskDto.getBody() + "</t:Body></t:Item></t:SetItemField>");	
		}

		if (taskDto.getImportance() != null) {
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"item:Importance\" /><t:Item><t:Importance>"
					+ taskDto.getImportance() + "</t:Importance></t:Item></t:SetItemField>");
		}
		 
		
		// Dates pass through the same DateUtils and ExchangeEWSUtils conversion as
		// buildCreateTask, each only when it is set.
		if (taskDto.getStartDate() != null) {
			String startDate = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getStartDate(), null));
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"task:StartDate\" /><t:Task><t:StartDate>" + startDate + "</t:StartDate></t:Task></t:SetItemField>");
		}
		
		if (taskDto.getDueDate() != null) {
			String dueDate = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getDueDate(), null));
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"task:DueDate\" /><t:Task><t:DueDate>" + dueDate + "</t:DueDate></t:Task></t:SetItemField>");
		}

		// Unlike buildCreateTask, setting ReminderDueBy here does not also send ReminderIsSet.
		if (taskDto.getReminderDueBy() != null) {
			String reminderDueBy = ExchangeEWSUtils.getExchangeCalenderFormattedDate(DateUtils.convertDate(taskDto.getReminderDueBy(), null));
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"item:ReminderDueBy\" /><t:Item><t:ReminderDueBy>" + reminderDueBy + "</t:ReminderDueBy></t:Item></t:SetItemField>");
		}

		if (taskDto.getPercentComplete() != null) {
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"task:PercentComplete\" /><t:Task><t:PercentComplete>"
					+ taskDto.getPercentComplete() + "</t:PercentComplete></t:Task></t:SetItemField>");
		}
		
		if (taskDto.getStatus() != null) {
			sb.append("<t:SetItemField><t:FieldURI FieldURI=\"task:Status\" /><t:Task><t:Status>"
					+ taskDto.getStatus() + "</t:Status></t:Task></t:SetItemField>");
		}
		
        sb.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}
	
	
	/**
	 * get FindItem request XML string
	 * 
	 * 
	 * @param folderId
	 * @param folderIsId
	 *            if false represents a DistinguishedFolderId if true a FolderId
	 * @return
	 */
	public String buildFindItemsWithSorter(String folderId, boolean folderIsId,
			EWSSearchExpression expression, EWSSorter sorter) {
		// Produces exactly the same request as buildFindItemsAllProperties for the same arguments:
		// the AllProperties shape, the optional restriction and sort order, and the shared folder
		// and Mailbox rules.
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" ");
		sb.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" ");
		sb.append("Traversal=\"Shallow\">");
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>AllProperties</t:BaseShape>");
		sb.append("</ItemShape>");

		if (expression != null) {
			sb.append(expression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		return sb.toString();
	}
	
	/**
	 * 
	 * @param id
	 * @param changeKey
	 * @return xml string to get an item
	 */
	public String buildGetItemWithChangeKey(String id, String changeKey) {
		// Gives the same XML as buildGetItemAllProperties for the same id and change key. A null
		// key sends the id alone.
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb
				.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

		sb
				.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");

		if (changeKey == null) {
			sb.append("<ItemIds><t:ItemId Id=\"" + id + "\"" + "/></ItemIds>");
			 
		} else {
			sb.append("<ItemIds>");
			sb.append("<t:ItemId Id=\"" + id + "\"" + " ChangeKey=\"" + changeKey + "\"" + "/>");
			sb.append("</ItemIds>");
		}

		sb.append("</GetItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	
	/**
	 * 
	 * @param id
	 * @param propertyName
	 * @param propertyType
	 * @return xml string to get an item
	 */
	public String buildGetItemWithExtendedProperty(String id, String propertyName, String propertyType) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

		sb.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape>");

		sb.append("<t:AdditionalProperties>");
		// Asks for the item id plus one PublicStrings property whose name and type the caller
		// gives, for example type String. Both are written as given.
		sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId="
						+ "\"PublicStrings\" PropertyName=\"" + propertyName
						+ "\" " + "PropertyType=\"" + propertyType + "\"/>");
		sb.append("</t:AdditionalProperties>");
		sb.append("</ItemShape>");

		sb.append("<ItemIds><t:ItemId Id=\"" + id + "\"" + "/></ItemIds>");
		sb.append("</GetItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	/**
	 * 
	 * @param id
	 * @param props
	 * @return xml string to get an item
	 */
	public String buildGetItemWithProperties(String id, EWSUDProp[] props) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

		sb.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape>");

		sb.append("<t:AdditionalProperties>");
		// One ExtendedFieldURI per element. props must be non-null, and an empty array sends an
		// empty AdditionalProperties element.
		for (int i = 0; i < props.length; i++) {
			sb
					.append("<t:ExtendedFieldURI DistinguishedPropertySetId="
							+ "\"PublicStrings\" PropertyName=\""
							+ props[i].getName() + "\" "
							+ "PropertyType=\"" + props[i].getType() + "\"/>");
		}
		sb.append("</t:AdditionalProperties>");

		sb.append("</ItemShape>");

		sb.append("<ItemIds><t:ItemId Id=\"" + id + "\"" + "/></ItemIds>");
		sb.append("</GetItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	
	/**
	 * Accepts, tentatively accepts or declines a meeting request.
	 * 
	 * @param itemId
	 * @param changeKey
	 * @param response
	 *            "accept", "tentative"; any other value declines
	 * @return
	 */
	public String buildRespondToMeeting(String itemId, String changeKey, String response) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// The response item is sent and a copy saved; SendToNone is fixed on the request element.
		sb.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" SendMeetingInvitations=\"SendToNone\"" 
				+ " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"" 
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"); 
		sb.append("<Items>");	

		// The comparison is exact and case-sensitive: "Accept" or "yes" fall through to
		// DeclineItem, and a null response throws NullPointerException. The same test picks the
		// closing tag below, so the opening and closing elements always match.
		if (response.equals("accept")) {
			sb.append("<t:AcceptItem>");
		} else {
			if (response.equals("tentative")) {
				sb.append("<t:TentativelyAcceptItem>");
			} else {
				sb.append("<t:DeclineItem>");
			}
		} 
		
		sb.append("<t:ReferenceItemId Id=\""
				+ itemId + "\"" + " ChangeKey=\""
				+ changeKey + "\"" + "/>");
		
		if (response.equals("accept")) {
			sb.append("</t:AcceptItem>");
		} else {
			if (response.equals("tentative")) {
				sb.append("</t:TentativelyAcceptItem>");
			} else {
				sb.append("</t:DeclineItem>");
			}
		} 

		sb.append("</Items>");	
		sb.append("</CreateItem>");
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
		
	}
	
	/**
	 * Subscribe request for a pull subscription on one folder and event type.
	 * 
	 * @param eventType
	 * @param folderId
	 * @param folderIsId
	 * @param time
	 *            subscription timeout
	 * @return
	 */
	public String buildPullSubscribe(String eventType, String folderId, boolean folderIsId,
			int time) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"); 
		
		// One folder and one event type per subscription, and the folder element never carries the
		// impersonation Mailbox. For example, eventType NewMailEvent with time 10 asks for
		// new-mail events with a Timeout of 10, which the service counts in minutes.
		sb.append("<PullSubscriptionRequest>");
		sb.append("<t:FolderIds>");
		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\""
						+ folderId + "\" />");
		} else {
			sb.append("<t:FolderId Id=\""
					+ folderId + "\"/>");
		}
        sb.append("</t:FolderIds>");
        
		sb.append("<t:EventTypes>");
		sb.append("<t:EventType>"+ eventType +"</t:EventType>");
		sb.append("</t:EventTypes>");
		
		sb.append("<t:Timeout>" + time + "</t:Timeout>");
		sb.append("</PullSubscriptionRequest></Subscribe></soap:Body></soap:Envelope>");
		return sb.toString();	
	}
	
	
	/**
	 * Unsubscribe request for the given subscription id.
	 * 
	 * @param id
	 * @return
	 */
	public String buildUnsubscribe(String id) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<Unsubscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"); 
		// The subscription id is written as given, so it is the id the server returned for the
		// subscription being ended.
		sb.append("<SubscriptionId>" + id + "</SubscriptionId>");
		sb.append("</Unsubscribe></soap:Body></soap:Envelope>");
		return sb.toString();	
	}

	
	/**
	 * GetEvents request for a pull subscription.
	 * @return
	 */
	public String buildGetEvents(EWSNotificationsSubscriptionDTO dto) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<GetEvents xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"); 
		// The subscription id and watermark are read from the DTO at the moment of the call, so
		// the DTO must hold the latest watermark before each poll.
		sb.append("<SubscriptionId>"+dto.getSubscriptionId()+"</SubscriptionId>");
		sb.append("<Watermark>"+dto.getWatermark()+"</Watermark>");
		sb.append("</GetEvents></soap:Body></soap:Envelope>");
		return sb.toString();	
	}
	

	/**
	 * UpdateItem request setting one PublicStrings extended property.
	 * 
	 * @param id
	 * @param changeKey
	 * @param itemType, e.g. Contact
	 * @param fieldName
	 * @param fieldType
	 * @param fieldValue
	 * @return
	 */
	public String buildUpdateExtendedProperty(String id,
			String changeKey, String itemType, String fieldName, String fieldType,
			String fieldValue) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<UpdateItem ConflictResolution=\"AutoResolve\" "
				+ "MessageDisposition=\"SaveOnly\"" 
				+ " SendMeetingInvitationsOrCancellations=\"SendToNone\""
				+ " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<ItemChanges><t:ItemChange>");

		sb.append("<t:ItemId Id=\""
				+ id + "\"" + " ChangeKey=\""
				+ changeKey + "\" />");

		
		sb.append("<t:Updates>");
		sb.append("<t:SetItemField>");
		
		// The ExtendedFieldURI appears twice: first as the path of the property to update, then
		// inside the item value. Both are built from the same name and type, so they stay equal.
		sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"" 
				+ fieldName + "\" PropertyType=\"" + fieldType + "\"/>");               

		// itemType becomes the element name that wraps the value; for example, Contact gives
		// <t:Contact>. It must be an item element name the schema defines.
		sb.append("<t:" + itemType + ">");
		sb.append("<t:ExtendedProperty>");

		sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"" 
				+ fieldName + "\" PropertyType=\"" + fieldType + "\"/>");      
		// fieldValue is written as given, without escapeXml.
		sb.append("<t:Value>"+ fieldValue + "</t:Value>");         
        
		sb.append("</t:ExtendedProperty>");
		sb.append("</t:" + itemType + ">");
		sb.append("</t:SetItemField>");
		
		
		sb.append("</t:Updates>");

		sb.append("</t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	
	/**
	 * UpdateItem request setting several PublicStrings extended properties.
	 * 
	 * @param id
	 * @param changeKey
	 * @param itemType
	 * @param props
	 * @return
	 */
	public String buildUpdateExtendedProperties(String id,
			String changeKey, String itemType, EWSUDProp[] props) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<UpdateItem ConflictResolution=\"AutoResolve\" "
				+ "MessageDisposition=\"SaveOnly\"" 
				+ " SendMeetingInvitationsOrCancellations=\"SendToNone\""
				+ " xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		
		sb.append("<ItemChanges><t:ItemChange>");

		sb.append("<t:ItemId Id=\""
				+ id + "\"" + " ChangeKey=\""
				+ changeKey + "\" />");

		
		sb.append("<t:Updates>");
		EWSUDProp prop = null;
		// One SetItemField per property, each using that property's name, type and value. An empty
		// array leaves Updates empty, and a null array throws NullPointerException at
		// props.length.
		for (int i = 0; i < props.length; i++) {
			prop = props[i];
			sb.append("<t:SetItemField>");
			sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"" 
					+ prop.getName() + "\" PropertyType=\"" + prop.getType() + "\"/>");               
			sb.append("<t:" + itemType + ">");
			sb.append("<t:ExtendedProperty>");
	
			sb.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"PublicStrings\" PropertyName=\"" 
					+ prop.getName() + "\" PropertyType=\"" + prop.getType() + "\"/>");      
			sb.append("<t:Value>"+ prop.getValue() + "</t:Value>");         
	        
			sb.append("</t:ExtendedProperty>");
			sb.append("</t:" + itemType + ">");
			sb.append("</t:SetItemField>");
		}
		sb.append("</t:Updates>");

		sb.append("</t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	
	
	/**
	 * CreateFolder request.
	 * 
	 * @param parentFolderId
	 * @param folderIsId
	 * @param folderType, e.g. CalendarFolder or SearchFolder
	 * @param displayName
	 * @return
	 */
	public String buildCreateFolder(String parentFolderId,
			boolean folderIsId, String folderType, String displayName) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<CreateFolder xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
        sb.append("<ParentFolderId>");
        // The parent folder element is self-closing and never carries the impersonation Mailbox.
        if (folderIsId == false) {
        	sb.append("<t:DistinguishedFolderId Id=\"" + parentFolderId + "\"/>");	
		} else {
			sb.append("<t:FolderId Id=\"" + parentFolderId + "\"/>");
		}
		
        sb.append("</ParentFolderId>");
		
        sb.append("<Folders>");
        // folderType becomes the folder element name; for example, ContactsFolder yields
        // <t:ContactsFolder> with the display name inside. The display name is written as given.
        sb.append("<t:" + folderType + ">");
        	sb.append("<t:DisplayName>" + displayName + "</t:DisplayName>");
        sb.append("</t:" + folderType + ">");
        
                
        sb.append("</Folders>");
        sb.append("</CreateFolder></soap:Body></soap:Envelope>"); 
		
		
		return sb.toString();	
		
	}
	
	/**
	 * MoveItem for one item into a distinguished or regular folder. The change key is optional,
	 * and the target folder element never carries the impersonation Mailbox.
	 */
	public String buildMoveItem(String toFolderId, 
			boolean folderIsId,
			String id, String changeKey) {
		StringBuffer sb = new StringBuffer();
	    
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<MoveItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
	    
	    sb.append("<ToFolderId>");
	    if (folderIsId == false) {
	    	sb.append("<t:DistinguishedFolderId Id=\"" + toFolderId + "\" />");		
		} else {
			sb.append("<t:FolderId Id=\"" + toFolderId + "\"/>");
		}
	    sb.append("</ToFolderId>");

	    sb.append("<ItemIds>");
	    if (changeKey != null) {
	    	sb.append("<t:ItemId Id=\"" + id + "\"" + " ChangeKey=\"" + changeKey + "\"" + "/>");	
	    } else {
	    	sb.append("<t:ItemId Id=\"" + id + "\"" + "/>");
	    }
	    sb.append("</ItemIds>");
	    
	    sb.append("</MoveItem></soap:Body></soap:Envelope>");
	    
	    return sb.toString();
	  }
	
	
	/**
	 * ReturnFullContactData asks the server to include contact details with each match. The entry
	 * text is escaped because a typed name can hold quotes, ampersands or angle brackets.
	 */
	public String buildResolveNames(String unresolvedEntry) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb.append("<ResolveNames xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"" 
				+ " ReturnFullContactData=\"true\">");
	    sb.append("<UnresolvedEntry>" + escapeXml(unresolvedEntry) + "</UnresolvedEntry>");
	    sb.append("</ResolveNames></soap:Body></soap:Envelope>");
	    return sb.toString();
	}
	
	
	/**
	 * UpdateItem request deleting the given field; fields is the field URI XML.
	 * 
	 * @param id
	 * @param changeKey
	 * @param fields
	 * @return
	 */
	public String buildDeleteItemFields(String id,
			String changeKey, String fields) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"" 
				+ " ConflictResolution=\"AlwaysOverwrite\">");
			sb.append("<ItemChanges><t:ItemChange>");
			sb
			.append("<t:ItemId Id=\"" + id + "\" ChangeKey=\""
					+ changeKey + "\" />");

			sb.append("<t:Updates>");
			
			sb
					.append("<t:DeleteItemField>");
			// fields is inserted verbatim as the path inside a single DeleteItemField, for example
			// <t:FieldURI FieldURI="contacts:Manager"/>.
			sb.append(fields);	
			sb.append("</t:DeleteItemField>");	
			sb.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
			return sb.toString();
	}
	
	/**
	 * UpdateItem request setting an "Address" extended property of a contact,
	 * or deleting it when fieldValue is the empty string.
	 */
	public String buildUpdateAddressProperty(String folderId, boolean folderIsId,
			String itemId, String changeKey,
			String fieldId, String fieldValue) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<UpdateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"" 
				+ " ConflictResolution=\"AlwaysOverwrite\">");

			
		// Uses the same SavedItemFolderId and mode 2 Mailbox rule as buildUpdateContact.
		if (impersonatedAddress != null) {
        	if (impersonationMode == 2) {
        		if (folderIsId == false) {
        			sb.append("<SavedItemFolderId>");
        			
        			if (folderIsId == false) {
        				sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");	
        			} else {
        				sb.append("<t:FolderId Id=\"" + folderId + "\">");
        			}
        			
        			sb.append("<t:Mailbox>");
        			sb.append("<t:EmailAddress>" + impersonatedAddress + "</t:EmailAddress>");
        			sb.append("</t:Mailbox>");
        			
        			if (folderIsId == false) {
        				sb.append("</t:DistinguishedFolderId>");
        			} else {
        				sb.append("</t:FolderId>");
        			}
        			sb.append("</SavedItemFolderId>");
        		}
        	}
        }
		
		
		sb.append("<ItemChanges><t:ItemChange>");
			sb
			.append("<t:ItemId Id=\"" + itemId + "\" ChangeKey=\""
					+ changeKey + "\" />");

			sb.append("<t:Updates>");
			// fieldValue is compared with emptyValue to choose delete over set, so a null value
			// throws NullPointerException here. fieldId is the numeric id of a String property in
			// the Address set, such as one of the ids written by buildUpdateContact.
			if (fieldValue.equals(emptyValue)) {
				sb.append("<t:DeleteItemField>"
						+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"" + fieldId + "\" PropertyType=\"String\"/></t:DeleteItemField>"); 

			} else {
				sb.append("<t:SetItemField>"
						+ "<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" PropertyId=\"" + fieldId + "\" PropertyType=\"String\"/>");
				sb.append("<t:Contact><t:ExtendedProperty>");
				sb
						.append("<t:ExtendedFieldURI DistinguishedPropertySetId=\"Address\" "
								+ "PropertyId=\"" + fieldId + "\" PropertyType=\"String\"/>");
				sb.append("<t:Value>" + fieldValue + "</t:Value>");
				sb.append("</t:ExtendedProperty></t:Contact></t:SetItemField>");	
			}
	       
			sb.append("</t:Updates></t:ItemChange></ItemChanges></UpdateItem></soap:Body></soap:Envelope>");
			return sb.toString();
	}
	
	
	/**
	 * get FindItem XML string returning item ids only
	 * 
	 * @param folderId
	 * @param folderIsId
	 *            if false represents a DistinguishedFolderId if true a FolderId
	 * @return
	 */
	public String buildFindItemIds(String folderId, boolean folderIsId,
			EWSSearchExpression expression, EWSSorter sorter) {
		// Same layout as buildFindItemsAllProperties but with the IdOnly shape, so each result
		// carries only its id and change key.
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");

		sb.append("<FindItem Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<ItemShape>");
		sb.append("<t:BaseShape>IdOnly</t:BaseShape>");
		sb.append("</ItemShape>");

		if (expression != null) {
			sb.append(expression.getSearchXmlStr());
		}
		if (sorter != null) {
			sb.append(sorter.getXmlString());
		}

		sb.append("<ParentFolderIds>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</ParentFolderIds>");
		sb.append(" </FindItem> ");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		return sb.toString();
	}
	
	
	
	/**
	 * SetUserOofSettingsRequest; the duration is only sent when both times are given.
	 */
	public String buildSetOofSettings(String startTime, String endTime, 
			String userName, String emailAddress, String textInSide, String textOutSide, String oofState) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		
		sb.append("<SetUserOofSettingsRequest xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"); 
		// Mailbox and UserOofSettings redeclare the default namespace as types, so their
		// unprefixed children belong to the types namespace rather than to messages.
		sb.append("<Mailbox xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		sb.append("<Name>" + escapeXml(userName) +"</Name>");
		sb.append("<Address>" + escapeXml(emailAddress) +"</Address>");
		sb.append("<RoutingType>SMTP</RoutingType>");
		sb.append("</Mailbox>");
		sb.append("<UserOofSettings xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		// oofState is written as given, for example Enabled, Disabled or Scheduled.
		// ExternalAudience is fixed to All, and the mailbox routing type is fixed to SMTP.
		sb.append("<OofState>" + oofState + "</OofState>");
		sb.append("<ExternalAudience>All</ExternalAudience>");
		
		if (startTime != null && endTime != null) {
			sb.append("<Duration>");
			sb.append("<StartTime>" + startTime +"</StartTime>");
			sb.append("<EndTime>" + endTime +"</EndTime>");
			sb.append("</Duration>");	
		}
		
		// The reply texts are escaped, and each is left out when null, so a call can carry only
		// one of the two.
		if (textInSide != null) {
			sb.append("<InternalReply><Message>" + escapeXml(textInSide) +"</Message></InternalReply>");
		}
		if (textOutSide != null) {
			sb.append("<ExternalReply><Message>" + escapeXml(textOutSide) +"</Message></ExternalReply>");	
		}
		sb.append("</UserOofSettings></SetUserOofSettingsRequest>");
		sb.append("</soap:Body></soap:Envelope>");									
		return sb.toString();	
	}
	
	
	
	/**
	 * 
	 * @param id
	 * @param changeKey
	 * @return xml string to get an item
	 */
	public String buildGetItemIdOnly(String id, String changeKey) {
		// IdOnly GetItem. The response's ItemId carries the item's current change key, and a null
		// changeKey here identifies the item by its id alone.
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		sb
				.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

		sb
				.append("<ItemShape><t:BaseShape>IdOnly</t:BaseShape></ItemShape>");

		
		sb.append("<ItemIds>");
		if (changeKey == null) {
			sb.append("<t:ItemId Id=\"" + id + "\"/>"); 
		} else {
			sb
			.append("<t:ItemId Id=\"" + id + "\"" + " ChangeKey=\""
					+ changeKey + "\"" + "/>");	
		}
		sb.append("</ItemIds>");

		sb.append("</GetItem></soap:Body></soap:Envelope>");

		return sb.toString();
	}
	

	public String buildGetOofSettings(String userAddress){
		StringBuffer sb = new StringBuffer();		    
		sb.append(buildSoapHeader());
		
		sb.append("<soap:Body>");
		// Asks for one mailbox's out-of-office settings. The Mailbox element redeclares the
		// default namespace as types, and the address is written as given.
		sb.append("<GetUserOofSettingsRequest xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><Mailbox xmlns =\"http://schemas.microsoft.com/exchange/services/2006/types\">");
									
		sb.append("<Address>"); 
		sb.append(userAddress);
		sb.append("</Address>");
									
		sb.append("</Mailbox></GetUserOofSettingsRequest></soap:Body></soap:Envelope>");
			
		return sb.toString();
	}

	/**
	 * CreateItem request that replies to, replies to all of, or forwards an existing email.
	 * 
	 * @param emailDTO
	 *            -- the referenced email and the content of the response
	 * @param folderId
	 * @param folderIsId
	 * @param operation
	 *            0 reply, 1 reply all, 2 forward; any other value falls back to reply
	 * @return
	 */
	public String buildReplyOrForward(EWSEmailDTO emailDTO, String folderId, boolean folderIsId, int operation) {
		StringBuffer sb = new StringBuffer();
		sb.append(buildSoapHeader());
		sb.append("<soap:Body>");
		// The response is always sent and a copy saved in the given folder. SavedItemFolderId
		// follows the shared folder and mode 2 Mailbox rules.
		sb.append("<CreateItem MessageDisposition=\"SendAndSaveCopy\" " 
				+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		sb.append("<SavedItemFolderId>");

		if (folderIsId == false) {
			sb.append("<t:DistinguishedFolderId Id=\"" + folderId + "\">");
		} else {
			sb.append("<t:FolderId Id=\"" + folderId + "\">");
		}

		if (impersonatedAddress != null) {
			if (impersonationMode == 2) {
				if (folderIsId == false) {
					sb.append("<t:Mailbox>");
					sb.append("<t:EmailAddress>" + impersonatedAddress
							+ "</t:EmailAddress>");
					sb.append("</t:Mailbox>");
				}
			}
		}

		if (folderIsId == false) {
			sb.append("</t:DistinguishedFolderId>");
		} else {
			sb.append("</t:FolderId>");
		}

		sb.append("</SavedItemFolderId>");
		sb.append("<Items>");

		// The operation picks the response element. The fallback path writes ReplyToItem and
		// resets operation to 0 so that the closing tag chosen below matches; without the reset,
		// no closing tag would be written. For example, operation 7 logs a warning and sends a
		// reply.
		if (operation == 0) {
			sb.append("<t:ReplyToItem>");
		} else if (operation == 1) {
			sb.append("<t:ReplyAllToItem>");
		} else if (operation == 2) {
			sb.append("<t:ForwardItem>");
		} else {
			AppLogger.getLogger()
					.warn("email operation: " + operation + " does not exits, choosing: EWSEmailDTO.OPERATION_reply");
			sb.append("<t:ReplyToItem>");
			operation = 0;
		}

		// Subject, Body, the recipient lists and From are each sent only when set. Recipient
		// arrays skip null entries, as in buildCreateEmailItem.
		if (emailDTO.getSubject() != null) {
			sb.append("<t:Subject>");
			sb.append(escapeXml(emailDTO.getSubject()));
			sb.append("</t:Subject>");
		}

		if (emailDTO.getBody() != null) {
			if (emailDTO.isHtmlBody() == false) {
				sb.append("<t:Body BodyType=\"Text\">" + escapeXml(emailDTO.getBody()) + "</t:Body>");
			} else {
				sb.append("<t:Body BodyType=\"HTML\">" + escapeXml(emailDTO.getBody()) + "</t:Body>");
			}
		}

		if (emailDTO.getTo() != null) {
			sb.append("<t:ToRecipients>");
			for (int i = 0; i < emailDTO.getTo().length; i++) {
				if (emailDTO.getTo()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getTo()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:ToRecipients>");
		}

		if (emailDTO.getCc() != null) {
			sb.append("<t:CcRecipients>");
			for (int i = 0; i < emailDTO.getCc().length; i++) {
				if (emailDTO.getCc()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getCc()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:CcRecipients>");
		}

		if (emailDTO.getBcc() != null) {
			sb.append("<t:BccRecipients>");
			for (int i = 0; i < emailDTO.getBcc().length; i++) {
				if (emailDTO.getBcc()[i] != null) {
					sb.append("<t:Mailbox><t:EmailAddress>");
					sb.append(escapeXml(emailDTO.getBcc()[i].getEmailAddress()));
					sb.append("</t:EmailAddress></t:Mailbox>");
				}
			}
			sb.append("</t:BccRecipients>");
		}

		if (emailDTO.getFrom() != null) {
			sb.append("<t:From>");
			if (emailDTO.getFrom() != null) {
				sb.append("<t:Mailbox><t:EmailAddress>");
				sb.append(escapeXml(emailDTO.getFrom().getEmailAddress()));
				sb.append("</t:EmailAddress></t:Mailbox>");
			}
			sb.append("</t:From>");
		}

		// ReferenceItemId names the email being answered or forwarded, using the DTO's id and
		// change key; both attributes are always written.
		sb.append("<t:ReferenceItemId Id=\"" + emailDTO.getId() + "\""
				+ " ChangeKey=\"" + emailDTO.getChangeKey() + "\" />");

		// NewBodyContent uses the same isHtmlBody flag as Body, so the two cannot differ in type
		// within one request.
		if (emailDTO.getNewBodyContent() != null) {
			if (emailDTO.isHtmlBody() == false) {
				sb.append("<t:NewBodyContent BodyType=\"Text\">" + escapeXml(emailDTO.getNewBodyContent()) + "</t:NewBodyContent>");
			} else {
				sb.append("<t:NewBodyContent BodyType=\"HTML\">" + escapeXml(emailDTO.getNewBodyContent()) + "</t:NewBodyContent>");
			}
		}

		if (operation == 0) {
			sb.append("</t:ReplyToItem>");
		} else if (operation == 1) {
			sb.append("</t:ReplyAllToItem>");
		} else if (operation == 2) {
			sb.append("</t:ForwardItem>");
		}

		sb.append("</Items></CreateItem></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	// escapes text put into element content or a double-quoted attribute value
	private static String escapeXml(String value) {
		// & is replaced first so the entities added afterwards are not escaped a second time; for
		// example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes are left alone.
		// Null passes through as null.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	}
