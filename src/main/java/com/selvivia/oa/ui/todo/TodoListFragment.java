package com.selvivia.oa.ui.todo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.framework.ui.base.annotations.event.OnItemClick;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.logic.todo.logic.ToDoLogic;
import com.selvivia.oa.logic.todo.model.ToDoInfo;
import com.selvivia.oa.ui.todo.adapter.ToDoAdapter;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;
import com.selvivia.oa.ui.todo.view.PullToRefreshListView;
import com.selvivia.oa.util.SPDBHelper;

import java.util.List;

/**
 * 待办事宜列表
 */
public class TodoListFragment extends BasicFragment {

	@ViewInject(R.id.ll_todo)
	private LinearLayout llTodo;
	@ViewInject(R.id.ll_todo_ready_dealt)
	private LinearLayout llDealt;
	@ViewInject(R.id.ll_todo_complete)
	private LinearLayout llComplete;

	@ViewInject(R.id.tv_todo)
	private TextView tvTodo;
	@ViewInject(R.id.tv_todo_ready_dealt)
	private TextView tvDealt;
	@ViewInject(R.id.tv_todo_complete)
	private TextView tvComplete;
	@ViewInject(R.id.iv_todo)
	private ImageView ivTodo;
	@ViewInject(R.id.iv_todo_ready_dealt)
	private ImageView ivDealt;
	@ViewInject(R.id.iv_todo_complete)
	private ImageView ivComplete;
	@ViewInject(R.id.todo_list)
	private PullToRefreshListView toDoList;

	/**
	 * Cached results for tabs 0, 1 and 2. Each stays null until that tab's first successful
	 * response and is replaced by each later successful one.
	 */
	private List<ToDoInfo> listToDo;
	private List<ToDoInfo> listToDoDealt;
	private List<ToDoInfo> listToDoComplete;

	/**
	 * In-flight flag for each tab index from 0 to 2, seeded in init. SparseArray.get returns null
	 * for a missing key, so the unboxing checks would throw if they ran before init.
	 */
	private SparseArray<Boolean> requestPending = new SparseArray<Boolean>();
	/**
	 * One adapter shared by all three tabs. Whichever path first has data creates it; after that
	 * only its data source is swapped.
	 */
	private ToDoAdapter toDoAdapter;
	private ToDoLogic toDoLogic;

	/**
	 * Currently shown tab (0, 1 or 2). It decides which responses update the list, progress and
	 * toasts.
	 */
	private int selectIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_todolist, this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		setTitleBar(false, R.string.todolist, false);
		// The first styling uses color resources, while later tab switches and onSkinChanged take
		// their colors from SkinManager.
		tvTodo.setTextColor(getActivity().getResources().getColor(R.color.todo_tv_press));
		ivTodo.setVisibility(View.VISIBLE);
		tvDealt.setTextColor(getActivity().getResources().getColor(R.color.todo_tv_normal));
		ivDealt.setVisibility(View.INVISIBLE);
		tvComplete.setTextColor(getActivity().getResources().getColor(R.color.todo_tv_normal));
		ivComplete.setVisibility(View.INVISIBLE);

