/*
 * Shows one colleague's details from the ContactInfo passed in the launching Intent under
 * "staff_details", and turns taps into dial, SMS and email intents. onCreate builds a Volley
 * ImageLoader before initData runs, and initData then reads the contact, requests the avatar and
 * fills each field only when its value is non-empty. The contact stored by initData is the record
 * onClick reads later, so every action uses the same data the screen shows. Optional icons,
 * buttons and the QQ/WeChat rows are shown or removed depending on which fields are present.
 */
package com.selvivia.oa.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.ui.contact.view.CircleImageView;
import com.selvivia.oa.util.APKUtil;

import libcore.io.BitmapCache;

public class ContactListDetail extends BasicActivity {

	@ViewInject(R.id.contact_detail_iv_head)
	private CircleImageView circleImageView;

	@ViewInject(R.id.contact_detail_nikename)
	private TextView tvNikeName;

	@ViewInject(R.id.contact_detail_name)
	private TextView tvName;

	@ViewInject(R.id.contact_detail_position)
	private TextView tvposition;

	@ViewInject(R.id.contact_detail_department)
	private TextView tvDepartment;

	@ViewInject(R.id.contact_detail_tv_email)
	private TextView tvEmail;

	@ViewInject(R.id.contact_detail_iv_email)
	private ImageView imgEmail;

	@ViewInject(R.id.contact_detail_tv_fix)
	private TextView tvFix;

	@ViewInject(R.id.contact_detail_iv_fix)
	private ImageView imgFix;
	
	@ViewInject(R.id.phone_btn_lay)
	private View phoneBtnLay;

	@ViewInject(R.id.contact_detail_tv_fax)
	private TextView tvFax;

	@ViewInject(R.id.contact_detail_tv_phone_number)
	private TextView tvPhone;

	@ViewInject(R.id.contact_detail_tv_qq)
	private TextView tvQQ;

	@ViewInject(R.id.contact_detail_tv_weixin)
	private TextView tvWeiXin;

	@ViewInject(R.id.linear_contact_other)
	private LinearLayout linearOther;
	
	@ViewInject(R.id.line_wechat)
	private View wechatLine;
	
	@ViewInject(R.id.wechat_lay)
	private View wechatLay;
	
	@ViewInject(R.id.qq_lay)
	private View qqLay;

	private ImageLoader imageLoader;

	private ImageLoader.ImageListener listener;

	private RequestQueue mQueue;

