package com.selvivia.oa.ui.todo.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.log.Logger;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.logic.todo.logic.ToDoLogic;
import com.selvivia.oa.logic.todo.model.DocumentInfo;
import com.selvivia.oa.logic.todo.model.OperationInfo;
import com.selvivia.oa.logic.todo.model.RouterPersonInfo;
import com.selvivia.oa.util.APKUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功能：待办详细页
 */
public class TodoDetailActivity extends BasicActivity
{
    /**
     * Used as the log tag when encoding fails while sending an opinion.
     */
    private final String TAG = "TodoDetailActivity";
    
    /**
     * 右按钮
     */
    @ViewInject(R.id.title_right_btn)
    private Button rightBtn;
    
    /**
     * 基本信息标签
     */
    @ViewInject(R.id.basic_info_txt)
    private TextView basicInfoTxt;
    
    /**
     * 基本信息Image
     */
    @ViewInject(R.id.basic_info_img)
    private ImageView basicInfoImg;
    
    /**
     * 申请人标签
     */
    @ViewInject(R.id.applicant_txt)
    private TextView applicantTxt;
    
    /**
     * 申请人Image
     */
    @ViewInject(R.id.applicant_img)
    private ImageView applicantImg;
    
    /**
     * 审批意见标签
     */
    @ViewInject(R.id.todo_opinion_txt)
    private TextView opinionTxt;
    
    /**
     * 审批意见Image
     */
    @ViewInject(R.id.todo_opinion_img)
    private ImageView opinionImg;
    
    /**
     * 待办基本信息
     */
    private TodoInfoFragment infoFragment;
    
    /**
     * 申请人信息
     */
    private ApplicantInfoFragment applicantFragment;
    
    /**
     * 审批意见
     */
    private ApproveInfoFragment opinionFragment;
    
    /**
     * 右更多操作按钮浮动层
     */
    private PopupWindow popupWindow;
    
    /**
     * 文档链接
     */
    private String documentUrl;
    
    /**
     * 文档信息
     */
    private DocumentInfo documentInfo;
    
    /**
     * 是否是新的待办按钮
     */
    private boolean isNewTodo;
    
    /**
     * 是否已经打开文档
     */
    private boolean isOpenSuccesed;
    
    /**
     * 待办处理逻辑类
     */
    private ToDoLogic toDoLogic;
    
    /**
     * 处理URL
     */
    private String currOptUrl;
    
    /**
     * 提交至下一步处理人的参数
     */
    private String body;
    
    /**
     * 当前TAB选择索引0，基本信息；1，申请人信息；2，审批意见
     */
    private int selectIndex;
    
    /**
     * 临时审批意见，输入时缓存，再次打开意见框时恢复
     */
    private String opinionTemp;
    
    /**
     * 页面加载入口
     * 
     * @param context
     *            应用上下文
     * @param title
     *            标题
     * @param documentUrl
     *            文档访问链接
     * @param isNewTodo
     *            是否从新建待办按钮进来
     */
    public static void actionStart(Context context, String title, String documentUrl, boolean isNewTodo)
    {
        // The three extras are read back in init under these same keys. isNewTodo falls back to
        // false there when absent, and a missing title or documentUrl reads back as null.
        Intent intent = new Intent(context, TodoDetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("documentUrl", documentUrl);
        intent.putExtra("isNewTodo", isNewTodo);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);
    }
    
