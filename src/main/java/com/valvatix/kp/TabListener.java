package com.valvatix.kp;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

/**
 * Creates the tab's fragment on first selection, then detaches and reattaches that one instance,
 * so its state survives tab switches.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private Fragment m_fragment;
    private final Activity m_activity;
    private int m_containerId;
    private final String m_tag;
    private final Class<T> m_class;
    private boolean m_doNotDetatch;

    public void setDoNotDetatch(boolean m_doNotDetatch) {
        this.m_doNotDetatch = m_doNotDetatch;
    }

    public TabListener(Activity activity, int containerId, String tag, Class<T> clz) {
        m_activity = activity;
        m_tag = tag;
        m_class = clz;
        m_containerId = containerId;
        m_doNotDetatch = false;

        // After the activity is recreated, the fragment manager has restored the tab's fragment.
        // It is taken over, hidden until its tab is selected, so that no second one is added.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        m_fragment = fragmentManager.findFragmentByTag(tag);
        if (m_fragment != null && m_fragment.isAdded()) {
            fragmentManager.beginTransaction().detach(m_fragment).commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // The fragment is added with the tag, so that it is found again after a recreation.
        if (m_fragment == null) {
            m_fragment = Fragment.instantiate(m_activity, m_class.getName());
            ft.add(m_containerId, m_fragment, m_tag);
        } else {
            ft.attach(m_fragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When set, the fragment stays attached after its tab is left.
        if (m_fragment != null && !m_doNotDetatch) {
            ft.detach(m_fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
 
    }

    /**
     * Null until the tab has been selected once.
     */
    public T getFragment() {
        return (T) m_fragment;
    }
}
