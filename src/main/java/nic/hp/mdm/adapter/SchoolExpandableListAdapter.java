/*
 * Backs an expandable list whose groups come from a SparseArray of SchoolGroup, keyed by group
 * position. Each group row shows the group's heading in a CheckedTextView that is checked while
 * expanded. Each child row reads the name, detail and isReported lists at the same child index.
 * Expanding a group collapses the one expanded before it, tracked in lastGroupPosition. All
 * user-facing text comes from the language resource table, looked up by key, with the "language"
 * preference choosing the base or local column. sendSmsByManager sends a text and registers
 * one-shot sent and delivery receivers that report the outcome with toasts and, for delivery, a
 * notification.
 */
package nic.hp.mdm.adapter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

public class SchoolExpandableListAdapter
        extends BaseExpandableListAdapter {
    protected DbHelper dbHelper;
    public Activity activity;
    /**
     * Both handles come from the same DbHelper in the constructor. Only dbReader is queried in
     * this class, by getResourceLanguageByKey.
     */
    protected SQLiteDatabase dbReader;
    protected SQLiteDatabase dbWriter;
    /**
     * Built from the "state" preference and used only to supply the destination number when a
     * child row's report label is clicked.
     */
    StateMaster stateMaster;
    /**
     * Stays at -1 until the first expansion, so the first onGroupExpanded call passes -1 to
     * collapseGroup.
     */
    public int lastGroupPosition =
            -1;
    /**
     * Keys are group positions: getGroupCount uses size() while the other methods call
     * get(position), and SparseArray.get returns null for a missing key. So the keys must run from
     * 0 to size-1, or the group and child methods throw.
     */
    private final SparseArray<SchoolGroup> groups;
    public LayoutInflater inflater;
    public ExpandableListView expendListView;
    /**
     * Holds the text of the most recent send. The delivery receiver reads it when its report
     * arrives, so it always reflects the latest call to sendSmsByManager.
     */
    String SMSSendMessage =
            "";
    /**
     * The action strings for the sent and delivered intents. They are fetched from the resource
     * table on every send and shared by the pending intents and the receivers' filters.
     */
    private String TAG_SMS_SENT =
            "";
    private String TAG_SMS_DELIVERED =
            "";

    /**
     * activity is assigned first because getState, called last for StateMaster, reads preferences
     * through this.activity.
     */
    public SchoolExpandableListAdapter(Activity activity, SparseArray<SchoolGroup> groups, ExpandableListView expendListView) {
        this.activity =
                activity;
        this.groups =
                groups;
        this.inflater =
                activity.getLayoutInflater();
        this.expendListView =
                expendListView;
        this.dbHelper =
                new DbHelper(this.activity);
        this.dbReader =
                this.dbHelper.getReadableDatabase();
        this.dbWriter =
                this.dbHelper.getWritableDatabase();
        this.stateMaster =
                new StateMaster(
                        this.activity,
                        getState());
    }

    /**
     * Posts a notification with the given title and text that opens StartActivity when tapped and
     * dismisses itself. The id is fixed at 9000, so each new call replaces the previous
     * notification instead of adding another.
     */
    private void NotifySMS(String notiInfo, String smsInfo) {
        NotificationManager notificationManager =
                (NotificationManager)
                        this.activity
                                .getSystemService(
                                        Context.NOTIFICATION_SERVICE);
        Intent intent =
                new Intent(
                        this.activity,
                        StartActivity.class);
        // Uses request code 0 and no flags, so every call resolves to the same PendingIntent for
        // StartActivity.
        PendingIntent pIntent =
                PendingIntent.getActivity(
                        this.activity,
                        0,
                        intent,
                        0);

        Notification n =
                new Notification.Builder(
                        this.activity).setContentTitle(notiInfo).setContentText(smsInfo)
                        .setSmallIcon(
                                R.mipmap.ic_launcher)
                        .setContentIntent(pIntent).setAutoCancel(
                        true).build();

        notificationManager.notify(
                9000,
                n);

        smsInfo.trim()
                .split(
                        " ");
    }

    /**
     * getChild, getChildDetail and getChildIsReported index three parallel lists with the same
     * childPosition, so the lists must be filled in step.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(
                groupPosition).name.get(
                childPosition);
    }

    public Object getChildDetail(int groupPosition, int childPosition) {
        return this.groups.get(
                groupPosition).detail.get(
                childPosition);
    }

    /**
     * Every child and group id is 0. This matches hasStableIds returning false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public Object getChildIsReported(int groupPosition, int childPosition) {
        return this.groups.get(
                groupPosition).isReported.get(
                childPosition);
    }

    /**
     * Builds a child row from the three list values at childPosition, reusing convertView when the
     * list supplies one. A value of "0" in isReported sets up the report label with a click action
     * that sends an SMS.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String children =
                (String)
                        getChild(
                                groupPosition,
                                childPosition);
        String childDetail =
                (String)
                        getChildDetail(
                                groupPosition,
                                childPosition);
        String childIsReported =
                (String)
                        getChildIsReported(
                                groupPosition,
                                childPosition);
        View schoolView =
                convertView;
        // Inflates with a null parent, so the layout's own root attributes are not applied against
        // the list.
        if (convertView == null) {
            schoolView =
                    this.inflater.inflate(
                            R.layout.exp_row_school_details,
                            null);
        }
        TextView text =
                schoolView.findViewById(
                        R.id.name);
        // An empty name hides the view entirely rather than leaving a blank line. A null entry
        // would throw here, because length() is called on it.
        if (children.length() > 0) {
            text.setText(
                    children);
            text.setVisibility(
                    View.VISIBLE);
        } else {
            text.setVisibility(
                    View.GONE);
        }
        TextView text2 =
                schoolView.findViewById(
                        R.id.detail);
        if (childDetail.length() > 0) {
            text2.setText(
                    childDetail);
            text2.setVisibility(
                    View.VISIBLE);
        } else {
            text2.setVisibility(
                    View.GONE);
        }
        TextView text3 =
                schoolView.findViewById(
                        R.id.isReported);
        // Drawables are cleared first because a recycled convertView may still carry the send icon
        // from a row that was unreported.
        text3.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0);
        // This is a substring test, so any value containing a 0 matches. For example, both "0" and
        // "10" take this branch, while "1" does not.
        if (childIsReported.contains(
                "0")) {
            text3.setText(
                    getResourceLanguageByKey(
                            "reported_no_send_sms"));
            text3.setBackgroundColor(
                    Color.parseColor(
                            "#DC4E41"));
            text3.setVisibility(
                    View.VISIBLE);
            text3.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    android.R.drawable.ic_menu_send,
                    0);
            // The click sends the localized "mdm_sms_reported" text to the number StateMaster
            // provides. The listener is replaced each time the row is bound, so a recycled view
            // sends for its current row.
            text3.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            SchoolExpandableListAdapter.this.sendSmsByManager(
                                    SchoolExpandableListAdapter.this.stateMaster.getSMSPhoneNumber(),
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "mdm_sms_reported"));
                        }
                    });
        } else {
            text3.setVisibility(
                    View.GONE);
        }
        text3.setVisibility(
                View.GONE);
        return schoolView;
    }

    /**
     * The child count comes from the name list alone, so detail and isReported need at least as
     * many entries, or getChildView throws for the extra indexes.
     */
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(
                groupPosition).name.size();
    }

    public Object getGroup(int groupPosition) {
        return this.groups.get(
                groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * The inflated group layout's root must itself be a CheckedTextView for the cast to succeed.
     * Its checked state mirrors isExpanded, so the check mark follows the expansion state.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View gruoupView =
                convertView;
        if (convertView == null) {
            gruoupView =
                    this.inflater.inflate(
                            R.layout.exp_row_group,
                            null);
        }
        SchoolGroup group =
                (SchoolGroup)
                        getGroup(
                                groupPosition);
        CheckedTextView textView =
                (CheckedTextView)
                        gruoupView;
        textView.setText(
                group.string);
        textView.setChecked(
                isExpanded);
        return gruoupView;
    }

    /**
     * A value of 0, which is also the default when the preference is unset, selects the base
     * resource column. Any other value selects the local column.
     */
    protected int getLanguage() {
        return
                PreferenceManager.
                        getDefaultSharedPreferences(this.
                                activity).
                        getInt(
                                "language",
                                0);
    }

    /**
     * Queries rows whose ResourceKey matches and takes the first row in numeric sequence order. It
     * returns the base or local column depending on getLanguage, or "" when no row matches.
     * Because the sequence is cast to an integer, a row with sequence "2" comes before one with
     * "10", whereas text ordering would put "10" first.
     */
    protected String getResourceLanguageByKey(String resource_key) {
        String resourceValue =
                "";
        Cursor cursorLanguageResourceMaster = null;

        cursorLanguageResourceMaster =
                this.dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, new String[]{DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE}, " ResourceKey = ?", new String[]{resource_key}, null, null, " CAST(sequence as integer)  asc ");
        if ((cursorLanguageResourceMaster != null) &&
                (cursorLanguageResourceMaster.getCount() > 0) &&
                (cursorLanguageResourceMaster.moveToFirst())) {
            if (getLanguage() == 0) {
                resourceValue =
                        cursorLanguageResourceMaster.getString(
                                cursorLanguageResourceMaster.getColumnIndex(
                                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
            } else {
                resourceValue =
                        cursorLanguageResourceMaster.getString(
                                cursorLanguageResourceMaster.getColumnIndex(
                                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
            }
        }
        // The cursor is closed on both the found and not-found paths, with a guard in case query
        // returns null.
        if (cursorLanguageResourceMaster !=
                null) {
            cursorLanguageResourceMaster.close();
        }
        return resourceValue;
    }

    /**
     * Falls back to "02" when no state has been stored. The result is passed to the StateMaster
     * constructor.
     */
    protected String getState() {
        return
                PreferenceManager.
                        getDefaultSharedPreferences(this.
                                activity).
                        getString(
                                "state",
                                "02");
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Children are not selectable, so clicks reach only listeners set inside the row, such as the
     * report label's.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(
                groupPosition);
    }

    /**
     * Keeps at most one group expanded. For example, expanding group 2 and then group 5 collapses
     * 2 and records 5. Expanding the already recorded group skips the collapse.
     */
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition !=
                this.lastGroupPosition) {
            this.expendListView.collapseGroup(
                    this.lastGroupPosition);
        }
        super.onGroupExpanded(
                groupPosition);
        this.lastGroupPosition =
                groupPosition;
    }

    /**
     * Returns true once sendTextMessage returns without throwing. That means the message was
     * handed to the platform, not that it was sent or delivered. The real outcome arrives later
     * through the two receivers registered here.
     */
    protected boolean sendSmsByManager(String mobile, String SMSSendMessage) {
        boolean sentStatus =
                false;

        // Stored in a field so the delivery receiver, which runs after this method has returned,
        // can put the message text in its notification.
        this.SMSSendMessage =
                SMSSendMessage;
        this.TAG_SMS_SENT =
                getResourceLanguageByKey(
                        "tag_sms_send");
        this.TAG_SMS_DELIVERED =
                getResourceLanguageByKey(
                        "tag_sms_delivered");
        try {
            // The sent and delivered intents carry only the action string looked up above. Both
            // use request code 0 and no flags.
            PendingIntent sentPendingIntent =
                    PendingIntent.getBroadcast(this.activity,
                            0,
                            new Intent(
                                    this.TAG_SMS_SENT),
                            0);

            PendingIntent deliveredPendingIntent =
                    PendingIntent.getBroadcast(this.activity,
                            0,
                            new Intent(this.TAG_SMS_DELIVERED),
                            0);


            // Registered before the send so the sent broadcast cannot arrive before a receiver is
            // listening for it.
            this.activity.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Each send registers its own receivers, so this one leaves after its broadcast.
                    context.unregisterReceiver(this);
                    String message =
                            "";
                    // Any other code except RESULT_OK returns without a toast.
                    switch (
                            getResultCode()) {
                        default:
                            return;
                        case Activity.RESULT_OK:
                            message =
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "msg_sms_success_send");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            message =
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "msg_sms_error_send_failure");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            message =
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "msg_sms_error_radio_turn_off");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            message =
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "msg_sms_error_no_pdu_provider");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            message =
                                    SchoolExpandableListAdapter.this.getResourceLanguageByKey(
                                            "msg_sms_error_service_unavailable");
                    }
                    Toast.makeText(context,
                                    message, Toast.LENGTH_SHORT)
                            .show();
                }
            }, new IntentFilter(this.TAG_SMS_SENT));

            // The delivery receiver, like the sent one, removes itself on its first broadcast. The
            // default branch calls getResultCode again, which still gives the same code held in
            // the local variable.
            this.activity.registerReceiver(new BroadcastReceiver()
            {
                                      public void onReceive(Context context, Intent intent)
                                      {
                                          context.unregisterReceiver(this);
                                          int code = getResultCode();
                                          Toast toast;
                                          // RESULT_OK shows a success toast and notification, and
                                          // RESULT_CANCELED an error toast and notification. Any other
                                          // code shows only a toast prefixed with the code, such
                                          // as "5::" followed by the error text.
                                          switch (code)
                                          {
                                              default:
                                                  toast =
                                                          Toast.makeText(
                                                                  activity,
                                                                  getResultCode() +
                                                                          "::" +
                                                                          getResourceLanguageByKey(
                                                                                  "msg_sms_error_delivered"),
                                                                  Toast.LENGTH_SHORT);

                                                  break;
                                              case Activity.RESULT_OK:
                                                  toast =
                                                          Toast.makeText(
                                                                  activity,
                                                                  getResourceLanguageByKey(
                                                                          "msg_sms_success_delivered"),
                                                                  Toast.LENGTH_SHORT);


                                                  // The notification body is the message text stored
                                                  // in SMSSendMessage, with the localized success
                                                  // string as its title.
                                                  NotifySMS(
                                                          getResourceLanguageByKey(
                                                                  "msg_sms_success_delivered"),
                                                          SchoolExpandableListAdapter.this.SMSSendMessage);
                                          break;
                                          case Activity.RESULT_CANCELED:
                                              NotifySMS(
                                                      getResourceLanguageByKey(
                                                              "msg_sms_error_delivered"),
                                                      SchoolExpandableListAdapter.this.SMSSendMessage);

                                              toast =
                                                      Toast.makeText(
                                                              activity,
                                                              getResourceLanguageByKey(
                                                                      "msg_sms_error_delivered"),
                                                              Toast.LENGTH_SHORT);
                                          }
                                          toast.show();
                                      }
                                  },
                    new IntentFilter(TAG_SMS_DELIVERED));

            // A null service-center address makes the platform use the default SMS center. The two
            // pending intents fire once the message is sent and once it is delivered.
            SmsManager smsManager =
                    SmsManager.getDefault();
            smsManager.sendTextMessage(mobile,
                    null,
                    SMSSendMessage,
                    sentPendingIntent,
                    deliveredPendingIntent);
            sentStatus =
                    true;
        } catch (Exception e) {
            // On any exception the method returns false. The two receivers registered above stay
            // registered, because only their own onReceive unregisters them.
            e.printStackTrace();
        }
        return sentStatus;
    }
}
