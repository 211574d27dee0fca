/*
 * Presents a grievance form where a user picks a district, block and school, a grievance type and
 * a meal-served date, enters contact details and a remark, attaches a photo, and has the entries
 * validated. On creation it opens the local database and fills districts from the cached
 * school-user table. When online, it also starts RefreshTask, which replaces that table from the
 * server and then reloads the districts. Choosing a district reloads blocks from the same table,
 * and choosing a block starts SchoolTask, which fetches schools for the encrypted state, district
 * and block codes. Each location spinner is backed by a pair of parallel lists in which index i of
 * the code list matches index i of the display list. Photos come from the camera or the gallery
 * through onActivityResult and are scaled before being kept in bitmapImage.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.common.ExifConversion;
import nic.hp.mdm.common.Validation;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database handles, language lookup, encryption, state code, GPS tracker, status fields and date
 * helpers used here are not declared in this class and come from the superclass.
 */
public class GrievanceFragment extends BaseFragment {


    /**
     * Held as a field but rebuilt on every click of the date label, so it only ever refers to the
     * most recently opened picker.
     */
    DatePickerDialog datePickerDialog;
    protected View rootView;
    /**
     * mobileET is disabled during creation and filled from Mobile, so its value comes only from
     * the fragment arguments.
     */
    EditText nameET, emailET, mobileET, pincodeET, addressET, remarkET;
    protected TextView mealservedDateTV;
    /**
     * bockDistrict is bound to the R.id.spinnerBlock view and drives the school fetch when its
     * selection changes.
     */
    protected Spinner spinnerDistrict, bockDistrict, spinnerSchool, spinnerGrievanceType;

    /**
     * Each code list lines up index for index with the display list after it, so a spinner
     * position selects the code at the same index; both lists of a pair are cleared and refilled
     * together.
     */
    List<String> districtCode = new ArrayList<>();
    List<String> district = new ArrayList<>();
    List<String> blockCode = new ArrayList<>();
    List<String> block = new ArrayList<>();
    List<String> schoolCode = new ArrayList<>();
    List<String> school = new ArrayList<>();
    /**
     * Display strings only, with no matching code list; filled from the grievance_types language
     * entry.
     */
    List<String> grievanceName = new ArrayList<>();


    /**
     * Request codes let onActivityResult tell a camera result (1888) from a gallery result
     * (BROWSE_REQUEST, 1).
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Gates the first district load and the server refresh in onCreateView.
     */
    boolean hasEnableForm = true;
    boolean isBrowse = false;

