/*
 * Fixes the setup order for every subclass. onCreate sets the layout from setViewId and makes the
 * status bar translucent. It then calls findView, init, initEvents and loadData in that order, so
 * views exist before init or any listener code uses them.
 */
package com.alririx.saic.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public abstract class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(setViewId()); // 绑定布局
		//所有的activity显示在状态栏下
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		findView();
		init();
		initEvents();
		loadData();
	}

	/**
	 * 绑定控件id
	 */
	protected abstract void findView();

	/**
	 * 业务操作
	 */
	protected abstract void init();

	/**
	 * 监听事件
	 */
	protected abstract void initEvents();

	/**
	 * 载入数据
	 */
	protected abstract void loadData();

	/**
	 * layout布局id
	 */
	protected abstract int setViewId();

}
