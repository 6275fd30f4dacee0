/*
 * Checks AiqDatabaseHelper's upgrades from versions 13 and 12 and the keys that include the
 * solution. The version 13 case writes a row and sets the version on a database the helper opened,
 * then asks for another name so the helper reopens "v13" and upgrades it; the version 12 case
 * builds the old tables by hand before the helper first opens the file. The last test stores one
 * message id under two solutions through MessageManagerImpl.
 */
package com.melvovel.aiqcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.protocol.ServerMessage;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvovel.testing.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AiqDatabaseHelperTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void version13DatabaseIsUpgradedWithItsDocuments() {
        // The helper opens "v13" at its current schema; setting version 13 afterwards makes the
        // next open run the upgrade from 13.
        SQLiteDatabase old = AiqDatabaseHelper.getInstance(context(), "v13").getWritableDatabase();
        ContentValues note = new ContentValues();
        note.put("id", "note-1");
        note.put("rev", 1);
        note.put("type", "note");
        note.put("data", "{}");
        note.put("status", 0);
        note.put("solution", "notes");
        old.insertOrThrow("Document", null, note);
        old.setVersion(13);

        // As on an account switch and back: the helper closes the database and opens it again.
        AiqDatabaseHelper.getInstance(context(), "other");
        SQLiteDatabase db = AiqDatabaseHelper.getInstance(context(), "v13").getWritableDatabase();
        note.put("id", "note-2");
        db.insertOrThrow("Document", null, note);
        // A second switch and reopen checks that the row added after the upgrade survives and the
        // version is 14; the count of 2 is note-1 plus note-2.
        AiqDatabaseHelper.getInstance(context(), "other");
        db = AiqDatabaseHelper.getInstance(context(), "v13").getWritableDatabase();
        assertEquals(14, db.getVersion());
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Document"));
    }

    @Test
    public void version12DatabaseGetsLocalDocumentsUniquePerIdAndSolution() {
        // The tables as version 12 left them, before the solution column (only the columns the upgrade uses).
        SQLiteDatabase old = context().openOrCreateDatabase("AIQ_v12", Context.MODE_PRIVATE, null);
        for (String table : new String[]{"Document (id TEXT)", "Attachment (documentId TEXT, name TEXT)",
                "ServerMessage (documentId TEXT)", "ClientMessage (id TEXT)", "MessageAttachment (messageId TEXT, name TEXT)",
                "LocalDocument (id TEXT, type TEXT, data TEXT)", "LocalAttachment (documentId TEXT, name TEXT)"}) {
            // Each entry is "Name (columns)", so the first statement is CREATE TABLE Document (id
            // TEXT).
            old.execSQL("CREATE TABLE " + table);
        }
        old.setVersion(12);
        // The file is closed before the helper opens it; the helper's name "v12" matches the file
        // AIQ_v12 opened here.
        old.close();

        SQLiteDatabase db = AiqDatabaseHelper.getInstance(context(), "v12").getWritableDatabase();
        ContentValues document = new ContentValues();
        document.put("id", "draft-1");
        document.put("type", "draft");
        document.put("data", "{}");
        document.put("solution", "notes");
        db.insertOrThrow("LocalDocument", null, document);
        // The repeated id and solution must be refused; SQLiteDatabase.insert returns -1 on a
        // constraint conflict, where insertOrThrow would throw.
        assertEquals(-1, db.insert("LocalDocument", null, document));
    }

    @Test
    public void sameMessageIsStoredForTwoSolutions() {
        AppTestSupport.login();
        MessageManagerImpl messages = new MessageManagerImpl(context());
        // Both messages share id "msg-1" and differ only in solution, so both gets below find a
        // row only if the solution is part of the key.
        messages.insert(new ServerMessage.Builder().withId("msg-1").ofType("notice").inSolution("field-service").build());
        messages.insert(new ServerMessage.Builder().withId("msg-1").ofType("notice").inSolution("notes").build());
        assertNotNull(messages.get("msg-1", "field-service"));
        assertNotNull(messages.get("msg-1", "notes"));
    }
}
