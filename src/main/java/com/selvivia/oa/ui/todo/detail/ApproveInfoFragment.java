/*
 * Lists the approval steps of a document. setDocumentInfo keeps the ApproveInfo list, and init
 * either builds an ApproveInfoAdapter once or gives the existing one the new list, then binds it
 * to the list view and refreshes it. If no list was set, the view stays empty.
 */
package com.selvivia.oa.ui.todo.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.logic.todo.model.ApproveInfo;
import com.selvivia.oa.logic.todo.model.DocumentInfo;
import com.selvivia.oa.ui.todo.adapter.ApproveInfoAdapter;

import java.util.List;

public class ApproveInfoFragment extends BasicFragment {
	@ViewInject(R.id.approveinfo_list)
	private ListView listApproveInfo;

	private List<ApproveInfo> approveInfos;
	private ApproveInfoAdapter approveInfoAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_examine_opinion,
				this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		if (approveInfos != null) {
			// The adapter is a field, so it outlives the view and is built once per fragment
			// instance.
			if (approveInfoAdapter == null) {
				approveInfoAdapter = new ApproveInfoAdapter(getActivity(),
						approveInfos, R.layout.approveinfo_listview_item);
			} else
				approveInfoAdapter.setDataSource(approveInfos);
			// A recreated view inflates a new list, which needs the kept adapter too.
			listApproveInfo.setAdapter(approveInfoAdapter);
			approveInfoAdapter.notifyDataSetChanged();
		}
	}

	public void setDocumentInfo(DocumentInfo documentInfo) {
		// The new list shows only at the next init; the visible list is not refreshed here.
		approveInfos = documentInfo.getApproveInfos();
	}

}
