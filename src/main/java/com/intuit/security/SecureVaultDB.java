package com.intuit.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intuit.security.SecureVaultException.SecureVaultErrors;
import com.intuit.security.SecureVaultUtility.Algos;
import com.intuit.security.SecureVaultUtility.VaultType;

/**
 * Static-only access layer over one SQLite file, so there is at most one open connection per
 * process. VAULTS holds one metadata row per vault, and every vault that is not a tokenizer also
 * gets its own data table named after the vault.
 */
public class SecureVaultDB {

   private static final String TAG = "SecureVault";

   private static final String DATABASE_NAME = "securevault.db";
   private static final String VAULT_TABLE_NAME = "VAULTS";
   /**
    * Raising this runs onUpgrade on existing installs, which drops VAULTS and loses every vault's
    * metadata row.
    */
   private static final int DATABASE_VERSION = 5;

   private static DatabaseHelper mDbHelper = null;
   private static SQLiteDatabase mDb = null;
   private static Context mCtx = null;
   /**
    * True only between a successful openDB and closeDB; createDB always leaves it false.
    */
   private static boolean dbOpen = false;

   private static final String PRIMARYKEY_ID = "_id";

   /**
    * Despite the "VAULT_ID" column name, this column stores the vault name; the numeric row id is
    * _id.
    */
   private static final String VAULT_NAME_COL = "VAULT_ID";
   private static final String VAULT_TYPE_COL = "VAULT_TYPE";
   private static final String VAULT_ALGO_COL = "VAULT_ALGO";
   private static final String VAULT_ENC_QC_COL = "VAULT_QC_ENC";
   private static final String VAULT_IDLE_TOUT_COL = "IDLE_TOUT_SECS";
   private static final String VAULT_PIN_TOUT_COL = "PIN_TOUT_MINS";
   private static final String VAULT_CREATED_COL = "VAULT_CRTD";
   private static final String VAULT_KD_CRYPTO_COL = "VAULT_KD_CRYPTO";
   private static final String VAULT_IV_COL = "VAULT_IV";
   private static final String VAULT_PASSWORD_POLICY_FLAGS_COL = "PIN_FLAGS";
   private static final String VAULT_PASSLOCK_COUNT_COL = "PIN_LOCK_CNT";
   private static final String VAULT_PASSLOCK_TOUT_COL = "PIN_LOCK_SECS";
   private static final String VAULT_LAST_FAILED_ATTEMPT = "LAST_PINFAIL";
   private static final String VAULT_FAILED_ATTEMPTS_COUNT = "PINFAIL_COUNT";
   private static final String VAULT_MAC_COL = "VAULT_MAC";

   private static class DatabaseHelper extends SQLiteOpenHelper {

      DatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {

         // Every read names its columns, so column order here does not shift any cursor index used
         // below.
         String sCreateDB = "CREATE TABLE "
               + VAULT_TABLE_NAME
               + " ("
               + PRIMARYKEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT";

         sCreateDB += ", " + VAULT_NAME_COL + "  TEXT";
         sCreateDB += ", " + VAULT_TYPE_COL + " TEXT";
         sCreateDB += ", " + VAULT_ALGO_COL + " TEXT";
         sCreateDB += ", " + VAULT_ENC_QC_COL + " BOOLEAN";
         sCreateDB += ", " + VAULT_IDLE_TOUT_COL + " INTEGER";
         sCreateDB += ", " + VAULT_PIN_TOUT_COL + " INTEGER";
         sCreateDB += ", " + VAULT_CREATED_COL + " TIMESTAMP";
         sCreateDB += ", " + VAULT_KD_CRYPTO_COL + " TEXT";
         sCreateDB += ", " + VAULT_IV_COL + " TEXT";
         sCreateDB += ", " + VAULT_PASSWORD_POLICY_FLAGS_COL + " TEXT";
         sCreateDB += ", " + VAULT_PASSLOCK_COUNT_COL + " INTEGER";
         sCreateDB += ", " + VAULT_PASSLOCK_TOUT_COL + " INTEGER";
         sCreateDB += ", " + VAULT_LAST_FAILED_ATTEMPT + " TIMESTAMP";
         sCreateDB += ", " + VAULT_FAILED_ATTEMPTS_COUNT + " INTEGER";
         sCreateDB += ", " + VAULT_MAC_COL + " TEXT";

         sCreateDB += ");";
         db.execSQL(sCreateDB);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

         Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
               + newVersion + ", which will destroy all old data");
         // Only VAULTS is dropped here; data tables created by createVault stay in the file.
         db.execSQL("DROP TABLE IF EXISTS " + VAULT_TABLE_NAME);
         onCreate(db);

      }
   }

   /**
    * Opening for write makes the helper run onCreate or onUpgrade, then the helper is closed at
    * once. Returns DB_ALREADY_OPEN and touches nothing if openDB is in effect.
    */
   public static SecureVaultErrors createDB(Context _ctx) throws SQLException{
      if(dbOpen){
         return SecureVaultErrors.DB_ALREADY_OPEN;
      }
      mCtx = _ctx;
      //create a database  and then close it
      mDbHelper = new DatabaseHelper(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      mDbHelper.close();

      // since we created the DB we will mark it as not opened
      dbOpen = false;
      return SecureVaultErrors.NONE;
   }

   // open the sqlite database
   // on error throw SQL Exception
   public static SecureVaultErrors openDB(Context _ctx) throws SQLException {
      // A second call keeps the existing connection and context and reports DB_ALREADY_OPEN.
      if(dbOpen){
         return SecureVaultErrors.DB_ALREADY_OPEN;
      }

      mCtx = _ctx;
      mDbHelper = new DatabaseHelper(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      dbOpen = true;
      return SecureVaultErrors.NONE;
   }

   // close the database
   public static void closeDB() throws SQLException{
      // Does nothing when the database is not open, so it may be called more than once.
      if(dbOpen){
         mDbHelper.close();
         mDb.close();
         mDb = null;
         dbOpen = false;
      }
   }

   // create a new vault
   // on error throw SQL exception
   private static long insertVault(String _vaultName, String _date, VaultType _vaultType,
         Algos _cryptoAlgo, boolean _encQueryCols, String _sIV, String _kdCrypto,
         long idleTout, long pinTout, PasswordPolicy _policy, String sMAC) 
               throws SQLException {

      ContentValues initialValues = new ContentValues();
      initialValues.put(VAULT_NAME_COL, _vaultName);
      initialValues.put(VAULT_TYPE_COL, _vaultType.toString());
      initialValues.put(VAULT_ALGO_COL, _cryptoAlgo.toString());
      initialValues.put(VAULT_ENC_QC_COL, _encQueryCols);
      initialValues.put(VAULT_IDLE_TOUT_COL, idleTout);
      initialValues.put(VAULT_PIN_TOUT_COL, pinTout);
      initialValues.put(VAULT_CREATED_COL, _date);
      initialValues.put(VAULT_KD_CRYPTO_COL, _kdCrypto);
      initialValues.put(VAULT_IV_COL, _sIV);
      // A null policy is replaced by a default one, so the three policy columns are always
      // written.
      if (_policy == null){
         _policy = new PasswordPolicy();
      }
      initialValues.put(VAULT_PASSWORD_POLICY_FLAGS_COL, _policy.getPolicyFlags());
      initialValues.put(VAULT_PASSLOCK_COUNT_COL, _policy.getMaxLockCount());
      initialValues.put(VAULT_PASSLOCK_TOUT_COL, _policy.getLockTimeOutinSecs());
      // A new vault starts with its creation date as the last failure time and a failure count of
      // -1.
      initialValues.put(VAULT_LAST_FAILED_ATTEMPT, _date);
      initialValues.put(VAULT_FAILED_ATTEMPTS_COUNT, -1);
      initialValues.put(VAULT_MAC_COL, sMAC);

      // inserting Row
      return mDb.insert(VAULT_TABLE_NAME, null, initialValues);

   }


   // update a vault with encrypted data such as password crypto/MAC details
   // throw SQL exception on error
   static boolean updateVaultCrypto(long _vaultID, String _kdCrypto ) throws SQLException {
      boolean result = false;

      // Returns false instead of throwing when no database is open.
      if(mDb == null)
         return result;

      ContentValues initialValues = new ContentValues();
      initialValues.put(VAULT_KD_CRYPTO_COL, _kdCrypto);
      String _where = PRIMARYKEY_ID + "=?";
      String _whereArgs[] = new String[1];
      _whereArgs[0] = Long.toString(_vaultID);

      // Also false when no row has that _id.
      if (mDb.update(VAULT_TABLE_NAME, initialValues, _where, _whereArgs) > 0) {
         result = true;
      }
      return result;
   }

   // update a vault with TOUT details such as password crypto/MAC details
   // throw SQL exception on error
   static boolean updateVaultParams(long _vaultID, String _sIdleTout,
         String _sPinTout, PasswordPolicy _passwordPolicy,  String _sMAC) throws SQLException {
      boolean result = false;

      if(mDb == null)
         return result;

      ContentValues initialValues = new ContentValues();
      // Timeouts arrive as strings here. Because the columns have INTEGER affinity, SQLite stores
      // numeric text as integers, the same as the longs written by insertVault.
      initialValues.put(VAULT_IDLE_TOUT_COL, _sIdleTout);
      initialValues.put(VAULT_PIN_TOUT_COL, _sPinTout);
      if (_passwordPolicy == null){
         _passwordPolicy = new PasswordPolicy();
      }
      initialValues.put(VAULT_PASSWORD_POLICY_FLAGS_COL, _passwordPolicy.getPolicyFlags());
      initialValues.put(VAULT_PASSLOCK_COUNT_COL, _passwordPolicy.getMaxLockCount());
      initialValues.put(VAULT_PASSLOCK_TOUT_COL, _passwordPolicy.getLockTimeOutinSecs());
      initialValues.put(VAULT_MAC_COL, _sMAC);

      String _where = PRIMARYKEY_ID + "=?";
      String _whereArgs[] = new String[1];
      _whereArgs[0] = Long.toString(_vaultID);

      if (mDb.update(VAULT_TABLE_NAME, initialValues, _where, _whereArgs) > 0) {
         result = true;
      }
      return result;
   }


   // quote a table or column name for use in a SQL statement
   private static String quoteIdentifier(String _name) {
      // Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b". A
      // null name becomes the quoted text "null".
      return "\"" + String.valueOf(_name).replace("\"", "\"\"") + "\"";
   }

   // begin a db transaction
   static void startTransaction(){
      // None of the three transaction helpers checks whether a database is open.
      mDb.beginTransaction();
   }

   // end a db transaction
   static void endTransaction(){
         // Marks the transaction successful before ending it, so its changes are committed.
         mDb.setTransactionSuccessful();
         mDb.endTransaction();
   }

   // abort a db transaction
   static void abortTransaction(){ 
         // Ends without marking success, so every change since startTransaction is rolled back.
         mDb.endTransaction();
   }

   // create a new vault
   // throw secure vault exception on error
   static boolean createVault(String _vaultName, String _date, VaultType _vaultType,
         Algos _cryptoAlgo, boolean _encQueryCols, String _columnNameList[], 
         long idleTout, long pinTout, PasswordPolicy _policy, 
         String _sUUID, String sIV, String sKDCrypto, String sMAC) 
               throws SecureVaultException {
      // Returns false with no change when no database is open or the MAC is null. The data table
      // and the VAULTS row are written in one transaction, so either both exist afterwards or
      // neither does.
      int _columnsCount = 0;
      if (mDb == null){
         return false;
      }

      if( sMAC == null ){
         return false;
      }

      if(_columnNameList != null)
         _columnsCount = _columnNameList.length;

      // create - insert transaction
      mDb.beginTransaction();

      // create a table only if the vault is  not used as an index
      try{
         // A tokenizer vault gets only its VAULTS row and no data table.
         if(_vaultType != VaultType.TOKENIZER){
            String sCreateDB = "CREATE TABLE "
                  + quoteIdentifier(_vaultName)
                  + " ("
                  + PRIMARYKEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT";

            // Every user column is TEXT; a null column list gives a table with only _id.
            for (int i =0; i < _columnsCount; i++)
               sCreateDB += ", " + quoteIdentifier(_columnNameList[i]) + " TEXT";

            sCreateDB += ");";
            mDb.execSQL(sCreateDB);
         }

         // insert vault name in vaults table
         if( insertVault(_vaultName, _date, _vaultType,
               _cryptoAlgo,_encQueryCols, sIV, sKDCrypto, idleTout, pinTout,
               _policy, sMAC) < 0 ){
            // An insert result below zero means the row was not written. Ending without success
            // also rolls back the CREATE TABLE above.
            mDb.endTransaction();
            return false;
         }
      } catch(Exception e) {
         mDb.endTransaction();
         // Any failure, such as an existing table with the same name, rolls back and is reported
         // as VAULT_CREATION_FAILED.
         throw new SecureVaultException("Failed to create the vault", e, SecureVaultException.SecureVaultErrors.VAULT_CREATION_FAILED);
      }
      mDb.setTransactionSuccessful(); 
      mDb.endTransaction(); 
      return true;
   }

   // Delete an existing Vault
   public static boolean deleteVault(String _vaultName){
      if (_vaultName == null || mDb == null)
         return false;

      // get info about the vault and its type before deleting vault
      SecureVaultAttr v;
      try{
         // The type must be read before the row is deleted, because it decides whether a data
         // table exists. If the lookup fails, including when no such vault exists, nothing is
         // deleted.
         v = getVaultAttr(_vaultName);
      } catch (Exception e){
         return false;
      }

      mDb.beginTransaction();
      try{
         mDb.delete(VAULT_TABLE_NAME, VAULT_NAME_COL + "= ?", new String[] {_vaultName});
         // The stored type string is compared ignoring case.
         if(!v.mVAULT_TYPE.equalsIgnoreCase(SecureVaultUtility.VaultType.TOKENIZER.toString())){
            deleteAllFromVault(_vaultName);
            mDb.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(_vaultName));
         }
      } catch (Exception e){
         // A failure while clearing or dropping the data table also restores the deleted VAULTS
         // row.
         mDb.endTransaction(); 
         return false;
      }
      mDb.setTransactionSuccessful(); 
      mDb.endTransaction(); 
      return true;

   }

   //check if vault exists
   //return DB_ERROR on error
   public static SecureVaultErrors isVaultExisting(String _vaultName){
      // Returns NONE when at least one row matches, NO_DATA_FOUND when none does, and DB_ERROR on
      // any exception. The cursor is closed on every path.
      Cursor _c = null; // vault information
      try{
         if (mDb == null){
            return SecureVaultErrors.DB_NOT_OPENED;
         }
         // return all the vaults information from the database table to the cursor
         _c = mDb.query( VAULT_TABLE_NAME, new String[]{PRIMARYKEY_ID}
         , VAULT_NAME_COL + " = ?", new String[] {_vaultName}
         , null, null, null);

         if(_c.getCount() < 1){
            return SecureVaultErrors.NO_DATA_FOUND;
         }

      } catch(Exception e){
         return SecureVaultErrors.DB_ERROR;
      }finally{
         if ( _c != null ){
            _c.close();
         }
      }
      return SecureVaultErrors.NONE;
   }


   //fetch attributes of one  vault
   //throw secure vault exception on error
   static SecureVaultAttr getVaultAttr(String _vaultName) throws SecureVaultException {
      // Returns null when no database is open and throws NO_DATA_FOUND when the name has no row.
      // If several rows match, only the first is used.
      Cursor _c = null; // vault information
      SecureVaultAttr v = null;
      try{
         if (mDb == null)
            return v;
         // return all the vaults information from the database table to the cursor
         _c = mDb.query(  VAULT_TABLE_NAME, new String[]{PRIMARYKEY_ID, VAULT_TYPE_COL, VAULT_ALGO_COL,
               VAULT_ENC_QC_COL, VAULT_IDLE_TOUT_COL, VAULT_PIN_TOUT_COL, VAULT_CREATED_COL, VAULT_KD_CRYPTO_COL,
               VAULT_IV_COL,  VAULT_PASSWORD_POLICY_FLAGS_COL, VAULT_PASSLOCK_COUNT_COL, VAULT_PASSLOCK_TOUT_COL,
               VAULT_LAST_FAILED_ATTEMPT, VAULT_FAILED_ATTEMPTS_COUNT, VAULT_MAC_COL}
               , VAULT_NAME_COL + " = ?", new String[] { _vaultName}, null, null, null);

         // The cursor indexes below follow the projection order above, so a column added there
         // must keep these positions in step.
         if(_c.getCount() < 1){
            _c.close();
            _c = null;
            throw new SecureVaultException("No data found for the vault " + _vaultName, SecureVaultErrors.NO_DATA_FOUND);
         }

         _c.moveToFirst();
         v = new SecureVaultAttr();
         v.mVAULT_ID =   _c.getLong(0);
         v.mVAULT_NAME = _vaultName;
         v.mVAULT_TYPE = _c.getString(1);
         v.mVAULT_ALGO = _c.getString(2);
         // The boolean is stored as an integer; any value above 0 reads as true.
         v.mVAULT_QUERY_ENC = _c.getInt(3) > 0;
         v.mVAULT_IDLE_TOUT = _c.getString(4);
         v.mVAULT_PIN_TOUT = _c.getString(5);

         v.mVAULT_KD_CRYPTO = _c.getString(7);
         v.mVAULT_IV = _c.getString(8);

         v.mVAULT_FLAGS = _c.getString(9);
         v.mVAULT_PIN_LOCK_COUNT = _c.getString(10);
         v.mVAULT_PIN_LOCK_TOUT_SECS = _c.getString(11);
         v.mVAULT_LAST_PIN_FAIL = _c.getString(12);
         v.mVAULT_FAIL_PIN_COUNT = _c.getString(13);
         v.mVAULT_MAC = _c.getString(14);

      } catch(SecureVaultException sve){
         throw sve;
      } catch(Exception e){
         throw new SecureVaultException("Error fetching attributes for vault " + _vaultName, e, SecureVaultErrors.DB_ERROR);
      } finally{
         if ( _c != null ){
            _c.close();
         }
      }
      return v;
   }


   //fetch attributes of all the vaults. An array of Secure vaults object is returned after populating
   //all the vaults's attributes.
   //throw secure vault exception on error
   static SecureVaultAttr[] getVaultAttr() throws SecureVaultException {
      // Returns null, not an empty array, when no database is open or VAULTS has no rows.
      Cursor _c = null; // vault information
      SecureVaultAttr[] attrs = null;
      try{
         if (mDb == null)
            return attrs;

         // return all the vaults information from the database table to the cursor
         // the vault name is fetched last so the other column indexes match the single vault query
         _c = mDb.query( VAULT_TABLE_NAME,  new String[]{
               PRIMARYKEY_ID, VAULT_TYPE_COL, VAULT_ALGO_COL,
               VAULT_ENC_QC_COL, VAULT_IDLE_TOUT_COL, VAULT_PIN_TOUT_COL, VAULT_CREATED_COL,
               VAULT_KD_CRYPTO_COL, VAULT_IV_COL,  VAULT_PASSWORD_POLICY_FLAGS_COL, VAULT_PASSLOCK_COUNT_COL,
               VAULT_PASSLOCK_TOUT_COL, VAULT_LAST_FAILED_ATTEMPT, VAULT_FAILED_ATTEMPTS_COUNT
               , VAULT_MAC_COL, VAULT_NAME_COL}
         , null, null, null, null, null);

         if(_c != null){
            if(_c.getCount() < 1){
               _c.close();
               _c = null;
               return attrs;
            }

            _c.moveToFirst();
            // The array is sized from the row count, and the loop walks the cursor until it passes
            // the last row.
            attrs = new SecureVaultAttr[_c.getCount()];
            for(int i = 0; !_c.isAfterLast(); i++){
               attrs[i] = new SecureVaultAttr();
               attrs[i].mVAULT_ID =   _c.getLong(0);
               // The name is at index 15 because it is projected last.
               attrs[i].mVAULT_NAME = _c.getString(15);
               attrs[i].mVAULT_TYPE = _c.getString(1);
               attrs[i].mVAULT_ALGO = _c.getString(2);
               attrs[i].mVAULT_QUERY_ENC = _c.getInt(3) > 0;
               attrs[i].mVAULT_IDLE_TOUT = _c.getString(4);
               attrs[i].mVAULT_PIN_TOUT = _c.getString(5);

               attrs[i].mVAULT_KD_CRYPTO = _c.getString(7);
               attrs[i].mVAULT_IV = _c.getString(8);

               attrs[i].mVAULT_FLAGS = _c.getString(9);
               attrs[i].mVAULT_PIN_LOCK_COUNT = _c.getString(10);
               attrs[i].mVAULT_PIN_LOCK_TOUT_SECS = _c.getString(11);
               attrs[i].mVAULT_LAST_PIN_FAIL = _c.getString(12);
               attrs[i].mVAULT_FAIL_PIN_COUNT = _c.getString(13);
               attrs[i].mVAULT_MAC = _c.getString(14);
               _c.moveToNext();
            }
         }

      } catch(Exception e){
         throw new SecureVaultException("Error fetching vault attributes", e, SecureVaultErrors.DB_ERROR);
      } finally{
         if ( _c != null ){
            _c.close();
         }
      }
      return attrs;
   }

   // fetch only the vault id's/names of all the vaults.
   // throw secure vault exception on error
   public static String[] getVaultIDsStringArray() throws SecureVaultException {
      // Returns vault names, not _id values, or null when there are none. With no open database,
      // the failure is caught and reported as DB_ERROR.
      Cursor _c = null; // vault information
      String[] sIDs = null;
      try{
         // return all the vaults information from the database table to the cursor
         _c = mDb.query( VAULT_TABLE_NAME,  new String[]{PRIMARYKEY_ID, VAULT_NAME_COL}
         , null, null, null, null, null);

         if(_c != null){
            if(_c.getCount() < 1){
               _c.close();
               _c = null;
               return sIDs;
            }

            _c.moveToFirst();
            sIDs = new String[_c.getCount()];
            for(int i = 0; !_c.isAfterLast(); i++){
               sIDs[i] = _c.getString(1);
               _c.moveToNext();
            }
         }

      } catch(Exception e){
         throw new SecureVaultException("Error fetching vault IDs", e, SecureVaultErrors.DB_ERROR);
      } finally{
         if ( _c != null ){
            _c.close();
         }
      }
      return sIDs;
   }

   // add name value pair to a table of format (id, name, value)
   // throw secure vault exception on error
   static boolean putNameValue(String _vaultName, 
         String nameColName, String valueColName, String _name, String _value) 
               throws SecureVaultException {

      // Table and column names are passed unquoted, so they must be valid as written.
      ContentValues initialValues = new ContentValues();
      initialValues.put(nameColName, _name);
      initialValues.put(valueColName, _value);

      try{
         mDb.insertOrThrow(_vaultName, null, initialValues);
      } catch(SQLException sqle){
         throw new SecureVaultException("Error adding data to vault", sqle, SecureVaultErrors.DB_ERROR);
      }

      return true;
   }

   // add data to a vault where 2D string table contains the col names and their values
   // throws secure vault exception on error
   static boolean putDBData(String _vaultName, String _colValuePair[][]) throws SecureVaultException{

      ContentValues initialValues = new ContentValues();
      // Each entry is {column, value}. If a column is repeated, the later value replaces the
      // earlier one.
      for (int i =0 ; i < _colValuePair.length; i++)
         initialValues.put(_colValuePair[i][0], _colValuePair[i][1]);

      try{
         mDb.insertOrThrow(_vaultName, null, initialValues);
      } catch(Exception e){
         throw new SecureVaultException("Error adding data to vault", e, SecureVaultErrors.DB_ERROR);
      }

      return true;
   }

   // update the pw failure count / last pw failure and MAC into a vault
   // throws secure vault exception on error
   static boolean updatePasswordFailure(String _vaultName,
         String _pwFailCount, String _lastPwFail, String _sMAC)
               throws SecureVaultException {
      // Matches by name, so every VAULTS row with that name is updated.
      String [][] _colValuePair = new String[][]{ {VAULT_LAST_FAILED_ATTEMPT, _lastPwFail} ,
            {VAULT_FAILED_ATTEMPTS_COUNT, _pwFailCount}, {VAULT_MAC_COL, _sMAC} };
      String _whereClause = VAULT_NAME_COL +" = ?";
      String []_whereArgs = new String[]{_vaultName};

      return updateDBData(VAULT_TABLE_NAME, _colValuePair, _whereClause , _whereArgs);
   }

   // update a vault with a list of string col name value pairs
   // use the where cause
   // throw secure vault exception on error
   static boolean updateDBData(String _vaultName, String _colValuePair[][]
         , String _whereClause, String[] _whereArgs)
            throws SecureVaultException {

      ContentValues initialValues = new ContentValues();
      for (int i =0 ; i < _colValuePair.length; i++)
         initialValues.put(_colValuePair[i][0], _colValuePair[i][1]);
      try{
         // False when the where clause matched no row.
         if (mDb.update(_vaultName, initialValues, _whereClause, _whereArgs) <= 0)
            return false;
      } catch(Exception e){
         throw new SecureVaultException("Error updating data in vault", e, SecureVaultErrors.DB_ERROR);
      }

      return true;
   }

   /** delete all the records 
    * @param _sVaultName the vault from which records need to be deleted */
   static boolean deleteAllFromVault(String _sVaultName) throws SQLException{
      // The where clause "1" matches every row. Unlike a null clause, it also makes delete return
      // the number of rows removed.
      return mDb.delete(_sVaultName, "1", null) > 0;
   }

   // delete a name value pair identified by _id
   // throws sql exception on error
   static boolean deleteNameValue(String _sVaultName, long _dataID) throws SQLException{
      // The id is a long, so it is concatenated rather than bound.
      return mDb.delete(_sVaultName, PRIMARYKEY_ID + "=" + _dataID, null) > 0;
   }

   // delete a name value pair identified by the name
   // throws sql exception
   static boolean deleteNameValue(String _sVaultName, String _nameColName, String _name) throws SQLException{
      return mDb.delete(_sVaultName, _nameColName + " = ?", new String[] {_name}) > 0;
   }

   // delete name value pair(s) identified by _id or the iWhere clause
   // throw sql exception on error
   static boolean deleteDBData(String _sVaultName, String _selection,
         String[] _selectionArgs, long  _id)  throws SQLException {
      // A non-negative id overrides the caller's selection and arguments. With a negative id such
      // as -1 the caller's selection is used, and a null selection deletes every row.
      if(_id >= 0){
         _selection = new String(PRIMARYKEY_ID + "=" + _id);
         _selectionArgs = null;
      }
      return mDb.delete(_sVaultName, _selection, _selectionArgs) > 0;
   }


   // get all the name value pair from a table
   // throw secure vault exception or no data exception on error
   static String[][] getAllNameValuePairs(String _sVaultName, 
         String _nameColName, String _valueColName, String _name, long _id) 
               throws SecureVaultException {

      Cursor _c = null;
      String _selection = null;
      String[] _selectionArgs = null;
      try{
         // select by id, by name, or all rows
         if(_id >= 0 ){
            _selection = new String(PRIMARYKEY_ID  + "=" + _id);
         }else if(_name != null){
            _selection = new String(_nameColName + " = ?");
            _selectionArgs = new String[1];
            _selectionArgs[0] = _name;
         }
         _c = mDb.query(_sVaultName, new String[]{PRIMARYKEY_ID, _nameColName, _valueColName}
         , _selection, _selectionArgs, null, null, null);
         if(_c != null){

            if(_c.getCount() < 1){
               _c.close();
               _c = null;
               throw new SecureVaultException("No data found", SecureVaultErrors.NO_DATA_FOUND);
            }
            _c.moveToFirst();
            // Each row is {_id as text, name, value}.
            String[][] values =  new String[_c.getCount()][3];
            for(int i =0; !_c.isAfterLast(); i++){
               values[i][0] = Integer.toString(_c.getInt(0));
               values[i][1] = _c.getString(1);
               values[i][2] = _c.getString(2);
               _c.moveToNext();
            }

            _c.close();
            return values;
         } 

      } catch(SecureVaultException sve){
         throw sve;
      }catch(Exception e){
         if ( _c != null ){
            _c.close();
         }

         throw new SecureVaultException("Error getting data from vault: " + e.getMessage(), e, SecureVaultErrors.DB_ERROR);
      }
      // Reached only when the query returned no cursor.
      return null;
   }

   // get the name of all the columns in a specified vault
   // throws SQL exception
   static String[] getColNames(String _vaultName) throws SQLException{
      // All columns are projected so the names come straight from the table, with _id first for
      // tables made by createVault.
      Cursor _c = mDb.query(_vaultName, null, null, null, null, null, null);
      try{
         return _c.getColumnNames();
      } finally{
         _c.close();
      }
   }

   // gets the name value pairs for a specified col name
   // pass null to get all the values
   // throw secure vault exceptions on error
   static String[][] getDBData(String _sVaultName, String _colNames, 
         String _selection, String[] _selectionArgs, long _id) throws SecureVaultException {

      // A null _colNames projects every column; otherwise only _id and that one column. Column 0
      // is read as the id either way.
      Cursor _c = null;
      String[] sColNames = null;
      try{

         // project the id and the requested column
         if(_colNames != null){
            sColNames    = new String[2];
            sColNames[0] = PRIMARYKEY_ID;
            sColNames[1] = _colNames;
         }
         if(_id >= 0){
            _selection = new String(PRIMARYKEY_ID + "=" + _id);
            _selectionArgs = null;
         }

         _c = mDb.query(_sVaultName, sColNames, _selection, _selectionArgs, null, null, null);
         int colCount = _c.getColumnCount();

         if(_c.getCount() < 1){
            _c.close();
            _c = null;
            throw new SecureVaultException("No data found", SecureVaultErrors.NO_DATA_FOUND);
         }

         _c.moveToFirst();

         String[][] values =  new String[_c.getCount()][colCount];
         for(int i =0; !_c.isAfterLast(); i++){
            values[i][0] = Integer.toString(_c.getInt(0));
            for(int j = 1; j < colCount; j++){
               // A null or empty value is returned as "", so a caller never sees null past the id
               // column.
               if(_c.getString(j) !=null && _c.getString(j).length() > 0)
                  values[i][j] = _c.getString(j);
               else
                  values[i][j] = "";
            }
            _c.moveToNext();
         }
         _c.close();
         return values;

      } catch (SecureVaultException sve){
         throw sve;
      } catch(Exception e){
         if ( _c != null ){
            _c.close();
         }
         throw new SecureVaultException("Error getting data from vault: " + e.getMessage(), e, SecureVaultErrors.DB_ERROR);
      }
   }

   /**
    * update a row in a vault which is identified by an ID and valid nameCol
    * only one name Col pair to be changed. 
    **/
   // throws SQL exception on error
   static boolean updateNameValue(String _sVaultName, long _dataID, 
         String _nameColName, String _valueColName, String _name, String _value) throws SecureVaultException {
      // Returns false when no row has that id; the id is concatenated into the where clause rather
      // than bound.
      ContentValues initialValues = new ContentValues();

      initialValues.put(_nameColName, _name);
      initialValues.put(_valueColName, _value);
      return mDb.update(_sVaultName, initialValues, PRIMARYKEY_ID + "=" + _dataID, null) > 0;
   }
}
