/*
 * Turns contact records received from sync into Android contacts-provider operations, reading each
 * record's vCard text with ez-vcard. The public methods build a ReplicaRow describing the record
 * and append ContentProviderOperations to a list the caller owns; none of them applies the list. A
 * new contact is queued as a raw contact insert followed by data inserts that back-reference that
 * insert's index in the list. An existing contact is updated by queueing a delete of its non-photo
 * data rows and then fresh data inserts that carry its real raw id. Every data insert, whatever
 * the vCard field, goes through insertSpecDataToBatch, which picks between these two ways of
 * linking a row to its raw contact.
 */
package com.samsung.multidevicecloud.contactssync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nornevik.lib.log.Log;
import com.samsung.multidevicecloud.contactssync.common.AccountPlus;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;
import com.samsung.multidevicecloud.contactssync.http.module.resp.SyncContactResp;
import com.samsung.multidevicecloud.contactssync.manager.ReplicaAgent;
import com.samsung.multidevicecloud.contactssync.utils.ContactsSyncUtils;
import com.taobao.django.client.io.IOUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImppType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers and constants; the only state is the operation list passed into each
 * call.
 */
public class ContactOperationHelper {

    private static final String LOG_TAG = "ContactOperationHelper";
    /**
     * Matches every data row of one raw contact, photo rows included, for when the whole contact
     * is being removed.
     */
    private static final String DEL_DATA_SELECTION = ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
    /**
     * Matches all data rows of one raw contact except its photo rows, so an update can rewrite the
     * other fields while the stored picture stays.
     */
    private static final String DEL_DATA_WITH_PHOTO_SELECTION = ContactsContract.Data.MIMETYPE
            + " <> '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND "
            + ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
    /**
     * Matches only rows of the important_people mime type for one raw contact; insertNoteToBatch
     * writes rows of this same type.
     */
    private static final String DEL_IMPORTANT_PEOPLE_DATA  = ContactsContract.Data.RAW_CONTACT_ID + " = ? "
            + " AND " + ContactsContract.Data.MIMETYPE + " = '" + "vnd.android.cursor.item/important_people" + "'";
    /**
     * Photo download attempt budget: downloadPhotoData lowers it by one per failure and returns
     * null at zero, so 3 allows at most three tries.
     */
    private static final int MAX_DOWNLOAD_RETRY = 3;

    /**
     * Queues a rewrite of an existing raw contact's data from the item's vCard and returns a
     * ReplicaRow with the raw id, cid, lookup key, account and first photo URL. pRawId is the real
     * row id, not a batch index, so the data inserts use pNewContact false and store it as a
     * literal RAW_CONTACT_ID.
     */
    public static ReplicaRow updateContactToBatch(Context pContext, SyncContactResp.SyncContactRespItems item, ArrayList<ContentProviderOperation> pCommands,
            int pRawId, AccountPlus pAccount, boolean pIgnorePhoto){
        ReplicaRow row = new ReplicaRow(pContext);
        row.rawContactId = pRawId;
        row.cid = item.getCid();
        row.lookupKey = item.getLookupKey();
        // A null account leaves the row's account fields unset.
        if(pAccount != null){
            row.accountType = pAccount.type;
            row.accountName = pAccount.name;
        }
        String vCardStr = item.getVcard();
        // Only the first vCard in the string is used; first() gives null when nothing parses,
        // which sends control to the else branch.
        VCard vCard = Ezvcard.parse(vCardStr).first();
        if(vCard != null){
            List<Photo> photos = vCard.getPhotos();
            // Only the first photo's URL is recorded; a photo carried as inline data with no URL
            // leaves photoUrl null.
            if(photos != null && !photos.isEmpty()){
                row.photoUrl = vCard.getPhotos().get(0).getUrl();
            }
            String oldUrl = ReplicaAgent.getPhotoUrlByRawId(pContext, pRawId);
            // True when the URL stored for this raw id differs from the new one and photos are not
            // ignored; e.g. stored null and new URL set gives true, the same URL on both sides
            // gives false.
            boolean photoChanged = !StringUtils.equals(oldUrl, row.photoUrl) && !pIgnorePhoto;
            // 保留已有的照片数据，只删除其余数据后重新插入
            deleteDataToBatch(pCommands, pRawId, false);
            insertDataToBatch(vCard, photoChanged, false, pRawId, pCommands);
        } else {
            // With no parsable vCard nothing is queued, yet the row is still returned with its ids
            // and account.
            Log.error(LOG_TAG, "updateContact() 解析到的VCard对象为空！");
        }
        return row;
    }