    // Sets the meal served date as dd-MM-yyyy with zero padding
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // DatePicker months are zero-based, so month index 8 becomes "9" and is padded to "09",
        // while index 9 becomes "10" and is left as is; day 7 becomes "07" and day 12 stays "12".
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String yearText = String.valueOf(year);
            String monthValue = String.valueOf(month + 1);
            String monthText = month < 9 ? "0" + monthValue : monthValue;
            String dayValue = String.valueOf(day);
            String dayText = day < 10 ? "0" + dayValue : dayValue;
            mealservedDateTV.setText(dayText + "-" + monthText + "-" + yearText);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on every result so isBrowse is true only when the latest result was a successful
        // gallery pick.
        isBrowse = false;
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // A capture intent without an output location returns a small bitmap under the
                // "data" extra; a missing extra or bitmap throws here and lands in the catch
                // below.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // Scaled with sizeReduce, which is 512, so the longer side ends up 512 pixels.
                Bitmap reImage = _getResizedBitmap(bitmap, sizeReduce);
                uploadImage.setImageBitmap(reImage);
                uploadImage.setVisibility(View.VISIBLE);
                bitmapImage = reImage;
            } catch (Exception e) {
                // On any failure the preview is hidden and cleared, while bitmapImage keeps
                // whatever it held before.
                uploadImage.setVisibility(View.GONE);
                uploadImage.setImageBitmap(null);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // The gallery branch also needs non-null data because the chosen image arrives as its Uri.
        if (requestCode == BROWSE_REQUEST && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            isBrowse = true;
            try {
                // EXIF needs a file path, so the content Uri is first resolved through
                // getRealPathFromUri, which falls back to the Uri's own path when the lookup
                // fails.
                ExifInterface intf = new ExifInterface(getRealPathFromUri(getActivity(), selectedImage));
                ExifConversion exifConversion = new ExifConversion(intf);
                // Only a positive latitude counts as a tagged location, so a latitude of 0 or a
                // negative (southern) one takes the fallback; if the tracker cannot get a location
                // either, lat and log keep their previous values.
                if (exifConversion.getLatitude() > 0) {
                    lat = exifConversion.getLatitude();
                    log = exifConversion.getLongitude();
                } else {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("not_geo_location"), Toast.LENGTH_SHORT).show();
                    if (gpsTracker.canGetLocation()) {
                        log = gpsTracker.getLongitude();
                        lat = gpsTracker.getLatitude();
                    }
                }
                // The full image is loaded first and then scaled with the literal 512, the same
                // value sizeReduce starts with.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                Bitmap reImage = _getResizedBitmap(bitmap, 512);
                uploadImage.setImageBitmap(reImage);
                uploadImage.setVisibility(View.VISIBLE);
                bitmapImage = reImage;
            } catch (Exception e) {
                // The preview is cleared but not hidden, and lat or log may already have been
                // updated from EXIF or GPS before the failure.
                uploadImage.setImageBitmap(null);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scales so the longer side equals max while keeping the aspect ratio, truncating the other
     * side; smaller images are enlarged. For 1024x768 the ratio is 1.333 and the result is
     * 512x384; for 600x800 the ratio is 0.75 and the result is 384x512; a square takes the else
     * branch and becomes 512x512.
     */
    private Bitmap _getResizedBitmap(Bitmap bm, int max) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratio = (float) width / (float) height;
        int finalWidth = max;
        int finalHeight = max;
        if (ratio > 1) {
            finalHeight = (int) ((float) finalWidth / ratio);
        } else {
            finalWidth = (int) ((float) finalHeight * ratio);
        }
        Bitmap mutableBitmap = Bitmap.createScaledBitmap(bm, finalWidth,
                finalHeight, true);
        return mutableBitmap;
    }

    /**
     * Sends no output location, so the camera result comes back as the small bitmap read in
     * onActivityResult.
     */
    private void _goToCamera() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @SuppressLint("Range")
    private void _intBlockSpinner() {
        blockCode.clear();
        block.clear();
        String[] columns = {DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL};

        Cursor c = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, columns,
                "StateCode = ? AND DistrictCode = ? ",
                new String[]{getState(), districtCode.get(spinnerDistrict.getSelectedItemPosition())},
                "BlockCode", null,
                "BlockNameEng  asc");
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        blockCode.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE)));
                        // Language 0 takes the English column, and any other value takes the local
                        // one.
                        if (getLanguage() == 0) {
                            block.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH)));
                        } else {
                            block.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL)));
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();

        }
        // A new adapter is built on every call; when the query finds no rows the block spinner
        // gets an empty list.
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, block);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        bockDistrict.setAdapter(adapter);
    }

    @SuppressLint("Range")
    private void _intDistrictSpinner() {
        districtCode.clear();
        district.clear();
        String[] columns = {DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL};
        Cursor c = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, columns,
                "StateCode = ?",
                new String[]{getState()},
                "DistrictCode", null,
                "DistrictNameEng  asc");
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        districtCode.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE)));
                        if (getLanguage() == 0)
                            district.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH)));
                        else {
                            district.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL)));
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
        }
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, district);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDistrict.setAdapter(adapter);
    }

    /**
     * Both language branches add the same entry, so the list mirrors the grievance_types array in
     * its order; there are no codes, only the display text.
     */
    private void _intGrievanceSpinner() {
        grievanceName.clear();
        String[] typeName = getResourceLanguageByMultipleKey("grievance_types");
        for (int i = 0; i < typeName.length; i++) {
            if (getLanguage() == 0) {
                grievanceName.add(typeName[i]);
            } else {
                grievanceName.add(typeName[i]);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, grievanceName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGrievanceType.setAdapter(adapter);
    }

    ImageView uploadImage;
    protected int sizeReduce = 512;
    private static final int BROWSE_REQUEST = 1;
    Bitmap bitmapImage = null;

    /**
     * Opens a chooser for any image content; the pick returns through onActivityResult under
     * BROWSE_REQUEST.
     */
    private void _selectImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResourceLanguageByKey("browse_image")), BROWSE_REQUEST);
    }

    /**
     * Asks the content resolver for the file-path column of the Uri and returns the value in its
     * first row. Any exception, such as a missing column, a null cursor reaching getString or an
     * empty result, makes it return contentUri.getPath() instead. The cursor is closed on both
     * paths.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = 0;
            if (cursor != null) {
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
            }
            return cursor.getString(column_index);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return contentUri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Set from the GPS tracker during creation and changed again only by a gallery pick, using
     * EXIF or GPS; a camera photo leaves them unchanged.
     */
    protected double log = 0;
    protected double lat = 0;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_grievance, container, false);
        // Mobile is replaced only when a "mobile" argument is present; otherwise it stays "" and
        // the mobile field starts empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("mobile") != null) {
                Mobile = bundle.getString("mobile");
            }
        }

        TextView footerTV = (TextView) rootView.findViewById(R.id.footer);
        // Opens a mail chooser with the recipient and subject taken from the feed_back_email and
        // feed_back_subject language keys.
        footerTV.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);

            }
        });
        // stateMaster is built for the current state before the label below reads its state name.
        stateMaster = new StateMaster(getActivity(), getState());
        schoolMaster = new SchoolMaster(getActivity());
        footerTV.setText(getResourceLanguageByKey("project_copy_right"));
        TextView loginStateTV = (TextView) rootView.findViewById(R.id.loginState);
        loginStateTV.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        // Logged-in users see the launcher icon beside the label; for everyone else the label
        // opens StartActivity with displayPosition "11".
        if (isLogin()) {
            loginStateTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0);
        } else {
            loginStateTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), StartActivity.class);
                    intent.putExtra("displayPosition", "11");
                    v.getContext().startActivity(intent);
                }
            });
        }


        TextView headingTV = (TextView) rootView.findViewById(R.id.heading);
        headingTV.setText(getResourceLanguageByKey("report_grievance"));

        spinnerDistrict = (Spinner) rootView.findViewById(R.id.spinnerDistrict);
        bockDistrict = (Spinner) rootView.findViewById(R.id.spinnerBlock);
        spinnerSchool = (Spinner) rootView.findViewById(R.id.spinnerSchool);
        spinnerGrievanceType = (Spinner) rootView.findViewById(R.id.spinnerGrievanceType);
        // Filling districts from the cache first means the spinner has entries even offline or
        // while the refresh is still running.
        if (hasEnableForm) {
            _intDistrictSpinner();
        }
        // Every district selection rebuilds the block list; the handler reads the spinner's
        // current position rather than the position argument.
        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _intBlockSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each block selection starts a new SchoolTask when online; offline, only a toast appears
        // and the school spinner keeps its earlier list.
        bockDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (connectionDetector.isConnectingToInternet()) {
                    new SchoolTask(getState()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selecting a school triggers only a connectivity warning and loads nothing.
        spinnerSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!connectionDetector.isConnectingToInternet()) {
                    Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView districtTV = (TextView) rootView.findViewById(R.id.districtTV);
        districtTV.setText(getResourceLanguageByKey("district_name"));
        TextView blockTV = (TextView) rootView.findViewById(R.id.blockTV);
        blockTV.setText(getResourceLanguageByKey("block_name"));
        TextView schoolTV = (TextView) rootView.findViewById(R.id.schoolTV);
        schoolTV.setText(getResourceLanguageByKey("schools"));
        TextView grievanceLabelTV = (TextView) rootView.findViewById(R.id.grievanceLabelTV);
        grievanceLabelTV.setText(getResourceLanguageByKey("grievance_type"));

        // The refresh runs only online and with the form enabled; on success it reloads districts,
        // which then flow through the district and block listeners.
        if (connectionDetector.isConnectingToInternet()) {
            if (hasEnableForm) {
                new RefreshTask(getState()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
        }
        // Grievance types come from language resources, so they load whether or not the device is
        // online.
        _intGrievanceSpinner();

        TextView mealservedDateLabelTV = (TextView) rootView.findViewById(R.id.mealservedDateLabelTV);
        mealservedDateLabelTV.setText(getResourceLanguageByKey("meal_served_date"));


        mealservedDateTV = (TextView) rootView.findViewById(R.id.mealservedDateTV);
        // Starts with the value from currentDateOnStart(); only a pick from the dialog replaces it
        // with the dd-MM-yyyy text.
        mealservedDateTV.setText(currentDateOnStart());
        mealservedDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at today each time, not at the date currently shown in the
                // label.
                Calendar calendar = Calendar.getInstance();
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DATE);
                // Forwards to datePickerListener so the date formatting is done in one place.
                datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        datePickerListener.onDateSet(datePicker, year, month, day);
                    }
                }, mYear, mMonth, mDay);

                // Only the last seven days up to today can be picked
                datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis() - TimeUnit.DAYS.toMillis(7));
                // Both limits come from the same calendar instant; the lower one is 7 × 86,400,000
                // = 604,800,000 ms earlier.
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                datePickerDialog.show();
            }
        });

        remarkET = (EditText) rootView.findViewById(R.id.remarkET);
        remarkET.setHint(getResourceLanguageByKey("remark"));

        uploadImage = (ImageView) rootView.findViewById(R.id.uploadImage);
        final Button browseBtn = (Button) rootView.findViewById(R.id.browseBtn);
        browseBtn.setText(Html.fromHtml("<b><i><u>" + getResourceLanguageByKey("choose_grievance_text") + "</b></i></u>"));
        // The dialog's positive button launches the camera and its negative button opens the
        // gallery, so the two photo sources share one entry point.
        browseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResourceLanguageByKey("report_grievance"))
                        .setMessage(getResourceLanguageByKey("choose_grievance_text"))
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(getResourceLanguageByKey("camera"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                _goToCamera();
                            }

                        }).setNegativeButton(getResourceLanguageByKey("photo_gallery"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        _selectImageFromGallery();
                    }
                }).show();
            }
        });
        // The location is read once during creation, and gpsTracker is queried only after
        // loadGPS() has run.
        loadGPS();
        if (gpsTracker.canGetLocation()) {
            log = gpsTracker.getLongitude();
            lat = gpsTracker.getLatitude();
        }

        nameET = (EditText) rootView.findViewById(R.id.NameEV);
        emailET = (EditText) rootView.findViewById(R.id.EmailEV);
        mobileET = (EditText) rootView.findViewById(R.id.MobileEV);

        // The field cannot be edited, so the mobile check below always validates the value passed
        // in the arguments.
        mobileET.setEnabled(false);
        mobileET.setText(Mobile);
        pincodeET = (EditText) rootView.findViewById(R.id.PinCodeEV);
        addressET = (EditText) rootView.findViewById(R.id.addressET);

        Button sendBtn = (Button) rootView.findViewById(R.id.btnSubmit);
        sendBtn.setText(getResourceLanguageByKey("send"));
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: name present, email, mobile, pincode numeric,
                // address present, remark present, then connectivity. The first failure decides
                // the toast; for example, a filled name with a bad email shows require_msg. When
                // everything passes while online the toast reads "Send"; the handler only shows
                // this message.
                String message = "";
                if (Validation.hasTextWithMessage(nameET, getResourceLanguageByKey("require_msg"))) {
                    if (Validation.isValidEmail(emailET, getResourceLanguageByKey("require_msg"))) {
                        if (Validation.isMobile(mobileET, getResourceLanguageByKey("invalid_mobile_msg"))) {
                            if (Validation.isNumberic(pincodeET, getResourceLanguageByKey("invalid_number"))) {
                                if (Validation.hasTextWithMessage(addressET, getResourceLanguageByKey("require_msg"))) {
                                    if (Validation.hasTextWithMessage(remarkET, getResourceLanguageByKey("require_msg"))) {
                                        if (connectionDetector.isConnectingToInternet()) {
                                            message = "Send";
                                        } else {
                                            message = getResourceLanguageByKey("msg_error_internet_connection");
                                        }
                                    } else {
                                        message = getResourceLanguageByKey("require_msg");
                                    }
                                } else {
                                    message = getResourceLanguageByKey("require_msg");
                                }
                            } else {
                                message = getResourceLanguageByKey("invalid_number");
                            }
                        } else {
                            message = getResourceLanguageByKey("invalid_mobile_msg");
                        }
                    } else {
                        message = getResourceLanguageByKey("require_msg");
                    }
                } else {
                    message = getResourceLanguageByKey("require_msg");
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });

        // Offline at creation, the send button is hidden; nothing here shows it again if
        // connectivity returns later.
        if (!connectionDetector.isConnectingToInternet()) {
            sendBtn.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
        }


        return rootView;
    }


    /**
     * Filled from the "mobile" argument in onCreateView and copied into the disabled mobile field.
     */
    String Mobile = "";

    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    class RefreshTask extends AsyncTask<Void, Void, String> {

        /**
         * Built with getActivity() when the task is created, so the task has to be constructed
         * while the fragment is attached.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        String StateCode;
        String EncryptedCurrentStateCode;

        /**
         * If encryption fails, the exception is only printed and EncryptedCurrentStateCode stays
         * null; URLEncoder.encode then throws in doInBackground, and the outer catch returns the
         * service error text.
         */
        RefreshTask(String txtStateCode) {
            StateCode = txtStateCode;
            try {
                EncryptedCurrentStateCode = encrypt(txtStateCode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {

                HttpParams params1 = new BasicHttpParams();
                params1.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(params1);
                String stateurl = getResources().getString(R.string.publicUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8");
                HttpPost httpPost = new HttpPost(stateurl);
                HttpResponse response = client.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseS = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseS);
                    // The reply holds a "message" object with message, messageLocal and status
                    // fields; only the exact string "true" in status counts as success.
                    JSONObject jsonMessageObject = jsonObject.getJSONObject("message");
                    if (getLanguage() == 0) {
                        statusMessage = jsonMessageObject.getString("message");
                    } else {
                        statusMessage = jsonMessageObject.getString("messageLocal");
                    }
                    status = jsonMessageObject.getString("status");
                    if (status.equals("true")) {
                        try {
                            // The delete and all inserts share one transaction, so a failure
                            // before setTransactionSuccessful rolls back the delete and the old
                            // cache survives.
                            dbWriter.beginTransaction();
                            JSONArray userData = jsonObject.getJSONArray("user");
                            dbWriter.delete(DbHelper.TABLE_NAME_SCHOOL_USER, null, null);
                            for (int i = 0; i < userData.length(); i++) {
                                JSONObject jsonObject1 = userData.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                // Each JSON key has the same name as its DbHelper column constant;
                                // a missing key throws JSONException and the whole batch is rolled
                                // back.
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4, jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
                                // Every row written by the refresh starts with the reporting flag
                                // set to "false".
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");
                                dbWriter.insert(DbHelper.TABLE_NAME_SCHOOL_USER, null, values);
                                values.clear();
                            }
                            // The last-update table is reduced to a single row with ID "1" holding
                            // currentDate(), replaced on each successful refresh.
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                            ContentValues values = new ContentValues();
                            values.put("ID", "1");
                            values.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, values);
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();
                            return "true";
                        } catch (SQLiteConstraintException | JSONException sqlExp) {
                            // Ending without setTransactionSuccessful rolls back the transaction,
                            // and the returned text starts with "Error: ".
                            dbWriter.endTransaction();
                            return "Error: " + sqlExp.getMessage();
                        }
                    } else {
                        return statusMessage;
                    }
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }

            } catch (Exception ioException) {
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }

        @Override
        protected void onPostExecute(final String success) {
            dialog.dismiss();
            if (success.equals("true")) {
                _intDistrictSpinner();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
        }
    }

    /**
     * Fetches the schools of the selected block from the server into the in-memory school lists;
     * schools are not cached in the database, so they load again on every block selection.
     */
    class SchoolTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(getActivity());
        String StateCode;
        String EncryptedCurrentStateCode;
        String DistrictCode;
        String blockcode;

        /**
         * The selected district and block codes are read and encrypted when the task is built on
         * the UI thread, so later selection changes do not affect this request. Both code lists
         * must contain the selected positions, and any encryption failure leaves the affected
         * field null.
         */
        SchoolTask(String txtStateCode) {

            StateCode = txtStateCode;
            try {
                EncryptedCurrentStateCode = encrypt(txtStateCode);
                DistrictCode = encrypt(districtCode.get(spinnerDistrict.getSelectedItemPosition()));
                blockcode = encrypt(blockCode.get(bockDistrict.getSelectedItemPosition()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Both lists are cleared before the request, so a failed fetch leaves them empty.
            schoolCode.clear();
            school.clear();
            try {
                HttpParams params1 = new BasicHttpParams();
                params1.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(params1);
                // All three encrypted codes are URL-encoded, because encrypted text may contain
                // characters that are not allowed in a query string.
                String schoolUrl = getResources().getString(R.string.publicSchoolUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8") + "&district=" + URLEncoder.encode(DistrictCode, "UTF-8") + "&block=" + URLEncoder.encode(blockcode, "UTF-8");
                HttpPost httpPost = new HttpPost(schoolUrl);
                HttpResponse response = client.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseS = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseS);
                    JSONObject jsonMessageObject = jsonObject.getJSONObject("message");
                    if (getLanguage() == 0) {
                        statusMessage = jsonMessageObject.getString("message");
                    } else {
                        statusMessage = jsonMessageObject.getString("messageLocal");
                    }
                    status = jsonMessageObject.getString("status");
                    if (status.equals("true")) {
                        JSONArray userData = jsonObject.getJSONArray("user");

                        // schoolCode and school grow together, so a school spinner position maps
                        // to the code at the same index.
                        for (int i = 0; i < userData.length(); i++) {
                            JSONObject jsonObject1 = userData.getJSONObject(i);
                            schoolCode.add(jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                            if (getLanguage() == 0)
                                school.add(jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                            else {
                                school.add(jsonObject1.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                            }

                        }
                        return "true";

                    } else {
                        return statusMessage;
                    }
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception ioException) {
                return getResourceLanguageByKey("msg_error_service_connection");
            }

        }

        @Override
        protected void onPostExecute(final String success) {
            dialog.dismiss();

            if (success.equals("true")) {
                ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, school);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerSchool.setAdapter(adapter);
            }

        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
        }
    }

}
