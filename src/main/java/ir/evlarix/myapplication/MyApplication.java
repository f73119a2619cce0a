/*
 * Keeps one in-memory account on the Application object. onCreate puts the instance in a static
 * field, and the static setAccount writes every field through it from a server answer. Screens
 * read values back through the getters, for example the alternative name shown as a title. Nothing
 * is persisted here, so after the process restarts all fields are null or 0 until setAccount runs
 * again.
 */
package ir.evlarix.myapplication;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in account and its permission flags for the whole app. The account is copied
 * in from the server's answer by setAccount, after CheckUser or Login.
 */
public class MyApplication extends Application {
    /**
     * Null until Android creates the Application and calls onCreate; getInstance and setAccount
     * rely on it being set.
     */
    private static MyApplication instance;
    /**
     * Copied as text from the answer, including credit and expireDate, with no parsing or
     * checking.
     */
    private String kind, parent, name, familyName, alternativeName, expireDate, credit, id, hash;
    /**
     * Permission flags as the server's integers; each is 0 until setAccount has run.
     */
    private int enterDirectStatus, enterFormsStatus, reciverNumbersStatus, selectCallerStatus, addCallerStatus, sendSmsRequestStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay after super.onCreate, so the static instance exists before any activity calls
        // setAccount or getInstance.
        instance = this;
    }

    /**
     * Gives the same object for the whole process; callers read account values from it without
     * passing it around.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Copies the account fields and permission flags of the server's data object.
     */
    public static void setAccount(JSONObject DataAccount) throws JSONException {
        // Each getString throws JSONException when its key is absent. Fields are written one by
        // one in this order, so a key missing midway leaves the earlier fields updated and the
        // later ones still holding the previous account.
        MyApplication.getInstance().setKind(DataAccount.getString("kind"));
        MyApplication.getInstance().setParent(DataAccount.getString("parent"));
        MyApplication.getInstance().setName(DataAccount.getString("name"));
        MyApplication.getInstance().setFamilyName(DataAccount.getString("familyName"));
        MyApplication.getInstance().setAlternativeName(DataAccount.getString("alternativeName"));
        MyApplication.getInstance().setExpireDate(DataAccount.getString("expireDate"));
        MyApplication.getInstance().setCredit(DataAccount.getString("credit"));
        // The id comes from the same answer that LoginActivity stores as UserId in preferences.
        MyApplication.getInstance().setId(DataAccount.getString("id"));
        MyApplication.getInstance().setHash(DataAccount.getString("hash"));

        // getInt fails with JSONException when the value is absent or not a number, and the
        // remaining flags keep their old values.
        MyApplication.getInstance().setEnterDirectStatus(DataAccount.getInt("enterDirectStatus"));
        MyApplication.getInstance().setEnterFormsStatus(DataAccount.getInt("enterFormsStatus"));
        MyApplication.getInstance().setReciverNumbersStatus(DataAccount.getInt("reciverNumbersStatus"));
        MyApplication.getInstance().setSelectCallerStatus(DataAccount.getInt("selectCallerStatus"));
        MyApplication.getInstance().setAddCallerStatus(DataAccount.getInt("addCallerStatus"));
        // Last field written; reaching it means the whole object was copied.
        MyApplication.getInstance().setSendSmsRequestStatus(DataAccount.getInt("sendSmsRequestStatus"));
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getAlternativeName() {
        return alternativeName;
    }

    public void setAlternativeName(String alternativeName) {
        this.alternativeName = alternativeName;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getEnterDirectStatus() {
        return enterDirectStatus;
    }

    public void setEnterDirectStatus(int enterDirectStatus) {
        this.enterDirectStatus = enterDirectStatus;
    }

    public int getEnterFormsStatus() {
        return enterFormsStatus;
    }

    public void setEnterFormsStatus(int enterFormsStatus) {
        this.enterFormsStatus = enterFormsStatus;
    }

    public int getReciverNumbersStatus() {
        return reciverNumbersStatus;
    }

    public void setReciverNumbersStatus(int reciverNumbersStatus) {
        this.reciverNumbersStatus = reciverNumbersStatus;
    }

    public int getSelectCallerStatus() {
        return selectCallerStatus;
    }

    public void setSelectCallerStatus(int selectCallerStatus) {
        this.selectCallerStatus = selectCallerStatus;
    }

    public void setAddCallerStatus(int addCallerStatus) {
        this.addCallerStatus = addCallerStatus;
    }

    public int getSendSmsRequestStatus() {
        return sendSmsRequestStatus;
    }

    public void setSendSmsRequestStatus(int sendSmsRequestStatus) {
        this.sendSmsRequestStatus = sendSmsRequestStatus;
    }
}
