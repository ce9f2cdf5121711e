/*
 * Stores vouchers in one SQLite table through a shared helper instance, converting each Voucher to
 * and from a row column by column. Writes go through voucherToContentValues and reads through
 * voucherFromCursor, while the old-prefixed twins handle a table layout that lacks the amount-paid
 * column. checkIfColumExist detects that layout by looking up the column's index. When the column
 * is missing, addVoucher and updateVouchers read every row the old way, drop and recreate the
 * table, copy the current price into amount paid, and reinsert the rows. Most public methods open
 * their own database handle and close it before returning.
 */
package com.lanmeno.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers normally reach the single cached instance through getInstance, but the package-private
 * constructor still allows direct construction within this package.
 */
public class VoucherDB extends SQLiteOpenHelper {

    private static final String TAG = VoucherDB.class.getSimpleName();

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 106070;

    // Database Name
    private static final String DATABASE_NAME = "voucherDatabase";

    // Voucher table name
    private static final String DATABASE_TABLE = "vouchers";

    // Voucher Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_DEAL_ID = "deal_id";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_VOUCHER_CODE = "voucher_code";
    private static final String KEY_IMG_URL = "img_url";
    private static final String KEY_MERCHANT = "merchant";
    private static final String KEY_PRICE_NOW = "price_now";
    private static final String KEY_PRICE_REG = "price_reg";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_AVAILABLE = "available";
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_REDEEMED = "redeemed";
    private static final String KEY_FINE_PRINT = "fine_print";
    private static final String KEY_REDEMPTION_EXPIRATION = "redemption_expiration";
    private static final String KEY_REDEMPTION_START_TIME = "redemption_start_time";
    private static final String KEY_REDEMPTION_END_TIME = "redemption_end_time";
    private static final String KEY_REDEEMABLE_WINDOW = "redemption_window";
    private static final String KEY_DEAL_NAME = "deal_name";
    private static final String KEY_VALID_DAYS = "valid_days";
    private static final String KEY_DEAL_DESCRIPTION = "description";
    private static final String KEY_MERCHANT_ID = "merchant_id";
    private static final String KEY_DRINKS = "drinks";
    private static final String KEY_BW_IMG = "bw_image_url";
    /**
     * The column is spelled atm_paid, and checkIfColumExist matches the same literal, so a rename
     * must change both places.
     */
    private static final String KEY_AMT_PAID = "atm_paid";

    /**
     * Set once by the first getInstance call and reused for the life of the process.
     */
    private static VoucherDB mInstance = null;

