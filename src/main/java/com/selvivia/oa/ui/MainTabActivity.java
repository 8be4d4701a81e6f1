/*
 * Hosts four tab pages as fragments in one container and shows one at a time. Each fragment is
 * created on its first tab click and added with a fixed tag; after that it is only hidden and
 * shown. init looks the tags up first, so pages restored after recreation are reused instead of
 * added twice. selectedIndex records the visible tab and drives the highlight in onTabSelected,
 * which also reruns when the skin changes.
 */
package com.selvivia.oa.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.contact.ContactListFragment;
import com.selvivia.oa.ui.home.HomeFragment;
import com.selvivia.oa.ui.more.SettingFragment;
import com.selvivia.oa.ui.todo.TodoListFragment;

/**
 * 采用tab方式，各子界面采用Fragment实现
 */
public class MainTabActivity extends BasicActivity {

    /** 底部菜单栏View */
	@ViewInject(R.id.tab_layout)
    private View tabLayout;
    @ViewInject(R.id.home_lay)
    private View homeLay;
    @ViewInject(R.id.todo_lay)
    private View todoLay;
    @ViewInject(R.id.contact_lay)
    private View contactLay;
    @ViewInject(R.id.setting_lay)
    private View settingLay;
    private int selectedIndex;

    private HomeFragment homeFragment;
    private TodoListFragment todoListFragment;
    private ContactListFragment contactListFragment;
    private SettingFragment settingFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintab);
    }

    @Override
    protected void init() {
        super.init();
        // 界面重建（如旋转屏幕）时取回系统恢复的各页，不再重复添加
        FragmentManager manager = getSupportFragmentManager();
        homeFragment = (HomeFragment) manager.findFragmentByTag("home");
        todoListFragment = (TodoListFragment) manager.findFragmentByTag("todo");
        contactListFragment = (ContactListFragment) manager.findFragmentByTag("contact");
        settingFragment = (SettingFragment) manager.findFragmentByTag("setting");
        // Opens on the home tab, which either creates the home page or refreshes and shows a
        // restored one.
        tabClick(homeLay);
    }
    
    public void tabClick(int viewId) {
    	// Lets other code switch tabs by layout id; an id not found in this layout does nothing.
    	View v = findViewById(viewId);
    	if (v != null) {
    		tabClick(v);
    	}
    }

    @OnClick({ R.id.home_lay, R.id.todo_lay, R.id.contact_lay, R.id.setting_lay })
	public void tabClick(View v) {
		FragmentManager manager = getSupportFragmentManager();
    	FragmentTransaction transaction = manager.beginTransaction();
		// The fragment stack cleanup shares this transaction, so it is committed together with the
		// hides and shows below.
		AppDroid.getInstance().cleanFragmentStack(manager, transaction);
    	// Every existing page is hidden first, so after the commit at most the chosen page is
    	// visible. The null checks skip pages that were never created.
    	if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (todoListFragment != null) {
			transaction.hide(todoListFragment);
		}
		if (contactListFragment != null) {
			transaction.hide(contactListFragment);
		}
		if(settingFragment != null) {
			transaction.hide(settingFragment);
		}
		switch (v.getId()) {
		case R.id.home_lay:
			selectedIndex = 0;
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.content_view, homeFragment, "home");
			} else {
				homeFragment.refresh();
				transaction.show(homeFragment);
			}
			break;
		case R.id.todo_lay:
			selectedIndex = 1;
			if (todoListFragment == null) {
				todoListFragment = new TodoListFragment();
				transaction.add(R.id.content_view, todoListFragment, "todo");
			} else {
				todoListFragment.selectTodo();
				transaction.show(todoListFragment);
			}
			break;
		case R.id.contact_lay:
			selectedIndex = 2;
			if (contactListFragment == null) {
				contactListFragment = new ContactListFragment();
				transaction.add(R.id.content_view, contactListFragment, "contact");
			} else {
				contactListFragment.refresh();
				transaction.show(contactListFragment);
			}
			break;
		case R.id.setting_lay:
			selectedIndex = 3;
			if(settingFragment == null) {
				settingFragment = new SettingFragment();
				transaction.add(R.id.content_view, settingFragment, "setting");
			} else {
				transaction.show(settingFragment);
			}
			break;
		// An unknown id leaves every page hidden and selectedIndex unchanged.
		default:
			break;
		}
		transaction.commit();
        // Runs after the commit so the highlight follows the newly chosen tab.
        onTabSelected();

	}

    @Override
    protected void onResume() {
        super.onResume();
        
        if (todoListFragment != null) {
        	todoListFragment.autoRefresh();
        }
    }

	@Override
	protected void onSkinChanged() {
		super.onSkinChanged();
		tabLayout.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("bg_layout_tab.jpg", null));
		// The highlight drawable comes from the current skin, so the selected tab's highlight is
		// reapplied after a skin change.
		onTabSelected();
	}
	
	private void onTabSelected() {
		Drawable selectedBg = SkinManager.getInstance().getDrawable("tab_selected.jpg");
    	switch (selectedIndex) {
    	case 0:
    		homeLay.setBackgroundDrawable(selectedBg);
    		todoLay.setBackgroundDrawable(null);
    		contactLay.setBackgroundDrawable(null);
    		settingLay.setBackgroundDrawable(null);
    		break;
    	case 1:
    		homeLay.setBackgroundDrawable(null);
    		todoLay.setBackgroundDrawable(selectedBg);
    		contactLay.setBackgroundDrawable(null);
    		settingLay.setBackgroundDrawable(null);
    		break;
    	case 2:
    		homeLay.setBackgroundDrawable(null);
    		todoLay.setBackgroundDrawable(null);
    		contactLay.setBackgroundDrawable(selectedBg);
    		settingLay.setBackgroundDrawable(null);
    		break;
    	case 3:
    		homeLay.setBackgroundDrawable(null);
    		todoLay.setBackgroundDrawable(null);
    		contactLay.setBackgroundDrawable(null);
    		settingLay.setBackgroundDrawable(selectedBg);
    		break;
    	default:
    		break;
    	}
	}
	
	@Override
	public void onBackPressed() {
		// With nothing on the back stack, the task goes to the background instead of finishing, so
		// the activity and its pages stay as they were.
		if(AppDroid.getInstance().isBackStackEmpty()) {
			moveTaskToBack(true);
        } else {
        	super.onBackPressed();
        }
	}
}
