/*
 * Turns rows of the Android contacts Data table into ezvcard VCard objects, grouped by raw contact
 * id. parseCursor2VCard walks the cursor once and sends each row, by its MIME type, to a private
 * parse method. That method adds or replaces properties on the VCard for that raw contact. After
 * the walk, any card still without a formatted name gets a fixed placeholder name. Column indexes
 * for DATA1 to DATA15 are looked up once per cursor and passed to every parse method, so their
 * reads cost no further lookups.
 */
package com.samsung.multidevicecloud.contactssync.common;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.samsung.multidevicecloud.contactssync.platform.ContactGroupHelper;
import com.samsung.multidevicecloud.contactssync.platform.ImportantContactHelper;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.Encoding;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.ImppType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.ProductId;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 * The factory has no instance fields, so every caller shares one instance and all per-call state
 * lives in locals and the returned map.
 */
public class VCardFactory {

    /**
     * Placeholder written into both FN and the family part of N for cards that never got a
     * formatted name.
     */
    private static final String DEFAULT_NAME = "未命名联系人";

    private static final String NORNEVIK_ANDROID = "Nornevik Android";

    /**
     * Lazily created by getsInstance and never reset.
     */
    private static VCardFactory sInstance;

    private VCardFactory() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; every later call returns
     * the same object.
     */
    public static synchronized VCardFactory getsInstance() {
        if (sInstance == null) {
            sInstance = new VCardFactory();
        }
        return sInstance;
    }

    /**
     * Each new card is stamped with version 3.0 and the product id constant before any row data is
     * added.
     */
    public VCard createVCard4() {
        VCard vcard = new VCard();
        vcard.setVersion(VCardVersion.V3_0);
        vcard.setProductId(new ProductId(NORNEVIK_ANDROID));
        return vcard;
    }

