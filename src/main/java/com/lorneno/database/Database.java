/*
 * Keeps a local SQLite store through Android's SQLiteOpenHelper, holding currencies, their
 * per-language labels, a language list and a version counter per table. onCreate builds the four
 * tables and seeds one version row per table, while onUpgrade drops them all and rebuilds them, so
 * a schema version bump discards stored data. Most methods open the database with
 * getWritableDatabase, run one statement and close it themselves, so callers need no setup beyond
 * the constructor. GetTableVersions and UpdateLastVersions read and write the counters, and the
 * currency methods map rows to and from Currencies objects.
 */
package com.lorneno.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Database extends SQLiteOpenHelper {
    public static final String DATABASE_NAME ="ezcurrency.db";
public static  final  String TABLE_CURRENCY="tbl_currency";
public static  final  String  TABLE_LANG="tbl_lng";
    public static  final  String TABLE_VERSIONS="tbl_versions";
    public static  final  String TABLE_LANGS="tbl_langs";
    public Context ctx;
    /**
     * Fixed list of the four tables. initTablesVersions seeds one version row per entry, and
     * rawQuery rejects any table name outside this list.
     */
    private  final String[] tablesName=new String[]{TABLE_CURRENCY,TABLE_LANG,TABLE_VERSIONS,TABLE_LANGS};

    public Database(Context context , Integer customer) {
        // Schema version 10: opening a store created with a lower number makes the helper call
        // onUpgrade.
        super(context, DATABASE_NAME ,null, 10);
        ctx=context;
    }

    /**
     * Runs only when the database file doesn't exist yet. tbl_currency has no primary key, so
     * id_auto uniqueness is not enforced there. The column order in this statement is what
     * DisplayCurrencyAll's fixed indexes 0 to 11 rely on.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_CURRENCY+"(" +
                "  id_auto INTEGER," +
                "  ordre INTEGER, " +
                " Description TEXT ," +
                "  active INTEGER  DEFAULT 1," +
                "  unite INTEGER," +
                "  achat REAL," +
                "  vente REAL," +
                "  codeIso TEXT," +
                "  codePays TEXT DEFAULT '',"+
                "  version INTEGER NOT NULL DEFAULT -1,"+
                "  drapeau TEXT,"+
                "  fixed INTEGER  DEFAULT 0"+
                ")");
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_LANG+"(" +
                "  id_auto INTEGER PRIMARY KEY," +
                "  id_lang INTEGER," +
                "  id_currency INTEGER," +
                "  monnaie TEXT," +
                "  monnaieLong TEXT," +
                "  pays TEXT," +
                "  version INTEGER NOT NULL DEFAULT -1"+
                ")");
        // nomTable holds one of the names in tablesName, and version defaults to -1, the same
        // value initTablesVersions seeds.
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_VERSIONS+" (" +
                "  id_auto INTEGER PRIMARY KEY," +
                "  nomTable TEXT," +
                "  version INTEGER NOT NULL DEFAULT -1"+
                ")");
        sqLiteDatabase.execSQL("CREATE TABLE "+TABLE_LANGS+"(" +
                "  id_auto INTEGER PRIMARY KEY," +
                "  code TEXT," +
                "  id_currency INTEGER," +
                "  name TEXT," +
                "  description TEXT," +
                "  icon TEXT," +
                "  version INTEGER NOT NULL DEFAULT -1"+
                ")");
        // Seeding must come after the CREATE statements because it inserts into tbl_versions. It
        // is given this db because calling getWritableDatabase from inside onCreate would recurse
        // and throw.
        initTablesVersions(sqLiteDatabase);
    }

    /**
     * Drops every table regardless of oldVersion and newVersion, then rebuilds them. All
     * currencies, labels and stored versions are lost, and every version returns to -1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_CURRENCY);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_LANG);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_VERSIONS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_LANGS);
        onCreate(sqLiteDatabase);
    }

    /**
     * Uses the caller's db rather than opening one, so it can run inside onCreate. Each row gets
     * nomTable plus version -1, and cv is cleared so the next put starts empty.
     * SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so true only
     * means that no exception escaped.
     */
    public boolean initTablesVersions(SQLiteDatabase db){
        ContentValues cv=new ContentValues();
        // One version row per table, starting at -1.
        try {
            Log.d("initTablesVersions","Started");

            for (int i = 0; i < tablesName.length; i++) {
              cv.put("nomTable",tablesName[i]);
              cv.put("version",-1);
              db.insert(TABLE_VERSIONS,null,cv);
              cv.clear();
            }
            return  true;

        }catch(Exception e){
            Log.d("initTablesVersions",e.getMessage());
            return false;
        }
    }



    /**
     * Checks in this order: returns -1000 for an empty tag, then -500 when the forceUpdate
     * preference is set (the table is not read at all), then the version of the last matching
     * tbl_versions row, then -2000 when no row matches. For example, right after onCreate,
     * GetTableVersions("tbl_currency") gives -1.
     */
    public  long  GetTableVersions( String tableTag){
        String mQuery = "";
        if(Objects.equals(tableTag, "")){
            return  -1000;
        }else {
            boolean forceUpd= PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("forceUpdate",false);
            if(forceUpd){
                return -500;
            }else{
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();
                mQuery = "SELECT *  FROM tbl_versions WHERE nomTable= ?";
                System.out.println(mQuery + " " + tableTag);
                String[] strings = {tableTag};
                Cursor cursor = sqLiteDatabase.rawQuery(mQuery, strings);
                if (cursor.moveToLast()) {
                    sqLiteDatabase.close();
                    // Index 2 is the version column in tbl_versions, whose columns are id_auto,
                    // nomTable and version.
                    long version = cursor.getLong(2);
                    cursor.close();
                    return version;
                } else {
                    cursor.close();
                    sqLiteDatabase.close();
                    return -2000;
                }
            }

        }
    }

    /**
     * Sets the version of the tbl_versions rows whose nomTable equals table. An empty table leaves
     * the where clause empty and its arguments null, which updates all four rows at once. Errors
     * are logged and swallowed, so the caller gets no signal when nothing changed.
     */
    public void  UpdateLastVersions(Long version, String table){
String mQueryW = "";
String[] whereArgs = null;

        try{

            SQLiteDatabase sqLiteDatabase=getWritableDatabase();
            if(!Objects.equals(table, "")){
                mQueryW = " nomTable= ?";
                whereArgs = new String[]{String.valueOf(table)};
            }
            ContentValues contentValues=new ContentValues();
            contentValues.put("version",version);

            sqLiteDatabase.update("tbl_versions",contentValues,mQueryW,whereArgs);

        }catch (Exception e){
            Log.v("getTitlePlat", "RawQuery Exception " + e.getMessage());
        }
    }
/**
 * Returns a cursor already moved to the first row matching columnName = value. Returns null when
 * nothing matches, when the table is outside tablesName, or when anything throws. An empty tblName
 * means tbl_currency, and only for that table does an empty columnName default to id_auto. For
 * example, rawQuery("5", "", "") runs SELECT * FROM tbl_currency WHERE id_auto = ? with 5. The
 * caller owns the returned cursor and must close it.
 */
public  Cursor rawQuery(String value,String columnName,String tblName){
String mQuery="";

    try {
        if(tblName.isEmpty()) {
            tblName = TABLE_CURRENCY;
        }
        else{
            if(!Arrays.asList(tablesName).contains(tblName))
                return  null ;
        }
        if(columnName.isEmpty() && tblName.equals(TABLE_CURRENCY)) {

            columnName="id_auto";
        }
        SQLiteDatabase sqLiteDatabase=getWritableDatabase();

            mQuery="SELECT * FROM "+tblName+" WHERE "+columnName+" = ? ";

            String[] strings={value};
            Cursor cursor=sqLiteDatabase.rawQuery(mQuery,strings);

            if(cursor.moveToFirst()){
                sqLiteDatabase.close();
                return cursor;
            }
            else {
                sqLiteDatabase.close();
                return  null;
            }

    }catch (Exception e){
        return null;
    }

}


    /**
     * Copies every Currencies field, id_auto included, into one new row. Because tbl_currency has
     * no primary key, inserting an id_auto that is already present adds a second row instead of
     * failing. A -1 result from insert becomes false.
     */
    public boolean InsertCurrencyData(Currencies currencies){

        try{
            long result=0;
            SQLiteDatabase db=getWritableDatabase();
            ContentValues cv=new ContentValues();
            cv.put("id_auto",currencies.getId_auto());
            cv.put("ordre",currencies.getOrdre());
            cv.put("Description",currencies.getDescription());
            cv.put("active",currencies.getActive());
            cv.put("unite",currencies.getUnite());
            cv.put("achat",currencies.getAchat());
            cv.put("vente",currencies.getVente());
            cv.put("codeIso",currencies.getCodeIso());
            cv.put("codePays",currencies.getCodePays());
            cv.put("drapeau",currencies.getDrapeau());
            cv.put("version",currencies.getVersion());
            cv.put("fixed",currencies.getFixed());

            result=db.insert(TABLE_CURRENCY,null,cv);
            db.close();

            if(result==-1){
                return false;
            }else
                return  true;

        }catch(Exception e){
            return false;
        }
    }

    /**
     * When activeOnly is true, only rows with active = 1 are returned; when false, all rows are.
     * Both are sorted by ordre. Returns an empty list when nothing matches and null on error.
     */
    public List<Currencies> DisplayCurrencyAll(boolean activeOnly ) {
        try {

            SQLiteDatabase db = getWritableDatabase();
            List<Currencies> cdataList = new ArrayList<>();

            Cursor cursor;
            if (activeOnly)
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENCY + " WHERE active = 1 ORDER BY ordre", null);
            else
                cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENCY + " ORDER BY ordre", null);

            // Reads columns by position, so these indexes must stay in step with the CREATE TABLE
            // order in onCreate, where 9 is version and 10 is drapeau; the order of the Currencies
            // constructor does not apply here.
            if (cursor.moveToFirst()) {
                do {
                    final Currencies cdata = new Currencies();
                    cdata.setId_auto(cursor.getInt(0));
                    cdata.setOrdre(cursor.getInt(1));
                    cdata.setDescription(cursor.getString(2));
                    cdata.setActive(cursor.getInt(3));
                    cdata.setUnite(cursor.getInt(4));
                    cdata.setAchat(cursor.getFloat(5));
                    cdata.setVente(cursor.getFloat(6));
                    cdata.setCodeIso(cursor.getString(7));
                    cdata.setCodePays(cursor.getString(8));
                    cdata.setVersion(cursor.getInt(9));
                    cdata.setDrapeau(cursor.getString(10));
                    cdata.setFixed(cursor.getInt(11));
                    cdataList.add(cdata);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return cdataList;

        } catch (Exception e) {
            Log.d("DATABASE ERR", e.getMessage());

            return null;
        }
    }

    /**
     * Builds the same mapping as DisplayCurrencyAll, but by column name, because the join appends
     * monnaie, monnaieLong and pays after the currency columns. Only active currencies that have a
     * tbl_lng row for idLang are returned, once per matching label row and ordered by ordre. The
     * result is an empty list when nothing matches and null on any error.
     */
    public  List<Currencies> GetActiveCurrencies(int idLang){
        try {
            SQLiteDatabase db = getWritableDatabase();
            List<Currencies> cdataList = new ArrayList<>();
            Cursor cursor;

            cursor = db.rawQuery("SELECT tbl_currency.*, tbl_lng.monnaie, tbl_lng.monnaieLong, tbl_lng.pays FROM tbl_currency INNER JOIN tbl_lng ON tbl_currency.id_auto = tbl_lng.id_currency " +
                                       " WHERE active=1 AND id_lang="+idLang+" ORDER BY ordre", null);

            if (cursor.moveToFirst()) {
                do {
                    final Currencies cdata = new Currencies();
                    cdata.setId_auto(cursor.getInt(cursor.getColumnIndexOrThrow("id_auto")));
                    cdata.setOrdre(cursor.getInt(cursor.getColumnIndexOrThrow("ordre")));
                    cdata.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
                    cdata.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("active")));
                    cdata.setUnite(cursor.getInt(cursor.getColumnIndexOrThrow("unite")));
                    cdata.setAchat(cursor.getFloat(cursor.getColumnIndexOrThrow("achat")));
                    cdata.setVente(cursor.getFloat(cursor.getColumnIndexOrThrow("vente")));
                    cdata.setCodeIso(cursor.getString(cursor.getColumnIndexOrThrow("codeIso")));
                    cdata.setCodePays(cursor.getString(cursor.getColumnIndexOrThrow("codePays")));
                    cdata.setVersion(cursor.getInt(cursor.getColumnIndexOrThrow("version")));
                    cdata.setDrapeau(cursor.getString(cursor.getColumnIndexOrThrow("drapeau")));
                    cdata.setFixed(cursor.getInt(cursor.getColumnIndexOrThrow("fixed")));
                    cdataList.add(cdata);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return cdataList;
        }catch (Exception e){

            return  null;
        }
    }

    /**
     * Matches rows by id_auto and rewrites every other column; id_auto itself is never changed.
     * The key "Active" still reaches the active column because SQLite column names are
     * case-insensitive. Returns true when at least one row changed, and if several rows share the
     * id_auto, all of them are updated.
     */
    public boolean UpdateCurrencyData(Currencies currencies ){
        try{

            SQLiteDatabase db=getWritableDatabase();
            ContentValues cv=new ContentValues();

            cv.put("ordre",currencies.getOrdre());
            cv.put("Description",currencies.getDescription());
            cv.put("Active",currencies.getActive());
            cv.put("unite",currencies.getUnite());
            cv.put("achat",currencies.getAchat());
            cv.put("vente",currencies.getVente());
            cv.put("codeIso",currencies.getCodeIso());
            cv.put("codePays",currencies.getCodePays());
            cv.put("version",currencies.getVersion());
            cv.put("drapeau",currencies.getDrapeau());
            cv.put("fixed",currencies.getFixed());

            int  result=db.update(TABLE_CURRENCY,cv,"id_auto = "+currencies.getId_auto(),null);
            db.close();
            if(result>0){
                return true;
            }else
                return false;

        }catch(Exception e){
            return false;
        }

    }

    /**
     * Deletes every row with this id_auto. Returns false when no row matched or an error occurred.
     */
    public boolean DeleteCurrency(int id){
        try{

            SQLiteDatabase db=getWritableDatabase();

            int  result=db.delete(TABLE_CURRENCY,"id_auto = ?",new String[]{String.valueOf(id)});
            db.close();
            if(result>0){
                return true;
            }else
                return false;

        }catch(Exception e){
            return false;
        }
    }

    /**
     * An id of 0 or below returns false without running a query. Otherwise returns true when
     * tableTag holds at least one row with this id_auto; a bad table name throws inside the try
     * and also gives false.
     */
    public boolean existRecord(String tableTag,int id){
        if(id>0){
            try{
                SQLiteDatabase sqLiteDatabase=getWritableDatabase();
                String mQuery = "SELECT * FROM "+tableTag+" WHERE id_auto ="+id;

                Cursor cursor = sqLiteDatabase.rawQuery(mQuery,null);
                System.out.println("existRecord " + mQuery);
                if(cursor.moveToLast()){
                    cursor.close();
                    sqLiteDatabase.close();
                    return true;
                }
                cursor.close();
                sqLiteDatabase.close();
                return false;
            }
            catch (Exception e){
                return false;
            }
        }else
            return false;
    }

    /**
     * Writes one text column on the rows of tableTag whose id_auto equals id. Returns true only if
     * at least one row changed, and false on any error, such as an unknown column.
     */
    public boolean UpdateColumnString( String tableTag,int id,String columnName,String columnValue){
            try{

                SQLiteDatabase db=getWritableDatabase();
                ContentValues cv=new ContentValues();
                cv.put(columnName,columnValue);

                int  result=db.update(tableTag,cv,"id_auto = "+id,null);
                db.close();
                if(result>0){
                    return true;
                }else
                    return false;

            }catch(Exception e){
                return false;
            }

    }

    /**
     * Maps a language code to its tbl_langs id_auto, treating an empty code as "fr". Returns 0
     * when no row matches or the query fails, and getLangageCode reads a 0 as id 1. When several
     * rows share one code, moveToLast picks the last of them.
     */
    public  int getLangageId(String languageCode){
        try {
            if("".equals(languageCode))  {
                languageCode="fr";
            }
            SQLiteDatabase sqLiteDatabase=getWritableDatabase();
            String mQuery="SELECT id_auto FROM tbl_langs WHERE code = ?";
            Cursor cursor=sqLiteDatabase.rawQuery(mQuery,new String[]{String.valueOf(languageCode)});
            if(cursor.moveToLast()){
                sqLiteDatabase.close();
                int id = cursor.getInt(0);
                cursor.close();
                return id;
            }else {
                cursor.close();
                sqLiteDatabase.close();
                return 0;
            }

        }catch (Exception e){
            return 0;
        }

    }

/**
 * Reverse of getLangageId: an id of 0 is read as 1, and column 1 of tbl_langs is code. Falls back
 * to "fr" when the id has no row or the query fails.
 */
public  String getLangageCode(int languageId){
    try {
        if(languageId== 0)  {
            languageId=1;
        }
        SQLiteDatabase sqLiteDatabase=getWritableDatabase();
        String mQuery="SELECT * FROM tbl_langs WHERE id_auto = "+languageId;
        Cursor cursor=sqLiteDatabase.rawQuery(mQuery,null);
        if(cursor.moveToLast()){
            sqLiteDatabase.close();
            String code = cursor.getString(1);
            cursor.close();
            return code;
        }else {
            cursor.close();
            sqLiteDatabase.close();
            return  "fr";
        }

    }catch (Exception e){
        return  "fr";
    }

}

/**
 * Sets active on every tbl_currency row, since no where clause is given. The boolean is stored as
 * 1 or 0, which is what the active = 1 filters in the list queries test. Failures are ignored.
 */
public  void SetActive(boolean value){

    try{

        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv=new ContentValues();

        cv.put("active",value);
        db.update(TABLE_CURRENCY,cv,null,null);
        db.close();


    }catch(Exception e){
    }

}

/**
 * Returns the monnaie text (column 3 of tbl_lng) for one currency in one language, with a language
 * id of 0 read as 1. The two fallbacks differ: "Francais" when no row matches, and "fr" when the
 * query throws.
 */
public String getLangageTXT(int languageId,int idCurrency){
    try {
        if(languageId== 0)  {
            languageId=1;
        }
        SQLiteDatabase sqLiteDatabase=getWritableDatabase();
        String mQuery="SELECT * FROM tbl_lng WHERE id_lang = "+languageId+" AND id_currency = "+idCurrency;
        Cursor cursor=sqLiteDatabase.rawQuery(mQuery,null);
        if(cursor.moveToLast()){
            sqLiteDatabase.close();
            String name = cursor.getString(3);
            cursor.close();
            return name;

        }else {
            cursor.close();
            sqLiteDatabase.close();
            return  "Francais";
        }

    }catch (Exception e){
        return  "fr";
    }

}


    /**
     * Reads one column from the last row of tableTag with this id_auto and returns it as a string.
     * Returns null for id 0, when no row matches, or on an error; negative ids are still queried.
     */
    public String  getStringFromTable(String tableTag,int id,String columnName){
        String mQuery = "";
        if(id==0){
            return null;
        }else {

            try{
                SQLiteDatabase sqLiteDatabase=getWritableDatabase();
                mQuery="SELECT "+columnName +" FROM "+tableTag+" WHERE id_auto="+id;
                Cursor cursor=sqLiteDatabase.rawQuery(mQuery,null);
                if(cursor.moveToLast()) {
                    sqLiteDatabase.close();
                    String value = cursor.getString(0);
                    cursor.close();
                    return value;
                } else
                {
                    cursor.close();
                    sqLiteDatabase.close();
                    return null;
                }
            }
            catch (Exception e){
                return null;
            }
        }
    }

}
