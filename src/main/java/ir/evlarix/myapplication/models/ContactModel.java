/*
 * Holds one contact's id, mobile, gender and birthday as read by VolleyHelper.getContacts; values
 * are fixed at construction.
 */
package ir.evlarix.myapplication.models;

/**
 * One contact of the user, as the server's GetContacts lists it.
 */
public class ContactModel {
    private int id;
    /**
     * Kept as the server's text, so a day of 12 and month of 5 are the strings "12" and "5".
     */
    private String mobile, gender, birthdayDay, birthdayMonth;

    public ContactModel(int id, String mobile, String gender, String birthdayDay, String birthdayMonth) {
        this.id = id;
        this.mobile = mobile;
        this.gender = gender;
        this.birthdayDay = birthdayDay;
        this.birthdayMonth = birthdayMonth;
    }

    public int getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthdayDay() {
        return birthdayDay;
    }

    public String getBirthdayMonth() {
        return birthdayMonth;
    }
}
