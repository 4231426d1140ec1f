/*
 * A single shared instance wraps the application's ContentResolver and works on the phone's
 * address book. Reading returns every stored phone number. Adding builds one batch: its first
 * operation inserts a raw contact with no account, and each later data row takes that contact's id
 * by back reference to result 0. Deleting looks up raw contact ids by exact number and deletes
 * each one. Adding reports failure as false, while the read and delete methods return nothing on a
 * null cursor.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

/** Customers in the phone's address book: list the numbers, add one, delete by number. */
public class ContactsUtil {
    private static ContactsUtil instance;
    private final ContentResolver resolver;

    /**
     * Uses the application context, so the cached instance does not keep an Activity alive.
     */
    private ContactsUtil(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Synchronized so that two threads cannot create two instances; the context of the first call
     * is used, and later calls ignore theirs.
     */
    public static synchronized ContactsUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsUtil(context);
        }
        return instance;
    }

    /** The phone numbers of all contacts, as stored. */
    public ArrayList<String> getContactNames() {
        ArrayList<String> numbers = new ArrayList<String>();
        // One entry per phone row, so a contact with two numbers gives two entries, and duplicates
        // are kept; a null cursor gives an empty list.
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    numbers.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }

    /** Adds a contact with a mobile number, an address and, when given, gender, e-mail and note. */
    public boolean addContact(String name, String phone, String address, String gender, String email, String note) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This insert must stay first, because every withValueBackReference(..., 0) below takes
        // its raw contact id from the result of operation 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        addData(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        if (!TextUtils.isEmpty(phone)) {
            // Written inline rather than through addData because the number also needs
            // TYPE_MOBILE.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        addData(ops, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, address);
        addData(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
        // For example, gender "M" and note "VIP" give "M VIP", gender alone gives "M", and when
        // both are empty addData adds no note row.
        String text = TextUtils.isEmpty(note) ? gender : (TextUtils.isEmpty(gender) ? note : gender + " " + note);
        addData(ops, Note.CONTENT_ITEM_TYPE, Note.NOTE, text);
        // Any exception from the batch is printed and returned as false.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or empty value adds no row.
     */
    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value) {
        if (!TextUtils.isEmpty(value)) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, mimeType)
                    .withValue(column, value).build());
        }
    }

    /** Deletes every contact that has this phone number. */
    public void deleteContactByPhone(String phone) {
        // The selection is an exact match on the stored text, so "138 0000" does not match
        // "1380000".
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.RAW_CONTACT_ID},
                Phone.NUMBER + "=?", new String[]{phone}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A raw contact with the number on two rows is deleted on the first match; the
                    // second delete matches nothing.
                    resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?",
                            new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        }
    }
}
