/*
 * Checks Database against a fresh Robolectric database for each test: table-version values and the
 * special values for an empty name, an unknown name and a forced update; rawQuery's defaults and
 * the tables it accepts; listing by ordre with an active-only filter; updates and deletes by id;
 * and the language lookups. Rows go in through the insert helper or directly with ContentValues
 * into tbl_lng and tbl_langs.
 */
package com.lorneno.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules of the database library. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Database db;

    @Before
    public void setUp() {
        db = new Database(RuntimeEnvironment.getApplication(), 0);
    }

    /**
     * Only id, ordre, ISO code and active vary; the other fields are fixed, and the insert must
     * report success.
     */
    private void insert(int id, int ordre, String iso, int active) {
        assertTrue(db.InsertCurrencyData(new Currencies(id, ordre, 1, iso, active, 1, iso, "", iso + ".png", 2f, 3f, 0)));
    }

    /**
     * Joins the ISO codes in list order with single spaces; an empty list gives an empty string.
     */
    private static String codes(List<Currencies> list) {
        StringBuilder codes = new StringBuilder();
        for (Currencies c : list) codes.append(c.getCodeIso()).append(' ');
        return codes.toString().trim();
    }

    @Test
    public void tableVersionsAndTheirSentinels() {
        // On a fresh database every known table reports -1, while an empty name gives -1000 and an
        // unknown table gives -2000.
        for (String table : new String[]{"tbl_currency", "tbl_lng", "tbl_versions", "tbl_langs"}) {
            assertEquals(-1, db.GetTableVersions(table));
        }
        assertEquals(-1000, db.GetTableVersions(""));
        assertEquals(-2000, db.GetTableVersions("tbl_other"));

        // A named table updates only that table's version, but an empty name sets all of them, so
        // both tbl_currency and tbl_langs then read 7.
        db.UpdateLastVersions(5L, "tbl_lng");
        assertEquals(5, db.GetTableVersions("tbl_lng"));
        assertEquals(-1, db.GetTableVersions("tbl_currency"));
        db.UpdateLastVersions(7L, "");
        assertEquals(7, db.GetTableVersions("tbl_currency"));
        assertEquals(7, db.GetTableVersions("tbl_langs"));

        // commit writes the preference synchronously. With forceUpdate set, the read gives -500
        // even though 7 is stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("forceUpdate", true).commit();
        assertEquals(-500, db.GetTableVersions("tbl_currency"));
    }

    @Test
    public void rawQueryTakesOnlyItsTablesAndDefaultsToCurrencyIds() {
        insert(2, 0, "EUR", 1);
        // With an empty table and column, the value is taken as a tbl_currency id, so "2" finds
        // EUR. A query on sqlite_master and a missing id both give null.
        Cursor row = db.rawQuery("2", "", "");
        assertEquals("EUR", row.getString(row.getColumnIndexOrThrow("codeIso")));
        assertEquals("tbl_currency", db.rawQuery("tbl_currency", "nomTable", "tbl_versions").getString(1));
        assertNull(db.rawQuery("2", "id_auto", "sqlite_master"));
        assertNull(db.rawQuery("3", "", ""));
    }

    @Test
    public void rowsAreListedByOrdreAndChangedById() {
        // The ordre values 2, 0 and 1 list the rows as USD, GBP, EUR; the active-only list leaves
        // out USD, whose active flag is 0.
        insert(1, 2, "EUR", 1);
        insert(2, 0, "USD", 0);
        insert(3, 1, "GBP", 1);
        assertEquals("USD GBP EUR", codes(db.DisplayCurrencyAll(false)));
        assertEquals("GBP EUR", codes(db.DisplayCurrencyAll(true)));

        assertTrue(db.existRecord("tbl_currency", 1));
        assertFalse(db.existRecord("tbl_currency", 4));
        // existRecord reports false for id 0 even after a row with that id is inserted.
        insert(0, 3, "CHF", 1);
        assertFalse(db.existRecord("tbl_currency", 0));

        // USD comes first by ordre. Once made active and saved by id, it also heads the active
        // list with its new rate.
        Currencies usd = db.DisplayCurrencyAll(false).get(0);
        usd.setAchat(3.25f);
        usd.setActive(1);
        assertTrue(db.UpdateCurrencyData(usd));
        assertEquals(3.25f, db.DisplayCurrencyAll(true).get(0).getAchat(), 0f);

        assertTrue(db.UpdateColumnString("tbl_currency", 3, "Description", "Pound"));
        assertEquals("Pound", db.getStringFromTable("tbl_currency", 3, "Description"));
        // A missing id reads as null and an update to it reports false.
        assertNull(db.getStringFromTable("tbl_currency", 0, "Description"));
        assertFalse(db.UpdateColumnString("tbl_currency", 9, "Description", "None"));

        assertTrue(db.DeleteCurrency(1));
        // Deleting the same id again reports false, and CHF, with ordre 3, now ends the list.
        assertFalse(db.DeleteCurrency(1));
        assertEquals("USD GBP CHF", codes(db.DisplayCurrencyAll(false)));

        // SetActive changes every row, taking the active list from 0 rows to all 3.
        db.SetActive(false);
        assertEquals(0, db.DisplayCurrencyAll(true).size());
        db.SetActive(true);
        assertEquals(3, db.DisplayCurrencyAll(true).size());
    }

    @Test
    public void activeCurrenciesAreThoseWithARowInTheLanguage() {
        insert(1, 0, "EUR", 1);
        insert(2, 1, "USD", 1);
        insert(3, 2, "GBP", 0);
        // tbl_lng links languages to currencies: language 1 has currencies 1 and 3, language 2 has
        // currency 2. GBP (3) is inactive, so language 1 yields only EUR.
        for (int[] lng : new int[][]{{1, 1}, {1, 3}, {2, 2}}) {
            ContentValues cv = new ContentValues();
            cv.put("id_lang", lng[0]);
            cv.put("id_currency", lng[1]);
            cv.put("monnaie", "m" + lng[1]);
            db.getWritableDatabase().insert("tbl_lng", null, cv);
        }
        assertEquals("EUR", codes(db.GetActiveCurrencies(1)));
        assertEquals("USD", codes(db.GetActiveCurrencies(2)));
    }

    @Test
    public void languageLookUpsReadTheLanguageAndItsCurrencyNames() {
        // The test expects "en", inserted second, to have id 2, the id that the tbl_lng row refers
        // to.
        for (String code : new String[]{"fr", "en"}) {
            ContentValues cv = new ContentValues();
            cv.put("code", code);
            db.getWritableDatabase().insert("tbl_langs", null, cv);
        }
        ContentValues cv = new ContentValues();
        cv.put("id_lang", 2);
        cv.put("id_currency", 5);
        cv.put("monnaie", "Dollar");
        db.getWritableDatabase().insert("tbl_lng", null, cv);

        assertEquals(2, db.getLangageId("en"));
        assertEquals("en", db.getLangageCode(2));
        assertEquals("Dollar", db.getLangageTXT(2, 5));
    }
}