	/**
	 * Set once in initData and read by onClick, so it must be filled before any click is handled.
	 */
	private ContactInfo contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list_detail);

		// The app's one request queue feeds the image loader used for the avatar.
		mQueue = BaseLogic.getRequestQueue();
		// Built before initData is called, because initData uses this loader for the avatar
		// request.
		imageLoader = new ImageLoader(mQueue, BitmapCache.getInstance(this,
				"cache"));

		initData();
	}

	protected void init() {
		super.init();
		setTitleBar(true, R.string.company_contact, false);
	}

	private void initData() {
		// Precondition: the caller must put a ContactInfo under this key, because initData
		// dereferences it without a null check.
		contact = (ContactInfo) this.getIntent().getSerializableExtra(
				"staff_details");
		if (!TextUtils.isEmpty(contact.getAvatar())) {
			// The loading and error placeholders are the same default image, so a failed download
			// looks the same as a contact with no avatar.
			listener = ImageLoader.getImageListener(
					circleImageView, R.drawable.default_image_contact,
					R.drawable.default_image_contact);
			// The stored avatar value is a path that is appended directly to the server address to
			// form the request URL.
			imageLoader.get(AppDroid.getInstance().getServerAddr()
					+ contact.getAvatar(), listener);
		} else {
			circleImageView.setImageResource(R.drawable.default_image_contact);
		}

		tvNikeName.setText(contact.getDisplayName());

		if (!TextUtils.isEmpty(contact.getLoginName())) {
			tvName.setText(contact.getLoginName());
		}
		// The job title and department come from the Chinese or the English fields, depending on
		// the device language.
		if (APKUtil.isChineseLanguage()) {
			tvposition.setText(contact.getJob());
			tvDepartment.setText(contact.getDepartment());
		} else {
			tvposition.setText(contact.getJobEN());
			tvDepartment.setText(contact.getDepartmentEN());
		}
		// The email and office-phone icons are made visible only when a value exists, and they are
		// tap targets for the send and dial actions.
		if (!TextUtils.isEmpty(contact.getEmail())) {
			tvEmail.setText(contact.getEmail());
			imgEmail.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(contact.getOph())) {
			tvFix.setText(contact.getOph());
			imgFix.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(contact.getFax())) {
			tvFax.setText(contact.getFax());
		}

		if (!TextUtils.isEmpty(contact.getMobile())) {
			tvPhone.setText(contact.getMobile());
			phoneBtnLay.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(contact.getQq())) {
			tvQQ.setText(contact.getQq());
		}

		if (!TextUtils.isEmpty(contact.getWechat())) {
			tvWeiXin.setText(contact.getWechat());
		}
		
		// With neither WeChat nor QQ, the whole block is hidden but keeps its space (INVISIBLE).
		// With only one missing, that row and the divider are removed with GONE. For example, with
		// QQ set and WeChat empty, the divider and the WeChat row go and the QQ row stays.
		if(TextUtils.isEmpty(contact.getWechat()) && TextUtils.isEmpty(contact.getQq())){
			linearOther.setVisibility(View.INVISIBLE);
		}else if(TextUtils.isEmpty(contact.getWechat())){
			wechatLine.setVisibility(View.GONE);
			wechatLay.setVisibility(View.GONE);
		}else if(TextUtils.isEmpty(contact.getQq())){
			wechatLine.setVisibility(View.GONE);
			qqLay.setVisibility(View.GONE);
		}
	}

	/**
	 * Text, icon and row ids share one action, so tapping any of them works. Each case checks its
	 * field again, because a view can be tapped while its field is empty.
	 */
	@OnClick(value = { R.id.contact_detail_tv_phone_number, 
			R.id.contact_detail_call_phone,
			R.id.contact_detail_send_meaage, R.id.title_left_btn,
			R.id.contact_detail_iv_fix, 
			R.id.contact_detail_iv_email,
			R.id.fix_lay,
			R.id.email_lay})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.contact_detail_tv_phone_number:
		case R.id.contact_detail_call_phone:
			if (!TextUtils.isEmpty(contact.getMobile())) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ contact.getMobile()));
				startActivity(intent);
			}
			break;
		case R.id.fix_lay:
		case R.id.contact_detail_iv_fix:
			if (!TextUtils.isEmpty(contact.getOph())) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ contact.getOph()));
				startActivity(intent);
			}
			break;
		case R.id.contact_detail_send_meaage:
			if (!TextUtils.isEmpty(contact.getMobile())) {
				// An smsto: URI with ACTION_SENDTO targets messaging apps and presets the mobile
				// number as recipient.
				Uri uri = Uri.parse("smsto:" + contact.getMobile());
				Intent intents = new Intent(Intent.ACTION_SENDTO, uri);
				this.startActivity(intents);
			}
			break;
		case R.id.email_lay:
		case R.id.contact_detail_iv_email:
			if (!TextUtils.isEmpty(contact.getEmail())) {
				// ACTION_SEND with text/plain offers any app that accepts plain text. EXTRA_EMAIL
				// takes a String array, hence the one-element array.
				Intent data = new Intent(Intent.ACTION_SEND);
				data.setType("text/plain");
				String[] tos = { contact.getEmail() };
				data.putExtra(Intent.EXTRA_EMAIL, tos);
				startActivity(data);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSkinChanged() {
		super.onSkinChanged();
	}
}
