/*
 * Shows which of three languages is stored under "language" and switches the app locale when
 * another is tapped. init caches the Resources, its Configuration and DisplayMetrics, which every
 * setter then uses, so init must run before any setter. Each setter moves the check, sets
 * config.locale and applies it with updateConfiguration. It then saves the choice and starts
 * HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.alririx.saic.module.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.alririx.saic.HomeActivity;
import com.alririx.saic.R;
import com.alririx.saic.base.BaseActivity;
import com.alririx.saic.common.utils.PreferenceUtil;

import java.util.Locale;

public class LanguageSettings extends BaseActivity{
	private Resources resources;
	private Configuration config;
	private DisplayMetrics dm;
	private ImageView gou_chinese,gou_english,gou_german;
	@Override
	protected int setViewId() {
		return R.layout.language;
	}

	@Override
	protected void findView() {
		gou_chinese = (ImageView) findViewById(R.id.gou_chinese);
		gou_english = (ImageView) findViewById(R.id.gou_english);
		gou_german = (ImageView) findViewById(R.id.gou_german);
	}

	@Override
	protected void init() {
		resources = getResources();

		config = resources.getConfiguration();

		dm = resources.getDisplayMetrics();
		
		// Any saved string other than "chinese" or "english" marks German; with nothing saved,
		// Chinese is marked.
		String languageState = PreferenceUtil.getString("language", "chinese");
		if (languageState.equals("chinese")) {
			gou_chinese.setVisibility(View.VISIBLE);
		}else if(languageState.equals("english")){
			gou_english.setVisibility(View.VISIBLE);
		}else{
			gou_german.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void initEvents() {
		
	}
	
	/**
	 * Leaves the locale and the preference as they are.
	 */
	public void closeLanguageSettings(View view){
		finish();
	}
	
	public void setChinese(View view){
		gou_chinese.setVisibility(View.VISIBLE);
		gou_english.setVisibility(View.GONE);
		gou_german.setVisibility(View.GONE);
		// Chinese maps to Locale.SIMPLIFIED_CHINESE, English to Locale.ENGLISH and German to
		// Locale.GERMAN; the saved strings are the ones init compares against.
		config.locale = Locale.SIMPLIFIED_CHINESE;
		resources.updateConfiguration(config, dm);
		PreferenceUtil.commitString("language", "chinese");
		
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP finishes the activities above an existing HomeActivity in the task, this one
		// included, before HomeActivity is shown.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void setEnglish(View view){
		gou_chinese.setVisibility(View.GONE);
		gou_english.setVisibility(View.VISIBLE);
		gou_german.setVisibility(View.GONE);
		config.locale = Locale.ENGLISH;
		resources.updateConfiguration(config, dm);
		PreferenceUtil.commitString("language", "english");
		
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void setGerman(View view){
		gou_chinese.setVisibility(View.GONE);
		gou_english.setVisibility(View.GONE);
		gou_german.setVisibility(View.VISIBLE);
		config.locale = Locale.GERMAN;
		resources.updateConfiguration(config, dm);
		PreferenceUtil.commitString("language", "german");
		
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
