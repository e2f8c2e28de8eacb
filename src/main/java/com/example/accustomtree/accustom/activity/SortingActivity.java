/*
 * Hosts SortingFragment in android.R.id.content under the R.string.sort title, passing on the
 * habit id this screen was opened with.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.example.accustomtree.R;
import com.example.accustomtree.SortingFragment;

/**
 * 排序：一个习惯的坚持天数排行，由 SortingFragment 显示。
 */
public class SortingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sort);
		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			SortingFragment fragment = new SortingFragment();
			Bundle bundle = new Bundle();
			// This screen is opened with "habitId"; the fragment reads "habit_id".
			bundle.putString("habit_id", getIntent().getStringExtra("habitId"));
			fragment.setArguments(bundle);
			// The fragment is added to the content root, so this activity needs no layout of its
			// own.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