    /**
     * The cursor must expose RAW_CONTACT_ID, MIMETYPE and DATA1 to DATA15, and photo rows also
     * need data_sync1; the cursor is moved but not closed, so the caller still owns it.
     */
    public Map<Long, VCard> parseCursor2VCard(Cursor dataCursor) {

        Map<Long, VCard> vcardMap = null;

        // Null and empty cursors both yield null rather than an empty map, so callers must check
        // for null.
        if (dataCursor == null || !dataCursor.moveToFirst()) {
            return vcardMap;
        }

        // The row count is only an upper bound on distinct contacts, since one contact usually
        // spans many rows.
        vcardMap = new HashMap<Long, VCard>(dataCursor.getCount());

        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
        // projection missing any of these columns fails before any row is read.
        int rawContactCol = dataCursor.getColumnIndexOrThrow(Data.RAW_CONTACT_ID);
        int mimeTypeCol = dataCursor.getColumnIndexOrThrow(Data.MIMETYPE);
        Map<String, Integer> dataColIndexMap = getDataColIndexNameMap(dataCursor);
        do {
            VCard vcard;
            long rawContactId = dataCursor.getLong(rawContactCol);
            String mimeType = dataCursor.getString(mimeTypeCol);

            // Rows for the same raw contact need not be adjacent; a card is reused whenever its id
            // was seen earlier in the cursor.
            if (vcardMap.containsKey(rawContactId)) {
                vcard = vcardMap.get(rawContactId);
            } else {
                vcard = createVCard4();
            }

            // Rows whose MIME type matches no branch add no properties, but the contact still gets
            // a card, and so later the default name.
            if (StringUtils.equals(mimeType, "vnd.android.cursor.item/name")) {
                parseStructuredName(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/nickname")) {
                parseNickName(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/phone_v2")) {
                parsePhone(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/email_v2")) {
                parseEmail(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/im")) {
                parseIm(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/postal-address_v2")) {
                parseStructuredPostal(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/organization")) {
                parseOrganization(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/sip_address")) {
                parseSipAddress(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/note")) {
                parseNote(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/website")) {
                parseWebSite(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/photo")) {
                parsePhoto(vcard, dataCursor);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/important_people")) {
                parseImportantPeopleIndex(vcard, dataCursor, dataColIndexMap);
            } else if (StringUtils.equals(mimeType, "vnd.android.cursor.item/group_membership")) {
                parseGroup(vcard, dataCursor, dataColIndexMap);
            }

            // For a contact already in the map this re-puts the same object; it matters only for
            // the first row of a new contact.
            vcardMap.put(rawContactId, vcard);
        } while (dataCursor.moveToNext());

        // Runs after every row is read, because a name row may come after other rows of the same
        // contact. Example: a contact with only a phone row ends with FN and N set to the
        // placeholder.
        Iterator<Entry<Long, VCard>> iter = vcardMap.entrySet().iterator();
        while (iter.hasNext()) {
            VCard vcard = iter.next().getValue();
            if (vcard.getFormattedNames().isEmpty()) {
                setDefaultName(vcard);
            }
        }
        return vcardMap;
    }

    /**
     * Sets FN and N together, both tagged UTF-8, so a nameless card still carries both name
     * properties.
     */
    private void setDefaultName(VCard vcard) {
        FormattedName fName = new FormattedName(DEFAULT_NAME);
        fName.addParameter("CHARSET", "UTF-8");
        vcard.setFormattedName(fName);
        StructuredName sName = new StructuredName();
        sName.setFamily(DEFAULT_NAME);
        sName.addParameter("CHARSET", "UTF-8");
        vcard.setStructuredName(sName);
    }

    /**
     * DATA1 feeds FN and DATA2 to DATA6 feed N. A second name row for the same contact replaces N
     * but leaves the first row's FN.
     */
    private void parseStructuredName(VCard vcard, Cursor cursor,
            Map<String, Integer> dataColIndexMap) {

        // FN is taken only from the first name row seen. A null DATA1 gives an empty FN, not a
        // missing one, so the placeholder pass will not replace it.
        if (vcard.getFormattedNames() == null || vcard.getFormattedNames().isEmpty()) {
            String fn = cursor.getString(dataColIndexMap.get(Data.DATA1));
            FormattedName formattedName = new FormattedName(StringUtils.trimToEmpty(fn));
            formattedName.addParameter("CHARSET", "UTF-8");
            vcard.setFormattedName(formattedName);
        }

        StructuredName name = new StructuredName();
        String prefix = cursor.getString(dataColIndexMap.get(Data.DATA4));
        if (StringUtils.isNotBlank(prefix)) {
            name.addPrefix(prefix);
        }

        // The DATA3 value becomes the N family part; null trims to an empty string, so family is
        // always set.
        String firstName = StringUtils.trimToEmpty(cursor.getString(dataColIndexMap
                .get(Data.DATA3)));
        name.setFamily(firstName);
        // DATA5 and DATA2 are joined with no separator, for example "Li" and "Wei" give "LiWei".
        // The given part is set only when the result is non-empty.
        StringBuilder given = new StringBuilder();
        given.append(StringUtils.trimToEmpty(cursor
                .getString(dataColIndexMap.get(Data.DATA5))));
        given.append(StringUtils.trimToEmpty(cursor.getString(dataColIndexMap
                .get(Data.DATA2))));
        if (given.length() > 0) {
            name.setGiven(given.toString());
        }
        String suffix = cursor.getString(dataColIndexMap.get(Data.DATA6));
        if (StringUtils.isNotBlank(suffix)) {
            name.addSuffix(suffix);
        }
        name.addParameter("CHARSET", "UTF-8");
        vcard.setStructuredName(name);
    }

    private void parseNickName(VCard vcard, Cursor cursor, Map<String, Integer> dataColIndexMap) {
        String nn = cursor.getString(dataColIndexMap.get(Data.DATA1));
        if (StringUtils.isNotBlank(nn)) {
            Nickname nickname = new Nickname();
            nickname.addValue(nn);
            nickname.addParameter("CHARSET", "UTF-8");
            vcard.setNickname(nickname);
        }

    }

    /**
     * Every phone row adds a TEL property, even when the number is null or blank.
     */
    private void parsePhone(VCard vcard, Cursor cursor, Map<String, Integer> dataColIndexMap) {
        String number = cursor.getString(dataColIndexMap.get(Data.DATA1));
        Telephone tel = new Telephone(number);
        int androidPhoneType = cursor.getInt(dataColIndexMap.get(Data.DATA2));
        TelephoneType vcardPhoneType = null;

        // Android types not listed here, such as main or other, leave the TEL with no TYPE
        // parameter. Home and work fax both become FAX, and mobile and work mobile both become
        // CELL.
        switch (androidPhoneType) {
            case Phone.TYPE_HOME:
                vcardPhoneType = TelephoneType.HOME;
                break;
            case Phone.TYPE_WORK:
                vcardPhoneType = TelephoneType.WORK;
                break;
            case Phone.TYPE_FAX_HOME:
            case Phone.TYPE_FAX_WORK:
                vcardPhoneType = TelephoneType.FAX;
                break;
            case Phone.TYPE_PAGER:
            case Phone.TYPE_WORK_PAGER:
                vcardPhoneType = TelephoneType.PAGER;
                break;
            case Phone.TYPE_MOBILE:
            case Phone.TYPE_WORK_MOBILE:
                vcardPhoneType = TelephoneType.CELL;
                break;
            case Phone.TYPE_CAR:
                vcardPhoneType = TelephoneType.CAR;
                break;
            case Phone.TYPE_ISDN:
                vcardPhoneType = TelephoneType.ISDN;
                break;
        }
        if (vcardPhoneType != null) {
            tel.addType(vcardPhoneType);
        }
        tel.addParameter("CHARSET", "UTF-8");
        vcard.addTelephoneNumber(tel);
    }

    /**
     * Like phones, every email row adds an EMAIL property, and only three Android types carry over
     * as a TYPE.
     */
    private void parseEmail(VCard vcard, Cursor cursor, Map<String, Integer> dataColIndexMap) {
        String email = cursor.getString(dataColIndexMap.get(Data.DATA1));
        Email vcardEmail = new Email(email);

        int androidType = cursor.getInt(dataColIndexMap.get(Data.DATA2));
        EmailType vcardType = null;
        switch (androidType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                vcardType = EmailType.HOME;
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                vcardType = EmailType.WORK;
                break;
            // Android's mobile email type is sent as INTERNET, since the switch has no mobile
            // email type to map it to.
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                vcardType = EmailType.INTERNET;
                break;
        }
        if (vcardType != null) {
            vcardEmail.addType(vcardType);
        }
        vcardEmail.addParameter("CHARSET", "UTF-8");
        vcard.addEmail(vcardEmail);
    }

    /**
     * DATA2 chooses the optional HOME or WORK type, and DATA5 chooses the IMPP scheme for the
     * DATA1 handle.
     */
    private void parseIm(VCard vcard, Cursor cursor, Map<String, Integer> dataColIndexMap) {

        int androidImType = cursor.getInt(dataColIndexMap.get(Data.DATA2));
        Impp impp;
        ImppType imppType = null;
        switch (androidImType) {
            case Im.TYPE_HOME:
                imppType = ImppType.HOME;
                break;
            case Im.TYPE_WORK:
                imppType = ImppType.WORK;
                break;
        }
        String handle = cursor.getString(dataColIndexMap.get(Data.DATA1));
        int protocolType = cursor.getInt(dataColIndexMap.get(Data.DATA5));
        // Protocols without a case, including custom protocols, fall to the "other" scheme, so
        // every IM row yields an IMPP property.
        switch (protocolType) {
            case Im.PROTOCOL_MSN:
                impp = Impp.msn(handle);
                break;
            case Im.PROTOCOL_QQ:
                impp = new Impp("qq", handle);
                break;
            case Im.PROTOCOL_GOOGLE_TALK:
                impp = new Impp("gtalk", handle);
                break;
            case Im.PROTOCOL_SKYPE:
                impp = Impp.skype(handle);
                break;
            case Im.PROTOCOL_ICQ:
                impp = Impp.icq(handle);
                break;
            case Im.PROTOCOL_JABBER:
                impp = new Impp("jabber", handle);
                break;
            case Im.PROTOCOL_AIM:
                impp = Impp.aim(handle);
                break;
            case Im.PROTOCOL_YAHOO:
                impp = Impp.yahoo(handle);
                break;
            default:
                impp = new Impp("other", handle);
                break;
        }

        if (imppType != null) {
            impp.addType(imppType);
        }
        impp.addParameter("CHARSET", "UTF-8");
        vcard.addImpp(impp);
    }

    /**
     * Maps DATA10 to country, DATA7 to locality, DATA8 to region, DATA4 to street, DATA5 to PO box
     * and DATA9 to postal code. Null columns are passed straight to the setters.
     */
    private void parseStructuredPostal(VCard vcard, Cursor fn,
            Map<String, Integer> dataColIndexMap) {

        Address address = new Address();
        String country = fn.getString(dataColIndexMap.get(Data.DATA10));
        address.setCountry(country);
        String city = fn.getString(dataColIndexMap.get(Data.DATA7));
        address.setLocality(city);
        String region = fn.getString(dataColIndexMap.get(Data.DATA8));
        address.setRegion(region);
        String street = fn.getString(dataColIndexMap.get(Data.DATA4));
        address.setStreetAddress(street);
        String postbox = fn.getString(dataColIndexMap.get(Data.DATA5));
        address.setPoBox(postbox);
        String postcode = fn.getString(dataColIndexMap.get(Data.DATA9));
        address.setPostalCode(postcode);
        address.addParameter("CHARSET", "UTF-8");
        int typeCode = fn.getInt(dataColIndexMap.get(Data.DATA2));
        AddressType type = null;
        // Only home and work carry over; any other postal type adds no TYPE parameter.
        switch (typeCode) {
            case StructuredPostal.TYPE_HOME:
                type = AddressType.HOME;
                break;
            case StructuredPostal.TYPE_WORK:
                type = AddressType.WORK;
                break;
        }

        if (type != null) {
            address.addType(type);
        }
        vcard.addAddress(address);
    }

    /**
     * The DATA4 value is added as a TITLE even when null, and each organization row adds its own
     * TITLE and ORG.
     */
    private void parseOrganization(VCard vcard, Cursor fn, Map<String, Integer> dataColIndexMap) {
        // Job title
        String title = fn.getString(dataColIndexMap.get(Data.DATA4));
        vcard.addTitle(title);

        // ORG values are positional, so the order DATA1, then DATA5, then DATA6 sets which part
        // each value fills in the output.
        Organization org = new Organization();
        String company = fn.getString(dataColIndexMap.get(Data.DATA1));
        org.addValue(company);
        // Organization Department
        String department = fn.getString(dataColIndexMap.get(Data.DATA5));
        org.addValue(department);
        String jobDesc = fn.getString(dataColIndexMap.get(Data.DATA6));
        org.addValue(jobDesc);

        org.addParameter("CHARSET", "UTF-8");
        vcard.addOrganization(org);
    }

    /**
     * A SIP row is written as an IMPP with the "sip" scheme, so it sits among the IM entries on
     * the card.
     */
    private void parseSipAddress(VCard vcard, Cursor fn, Map<String, Integer> dataColIndexMap) {
        String sipAddr = fn.getString(dataColIndexMap.get(Data.DATA1));
        Impp impp = new Impp("sip", sipAddr);
        int typeCode = fn.getInt(dataColIndexMap.get(Data.DATA2));
        ImppType type = null;
        switch (typeCode) {
            case SipAddress.TYPE_HOME:
                type = ImppType.HOME;
                break;
            case SipAddress.TYPE_WORK:
                type = ImppType.WORK;
                break;
        }
        if (type != null) {
            impp.addType(type);
        }
        impp.addParameter("CHARSET", "UTF-8");
        vcard.addImpp(impp);
    }

    private void parseNote(VCard vcard, Cursor fn, Map<String, Integer> dataColIndexMap) {
        String noteStr = fn.getString(dataColIndexMap.get(Data.DATA1));
        Note note = new Note(noteStr);
        note.addParameter("CHARSET", "UTF-8");
        vcard.addNote(note);
    }

    /**
     * ImportantContactHelper builds a note string from DATA1 and DATA2. A NOTE is added only when
     * that string is non-empty, next to any plain note rows.
     */
    private void parseImportantPeopleIndex(VCard vcard, Cursor fn,
            Map<String, Integer> dataColIndexMap) {
        String index = fn.getString(dataColIndexMap.get(Data.DATA1));
        String unknown = fn.getString(dataColIndexMap.get(Data.DATA2));
        String resultNote = ImportantContactHelper.getConstructedNoteString(index,
                unknown);
        if (!TextUtils.isEmpty(resultNote)) {
            Note note = new Note(resultNote);
            note.addParameter("CHARSET", "UTF-8");
            vcard.addNote(note);
        }
    }


    private void parseWebSite(VCard vcard, Cursor fn, Map<String, Integer> dataColIndexMap) {
        String webUrl = fn.getString(dataColIndexMap.get(Data.DATA1));
        Url url = new Url(webUrl);
        url.addParameter("CHARSET", "UTF-8");
        vcard.addUrl(url);
    }

    /**
     * DATA1 holds a group row id. ContactGroupHelper turns it into a name that is stored as the
     * X-GROUP extended property, one per membership row.
     */
    private void parseGroup(VCard vcard, Cursor fn, Map<String, Integer> dataColIndexMap) {
        long groupId = fn.getLong(dataColIndexMap.get(Data.DATA1));
        vcard.addExtendedProperty("X-GROUP",
                ContactGroupHelper.getInstance().getGroupName(groupId));
    }

    /**
     * The photo URL comes from the data_sync1 column, read by name, so a cursor without it throws
     * on the first photo row.
     */
    private void parsePhoto(VCard vcard, Cursor fn) {
        int imgUrlIdx = fn.getColumnIndexOrThrow("data_sync1");
        String imgUrl = fn.getString(imgUrlIdx);
        setPhotoURL(vcard, imgUrl);
    }

    /**
     * Only the first non-blank URL is kept; once a card has a photo, later calls change nothing,
     * so the first photo row in cursor order wins.
     */
    public static void setPhotoURL(VCard vCard, String photoURL) {
        if (StringUtils.isNotBlank(photoURL)
                && (vCard.getPhotos() == null || vCard.getPhotos().size() == 0)) {
            Photo photo = new Photo(photoURL, ImageType.JPEG);
            photo.getParameters().setEncoding(Encoding.QUOTED_PRINTABLE);
            vCard.addPhoto(photo);
        }
    }

    /**
     * Keys are the DATA column names and values their indexes in this cursor. It is built once per
     * parse, and every parse method indexes into it, so any missing DATA column throws here.
     */
    private Map<String, Integer> getDataColIndexNameMap(Cursor cursor) {
        Map<String, Integer> dataColMap = new HashMap<String, Integer>(15);
        dataColMap.put(Data.DATA1,
                cursor.getColumnIndexOrThrow(Data.DATA1));
        dataColMap.put(Data.DATA2,
                cursor.getColumnIndexOrThrow(Data.DATA2));
        dataColMap.put(Data.DATA3,
                cursor.getColumnIndexOrThrow(Data.DATA3));
        dataColMap.put(Data.DATA4,
                cursor.getColumnIndexOrThrow(Data.DATA4));
        dataColMap.put(Data.DATA5,
                cursor.getColumnIndexOrThrow(Data.DATA5));
        dataColMap.put(Data.DATA6,
                cursor.getColumnIndexOrThrow(Data.DATA6));
        dataColMap.put(Data.DATA7,
                cursor.getColumnIndexOrThrow(Data.DATA7));
        dataColMap.put(Data.DATA8,
                cursor.getColumnIndexOrThrow(Data.DATA8));
        dataColMap.put(Data.DATA9,
                cursor.getColumnIndexOrThrow(Data.DATA9));
        dataColMap.put(Data.DATA10,
                cursor.getColumnIndexOrThrow(Data.DATA10));
        dataColMap.put(Data.DATA11,
                cursor.getColumnIndexOrThrow(Data.DATA11));
        dataColMap.put(Data.DATA12,
                cursor.getColumnIndexOrThrow(Data.DATA12));
        dataColMap.put(Data.DATA13,
                cursor.getColumnIndexOrThrow(Data.DATA13));
        dataColMap.put(Data.DATA14,
                cursor.getColumnIndexOrThrow(Data.DATA14));
        dataColMap.put(Data.DATA15,
                cursor.getColumnIndexOrThrow(Data.DATA15));
        return dataColMap;
    }
}
