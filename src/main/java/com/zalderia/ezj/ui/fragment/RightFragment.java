/*
 * Returns the inflated right-menu layout without attaching it to container, leaving the fragment
 * manager to add the view itself.
 */
package com.zalderia.ezj.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderia.ezj.R;

/**
 * 右侧菜单，只显示一个标题面板。
 */
public class RightFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_right_fragment, container, false);
    }
}
