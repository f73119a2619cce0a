/*
 * Binds ContactModel items to rows of a list layout. Tapping a row opens an edit dialog prefilled
 * from that contact. The dialog can delete the contact, after a yes/no confirmation, or save
 * edits. Each action builds a parameter map with the stored UserId, turns it into a JWT, and sends
 * it through VolleyHelper. While a request runs, its button is hidden and a progress bar shown.
 * The reply restores them, toasts the server message, and on success recreates the host activity
 * when it is a ContactsActivity, then dismisses the dialog.
 */
package ir.evlarix.myapplication.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.evlarix.myapplication.ContactsActivity;
import ir.evlarix.myapplication.Interface.OnDataReceivedInterface;
import ir.evlarix.myapplication.R;
import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.VolleyHelper;
import ir.evlarix.myapplication.models.ContactModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactAdapter extends ArrayAdapter<ContactModel> {

    private Context mContext;
    private int resourceLayout;
    /**
     * Same list handed to the superclass; rows read it through getItem.
     */
    private List<ContactModel> items;

    public ContactAdapter(Context context, int resource, List<ContactModel> items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is supplied; with a null parent, the
        // root's layout params from XML are not applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(resourceLayout, null);
        }
        ContactModel contact = getItem(position);

        // The listener is set again on every bind, so a recycled row opens the dialog for the
        // contact now at its position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences preferences = mContext.getSharedPreferences("App", Context.MODE_PRIVATE);
                // Read at tap time, so the current login is used; empty if nothing is stored.
                String UserId = preferences.getString("UserId", "");

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                View view = LayoutInflater.from(mContext).inflate(R.layout.edit_contact, null);
                builder.setView(view);

                EditText mobile_edit_text = view.findViewById(R.id.mobile_edit_text);
                // The field is filled only for a non-empty number; otherwise it keeps the layout's
                // default.
                if (contact.getMobile() != null && contact.getMobile().length() != 0) {
                    mobile_edit_text.setText(contact.getMobile());
                }

                Spinner birthdayMonthSpeener, birthdayDaySpeener, genderSpinner;
                birthdayMonthSpeener = view.findViewById(R.id.birthdayMonth);
                birthdayDaySpeener = view.findViewById(R.id.birthdayDay);
                genderSpinner = view.findViewById(R.id.genderSpinner);
                if (contact.getBirthdayMonth() != null && contact.getBirthdayMonth().length() != 0) {
                    // The stored month string is used directly as a spinner position, so it must
                    // be a whole number within the spinner's range. For example, "3" selects
                    // position 3, and saving sends the position back, so "3" round-trips.
                    birthdayMonthSpeener.setSelection(Integer.parseInt(contact.getBirthdayMonth()));
                }
                if (contact.getBirthdayDay() != null && contact.getBirthdayDay().length() != 0) {
                    // The day is also read as a position, but saving sends the selected item's
                    // text, not its position.
                    birthdayDaySpeener.setSelection(Integer.parseInt(contact.getBirthdayDay()));
                }
                if (contact.getGender() != null && contact.getGender().length() != 0) {
                    // Only these two values preselect a gender (position 2 and position 1); any
                    // other value leaves the spinner's default.
                    if (contact.getGender().equals("خانم")) {
                        genderSpinner.setSelection(2);
                    } else if (contact.getGender().equals("آقا")) {
                        genderSpinner.setSelection(1);
                    }
                }

                TextView deletenumberbtn = view.findViewById(R.id.deletenumberbtn);
                TextView editnumberbtn = view.findViewById(R.id.editnumberbtn);

                ProgressBar ProgressBarError = view.findViewById(R.id.ProgressBarError);
                ProgressBar ProgressBarSucccess = view.findViewById(R.id.ProgressBarSucccess);

                // Created before the button listeners so their reply callbacks can dismiss it; the
                // no-title feature is requested before it is shown.
                AlertDialog alertDialog = builder.create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                deletenumberbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                        // The confirmation can be cancelled; the negative button's null listener
                        // just closes it.
                        builder.setCancelable(true);
                        builder.setMessage("آیا از حذف مطمئنید؟");
                        builder.setPositiveButton("بله",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        ProgressBarError.setVisibility(View.VISIBLE);
                                        // Hiding the button blocks a second delete while the
                                        // request runs; the reply makes it visible again.
                                        deletenumberbtn.setVisibility(View.GONE);

                                        Map<String, String> params = new HashMap<>();
                                        // The number is taken from the edit field, which may have
                                        // been changed, not from the model; ID identifies the
                                        // record.
                                        String Mobile = mobile_edit_text.getText().toString();
                                        params.put("Method", "DeleteContact");
                                        params.put("UserId", UserId);
                                        params.put("Mobile", Mobile);
                                        params.put("ID", String.valueOf(contact.getId()));

                                        String MyJwt = new JwtHelper(mContext).JwtGenerator(params);

                                        new VolleyHelper().SendRequest(mContext, MyJwt, new OnDataReceivedInterface() {
                                            @Override
                                            public void onReceived(Boolean status, String message, JSONObject data) {

                                                ProgressBarError.setVisibility(View.GONE);
                                                deletenumberbtn.setVisibility(View.VISIBLE);

                                                // Shown for both success and failure, before the
                                                // dialog is dismissed.
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                                if (status) {
                                                    // recreate() restarts the activity so the list
                                                    // reloads; other hosts only get the dialog
                                                    // dismissed.
                                                    if (mContext instanceof ContactsActivity) {
                                                        ((Activity) mContext).recreate();
                                                    }
                                                    alertDialog.dismiss();

                                                }
                                            }
                                        });

                                    }

                                });
                        builder.setNegativeButton("خیر", null);
                        builder.create().show();

                    }
                });

                editnumberbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // matches("") is true only for an empty string, so text made only of
                        // spaces counts as filled.
                        if (!mobile_edit_text.getText().toString().matches("")) {

                            ProgressBarSucccess.setVisibility(View.VISIBLE);
                            editnumberbtn.setVisibility(View.GONE);

                            Map<String, String> params = new HashMap<>();

                            String Mobile = mobile_edit_text.getText().toString();
                            params.put("Method", "EditContact");
                            params.put("UserId", UserId);
                            params.put("ID", String.valueOf(contact.getId()));
                            params.put("Mobile", Mobile);
                            // Gender and day are sent as the displayed item text; month is sent as
                            // its position, the same numbering used to preselect it above.
                            params.put("Gender", genderSpinner.getSelectedItem().toString());
                            params.put("BirthdayDay", birthdayDaySpeener.getSelectedItem().toString());
                            params.put("BirthdayMonth", String.valueOf(birthdayMonthSpeener.getSelectedItemPosition()));

                            String MyJwt = new JwtHelper(mContext).JwtGenerator(params);

                            new VolleyHelper().SendRequest(mContext, MyJwt, new OnDataReceivedInterface() {
                                @Override
                                public void onReceived(Boolean status, String message, JSONObject data) {

                                    ProgressBarSucccess.setVisibility(View.GONE);
                                    editnumberbtn.setVisibility(View.VISIBLE);

                                    // On failure the dialog stays open with the user's input, and
                                    // only the progress bar and button are restored.
                                    if (status) {
                                        if (mContext instanceof ContactsActivity) {
                                            ((Activity) mContext).recreate();
                                        }
                                        alertDialog.dismiss();
                                    }

                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                }
                            });

                        } else {

                            Toast.makeText(mContext, R.string.PleaseCompleteForm, Toast.LENGTH_LONG).show();

                        }

                    }
                });

                // Shown only after both button listeners are attached.
                alertDialog.show();

            }
        });

        // Row text is set only for a non-null item. A null field clears the text that the reused
        // view already had.
        if (contact != null) {

            TextView mobile = convertView.findViewById(R.id.mobile);
            TextView gender = convertView.findViewById(R.id.gender);
            TextView birthday = convertView.findViewById(R.id.birthday);

            if (contact.getMobile() != null) {
                mobile.setText(contact.getMobile());
            } else {
                // Explicit clears matter because a recycled row would otherwise keep the previous
                // contact's text.
                mobile.setText("");
            }
            if (contact.getGender() != null) {
                gender.setText("جنسیت: " + contact.getGender());
            } else {
                gender.setText("");
            }
            if (contact.getBirthdayDay() != null) {
                // Displayed as day / month, e.g. day "12" and month "5" give "تاریخ تولد: 12 / 5";
                // only the day is checked for null.
                birthday.setText("تاریخ تولد: " + contact.getBirthdayDay() + " / " + contact.getBirthdayMonth());
            } else {
                birthday.setText("");
            }

        }

        return convertView;
    }

}