    /**
     * Queues removal of the raw contact row and then of all its data rows, photos included. item
     * may be null, in which case the returned row carries only the raw id.
     */
    public static ReplicaRow deleteContactToBatch(SyncContactResp.SyncContactRespItems item, ArrayList<ContentProviderOperation> pCommands, int pRawId, Context pContext){
        ReplicaRow row = new ReplicaRow(pContext);
        if(item != null){
            row.cid = item.getCid();
            row.lookupKey = item.getLookupKey();
        }
        row.rawContactId = pRawId;
        pCommands.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, pRawId))
                .withYieldAllowed(true).build());
        // pClearPhoto true selects DEL_DATA_SELECTION, so photo rows go too.
        deleteDataToBatch(pCommands, pRawId, true);
        return row;
    }

    /**
     * Queues an update that sets the raw contact's DELETED column to 1 instead of removing the
     * row; its data rows are left untouched.
     */
    public static void updateDeletedToBatch(ArrayList<ContentProviderOperation> pCommands, int pRawId){
        pCommands.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, pRawId))
                .withValue(ContactsContract.RawContacts.DELETED, 1).withYieldAllowed(true).build());
    }

    /**
     * Queues a delete limited to important_people rows of this raw contact, leaving every other
     * data row in place.
     */
    public static void deleteImportPplDataToBatch(ArrayList<ContentProviderOperation> pCommands, int pRawId){
        pCommands.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(DEL_IMPORTANT_PEOPLE_DATA,
                new String[]{String.valueOf(pRawId)}).withYieldAllowed(true).build());
    }

    /**
     * pClearPhoto true removes every data row of the raw contact; false keeps its photo rows. The
     * raw id goes in as a selection argument, not joined into the SQL text.
     */
    protected static void deleteDataToBatch(ArrayList<ContentProviderOperation> pCommands, int pRawId, boolean pClearPhoto){
        String[] delDataSelectionArgs = new String[]{String.valueOf(pRawId)};
        if(pClearPhoto){
            pCommands.add(ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(DEL_DATA_SELECTION, delDataSelectionArgs).withYieldAllowed(true).build());
        } else {
            pCommands.add(ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(DEL_DATA_WITH_PHOTO_SELECTION, delDataSelectionArgs).withYieldAllowed(true).build());
        }
    }

    /**
     * 转换{@link SyncContactResp.SyncContactRespItems}为{@link ContentProviderOperation} list
     */
    public static ReplicaRow insertContactToBatch(SyncContactResp.SyncContactRespItems pItem, ArrayList<ContentProviderOperation> pCommands, AccountPlus pAccount, Context pContext, boolean pIgnorePhoto){
        // Builds the row like updateContactToBatch, but with no raw id, since the raw contact only
        // gets one when the batch runs.
        ReplicaRow row = new ReplicaRow(pContext);
        row.cid = pItem.getCid();
        row.lookupKey = pItem.getLookupKey();
        if(pAccount != null){
            row.accountType = pAccount.type;
            row.accountName = pAccount.name;
        }
        String vCardStr = pItem.getVcard();
        VCard vCard = Ezvcard.parse(vCardStr).first();
        if(vCard != null){
            // rawIdPos is the list index the raw contact insert is about to take, and every data
            // insert back-references it to obtain the new id. E.g. with 5 operations already
            // queued, the raw contact lands at index 5 and data rows read result 5. It must be
            // read before insertRawContactToBatch adds to the list.
            final int rawIdPos = pCommands.size();
            insertRawContactToBatch(pCommands, pAccount);
            List<Photo> photos = vCard.getPhotos();
            if(photos != null && !photos.isEmpty()){
                row.photoUrl = vCard.getPhotos().get(0).getUrl();
            }
            // A photo is wanted only with a non-blank URL and pIgnorePhoto false; inline photo
            // data alone never sets this.
            boolean usePhoto = StringUtils.isNotBlank(row.photoUrl) && !pIgnorePhoto;
            // pNewContact true makes rawIdPos act as a batch index rather than a raw contact id.
            insertDataToBatch(vCard, usePhoto, true, rawIdPos, pCommands);
        } else {
            Log.error(LOG_TAG, "insertContactToBatch() 解析到的VCard对象为空！");
        }
        return row;
    }

    /**
     * Queues the raw contact insert that the following data rows point to through its index.
     */
    protected static void insertRawContactToBatch(ArrayList<ContentProviderOperation> pCommands, AccountPlus pAccount){
        // 有完整的账户信息时将其写入RAW_CONTACT
        if (pAccount != null && !StringUtils.isBlank(pAccount.name) && !StringUtils.isBlank(pAccount.type)) {
            pCommands.add(newInsertOperation(ContactsContract.RawContacts.CONTENT_URI)
                    .withYieldAllowed(false)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, pAccount.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, pAccount.name)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                            ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT).build());
        } else {
            pCommands.add(newInsertOperation(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                            ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .withYieldAllowed(false).build());
        }
    }

    /**
     * Every insert in this class is built here, so its URI always passes through
     * ContactsSyncUtils.addCallerIsSyncAdapterParameter first.
     */
    protected static ContentProviderOperation.Builder newInsertOperation(Uri pUri){
        return ContentProviderOperation.newInsert(ContactsSyncUtils.addCallerIsSyncAdapterParameter(pUri));
    }

    /**
     * Queues data rows for the vCard fields in a fixed order: name, nickname, phones, emails, IM
     * and SIP, postal addresses, organization, notes, websites and groups. pRawIdPos is a batch
     * index when pNewContact is true and a real raw id otherwise; each helper passes both straight
     * on.
     */
    protected static void insertDataToBatch(VCard pVcard, boolean pNeedPhoto, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        insertStructuredNameToBatch(pVcard.getStructuredName(), pNewContact, pRawIdPos, pCommands);
        insertNickNameToBatch(pVcard.getNickname(), pNewContact, pRawIdPos, pCommands);
        insertPhoneToBatch(pVcard.getTelephoneNumbers(), pNewContact, pRawIdPos, pCommands);
        insertEmailToBatch(pVcard.getEmails(), pNewContact, pRawIdPos, pCommands);
        insertImToBatch(pVcard.getImpps(), pNewContact, pRawIdPos, pCommands);
        addStructuredPostal(pVcard.getAddresses(), pNewContact, pRawIdPos, pCommands);
        insertOrganizationToBatch(pVcard.getOrganization(), pVcard.getTitles(), pNewContact, pRawIdPos, pCommands);
        insertNoteToBatch(pVcard.getNotes(), pNewContact, pRawIdPos, pCommands);
        insertWebSitesToBatch(pVcard.getUrls(), pNewContact, pRawIdPos, pCommands);
        insertGroupsToBatch(pVcard.getExtendedProperties(), pNewContact, pRawIdPos, pCommands);
    }

    /**
     * The one place a data insert is built. For a new contact RAW_CONTACT_ID is filled from the
     * result of the operation at index pRawIdPos in the same batch; otherwise pRawIdPos is stored
     * as the existing raw id. Mixing the two, a real id with true or an index with false, links
     * rows to the wrong contact.
     */
    protected static void insertSpecDataToBatch(boolean pIsNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands, ContentValues pValues){
        if(pIsNewContact){
            pCommands.add(newInsertOperation(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, pRawIdPos)
                    .withValues(pValues).build());
        }else{
            pCommands.add(newInsertOperation(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, pRawIdPos)
                    .withValues(pValues).build());
        }
    }

    protected static void insertStructuredNameToBatch(StructuredName structuredName, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        // A null name adds nothing.
        if(structuredName != null){
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            // 名
            if (StringUtils.isNotBlank(structuredName.getGiven())) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        structuredName.getGiven());
            }
            // 姓
            if (StringUtils.isNotBlank(structuredName.getFamily())) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        structuredName.getFamily());
            }
            // VCard的规范是多个，但是Android原生只能持有一个
            if (structuredName.getPrefixes() != null && structuredName.getPrefixes().size() > 0) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                        structuredName.getPrefixes().get(0));
            }

            if (structuredName.getSuffixes() != null && structuredName.getSuffixes().size() > 0) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                        structuredName.getSuffixes().get(0));
            }

            // MIMETYPE is already in values, so any non-null name yields a row, even one with no
            // name parts set.
            if (values.size() > 0) {
                insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
            }
        }
    }

    /**
     * 昵称存储为一条Data ： insert
     */
    protected static void insertNickNameToBatch(Nickname nickName, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        // Only the first nickname value is stored; e.g. values [Bob, Bobby] give one row with Bob.
        if (nickName != null && nickName.getValues() != null
                && !nickName.getValues().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

            // 昵称
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME,
                    nickName.getValues().get(0));
            insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
        }
    }

    /**
     * 存储ContentValues中存入电话的APP：
     * 电话数据单独存为一条Data ： insert
     */
    protected static void insertPhoneToBatch(List<Telephone> telephones, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (telephones != null && !telephones.isEmpty()) {

            // Each non-null telephone becomes its own row, with the number text stored as given.
            for (Telephone telephone : telephones) {
                if (telephone != null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                    // 号码
                    String number = telephone.getText();
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);

                    // 类型
                    TelephoneType type = null;
                    // Only the first type the set's iterator yields is mapped; a phone with no
                    // types gets no TYPE column.
                    Set<TelephoneType> types = telephone.getTypes();
                    if (types != null && !types.isEmpty()) {
                        type = types.iterator().next();
                    }
                    if (type != null) {

                        if (TelephoneType.HOME.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

                        } else if (TelephoneType.WORK.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

                        } else if (TelephoneType.CELL.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

                        } else if (TelephoneType.CAR.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_CAR);

                        } else if (TelephoneType.PAGER.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);

                        } else if (TelephoneType.FAX.equals(type)) {
                            // FAX maps to the work fax type and MSG to the MMS type.
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);

                        } else if (TelephoneType.MSG.equals(type)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MMS);
                        } else {

                            // Types outside the list become TYPE_CUSTOM with the vCard type text
                            // as LABEL; Contactables.TYPE names the same data2 column as
                            // Phone.TYPE.
                            values.put(ContactsContract.CommonDataKinds.Contactables.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    type.getValue());
                        }
                    }
                    insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                }
            }

        }
    }

    /**
     * 存储Contact对象中存入邮件的APP：
     * 邮件数据单独存为一条Data ： insert
     */
    protected static void insertEmailToBatch(List<Email> emails, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (emails != null && !emails.isEmpty()) {
            for (Email email : emails) {
                if (email != null) {
                    String emailStr = email.getValue();
                    // Emails whose address is blank are skipped entirely, so no row is queued for
                    // them.
                    if (!StringUtils.isBlank(emailStr)) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                        // 邮件
                        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                emailStr);

                        // 类型
                        Set<EmailType> emailTypes = email.getTypes();
                        if (emailTypes != null && !emailTypes.isEmpty()) {

                            // Only the first type is mapped: WORK and HOME directly, anything else
                            // as TYPE_CUSTOM with its text as LABEL; with no types the TYPE column
                            // is left out.
                            EmailType emailType = emailTypes.iterator().next();
                            if (EmailType.WORK.equals(emailType)) {
                                values.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                        ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                            } else if (EmailType.HOME.equals(emailType)) {
                                values.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                        ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                            } else {
                                values.put(ContactsContract.CommonDataKinds.Email.TYPE,
                                        ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                                values.put(ContactsContract.CommonDataKinds.Email.LABEL,
                                        emailType.getValue());
                            }
                        }
                        insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                    }
                }
            }
        }
    }

    /**
     * 存储Contact对象中即时通讯信息的APP：
     * 即时通讯数据单独存为一条Data ： insert
     *
     */
    protected static void insertImToBatch(List<Impp> ims, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (ims != null && !ims.isEmpty()) {
            for (Impp impp : ims) {
                if (impp != null) {
                    String protcl = impp.getProtocol();
                    String data = impp.getHandle();
                    ContentValues values = new ContentValues();
                    // vcard中sip类型的im要存储到SipAddress类型的data
                    if (StringUtils.equalsIgnoreCase(protcl, "sip")) {

                        values.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, data);

                    } else {

                        values.put(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                        values.put(ContactsContract.CommonDataKinds.Im.DATA, data);

                        // Known protocol names are compared ignoring case and mapped to platform
                        // constants, e.g. QQ and qq both give PROTOCOL_QQ.
                        if (StringUtils.equalsIgnoreCase(protcl, "aim")) {
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);

                        } else if (StringUtils.equalsIgnoreCase(protcl, "ymsgr")) {
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);

                        } else if (StringUtils.equalsIgnoreCase(protcl, "msnim")) {
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);

                        } else if (StringUtils.equalsIgnoreCase(protcl, "skype")) {
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);

                        } else if (StringUtils.equalsIgnoreCase(protcl, "qq")) {
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                    ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);

                        } else {
                            // Any other protocol, null included, is stored as -1 with the raw
                            // protocol text in CUSTOM_PROTOCOL.
                            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1);
                            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, protcl);
                        }

                        Set<ImppType> types = impp.getTypes();
                        if (types != null && !types.isEmpty()) {
                            // Only the first IM type is mapped; WORK and HOME directly, others as
                            // TYPE_CUSTOM with the type text as LABEL.
                            ImppType imppType = types.iterator().next();
                            if (imppType != null) {

                                if (ImppType.WORK.equals(imppType)) {
                                    values.put(ContactsContract.CommonDataKinds.Im.TYPE,
                                            ContactsContract.CommonDataKinds.Im.TYPE_WORK);

                                } else if (ImppType.HOME.equals(imppType)) {

                                    values.put(ContactsContract.CommonDataKinds.Im.TYPE,
                                            ContactsContract.CommonDataKinds.Im.TYPE_HOME);
                                } else {
                                    values.put(ContactsContract.CommonDataKinds.Im.TYPE,
                                            ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
                                    values.put(ContactsContract.CommonDataKinds.Im.LABEL,
                                            imppType.getValue());
                                }
                            }

                        }
                    }

                    // values always holds at least MIMETYPE here, so every non-null IM entry
                    // yields a row.
                    if (values.size() > 0) {
                        insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                    }
                }
            }
        }

    }

    /**
     * 存储Contact对象中地址数据的APP：
     * 地址数据单独存为一条Data ： insert
     *
     */
    protected static void addStructuredPostal (List<Address> addresses, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (addresses != null && !addresses.isEmpty()) {
            for (Address address : addresses) {
                if (address != null) {
                    // Each non-null address becomes a row. Every part is put even when null, so
                    // missing parts are written as null columns; the vCard label fills
                    // FORMATTED_ADDRESS and locality fills CITY.
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                            address.getLabel());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            address.getCountry());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            address.getLocality());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            address.getRegion());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            address.getStreetAddress());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                            address.getPoBox());
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            address.getPostalCode());

                    Set<AddressType> types = address.getTypes();
                    if (types != null && !types.isEmpty()) {

                        // Only the first type is mapped; HOME and WORK directly, anything else as
                        // TYPE_CUSTOM with its text as LABEL.
                        AddressType type = types.iterator().next();
                        if (type != null) {
                            if (AddressType.HOME.equals(type)) {
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);

                            } else if (AddressType.WORK.equals(type)) {
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

                            } else {
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                        type.getValue());
                            }
                        }
                    }
                    insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                }
            }
        }

    }

    /**
     * 存储Contact对象中单位和职位信息的APP：
     * 单位信息和职位信息数据单独存为一条Data ： insert
     *
     * @param organization
     * @param titles
     */
    protected static void insertOrganizationToBatch(Organization organization, List<Title> titles, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        // Company and title share a single Organization row, filled from both inputs below.
        ContentValues values = new ContentValues();
        if (organization != null && organization.getValues() != null
                && organization.getValues().size() > 0) {

            values.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            // All organization values are joined with commas, e.g. [Acme, Sales] gives Acme,Sales.
            String data = StringUtils.join(organization.getValues(), ",");
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, data);
        }

        if (titles != null && !titles.isEmpty()) {

            // MIMETYPE is added here only when no company was set, so it is written once either
            // way.
            if (values.size() == 0) {
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            }
            // Only the first title is kept.
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE,
                    titles.get(0).getValue());
        }
        // values stays empty when there is neither company nor title, and then nothing is queued.
        if (values.size() > 0) {
            insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
        }
    }

    /**
     * 存储Contact对象中notes的APP：
     * note数据单独存为一条Data ： insert
     *
     */
    protected static void insertNoteToBatch(List<Note> notes, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (notes != null && !notes.isEmpty()) {
            for (Note note : notes) {
                String originNote = note.getValue();
                // ImportantContactHelper.extractInfoAndNote splits the note text into a note part
                // and an index part; each part present becomes its own row, so one vCard note can
                // give zero, one or two rows.
                ImportantContactHelper.ConstructedNote constructedNote = ImportantContactHelper.extractInfoAndNote(originNote);
                if (constructedNote.hasNote()) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Note.NOTE,
                            constructedNote.note);
                    insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                }
                if (constructedNote.hasIndex()) {
                    ContentValues values = new ContentValues();
                    // The index part goes into an important_people row with the index in DATA1 and
                    // the helper's unknown field in DATA2; deleteImportPplDataToBatch removes rows
                    // by this same mime type.
                    values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/important_people");
                    values.put(ContactsContract.Data.DATA1, constructedNote.index);
                    values.put(ContactsContract.Data.DATA2, constructedNote.unknown);
                    insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                }

            }
        }

    }

    /**
     * 存储Contact对象中url类型信息的APP：
     * website类型信息存为一条Data : insert
     *
     * @param urls
     */
    protected static void insertWebSitesToBatch(List<Url> urls, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (urls != null && !urls.isEmpty()) {
            // Each URL becomes one Website row holding its value as given, with no TYPE column.
            for (Url url : urls) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Website.URL, url.getValue());
                insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
            }
        }
    }
    /**
     * 存储Contact对象中X-GROUP分组信息的APP：
     * 每个分组存为一条group_membership类型的Data : insert
     */
    protected static void insertGroupsToBatch(List<RawProperty> pProperties, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (pProperties != null && !pProperties.isEmpty()) {
            for (RawProperty property : pProperties) {
                // Only extended properties named X-GROUP, in any case, are used; all others are
                // ignored.
                if (StringUtils.equalsIgnoreCase("X-GROUP",
                        property.getPropertyName())) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    // insertContactGroup runs now, while the batch is being built, not when the
                    // batch is applied; its return value is stored as GROUP_ROW_ID, one membership
                    // row per X-GROUP property.
                    values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                            ContactGroupHelper.getInstance().insertContactGroup(property.getValue()));
                    insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
                }
            }
        }
    }

    protected static void insertPhotoToBatch(List<Photo> photos, boolean pNewContact, int pRawIdPos, ArrayList<ContentProviderOperation> pCommands){
        if (photos != null && !photos.isEmpty()) {
            // 目前只处理一个相片
            Photo photo = photos.get(0);
            // A non-blank URL takes precedence: the photo is downloaded and inline data is not
            // consulted, even when the download yields nothing.
            String url = photo.getUrl();
            ContentValues values = new ContentValues();
            if (StringUtils.isNotBlank(url)) {
                // A blocking network read on the calling thread; it returns null after the retry
                // budget runs out.
                byte[] data = downloadPhotoData(url, MAX_DOWNLOAD_RETRY);
                if(data != null && data.length > 0){
                    
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, data);
                }

            } else if (photo.getData() != null) {
                values.put(
                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                        photo.getData());
            }
            // A row is queued only when photo bytes were obtained; until then values holds at most
            // the photo column.
            if(values.size() > 0){
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                // 设置该条Photo为主Photo
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                insertSpecDataToBatch(pNewContact, pRawIdPos, pCommands, values);
            }
        }

    }

    /**
     * Makes one attempt per call and, on any Exception or OutOfMemoryError, calls itself with the
     * count lowered by one; at 0 it returns null without trying. With 3, a URL that always fails
     * is tried at 3, 2 and 1, then the call at 0 gives null.
     */
    protected static byte[] downloadPhotoData(final String url, int maxDownloadRetry){
        try{
            // A malformed URL throws from new URL, which is caught like a failed read and retried
            // until the count runs out; a zero-length result is returned as is and the caller
            // checks the length.
            return maxDownloadRetry > 0 ? IOUtils.toByteArray(new URL(url)) : null;
        } catch (Exception e){
            Log.error(LOG_TAG, "downloadPhotoData() encountered exception!", e);
            return downloadPhotoData(url, maxDownloadRetry - 1);
        } catch (OutOfMemoryError oom){
            Log.error(LOG_TAG, "downloadPhotoData() encountered OutOfMemoryError ! Retry ...", oom);
            return downloadPhotoData(url, maxDownloadRetry - 1);
        }
    }
}