    /**
     * Passing null as the cursor factory makes every query return the framework's default cursors.
     */
    VoucherDB(Context appContext){
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Uses the application context so the cached helper does not hold a shorter-lived Context.
     * Later calls ignore ctx and return the instance built first.
     */
    public static VoucherDB getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new VoucherDB(ctx.getApplicationContext());
        }
        return mInstance;
    }

    // Creating table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is declared INTEGER PRIMARY KEY, so it aliases the rowid and an insert that omits it
        // gets the next id. voucher_code is NOT NULL, so inserting a voucher without a code makes
        // insert return -1. Flags are stored as 0/1 INTEGERs, and prices and coordinates as TEXT.
        String CREATE_TABLE = "CREATE TABLE " + DATABASE_TABLE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DEAL_ID + " TEXT,"
                + KEY_ADDRESS + " TEXT," + KEY_CATEGORY + " TEXT,"
                + KEY_VOUCHER_CODE + " TEXT NOT NULL," + KEY_IMG_URL + " TEXT,"
                + KEY_MERCHANT + " TEXT," + KEY_PRICE_NOW + " TEXT,"
                + KEY_PRICE_REG + " TEXT," + KEY_LATITUDE + " TEXT,"
                + KEY_LONGITUDE + " TEXT," + KEY_PHONE_NUMBER + " TEXT,"
                + KEY_AVAILABLE + " INTEGER," + KEY_REDEEMED + " INTEGER,"
                + KEY_EXPIRED + " INTEGER," + KEY_FINE_PRINT + " TEXT,"
                + KEY_REDEMPTION_EXPIRATION + " TEXT," + KEY_REDEMPTION_START_TIME + " TEXT,"
                + KEY_REDEMPTION_END_TIME + " TEXT," + KEY_REDEEMABLE_WINDOW + " TEXT,"
                + KEY_DEAL_NAME + " TEXT," + KEY_VALID_DAYS + " TEXT,"
                + KEY_DEAL_DESCRIPTION + " TEXT," + KEY_MERCHANT_ID + " INTEGER,"
                +KEY_DRINKS + " INTEGER," +KEY_BW_IMG + " TEXT,"
                + KEY_AMT_PAID+" TEXT" + ")";
        db.execSQL(CREATE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rows are kept: updateVouchers moves a table in the older layout into the current one.
    }

    /**
     * Drops and recreates the table, which destroys every row. Callers that need the data, such as
     * addVoucher and updateVouchers, must read it out first.
     */
    public void updateTable() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new voucher
    public long addVoucher(Voucher voucher) {
        // This handle is used only in the first branch. In the else branch the helper calls below
        // close the database, so a new handle is fetched before inserting.
        SQLiteDatabase db = this.getWritableDatabase();
        // In the current layout atm_paid is the last of 27 columns, so a positive index means it
        // exists and the voucher can be inserted directly; otherwise the table is migrated first.
        if(checkIfColumExist()>0) {
            ContentValues values = voucherToContentValues(voucher);
            // null for nullColumnHack
            long insertId = db.insert(DATABASE_TABLE, null, values);
            // insertId is the new row id, or -1 when SQLite rejects the row, for example when the
            // voucher code is null.
            db.close();
            return insertId;
        }else {
            // The rows must be read in the older layout before updateTable drops them, or they are
            // lost.
            List<Voucher> oldVouchers =  getAllOldVouchers();
            updateTable();
            replaceAllVouchers(updateOldToNew(oldVouchers));
            // getAllOldVouchers and replaceAllVouchers each close the database, so a new writable
            // handle is needed here.
            db = this.getWritableDatabase();
            ContentValues values = voucherToContentValues(voucher);
            // null for nullColumnHack
            long insertId = db.insert(DATABASE_TABLE, null, values);
            db.close();
            return insertId;
        }
    }
    /**
     * Migrates only when the amount-paid column is absent (-1); on a table already in the current
     * layout it does nothing. Running it before voucherFromCursor reads guarantees the column
     * exists.
     */
    public void updateVouchers(){
        if(checkIfColumExist()<0) {
            List<Voucher> oldVouchers =  getAllOldVouchers();
            updateTable();
            replaceAllVouchers(updateOldToNew(oldVouchers));
        }
    }
    /**
     * Looks the row up by primary key and returns null when no row has that id.
     */
    public Voucher getVoucher(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(DATABASE_TABLE, null, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        Voucher voucher = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                voucher = voucherFromCursor(cursor);
            }
            cursor.close();
        }
        db.close();
        return voucher;
    }

    /**
     * A null code returns null without opening the database. If several rows share the code, the
     * cursor's first row is returned.
     */
    public Voucher getVoucherByVoucherCode(String voucherCode) {
        Voucher voucher = null;
        if (voucherCode != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(DATABASE_TABLE, null, KEY_VOUCHER_CODE + "=?",
                    new String[]{voucherCode}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    voucher = voucherFromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return voucher;
    }

    /**
     * Fills amount paid from the current price. For example, an old voucher with price now "12.00"
     * gets amount paid "12.00". An empty input gives an empty list.
     */
    public List<Voucher> updateOldToNew(List<Voucher> oldVouchers){
        List<Voucher> vouchers = new ArrayList<Voucher>();
        for(int i =0 ; i< oldVouchers.size(); i++){
            Voucher oldVoucher = oldVouchers.get(i);
            // No copy is made, so the caller's list holds the same modified objects.
            Voucher newVoucher = oldVoucher;
            newVoucher.setAmtPaid(oldVoucher.getPriceNow());
            vouchers.add(newVoucher);
        }
        return vouchers;

    }
    /**
     * Matches getVoucherByVoucherCode but maps the row with oldVoucherFromCursor, which never
     * reads the amount-paid column, so it works on the older layout.
     */
    public Voucher getOldVoucherByVoucherCode(String voucherCode) {
        Voucher voucher = null;
        if (voucherCode != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(DATABASE_TABLE, null, KEY_VOUCHER_CODE + "=?",
                    new String[]{voucherCode}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    voucher = oldVoucherFromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return voucher;
    }

    /**
     * Returns every row in cursor order, mapped with the current layout.
     */
    public List<Voucher> getAllVouchers() {
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Voucher> voucherList = new ArrayList<Voucher>();
        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                voucherList.add(voucherFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return voucherList;
    }

    /**
     * Reads every row without the amount-paid column. The migration calls it before the table is
     * dropped.
     */
    public List<Voucher> getAllOldVouchers() {
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Voucher> voucherList = new ArrayList<Voucher>();
        if (cursor.moveToFirst()) {
            do {
                voucherList.add(oldVoucherFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return voucherList;
    }

    /**
     * Clears the table before inserting, so an empty list leaves it empty. deleteAll closes its
     * own handle, so a new one is opened here.
     */
    public void replaceAllVouchers(List<Voucher> vouchers) {
        deleteAll();
        SQLiteDatabase db = this.getWritableDatabase();
        for (Voucher voucher : vouchers) {
            ContentValues values = voucherToContentValues(voucher);
            db.insert(DATABASE_TABLE, null, values);
        }
        db.close();
    }

    /**
     * Appends without checking voucher codes, so adding the same voucher twice stores two rows
     * with different ids.
     */
    public void addAllVouchers(List<Voucher> vouchers) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (Voucher voucher : vouchers) {
            ContentValues values = voucherToContentValues(voucher);
            db.insert(DATABASE_TABLE, null, values);
        }
        db.close();
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + DATABASE_TABLE);
        db.close();
    }

    /**
     * Maps every column except id, so SQLite assigns the id on insert. Flags become 1 or 0, and
     * the Boolean drinks value is bound by SQLite as 1 or 0 as well.
     */
    private ContentValues voucherToContentValues(Voucher voucher) {
        ContentValues values = new ContentValues();
        values.put(KEY_DEAL_ID, voucher.getDealId());
        values.put(KEY_ADDRESS, voucher.getAddress());
        values.put(KEY_CATEGORY, voucher.getCategory());
        values.put(KEY_VOUCHER_CODE, voucher.getVoucherCode());
        values.put(KEY_IMG_URL, voucher.getImgUrl());
        values.put(KEY_MERCHANT, voucher.getMerchant());
        values.put(KEY_PRICE_NOW, voucher.getPriceNow());
        values.put(KEY_PRICE_REG, voucher.getPriceReg());
        values.put(KEY_LATITUDE, voucher.getLatitude());
        values.put(KEY_LONGITUDE, voucher.getLongitude());
        values.put(KEY_PHONE_NUMBER, voucher.getPhoneNumber());
        values.put(KEY_AVAILABLE, voucher.isAvailable() ? 1 : 0);
        values.put(KEY_EXPIRED, voucher.isExpired() ? 1 : 0);
        values.put(KEY_REDEEMED, voucher.isRedeemed() ? 1 : 0);
        values.put(KEY_FINE_PRINT, voucher.getFinePrint());
        values.put(KEY_REDEMPTION_EXPIRATION, voucher.getRedemptionExpiration());
        values.put(KEY_REDEMPTION_START_TIME, voucher.getRedemptionStartTime());
        values.put(KEY_REDEMPTION_END_TIME, voucher.getRedemptionEndTime());
        values.put(KEY_REDEEMABLE_WINDOW, voucher.getRedeemableWindow());
        values.put(KEY_DEAL_NAME, voucher.getDealName());
        values.put(KEY_VALID_DAYS, voucher.getDaysOfWeek());
        values.put(KEY_DEAL_DESCRIPTION,voucher.getDescription());
        values.put(KEY_MERCHANT_ID,voucher.getMerchantID());
        values.put(KEY_DRINKS, voucher.hasDrinks());
        values.put(KEY_BW_IMG, voucher.getBwImageURL());
        values.put(KEY_AMT_PAID,voucher.getAmtPaid());
        return values;
    }
    /**
     * Builds the same values as voucherToContentValues but without amount paid, which matches the
     * older table layout.
     */
    private ContentValues oldVoucherToContentValues(Voucher voucher) {
        ContentValues values = new ContentValues();
        values.put(KEY_DEAL_ID, voucher.getDealId());
        values.put(KEY_ADDRESS, voucher.getAddress());
        values.put(KEY_CATEGORY, voucher.getCategory());
        values.put(KEY_VOUCHER_CODE, voucher.getVoucherCode());
        values.put(KEY_IMG_URL, voucher.getImgUrl());
        values.put(KEY_MERCHANT, voucher.getMerchant());
        values.put(KEY_PRICE_NOW, voucher.getPriceNow());
        values.put(KEY_PRICE_REG, voucher.getPriceReg());
        values.put(KEY_LATITUDE, voucher.getLatitude());
        values.put(KEY_LONGITUDE, voucher.getLongitude());
        values.put(KEY_PHONE_NUMBER, voucher.getPhoneNumber());
        values.put(KEY_AVAILABLE, voucher.isAvailable() ? 1 : 0);
        values.put(KEY_EXPIRED, voucher.isExpired() ? 1 : 0);
        values.put(KEY_REDEEMED, voucher.isRedeemed() ? 1 : 0);
        values.put(KEY_FINE_PRINT, voucher.getFinePrint());
        values.put(KEY_REDEMPTION_EXPIRATION, voucher.getRedemptionExpiration());
        values.put(KEY_REDEMPTION_START_TIME, voucher.getRedemptionStartTime());
        values.put(KEY_REDEMPTION_END_TIME, voucher.getRedemptionEndTime());
        values.put(KEY_REDEEMABLE_WINDOW, voucher.getRedeemableWindow());
        values.put(KEY_DEAL_NAME, voucher.getDealName());
        values.put(KEY_VALID_DAYS, voucher.getDaysOfWeek());
        values.put(KEY_DEAL_DESCRIPTION,voucher.getDescription());
        values.put(KEY_MERCHANT_ID,voucher.getMerchantID());
        values.put(KEY_DRINKS, voucher.hasDrinks());
        values.put(KEY_BW_IMG, voucher.getBwImageURL());
        return values;
    }
    // Returns the index of the amount-paid column, or -1 if the table predates it
    public int checkIfColumExist(){
        // The query selects id 0 only to learn the table's column names, which the cursor reports
        // even when no row matches. The result therefore depends only on the schema: 26 in the
        // current layout, -1 in the older one.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, null, KEY_ID + "=?",
                new String[] { String.valueOf(0) }, null, null, null, null);
        // This literal must stay equal to KEY_AMT_PAID.
        int index = cursor.getColumnIndex("atm_paid");
        cursor.close();
        return index;
    }
    /**
     * Reads the current cursor row by column name, so the column order does not matter. The id is
     * not copied into the Voucher. The amount-paid column is expected, so rows in the older layout
     * are read through oldVoucherFromCursor instead.
     */
    private Voucher voucherFromCursor(Cursor cursor) {
        Voucher voucher = new Voucher();
        voucher.setDealId(cursor.getString(cursor.getColumnIndex(KEY_DEAL_ID)));
        voucher.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
        voucher.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY)));
        voucher.setVoucherCode(cursor.getString(cursor.getColumnIndex(KEY_VOUCHER_CODE)));
        voucher.setImgUrl(cursor.getString(cursor.getColumnIndex(KEY_IMG_URL)));
        voucher.setMerchant(cursor.getString(cursor.getColumnIndex(KEY_MERCHANT)));
        voucher.setPhoneNumber(cursor.getString(cursor.getColumnIndex(KEY_PHONE_NUMBER)));
        voucher.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
        voucher.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
        voucher.setPriceNow(cursor.getString(cursor.getColumnIndex(KEY_PRICE_NOW)));
        voucher.setPriceReg(cursor.getString(cursor.getColumnIndex(KEY_PRICE_REG)));
        // Each flag is true only when exactly 1 is stored.
        voucher.setAvailable(cursor.getInt(cursor.getColumnIndex(KEY_AVAILABLE)) == 1);
        voucher.setExpired(cursor.getInt(cursor.getColumnIndex(KEY_EXPIRED)) == 1);
        voucher.setRedeemed(cursor.getInt(cursor.getColumnIndex(KEY_REDEEMED)) == 1);
        voucher.setFinePrint(cursor.getString(cursor.getColumnIndex(KEY_FINE_PRINT)));
        voucher.setRedemptionExpiration(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_EXPIRATION)));
        voucher.setRedemptionStartTime(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_START_TIME)));
        voucher.setRedemptionEndTime(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_END_TIME)));
        voucher.setRedeemableWindow(cursor.getString(cursor.getColumnIndex(KEY_REDEEMABLE_WINDOW)));
        voucher.setDealName(cursor.getString(cursor.getColumnIndex(KEY_DEAL_NAME)));
        voucher.setDaysOfWeek(cursor.getString(cursor.getColumnIndex(KEY_VALID_DAYS)));
        voucher.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DEAL_DESCRIPTION)));
        voucher.setMerchantID(cursor.getInt(cursor.getColumnIndex(KEY_MERCHANT_ID)));
        // Any positive stored value counts as having drinks.
        voucher.setDrinks(cursor.getInt(cursor.getColumnIndex(KEY_DRINKS)) > 0 ? true : false);
        voucher.setBwImageURL(cursor.getString(cursor.getColumnIndex(KEY_BW_IMG)));
        voucher.setAmtPaid(cursor.getString(cursor.getColumnIndex(KEY_AMT_PAID)));
        return voucher;
    }
    /**
     * Same mapping as voucherFromCursor without amount paid, which is left as a fresh Voucher has
     * it, for tables in the older layout.
     */
    private Voucher oldVoucherFromCursor(Cursor cursor) {
        Voucher voucher = new Voucher();
        voucher.setDealId(cursor.getString(cursor.getColumnIndex(KEY_DEAL_ID)));
        voucher.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
        voucher.setCategory(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY)));
        voucher.setVoucherCode(cursor.getString(cursor.getColumnIndex(KEY_VOUCHER_CODE)));
        voucher.setImgUrl(cursor.getString(cursor.getColumnIndex(KEY_IMG_URL)));
        voucher.setMerchant(cursor.getString(cursor.getColumnIndex(KEY_MERCHANT)));
        voucher.setPhoneNumber(cursor.getString(cursor.getColumnIndex(KEY_PHONE_NUMBER)));
        voucher.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
        voucher.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
        voucher.setPriceNow(cursor.getString(cursor.getColumnIndex(KEY_PRICE_NOW)));
        voucher.setPriceReg(cursor.getString(cursor.getColumnIndex(KEY_PRICE_REG)));
        voucher.setAvailable(cursor.getInt(cursor.getColumnIndex(KEY_AVAILABLE)) == 1);
        voucher.setExpired(cursor.getInt(cursor.getColumnIndex(KEY_EXPIRED)) == 1);
        voucher.setRedeemed(cursor.getInt(cursor.getColumnIndex(KEY_REDEEMED)) == 1);
        voucher.setFinePrint(cursor.getString(cursor.getColumnIndex(KEY_FINE_PRINT)));
        voucher.setRedemptionExpiration(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_EXPIRATION)));
        voucher.setRedemptionStartTime(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_START_TIME)));
        voucher.setRedemptionEndTime(cursor.getString(cursor.getColumnIndex(KEY_REDEMPTION_END_TIME)));
        voucher.setRedeemableWindow(cursor.getString(cursor.getColumnIndex(KEY_REDEEMABLE_WINDOW)));
        voucher.setDealName(cursor.getString(cursor.getColumnIndex(KEY_DEAL_NAME)));
        voucher.setDaysOfWeek(cursor.getString(cursor.getColumnIndex(KEY_VALID_DAYS)));
        voucher.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DEAL_DESCRIPTION)));
        voucher.setMerchantID(cursor.getInt(cursor.getColumnIndex(KEY_MERCHANT_ID)));
        voucher.setDrinks(cursor.getInt(cursor.getColumnIndex(KEY_DRINKS)) > 0 ? true : false);
        voucher.setBwImageURL(cursor.getString(cursor.getColumnIndex(KEY_BW_IMG)));
        return voucher;


    }
}