		// A pull reloads only the selected tab and is ignored while that tab already has a request
		// pending.
		toDoList.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (requestPending.get(selectIndex)) {
					return;
				}
				requestPending.put(selectIndex, true);
				toDoLogic.getToDoList(selectIndex);
			}
		});

		toDoLogic = new ToDoLogic();
		toDoLogic.register(this);
		// Tab 0 is marked pending because init requests it below. Tabs 1 and 2 are loaded only
		// when first selected.
		requestPending.put(0, true);
		requestPending.put(1, false);
		requestPending.put(2, false);

		// Stamping the time here means autoRefresh will not reload for two hours after this first
		// load.
		SPDBHelper.getInstance().putLong("last_todo_update_time",
				System.currentTimeMillis());

		showProgress(getString(R.string.requesting_text));
		toDoLogic.getToDoList(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Right after init this returns early, because tab 0 is still pending from init's own
		// request.
		if (requestPending.get(selectIndex)) {
			return;
		}
		
		// Refetches only when the fragment is visible, so coming back to a shown fragment reloads
		// the current tab.
		if (isVisible()) {
			showProgress(getString(R.string.requesting_text));
			requestPending.put(selectIndex, true);
			toDoLogic.getToDoList(selectIndex);
		}
	}
	
	@OnItemClick(R.id.todo_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's row positions run one ahead of the adapter's items: a tap at position 1 reads
		// item 0.
		ToDoInfo toDoInfo = toDoAdapter.getItem(position - 1);
		// The detail address is the server address with the item's doc URL appended as is.
		TodoDetailActivity.actionStart(getActivity(), toDoInfo.getTitle(),
				(AppDroid.getInstance().getServerAddr() + toDoInfo.getDocUrl()),
				false);
	}

	@OnClick(R.id.rl_title_left)
	public void onBackClick(View v) {
		finish();
	}

	public void autoRefresh(){
		if(toDoLogic != null){
			long lastTime = SPDBHelper.getInstance().getLong("last_todo_update_time", 0);
			long currentTime = System.currentTimeMillis();
			//每隔2小时，自动刷新一次
			if(currentTime - lastTime > DateUtils.HOUR_IN_MILLIS * 2){
				SPDBHelper.getInstance().putLong("last_todo_update_time", currentTime);
				
				// All three flags are set before the requests, so tab switches, pulls and onResume
				// send no duplicates. Each response clears its own flag. No progress is shown; the
				// lists change only as responses arrive.
				requestPending.put(0, true);
				requestPending.put(1, true);
				requestPending.put(2, true);
				
				toDoLogic.getToDoList(0);
				toDoLogic.getToDoList(1);
				toDoLogic.getToDoList(2);
			}
		}
	}
	

	/**
	 * 选择待办事宜
	 */
	public void selectTodo(){
		selectIndex = 0;
		tvTodo.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
		ivTodo.setVisibility(View.VISIBLE);
		tvDealt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
		ivDealt.setVisibility(View.INVISIBLE);
		tvComplete.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
		ivComplete.setVisibility(View.INVISIBLE);
		// Stops any pull indicator left from the previous tab, whose response will no longer touch
		// the list.
		toDoList.onRefreshComplete();

		// A cached list is shown at once with no request, so only a pull or onResume refetches it.
		if (listToDo != null) {
			if (toDoAdapter == null) {
				toDoAdapter = new ToDoAdapter(getActivity(), listToDo,
						R.layout.todo_listview_item);
				toDoList.setAdapter(toDoAdapter);
			} else {
				toDoAdapter.setDataSource(listToDo);
			}
			toDoAdapter.notifyDataSetChanged();
		} else {
			if (toDoAdapter != null) {
				// Points the adapter at this tab's null list instead of the previous tab's rows.
				toDoAdapter.setDataSource(listToDo);
				toDoAdapter.notifyDataSetChanged();
			}

			// With a request already out, only the progress is shown; the response hides it.
			if (requestPending.get(0)) {
				showProgress(getString(R.string.requesting_text));
			} else {
				toDoLogic.getToDoList(0);
				requestPending.put(0, true);
				showProgress(getString(R.string.requesting_text));
			}
		}
	}
	
	@OnClick({ R.id.ll_todo, R.id.ll_todo_ready_dealt, R.id.ll_todo_complete })
	public void onClick(View v) {
		// Tabs 1 and 2 follow selectTodo step by step, with their own index, cached list and
		// pending flag.
		switch (v.getId()) {
		case R.id.ll_todo:// 待办事宜
			selectTodo();
			break;
		// Selects tab 1.
		case R.id.ll_todo_ready_dealt:// 已待阅件
			selectIndex = 1;
			tvTodo.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			ivTodo.setVisibility(View.INVISIBLE);
			tvDealt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
			ivDealt.setVisibility(View.VISIBLE);
			tvComplete.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			ivComplete.setVisibility(View.INVISIBLE);
			toDoList.onRefreshComplete();

			if (listToDoDealt != null) {
				if (toDoAdapter == null) {
					toDoAdapter = new ToDoAdapter(getActivity(), listToDoDealt,
							R.layout.todo_listview_item);
					toDoList.setAdapter(toDoAdapter);
				} else {
					toDoAdapter.setDataSource(listToDoDealt);
				}
				toDoAdapter.notifyDataSetChanged();
			} else {
				if (toDoAdapter != null) {
					toDoAdapter.setDataSource(listToDoDealt);
					toDoAdapter.notifyDataSetChanged();
				}

				if (requestPending.get(1)) {
					showProgress(getString(R.string.requesting_text));
				} else {
					toDoLogic.getToDoList(1);
					requestPending.put(1, true);
					showProgress(getString(R.string.requesting_text));
				}
			}
			break;
		// Selects tab 2.
		case R.id.ll_todo_complete:// 已完成事宜
			selectIndex = 2;
			tvTodo.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			ivTodo.setVisibility(View.INVISIBLE);
			tvDealt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			ivDealt.setVisibility(View.INVISIBLE);
			tvComplete.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
			ivComplete.setVisibility(View.VISIBLE);
			toDoList.onRefreshComplete();

			if (listToDoComplete != null) {
				if (toDoAdapter == null) {
					toDoAdapter = new ToDoAdapter(getActivity(),
							listToDoComplete, R.layout.todo_listview_item);
					toDoList.setAdapter(toDoAdapter);
				} else {
					toDoAdapter.setDataSource(listToDoComplete);
				}
				toDoAdapter.notifyDataSetChanged();
			} else {
				if (toDoAdapter != null) {
					toDoAdapter.setDataSource(listToDoComplete);
					toDoAdapter.notifyDataSetChanged();
				}

				if (requestPending.get(2)) {
					showProgress(getString(R.string.requesting_text));
				} else {
					toDoLogic.getToDoList(2);
					requestPending.put(2, true);
					showProgress(getString(R.string.requesting_text));
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		case R.id.getToDoList:// 待办事宜查询
			// The flag is cleared whatever the outcome, so a failed load can be retried by a pull,
			// a switch or onResume.
			requestPending.put(0, false);// 待办事宜请求完成标记
			if (selectIndex == 0) {
				hideProgress();
				toDoList.onRefreshComplete();
			}
			// Anything other than an InfoResult counts as a failure. On failure the cached list
			// stays as it was.
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					// Stored even when another tab is shown, so switching to this tab later shows
					// the data without a new request.
					listToDo = (List<ToDoInfo>) infoResult.getExtraObj();
					if (selectIndex == 0) {
						if (toDoAdapter == null) {
							toDoAdapter = new ToDoAdapter(getActivity(),
									listToDo, R.layout.todo_listview_item);
							toDoList.setAdapter(toDoAdapter);
						} else {
							toDoAdapter.setDataSource(listToDo);
						}
						toDoAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 0) {
						// Prefers the server's description. TextUtils.isEmpty also treats null as
						// empty, so the generic failure text is used then.
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			} else {
				// Re-binds the cached list, which may be null, before showing the failure toast.
				if (selectIndex == 0) {
					if (toDoAdapter != null) {
						toDoAdapter.setDataSource(listToDo);
						toDoAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
		// Same handling as tab 0, using listToDoDealt and flag 1.
		case R.id.getToDoListDealt:// 已待阅件查询
			requestPending.put(1, false);
			if (selectIndex == 1) {
				hideProgress();
				toDoList.onRefreshComplete();
			}
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					listToDoDealt = (List<ToDoInfo>) infoResult.getExtraObj();
					if (selectIndex == 1) {
						if (toDoAdapter == null) {
							toDoAdapter = new ToDoAdapter(getActivity(),
									listToDoDealt, R.layout.todo_listview_item);
							toDoList.setAdapter(toDoAdapter);
						} else {
							toDoAdapter.setDataSource(listToDoDealt);
						}
						toDoAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 1) {
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			} else {
				if (selectIndex == 1) {
					if (toDoAdapter != null) {
						toDoAdapter.setDataSource(listToDoDealt);
						toDoAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
		// Same handling as tab 0, using listToDoComplete and flag 2.
		case R.id.getToDoListFinish:// 已完成事宜查询
			requestPending.put(2, false);
			if (selectIndex == 2) {
				hideProgress();
				toDoList.onRefreshComplete();
			}
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					listToDoComplete = (List<ToDoInfo>) infoResult.getExtraObj();
					if (selectIndex == 2) {
						if (toDoAdapter == null) {
							toDoAdapter = new ToDoAdapter(getActivity(),
									listToDoComplete, R.layout.todo_listview_item);
							toDoList.setAdapter(toDoAdapter);
						} else {
							toDoAdapter.setDataSource(listToDoComplete);
						}
						toDoAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 2) {
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			} else {
				if (selectIndex == 2) {
					if (toDoAdapter != null) {
						toDoAdapter.setDataSource(listToDoComplete);
						toDoAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSkinChanged() {
		super.onSkinChanged();
		// All three indicators get the same arrow drawable. Their visibility is left as the last
		// tab switch set it.
		Drawable d = SkinManager.getInstance().getDrawable("arrow_down.png");
		ivTodo.setBackgroundDrawable(d);
		ivDealt.setBackgroundDrawable(d);
		ivComplete.setBackgroundDrawable(d);
		// Recolors the labels so that only the selected tab uses the selected color.
		switch (selectIndex) {
		case 0:
			tvTodo.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
			tvDealt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			tvComplete.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			break;
		case 1:
			tvTodo.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			tvDealt.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
			tvComplete.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			break;
		case 2:
			tvTodo.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			tvDealt.setTextColor(SkinManager.getInstance().getTodoUnSelectedColor());
			tvComplete.setTextColor(SkinManager.getInstance().getTodoSelectedColor());
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (toDoLogic != null) {
			toDoLogic.unregisterAll();
		}
	}
}