    /**
     * 功能：页面UI事件处理
     * 
     * @param v
     *            被点击的控件
     */
    @OnClick({R.id.title_left_btn, R.id.title_right_btn})
    public void onClick(View v)
    {
        // The left title button closes the page, unless isNewTodo() shows a confirm dialog
        // instead. The right title button toggles the operations popup.
        switch (v.getId())
        {
            case R.id.title_left_btn:
                // isNewTodo() has a side effect: when it returns true it has already shown the
                // confirm dialog, whose OK button calls finish, so nothing more is done here.
                if (!isNewTodo())
                {
                    finish();
                }
                break;
            case R.id.title_right_btn:
                // Toggles the popup: a second tap on the right button closes the one the first tap
                // opened.
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
                else
                {
                    // showAsDropDown measures xoff from the anchor's left edge, so title bar width
                    // minus popup width aims to right-align the popup under the bar. For example,
                    // a 720 px bar and a popup width of 300 give an xoff of 420.
                    popupWindow.showAsDropDown(findViewById(R.id.title_lay), findViewById(R.id.title_lay).getWidth()
                        - popupWindow.getWidth(), 0);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 功能：判断是否是从新建按钮进来的
     * 
     * @return boolean，true，新建；false，不是新建
     */
    private boolean isNewTodo()
    {
        // Asks only when the page came from the new-to-do entry and the document actually opened.
        // In every other case it returns false without a dialog, so the caller closes the page at
        // once.
        if (isNewTodo && isOpenSuccesed)
        {
            new AlertDialog.Builder(TodoDetailActivity.this).setTitle(R.string.dialog_title_tip)
                .setMessage(R.string.dialog_new_todo_msg)
                .setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK finishes the activity. Cancel has a null listener, so it only closes
                        // the dialog and the page stays open.
                        finish();
                    }
                }).setNegativeButton(R.string.bt_cancel, null).create().show();
        }
        // The same condition is checked again; true tells the caller that the dialog now owns the
        // exit.
        return isNewTodo && isOpenSuccesed;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The popup is closed here so its window does not outlive the activity. The null check
        // covers documents that offered no popup operations, where popupWindow was never created.
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back first closes an open popup. Only the next press reaches the exit logic, which for a
        // new to-do asks for confirmation instead of finishing.
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        else
        {
            if (!isNewTodo())
            {
                super.onBackPressed();
            }
        }
    }
    
    @Override
    protected void init()
    {
        super.init();
        
        setTitleBar(true, getIntent().getStringExtra("title"), false);
        // Kept in a field because a successful writeOpinion reply reopens this same document to
        // refresh it.
        documentUrl = getIntent().getStringExtra("documentUrl");
        isNewTodo = getIntent().getBooleanExtra("isNewTodo", false);
        
        // Registered before the first request is sent. The replies this activity handles arrive in
        // onResponse, keyed by R.id constants such as openDoucment.
        toDoLogic = new ToDoLogic();
        toDoLogic.register(this);
        
        // This progress is hidden by the openDoucment case of onResponse, whether the reply
        // succeeds or fails.
        showProgress(getString(R.string.requesting_text));
        toDoLogic.openDoucument(documentUrl);
    }
    
    /**
     * 功能：TAB选择事件处理
     * 
     * @param v
     *            被选中的控件
     */
    @OnClick({R.id.basic_info_lay, R.id.applicant_lay, R.id.todo_opinion_lay})
    public void tabSelect(View v)
    {
        // Each case sets selectIndex, highlights its own label and indicator, hides the other two
        // fragments if they exist, and then adds its own fragment on the first visit or shows it
        // later. All three share content_lay and are hidden rather than removed, so a revisited
        // tab keeps its state until the next document reload.
        switch (v.getId())
        {
            case R.id.basic_info_lay:
            {
                // selectIndex is read again by onResponse to choose which fragment to rebuild
                // after a reload, and by onSkinChanged to recolour the labels.
                selectIndex = 0;
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                basicInfoImg.setVisibility(View.VISIBLE);
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                applicantImg.setVisibility(View.INVISIBLE);
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                opinionImg.setVisibility(View.INVISIBLE);
                
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (applicantFragment != null)
                {
                    transaction.hide(applicantFragment);
                }
                if (opinionFragment != null)
                {
                    transaction.hide(opinionFragment);
                }
                // The fragment is created on first selection with the current documentInfo. This
                // is null if the tab is chosen before the document reply arrives. The openDoucment
                // case later rebuilds the selected tab and, hidden on the other tabs, this one.
                if (infoFragment == null)
                {
                    infoFragment = new TodoInfoFragment();
                    infoFragment.setDocumentInfo(documentInfo);
                    transaction.add(R.id.content_lay, infoFragment);
                }
                else
                {
                    transaction.show(infoFragment);
                }
                // commit only schedules the change; the fragment manager attaches or shows the
                // fragments when it later runs the transaction.
                transaction.commit();
            }
                break;
            case R.id.applicant_lay:
            {
                // Index 1 is the applicant tab; the layout work is the same as for the basic tab.
                selectIndex = 1;
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                basicInfoImg.setVisibility(View.INVISIBLE);
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                applicantImg.setVisibility(View.VISIBLE);
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                opinionImg.setVisibility(View.INVISIBLE);
                
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (infoFragment != null)
                {
                    transaction.hide(infoFragment);
                }
                if (opinionFragment != null)
                {
                    transaction.hide(opinionFragment);
                }
                if (applicantFragment == null)
                {
                    applicantFragment = new ApplicantInfoFragment();
                    // Gets whatever documentInfo holds at this moment. A later openDoucment reply
                    // throws this instance away and builds a new one from the fresh data.
                    applicantFragment.setDocumentInfo(documentInfo);
                    transaction.add(R.id.content_lay, applicantFragment);
                }
                else
                {
                    transaction.show(applicantFragment);
                }
                transaction.commit();
            }
                break;
            case R.id.todo_opinion_lay:
            {
                // Index 2 is the opinion tab. A successful opinion submission triggers a full
                // reopen, and that reopen rebuilds this fragment while it is the selected tab.
                selectIndex = 2;
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                basicInfoImg.setVisibility(View.INVISIBLE);
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                applicantImg.setVisibility(View.INVISIBLE);
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                opinionImg.setVisibility(View.VISIBLE);
                
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (infoFragment != null)
                {
                    transaction.hide(infoFragment);
                }
                if (applicantFragment != null)
                {
                    transaction.hide(applicantFragment);
                }
                if (opinionFragment == null)
                {
                    opinionFragment = new ApproveInfoFragment();
                    opinionFragment.setDocumentInfo(documentInfo);
                    transaction.add(R.id.content_lay, opinionFragment);
                }
                else
                {
                    transaction.show(opinionFragment);
                }
                transaction.commit();
            }
                break;
            default:
                break;
        }
    }
    
