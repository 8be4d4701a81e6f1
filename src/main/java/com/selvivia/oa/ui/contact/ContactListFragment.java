/*
 * Shows the company contact list in two modes, a flat A–Z list with a side index bar and a
 * department-grouped expandable list, with a search box that filters whichever mode is active.
 * ContactLogic supplies the data: the cached list is requested first, every list that arrives
 * (cached, from the server or an update) is passed to sortContactList, and the sortContact
 * response replaces azContacts and departmentContacts and redraws the active adapter.
 * needRefreshFromServerAfterSorted makes a cached list trigger one server fetch once it has been
 * sorted and shown. defaultShow, 0 for by name and 1 for by department, is shared by the header
 * buttons, search and the sort handler to pick the mode.
 */
package com.selvivia.oa.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.logic.contact.logic.ContactLogic;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.ui.contact.adapter.ContactAdapter;
import com.selvivia.oa.ui.contact.adapter.ContactExpandableListAdapter;
import com.selvivia.oa.ui.contact.view.SideBar;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.HanziToPinyin;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapters' selection callback and as the click listener for the two mode buttons in
 * the header.
 */
public class ContactListFragment extends BasicFragment implements
		ContactAdapter.SelectInterface, View.OnClickListener{

	@ViewInject(R.id.contacts_expandablelistview)
	private ExpandableListView conatctExpandableListView;

	@ViewInject(R.id.contacts_list_lay)
	private View contactListLay;

	/**
	 * The full sorted list from the last sort result. Non-appending searches start from it, while
	 * the adapter's data source may hold a filtered subset.
	 */
	private List<ContactInfo> azContacts;

	private ContactAdapter contactAdapter;

	private ContactExpandableListAdapter contactExpandableListAdapter;

	@ViewInject(R.id.contacts_list)
	private ListView contactsList;

	@ViewInject(R.id.et_search)
	private EditText etSearch;

	@ViewInject(R.id.indexbar)
	private SideBar indexbar;

	/**
	 * One inner list per department, also from the sort result. Filtering builds new lists and
	 * leaves this one unchanged.
	 */
	private List<List<ContactInfo>> departmentContacts;

	private ContactLogic contactLogic;

	private TextView tvSortName, tvSortDepartment;

	/**
	 * One header row holding the two mode buttons, added as a non-selectable header to a list when
	 * that list's adapter is first created.
	 */
	private View headView;

	private boolean needRefreshFromServerAfterSorted;

	private int defaultShow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container,
				R.layout.fragment_contact, this);
	}

	/**
	 * initView must run before initData, because the sort response uses the header buttons and
	 * header view built there.
	 */
	protected void init(View v) {
		super.init(v);
		setTitleBar(false, R.string.company_contact, false);
		initView();
		initData();
		EventBus.getDefault().register(this);
	}

	private void initData() {
		contactLogic = new ContactLogic();
		// Paired with unregisterAll in onDestroy.
		contactLogic.register(this);

		showProgress(this.getString(R.string.loading_text));

		// Starts from the cached list. The queryContactFromLocal case decides whether the server
		// is asked next.
		contactLogic.getLocalContactList(this);
	}

	/**
	 * Resets to the by-name mode with an empty search, scrolls to the top and collapses every
	 * department group, then asks the server for the list. The sortContact case redraws once the
	 * result is sorted.
	 */
	public void refresh() {
		defaultShow = 0;
		// When the box held text, clearing it goes through the TextWatcher, which runs search with
		// an empty string and restores the full list. defaultShow is reset first, so this happens
		// in by-name mode.
		etSearch.setText("");
		tvSortName.setBackgroundResource(R.drawable.contact_search_press);
		tvSortDepartment.setBackgroundResource(R.drawable.contact_search_normal);
		contactListLay.setVisibility(View.VISIBLE);
		conatctExpandableListView.setVisibility(View.GONE);

		if (contactAdapter != null && contactAdapter.getCount() > 0) {
			// Guarded because setSelection on an empty list has nothing to show.
			contactsList.setSelection(0);
		}

		if (contactExpandableListAdapter != null) {
			int count = contactExpandableListAdapter.getGroupCount();
			for (int i = 0; i < count; i++) {
				conatctExpandableListView.collapseGroup(i);
			}
		}
		contactLogic.getContactList();
	}

	private void initView() {
		// Removes the default expand arrow from the group rows.
		conatctExpandableListView.setGroupIndicator(null);
		headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.search_name_department, null);
		tvSortName = (TextView) headView
				.findViewById(R.id.tv_contact_search_name);
		tvSortDepartment = (TextView) headView
				.findViewById(R.id.tv_contact_search_department);
		tvSortName.setOnClickListener(this);
		tvSortDepartment.setOnClickListener(this);
		tvSortName.setBackgroundResource(R.drawable.contact_search_press);
		tvSortDepartment.setBackgroundResource(R.drawable.contact_search_normal);

		etSearch.addTextChangedListener(new TextWatcher() {

			// 在文字的输入框中输入字符中，就会回调这个接口中的方法
			private String startText = null;

			private String endText = null;

			// CharSequence字符序列里面含有要查询的字符

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				endText = s.toString();
				if (!endText.equals(startText)) { // 就是为了判断输入文字后有无改变
					// When the new text extends the old one, for example "zh" after "z", the
					// search narrows the list already shown. Any other change, such as deleting a
					// character, searches the full list again.
					if (endText.startsWith(startText))
						search(endText, true);
					else
						search(endText, false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Captured before each edit so onTextChanged can compare the old text with the
				// new.
				startText = s.toString();
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		// A failed server query only ends the loading and shows a toast when no contacts are
		// displayed yet. A cached list stays visible without an error.
		case R.id.queryContactFromServer:
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					if (infoResult.getExtraObj() != null) {
						List<ContactInfo> contactInfos = (List<ContactInfo>) infoResult
								.getExtraObj();
						// Server data goes through the same sort as cached data, so it is
						// displayed in the sortContact case.
						contactLogic.sortContactList(this, contactInfos);
					}
				} else {
					if (azContacts == null || departmentContacts == null
							|| azContacts.isEmpty() || departmentContacts.isEmpty()) {
						hideProgress();
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(this.getString(R.string.requesting_failure));
						}
					}
				}
			}
			break;
		case R.id.queryContactFromLocal:
			// A cached list is shown first, and the flag asks for a server fetch after sorting.
			// With no cache the server is asked directly and the flag stays off, so the server is
			// asked only once.
			if (msg.obj != null) {
				List<ContactInfo> contactInfos = (List<ContactInfo>) msg.obj;
				needRefreshFromServerAfterSorted = true;
				contactLogic.sortContactList(this, contactInfos);
			} else {
				needRefreshFromServerAfterSorted = false;
				contactLogic.getContactList();
			}
			break;
		case R.id.updateContact:
			// Pushed updates are sorted and shown without a further server fetch.
			List<ContactInfo> contactInfos = (List<ContactInfo>) msg.obj;
			needRefreshFromServerAfterSorted = false;
			contactLogic.sortContactList(this, contactInfos);
			break;
		case R.id.sortContact:
			hideProgress();
			// sortResult[0] holds the flat A–Z list and sortResult[1] holds one list per department.
			Object[] sortResult = (Object[]) msg.obj;
			azContacts = (List<ContactInfo>) sortResult[0];
			departmentContacts = (List<List<ContactInfo>>) sortResult[1];
			// Only the active mode is redrawn. The other mode picks up the new lists when its
			// header button is tapped.
			if (defaultShow == 0) {
				tvSortName.setBackgroundResource(R.drawable.contact_search_press);
				tvSortDepartment
						.setBackgroundResource(R.drawable.contact_search_normal);
				contactListLay.setVisibility(View.VISIBLE);
				conatctExpandableListView.setVisibility(View.GONE);

				// The adapter is created on the first result. The header is added before
				// setAdapter so it is part of the list from the start. Later results replace the
				// data source, filtered by the search box's text.
				if (contactAdapter == null) {
					contactAdapter = new ContactAdapter(getActivity(), this,
							azContacts);
					contactsList.addHeaderView(headView, null, false);
					contactsList.setAdapter(contactAdapter);
					indexbar.setListView(contactsList);
				} else {
					searchAZContacts(etSearch.getText().toString(), false);
				}
				contactAdapter.notifyDataSetChanged();
			} else {
				tvSortName.setBackgroundResource(R.drawable.contact_search_normal);
				tvSortDepartment
						.setBackgroundResource(R.drawable.contact_search_press);
				contactListLay.setVisibility(View.GONE);
				conatctExpandableListView.setVisibility(View.VISIBLE);

				// Works like the by-name branch: the adapter and header are created once, and
				// later groups are re-filtered by the current search text.
				if (contactExpandableListAdapter == null) {
					contactExpandableListAdapter = new ContactExpandableListAdapter(
							departmentContacts, getActivity(), this);
					conatctExpandableListView.addHeaderView(headView, null,
							false);
					conatctExpandableListView
							.setAdapter(contactExpandableListAdapter);
				} else {
					searchDepartmentContacts(etSearch.getText().toString(), false);
				}
				contactExpandableListAdapter.notifyDataSetChanged();
			}

			// The flag is cleared before the call, so the server's own sorted result, which
			// arrives with the flag false, does not fetch again.
			if (needRefreshFromServerAfterSorted) {
				needRefreshFromServerAfterSorted = false;
				contactLogic.getContactList();

			}
			break;
		}
	}

	private void search(String param, boolean isAppend) {
		if (defaultShow == 0) {
			searchAZContacts(param, isAppend);
		} else {
			searchDepartmentContacts(param, isAppend);
		}
	}

	/**
	 * With isAppend, filtering runs over what the adapter already shows, since a longer query can
	 * only match a subset. Otherwise it starts from azContacts. An empty query shows the chosen
	 * source list unfiltered.
	 */
	private void searchAZContacts(String param, boolean isAppend) {
		List<ContactInfo> contactsShow;
		if (isAppend) { // 表示是增量的输入
			contactsShow = contactAdapter.getDataSource();
		} else {
			contactsShow = azContacts;
		}
		List<ContactInfo> searchResult = new ArrayList<ContactInfo>();
		if (TextUtils.isEmpty(param)) {
			searchResult = contactsShow;
		} else {

			String sortKey = HanziToPinyin.getInstance().getSortKey(param)
					.toUpperCase();

			String pinyinParam;
			// For a query whose upper-cased sort key equals its upper-case form, pinyinParam is
			// that key. For example, "li" is matched as "LI" against the upper-cased pinyin keys
			// of names and departments. Otherwise the raw query is used.
			if (!sortKey.equals(param.toUpperCase())) { // 如果含有中文
				pinyinParam = param;
			} else { // 如果不含中文，也就是说输入的可能是数字，字母
				pinyinParam = sortKey;
			}

			// Each contact is tested on its display name, its department in the UI language and
			// its department id, each both as written and as an upper-cased sort key.
			for (int i = 0; i < contactsShow.size(); i++) {
				String name = contactsShow.get(i).getDisplayName();
				String department;
				if (APKUtil.isChineseLanguage()) {
					department = contactsShow.get(i).getDepartment();
				} else {
					department = contactsShow.get(i).getDepartmentEN();
				}
				String departmentId = contactsShow.get(i).getDepartmentId();
				String pinyinName = HanziToPinyin.getInstance()
						.getSortKey(name).toUpperCase();

				String pinyinDepartment = HanziToPinyin.getInstance()
						.getSortKey(department).toUpperCase();

				String pinyinDepartmentId = HanziToPinyin.getInstance()
						.getSortKey(departmentId).toUpperCase();

				// 下面这几个中的任何一个符合即可
				boolean matchesParam = name.contains(param)
						|| department.contains(param)
						|| departmentId.contains(param)
						|| pinyinName.contains(param)
						|| pinyinDepartment.contains(param)
						|| pinyinDepartmentId.contains(param);
				// matchesParam catches the raw query, including Chinese or its original letter
				// case. This check catches the upper-cased form against the pinyin keys.
				boolean matchesPinyinParam = pinyinName.contains(pinyinParam)
						|| pinyinDepartment.contains(pinyinParam)
						|| pinyinDepartmentId.contains(pinyinParam);

				if (matchesParam || matchesPinyinParam) {
					searchResult.add(contactsShow.get(i));
				}
			}
			// 设置适配器 对contactAdapter重新赋值
		}
		// The filtered list becomes the adapter's data source, which the next appending search
		// narrows further.
		contactAdapter.setDataSource(searchResult);
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses the same matching rules as searchAZContacts, applied inside each department group.
	 */
	private void searchDepartmentContacts(String param, boolean isAppend) {
		List<List<ContactInfo>> contactsShow;
		if (isAppend) {
			contactsShow = contactExpandableListAdapter.getDataSource();
		} else {
			contactsShow = departmentContacts;
		}
		List<List<ContactInfo>> searchResult = new ArrayList<List<ContactInfo>>();
		if (TextUtils.isEmpty(param)) {
			searchResult = contactsShow;
		} else {

			String sortKey = HanziToPinyin.getInstance().getSortKey(param)
					.toUpperCase();

			String pinyinParam;
			if (!sortKey.equals(param.toUpperCase())) { // 如果含有中文
				pinyinParam = param;
			} else { // 如果不含中文，也就是说输入的可能是数字，字母
				pinyinParam = sortKey;
			}

			for (int i = 0; i < contactsShow.size(); i++) {
				List<ContactInfo> contacts = contactsShow.get(i);
				List<ContactInfo> tempContacts = new ArrayList<ContactInfo>();
				for (ContactInfo contact : contacts) {
					String name = contact.getDisplayName();
					String department;
					if (APKUtil.isChineseLanguage()) {
						department = contact.getDepartment();
					} else {
						department = contact.getDepartmentEN();
					}
					String departmentId = contact.getDepartmentId();
					String pinyinName = HanziToPinyin.getInstance()
							.getSortKey(name).toUpperCase();

					String pinyinDepartment = HanziToPinyin.getInstance()
							.getSortKey(department).toUpperCase();

					String pinyinDepartmentId = HanziToPinyin.getInstance()
							.getSortKey(departmentId).toUpperCase();

					// 下面这几个中的任何一个符合即可
					boolean matchesParam = name.contains(param)
							|| department.contains(param)
							|| departmentId.contains(param)
							|| pinyinName.contains(param)
							|| pinyinDepartment.contains(param)
							|| pinyinDepartmentId.contains(param);
					boolean matchesPinyinParam = pinyinName.contains(pinyinParam)
							|| pinyinDepartment.contains(pinyinParam)
							|| pinyinDepartmentId.contains(pinyinParam);

					if (matchesParam || matchesPinyinParam) {
						tempContacts.add(contact);
					}
				}
				// Departments with no matching contact are dropped, so group positions can differ
				// from departmentContacts. For example, three departments with matches only in the
				// second give a one-group result.
				if (tempContacts.size() > 0) {
					searchResult.add(tempContacts);
				}
			}
		}
		contactExpandableListAdapter.setDataSource(searchResult);
		contactExpandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSkinChanged() {
		super.onSkinChanged();
	}

	@Override
	public void select(int groupPosition, int childPosition,
			ContactInfo detailInfo) {
		// The contact goes in as a Serializable under the key that ContactListDetail reads.
		Intent intent = new Intent(getActivity(), ContactListDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("staff_details", detailInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Switching modes swaps in the full unfiltered lists and clears the search box.
		// defaultShow is set first, so any search the cleared text triggers runs in the new mode.
		switch (v.getId()) {
		case R.id.tv_contact_search_name:
			defaultShow = 0;
			tvSortName.setBackgroundResource(R.drawable.contact_search_press);
			tvSortDepartment
					.setBackgroundResource(R.drawable.contact_search_normal);
			contactListLay.setVisibility(View.VISIBLE);
			conatctExpandableListView.setVisibility(View.GONE);
			if (contactAdapter == null) {
				contactAdapter = new ContactAdapter(getActivity(), this,
						azContacts);
				contactsList.addHeaderView(headView, null, false);
				contactsList.setAdapter(contactAdapter);
			} else {
				contactAdapter.setDataSource(azContacts);
			}
			contactAdapter.notifyDataSetChanged();
			etSearch.setText("");
			break;
		case R.id.tv_contact_search_department:
			defaultShow = 1;
			tvSortName
					.setBackgroundResource(R.drawable.contact_search_normal);
			tvSortDepartment
					.setBackgroundResource(R.drawable.contact_search_press);
			contactListLay.setVisibility(View.GONE);
			conatctExpandableListView.setVisibility(View.VISIBLE);

			if (contactExpandableListAdapter == null) {
				contactExpandableListAdapter = new ContactExpandableListAdapter(departmentContacts, getActivity(), this);

				conatctExpandableListView
						.addHeaderView(headView, null, false);
				conatctExpandableListView
						.setAdapter(contactExpandableListAdapter);
			} else {
				contactExpandableListAdapter.setDataSource(departmentContacts);
			}
			contactExpandableListAdapter.notifyDataSetChanged();
			etSearch.setText("");

			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// contactLogic stays null if initData never ran. Otherwise this releases the registration
		// made there.
		if (contactLogic != null)
			contactLogic.unregisterAll();
	}

}
