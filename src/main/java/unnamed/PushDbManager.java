/*
 * Stores bound accounts and received push payloads in a local database reached through a lazily
 * created helper. Account saves mask the account, keep a short hash suffix and insert at most one
 * row per bind id. Push handling checks a payload hash for novelty, records payloads with a
 * timestamp and can purge rows with other hashes. Every statement text comes from a string
 * resource, and getDb rebuilds the helper after closeDb.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.ixraro.dj.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushDbManager{
    /**
     * Numeric constants carry only a column index, and string constants only a column name. The
     * other field keeps its default, zero or null.
     */
    public static enum DbKey{
        IDN(0), MainAccountN(1),BindIdN(2),LoginAccountN(3),isCheckedN(4),LoginAccountPWN(5),
        IDS("ID"), MainAccountS("MainAccount"),BindIdS("BindId"),LoginAccountS("LoginAccount")
                ,isCheckedS("isChecked"),LoginAccountPWS("LoginAccountPW"),
                PayLoad("payload"), PayLoad_Md5("payload_md5");

        private int code;

        private String name;

        DbKey(int n){code = n;}
        DbKey(String name)  { this.name = name; }
        public int getCode(){return code;}
        public String getName()  { return name; }
    }
    private Context context = null;
    private DatabaseHelper dbHelper = null;

    public PushDbManager(Context context) {
        this.context = context;
        initDb(context);
    }

    /**
     * Maps a column name to its index; for example, "BindId" gives 2. Any unmatched name,
     * including "ID", yields 0, and a null argument throws.
     */
    public static int keyToId(String s)
    {
        if(s.equals(DbKey.MainAccountS.getName())) return DbKey.MainAccountN.getCode();
        else if(s.equals(DbKey.BindIdS.getName())) return DbKey.BindIdN.getCode();
        else if(s.equals(DbKey.LoginAccountS.getName())) return DbKey.LoginAccountN.getCode();
        else if(s.equals(DbKey.isCheckedS.getName())) return DbKey.isCheckedN.getCode();
        else if(s.equals(DbKey.LoginAccountPWS.getName())) return DbKey.LoginAccountPWN.getCode();
        else return DbKey.IDN.getCode();
    }

    private void initDb(Context context) {
        dbHelper = new DatabaseHelper(context, context.getResources().getString(R.string.StrSqDbname), null, AppSettingsManager.getVersionCode(context));
    }

    public DatabaseHelper getDb() {

        if (dbHelper == null) {
            initDb(this.context);
        }

        return dbHelper;
    }

    public void closeDb() {

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    public void saveAccountInfo(String bindId, String mainAccount, String account) {

        try {
            final Boolean checked = false;
            String strSqlBinded = context.getResources().getString(R.string.StrSqKeySBinded);
            String md5 = AppSettingsManager.md5HexOfString(account);
            // Keeps only the last five hex digits of the hash plus a separator; for example, a
            // digest ending in "3f9a2" becomes "3f9a2;".
            md5=md5.substring(md5.length()-5)+";";
            String maskedAccount = account.substring(0, 3) + "***";
            if (account.contains("@")) {
                maskedAccount += account.substring(account.indexOf("@"));
            } else {
                maskedAccount += account.substring(account.length() - 2);
            }
            maskedAccount += ";";
            // Runs the StrSqKeyUAChecked statement with false first. The inserted row then
            // receives the negation, true.
            getDb().execute(context.getResources().getString(R.string.StrSqKeyUAChecked), new Boolean[]{checked});
            // Inserts only when no row matches this bind id, so saving an already bound id changes
            // nothing beyond the statement above.
            if (getDb().count(strSqlBinded, new String[]{bindId}) == 0) {
                getDb().execute(context.getResources().getString(R.string.StrSqKeyIAccount), new Object[]{mainAccount, bindId, maskedAccount, !checked,md5});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs StrSqKeyDBinded for each key in dbKeysMap that is absent from bindedKeysArr. A null
     * array or map returns without deleting, and map values are ignored.
     */
    public void deleteUnboundKeys(String[] bindedKeysArr,HashMap<String,String> dbKeysMap){
        if(bindedKeysArr==null) return;
        List<String> bindedKeysList = new ArrayList<>();
        for(int i=0;i<bindedKeysArr.length;i++){
            bindedKeysList.add(bindedKeysArr[i]);
        }
        if(dbKeysMap==null) return;
        for (Map.Entry<String, String> entry : dbKeysMap.entrySet()) {
            if(!bindedKeysList.contains(entry.getKey())){
                getDb().execute(context.getResources().getString(R.string.StrSqKeyDBinded), new Object[]{entry.getKey()});
            }
        }
    }

    /**
     * Runs the same delete for every key in the map, regardless of binding.
     */
    public void deleteKeys(HashMap<String,String> dbKeysMap){
        if(dbKeysMap==null) return;
        for (Map.Entry<String, String> entry : dbKeysMap.entrySet()) {
            getDb().execute(context.getResources().getString(R.string.StrSqKeyDBinded), new Object[]{entry.getKey()});
        }
    }

    public String getLoginAccount(String bindId){
        String loginAccount = "";
        String sql = (context==null?"":context.getString(R.string.StrSqKeyGetLoginAccount));
        Cursor cursor = getDb().query(sql,new String[]{bindId});
        while(cursor.moveToNext())
        {
            // Resolves the LoginAccount index (3) to that column's name and back to its index, so
            // this reads column 3. With several rows the last one wins; with none, the result
            // stays empty.
            loginAccount = cursor.getString(cursor.getColumnIndexOrThrow(cursor.getColumnName(keyToId(DbKey.LoginAccountS.getName()))));
        }
        if ((cursor != null) && !cursor.isClosed())
            cursor.close();
        return loginAccount;
    }

    public boolean isNewPush(String md5){
        String strSqlPushed = context.getResources().getString(R.string.StrSqIsPushed);
        if(getDb().count(strSqlPushed, new String[]{md5})==0){
            return true;
        }else{
            return false;
        }
    }

    public void insertPushInfo(String id, String payload, String pushMd5){
        // Stamps the row with the local time to the minute in yyyy-MM-dd/HH:mm form, and marks it
        // new with "1".
        String currentDate = new java.text.SimpleDateFormat("yyyy-MM-dd/HH:mm").format(new java.util.Date());
        String isNew="1";
        getDb().execute(context.getResources().getString(R.string.StrSqInsertPushInfo), new Object[]{id, payload,currentDate,pushMd5, isNew});
    }

    /**
     * Scans every push row and deletes each one whose payload hash differs from pushMd5. Returns
     * true if at least one delete ran.
     */
    public Boolean deleteOtherPushInfo(String pushMd5){
        Boolean deletedAny = false;
        String sql = context.getResources().getString(R.string.StrSqKeyAllPushInfo);
        Cursor cursor = getDb().query(sql,null);
        while(cursor.moveToNext())
        {
            String md5 = cursor.getString(cursor.getColumnIndex(DbColumn.PayLoad_Md5S.getValue()));
            if (!pushMd5.equals(md5)) {
                sql = context.getResources().getString(R.string.StrSqKeyDMsg);
                deletedAny = true;
                getDb().execute(sql, new String[]{md5});
            }
        }
        if ((cursor != null) && !cursor.isClosed())
            cursor.close();
        return deletedAny;
    }

    public void saveCity(String id,String province){
        getDb().execute(context.getResources().getString(R.string.StrSqKeyUInfoCity), new Object[]{id,province});
    }

    /**
     * Column names for reading push rows from a cursor by name.
     */
    public static enum DbColumn{
        IDS("ID"),
        PayLoadS("payload"),
        PayLoad_Md5S("payload_md5"),
        GetInfoDateS("getinfodate"),
        CityS("city"),
        IsNewS("isNew");

        private String value;

        DbColumn(String value){this.value = value;}

        public String getValue(){return value;}
    }
}