    /**
     * 功能：加载可执行操作
     */
    private void loadOperationInfo()
    {
        // Only called after a successful openDoucment reply has set documentInfo, so it is
        // non-null here. Each operation that is not hidden and is of type ADDSIGN, TRANSFER, SAVE
        // or COMMENT becomes a button in a vertical layout that the popup wraps.
        final List<OperationInfo> operationInfos = documentInfo.getOperationInfos();
        // Stays false when no operation yields a button. In that case no new popup is built, and
        // popupWindow keeps whatever it held before: null on the first load.
        boolean rightBtnVisible = false;
        
        // One size of 100 x 50 dp, converted to pixels, is shared by every button; none of them
        // changes it after setting it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(APKUtil.dip2px(this, 100), APKUtil.dip2px(this, 50));
        LinearLayout popLay = new LinearLayout(this);
        popLay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        popLay.setOrientation(LinearLayout.VERTICAL);
        popLay.setBackgroundResource(R.drawable.img_popwindow_bg);
        int padding = APKUtil.dip2px(this, 1);
        // Padding of 1 dp on each side leaves a thin edge of the popup background visible around
        // the buttons.
        popLay.setPadding(padding, padding, padding, padding);
        
        for (int i = 0; i < operationInfos.size(); i++)
        {
            final OperationInfo operationInfo = operationInfos.get(i);
            // Hidden operations add neither a button nor a divider, and they do not make the right
            // button visible.
            if(operationInfo.isHidden())
            {
                continue;
            }
            // The four handled cases differ only in label, icon and the OpertionType passed on.
            // Any other type falls to default and gets no button.
            switch (operationInfo.getOpertionType())
            {
                case ADDSIGN:
                    rightBtnVisible = true;
                    Button addsignBtn = new Button(this);
                    addsignBtn.setLayoutParams(layoutParams);
                    addsignBtn.setBackgroundResource(R.drawable.set_item_bg);
                    addsignBtn.setText(R.string.todo_btn_addsign);
                    Drawable addsignDrawable = getResources().getDrawable(R.drawable.img_todo_addsign);
                    // setCompoundDrawables draws nothing without bounds, so the bounds are set to
                    // the drawable's minimum size first.
                    addsignDrawable.setBounds(new Rect(0, 0, addsignDrawable.getMinimumWidth(),
                        addsignDrawable.getMinimumHeight()));
                    addsignBtn.setCompoundDrawables(addsignDrawable, null, null, null);
                    // A 1 dp divider goes before every button except the first, because popLay is
                    // empty only before the first one. For example, three buttons give button,
                    // line, button, line, button.
                    if (popLay.getChildCount() > 0)
                    {
                        ImageView lineImg = new ImageView(this);
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, APKUtil.dip2px(
                            this, 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        popLay.addView(lineImg);
                    }
                    addsignBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The popup is closed first so it is not left open while the operation
                            // runs.
                            if (popupWindow != null && popupWindow.isShowing())
                            {
                                popupWindow.dismiss();
                            }
                            // Every popup action goes through infoFragment. The openDoucment
                            // handler always rebuilds it, hidden if another tab is selected,
                            // before calling this method, so it is non-null when a button is
                            // tapped. operationInfo is the final copy captured for this loop pass,
                            // so each button keeps its own URL.
                            infoFragment.doOperation(operationInfo.getOpUrl(), null, OperationInfo.OpertionType.ADDSIGN);
                        }
                    });
                    popLay.addView(addsignBtn);
                    break;
                case TRANSFER:
                    rightBtnVisible = true;
                    Button transferBtn = new Button(this);
                    transferBtn.setLayoutParams(layoutParams);
                    transferBtn.setBackgroundResource(R.drawable.set_item_bg);
                    transferBtn.setText(R.string.todo_btn_transfer);
                    Drawable transferDrawable = getResources().getDrawable(R.drawable.img_todo_transfer);
                    transferDrawable.setBounds(new Rect(0, 0, transferDrawable.getMinimumWidth(),
                        transferDrawable.getMinimumHeight()));
                    transferBtn.setCompoundDrawables(transferDrawable, null, null, null);
                    if (popLay.getChildCount() > 0)
                    {
                        ImageView lineImg = new ImageView(this);
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, APKUtil.dip2px(
                            this, 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        popLay.addView(lineImg);
                    }
                    transferBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (popupWindow != null && popupWindow.isShowing())
                            {
                                popupWindow.dismiss();
                            }
                            // TRANSFER follows the same route, with a null body and its own type.
                            infoFragment.doOperation(operationInfo.getOpUrl(), null, OperationInfo.OpertionType.TRANSFER);
                        }
                    });
                    popLay.addView(transferBtn);
                    break;
                case SAVE:
                    rightBtnVisible = true;
                    Button saveBtn = new Button(this);
                    saveBtn.setLayoutParams(layoutParams);
                    saveBtn.setBackgroundResource(R.drawable.set_item_bg);
                    saveBtn.setText(R.string.todo_btn_save);
                    Drawable saveDrawable = getResources().getDrawable(R.drawable.img_todo_save);
                    saveDrawable.setBounds(new Rect(0, 0, saveDrawable.getMinimumWidth(),
                        saveDrawable.getMinimumHeight()));
                    saveBtn.setCompoundDrawables(saveDrawable, null, null, null);
                    if (popLay.getChildCount() > 0)
                    {
                        ImageView lineImg = new ImageView(this);
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, APKUtil.dip2px(
                            this, 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        popLay.addView(lineImg);
                    }
                    saveBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (popupWindow != null && popupWindow.isShowing())
                            {
                                popupWindow.dismiss();
                            }
                            infoFragment.doOperation(operationInfo.getOpUrl(), null, OperationInfo.OpertionType.SAVE);
                        }
                    });
                    popLay.addView(saveBtn);
                    break;
                case COMMENT:
                    rightBtnVisible = true;
                    Button commentBtn = new Button(this);
                    commentBtn.setLayoutParams(layoutParams);
                    commentBtn.setBackgroundResource(R.drawable.set_item_bg);
                    commentBtn.setText(R.string.todo_btn_comment);
                    Drawable commentDrawable = getResources().getDrawable(R.drawable.img_todo_comment);
                    commentDrawable.setBounds(new Rect(0, 0, commentDrawable.getMinimumWidth(),
                        commentDrawable.getMinimumHeight()));
                    commentBtn.setCompoundDrawables(commentDrawable, null, null, null);
                    if (popLay.getChildCount() > 0)
                    {
                        ImageView lineImg = new ImageView(this);
                        lineImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, APKUtil.dip2px(
                            this, 1)));
                        lineImg.setBackgroundResource(R.drawable.line);
                        popLay.addView(lineImg);
                    }
                    commentBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (popupWindow != null && popupWindow.isShowing())
                            {
                                popupWindow.dismiss();
                            }
                            // COMMENT also goes through infoFragment rather than calling
                            // writeOpinion directly from this button.
                            infoFragment.doOperation(operationInfo.getOpUrl(), null, OperationInfo.OpertionType.COMMENT);
                        }
                    });
                    popLay.addView(commentBtn);
                    break;
                default:
                    break;
            }
        }
        
        // A new PopupWindow replaces the earlier one on each reload that yields buttons. Because
        // it is not focusable, the back key still reaches onBackPressed, which closes it.
        if (rightBtnVisible)
        {
            // This is the only place in the class that changes the right button's visibility.
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setBackgroundResource(R.drawable.btn_todo_more_bg);
            popupWindow = new PopupWindow(popLay, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(null);
        }
    }
    
    /**
     * 功能：解析处理人员信息
     * 
     * @param optUrl
     *            操作URL
     * @param body
     *            提交参数
     * @param requestId
     *            控件ID
     */
    public void analyseRouterPerson(final String optUrl, final String body, final int requestId)
    {        
        // currOptUrl and body are saved so that the route or person dialog in onResponse can
        // resend the same request with the chosen value put into the URL.
        currOptUrl = optUrl;
        this.body = body;
        
        // requestId is passed through and comes back as msg.what, so it picks the onResponse
        // branch. The addSign, transfer, agree, reject and submit branches are the ones that hide
        // this progress.
        showProgress(getString(R.string.requesting_text));
        try
        {
            toDoLogic.analyseRouterPerson(optUrl, body, requestId,  TodoDetailActivity.this);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 功能：审批意见弹出框
     * 
     * @param optUrl
     *            操作URL
     * @param body
     *            提交参数
     */
    public void writeOpinion(final String optUrl, final String body)
    {
        // Builds a custom dialog three quarters as wide as the screen, restores any unsent text,
        // and sends the opinion together with the saved body to the server address joined with
        // optUrl.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_todo_comment_dialog, null);
        
        final Dialog commentDialog = new Dialog(this, R.style.Dialog);
        commentDialog.setContentView(view);
        WindowManager.LayoutParams params = commentDialog.getWindow().getAttributes();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Dividing by 4f keeps the fraction until the cast truncates it. A 1080 px display gives
        // 810, and 1081 px gives 810.75, which becomes 810.
        params.width = (int)(width * 3 / 4f);
        
        final EditText opinionEdt = (EditText)view.findViewById(R.id.commnet_edt);
        // Puts back text left from an earlier OK. Cancel, the back key and touching outside all
        // clear opinionTemp, so after those the field opens empty.
        if(!TextUtils.isEmpty(opinionTemp))
        {
            opinionEdt.setText(opinionTemp);
        }
        // Only afterTextChanged does any work: it copies every edit into opinionTemp, so the draft
        // survives even when the dialog closes.
        opinionEdt.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                opinionTemp = s.toString();
            }
        });
        
        Button okBtn = (Button)view.findViewById(R.id.ok_btn);
        // The background is a normal/pressed state drawable taken from the current skin by file
        // name.
        okBtn.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("button_exit_current_account_normal.png", "button_exit_current_account_press.png"));
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String opinion = opinionEdt.getText().toString();
                // Empty input only shows a toast. The dialog stays open and no request is sent.
                if (TextUtils.isEmpty(opinion))
                {
                    showToast(getString(R.string.input_empty));
                }
                else
                {
                    showProgress(getString(R.string.requesting_text));    
                    try
                    {
                        // The relative optUrl is joined to the server address with a slash, so an
                        // optUrl of a/b is sent to the address followed by /a/b. The writeOpinion
                        // case of onResponse hides this progress.
                        toDoLogic.writeOpinion(AppDroid.getInstance().getServerAddr() + "/" + optUrl, opinion, body,  TodoDetailActivity.this);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        Logger.e(TAG, e);
                        hideProgress();
                    }
                    finally
                    {
                        // The dialog is closed whether the request was sent or encoding failed.
                        // opinionTemp is not cleared on submit, so the same text comes back the
                        // next time the dialog opens.
                        commentDialog.dismiss();
                    }
                }
            }
        });
        
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel throws the draft away, unlike OK, which keeps it.
                opinionTemp = null;
                commentDialog.dismiss();
            }
        });
        
        // Back or a touch outside cancels the dialog and clears the draft too. The explicit
        // dismiss() calls elsewhere in this method do not trigger this listener.
        commentDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                opinionTemp = null;
            }
        });
        
        commentDialog.show();
    }
    
    /**
     * Every handled case hides the progress first. An obj that is not an InfoResult is treated as
     * a failure and gets the generic failure toast.
     */
    @Override
    public void onResponse(final Message msg)
    {
        super.onResponse(msg);
        
        switch (msg.what)
        {
            case R.id.openDoucment:
                hideProgress();
                if (msg.obj instanceof InfoResult)
                {
                    InfoResult infoResult = (InfoResult)msg.obj;
                    // Success needs both the flag and a DocumentInfo payload. If either is
                    // missing, the failure toast uses the server's description when it has one.
                    if (infoResult.isSuccess() && infoResult.getExtraObj() instanceof DocumentInfo)
                    {
                        // isOpenSuccesed is set to true only here. From then on, leaving a page
                        // opened as new asks for confirmation.
                        isOpenSuccesed = true;
                        documentInfo = (DocumentInfo)infoResult.getExtraObj();
                        
                        // Old fragments are removed in their own transaction, so the ones rebuilt
                        // below start from the freshly loaded documentInfo. Hidden applicant and
                        // history tabs are not rebuilt here. tabSelect creates them again on demand
                        // with the new documentInfo.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        if (infoFragment != null)
                        {
                            transaction.remove(infoFragment);
                            infoFragment = null;
                        }
                        if (applicantFragment != null)
                        {
                            transaction.remove(applicantFragment);
                            applicantFragment = null;
                        }
                        if (opinionFragment != null)
                        {
                            transaction.remove(opinionFragment);
                            opinionFragment = null;
                        }
                        transaction.commit();

                        transaction = getSupportFragmentManager().beginTransaction();                        
                        // The tab the user is on is recreated (and the form tab, hidden, below), so
                        // a reload (including the one after a comment is written) keeps the current
                        // tab.
                        switch (selectIndex)
                        {
                            case 0:
                                infoFragment = new TodoInfoFragment();
                                infoFragment.setDocumentInfo(documentInfo);
                                transaction.add(R.id.content_lay, infoFragment);
                                break;
                            case 1:
                                applicantFragment = new ApplicantInfoFragment();
                                applicantFragment.setDocumentInfo(documentInfo);
                                transaction.add(R.id.content_lay, applicantFragment);
                                break;
                            case 2:
                                opinionFragment = new ApproveInfoFragment();
                                opinionFragment.setDocumentInfo(documentInfo);
                                transaction.add(R.id.content_lay, opinionFragment);
                                break;
                            default:
                                break;
                        }
                        // The popup operations go through infoFragment, so on the other tabs it
                        // is rebuilt too, hidden.
                        if (infoFragment == null)
                        {
                            infoFragment = new TodoInfoFragment();
                            infoFragment.setDocumentInfo(documentInfo);
                            // Added and hidden in one transaction, so the fragment is attached but
                            // never appears over the selected tab.
                            transaction.add(R.id.content_lay, infoFragment).hide(infoFragment);
                        }
                        transaction.commit();
                        
                        // Runs after infoFragment has been assigned, because every popup button
                        // calls that fragment.
                        loadOperationInfo();
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(infoResult.getDesc()))
                        {
                            showToast(infoResult.getDesc());
                        }
                        else
                        {
                            showToast(getString(R.string.requesting_failure));
                        }
                    }
                }
                else
                {
                    showToast(getString(R.string.requesting_failure));
                }
                break;
            case R.id.writeOpinion:
                hideProgress();
                if (msg.obj instanceof InfoResult)
                {
                    InfoResult infoResult = (InfoResult)msg.obj;
                    if (infoResult.isSuccess())
                    {
                        // Reopening the document rebuilds the fragments and the popup from fresh
                        // data, so the new opinion shows up. The openDoucment case clears the
                        // progress shown here.
                        showToast(getString(R.string.todo_comment_success));
                        //刷新界面意见
                        showProgress(getString(R.string.requesting_text));
                        toDoLogic.openDoucument(documentUrl);
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(infoResult.getDesc()))
                        {
                            showToast(infoResult.getDesc());
                        }
                        else
                        {
                            showToast(getString(R.string.requesting_failure));
                        }
                    }
                }
                else
                {
                    showToast(getString(R.string.requesting_failure));
                }
                break;
            // The five action replies share one handler. msg.what is passed back as requestId, so
            // any follow-up request returns to this same case.
            case R.id.addSign:
            case R.id.transfer:
            case R.id.agree:
            case R.id.reject:
            case R.id.submit:
            	hideProgress();
                if (msg.obj instanceof InfoResult)
                {
                    final InfoResult infoResult = (InfoResult)msg.obj;
                    if (infoResult.isSuccess())
                    {
                        // A non-null extra object means the server needs one more choice before it
                        // can go on, and it is read as a RouterPersonInfo.
                        if (infoResult.getExtraObj() != null)
                        {
                            final RouterPersonInfo personInfo = (RouterPersonInfo)infoResult.getExtraObj();
                            if (personInfo.getDialogType() == RouterPersonInfo.DialogType.ROUTER)
                            {
                                final LinkedHashMap<String, String> personMap = personInfo.getKeyValue();
                                // The keys are the labels shown in the list, in LinkedHashMap
                                // insertion order. So the clicked index maps back to the
                                // same key, and personMap.get gives that entry's value.
                                final String[] items = new String[personMap.size()];
                                personMap.keySet().toArray(items);

                                new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.todo_router_select))
                                    .setItems(items, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // which is the tapped position in items, which holds
                                            // the map keys in the order the dialog shows them.
                                            String item = items[which]; 
                                            String value = personMap.get(item);
                                            try
                                            {
                                                // ROUTER inserts the encoded choice right after
                                                // every nodeid= in the saved URL. For example, a URL
                                                // containing nodeid=&x=1 with the value n 1 becomes
                                                // nodeid=n+1&x=1.
                                                String url = currOptUrl.replace("nodeid=", "nodeid="+ URLEncoder.encode(value, "utf-8"));
                                                
                                            	// analyseRouterPerson saves this rewritten URL as
                                            	// the new currOptUrl, so a later PERSON dialog edits
                                            	// the URL that already holds the route.
                                            	analyseRouterPerson(url, body, msg.what);
                                            }
                                            catch (UnsupportedEncodingException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).create().show();
                            }
                            else if (personInfo.getDialogType() == RouterPersonInfo.DialogType.PERSON)
                            {
                                final LinkedHashMap<String, String> personMap = personInfo.getKeyValue();
                                final String[] items = new String[personMap.size()];
                                personMap.keySet().toArray(items);

                                new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.todo_person_select))
                                    .setItems(items, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            String item = items[which]; 
                                            String value = personMap.get(item);
                                            try
                                            {
                                                // PERSON works the same way on person=. Any other
                                                // dialog type shows nothing, and the page stays as
                                                // it is.
                                                String url = currOptUrl.replace("person=", "person="+ URLEncoder.encode(value, "utf-8"));
                                                
                                            	analyseRouterPerson(url, body, msg.what);
                                            }
                                            catch (UnsupportedEncodingException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).create().show();
                            }
                        }
                        else
                        {
                        	// A null extra means the action is finished: the page closes and a
                        	// toast for that action is requested. finish does not stop this
                        	// method, so the toast call still runs.
                        	if(msg.what==R.id.transfer){
                        		finish();
                        		showToast(getString(R.string.todo_transfer_success));
                        	}else if(msg.what==R.id.addSign){
                        		finish();
                        		showToast(getString(R.string.todo_addsign_success));
                        	}else if(msg.what==R.id.agree){
                        		finish();
                        		showToast(getString(R.string.todo_agree_success));
                        	}else if(msg.what==R.id.reject){
                        		finish();
                        		showToast(getString(R.string.todo_reject_success));
                        	}else if(msg.what==R.id.submit){
                        		finish();
                        		showToast(getString(R.string.todo_submit_success));
                        	}
                        }
                    }
                    else
                    {
                        // The failure message comes from the server's description when it has one,
                        // and otherwise from the generic failure text.
                        if (!TextUtils.isEmpty(infoResult.getDesc()))
                        {
                            showToast(infoResult.getDesc());
                        }
                        else
                        {
                            showToast(getString(R.string.requesting_failure));
                        }
                    }
                }
                else
                {
                    showToast(getString(R.string.requesting_failure));
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onSkinChanged()
    {
        // Applies the current skin's colours. All three indicator bars get the selected colour,
        // because only their visibility marks the active tab.
        super.onSkinChanged();
        
        basicInfoImg.setBackgroundColor(SkinManager.getInstance().getTodoSelectedColor());
        applicantImg.setBackgroundColor(SkinManager.getInstance().getTodoSelectedColor());
        opinionImg.setBackgroundColor(SkinManager.getInstance().getTodoSelectedColor());
        // The labels are coloured by selectIndex, matching what tabSelect set, so a skin change
        // keeps the current tab highlighted.
        switch (selectIndex)
        {
            case 0:
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                break;
            case 1:
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                break;
            case 2:
                basicInfoTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                applicantTxt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
                opinionTxt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
                break;
            default:
                break;
        }
    }
}
