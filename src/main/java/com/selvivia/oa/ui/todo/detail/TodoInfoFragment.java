package com.selvivia.oa.ui.todo.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.logic.more.service.location.LocationInfo;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.logic.todo.logic.ToDoLogic;
import com.selvivia.oa.logic.todo.model.AttachInfo;
import com.selvivia.oa.logic.todo.model.DocumentInfo;
import com.selvivia.oa.logic.todo.model.FormInfo;
import com.selvivia.oa.logic.todo.model.OperationInfo;
import com.selvivia.oa.ui.more.WebViewActivity;
import com.selvivia.oa.ui.todo.detail.view.FlowLayout;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TodoInfoFragment extends BasicFragment {
    private TodoDetailActivity detailActivity;
    /**
     * Vertical container from the inflated layout. initFormView appends one row per field, each
     * followed by a divider, then the attachment, detail and button rows.
     */
    private LinearLayout containerView;
    /**
     * Form fields from setDocumentInfo. The widgets store the user's input in these same objects,
     * and the body builders read it back from them.
     */
    private List<FormInfo> formInfos;
    private List<AttachInfo> attachInfos;
    /**
     * Operations from setDocumentInfo. initFormView iterates this list without a null check
     * whenever formInfos is set, so both must come together.
     */
    private List<OperationInfo> operationInfos;
    /**
     * Relative path to the full detail page; initFormView prefixes it with the server address. The
     * detail row is shown only when this is non-empty.
     */
    private String detailUrl;
    private ToDoLogic toDoLogic;
    /**
     * URL of the last doOperation call, kept so that the upload reply in onResponse can repeat the
     * same operation.
     */
    private String optUrl;
    /**
     * Type of the last doOperation call, kept for the same second pass as optUrl.
     */
    private OperationInfo.OpertionType currOpertionType;
    /**
     * Image field whose slot opened the camera or picker. onActivityResult gets only a request
     * code, so it needs this to know where the picked file belongs.
     */
    private FormInfo currentTakeForm;
    /**
     * Slot that opened the camera or picker; its tag is the key under which onActivityResult
     * stores the file path.
     */
    private ImageView currentTakeView;
    /**
     * Target file handed to the camera as EXTRA_OUTPUT; onActivityResult reads the photo from it.
     * A gallery pick also overwrites it with the chosen file.
     */
    private File picFile;
    /**
     * Registered lazily on the first attachment download and unregistered in onDestroy; null means
     * no download was started.
     */
    private DownloadReceiver downloadReceiver;
    private DownloadManager downloadManager;
    /**
     * IDs of queued downloads that have not yet been reported complete. onDestroy removes whatever
     * is still listed from DownloadManager.
     */
    private List<Long> downloadList = new ArrayList<Long>();

    /**
     * Copied from the clicked submit operation; when true, submit appends the device location to
     * the body. It keeps its last value until a submit button sets it again.
     */
    private boolean needAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflate(inflater, container, R.layout.fragment_todo_info, this);
    }

    @Override
    protected void init(View v) {
        super.init(v);
        containerView = (LinearLayout) v.findViewById(R.id.container_lay);
        // The form is built from the lists set by setDocumentInfo; if none were set, initFormView
        // adds nothing.
        initFormView(containerView);
        toDoLogic = new ToDoLogic();
        // Replies to the save and upload requests are handled in onResponse under R.id.save and
        // R.id.uploadFile.
        toDoLogic.register(this);
        // Used for attachment downloads and again in onDestroy to remove unfinished ones.
        downloadManager = (DownloadManager) getActivity()
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        detailActivity = (TodoDetailActivity) activity;
    }

    private void save(String optUrl, Map<String, List<String>> fieldNameMap) {
        try {
            String postBody = createFormValues(fieldNameMap);
            toDoLogic.save(optUrl, postBody, this);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hideProgress();
        }

    }

    /**
     * Sends the form plus location fields to the host's analyseRouterPerson under R.id.submit.
     * There are three paths: location needed and already cached, location needed and requested
     * now, or not needed. In the last case the three keys are sent empty.
     */
    private void submit(final String optUrl, final Map<String, List<String>> fieldNameMap) {
        if (needAddress) {
            LocationInfo locationInfo = AppDroid.getInstance().getLocationInfo();
            if (locationInfo != null) {
                StringBuilder postValues = new StringBuilder(createFormValues(fieldNameMap));
                try {
                    // Coordinates and address are encoded twice, like every value in
                    // createFormValues. Because that body has its trailing '&' stripped, each
                    // appended pair starts with its own '&'.
                    postValues.append("&longitude=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(locationInfo.getLongitude()), "utf-8"), "utf-8"));
                    postValues.append("&latitude=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(locationInfo.getLatitude()), "utf-8"), "utf-8"));
                    postValues.append("&addr=" + URLEncoder.encode(URLEncoder.encode(locationInfo.getAddressDesc(), "utf-8"), "utf-8"));

                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the pairs already appended are kept and the rest are left
                    // out. The request is still sent.
                    e.printStackTrace();
                }
                detailActivity.analyseRouterPerson(optUrl, postValues.toString(), R.id.submit);
            } else {
                // No cached location yet, so the location manager is asked, and sending continues
                // in the callback.
                final LocationManager locationManager = LocationManager.getInstance();
                locationManager.requestLocation(new LocationManager.LocationResultListener() {
                    @Override
                    public void onLocationResult(LocationInfo locationInfo) {
                        // The listener is cleared first, so the manager no longer holds this
                        // one-off callback once a result has arrived.
                        locationManager.setResultListener(null);
                        // Same body building as the cached case, run with the freshly obtained
                        // location.
                        StringBuilder postValues = new StringBuilder(createFormValues(fieldNameMap));
                        try {
                            postValues.append("&longitude=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(locationInfo.getLongitude()), "utf-8"), "utf-8"));
                            postValues.append("&latitude=" + URLEncoder.encode(URLEncoder.encode(String.valueOf(locationInfo.getLatitude()), "utf-8"), "utf-8"));
                            postValues.append("&addr=" + URLEncoder.encode(URLEncoder.encode(locationInfo.getAddressDesc(), "utf-8"), "utf-8"));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        detailActivity.analyseRouterPerson(optUrl, postValues.toString(), R.id.submit);
                    }

                    @Override
                    public void locationError(LocationManager.ErrorTypes errorTypes) {
                        // On failure the operation is dropped: progress is hidden, the user gets a
                        // toast, and nothing is sent.
                        locationManager.setResultListener(null);
                        hideProgress();
                        showToast(getString(R.string.check_baidu_location_false));
                    }
                });
            }
        } else {
            StringBuilder postValues = new StringBuilder(createFormValues(fieldNameMap));
            // Without location the keys are still sent, with empty values. If createFormValues
            // returned "", the whole body is these three empty pairs with a leading '&'.
            postValues.append("&longitude=&latitude=&addr=");
            detailActivity.analyseRouterPerson(optUrl, postValues.toString(), R.id.submit);
        }
    }

    /**
     * Agree, reject, transfer and add-sign differ only in the view id passed to
     * analyseRouterPerson, which the host receives along with the URL and body.
     */
    private void agree(String optUrl, Map<String, List<String>> fieldNameMap) {
        String postBody = createFormValues(fieldNameMap);
        detailActivity.analyseRouterPerson(optUrl, postBody, R.id.agree);
    }

    private void reject(String optUrl, Map<String, List<String>> fieldNameMap) {
        String postBody = createFormValues(fieldNameMap);
        detailActivity.analyseRouterPerson(optUrl, postBody, R.id.reject);
    }

    private void transfer(String optUrl, Map<String, List<String>> fieldNameMap) {
        String postBody = createFormValues(fieldNameMap);
        detailActivity.analyseRouterPerson(optUrl, postBody, R.id.transfer);
    }

    private void addSign(String optUrl, Map<String, List<String>> fieldNameMap) {
        String postBody = createFormValues(fieldNameMap);
        detailActivity.analyseRouterPerson(optUrl, postBody, R.id.addSign);
    }

    private void comment(String optUrl, Map<String, List<String>> fieldNameMap) {
        String postBody = createFormValues(fieldNameMap);
        // Unlike the other operations, comment hides the progress indicator itself before handing
        // the body to the host's writeOpinion.
        hideProgress();
        detailActivity.writeOpinion(optUrl, postBody);
    }

    /**
     * 表单操作
     */
    public void doOperation(final String optUrl, Map<String, List<String>> fieldNameMap, OperationInfo.OpertionType type) {
        // Saved before anything else so the upload reply in onResponse can call back here with the
        // same URL and type.
        currOpertionType = type;
        this.optUrl = optUrl;
        // 判断是否为空
        if ((type == OperationInfo.OpertionType.SUBMIT || type == OperationInfo.OpertionType.AGREE)
                && isInputEmpty()) {
            // Only submit and agree enforce required fields; isInputEmpty has already shown a
            // toast naming the field. Save, reject and the rest go ahead even with blanks.
            return;
        }
        // This also runs on the second pass after an upload, when the progress from the first pass
        // is still showing.
        showProgress(getString(R.string.requesting_text));
        // Collected on every pass, but used only when fieldNameMap is null, which the buttons pass
        // on the first call.
        Map<String, List<File>> fieldFileMap = createFormFiles();
        // 是否有文件
        if (fieldNameMap == null && fieldFileMap.size() > 0) {
            toDoLogic.uploadFile(fieldFileMap, this);
        } else {
            // Each branch builds the body through createFormValues; types with no case here are
            // ignored.
            switch (type) {
                case SUBMIT:
                    submit(optUrl, fieldNameMap);
                    break;
                case SAVE:
                    save(optUrl, fieldNameMap);
                    break;
                case AGREE:
                    agree(optUrl, fieldNameMap);
                    break;
                case REJECT:
                    reject(optUrl, fieldNameMap);
                    break;
                case TRANSFER:
                    transfer(optUrl, fieldNameMap);
                    break;
                case ADDSIGN:
                    addSign(optUrl, fieldNameMap);
                    break;
                case COMMENT:
                    comment(optUrl, fieldNameMap);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Joins every editable field that is not an image or a text view as name=value, then one
     * entry per uploaded image field, then imgFields listing those field names. Pairs are joined
     * with '&' and the last '&' is dropped. With no fields at all the result is "".
     */
    private String createFormValues(Map<String, List<String>> fieldNameMap) {
        StringBuilder postValues = new StringBuilder();
        try {
            StringBuilder imgField = new StringBuilder();
            // Read-only fields, image fields and plain text views are left out. Image fields are
            // sent through fieldNameMap instead.
            for (FormInfo formInfo : formInfos) {
                if (!formInfo.isReadOnly() && formInfo.getFormType() != FormInfo.FormType.IMAGEVIEW
                        && formInfo.getFormType() != FormInfo.FormType.TEXTVIEW) {
                    // Names are URL-encoded twice, so the receiver has to decode twice; for
                    // example "a b" becomes "a+b", then "a%2Bb".
                    String name = URLEncoder.encode(URLEncoder.encode(formInfo.getName(), "utf-8"), "utf-8");
                    // For values, the '+' from the first pass is turned into "%20" before the
                    // second pass. So "a b" becomes "a+b", then "a%20b", then "a%2520b", and
                    // decoding twice gives back a space rather than '+'. A literal '+' is already
                    // "%2B" after the first pass.
                    String value = URLEncoder.encode(URLEncoder.encode(formInfo.getInputValue(), "utf-8").replace("+", "%20"), "utf-8");
                    postValues.append(name + "=" + value + "&");
                }


            }
            // Each entry is an image field name with the file names returned by the upload; the
            // field name itself is appended unencoded.
            if (fieldNameMap != null && fieldNameMap.size() > 0) {
                Set<String> keySet = fieldNameMap.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                    String fieldName = iterator.next();
                    List<String> names = fieldNameMap.get(fieldName);
                    postValues.append(fieldName + "=");
                    StringBuffer pathBuilder = new StringBuffer();
                    for (int i = 0; i < names.size(); i++) {
                        // Joins names with commas, with no comma after the last: ["a.png",
                        // "b.png"] gives "a.png,b.png".
                        pathBuilder.append(i + 1 < names.size() ? names.get(i) + "," : names.get(i));
                    }
                    String pathValue = URLEncoder.encode(URLEncoder
                            .encode(pathBuilder.toString(), "utf-8"), "utf-8");
                    postValues.append(pathValue);
                    postValues.append("&");
                    // Field names are also collected, comma-separated, for the imgFields pair
                    // below.
                    imgField.append(fieldName + ",");
                }
            }
            if (imgField.length() > 0) {
                // Drops the trailing comma, so fields "p1" and "p2" give "p1,p2".
                imgField.replace(imgField.length() - 1, imgField.length(), "");
                String name = URLEncoder.encode(URLEncoder.encode("imgFields", "utf-8"), "utf-8");
                String value = URLEncoder.encode(URLEncoder.encode(imgField.toString(), "utf-8"), "utf-8");
                postValues.append(name);
                postValues.append("=");
                postValues.append(value);
                postValues.append("&");

            }
            // Drops the trailing '&'. Example: one text field title with "Hi" and photo=[a.png]
            // gives "title=Hi&photo=a.png&imgFields=photo".
            if (postValues.length() > 0) {
                postValues.replace(postValues.length() - 1, postValues.length(), "");
            }

        } catch (Exception e) {
            // Any exception, such as a null name or value passed to URLEncoder, stops the build;
            // whatever was appended before it is still returned.
            e.printStackTrace();
        }

        return postValues.toString();
    }


    /**
     * Groups the picked image files by field name, skipping read-only fields and fields with
     * nothing picked. A field's upload paths are a map from slot tag to path, so there is one file
     * per filled slot. Two fields with the same name share one list.
     */
    private Map<String, List<File>> createFormFiles() {
        Map<String, List<File>> fieldFileMap = new HashMap<String, List<File>>();
        for (FormInfo formInfo : formInfos) {
            if (!formInfo.isReadOnly() && formInfo.getFormType() == FormInfo.FormType.IMAGEVIEW && formInfo.getUploadFilePaths().size() > 0) {
                Set<String> keySet = formInfo.getUploadFilePaths().keySet();
                Iterator<String> iterator = keySet.iterator();
                List<File> files = fieldFileMap.get(formInfo.getName());
                if (files == null) {
                    files = new ArrayList<File>();
                    fieldFileMap.put(formInfo.getName(), files);
                }
                while (iterator.hasNext()) {
                    File file = new File(formInfo.getUploadFilePaths().get(iterator.next()));
                    files.add(file);
                }
            }

        }
        return fieldFileMap;
    }

    /**
     * Checks fields in order and stops at the first one that is editable, required and empty,
     * toasting its label. Since && binds tighter than ||, "empty" means a blank input value for
     * non-image fields, or no picked file for image fields.
     */
    private boolean isInputEmpty() {
        for (FormInfo formInfo : formInfos) {
            if (!formInfo.isReadOnly() && formInfo.isRequired()
                    && (formInfo.getFormType() != FormInfo.FormType.IMAGEVIEW && TextUtils.isEmpty(formInfo.getInputValue())
                    || formInfo.getFormType() == FormInfo.FormType.IMAGEVIEW && formInfo.getUploadFilePaths().size() == 0)) {
                showToast(formInfo.getText() + getString(R.string.todo_imput_empty));
                return true;
            }
        }
        return false;

    }


    /**
     * Builds one row per field into v, each followed by a 1dp divider, then an attachment row, a
     * detail link row and a bottom button bar. Nothing is built when formInfos is null. Each
     * widget is wired to write its input straight into its FormInfo, and field types with no case
     * get no row.
     */
    private void initFormView(LinearLayout v) {
        if (formInfos != null) {
            LinearLayout.LayoutParams fLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Every row is at least 40dp high, and the label column is a fixed 80dp wide so inputs
            // line up. Padding and margin are both 5dp.
            int itemMiniHeight = APKUtil.dip2px(getActivity(), 40);
            LinearLayout.LayoutParams fTextLayoutParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 80),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int padding = APKUtil.dip2px(getActivity(), 5);
            int margin = APKUtil.dip2px(getActivity(), 5);
            // All labels and inputs use 15; setTextSize with a bare float takes scaled pixels.
            float tSize = 15f;

            for (final FormInfo info : formInfos) {
                switch (info.getFormType()) {
                    // Single-line input beside its label, disabled for read-only fields.
                    case EDITTEXT:

                        LinearLayout editTextLay = new LinearLayout(getActivity());
                        editTextLay.setMinimumHeight(itemMiniHeight);
                        editTextLay.setLayoutParams(fLayoutParams);
                        editTextLay.setPadding(padding, padding, padding, padding);
                        editTextLay.setOrientation(LinearLayout.HORIZONTAL);
                        editTextLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView editDescText = new TextView(getActivity());
                        editDescText.setLayoutParams(fTextLayoutParams);
                        editDescText.setTextColor(Color.parseColor("#5c6064"));
                        editDescText.setText(info.getText());
                        editDescText.setTextSize(tSize);


                        final EditText editText = new EditText(getActivity());
                        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        editTextParams.leftMargin = margin;
                        editText.setLayoutParams(editTextParams);
                        editText.setSingleLine(true);
                        editText.setBackgroundResource(R.drawable.img_todo_input);
                        editText.setEnabled(!info.isReadOnly());
                        // The watcher is added after this setText, so showing the saved value does
                        // not itself call setInputValue; only user edits do.
                        editText.setText(info.getValue());
                        editText.setTextSize(tSize);

                        editTextLay.addView(editDescText);
                        editTextLay.addView(editText);
                        v.addView(editTextLay);

                        ImageView lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);

                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Every edit copies the whole text into the FormInfo, which
                                // createFormValues and isInputEmpty read.
                                info.setInputValue(editText.getText().toString());
                            }
                        });
                        break;
                    // Display-only row. createFormValues skips this type, so its value is never
                    // posted.
                    case TEXTVIEW:
                        LinearLayout textViewLay = new LinearLayout(getActivity());
                        textViewLay.setMinimumHeight(itemMiniHeight);
                        textViewLay.setLayoutParams(fLayoutParams);
                        textViewLay.setPadding(padding, padding, padding, padding);
                        textViewLay.setOrientation(LinearLayout.HORIZONTAL);
                        textViewLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView textDescText = new TextView(getActivity());
                        textDescText.setLayoutParams(fTextLayoutParams);
                        textDescText.setTextColor(Color.parseColor("#5c6064"));
                        textDescText.setText(info.getText());
                        textDescText.setTextSize(tSize);


                        TextView textView = new TextView(getActivity());
                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textViewParams.leftMargin = margin;
                        textView.setLayoutParams(textViewParams);
                        textView.setText(info.getValue());
                        textView.setTextSize(tSize);

                        textViewLay.addView(textDescText);
                        textViewLay.addView(textView);
                        v.addView(textViewLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case RADIOGROUP:
                        LinearLayout radioGroupLay = new LinearLayout(getActivity());
                        radioGroupLay.setMinimumHeight(itemMiniHeight);
                        radioGroupLay.setLayoutParams(fLayoutParams);
                        radioGroupLay.setPadding(padding, padding, padding, padding);
                        radioGroupLay.setOrientation(LinearLayout.HORIZONTAL);
                        radioGroupLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView radioGroupDescText = new TextView(getActivity());
                        radioGroupDescText.setLayoutParams(fTextLayoutParams);
                        radioGroupDescText.setTextColor(Color.parseColor("#5c6064"));
                        radioGroupDescText.setText(info.getText());
                        radioGroupDescText.setTextSize(tSize);

                        // A FlowLayout rather than a RadioGroup wraps the choices, so the
                        // one-choice rule is enforced by hand in the listener below.
                        FlowLayout radioGroup = new FlowLayout(getActivity(), null);
                        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        radioGroup.setLayoutParams(radioGroupParams);


                        // opt holds comma-separated "text|value" items. As with combo items, an
                        // item without "|value" gets the value "".
                        String[] radioItems = info.getOpt().split(",");
                        // The saved value, if any, picks the initial button by value, not by
                        // label. Example: opt "Yes|1,No|0" with value "0" checks "No". An item
                        // with no value never matches, because defaultValue stays null when the
                        // saved value is empty.
                        String defaultValue = null;
                        if (!TextUtils.isEmpty(info.getValue())) {
                            defaultValue = info.getValue();
                        }

                        // Maps label to value. A checked button finds its value through its label
                        // tag, so duplicate labels both map to the value of the last one.
                        final Map<String, String> keyValues = new HashMap<String, String>();
                        final List<RadioButton> radioButtons = new ArrayList<RadioButton>();
                        for (int i = 0; i < radioItems.length; i++) {
                            String radioTxt = radioItems[i].split("[|]")[0];
                            String radioValue = radioItems[i].split("[|]").length > 1 ? radioItems[i].split("[|]")[1] : "";
                            keyValues.put(radioTxt, radioValue);

                            RadioButton radioButton = new RadioButton(getActivity());
                            // The button is 20dp wide; its label is a separate TextView beside it
                            // in the same small row.
                            LinearLayout.LayoutParams radioButtonParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 20),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            radioButton.setLayoutParams(radioButtonParams);
                            radioButton.setButtonDrawable(R.drawable.img_todo_radiobutton_bg);
                            radioButton.setEnabled(!info.isReadOnly());
                            radioButton.setTag(radioTxt);

                            // Checked before the listener is attached, so the default does not
                            // call setInputValue.
                            if (radioValue.equals(defaultValue)) {
                                radioButton.setChecked(true);
                            }

                            LinearLayout radioLay = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            checkParams.leftMargin = margin * 2;
                            radioLay.setLayoutParams(checkParams);
                            radioLay.setOrientation(LinearLayout.HORIZONTAL);
                            radioLay.setGravity(Gravity.CENTER_VERTICAL);

                            TextView radioText = new TextView(getActivity());
                            radioText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            radioText.setTextColor(Color.GRAY);
                            radioText.setText(radioTxt);
                            radioText.setTextSize(tSize);

                            radioLay.addView(radioButton);
                            radioLay.addView(radioText);
                            radioButtons.add(radioButton);

                            // When one button is checked, its value is stored and all the others
                            // are unchecked. The unchecking fires this listener with isChecked
                            // false, which does nothing, so there is no loop.
                            radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    if (isChecked) {
                                        String key = buttonView.getTag().toString();
                                        info.setInputValue(keyValues.get(key));
                                        for (RadioButton radioButton : radioButtons) {
                                            if (radioButton != buttonView) {
                                                radioButton.setChecked(false);
                                            }
                                        }
                                    }
                                }
                            });

                            radioGroup.addView(radioLay);
                        }

                        radioGroupLay.addView(radioGroupDescText);
                        radioGroupLay.addView(radioGroup);
                        v.addView(radioGroupLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case CHECKBOX:
                        LinearLayout checkBoxLay = new LinearLayout(getActivity());
                        checkBoxLay.setMinimumHeight(itemMiniHeight);
                        checkBoxLay.setLayoutParams(fLayoutParams);
                        checkBoxLay.setPadding(padding, padding, padding, padding);
                        checkBoxLay.setOrientation(LinearLayout.HORIZONTAL);
                        checkBoxLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView checkBoxDescText = new TextView(getActivity());
                        checkBoxDescText.setLayoutParams(fTextLayoutParams);
                        checkBoxDescText.setTextColor(Color.parseColor("#5c6064"));
                        checkBoxDescText.setText(info.getText());
                        checkBoxDescText.setTextSize(tSize);

                        // Values currently checked for this field, shared by all its checkboxes.
                        // It is seeded from the saved comma list with spaces trimmed, so "a, b"
                        // seeds {"a", "b"}.
                        final Set<String> checkedValues = new HashSet<String>();
                        if (!TextUtils.isEmpty(info.getValue())) {
                            String[] savedValues = info.getValue().split(",");
                            for (String s : savedValues) {
                                checkedValues.add(s.trim());
                            }
                        }

                        checkBoxLay.addView(checkBoxDescText);
                        String[] checkItems = info.getOpt().split(",");

                        final FlowLayout checkFlowLay = new FlowLayout(getActivity(), null);
                        checkFlowLay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                        for (int i = 0; i < checkItems.length; i++) {
                            // An item without "|value" gets the value "", as with the radio items.
                            String checkTxt = checkItems[i].split("[|]")[0];
                            final String checkValue = checkItems[i].split("[|]").length > 1 ? checkItems[i].split("[|]")[1] : "";


                            CheckBox checkBox = new CheckBox(getActivity());
                            LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 20),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            checkBox.setLayoutParams(checkBoxParams);
                            checkBox.setButtonDrawable(R.drawable.img_todo_checkbox_bg);
                            checkBox.setEnabled(!info.isReadOnly());


                            // A box starts checked when its value is in the saved list. This
                            // happens before the listener is set, so it does not rewrite the
                            // input.
                            if (checkedValues.contains(checkValue)) {
                                checkBox.setChecked(true);
                            }
                            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Add and remove work by value, so two options with the
                                        // same value toggle one shared entry.
                                        checkedValues.add(checkValue);
                                    } else {
                                        checkedValues.remove(checkValue);
                                    }
                                    // A HashSet is joined, so the order of the submitted values is
                                    // not the order of the options. When nothing is checked the
                                    // input is "", which isInputEmpty treats as empty.
                                    if (checkedValues.size() != 0) {
                                        Iterator<String> values = checkedValues.iterator();
                                        StringBuilder sb = new StringBuilder();
                                        while (values.hasNext()) {
                                            sb.append(values.next() + ",");
                                        }
                                        // The trailing comma is dropped: {"a", "b"} gives "a,b" or
                                        // "b,a".
                                        info.setInputValue(sb.substring(0, sb.length() - 1));
                                    } else {
                                        info.setInputValue("");
                                    }
                                }
                            });

                            LinearLayout checkLay = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            checkParams.leftMargin = margin * 2;
                            checkLay.setLayoutParams(checkParams);
                            checkLay.setOrientation(LinearLayout.HORIZONTAL);
                            checkLay.setGravity(Gravity.CENTER_VERTICAL);

                            TextView checkText = new TextView(getActivity());
                            checkText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            checkText.setTextColor(Color.GRAY);
                            checkText.setText(checkTxt);
                            checkText.setTextSize(tSize);

                            checkLay.addView(checkBox);
                            checkLay.addView(checkText);
                            checkFlowLay.addView(checkLay);
                        }
                        checkBoxLay.addView(checkFlowLay);
                        v.addView(checkBoxLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case COMBOBOX:
                        LinearLayout comboBoxLay = new LinearLayout(getActivity());
                        comboBoxLay.setMinimumHeight(itemMiniHeight);
                        comboBoxLay.setLayoutParams(fLayoutParams);
                        comboBoxLay.setPadding(padding, padding, padding, padding);
                        comboBoxLay.setOrientation(LinearLayout.HORIZONTAL);
                        comboBoxLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView comboBoxDescText = new TextView(getActivity());
                        comboBoxDescText.setLayoutParams(fTextLayoutParams);
                        comboBoxDescText.setTextColor(Color.parseColor("#5c6064"));
                        comboBoxDescText.setText(info.getText());
                        comboBoxDescText.setTextSize(tSize);

                        // A Button shows the current choice and opens a single-choice dialog; it
                        // is disabled for read-only fields.
                        final Button btnSpinner = new Button(getActivity());
                        LinearLayout.LayoutParams btnSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                APKUtil.dip2px(getActivity(), 40));
                        btnSpinnerParams.leftMargin = margin;
                        btnSpinner.setLayoutParams(btnSpinnerParams);
                        btnSpinner.setBackgroundResource(R.drawable.img_todo_option);
                        btnSpinner.setEnabled(!info.isReadOnly());
                        btnSpinner.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                        // opt items are "text|value" as for radios; data holds the texts shown in
                        // the button and the dialog.
                        final String[] opts = info.getOpt().split(",");
                        String selectDefault = null;
                        if (!TextUtils.isEmpty(info.getValue())) {
                            selectDefault = info.getValue();
                        }
                        final String[] data = new String[opts.length];
                        // Falls back to the first option when no value matches or none is saved.
                        int selectedIndex = 0;

                        for (int i = 0; i < opts.length; i++) {
                            String[] splits = opts[i].split("[|]");
                            data[i] = opts[i].split("[|]")[0];
                            String value = "";
                            if (splits.length > 1) {
                                value = opts[i].split("[|]")[1];
                            }

                            if (value.equals(selectDefault)) {
                                selectedIndex = i;
                            }
                        }

                        btnSpinner.setText(data[selectedIndex]);
                        // The chosen option's value is stored at once, so with no saved value the
                        // first option is submitted unless the user changes it. Example: opt
                        // "Low|1,High|2" with an empty value shows "Low" and stores "1". An option
                        // without a value leaves the input unchanged.
                        if (opts[selectedIndex].split("[|]").length > 1) {
                            info.setInputValue(opts[selectedIndex].split("[|]")[1]);
                        }
                        // The tag keeps the selected index so the dialog opens with that item
                        // checked.
                        btnSpinner.setTag(selectedIndex);
                        btnSpinner.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(getActivity()).setSingleChoiceItems(data, Integer.parseInt(btnSpinner.getTag().toString()), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Picking an option without a value updates the
                                                // label but keeps the previous input value.
                                                if (opts[which].split("[|]").length > 1) {
                                                    info.setInputValue(opts[which].split("[|]")[1]);
                                                }
                                                btnSpinner.setText(data[which]);
                                                btnSpinner.setTag(which);
                                            }
                                        }
                                ).create().show();
                            }
                        });

                        comboBoxLay.addView(comboBoxDescText);
                        comboBoxLay.addView(btnSpinner);

                        v.addView(comboBoxLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case DATEPICKER:
                        LinearLayout datePickerLay = new LinearLayout(getActivity());
                        datePickerLay.setMinimumHeight(itemMiniHeight);
                        datePickerLay.setLayoutParams(fLayoutParams);
                        datePickerLay.setPadding(padding, padding, padding, padding);
                        datePickerLay.setOrientation(LinearLayout.HORIZONTAL);
                        datePickerLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView datePickerDescTxt = new TextView(getActivity());
                        datePickerDescTxt.setLayoutParams(fTextLayoutParams);
                        datePickerDescTxt.setTextColor(Color.parseColor("#5c6064"));
                        datePickerDescTxt.setText(info.getText());
                        datePickerDescTxt.setTextSize(tSize);

                        // The date text takes the width left beside the 20dp button; both open the
                        // same picker.
                        final TextView datePickerTextView = new TextView(getActivity());
                        LinearLayout.LayoutParams datePickerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        datePickerTextParams.leftMargin = margin;
                        datePickerTextParams.weight = 1;
                        datePickerTextView.setLayoutParams(datePickerTextParams);
                        datePickerTextView.setTextColor(Color.GRAY);
                        datePickerTextView.setText(info.getValue());
                        datePickerTextView.setTextSize(tSize);
                        datePickerTextView.setEnabled(!info.isReadOnly());


                        Button datePickerBtn = new Button(getActivity());
                        LinearLayout.LayoutParams datePickerButtonParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 20),
                                APKUtil.dip2px(getActivity(), 20));
                        datePickerBtn.setLayoutParams(datePickerButtonParams);
                        datePickerBtn.setBackgroundResource(R.drawable.btn_todo_date);
                        datePickerBtn.setEnabled(!info.isReadOnly());

                        datePickerTextView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The picker opens on today's date, not on the saved value.
                                Calendar calendar = Calendar.getInstance();
                                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // DatePicker months are 0-based, hence the +1; month and
                                        // day are zero-padded, so year Y, monthOfYear 2 and day 7
                                        // give "Y-03-07".
                                        String date = year + "-";
                                        if (monthOfYear + 1 < 10) {
                                            date += "0" + (monthOfYear + 1);
                                        } else {
                                            date += monthOfYear + 1;
                                        }
                                        if (dayOfMonth < 10) {
                                            date += "-0" + dayOfMonth;
                                        } else {
                                            date += "-" + dayOfMonth;
                                        }
                                        datePickerTextView.setText(date);
                                        info.setInputValue(date);
                                    }
                                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                            }
                        });

                        // Same picker and formatting as tapping the text.
                        datePickerBtn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Calendar calendar = Calendar.getInstance();
                                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        String date = year + "-";
                                        if (monthOfYear + 1 < 10) {
                                            date += "0" + (monthOfYear + 1);
                                        } else {
                                            date += monthOfYear + 1;
                                        }
                                        if (dayOfMonth < 10) {
                                            date += "-0" + dayOfMonth;
                                        } else {
                                            date += "-" + dayOfMonth;
                                        }
                                        datePickerTextView.setText(date);
                                        info.setInputValue(date);
                                    }
                                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                            }
                        });

                        datePickerLay.addView(datePickerDescTxt);
                        datePickerLay.addView(datePickerTextView);
                        datePickerLay.addView(datePickerBtn);

                        v.addView(datePickerLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case TIMEPICKER:
                        LinearLayout timePickerLay = new LinearLayout(getActivity());
                        timePickerLay.setMinimumHeight(itemMiniHeight);
                        timePickerLay.setLayoutParams(fLayoutParams);
                        timePickerLay.setPadding(padding, padding, padding, padding);
                        timePickerLay.setOrientation(LinearLayout.HORIZONTAL);
                        timePickerLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView timePickerDescTxt = new TextView(getActivity());
                        timePickerDescTxt.setLayoutParams(fTextLayoutParams);
                        timePickerDescTxt.setTextColor(Color.parseColor("#5c6064"));
                        timePickerDescTxt.setText(info.getText());
                        timePickerDescTxt.setTextSize(tSize);

                        // Same layout as the date row: text with weight 1 beside a 20dp button,
                        // both opening the picker.
                        final TextView timePickerTextView = new TextView(getActivity());
                        LinearLayout.LayoutParams timePickerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        timePickerTextParams.leftMargin = margin;
                        timePickerTextParams.weight = 1;
                        timePickerTextView.setLayoutParams(timePickerTextParams);
                        timePickerTextView.setTextColor(Color.GRAY);
                        timePickerTextView.setText(info.getValue());
                        timePickerTextView.setTextSize(tSize);
                        timePickerTextView.setEnabled(!info.isReadOnly());


                        Button timePickerBtn = new Button(getActivity());
                        LinearLayout.LayoutParams timePickerButtonParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 20),
                                APKUtil.dip2px(getActivity(), 20));
                        timePickerBtn.setLayoutParams(timePickerButtonParams);
                        timePickerBtn.setBackgroundResource(R.drawable.btn_todo_time);
                        timePickerBtn.setEnabled(!info.isReadOnly());

                        timePickerTextView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Opens on the current time in 12-hour mode (last argument false),
                                // but the result is stored as zero-padded 24-hour "HH:mm": hour 9
                                // and minute 5 give "09:05", hour 21 gives "21:05".
                                Calendar calendar = Calendar.getInstance();
                                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String time = "";
                                        if (hourOfDay < 10) {
                                            time += "0" + hourOfDay;
                                        } else {
                                            time += hourOfDay;
                                        }
                                        if (minute < 10) {
                                            time += ":0" + minute;
                                        } else {
                                            time += ":" + minute;
                                        }
                                        timePickerTextView.setText(time);
                                        info.setInputValue(time);
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                            }
                        });

                        // Same picker and formatting as tapping the text.
                        timePickerBtn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Calendar calendar = Calendar.getInstance();
                                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String time = "";
                                        if (hourOfDay < 10) {
                                            time += "0" + hourOfDay;
                                        } else {
                                            time += hourOfDay;
                                        }
                                        if (minute < 10) {
                                            time += ":0" + minute;
                                        } else {
                                            time += ":" + minute;
                                        }
                                        timePickerTextView.setText(time);
                                        info.setInputValue(time);
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                            }
                        });

                        timePickerLay.addView(timePickerDescTxt);
                        timePickerLay.addView(timePickerTextView);
                        timePickerLay.addView(timePickerBtn);

                        v.addView(timePickerLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                    case TEXTAREA:
                        LinearLayout textAreaLay = new LinearLayout(getActivity());
                        // A fixed 100dp row rather than a minimum height, to fit the five-line
                        // input.
                        textAreaLay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                APKUtil.dip2px(getActivity(), 100)));
                        textAreaLay.setPadding(padding, padding, padding, padding);
                        textAreaLay.setOrientation(LinearLayout.HORIZONTAL);
                        textAreaLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView textAreaDescTxt = new TextView(getActivity());
                        textAreaDescTxt.setLayoutParams(fTextLayoutParams);
                        textAreaDescTxt.setTextColor(Color.parseColor("#5c6064"));
                        textAreaDescTxt.setText(info.getText());
                        textAreaDescTxt.setTextSize(tSize);

                        final EditText textArea = new EditText(getActivity());
                        LinearLayout.LayoutParams textAreaParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        textAreaParams.leftMargin = margin;
                        textArea.setLayoutParams(textAreaParams);
                        // Equal min and max keep the box at five visible lines; longer text
                        // scrolls inside it.
                        textArea.setMinLines(5);
                        textArea.setMaxLines(5);
                        textArea.setBackgroundResource(R.drawable.img_todo_input);
                        textArea.setEnabled(!info.isReadOnly());
                        textArea.setText(info.getValue());
                        textArea.setTextSize(tSize);

                        textArea.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Asks the ancestors not to intercept this touch, so dragging
                                // inside the text area scrolls it rather than the surrounding
                                // container. Returning false leaves normal handling to the
                                // EditText.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }
                        });

                        textAreaLay.addView(textAreaDescTxt);
                        textAreaLay.addView(textArea);

                        v.addView(textAreaLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);

                        // As with the single-line input, the watcher is added after setText, so
                        // only user edits reach setInputValue.
                        textArea.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                info.setInputValue(textArea.getText().toString());
                            }
                        });
                        break;
                    case IMAGEVIEW:
                        LinearLayout imageViewLay = new LinearLayout(getActivity());
                        imageViewLay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                APKUtil.dip2px(getActivity(), 100)));
                        imageViewLay.setPadding(padding, padding, padding, padding);
                        imageViewLay.setOrientation(LinearLayout.HORIZONTAL);
                        imageViewLay.setGravity(Gravity.CENTER_VERTICAL);

                        TextView imageViewDescTxt = new TextView(getActivity());
                        imageViewDescTxt.setLayoutParams(fTextLayoutParams);
                        imageViewDescTxt.setTextColor(Color.parseColor("#5c6064"));
                        imageViewDescTxt.setText(info.getText());
                        imageViewDescTxt.setTextSize(tSize);
                        imageViewLay.addView(imageViewDescTxt);

                        // Three fixed 60dp slots per image field, so at most three images can be
                        // picked per field.
                        for (int i = 0; i < 3; i++) {
                            final ImageView imageView = new ImageView(getActivity());
                            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(APKUtil.dip2px(getActivity(), 60),
                                    APKUtil.dip2px(getActivity(), 60));
                            imageViewParams.leftMargin = margin;
                            imageView.setLayoutParams(imageViewParams);
                            imageView.setBackgroundResource(R.drawable.img_todo_pic);
                            // A random tag per slot is the key under which the picked file's path
                            // is stored in the FormInfo; long click and onActivityResult both look
                            // it up by this tag.
                            imageView.setTag(UUID.randomUUID().toString());
                            // Read-only fields get disabled slots, which do not respond to taps.
                            imageView.setEnabled(!info.isReadOnly());
                            imageView.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.todo_img_upload_title))
                                            .setItems(new String[]{getString(R.string.todo_img_upload_camera),
                                                            getString(R.string.todo_img_upload_choose)},
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The slot and field are remembered before leaving
                                                            // the fragment, because onActivityResult needs both.
                                                            currentTakeView = imageView;
                                                            currentTakeForm = info;
                                                            switch (which) {
                                                                case 0:
                                                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                                    // Photos go to <external storage>/<package
                                                                    // name>/pic/<current millis>.png; the directory is
                                                                    // created on first use.
                                                                    String picDirPath = Environment
                                                                            .getExternalStorageDirectory()
                                                                            .getAbsolutePath()
                                                                            + "/" + APKUtil.getPackageName() + "/pic/";

                                                                    File picDir = new File(picDirPath);
                                                                    if (!picDir.exists()) {
                                                                        picDir.mkdirs();
                                                                    }
                                                                    picFile = new File(picDirPath, System.currentTimeMillis()
                                                                            + ".png");
                                                                    // The camera writes the full image to picFile;
                                                                    // request 100 is handled in onActivityResult.
                                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                                            Uri.fromFile(picFile));
                                                                    startActivityForResult(intent, 100);
                                                                    break;
                                                                case 1:
                                                                    // Request 101 lets the user pick any openable image;
                                                                    // onActivityResult turns the returned URI into a
                                                                    // file path.
                                                                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                                                    intent.setType("image/*");
                                                                    startActivityForResult(intent, 101);
                                                                    break;

                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }).create().show();

                                }
                            });

                            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Only a slot with a stored path offers delete. Returning
                                    // false for an empty slot leaves the long press unhandled.
                                    if (info.contains(imageView.getTag().toString())) {
                                        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.todo_img_upload_title))
                                                .setItems(new String[]{getString(R.string.todo_img_delete)},
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Deleting restores the placeholder and removes the
                                                                // path, so createFormFiles and isInputEmpty no
                                                                // longer count it.
                                                                imageView.setBackgroundResource(R.drawable.img_todo_pic);
                                                                info.removePath(imageView.getTag().toString());
                                                            }
                                                        }).create().show();
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            imageViewLay.addView(imageView);
                        }

                        v.addView(imageViewLay);

                        lineImg = new ImageView(getActivity());
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                APKUtil.dip2px(getActivity(), 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        v.addView(lineImg);
                        break;
                }
            }
            // One row lists every attachment as an underlined link with an icon; it is added only
            // when there is at least one.
            if (attachInfos != null && attachInfos.size() > 0) {
                LinearLayout attachLay = new LinearLayout(getActivity());
                attachLay.setMinimumHeight(itemMiniHeight);
                attachLay.setLayoutParams(fLayoutParams);
                attachLay.setPadding(padding, padding, padding, padding);
                attachLay.setOrientation(LinearLayout.HORIZONTAL);
                attachLay.setGravity(Gravity.CENTER_VERTICAL);

                TextView attachDescText = new TextView(getActivity());
                attachDescText.setLayoutParams(fTextLayoutParams);
                attachDescText.setTextColor(Color.parseColor("#5c6064"));
                attachDescText.setText(getString(R.string.todo_attach_txt));
                attachDescText.setTextSize(tSize);
                attachLay.addView(attachDescText);

                LinearLayout attachFlowLay = new LinearLayout(getActivity());
                attachFlowLay.setOrientation(LinearLayout.VERTICAL);
                attachFlowLay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                for (int i = 0; i < attachInfos.size(); i++) {
                    final AttachInfo attachInfo = attachInfos.get(i);
                    TextView attachTxt = new TextView(getActivity());
                    LinearLayout.LayoutParams attachTxtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    attachTxtParams.leftMargin = margin;
                    attachTxt.setLayoutParams(attachTxtParams);
                    attachTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    Drawable icon = getResources().getDrawable(R.drawable.img_todo_attach);
                    // setCompoundDrawables draws nothing without bounds, so the icon is given its
                    // minimum size here.
                    icon.setBounds(new Rect(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight()));
                    attachTxt.setCompoundDrawables(icon, null, null, null);
                    attachTxt.setText(attachInfo.getText());
                    attachFlowLay.addView(attachTxt);

                    attachTxt.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Tapping a link asks for confirmation before downloading.
                                    new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_tip)
                                            .setMessage(R.string.dialog_message_downloadfile)
                                            .setPositiveButton(R.string.bt_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                // The completion receiver is registered once, on the
                                                                // first download, and stays until onDestroy.
                                                                if (downloadReceiver == null) {
                                                                    downloadReceiver = new DownloadReceiver();
                                                                    getActivity().registerReceiver(
                                                                            downloadReceiver,
                                                                            new IntentFilter(
                                                                                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                                                }
                                                                // Attachment URLs are relative and are prefixed with
                                                                // the server address.
                                                                Uri uri = Uri
                                                                        .parse(AppDroid
                                                                                .getInstance()
                                                                                .getServerAddr() + attachInfo.getUrl());
                                                                DownloadManager.Request request = new DownloadManager.Request(
                                                                        uri);
                                                                // The stored session is sent as the Cookie header so
                                                                // the download request carries the user's session.
                                                                // Any exception while building or queuing the
                                                                // request is caught, and no download is queued.
                                                                String session = SPDBHelper
                                                                        .getInstance()
                                                                        .getString(
                                                                                "session_key",
                                                                                null);
                                                                // 设置状态栏中显示Notification
                                                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                                request.addRequestHeader("Cookie",
                                                                        session);
                                                                long reference = downloadManager
                                                                        .enqueue(request);
                                                                // The ID is kept until the receiver sees the
                                                                // download finish; onDestroy removes any still
                                                                // listed.
                                                                downloadList.add(reference);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton(R.string.bt_cancel, null).create().show();
                                }
                            });
                }

                attachLay.addView(attachFlowLay);
                v.addView(attachLay);

                ImageView lineImg = new ImageView(getActivity());
                lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                lineImg.setBackgroundResource(R.drawable.line);
                v.addView(lineImg);
            }

            // Detail row: tapping anywhere in it opens the server address plus detailUrl in
            // WebViewActivity.
            if (!TextUtils.isEmpty(detailUrl)) {
                LinearLayout detailLay = new LinearLayout(getActivity());
                detailLay.setMinimumHeight(itemMiniHeight);
                detailLay.setLayoutParams(fLayoutParams);
                detailLay.setPadding(padding, padding, padding, padding);
                detailLay.setOrientation(LinearLayout.HORIZONTAL);
                detailLay.setGravity(Gravity.CENTER);
                detailLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", AppDroid.getInstance().getServerAddr() + detailUrl);
                        WebViewActivity.actionStart(getActivity(), Constants.WEBVIEW_FROM_TODO, bundle);
                    }
                });

                ImageView detailImg = new ImageView(getActivity());
                detailImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                detailImg.setBackgroundResource(R.drawable.img_todo_detail);

                TextView detailTxt = new TextView(getActivity());
                detailTxt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                detailTxt.setTextColor(Color.parseColor("#212121"));
                detailTxt.setText(getString(R.string.todo_detail_txt));
                detailTxt.setTextSize(tSize);

                detailLay.addView(detailImg);
                detailLay.addView(detailTxt);
                v.addView(detailLay);

                ImageView lineImg = new ImageView(getActivity());
                lineImg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, APKUtil.dip2px(getActivity(), 1)));
                lineImg.setBackgroundResource(R.drawable.line);
                v.addView(lineImg);
            }

            // A first pass only checks whether any visible operation is submit, agree or reject,
            // so the bar is added only when it will hold a button. Other types get no button here.
            boolean hasBottomBtn = false;
            for (final OperationInfo operationInfo : operationInfos) {
                if (!operationInfo.isHidden()) {
                    switch (operationInfo.getOpertionType()) {
                        case SUBMIT:
                        case AGREE:
                        case REJECT:
                            hasBottomBtn = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (hasBottomBtn) {
                LinearLayout operationLay = new LinearLayout(getActivity());
                operationLay.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                operationLay.setPadding(padding, padding * 4, padding, padding * 4);
                operationLay.setOrientation(LinearLayout.HORIZONTAL);
                operationLay.setGravity(Gravity.CENTER_HORIZONTAL);
                // One params object is shared by all buttons; weight 1 with equal margins splits
                // the bar evenly, so two buttons each take half.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        APKUtil.dip2px(getActivity(), 40));
                layoutParams.weight = 1.0f;
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                for (final OperationInfo operationInfo : operationInfos) {
                    if (!operationInfo.isHidden()) {
                        switch (operationInfo.getOpertionType()) {
                            case SUBMIT:
                                Button submitButton = new Button(getActivity());
                                submitButton.setLayoutParams(layoutParams);
                                submitButton.setBackgroundDrawable(SkinManager
                                        .getInstance().getStateDrawable(
                                                "button_exit_current_account_normal.png",
                                                "button_exit_current_account_press.png"));
                                submitButton.setTextColor(Color.WHITE);
                                submitButton.setText(R.string.account_advice_submit);
                                submitButton.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Only submit copies its operation's location flag before
                                        // running.
                                        needAddress = operationInfo.isNeedAddress();
                                        // The null map marks the first pass, so any picked images
                                        // are uploaded before submitting.
                                        doOperation(operationInfo.getOpUrl(),
                                                null, OperationInfo.OpertionType.SUBMIT);
                                    }
                                });
                                operationLay.addView(submitButton);
                                break;
                            case AGREE:
                                Button agreeButton = new Button(getActivity());
                                agreeButton.setLayoutParams(layoutParams);
                                agreeButton.setBackgroundDrawable(SkinManager
                                        .getInstance().getStateDrawable(
                                                "button_exit_current_account_normal.png",
                                                "button_exit_current_account_press.png"));
                                agreeButton.setTextColor(Color.WHITE);
                                agreeButton.setText(R.string.todo_btn_agree);
                                agreeButton.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        doOperation(operationInfo.getOpUrl(),
                                                null, OperationInfo.OpertionType.AGREE);
                                    }
                                });
                                operationLay.addView(agreeButton);
                                break;
                            case REJECT:
                                Button rejectButton = new Button(getActivity());
                                rejectButton.setLayoutParams(layoutParams);
                                rejectButton.setBackgroundResource(R.drawable.btn_todo_reject_bg);
                                rejectButton.setText(R.string.todo_btn_reject);
                                rejectButton.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        doOperation(operationInfo.getOpUrl(),
                                                null, OperationInfo.OpertionType.REJECT);
                                    }
                                });
                                operationLay.addView(rejectButton);
                                break;
                            default:
                                break;
                        }
                    }
                }
                v.addView(operationLay);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the camera and 101 the picker; both are started from an image slot, which
        // set currentTakeView and currentTakeForm.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // picFile was set before the camera was launched. The bitmap is decoded at a size
                // requested as 80dp by 80dp and used as the slot background.
                if (picFile != null) {
                    Bitmap bitmap = APKUtil.decodeSampledBitmapFromFile(
                            picFile.getPath(),
                            APKUtil.dip2px(getActivity(), 80),
                            APKUtil.dip2px(getActivity(), 80));
                    currentTakeView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    // The slot's tag keys the path in the field, so createFormFiles will include
                    // this file in the next upload.
                    currentTakeForm.addPath(currentTakeView.getTag().toString(), picFile.getPath());
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // A cancel is silent; any other result that is not OK shows an error.
                showToast(getString(R.string.todo_img_camera_error));
            }

        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // Content URIs are resolved through the media store; see getRealFilePath.
                String realPath = getRealFilePath(getActivity(), uri);
                // 无法解析出本地路径时忽略所选图片
                if (realPath != null) {
                    // The picked file itself is referenced, not copied, and picFile now points to
                    // it.
                    picFile = new File(realPath);
                    Bitmap bitmap = APKUtil.decodeSampledBitmapFromFile(
                            picFile.getPath(),
                            APKUtil.dip2px(getActivity(), 80),
                            APKUtil.dip2px(getActivity(), 80));
                    currentTakeView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    currentTakeForm.addPath(currentTakeView.getTag().toString(), picFile.getPath());
                }
            }
        }
    }

    /**
     * Turns a URI into a filesystem path. No scheme or the file scheme use the URI path directly;
     * the content scheme queries the media store DATA column of the first row. Any other scheme,
     * or a query with no row or no such column, gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    public void setDocumentInfo(DocumentInfo documentInfo) {
        // Must be called before the view is built, since init reads these lists once; calling it
        // later does not rebuild the form.
        formInfos = documentInfo.getFormInfos();
        attachInfos = documentInfo.getAttachInfos();
        detailUrl = documentInfo.getDetailUrl();
        operationInfos = documentInfo.getOperationInfos();
    }

    @Override
    protected void onResponse(Message msg) {
        super.onResponse(msg);
        switch (msg.what) {
            case R.id.save:
                hideProgress();
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (infoResult.isSuccess()) {
                        // A successful save closes the hosting activity, then shows a toast.
                        getActivity().finish();
                        showToast(getString(R.string.todo_save_success));
                    } else {
                        // The server's description is shown when present, the generic failure text
                        // otherwise.
                        if (!TextUtils.isEmpty(infoResult.getDesc())) {
                            showToast(infoResult.getDesc());
                        } else {
                            showToast(getString(R.string.requesting_failure));
                        }

                    }
                } else {
                    showToast(getString(R.string.requesting_failure));
                }
                break;
            case R.id.uploadFile:
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (infoResult.isSuccess()) {
                        // The upload reply carries a map from each image field to its server-side
                        // file names. It becomes fieldNameMap for the second doOperation pass, and
                        // progress stays shown across that pass.
                        Map<String, List<String>> fieldNameMap = (Map<String, List<String>>) infoResult.getExtraObj();
                        // optUrl and currOpertionType are the ones saved by the first pass.
                        doOperation(optUrl, fieldNameMap, currOpertionType);
                    } else {
                        // On upload failure the operation stops here; the picked files stay in
                        // their fields for another try.
                        hideProgress();
                        if (!TextUtils.isEmpty(infoResult.getDesc())) {
                            showToast(infoResult.getDesc());
                        } else {
                            showToast(getString(R.string.requesting_failure));
                        }
                    }
                } else {
                    hideProgress();
                    showToast(getString(R.string.requesting_failure));
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added by the first attachment download.
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
        // Every download still listed was not reported complete; DownloadManager.remove cancels
        // each one and drops it from the manager.
        if (downloadList != null && downloadList.size() > 0) {
            for (Long id : downloadList) {
                downloadManager.remove(id);
            }
        }
    }

    /**
     * Receives download-complete broadcasts for every download, not only this fragment's; removing
     * an ID this list does not hold does nothing.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long reference = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // -1 is the default returned when the broadcast carries no ID.
            if (reference != -1) {
                // reference is a long, so this call resolves to remove(Object) with a boxed Long
                // and removes the ID by value, not by index.
                downloadList.remove(reference);
            }

        }
    }
}
